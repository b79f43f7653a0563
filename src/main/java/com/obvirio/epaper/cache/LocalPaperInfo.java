/*
 * Plain serializable bean for one paper, with its uuid inherited from Cache. The magazine info
 * screen builds these for its issues, and the magazine reader receives one as the key_read_paper
 * extra. Apart from isRead, the members only store values.
 */
package com.obvirio.epaper.cache;

/**
 * One paper on the shelf (table local_paper).
 */
public class LocalPaperInfo extends Cache {

	private static final long serialVersionUID = 1L;

	/**
	 * Download address; the magazine screen derives the local file name from its last segment.
	 */
	private String url;
	private long createTaskTime;
	private long startDownloadTime;
	private long finishDownloadTime;
	private int failureTimes;
	private String msgId;
	private String filePath;
	/**
	 * The magazine info screen fills this from the item's num value.
	 */
	private long fileSize;
	private String paperTitle;
	private String productId;
	private String productName;
	private long pubTime;
	private long lastReadTime;
	/**
	 * The magazine reader stores a block id here, not a pager index, and finds the page again by
	 * looking the id up among its block ids.
	 */
	private int lastReadPosition;
	/**
	 * Starts as an empty array rather than null, but the setter accepts null.
	 */
	private String[] subTitles = new String[0];
	/**
	 * For magazine issues, this is a file in the cache dir named onlinepaper_ followed by the
	 * message id.
	 */
	private String thumbnailFilePath;
	private int skinId;
	private int pt;
	private int repeat;
	private int point;
	/**
	 * 0 means free; the magazine info screen opens subscription for any price above it.
	 */
	private float price;
	private String description;
	/**
	 * The magazine download sets this to 1, which is the vType the magazine reader handles.
	 */
	private String vType;
	private boolean lock;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getCreateTaskTime() {
		return createTaskTime;
	}

	public void setCreateTaskTime(long createTaskTime) {
		this.createTaskTime = createTaskTime;
	}

	public long getStartDownloadTime() {
		return startDownloadTime;
	}

	public void setStartDownloadTime(long startDownloadTime) {
		this.startDownloadTime = startDownloadTime;
	}

	public long getFinishDownloadTime() {
		return finishDownloadTime;
	}

	public void setFinishDownloadTime(long finishDownloadTime) {
		this.finishDownloadTime = finishDownloadTime;
	}

	public int getFailureTimes() {
		return failureTimes;
	}

	public void setFailureTimes(int failureTimes) {
		this.failureTimes = failureTimes;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getPaperTitle() {
		return paperTitle;
	}

	public void setPaperTitle(String paperTitle) {
		this.paperTitle = paperTitle;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public long getPubTime() {
		return pubTime;
	}

	public void setPubTime(long pubTime) {
		this.pubTime = pubTime;
	}

	public long getLastReadTime() {
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
	}

	public int getLastReadPosition() {
		return lastReadPosition;
	}

	public void setLastReadPosition(int lastReadPosition) {
		this.lastReadPosition = lastReadPosition;
	}

	public String[] getSubTitles() {
		return subTitles;
	}

	public void setSubTitles(String[] subTitles) {
		this.subTitles = subTitles;
	}

	public String getThumbnailFilePath() {
		return thumbnailFilePath;
	}

	public void setThumbnailFilePath(String thumbnailFilePath) {
		this.thumbnailFilePath = thumbnailFilePath;
	}

	public int getSkinId() {
		return skinId;
	}

	public void setSkinId(int skinId) {
		this.skinId = skinId;
	}

	public int getPt() {
		return pt;
	}

	public void setPt(int pt) {
		this.pt = pt;
	}

	public int getRepeat() {
		return repeat;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getvType() {
		return vType;
	}

	public void setvType(String vType) {
		this.vType = vType;
	}

	public boolean isLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}

	/** A paper counts as read once it has a last read time. */
	public boolean isRead() {
		// lastReadTime defaults to 0, so a paper never opened counts as unread; any positive time
		// marks it as read.
		return lastReadTime > 0;
	}
}
