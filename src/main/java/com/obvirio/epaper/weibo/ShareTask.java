/*
 * Sends one form-encoded POST with the stored token and the status text, plus the image as Base64
 * when an image path is set, and reports to the listener on whatever thread runs it. Any
 * IOException from reading the image or from the connection ends in onIOException. A non-2xx
 * answer becomes a WeiboException whose message comes from the JSON error field, else from the raw
 * body, else from the status code.
 */
package com.obvirio.epaper.weibo;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.WeiboException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a status, with the image when one is given, to Weibo with the stored session, then calls
 * exactly one method of the listener: onComplete with the answer, onError with the service's error
 * message, or onIOException when the image or the connection fails.
 */
public class ShareTask implements Runnable {

	static final String STATUS_URL = "http://share.example/weibo/statuses";

	private final Context mContext;
	private final String mContent;
	private final String mImagePath;
	private final AsyncWeiboRunner.RequestListener mListener;

	public ShareTask(Context context, String content, String imagePath,
			AsyncWeiboRunner.RequestListener listener) {
		// Holds the application context, so a task that outlives the calling screen does not keep
		// that screen.
		mContext = context.getApplicationContext();
		mContent = content;
		mImagePath = imagePath;
		mListener = listener;
	}

	@Override
	public void run() {
		String token = new WeiboManager(mContext).getAccessToken(1);
		String answer;
		int code;
		try {
			StringBuilder body = new StringBuilder("access_token=").append(Uri.encode(String.valueOf(token)))
					.append("&status=").append(Uri.encode(mContent == null ? "" : mContent));
			if (!TextUtils.isEmpty(mImagePath)) {
				// NO_WRAP keeps the Base64 text on one line, and the text is then URL-encoded
				// because '+', '/' and '=' are reserved in a form body.
				body.append("&pic=").append(Uri.encode(Base64.encodeToString(readImage(), Base64.NO_WRAP)));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(STATUS_URL).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			code = conn.getResponseCode();
			// code / 100 == 2 matches 200 to 299. For other codes the body is in the error stream,
			// which can be null and is then read as an empty answer.
			InputStream in = code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
			answer = in == null ? "" : new String(readAll(in), "UTF-8");
			conn.disconnect();
		} catch (IOException e) {
			mListener.onIOException(e);
			return;
		}
		if (code / 100 == 2) {
			mListener.onComplete(answer);
		} else {
			String message = answer;
			try {
				message = new JSONObject(answer).getString("error");
			} catch (Exception e) {
				// not a Weibo error answer: its text is the message
			}
			// Example: a 400 answer with an empty body gives the message 'HTTP 400'.
			mListener.onError(new WeiboException(TextUtils.isEmpty(message) ? "HTTP " + code : message));
		}
	}

	/** The image is a file path or a content URI (the reader's pictures inside a paper). */
	private byte[] readImage() throws IOException {
		InputStream in = mImagePath.contains("://")
				? mContext.getContentResolver().openInputStream(Uri.parse(mImagePath))
				: new FileInputStream(mImagePath);
		if (in == null) {
			throw new IOException("Cannot open " + mImagePath);
		}
		return readAll(in);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		// Copies 8 KB at a time until read reports the end of the stream, then closes the stream.
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toByteArray();
	}
}
