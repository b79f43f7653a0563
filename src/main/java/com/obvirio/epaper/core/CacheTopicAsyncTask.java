/*
 * Downloads either the full topic list or the user's own topics into a fixed XML file in the app
 * cache, optionally showing a spinner dialog. It reports success, or failure with a
 * NetworkConnectionException, to an IAsyncTaskHandler. The boolean passed to execute picks which
 * list is fetched. The dialog is created lazily when a progress update published from the
 * background thread is handled on the UI thread, and it is dismissed on finish or cancel.
 */
package com.obvirio.epaper.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.obvirio.epaper.market.R;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CacheTopicAsyncTask extends AsyncTask<Boolean, Integer, AsyncTaskResult> {
	
	private final IAsyncTaskHandler mHandler;

	private final Context mContext;

	private final boolean mShowProgress;

	private ProgressDialog mProgress = null;
	
	
	public CacheTopicAsyncTask(Context context, IAsyncTaskHandler handler, boolean showProgress) {
		mContext = context;
		mHandler = handler;
		mShowProgress = showProgress;
	}
	
	@Override
	protected AsyncTaskResult doInBackground(Boolean... params) {
		String url = null;
		String filePath = null;
		// params[0] is required and must be non-null. true selects all topics into allTopic.xml;
		// false selects the user's topics into myTopic.xml.
		boolean isAllTopic = params[0];
		if (isAllTopic){
			url = "http://msg.newsportal.example/sjbmsg/mncp/iapwis/topic.do?fn=all";
			filePath = mContext.getCacheDir().getAbsolutePath() + File.separator + "allTopic.xml";
		}else {
			url = "http://msg.newsportal.example/sjbmsg/mncp/iapwis/topic.do?fn=usr";
			filePath = mContext.getCacheDir().getAbsolutePath() + File.separator + "myTopic.xml";
		}
		NetworkRequest request = new NetworkRequest(mContext);
		try {
			if (mShowProgress){
				// publishProgress makes onProgressUpdate run on the UI thread, the only place
				// where the dialog can be built and shown.
				this.publishProgress(0);
			}
			InputStream inputStream = request.buildRequestInputStream(url, "GET", null);
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
				file = new File(filePath);
			}
			file.createNewFile();
			FileOutputStream outputStream = new FileOutputStream(file);
			byte[] buffer = new byte[1024 * 2];
			int len = 0;
			for (; (len = inputStream.read(buffer)) > 0;) {
				outputStream.write(buffer, 0, len);
			}
			outputStream.flush();
			outputStream.close();	
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return new AsyncTaskResult(false,
					new NetworkConnectionException(1011));
		}
		catch (NetworkConnectionException e) {
			e.printStackTrace();
			return new AsyncTaskResult(false, 
					new NetworkConnectionException(e.getMsgType()));
		} 
		catch (Exception e) {
			e.printStackTrace();
			return new AsyncTaskResult(false, 
					new NetworkConnectionException(0));
		}
		// The success result carries no data; the downloaded content is only in the cache file.
		return new AsyncTaskResult(true);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (null != mProgress && mProgress.isShowing()){
			mProgress.dismiss();
		}
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult result) {
		super.onPostExecute(result);
		if (null != mProgress && mProgress.isShowing()){
			mProgress.dismiss();
		}
		if (null != mHandler){
			mHandler.handleResult(result);
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (mShowProgress){
			if (null == mProgress){
				mProgress = new ProgressDialog(mContext);
				// Back dismisses only the dialog; nothing here cancels the task, which keeps
				// downloading.
				mProgress.setCancelable(true);
				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgress.setIndeterminate(true);
				mProgress.setMessage(mContext.getString(R.string.loading));
			}
			mProgress.show();
		}
	}

}
