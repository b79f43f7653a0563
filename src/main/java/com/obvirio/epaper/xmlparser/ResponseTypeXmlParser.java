/*
 * Turns an XML response stream into one XmlResponse by walking pull-parser events and acting only
 * on start tags. A response tag fills the result code, display info, phone number, uid and bid.
 * Each item tag builds an XmlResponseItem from its attributes and appends it in document order. A
 * time tag sets the interval and a free tag sets the free-time flag. A repeated response, time or
 * free tag overwrites what the earlier one set. The items are attached only once the end of the
 * document is reached, and any failure on the way surfaces as a RuntimeException wrapping its
 * cause.
 */
package com.obvirio.epaper.xmlparser;

import android.text.TextUtils;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.xmlparser.data.XmlResponse;
import com.obvirio.epaper.xmlparser.data.XmlResponseItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResponseTypeXmlParser extends XmlParser
{
    /**
     * Element names. The parse loop compares them with equalsIgnoreCase, so "Response" or "ITEM"
     * match too.
     */
    private final String TAG_RESPONSE = "response";
    private final String TAG_ITEM = "item";
    private final String TAG_TIME = "time";
    private final String TAG_FREE = "free";
    
    /**
     * Attribute names, all looked up with a null namespace. A missing attribute yields null, which
     * the string setters store as is.
     */
    private final String ATTR_SHOW_INFO = "show_info";
    private final String ATTR_PHONE_NUMBER = "phoneNum";
    private final String ATTR_RESULT = "result";
    private final String ATTR_TIME = "time";
    private final String ATTR_NAME = "name";
    private final String ATTR_PRODUCT_ID = "productId";
    private final String ATTR_PRODUCT_NAME = "productName";
    private final String ATTR_MSG_ID = "msgId";
    private final String ATTR_HREF = "href";
    private final String ATTR_VALUE = "value";
    private final String ATTR_UID = "user_id"; 
    private final String ATTR_FILE_SIZE = "filesize";
    private final String ATTR_SKIN_ID = "SkinId";
    private final String ATTR_BID = "bid";
    
    // auto update xml content addition.
    private final String ATTR_PT = "pt";
    /**
     * Of these, pt, repeat and point are parsed as ints only when non-empty, and updateType only
     * when non-null; title, info and vType are stored as raw strings.
     */
    private final String ATTR_REPEAT = "repeat";
    private final String ATTR_POINT = "point";
    private final String ATTR_VTYPE = "vType";
    private final String ATTR_TITLE = "title";
    private final String ATTR_UPDATE_TYPE = "updateType";
    private final String ATTR_INFO = "info";
    // auto update xml content addition end.
    
    public ResponseTypeXmlParser()
    {

    }

    @Override
    public XmlResponse parse(InputStream is) throws ParserException
    {
        try
        {
            // The catch below wraps this exception again, so a null stream reaches the caller as a
            // RuntimeException whose cause is a RuntimeException.
            if (is == null)
            {
                throw new RuntimeException();
            }
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser myParser = factory.newPullParser();
            // A null encoding lets the pull parser detect the encoding from the document itself.
            myParser.setInput(is, null);
            XmlResponse responseType = new XmlResponse();
            int currentEvent = myParser.getEventType();
            // Items are gathered here and attached at the end, so a response without items gets an
            // empty list, not null.
            List<XmlResponseItem> itemList = new ArrayList<XmlResponseItem>();
            while (currentEvent != XmlPullParser.END_DOCUMENT)
            {
                switch (currentEvent)
                {
                    case XmlPullParser.START_TAG:
                        String currentTag = myParser.getName();
                        Log.i("---xml currentTag = " + currentTag);
                        if (currentTag.equalsIgnoreCase(TAG_RESPONSE))
                        {
                            responseType.setShow_info(myParser.getAttributeValue(null, ATTR_SHOW_INFO));
                            responseType.setPhoneNumber(myParser.getAttributeValue(null, ATTR_PHONE_NUMBER));
                            String result = myParser.getAttributeValue(null, ATTR_RESULT);
                            // Only absence is skipped here. An empty or non-numeric result makes
                            // parseInt throw, and the catch then fails the whole parse.
                            if (result != null)
                            {
                                responseType.setResponse_code(Integer.parseInt(result));
                            }
                            // The uid is stored only when present, so a later response tag without
                            // user_id keeps the earlier uid.
                            result = myParser.getAttributeValue(null, ATTR_UID);
                            if (result != null)
                            {
                                responseType.setUid(result);
                            }
                            // Unlike the uid, bid is set even when absent, so a later response tag
                            // without bid sets it to null.
                            responseType.setBid(myParser.getAttributeValue(null, ATTR_BID));
                            
                        }
                        else if (currentTag.equalsIgnoreCase(TAG_ITEM))
                        {
                            XmlResponseItem item = new XmlResponseItem();
                            item.setMsgId(myParser.getAttributeValue(null, ATTR_MSG_ID));
                            item.setPaperTitle(myParser.getAttributeValue(null, ATTR_NAME));
                            item.setPaperUrl(myParser.getAttributeValue(null, ATTR_HREF));
                            item.setProductId(myParser.getAttributeValue(null, ATTR_PRODUCT_ID));
                            item.setProductName(myParser.getAttributeValue(null, ATTR_PRODUCT_NAME));
                            String pubtime = myParser.getAttributeValue(null, ATTR_TIME);
                            item.setPubTime(pubtime);
                            String info = myParser.getAttributeValue(null, ATTR_INFO);
                            item.setInfo(info);
                            String filesize = myParser.getAttributeValue(null, ATTR_FILE_SIZE);
                            // isEmpty is true for both null and "", so a missing or blank filesize
                            // leaves the item's default size.
                            if (!TextUtils.isEmpty(filesize))
                            {
                                item.setFileSize(Long.parseLong(filesize));
                            }
                            
                            String title = myParser.getAttributeValue(null, ATTR_TITLE);
                            item.setTitle(title);
                            String updateTypeStr = myParser.getAttributeValue(null, ATTR_UPDATE_TYPE);
                            // Only null is skipped here, so updateType="" reaches parseInt, throws
                            // and ends the parse, unlike the isEmpty-guarded fields.
                            if (updateTypeStr != null)
                            {
                                item.setUpdateType(Integer.parseInt(updateTypeStr));
                            }
                            // The download URL gets the same href value that was given to the
                            // paper URL above.
                            item.setDownloadUrl(myParser.getAttributeValue(null, ATTR_HREF));
                            
                            String skinId = myParser.getAttributeValue(null, ATTR_SKIN_ID);
                            // A missing or empty SkinId is stored explicitly as 0. For example,
                            // SkinId="3" gives 3 and SkinId="" gives 0.
                            if (TextUtils.isEmpty(skinId))
                            {
                                item.setSkinId(0);
                            }
                            else
                            {
                                item.setSkinId(Integer.parseInt(skinId));
                            }
                            
                            // setup auto update parameters;
                            String pt = myParser.getAttributeValue(null, ATTR_PT);
                            if (!TextUtils.isEmpty(pt))
                            {
                                item.setPt(Integer.parseInt(pt));
                            }
                            
                            String repeat = myParser.getAttributeValue(null, ATTR_REPEAT);
                            if (!TextUtils.isEmpty(repeat))
                            {
                                item.setRepeat(Integer.parseInt(repeat));
                            }
                            
                            String point = myParser.getAttributeValue(null, ATTR_POINT);
                            if (!TextUtils.isEmpty(point))
                            {
                                item.setPoint(Integer.parseInt(point));
                            }
                            
                            // Logs the raw strings, so an absent attribute prints as "null".
                            Log.d("*********************pt = " + pt + ", repeat = " + repeat + ", point = " + point);
                            
                            item.setvType(myParser.getAttributeValue(null, ATTR_VTYPE));
                            // end up auto update parameters;
                            
                            itemList.add(item);
                        }
                        else if (currentTag.equalsIgnoreCase(TAG_TIME))
                        {
                            String interval = myParser.getAttributeValue(null, ATTR_VALUE);
                            // Parsed as a long. When the value is absent or empty, the interval
                            // keeps its previous value, which starts at 0.
                            if (!TextUtils.isEmpty(interval))
                            {
                                responseType.setInterval(Long.parseLong(interval));
                            }
                        }
                        else if (currentTag.equalsIgnoreCase(TAG_FREE))
                        {
                            String free = myParser.getAttributeValue(null, ATTR_VALUE);
                            Log.i("---xml free = " + free);
                            // Any non-empty value counts, so value="0" or value="false" still sets
                            // true. Only an absent or empty value sets false.
                            if (!TextUtils.isEmpty(free))
                            {
                                responseType.setInFreeTime(true);
                            }
                            else
                            {
                                responseType.setInFreeTime(false);
                            }
                        }
                        break;
                        
                    default:
                        break;
                }
                
                // nextToken also reports text, comments and other tokens. They fall to the default
                // branch and are ignored.
                currentEvent = myParser.nextToken();
            }
            
            responseType.setElements(itemList);
            
            return responseType;
        }
        catch (Exception e)
        {
            // The stack trace is printed before the exception is rethrown unchecked to the caller.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

}
