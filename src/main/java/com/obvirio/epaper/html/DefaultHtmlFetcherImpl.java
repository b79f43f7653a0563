/*
 * Parses an XHTML page index into navigation nodes, one per h3 heading that supplies a title, a
 * block_id and link text. init stores the bytes and encoding, then fetch runs one XmlPullParser
 * pass in which start tags set flags and cache attributes, text events fill the cached strings,
 * and the closing h3 turns the cache into an XebNaviNode. The same pass also fills the category
 * list, the video node list and a title-to-image-id map, which the getters return as shared
 * fields. fetchByCategory and getCategoryList run fetch themselves when nothing has been parsed
 * yet.
 */
package com.obvirio.epaper.html;

import com.obvirio.epaper.log.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DefaultHtmlFetcherImpl implements IHtmlFetcher
{
    /**
     * Raw page bytes set by init; fetch reads them through a fresh ByteArrayInputStream, so fetch
     * can be run again on the same data.
     */
    private byte[] initData = null;

    private String encoding = "UTF-8";

    /**
     * Every node built by the last fetch, in document order; stays null until fetch runs, which
     * fetchByCategory uses to decide whether to parse.
     */
    private List xebNavList = null;

    /**
     * Distinct lowercased title attributes of a tags, in order of first appearance.
     */
    private List categoryList = null;
    
    /**
     * 视频xeb列表
     */
    private List videoXebList = null;
    
    /**
     * Maps a node title to the block_id of the img seen before that node closed; a later node with
     * the same title replaces the entry.
     */
    private Map mIndexImgId = null;
       
    /**
     * A node whose link text contains this marker is also added to videoXebList.
     */
    private final String KEY_VIDEO_TITLE = "|视频";
    
    /**
     * 当前标签
     */
    private final String TAG_A = "a";

    private final String TAG_H3 = "h3";
    
    private final String TAG_SPAN = "span";

    private final String TAG_IMG = "img";
    
    /**
     * 当前标签对应属性
     */
    private final String ATTR_BLOCK_ID = "block_id";

    private final String ATTR_TITLE = "title";

    /**
     * 各种标题与内容缓存变量
     */
    private String mTitle;

    /**
     * -1 means no block_id has been read for the current heading, which keeps the closing h3 from
     * emitting a node.
     */
    private int mBlockid;

    private String mText;
    
    /**
     * Unlike the other cached strings, this one is not cleared when a node is emitted, so it
     * always holds the text of the last span read.
     */
    private String mSpanText;

    private String mDescription;
    
    private String mImgIdString;
    
    /**
     * html标志位
     */
    private boolean h3_a = false;

    /**
     * Set while inside a span that opened while h3_a was true; its text becomes the node's link
     * text.
     */
    private boolean h3_a_span = false;
    
    /**
     * Set while inside a span that opened outside any a tag; its text becomes the description.
     */
    private boolean h3_span = false;
    
    /**
     * Set inside any span, so span text is copied to mSpanText whichever of the other two flags
     * also holds.
     */
    private boolean tag_span = false;

    public DefaultHtmlFetcherImpl()
    {
        mTitle = null;
        mBlockid = -1;
        mText = null;
        mSpanText = null;
        mDescription = null;
        mImgIdString = null;
    }

    // 解析联动，获取标签，内容，description，每一个h3即所有html内容
    public List fetch()
    {
        try
        {
            // New collections are made on each call, so a second fetch starts again and does not
            // append to the previous results.
            xebNavList = new ArrayList();
            videoXebList = new ArrayList();
            categoryList = new ArrayList();
            mIndexImgId = new HashMap();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(initData);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser pp = factory.newPullParser();
            pp.setInput(inputStream, encoding);
            int eventType = pp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:

                    // Lowercased so that tag names in any case match the lowercase constants.
                    String tagName = pp.getName().toLowerCase().trim();

                    if (tagName.equals(TAG_A))
                    {

                        // Set for any a tag, whether or not it sits inside an h3.
                        h3_a = true;

                        int attrCount = pp.getAttributeCount();
                        for (int j = 0; j < attrCount; j++)
                        {
                            String attName = pp.getAttributeName(j).toLowerCase();

                            // Values are lowercased too, so stored titles are lowercase and
                            // fetchByCategory only matches a lowercase category.
                            String attValue = pp.getAttributeValue(j).toLowerCase();

                            if (attName.equals(ATTR_TITLE))
                            {
                                mTitle = attValue;
                                if(!categoryList.contains(mTitle)){
                                	categoryList.add(mTitle);
                                }
                            }

                            if (attName.equals(ATTR_BLOCK_ID))
                            {
                                // A non-numeric block_id throws NumberFormatException, which
                                // neither catch below handles, so it leaves fetch.
                                mBlockid = Integer.parseInt(attValue);

                            }
                        }

                    }

                    if (tagName.equals(TAG_SPAN) && !h3_a)
                    {

                        h3_span = true;

                    }

                    if (tagName.equals(TAG_SPAN) && h3_a)
                    {

                        h3_a_span = true;

                    }
                    
                    // 获得每一篇文章首页小图的id索引
                    if(!h3_a && tagName.equals(TAG_IMG))
                    {
                        int attrCount = pp.getAttributeCount();
                        for (int j = 0; j < attrCount; j++)
                        {
                            String attName = pp.getAttributeName(j).toLowerCase();
                            
                            String attValue = pp.getAttributeValue(j).toLowerCase();
                            
                            if(attName.equals(ATTR_BLOCK_ID)){
                                mImgIdString = attValue;
                            }
                        }
                    }

                    if (tagName.equals(TAG_SPAN))
                    {
                        tag_span = true;
                    }

                    break;
                case XmlPullParser.END_TAG:
                    String endTagName = pp.getName().toLowerCase().trim();
                    // A node needs all three values, so an h3 lacking a title, block_id or link
                    // text emits nothing and its partial values remain for the next h3. Example:
                    // h3 > a(title="News", block_id="12") > span "Story|视频", then span "desc"
                    // gives title "news", block 12, text "Story|视频", description "desc", span text
                    // "desc", and the node also goes to the video list.
                    if (endTagName.equals(TAG_H3) && mTitle != null && mBlockid != -1 && mText != null)
                    {
                        XebNaviNode xn = new XebNaviNode();
                        
                        if(mImgIdString != null){
                            mIndexImgId.put(mTitle, mImgIdString);
                            mImgIdString = null;
                        }

                        xn.setTitle(mTitle);

                        xn.setBlockId(mBlockid);

                        xn.setText(mText);
                        
                        xn.setSpanText(mSpanText);
                        
                        xn.setDescription(mDescription);
                                              
                        xebNavList.add(xn);
                        
                        if(mText.contains(KEY_VIDEO_TITLE)){
                        	videoXebList.add(xn);
                        }                     

                        // Clearing these values keeps one heading's data from completing the next
                        // heading's node.
                        mTitle = null;
                        mBlockid = -1;
                        mText = null;
                        mDescription = null;
                    }
                    
                    if(endTagName.equals(TAG_A))
                    {
                        h3_a = false ;
                    }
                                        
                    if(endTagName.equals(TAG_SPAN) && !h3_a)
                    {
                        h3_span = false;
                    }
                    
                    if(endTagName.equals(TAG_SPAN) && h3_a)
                    {
                        h3_a_span = false;
                    }
                    
                    if(endTagName.equals(TAG_SPAN))
                    {
                        tag_span = false;
                    }
                    
                    break;
                case XmlPullParser.TEXT:

                    // Link span text wins over description, and only the last text event inside a
                    // span is kept, so text split by child tags keeps only its final piece.
                    if (h3_a_span)
                    {
                        mText = pp.getText();
                    }
                    else if (h3_span)
                    {
                        mDescription = pp.getText();
                    }
                    
                    if(tag_span)
                    {
                    	mSpanText = pp.getText();
                    }
                    
                    break;
                }
                // Advancing at the end of the loop lets the first event, read by getEventType,
                // pass through the switch as well.
                eventType = pp.next();
                
            }
            inputStream.close();
        }
        catch (XmlPullParserException e)
        {
            Log.w("DefaultHtmlFetcherImpl XmlPullParserException!");
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Log.w("DefaultHtmlFetcherImpl IOException!");
            e.printStackTrace();
        }

        // After a parse error the nodes built up to that point are still returned.
        return xebNavList;
    }

    public List fetchByCategory(String category)
    {
        if (xebNavList == null)
        {
            fetch();
        }
        List<XebNaviNode> tmpCategoryList = new ArrayList();
        // Only the xebNavList field is checked, so if a fetch ran, even one that failed, no new
        // parse happens here.
        for (XebNaviNode xn : (List<XebNaviNode>)xebNavList)
        {
            if (xn.getTitle().equals(category))
            {
                tmpCategoryList.add(xn);
            }
        }
        return tmpCategoryList;
    }

    public List getCategoryList()
    {
        // Same lazy parse as fetchByCategory; the returned list is the fetcher's own field.
        if (categoryList == null)
        {
            fetch();
        }
        return categoryList;
    }

    public Map getIndexImgIdList(){
        
        // Null until fetch has run.
        return mIndexImgId;
    }
    
    public List getVideoXebList()
    {
    	// Null until fetch has run; these nodes are the same objects held in the full list.
    	return videoXebList;
    }

    
    /**
     * Only stores the arguments; nothing is parsed until fetch or a lazy getter runs.
     */
    public void init(byte[] data, String encoding)
    {
        initData = data;
        this.encoding = encoding;

    }

}
