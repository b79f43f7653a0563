/*
 * Holds the state of one queued download, stored through Cache and passed between components as a
 * Parcelable whose parcel methods are left to subclasses. AbstractDownloadHandler writes the
 * status, failure count and start and finish times while a download runs. The is methods only read
 * the status code, so a code outside 1 to 6 makes all of them false.
 */
package com.obvirio.epaper.download.task;

import android.os.Parcelable;

import com.obvirio.epaper.cache.Cache;

/**
 * A queued download. Status codes: 1 waiting, 2 connecting, 3 downloading, 4 stopped, 5 error,
 * 6 done.
 */
public abstract class DownloadTask extends Cache implements Parcelable {

	/**
	 * Fixes the serialized form's version, so tasks saved earlier still deserialize after
	 * compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	protected int type;
	protected int priority;
	/**
	 * 0 until set, which none of the is methods match.
	 */
	protected int status;
	/**
	 * Raised by one on each AbstractDownloadHandler.notifyError.
	 */
	protected int failureTimes;
	protected int speed;
	protected String url;
	protected long createTaskTime;
	/**
	 * Set from System.currentTimeMillis whenever the handler reports status 2, and the finish time
	 * likewise at status 6. Finish minus start therefore covers only the last attempt.
	 */
	protected long startDownloadTime;
	protected long finishDownloadTime;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getFailureTimes() {
		return failureTimes;
	}

	public void setFailureTimes(int failureTimes) {
		this.failureTimes = failureTimes;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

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

	public boolean isWaiting() {
		return status == 1;
	}

	/** Connecting counts as downloading, so a task left at 2 is reset to waiting on reload. */
	public boolean isDownloading() {
		return status == 2 || status == 3;
	}

	/** An error also stops the task. */
	public boolean isStop() {
		return status == 4 || status == 5;
	}

	public boolean isError() {
		return status == 5;
	}

	public boolean isCompleted() {
		return status == 6;
	}
}
