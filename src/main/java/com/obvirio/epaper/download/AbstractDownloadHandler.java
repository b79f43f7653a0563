/*
 * Base of a download worker. start runs the subclass's run on a new thread, and the protected
 * notify methods write status codes into the task and forward events to the listener. Each notify
 * copies task and listener into locals first, so the null check and the call use the same
 * reference even if release runs on another thread in between. stop marks the task 4 and reports
 * termination itself.
 */
package com.obvirio.epaper.download;

import com.obvirio.epaper.download.task.DownloadTask;

/**
 * Runs one download task on its own thread and reports to the listener. release() may clear
 * task and listener while run() goes on, so every report checks them first.
 */
public abstract class AbstractDownloadHandler implements Runnable {

	protected DownloadTask task;
	protected IDownloadListener listener;
	protected String url;

	public AbstractDownloadHandler(DownloadTask task, IDownloadListener listener) {
		this.task = task;
		this.listener = listener;
		// The url is copied at construction, so it stays readable after release has cleared the
		// task.
		this.url = task.getUrl();
	}

	public DownloadTask getTask() {
		return task;
	}

	public void start() {
		new Thread(this).start();
	}

	/** The read loop ends silently once the status is no longer 3, so the stop is reported here. */
	public void stop() {
		DownloadTask t = task;
		IDownloadListener l = listener;
		if (t != null) {
			t.setStatus(4);
		}
		if (l != null) {
			l.onDownloadTerminated(this);
		}
	}

	public void release() {
		task = null;
		listener = null;
	}

	protected void notifyChanged(int status) {
		DownloadTask t = task;
		IDownloadListener l = listener;
		if (t == null) {
			return;
		}
		// The status is written even when the listener is already gone, so the task still shows
		// the last state reached.
		t.setStatus(status);
		if (l == null) {
			return;
		}
		if (status == 2) {
			t.setStartDownloadTime(System.currentTimeMillis());
			l.onDownloadStarted(this);
		} else if (status == 6) {
			t.setFinishDownloadTime(System.currentTimeMillis());
			l.onDownloadCompleted(this);
		} else {
			l.onDownloadStatusChanged(this, status);
		}
	}

	protected void notifyError(int errorCode) {
		DownloadTask t = task;
		IDownloadListener l = listener;
		if (t == null) {
			return;
		}
		t.setStatus(5);
		// Each error adds one to the failure count, so a task that fails for the third time goes
		// from 2 to 3.
		t.setFailureTimes(t.getFailureTimes() + 1);
		if (l != null) {
			l.onDownloadError(this, errorCode);
		}
	}

	protected void notifyProcess(int percent) {
		IDownloadListener l = listener;
		if (task != null && l != null) {
			l.onDownloadProcess(this, percent);
		}
	}

	protected void notifyBreakPoint() {
		IDownloadListener l = listener;
		if (task != null && l != null) {
			l.onDownloadBreakPoint(this);
		}
	}
}
