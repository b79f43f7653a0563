/*
 * Extends the generic DownloadTask state with what one Xeb paper download needs: msgId, product id
 * and name, target file path, range, file size, publish time, title, lock and free-time flags,
 * pricing values and a skin id. It is Parcelable: writeToParcel flattens the inherited task fields
 * first and this class's own fields after them. The package-private Parcel constructor, reached
 * through CREATOR and DownloadXebPaperTaskCreator, reads them back in that same order. Equality
 * rests on msgId alone, and the IFileStatus read-state methods return fixed values.
 */
package com.obvirio.epaper.download.task;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvirio.epaper.file.IFileStatus;

/**
 * 将要下载Xeb文件的信息记录在此task中. 
 */
public class DownloadXebPaperTask extends DownloadTask implements IFileStatus {

	private static final long serialVersionUID = 745859684526979174L;

	/**
	 * Android looks up this public static field by name when rebuilding a Parcelable; the creator
	 * simply calls the Parcel constructor below.
	 */
	public static final Parcelable.Creator<DownloadXebPaperTask> CREATOR = new DownloadXebPaperTaskCreator();
	
	/**
	 * 下载ID
	 */
	private String msgId = "";

	/**
	 * 产品ID
	 */
	private String productId = "";

	/**
	 * 产品名称
	 */
	private String productName = "";

	/**
	 * 文件路径.
	 */
	private String filePath = "";

	/**
	 * 文件拆分.
	 */
	private long range = 0;

	/**
	 * 文件大小.
	 */
	private long fileSize = 0;

	/**
	 * 发行时间
	 */
	private long pubTime = 0;

	/**
	 * 报纸名
	 */
	private String paperTitle = "";

	/**
	 * 是否加锁
	 */
	protected boolean lock = false;
	/**
	 * 是否在免费读取时间内.
	 */
	private boolean inFreeTime;

	/**
	 * 用户需要支付的费用
	 */
	private float price;

	/**
	 * 支付金币
	 */
	private int point;

	/**
	 * 共享金币
	 */
	private int pt;

	/**
	 * 循环次数
	 */
	private int repeat;

	/**
	 * 互动标识
	 */
	private String vType;

	/**
	 * 报纸描述
	 */
	private String description;
	/**
	 * 皮肤Id
	 */
	private int skinId;

	/**
	 * 构造方法
	 */
	public DownloadXebPaperTask() {
		super();
	}

	/**
	 * 构造方法
	 */
	DownloadXebPaperTask(Parcel in) {
		// Reads values in exactly the order writeToParcel writes them: inherited task fields
		// first, then this class's own. Parcel data carries no field names, so adding, dropping or
		// reordering a read here without the same change in writeToParcel shifts every later value
		// into the wrong field.
		super();
		this.uuid = in.readString();
		this.type = in.readInt();
		this.priority = in.readInt();
		this.status = in.readInt();
		this.url = in.readString();
		this.createTaskTime = in.readLong();
		this.startDownloadTime = in.readLong();
		this.finishDownloadTime = in.readLong();
		this.failureTimes = in.readInt();

		this.msgId = in.readString();

		this.filePath = in.readString();
		this.range = in.readLong();
		this.fileSize = in.readLong();
		this.paperTitle = in.readString();
		this.productId = in.readString();
		this.productName = in.readString();
		this.pubTime = in.readLong();
		// Booleans travel as ints, written as 1 or 0; any positive value reads back as true.
		this.lock = in.readInt() > 0 ? true : false;
		this.inFreeTime = in.readInt() > 0 ? true : false;
		this.skinId = in.readInt();
		this.speed = in.readInt();
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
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

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getRange() {
		return range;
	}

	public void setRange(long range) {
		this.range = range;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getPubTime() {
		return pubTime;
	}

	public void setPubTime(long pubTime) {
		this.pubTime = pubTime;
	}

	public String getPaperTitle() {
		return paperTitle;
	}

	public void setPaperTitle(String paperTitle) {
		this.paperTitle = paperTitle;
	}

	public boolean isInFreeTime() {
		return inFreeTime;
	}

	public void setInFreeTime(boolean inFreeTime) {
		this.inFreeTime = inFreeTime;
	}

	/**
	 * As an IFileStatus, a download task always reports itself unread, with a last-read time of 0.
	 */
	@Override
	public boolean isRead() {
		return false;
	}

	@Override
	public long getLastReadTime() {
		return 0l;
	}

	@Override
	public void setLastReadTime(long lastReadTime) {
	}

	@Override
	public boolean isLock() {
		return lock;
	}

	@Override
	public void setLock(boolean lock) {
		this.lock = lock;
	}

	@Override
	public boolean equals(Object o) {// 根据下载ID来确定是否是相同任务
		// Two tasks match when their msgIds are equal, so a task with the same msgId but a
		// different url or status counts as the same download; a null argument fails instanceof
		// and gives false.
		if (o instanceof DownloadXebPaperTask) {
			DownloadXebPaperTask task = (DownloadXebPaperTask) o;
			if (task.getMsgId().equals(this.msgId) || task.getMsgId() == this.msgId) {
				return true;
			}
		}
		return false;
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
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

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getvType() {
		return vType;
	}

	public void setvType(String vType) {
		this.vType = vType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getSkinId() {
		return skinId;
	}

	public void setSkinId(int skinId) {
		this.skinId = skinId;
	}

	@Override
	public int describeContents() {
		// Returning 0 tells Parcelable users that the flattened data holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here is the layout the Parcel constructor reads back, with uuid as the
		// first string and speed as the last int, so both sides must change together.
		dest.writeString(this.uuid);
		dest.writeInt(this.type);
		dest.writeInt(this.priority);
		dest.writeInt(this.status);
		dest.writeString(this.url);
		dest.writeLong(this.createTaskTime);
		dest.writeLong(this.startDownloadTime);
		dest.writeLong(this.finishDownloadTime);
		dest.writeInt(this.failureTimes);
		dest.writeString(this.msgId);
		dest.writeString(this.filePath);
		dest.writeLong(this.range);
		dest.writeLong(this.fileSize);
		dest.writeString(this.paperTitle);
		dest.writeString(this.productId);
		dest.writeString(this.productName);
		dest.writeLong(this.pubTime);
		dest.writeInt(this.lock ? 1 : 0);
		dest.writeInt(this.inFreeTime ? 1 : 0);
		dest.writeInt(this.skinId);
		dest.writeInt(this.speed);
	}
}
