package com.obvirio.epaper.xmlparser;

import com.obvirio.epaper.xmlparser.data.XebOpfBlock;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads the OPF metadata block of an XEB file: the identifier, title and date elements, matched by
 * local name whatever their namespace prefix (dc:identifier, dc:title, dc:date).
 */
public class XebOpfBlockXmlParser extends XmlParser
{
    @Override
    public XebOpfBlock parse(InputStream is) throws ParserException
    {
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser pp = factory.newPullParser();
            pp.setInput(is, null);
            XebOpfBlock block = new XebOpfBlock();
            for (int event = pp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = pp.next())
            {
                if (event != XmlPullParser.START_TAG)
                {
                    continue;
                }
                String name = pp.getName();
                if ("identifier".equals(name))
                {
                    block.setIdentifier(pp.nextText().trim());
                }
                else if ("title".equals(name))
                {
                    block.setTitle(pp.nextText().trim());
                }
                else if ("date".equals(name))
                {
                    block.setDate(pp.nextText().trim());
                }
            }
            return block;
        }
        catch (Exception e)
        {
            throw new ParserException();
        }
    }
}
