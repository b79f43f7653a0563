/*
 * Holds one parsed list item: titles, times, images, links, display flags, counts and its own list
 * of child elements, so items can nest. Every String field starts as "", the ints start at 0 and
 * the booleans at false. It is tagged TYPE_ITEM and only stores values.
 */
package com.obvirio.epaper.xmlparser.data;

import java.util.ArrayList;
import java.util.List;

public class XmlItem extends XmlObject {
	// 每一个集合下的item是属于哪一个block
	private String root = "";
	// 每个item是属于哪一个集合下的
	private String id = "";
	// item的标题，可以用来标注该链接跳转到哪里
	private String title = "";
	// 主标题
	private String subTitle = "";
	// 发布时间
	private String pubTime = "";
	// 期数
	private String productName = "";
	// 显示的图片(顶部列表用)
	private String topImg = "";
	// 显示的图片(普通列表)
	private String img = "";
	// 跳转链接
	private String href = "";

	private String link = "";
	private String createTime = "";
	private String popularize_word = "";
	// 点击项名字
	private String name = "";
	/**
	 * Plain per-item state. Setting it on one item does not clear it on any other item.
	 */
	private boolean selected = false;
	/**
	 * Child objects of any XmlObject type. It stays null until addElement or setElements, so
	 * getElements may return null.
	 */
	private List elements = null;
	// 是否全订阅
	private boolean isSubscribe = false;
	// 媒体类型
	private int mediaType;
	// 该item中的num指的是在block下展示主标题的个数
	private int num;
	/**
	 * No constructor sets blocktype or isTop. They stay 0 and false until their setters are
	 * called.
	 */
	private int blocktype;
	private boolean isTop;

	public XmlItem() {
		super(XmlObject.TYPE_ITEM);
	}

	// Constructors
	public XmlItem(String root, String id, String title, String subTitle,
			String href, String link, List elements) {
		// this() tags the item TYPE_ITEM before the seven given fields are stored. All other
		// fields keep their defaults, and the list is kept as the caller's reference.
		this();
		this.root = root;
		this.id = id;
		this.title = title;
		this.subTitle = subTitle;
		this.href = href;
		this.link = link;
		this.elements = elements;
	}

	public void addElement(XmlObject element) {
		// Created on the first add, so an item built with a null list still accepts elements.
		if (this.elements == null) {
			this.elements = new ArrayList();
		}
		this.elements.add(element);
	}

	public int getBlocktype() {
		return blocktype;
	}

	public String getCreateTime() {
		return createTime;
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

	public String getImg() {
		return img;
	}

	public String getLink() {
		return link;
	}

	public int getMediaType() {
		return mediaType;
	}

	public String getName() {
		return name;
	}

	public int getNum() {
		return num;
	}

	public String getPopularize_word() {
		return popularize_word;
	}

	public String getProductName() {
		return productName;
	}

	public String getPubTime() {
		return pubTime;
	}

	public String getRoot() {
		return root;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public String getTitle() {
		return title;
	}

	public String getTopImg() {
		return topImg;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isSubscribe() {
		return isSubscribe;
	}

	public boolean isTop() {
			return isTop;
	}

	public void setBlocktype(int blocktype) {
		this.blocktype = blocktype;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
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

	public void setImg(String img) {
		this.img = img;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public void setPopularize_word(String popularizeWord) {
		popularize_word = popularizeWord;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public void setSubscribe(boolean isSubscribe) {
		this.isSubscribe = isSubscribe;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTop(boolean isTop) {
		this.isTop = isTop;
	}

	public void setTopImg(String topImg) {
		this.topImg = topImg;
	}
}
