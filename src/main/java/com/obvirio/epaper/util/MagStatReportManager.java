/*
 * Builds a GET url from the event type, the result code and the cache's uuid, then sends it on the
 * shared executor so the calling thread does not wait. The reply body is never used, and any
 * failure is logged and dropped.
 */
package com.obvirio.epaper.util;

import android.content.Context;

import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.util.concurrent.ExecutorDelegate;

import java.io.InputStream;

/**
 * Reports client events (type 1 = client opened, 2 = client quit) to the statistics server.
 * Callers are on the main thread, so the request runs on a worker thread.
 */
public class MagStatReportManager {

	private final Context mContext;

	public MagStatReportManager(Context context) {
		mContext = context;
	}

	public void addReportTask(Cache cache, int result, int type) {
		// Built on the calling thread, so the uuid is read before the task is queued.
		final String url = "http://mobile.epaper.example/dss" + NetworkRequest.URI_STAT_REP
				+ "?type=" + type + "&result=" + result + "&uuid=" + cache.getUuid();
		ExecutorDelegate.getInstance().execute(new Runnable() {
			public void run() {
				makeReport(url);
			}
		});
	}

	private void makeReport(String url) {
		try {
			InputStream is = new NetworkRequest(mContext).buildRequestInputStream(url, "GET", null);
			if (is != null) {
				// Closed right away to release the connection without reading the body.
				is.close();
			}
		} catch (Exception e) {
			Log.w("stat report failed: " + e);
		}
	}
}
