/*
 * Opens an input stream chosen by the URL's scheme, decodes it with BitmapFactory and always
 * closes it. Every failure becomes null. fetchBitmap finds an image reference in cached XEB html
 * and loads it the same way.
 */
package com.obvirio.epaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.xeb.XebParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads bitmaps from content:// (the html file provider), file paths and http URLs.
 */
public class ImageUtil {

	/**
	 * Captures the digits of the first block_id inside an img tag, so <img src="a" block_id="12">
	 * gives "12".
	 */
	private static final Pattern IMG_BLOCK_ID = Pattern
			.compile("<img[^>]*block_id=\"(\\d+)\"", Pattern.CASE_INSENSITIVE);

	/** The bitmap at url, or null on any failure. */
	public static Bitmap getBitmapFromUrl(Context context, String url) {
		if (url == null) {
			return null;
		}
		InputStream in = null;
		try {
			// content: and file: go through the content resolver, http and https through URL, and
			// any other string is opened as a plain file path.
			if (url.startsWith("content:") || url.startsWith("file:")) {
				in = context.getContentResolver().openInputStream(Uri.parse(url));
			} else if (url.startsWith("http:") || url.startsWith("https:")) {
				in = new URL(url).openStream();
			} else {
				in = new FileInputStream(url);
			}
			return BitmapFactory.decodeStream(in);
		} catch (Throwable e) {
			Log.w("getBitmapFromUrl " + url + ": " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/** The bitmap of the first img (by block_id, under baseUrl) in the html bytes. */
	public static Bitmap fetchBitmap(Context context, byte[] html, BitmapFactory.Options options,
			String baseUrl) {
		try {
			Matcher m = IMG_BLOCK_ID.matcher(new String(html, XebParser.CACHE_HTML_ENCODING));
			if (m.find()) {
				// The id is appended to baseUrl as it is, so base "b/" and id "12" load "b/12".
				return getBitmapFromUrl(context, baseUrl + m.group(1));
			}
		} catch (Exception e) {
			Log.w("fetchBitmap: " + e);
		}
		return null;
	}
}
