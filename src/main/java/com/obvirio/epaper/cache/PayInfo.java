/*
 * Links an id and a message id to a payment flag as a cache entry. isPay is a boxed Boolean, so it
 * stays null until it is set, and a caller that unboxes it must handle that case.
 */
package com.obvirio.epaper.cache;

public class PayInfo extends Cache{

	private static final long serialVersionUID = 2536008775311414322L;
	
	private String id;
	
	private Boolean isPay;
	
	private String msgId;
	
	public String getId() {
		return id;
	}

	public Boolean getIsPay() {
		return isPay;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIsPay(Boolean isPay) {
		this.isPay = isPay;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

}
