/*
 * Holds one discussion topic as plain strings (id, title, text, link, latest comment time) plus a
 * read flag. It is Serializable so that an instance can be written out and restored whole. Values
 * are only stored and returned; nothing is checked.
 */
package com.obvirio.epaper.common;

import java.io.Serializable;

/**
 * 互动话题主题类
 */
public class InteractiveTopic implements Serializable{
	/**
	 * The fixed serialVersionUID lets stored instances be read back as long as the field layout
	 * stays compatible. Changing it makes earlier serialized topics unreadable.
	 */
	private static final long serialVersionUID = 2041317537551820344L;
	private String topicId;
	private String topicTitle;
	private String topicText;
	private String topicHref;
	private String latestCommentTime;
	/**
	 * Starts as true, so a new topic counts as read until setRead(false) is called.
	 */
	private boolean hasRead = true;
	
	
	public String getLatestCommentTime() {
		return latestCommentTime;
	}
	
	public String getTopicHref() {
		return topicHref;
	}
	
	public String getTopicId() {
		return topicId;
	}
	
	public String getTopicText() {
		return topicText;
	}
	
	public String getTopicTitle() {
		return topicTitle;
	}
	
	
	public boolean hasRead() {
		return hasRead;
	}
	
	public void setLatestCommentTime(String latestCommentTime) {
		this.latestCommentTime = latestCommentTime;
	}
	
	/**
	 * Pairs with hasRead() rather than an isX/setX pair, so the two are not named as one bean
	 * property.
	 */
	public void setRead(boolean hasRead) {
		this.hasRead = hasRead;
	}
	public void setTopicHref(String topicHref) {
		this.topicHref = topicHref;
	}
	
	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}
	
	public void setTopicText(String topicText) {
		this.topicText = topicText;
	}
	
	public void setTopicTitle(String topicTitle) {
		this.topicTitle = topicTitle;
	}
	
}
