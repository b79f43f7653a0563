package com.obvirio.epaper.common;

/**
 * 话题评论bean
 */
public class TopicComment {

	/**
	 * All fields are plain strings that stay null until set; nothing here validates or parses
	 * them.
	 */
	private String dateTime;
	private String mobile;
	private String comment;
	private String sequenceNumer;
	public String getComment() {
		return comment;
	}
	public String getDateTime() {
		return dateTime;
	}
	public String getMobile() {
		return mobile;
	}
	
	public String getSequenceNumer() {
		return sequenceNumer;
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
	public void setSequenceNumer(String sequenceNumer) {
		this.sequenceNumer = sequenceNumer;
	}
}
