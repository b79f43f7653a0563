/*
 * Fetches one image by id and posts the decoded bitmap to a Handler. It prefers a cached file and
 * otherwise downloads the image into the cache first. init must be called before the thread
 * starts, because run uses the id and source it stores. run calls doInBackground and then
 * onPostExecute on this worker thread, and the Handler delivers the message on its own looper's
 * thread.
 */
package com.obvirio.epaper.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.util.PaperSharePreference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CacheImageAsynTask extends Thread {

	private Handler mHandler;
	private Context mContext;
	private String cachePath;
	private String imageId;
	private String imageSrc;
	/**
	 * Put in front of the id to form the cache file name, so id "p3" becomes "onlinepaper_p3".
	 */
	private String prefix = "onlinepaper_";
	private PaperSharePreference prefs;
	
	public CacheImageAsynTask(Context context , String cachePath , Handler handler){
		mContext = context;
		this.cachePath = cachePath;
		mHandler = handler;
		prefs = new PaperSharePreference(context);
	}
	
	/**
	 * Returns null when the file is missing, cannot be decoded or is too large. OutOfMemoryError
	 * is caught here, so an oversized image yields null instead of ending the worker thread.
	 */
	private Bitmap loadImgFromCache(String filePath) {
		Bitmap bitmap = null;
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(filePath);
			bitmap = BitmapFactory.decodeStream(inputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError error) {
			System.gc();
			error.printStackTrace();
			Log.e("-----" + error);
		} finally {
			if (inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	
	protected AsyncTaskResult doInBackground(String... params) {
		String filePath = null;
		InputStream inputStream = null;
		StringBuilder builder = new StringBuilder();
		// A null or empty cachePath falls back to the app cache directory.
		if (TextUtils.isEmpty(cachePath)){
			builder.append(mContext.getCacheDir()
					.getAbsolutePath());
		}else {
			builder.append(cachePath);
		}
		builder.append(File.separator);
		builder.append(prefix);
		builder.append(this.imageId);
		filePath = builder.toString();
		
		AsyncTaskResult result = null;
		
		File file = new File(filePath);

		
		// The cached file is used only when the recommend version is non-null and equals the
		// stand-tab last-modified value in preferences. Otherwise the image is downloaded again
		// even though the file exists.
		if (file.exists()&&(prefs.getRecommendVer()!=null)&&prefs.getRecommendVer().equals(prefs.getStandTabLastModify())) {
			Bitmap b = loadImgFromCache(filePath);
			// If the cached file does not decode, control falls through to a fresh download.
			if (null != b) {
				result = new AsyncTaskResult(true);
				result.setBitmap(b);
				result.setInfo(imageId);
				return result;
			}
		}
		
		NetworkRequest request = new NetworkRequest(mContext);
		try {
			inputStream = request.buildRequestInputStream(imageSrc, "GET", null);
		} catch (NetworkConnectionException e) {
			e.printStackTrace();
			// result is still null here, so a network failure posts a null result to the Handler.
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("IOException occurs when execute the load image !");
			return result;
		}
		if (null != inputStream) {
			FileOutputStream outputStream = null;
			try {
				file = new File(filePath);
				// The old file is removed so the download starts from an empty file.
				if (file.exists()) {
					file.delete();
					file = new File(filePath);
				}
				file.createNewFile();
				outputStream = new FileOutputStream(file);
				byte[] buffer = new byte[1024 * 2];
				int len = 0;
				// Copies in chunks of up to 2048 bytes. The loop stops at the first read that
				// returns 0 or -1.
				for (; (len = inputStream.read(buffer)) > 0;) {
					outputStream.write(buffer, 0, len);
				}
				outputStream.flush();
				outputStream.close();
				inputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Decodes the file just written. If writing stopped early, decoding can fail and
			// result stays null.
			Bitmap b = loadImgFromCache(filePath);
			if (null != b) {
				result = new AsyncTaskResult(true);
				result.setBitmap(b);
				result.setInfo(imageId);
			}
		} else
			Log.w("make the connection failure when load the image !");
		return result;
	}
	
	public void init(String id , String src) {
		this.imageId = id;
		this.imageSrc = src;
	}

	/**
	 * The message is sent even when result is null, so the receiver must check obj.
	 */
	protected void onPostExecute(AsyncTaskResult result) {
		Message message = this.mHandler.obtainMessage();
		message.obj = result;
		mHandler.sendMessage(message);
	}

	/**
	 * Runs the load directly on this thread, with no parameters; doInBackground does not read its
	 * varargs.
	 */
	@Override
	public void run() {
		AsyncTaskResult result = doInBackground();
		onPostExecute(result);
	}
	
}
