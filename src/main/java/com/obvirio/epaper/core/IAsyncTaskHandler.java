/*
 * SubPaperInfoActivity implements it to get page, reply and image results.
 */
package com.obvirio.epaper.core;

/**
 * Receives the result of a background task on the UI thread.
 */
public interface IAsyncTaskHandler {

	void handleResult(AsyncTaskResult result);
}
