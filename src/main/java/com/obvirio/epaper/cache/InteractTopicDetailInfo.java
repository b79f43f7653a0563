/*
 * Holds the detail of one interaction topic as a cache entry: its number, content, source and
 * date, all stored as strings. The fields are only reached through plain getters and setters,
 * which accept any value, null included, without checks.
 */
package com.obvirio.epaper.cache;

public class InteractTopicDetailInfo extends Cache{
	private static final long serialVersionUID = 7147448373954197235L;
	
	private String topicNum;
	private String topicContent;
	private String topicFrom;
	private String topicDate;
	public String getTopicContent() {
		return topicContent;
	}
	public String getTopicDate() {
		return topicDate;
	}
	public String getTopicFrom() {
		return topicFrom;
	}
	public String getTopicNum() {
		return topicNum;
	}
	public void setTopicContent(String topicContent) {
		this.topicContent = topicContent;
	}
	public void setTopicDate(String topicDate) {
		this.topicDate = topicDate;
	}
	public void setTopicFrom(String topicFrom) {
		this.topicFrom = topicFrom;
	}
	public void setTopicNum(String topicNum) {
		this.topicNum = topicNum;
	}
	
}
