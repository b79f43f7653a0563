/*
 * Carries one comment on a topic: its time, the commenter's mobile number, the text and a sequence
 * number. All four are unparsed strings with plain getters and setters, and unlike the topic class
 * it is not Serializable.
 */
package com.obvirio.epaper.common;

/**
 * 话题评论bean
 */
public class TopicComment {

	private String dateTime;
	private String mobile;
	private String comment;
	private String sequenceNumber;
	public String getComment() {
		return comment;
	}
	public String getDateTime() {
		return dateTime;
	}
	public String getMobile() {
		return mobile;
	}
	
	public String getSequenceNumber() {
		return sequenceNumber;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
