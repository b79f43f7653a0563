/*
 * Turns an XML stream into a tree of XmlObject nodes rooted at an XmlPage, using a pull parser and
 * a stack. Each recognised start tag builds one object from its attributes and pushes it. Each
 * recognised end tag other than page pops that object and its parent, adds the child to the parent
 * when the parent is a block, item, page, recommend, class or order, then pushes the parent back.
 * The page is never popped, so after the document ends it holds the top-level elements. Numeric
 * attributes that are missing or unparsable read as zero.
 */
package com.obvirio.epaper.xmlparser;

import android.text.TextUtils;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlButton;
import com.obvirio.epaper.xmlparser.data.XmlCanal;
import com.obvirio.epaper.xmlparser.data.XmlClass;
import com.obvirio.epaper.xmlparser.data.XmlContentList;
import com.obvirio.epaper.xmlparser.data.XmlEntity;
import com.obvirio.epaper.xmlparser.data.XmlImage;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlOrder;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlRecommend;
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.io.InputStream;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PageTypeXmlParser extends XmlParser {

	/**
	 * Tag names are matched with equalsIgnoreCase on both start and end tags, so "Block" and
	 * "BLOCK" are treated the same as "block".
	 */
	private final String TAG_PAGE = "page";
	private final String TAG_BLOCK = "block";
	private final String TAG_ITEM = "item";
	private final String TAG_TEXT = "text";
	private final String TAG_IMG = "img";
	private final String TAG_BUTTON = "button";
	private final String TAG_CONTENT_LIST = "content_list";
	private final String TAG_ORDER = "order";
	private final String TAG_CANAL = "canal";
	private final String TAG_CLASS = "class";
	private final String TAG_RECOMMEND = "recommend";
	private final String TAG_ENTITY = "entity";

	/**
	 * Attribute names are read with a null namespace, so they match only unprefixed attributes.
	 */
	private final String ATTR_TYPE = "type";
	private final String ATTR_BLOCK_TYPE = "blocktype";
	private final String ATTR_RESULT = "result";
	private final String ATTR_SHOW_INFO = "show_info";
	private final String ATTR_LASTMODIFY = "lastmodify";
	private final String ATTR_TOPIC_BRIEF = "topicbrief";
	private final String ATTR_HREF = "href";
	private final String ATTR_LINK = "link";
	private final String ATTR_IMG = "img";
	private final String ATTR_PUBTIME = "pubtime";
	private final String ATTR_TOPIMG = "topimg";
	private final String ATTR_PN = "pn";
	private final String ATTR_ISTOP = "istop";
	private final String ATTR_TITLE = "title";
	private final String ATTR_SUB_TITLE = "subtitle";
	private final String ATTR_SELECTED = "selected";
	private final String ATTR_NUM = "num";
	private final String ATTR_TOTALNUM = "totalnum";
	private final String ATTR_ID = "id";
	private final String ATTR_PID = "pid";
	private final String ATTR_VPID = "vpid";
	/**
	 * Same string as ATTR_TYPE, so an item's media type and a block's or button's type all come
	 * from the "type" attribute.
	 */
	private final String ATTR_MEDIATYPE = "type";

	private final String ATTR_VALUE = "value";
	private final String ATTR_SIZE = "size";
	private final String ATTR_SRC = "src";
	private final String ATTR_SHOW = "show";
	private final String ATTR_NAME = "name";
	private final String ATTR_CLASSNUM = "classNum";

	private final String ATTR_BUY_FACTOR = "buy_factor";
	private final String ATTR_FEE_TYPE = "fee_type";
	private final String ATTR_FEE_FACTOR = "fee_factor";
	private final String ATTR_BASE_PRICE = "base_price";

	private final String ATTR_SERVICEID = "serviceid";
	private final String ATTR_CANALSERVICEID = "canalServiceid";
	private final String ATTR_ORDER_CMD = "order_cmd";
	private final String ATTR_UNSUB_CMD = "unsub_cmd";
	private final String ATTR_FEE_PRICE = "fee_price";
	private final String ATTR_ATTACH_INFO = "attach_info";

	private final String ATTR_CONTENT_LIST_URL = "content_list_url";

	private final String ATTR_URL = "url";

	private final String ATTR_CREATETIME = "createTime";
	private final String ATTR_POPULARIZE_WORD = "popularize_word";
	private final String ATTR_IS_SUBSCRIBE = "isSubscribe";

	private final String ATTR_IDS = "ids";
	
	/**
	 * Returns 0.0f when the attribute is absent, empty or not a number. The parse error is printed
	 * and swallowed, so "2.50" gives 2.5 and "abc" gives 0.0.
	 */
	private float parseFloatAttributeValue(XmlPullParser xpp, String attrType) {
		float i = 0.0f;
		try {
			String temp = xpp.getAttributeValue(null, attrType);
			if (temp != null && !temp.equals("")) {
				i = Float.parseFloat(temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

	/**
	 * Returns 0 when the attribute is absent, empty or not an integer. "12" gives 12, while "abc"
	 * and "1.5" both give 0. Callers therefore cannot tell a missing value from an explicit zero.
	 */
	private int parseIntAttributeValue(XmlPullParser xpp, String attrType) {
		int i = 0;
		try {
			String temp = xpp.getAttributeValue(null, attrType);
			if (temp != null && !temp.equals("")) {
				i = Integer.parseInt(temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

	/**
	 * True for the tag names whose start tag pushes an object on the stack.
	 */
	private boolean isKnownTag(String name) {
		// This list must match the tag branches of the START_TAG case. A tag listed here but never
		// pushed would make its end tag pop an object that belongs to another element.
		for (String tag : new String[] { TAG_PAGE, TAG_BLOCK, TAG_ITEM, TAG_TEXT, TAG_IMG, TAG_BUTTON,
				TAG_CONTENT_LIST, TAG_ORDER, TAG_CANAL, TAG_CLASS, TAG_RECOMMEND, TAG_ENTITY }) {
			if (tag.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public XmlPage parse(InputStream in) throws ParserException {
		// The null check sits outside the try, so a null stream surfaces as a RuntimeException and
		// not as a ParserException.
		if (in == null)
			throw new RuntimeException();
		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			// A null encoding leaves the parser to detect the encoding from the stream and its XML
			// declaration.
			xpp.setInput(in, null);
			int eventType;
			eventType = xpp.getEventType();

			// Holds the chain of open elements from the page down to the innermost element, each
			// still waiting for its end tag.
			Stack<XmlObject> stack = new Stack<XmlObject>();
			XmlPage rtn_page = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:

					// A document with no page tag still returns this empty, non-null page. Its
					// elements are never attached to it, because it is never pushed.
					rtn_page = new XmlPage();
					break;
				case XmlPullParser.START_TAG:
					if (xpp.getName().equalsIgnoreCase(TAG_PAGE) // page
					) {
						// Replaces the page made at START_DOCUMENT. Only this one is pushed, so it
						// sits at the bottom of the stack and becomes the result.
						rtn_page = new XmlPage();
						int result = parseIntAttributeValue(xpp, ATTR_RESULT);
						// A result of 0 means success. A missing or non-numeric result also reads
						// as 0, so it is reported as success too.
						if (result == 0) {
							rtn_page.setResponse(XmlPage.RESPONSE_SUCCESS);
						} else {
							rtn_page.setResponse(XmlPage.RESPONSE_FAILURE);
						}

						String show_info = xpp.getAttributeValue(null, ATTR_SHOW_INFO);
						rtn_page.setShow_info(show_info);

						String lastmodify = xpp.getAttributeValue(null, ATTR_LASTMODIFY);
						rtn_page.setLastModify(lastmodify);
						stack.push(rtn_page);
					} else if (xpp.getName().equalsIgnoreCase(TAG_BLOCK)) {
						// block
						XmlBlock block = new XmlBlock();

						// A block reads its type from "type". An item reads "blocktype" into its
						// own field instead.
						int type = parseIntAttributeValue(xpp, ATTR_TYPE);
						block.setBlockType(type);
						int num = parseIntAttributeValue(xpp, ATTR_NUM);
						block.setNum(num);

						int totalnum = parseIntAttributeValue(xpp, ATTR_TOTALNUM);
						block.setTotalnum(totalnum);
						String topic_brief = xpp.getAttributeValue(null, ATTR_TOPIC_BRIEF);
						block.setTopicBrief(topic_brief);

						String title = xpp.getAttributeValue(null, ATTR_TITLE);
						block.setTitle(title);

						String href = xpp.getAttributeValue(null, ATTR_HREF);
						block.setHref(href);

						String id = xpp.getAttributeValue(null, ATTR_ID);
						block.setId(id);

						stack.push(block);
					} else if (xpp.getName().equalsIgnoreCase(TAG_ITEM)) {
						// item
						XmlItem item = new XmlItem();
						String title = xpp.getAttributeValue(null, ATTR_TITLE);
						item.setTitle(title);

						String subTitle = xpp.getAttributeValue(null, ATTR_SUB_TITLE);
						item.setSubTitle(subTitle);

						String link = xpp.getAttributeValue(null, ATTR_LINK);
						item.setLink(link);

						String href = xpp.getAttributeValue(null, ATTR_HREF);
						item.setHref(href);

						int mediaType = parseIntAttributeValue(xpp, ATTR_MEDIATYPE);
						item.setMediaType(mediaType);

						String vpid = xpp.getAttributeValue(null, ATTR_VPID);

						String pid = xpp.getAttributeValue(null, ATTR_PID);
						
						String id = xpp.getAttributeValue(null, ATTR_ID);
						
						// vpid 优先，其次 pid，最后 id
						if(!TextUtils.isEmpty(vpid)){
							item.setId(vpid);
						}else if(!TextUtils.isEmpty(pid)){
							item.setId(pid);
						}else{
							item.setId(id);
						}
						
						// isSubscribe = 0 代表订阅，缺省时也按 0 处理
						boolean subscribeTag = (parseIntAttributeValue(xpp, ATTR_IS_SUBSCRIBE) == 0);
						item.setSubscribe(subscribeTag);
						
						int num = parseIntAttributeValue(xpp, ATTR_NUM);
						item.setNum(num);

						int selected = parseIntAttributeValue(xpp, ATTR_SELECTED);
						// Any positive value selects the item, so "1" and "2" both give true,
						// while "0", "-1" and a missing value give false.
						item.setSelected(selected > 0);

						String img = xpp.getAttributeValue(null, ATTR_IMG);
						item.setImg(img);

						String pubTime = xpp.getAttributeValue(null, ATTR_PUBTIME);
						item.setPubTime(pubTime);

						String pn = xpp.getAttributeValue(null, ATTR_PN);
						item.setProductName(pn);

						String topImg = xpp.getAttributeValue(null, ATTR_TOPIMG);
						item.setTopImg(topImg);

						// block type
						int blocktype = parseIntAttributeValue(xpp, ATTR_BLOCK_TYPE);
						item.setBlocktype(blocktype);
						int istop = parseIntAttributeValue(xpp, ATTR_ISTOP);
						// Like selected, any positive istop value marks the item as top.
						item.setTop(istop > 0);

						String createTime = xpp.getAttributeValue(null, ATTR_CREATETIME);
						item.setCreateTime(createTime);
						String popularize_word = xpp.getAttributeValue(null, ATTR_POPULARIZE_WORD);
						item.setPopularize_word(popularize_word);
						String name = xpp.getAttributeValue(null, ATTR_NAME);
						item.setName(name);
						stack.push(item);
					} else if (xpp.getName().equalsIgnoreCase(TAG_BUTTON)) {
						// button
						XmlButton button = new XmlButton();
						int show = parseIntAttributeValue(xpp, ATTR_SHOW);
						// Only exactly 1 shows the button; "2" or a missing value hides it.
						if (show == 1) {
							button.setShow(true);
						} else {
							button.setShow(false);
						}

						int type = parseIntAttributeValue(xpp, ATTR_TYPE);
						button.setButtonType(type);

						String href = xpp.getAttributeValue(null, ATTR_HREF);
						button.setHref(href);

						String name = xpp.getAttributeValue(null, ATTR_NAME);
						button.setName(name);

						stack.push(button);
					} else if (xpp.getName().equalsIgnoreCase(TAG_IMG)) {
						// img
						XmlImage img = new XmlImage();
						String src = xpp.getAttributeValue(null, ATTR_SRC);
						img.setSrc(src);

						String href = xpp.getAttributeValue(null, ATTR_HREF);
						img.setHref(href);

						stack.push(img);
					} else if (xpp.getName().equalsIgnoreCase(TAG_TEXT)) {
						// text
						XmlText text = new XmlText();
						String name = xpp.getAttributeValue(null, ATTR_NAME);
						text.setName(name);

						String value = xpp.getAttributeValue(null, ATTR_VALUE);
						text.setText(value);

						String href = xpp.getAttributeValue(null, ATTR_HREF);
						text.setHref(href);

						String size = xpp.getAttributeValue(null, ATTR_SIZE);
						text.setSize(size);

						stack.push(text);
					} else if (xpp.getName().equalsIgnoreCase(TAG_RECOMMEND)) {
						//recommend
						XmlRecommend recommend = new XmlRecommend();
						Log.d("recommend push stack");

						stack.push(recommend);								
					} else if (xpp.getName().equalsIgnoreCase(TAG_ORDER)) {
						// order
						XmlOrder order = new XmlOrder();

						int classNum = parseIntAttributeValue(xpp, ATTR_CLASSNUM);
						order.setClassNum(classNum);
						Log.d("order class num == " + classNum);

						stack.push(order);
					} else if (xpp.getName().equalsIgnoreCase(TAG_CLASS)) {
						// class
						XmlClass temp_class = new XmlClass();

						// These factors and the fee type are stored as read, with no range check,
						// and a non-numeric value becomes 0.
						int buy_factor = parseIntAttributeValue(xpp, ATTR_BUY_FACTOR);
						int fee_factor = parseIntAttributeValue(xpp, ATTR_FEE_FACTOR);
						int fee_type = parseIntAttributeValue(xpp, ATTR_FEE_TYPE);
						float base_price = parseFloatAttributeValue(xpp, ATTR_BASE_PRICE);

						Log.d("class buy_factor = " + buy_factor);
						Log.d("class fee_factor = " + fee_factor);
						Log.d("class fee_type = " + fee_type);
						Log.d("class base_price = " + base_price);

						temp_class.setBase_price(base_price);
						temp_class.setBuy_factor(buy_factor);
						temp_class.setFee_factor(fee_factor);
						temp_class.setFee_type(fee_type);
						String content_list_url = xpp.getAttributeValue(null, ATTR_CONTENT_LIST_URL);
						temp_class.setContent_list_url(content_list_url);
						stack.push(temp_class);
					} else if (xpp.getName().equalsIgnoreCase(TAG_CANAL)) {
						// canal
						XmlCanal temp_canal = new XmlCanal();

						// The canal id is parsed as an int, unlike the string ids of blocks and
						// items, so a non-numeric id becomes 0.
						int cid = parseIntAttributeValue(xpp, ATTR_ID);
						int serviceId = parseIntAttributeValue(xpp, ATTR_SERVICEID);
						int canalServiceId = parseIntAttributeValue(xpp, ATTR_CANALSERVICEID);
						int fee_factor = parseIntAttributeValue(xpp, ATTR_FEE_FACTOR);
						float fee_price = parseFloatAttributeValue(xpp, ATTR_FEE_PRICE);

						Log.d("canal id = " + cid);
						Log.d("canal serviceId = " + serviceId);
						Log.d("canal canalServiceId = " + canalServiceId);
						Log.d("canal fee_factor = " + fee_factor);
						Log.d("canal fee_price = " + fee_price);

						temp_canal.setId(cid);
						temp_canal.setServiceId(serviceId);
						temp_canal.setCanal_serviceId(canalServiceId);
						temp_canal.setFee_factor(fee_factor);
						temp_canal.setFee_price(fee_price);
						String order_cmd = xpp.getAttributeValue(null, ATTR_ORDER_CMD);
						temp_canal.setOrder_cmd(order_cmd);

						String unsub_cmd = xpp.getAttributeValue(null, ATTR_UNSUB_CMD);
						temp_canal.setUnsub_cmd(unsub_cmd);

						String attach_info = xpp.getAttributeValue(null, ATTR_ATTACH_INFO);
						temp_canal.setAttach_info(attach_info);
						String name = xpp.getAttributeValue(null, ATTR_NAME);
						temp_canal.setName(name);
						stack.push(temp_canal);

					} else if (xpp.getName().equalsIgnoreCase(TAG_ENTITY)) {
						//entity
						XmlEntity entity = new XmlEntity();
						// The ids string is stored whole, without being split.
						String ids = xpp.getAttributeValue(null, ATTR_IDS);
						entity.setIds(ids);
						Log.d("entity ids = " + entity.getIds());
						stack.push(entity);	
					
					} else if (xpp.getName().equalsIgnoreCase(TAG_CONTENT_LIST)) {
						XmlContentList temp_list = new XmlContentList();
						String url = xpp.getAttributeValue(null, ATTR_URL);
						temp_list.setUrl(url);
						stack.push(temp_list);
					}
					break;
				case XmlPullParser.END_TAG:
					// A page end tag pops nothing, so the page stays at the bottom of the stack
					// and keeps every child attached to it. Nor does the end tag of an
					// unrecognised element, whose start tag pushed nothing.
					if (!xpp.getName().equalsIgnoreCase(TAG_PAGE) && isKnownTag(xpp.getName())) {
						// With fewer than two entries there is no parent to attach to. This
						// happens, for example, with an element outside any page, and then the
						// element stays on the stack.
						if (stack.size() < 2) {
							break;
						}
						// attach the finished element to its parent by the parent's type
						XmlObject current_obj = stack.pop();
						XmlObject parent_obj = stack.pop();
						// When the parent is a button, img, text, canal, entity or content_list,
						// none of these branches match. The child is then popped and discarded,
						// and only the parent is pushed back.
						if (parent_obj.getType() == XmlObject.TYPE_BLOCK) {
							// block
							XmlBlock parent_block = (XmlBlock) parent_obj;
							parent_block.addElement(current_obj);
						} else if (parent_obj.getType() == XmlObject.TYPE_ITEM) {
							// item
							XmlItem parent_item = (XmlItem) parent_obj;
							parent_item.addElement(current_obj);
						} else if (parent_obj.getType() == XmlObject.TYPE_PAGE) {
							// page
							XmlPage parent_page = (XmlPage) parent_obj;
							parent_page.addElement(current_obj);
						}else if(parent_obj.getType() == XmlObject.TYPE_RECOMMEND){
							// recommend
							XmlRecommend parent_recommend = (XmlRecommend)parent_obj;
							parent_recommend.addElement(current_obj);
						}else if (parent_obj.getType() == XmlObject.TYPE_CLASS) {
							// class
							XmlClass parent_class = (XmlClass) parent_obj;
							parent_class.addElement(current_obj);
						}else if(parent_obj.getType() == XmlObject.TYPE_ORDER){
							// order
							XmlOrder parent_order = (XmlOrder)parent_obj;
							parent_order.addElement(current_obj);
						}
						// The parent goes back on the stack so that it stays open for later
						// siblings until its own end tag pops it.
						stack.push(parent_obj);
					}
					break;
				default:
					break;
				}
				// nextToken also reports comments, text, whitespace and processing instructions.
				// The default case ignores all of them, so only start and end tags affect the
				// tree.
				eventType = xpp.nextToken();
			}
			return rtn_page;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ParserException();
		}
	}
}
