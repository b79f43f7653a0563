/*
 * Keeps bitmaps by key in one shared instance that is made on first request. clear recycles every
 * held bitmap and then empties the map, both under the instance lock.
 */
package com.obvirio.epaper.core.cache;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps kept for the reader's screens; clear recycles them all when a screen closes.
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

	public synchronized void clear(Context context) {
		for (Bitmap bitmap : mCache.values()) {
			// Recycling before the map is emptied means any bitmap handed out earlier can no
			// longer be drawn once clear has run.
			bitmap.recycle();
		}
		mCache.clear();
	}
}
