/*
 * Holds one reading-progress bookmark for a paper: its id, paper id, creation time, description,
 * and the position and percent reached, exposed through plain getters and setters with no
 * validation.
 */
package com.obvirio.epaper.reader;

import com.obvirio.epaper.cache.Cache;

/**
 * 书签类 ,记录了阅读进度
 */

public class Bookmark extends Cache {

	private static final long serialVersionUID = 176774422618386750L;
	private int id;
	private String paperId;
	private long createTime;
	private String description;
	private int position;

	public long getCreateTime() {
		return createTime;
	}

	public String getDescription() {
		return description;
	}

	public int getId() {
		return id;
	}

	public String getPaperId() {
		return paperId;
	}

	/**
	 * percent is set independently of position; no setter keeps the two consistent.
	 */
	private float percent;

	public float getPercent() {
		return percent;
	}

	public int getPosition() {
		return position;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setPaperId(String paperId) {
		this.paperId = paperId;
	}

	public void setPercent(float percent) {
		this.percent = percent;
	}

	public void setPosition(int position) {
		this.position = position;
	}

}
