/*
 * A single callback carrying the task and its downloading flag.
 */
package com.obvirio.epaper.core;

import com.obvirio.epaper.download.task.DownloadXebPaperTask;

/**
 * Told when a download task is paused or resumed from the list.
 */
public interface IDownloadStatusListener {

	void onDownloadStatusChanged(DownloadXebPaperTask task, boolean downloading);
}
