/*
 * Downloads an XML document from the URL given as the first execute parameter and saves it in the
 * app cache under the file name given at construction. When parsing is requested, it then parses
 * the saved copy with PageTypeXmlParser. Each outcome is built by buildResult with that file name
 * as info and is delivered to the handler on the UI thread in onPostExecute. Without parsing,
 * success means only that the file was written. With parsing, success also needs a non-null page
 * whose isResponse() is true.
 */
package com.obvirio.epaper.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CacheXmlAsynTask extends AsyncTask<String, Integer, AsyncTaskResult> {

	private String mFileName;
	private Context mContext;
	private IAsyncTaskHandler mHandler;
	private boolean isParser =false;
	
	public CacheXmlAsynTask(Context context , IAsyncTaskHandler handler ,String fileName , boolean parse) {
		mContext =context;
		mHandler = handler;
		mFileName=fileName;
		isParser = parse;
	}
	
	/**
	 * Gives every exit path the same result shape; a null argument leaves that part of the result
	 * empty.
	 */
	private AsyncTaskResult buildResult(boolean flag , String fileName , XmlObject xmlObject , Bitmap bitmap , Exception exception){
		AsyncTaskResult result = new AsyncTaskResult(flag);
		result.setInfo(fileName);
		result.setXmlObject(xmlObject);
		result.setBitmap(bitmap);
		result.setException(exception);
		return result; 
	}
	
	@Override
	protected AsyncTaskResult doInBackground(String... params) {
		InputStream inputStream = null;
		NetworkRequest request = new NetworkRequest(mContext);
		try {
			inputStream = request.buildRequestInputStream(
					params[0], "GET", null);
			Log.d("cache xml url = " + params[0]);
			
			// From here on, the code uses whatever stream printInputStream returns in place of the
			// original one.
			inputStream = Common.printInputStream(inputStream);
		} 
		catch (NetworkConnectionException e) {
			e.printStackTrace();
			Log.w("NetworkConnectionException occurs when execute the download xml task! + MsgType = "
					+ e.getMsgType());
			return buildResult(false, mFileName, null, null, e);
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.w("Exception occurs when execute the download xml task!");
			return buildResult(false, mFileName, null, null, e);
		}
		// A null stream goes to the final else and becomes a failure carrying a bare Exception.
		if (null != inputStream) {
			StringBuilder builder = new StringBuilder();
			builder.append(mContext.getCacheDir().getAbsolutePath());
			builder.append(File.separator);
			builder.append(mFileName);
			try {
				File file = new File(builder.toString());
				// The old copy is removed so the download replaces it instead of adding to it.
				if (file.exists()) {
					file.delete();
					file = new File(builder.toString());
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
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(false, mFileName, null, null, e);
			}
			Log.e("cache xml isParser = " + isParser);
			// Without parsing, the success result has no XmlObject; callers get only the file
			// name.
			if (!this.isParser) {
				return buildResult(true, mFileName, null, null, null);
			}
			
			XmlPage xmlObject;
			inputStream = null;
			try{
				// Parses the saved file because the network stream has already been read to its
				// end.
				inputStream = new FileInputStream(builder.toString());
				PageTypeXmlParser parser = new PageTypeXmlParser();
				// The cast assumes the parser returns an XmlPage. Any other type throws
				// ClassCastException, which the catch below reports as a parse failure.
				xmlObject = (XmlPage) parser.parse(inputStream);
			} catch (Exception e) {
				e.printStackTrace();
				Log.w("Parser the xml failure when load the paper info");
				// Parse failures carry a NetworkConnectionException with a fixed message type, not
				// the exception that was thrown.
				return buildResult(false, mFileName, null, null, new NetworkConnectionException(1016));
			}
			finally {
				if (null != inputStream) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// A page that parses but is not a response counts as a failure with a generic
			// Exception.
			if (null != xmlObject && xmlObject.isResponse()) {
				return buildResult(true, mFileName, xmlObject, null, null);
			} else {
				Log.w("The response contains no data when load the subscribe enter entry category");
				return buildResult(false, mFileName, null, null, new Exception());
			}
		}
		else {
			Log.w("make the connection failure when load the xml");
			return buildResult(false, mFileName, null, null, new Exception());
		}
	}

	@Override
	protected void onPostExecute(AsyncTaskResult result) {
		// mHandler is not null-checked here, unlike in the topic task, so it must be non-null.
		super.onPostExecute(result);
		mHandler.handleResult(result);
	}
	
}
