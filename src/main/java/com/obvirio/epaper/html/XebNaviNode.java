/*
 * Mutable holder for one contents entry, filled through its setters. The strings stay null and
 * blockId stays 0 until they are set.
 */
package com.obvirio.epaper.html;

/**
 * One entry of an XEB contents table: the category title, the block holding the article, the
 * entry text, its span text and its description.
 */
public class XebNaviNode {
	private String title;
	/**
	 * Id of the block that holds the article, 0 until set.
	 */
	private int blockId;
	private String text;
	private String spanText;
	private String description;

	public String getTitle() {
		return title;
	}

	public int getBlockId() {
		return blockId;
	}

	public String getText() {
		return text;
	}

	public String getDescription() {
		return description;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setBlockId(int blockId) {
		this.blockId = blockId;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setSpanText(String spanText) {
		this.spanText = spanText;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
