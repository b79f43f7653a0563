package com.obvirio.epaper.core.cache;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * The bitmaps loaded for the reader's pages and images, by URL; clear recycles them all.
 */
public class BitmapCacheManagerImpl {

	private static BitmapCacheManagerImpl sInstance;

	private final Map<String, Bitmap> mCache = new HashMap<String, Bitmap>();

	public static synchronized BitmapCacheManagerImpl getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new BitmapCacheManagerImpl();
		}
		return sInstance;
	}

	public synchronized Bitmap get(String url) {
		Bitmap bitmap = mCache.get(url);
		return bitmap == null || bitmap.isRecycled() ? null : bitmap;
	}

	public synchronized void put(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
	}

	public synchronized void clear(Context context) {
		for (Bitmap bitmap : mCache.values()) {
			bitmap.recycle();
		}
		mCache.clear();
	}
}
