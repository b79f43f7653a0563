/*
 * Walks the OPF XML one event at a time with a pull parser. It fills an XebOpfBlock from the first
 * identifier, title and date elements it meets, matching names without regard to case. Any failure
 * becomes a ParserException.
 */
package com.obvirio.epaper.xmlparser;

import com.obvirio.epaper.xmlparser.data.XebOpfBlock;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads the OPF block of an XEB file (Dublin Core metadata) into an XebOpfBlock: the text of the
 * first identifier, title and date elements, with any "dc:" prefix left out of the names.
 */
public class XebOpfBlockXmlParser extends XmlParser {

	private final String TAG_IDENTIFIER = "identifier";
	private final String TAG_TITLE = "title";
	private final String TAG_DATE = "date";

	@Override
	public XebOpfBlock parse(InputStream in) throws ParserException {
		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			// A null encoding lets the parser detect the encoding from the document.
			xpp.setInput(in, null);
			XebOpfBlock block = new XebOpfBlock();
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = xpp.getName();
					// Keeps the local name: 'dc:title' gives 'title', and a name with no colon
					// stays whole because indexOf gives -1.
					name = name.substring(name.indexOf(':') + 1);
					if (name.equalsIgnoreCase(TAG_IDENTIFIER) && block.getIdentifier() == null) {
						// nextText reads the element's text and leaves the parser on the end tag,
						// so the next() below moves past that tag.
						block.setIdentifier(xpp.nextText().trim());
					} else if (name.equalsIgnoreCase(TAG_TITLE) && block.getTitle() == null) {
						block.setTitle(xpp.nextText().trim());
					} else if (name.equalsIgnoreCase(TAG_DATE) && block.getDate() == null) {
						block.setDate(xpp.nextText().trim());
					}
				}
				eventType = xpp.next();
			}
			return block;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ParserException();
		}
	}
}
