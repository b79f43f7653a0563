/*
 * Receives the result of a Weibo share request for ShareActivity and shows it as a short toast: a
 * success message, the Weibo status message, or the I/O error message. Each callback posts its
 * toast through runOnUiThread, so the toast is shown on the UI thread whichever thread delivers
 * the callback.
 */
package com.obvirio.epaper.activities;

import android.widget.Toast;

import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.WeiboException;

import java.io.IOException;

class ShareRequestListener implements AsyncWeiboRunner.RequestListener {
	final ShareActivity activity;
	
	ShareRequestListener(ShareActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onComplete(String response) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, "share sucesss..", Toast.LENGTH_SHORT).show();
			}
		});
		
	}

	@Override
	public void onError(final WeiboException e) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, e.getStatusMessage(), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public void onIOException(final IOException e) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});
	}	
	
}
