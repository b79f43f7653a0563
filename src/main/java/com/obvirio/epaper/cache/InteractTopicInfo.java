/*
 * Holds one entry of an interaction topic list as a cache record: a status code, a title, a date
 * stored as a long, and a link, each with plain accessors.
 */
package com.obvirio.epaper.cache;

public class InteractTopicInfo extends Cache {

	private static final long serialVersionUID = 7040179768086250158L;
	
	public final static int STATUS_NORMAL = 1;
	public final static int STATUS_NEW = 2;
	
	/**
	 * Starts at 0, which is neither STATUS_NORMAL nor STATUS_NEW, until a constructor or setStatus
	 * assigns a status.
	 */
	private int status = 0;
	private String title = "";
	private long date = 0;
	/**
	 * Neither constructor sets the link, so it stays null until setHref is called.
	 */
	private String href = null;
	
	public InteractTopicInfo(){
		
	}
	
	public InteractTopicInfo(int status, String title, long date){
		this.status = status;
		this.title = title;
		this.date = date;
	}
	
	public long getDate() {
		return date;
	}
	public String getHref() {
		return href;
	}
	public int getStatus() {
		return status;
	}
	public String getTitle() {
		return title;
	}
	public void setDate(long date) {
		this.date = date;
	}
	public void setHref(String href) {
		this.href = href;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
}
