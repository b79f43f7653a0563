/*
 * Flat holder for every field a response item can carry, typed TYPE_RESPONSEITEM. A paper item and
 * an update item use different subsets of the fields. Fields the document lacks keep their Java
 * defaults: null or 0, or 1 for repeat.
 */
package com.obvirio.epaper.xmlparser.data;

/**
 * One item of a response document: a paper to download (msgId, name, href, product, time, size,
 * skin and the auto update values pt, repeat, point, vType) or a client update (title, href,
 * updateType, info). repeat is 1 unless the item gives another value.
 */
public class XmlResponseItem extends XmlObject {
	private String msgId;
	private String paperTitle;
	private String paperUrl;
	private String productId;
	private String productName;
	private String pubTime;
	private String info;
	private String title;
	private String downloadUrl;
	private String vType;
	/**
	 * A long, so values beyond the int range fit.
	 */
	private long fileSize;
	private int updateType;
	private int skinId;
	private int pt;
	/**
	 * The only field that starts with a non-zero value.
	 */
	private int repeat = 1;
	private int point;

	public XmlResponseItem() {
		super(XmlObject.TYPE_RESPONSEITEM);
	}

	public String getMsgId() {
		return msgId;
	}

	public String getPaperTitle() {
		return paperTitle;
	}

	public String getPaperUrl() {
		return paperUrl;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public String getInfo() {
		return info;
	}

	public String getTitle() {
		return title;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getvType() {
		return vType;
	}

	public long getFileSize() {
		return fileSize;
	}

	public int getUpdateType() {
		return updateType;
	}

	public int getSkinId() {
		return skinId;
	}

	public int getPt() {
		return pt;
	}

	public int getRepeat() {
		return repeat;
	}

	public int getPoint() {
		return point;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public void setPaperTitle(String paperTitle) {
		this.paperTitle = paperTitle;
	}

	public void setPaperUrl(String paperUrl) {
		this.paperUrl = paperUrl;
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

	public void setInfo(String info) {
		this.info = info;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setvType(String vType) {
		this.vType = vType;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}

	public void setSkinId(int skinId) {
		this.skinId = skinId;
	}

	public void setPt(int pt) {
		this.pt = pt;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public void setPoint(int point) {
		this.point = point;
	}
}
