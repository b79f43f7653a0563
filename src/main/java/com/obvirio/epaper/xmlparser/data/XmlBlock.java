/*
 * Holds one block of parsed content: a display type code, title, link, brief, item counts and a
 * child element list. The list stays null until an element is added or a list is set, and the
 * object is tagged TYPE_BLOCK.
 */
package com.obvirio.epaper.xmlparser.data;

import java.util.ArrayList;
import java.util.List;

public class XmlBlock extends XmlObject {
	/**
	 * Display-type codes for blockType. They run from 1 to 12 and from 20 to 24, and the default 0
	 * matches none of them. Nothing here checks that blockType holds one of them.
	 */
	public static final int BLOCK_TYPE_NAV = 1;
	public static final int BLOCK_TYPE_TEXT_LIST = 2;
	public static final int BLOCK_TYPE_IMAGE_TEXT_LIST = 3;
	public static final int BLOCK_TYPE_TEXT_LINK_LIST = 4;
	public static final int BLOCK_TYPE_TEXT_LINK_TILE = 5;
	public static final int BLOCK_TYPE_BOOK_DETAIL = 6;
	public static final int BLOCK_TYPE_TEXT = 7;
	public static final int BLOCK_TYPE_COMMENT_LIST = 8;
	public static final int BLOCK_TYPE_ANNOUNCE_LIST = 9;
	public static final int BLOCK_TYPE_SECOND_CATEGORY = 10;
	public static final int BLOCK_TYPE_CATEGORY_ITEM = 11;
	public static final int BLOCK_TYPE_CATEGORY_NEWS_TITLE_ITEM = 12;
	public static final int BLOCK_TYPE_CONTAINER = 20;
	public static final int BLOCK_TYPE_COVER_LIST = 21;
	public static final int BLOCK_TYPE_SUBSCRIBE_LIST = 22;
	public static final int BLOCK_TYPE_CONTENT_LIST = 23;
	public static final int BLOCK_TYPE_EXHIBIT = 24;
	/**
	 * String fields start as "" rather than null. Getters return "" until a setter or the full
	 * constructor stores something else, which may be null.
	 */
	private String root = "";
	private String id = "";
	// 显示类型
	private int blockType = 0;
	// 显示标题
	private String title = "";
	// 点击跳转链接
	private String href = "";
	// 专题简介
	private String topicBrief = "";

	/**
	 * very important!!!!!!!!!!!!!!!! 这里代表的是本block下item的个数
	 */
	private int num = 0;
	// 首页数据一共多少个的总数
	private int totalnum = 0;
	/**
	 * Raw list of child objects. It is null until addElement or setElements is called, so callers
	 * of getElements must handle null.
	 */
	private List elements = null;

	// Constructors
	public XmlBlock() {
		super(XmlObject.TYPE_BLOCK);
	}

	/**
	 * Every field except topicBrief comes from the arguments, and topicBrief keeps "". The list is
	 * stored as the given reference, so later changes made through either side are seen by both.
	 */
	public XmlBlock(String root, String id, int blockType, String title,
			String href, int num, int totalnum, List elements) {
		this();
		this.root = root;
		this.id = id;
		this.blockType = blockType;
		this.title = title;
		this.href = href;
		this.num = num;
		this.totalnum = totalnum;
		this.elements = elements;
	}

	public void addElement(XmlObject element) {
		// Created on the first add, so a block built with a null list still accepts elements.
		if (this.elements == null) {
			this.elements = new ArrayList();
		}

		this.elements.add(element);
	}

	public int getBlockType() {
		return blockType;
	}

	public List getElements() {
		return elements;
	}

	public String getHref() {
		return href;
	}

	public String getId() {
		return id;
	}

	public int getNum() {
		return num;
	}

	public String getRoot() {
		return root;
	}

	public String getTitle() {
		return title;
	}

	public String getTopicBrief() {
		return topicBrief;
	}

	public int getTotalnum() {
		return totalnum;
	}



	public void setBlockType(int blockType) {
		this.blockType = blockType;
	}

	public void setElements(List elements) {
		this.elements = elements;
	}


	public void setHref(String href) {
		this.href = href;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTopicBrief(String topicBrief) {
		this.topicBrief = topicBrief;
	}

	public void setTotalnum(int totalnum) {
		this.totalnum = totalnum;
	}
}
