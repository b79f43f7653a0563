/*
 * Called on the handler's worker thread, not the main thread. Each call passes the handler, whose
 * getTask may already return null after release.
 */
package com.obvirio.epaper.download;

/**
 * Events of a download handler, sent from its thread.
 */
public interface IDownloadListener {

	void onDownloadStarted(AbstractDownloadHandler handler);

	void onDownloadStatusChanged(AbstractDownloadHandler handler, int statusCode);

	void onDownloadProcess(AbstractDownloadHandler handler, int percent);

	void onDownloadBreakPoint(AbstractDownloadHandler handler);

	void onDownloadCompleted(AbstractDownloadHandler handler);

	void onDownloadError(AbstractDownloadHandler handler, int errorCode);

	void onDownloadTerminated(AbstractDownloadHandler handler);
}
