/*
 * Holds one online news item as a cache entry: its text fields, image and page references, local
 * cache paths for the image, text and top image, a skin id, and read and top flags. Every field is
 * read and written through plain accessors with no checks, and toString joins most of them into
 * one line for logging.
 */
package com.obvirio.epaper.cache;

import java.io.Serializable;

/**
 * Cache entry for one online news item.
 */
public class OnlineNewsInfo extends Cache implements Serializable{
	/**
	 * Declaring the serial version fixes the class's serialization identity, so stored entries
	 * still deserialize after compatible field changes.
	 */
	private static final long serialVersionUID = -5423871991169614080L;

	private String title;    //标题
	
	private String subTitle; //副标题
	
	private String pubTime; //发布时间
	
	private String productName;  //所属版面
	
	/**
	 * Stored as a plain long; this class applies no unit or clock and keeps whatever value
	 * setCreateTaskTime was given.
	 */
	private long createTaskTime;  //创建下载任务时间
	
	/**
	 * Starts false, so a new item counts as unread until setRead(true) is called.
	 */
	private boolean isRead = false;
	
	private boolean isTop = false;  //是否为top新闻
	
	private String cacheImgPath;//本地缓存图片路径
	
	private String cacheHtmlPath;//本地缓存文本路径
	
	private String cacheTopImgPath;//本地缓存首页Top Img
	
	/**
	 * Defaults to 0 when it is never set, and nothing here checks its range.
	 */
	private int skinId;
	
	private String topImg;
	
	private String url;
	
	private String img;
    
	private String id;
	
	private String productId;
	
	/**
	 * productId and category are stored but left out of toString, so they never appear in its
	 * output.
	 */
	private String category;
	
	public String getCacheHtmlPath() {
		return cacheHtmlPath;
	}

	public String getCacheImgPath() {
		return cacheImgPath;
	}

	public String getCacheTopImgPath() {
		return cacheTopImgPath;
	}

	public String getCategory() {
		return category;
	}

	public long getCreateTaskTime() {
		return createTaskTime;
	}

	public String getId() {
		return id;
	}

	public String getImg() {
		return img;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public String getPubTime() {
		return pubTime;
	}

	public int getSkinId() {
		return skinId;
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

	public String getUrl() {
		return url;
	}

	/**
	 * The boolean accessors are named isRead and isTop, with setters setRead and setTop, so
	 * bean-style tools see them as the properties read and top.
	 */
	public boolean isRead() {
		return isRead;
	}

	public boolean isTop() {
		return isTop;
	}

	public void setCacheHtmlPath(String cacheHtmlPath) {
		this.cacheHtmlPath = cacheHtmlPath;
	}

	public void setCacheImgPath(String cacheImgPath) {
		this.cacheImgPath = cacheImgPath;
	}

	public void setCacheTopImgPath(String cacheTopImgPath) {
		this.cacheTopImgPath = cacheTopImgPath;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setCreateTaskTime(long createTaskTime) {
		this.createTaskTime = createTaskTime;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public void setSkinId(int skinId) {
		this.skinId = skinId;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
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

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Each field is joined as it is, so an unset String shows as null and an unset
		// createTaskTime or skinId shows as 0.
		sb.append("[title="+title)
			.append(", subTitle="+subTitle)
			.append(", pubTime="+pubTime)
			.append(", productName="+productName)
			.append(", createTaskTime="+createTaskTime)
			.append(", isRead="+isRead)
			.append(", isTop="+isTop)
			.append(", cacheImgPath="+cacheImgPath)
			.append(", cacheHtmlPath="+cacheHtmlPath)
			.append(", cacheTopImgPath="+cacheTopImgPath)
			.append(", skinId="+skinId)
			.append(", topImg="+topImg)
			.append(", url="+url)
			.append(", img="+img)
			.append(", id="+id)
			.append("]");
		// The result looks like the full class name, then "@", then the bracketed field list, for
		// example "com.obvirio.epaper.cache.OnlineNewsInfo@[title=..., ...]".
		return getClass().getName() + "@" + sb ;
	}
	
}
