/*
 * Carries the parsed result of a response: a numeric result code, display text, an interval, phone
 * number, uid, bid, a free-time flag and the list of response items. ResponseTypeXmlParser fills
 * it through the setters and replaces the list with setElements once parsing ends.
 */
package com.obvirio.epaper.xmlparser.data;

import java.util.ArrayList;
import java.util.List;

public class XmlResponse extends XmlObject {
	/**
	 * Result codes: 0 and 1 are general, 100 to 102 and -101 are for unsubscribe, and 110, 111 and
	 * -111 are for subscribe. Nothing here checks that response_code holds one of them.
	 */
	public static final int RESPONSE_SUCCESS = 0;
	public static final int RESPONSE_FAILURE = 1;

	public static final int RESPONSE_UNSUB_SUCCESS = 100;
	public static final int RESPONSE_UNSUB_EXIST = 101;
	public static final int RESPONSE_UNSUB_NOSUB = 102;
	public static final int RESPONSE_UNSUB_FAILURE = -101;

	public static final int RESPONSE_SUB_SUCCESS = 110;
	public static final int RESPONSE_SUB_EXIST = 111;
	public static final int RESPONSE_SUB_FAILURE = -111;

	/**
	 * Defaults to 0, which equals RESPONSE_SUCCESS, so a response tag without a result attribute
	 * reads as success.
	 */
	private int response_code = 0;

	private String show_info = null;

	private long interval = 0;

	private String phoneNumber = null;

	private String uid = null;

	private List elements = null;
	
	private String bid = null;
	
	/**
	 * Stays false until setInFreeTime is called, so a document without a free tag is read as not
	 * in free time.
	 */
	private boolean inFreeTime;

	public XmlResponse() {
		super(XmlObject.TYPE_RESPONSE);
	}

	public XmlResponse(int response_code, String show_info, long interval,
			List elements) {
		this();
		this.response_code = response_code;
		this.show_info = show_info;
		this.interval = interval;
		this.elements = elements;
	}

	/**
	 * Accepts only XmlResponseItem, though getElements returns a raw List. The list is created on
	 * the first add.
	 */
	public void addElement(XmlResponseItem element) {
		if (this.elements == null) {
			this.elements = new ArrayList();
		}

		this.elements.add(element);
	}

	public String getBid()
	{
		return bid;
	}

	public List getElements() {
		return elements;
	}

	public long getInterval() {
		return interval;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public int getResponse_code() {
		return response_code;
	}

	public String getShow_info() {
		return show_info;
	}

	public String getUid() {
		return uid;
	}

	public boolean isInFreeTime() {
		return inFreeTime;
	}

	public void setBid(String bid)
	{
		this.bid = bid;
	}
	
	public void setElements(List elements) {
		this.elements = elements;
	}

	public void setInFreeTime(boolean inFreeTime) {
		this.inFreeTime = inFreeTime;
	}
	
	public void setInterval(long interval) {
		this.interval = interval;
	}
	
	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}
	
	public void setResponse_code(int responseCode) {
		response_code = responseCode;
	}
	
	public void setShow_info(String showInfo) {
		show_info = showInfo;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
