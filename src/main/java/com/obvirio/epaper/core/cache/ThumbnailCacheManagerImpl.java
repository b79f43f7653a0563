/*
 * Decodes an image file into a bitmap on first request and serves that same bitmap from a
 * path-keyed map until recycleAll frees and forgets every entry. Both methods lock the instance,
 * so a lookup never sees a half-cleared map.
 */
package com.obvirio.epaper.core.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Decodes a thumbnail file once and keeps the bitmap until recycleAll.
 */
public class ThumbnailCacheManagerImpl implements IThumbnailCacheManager {

	private final Map<String, Bitmap> mCache = new HashMap<String, Bitmap>();

	public ThumbnailCacheManagerImpl(Context context) {
	}

	public synchronized Bitmap get(String filePath) {
		if (filePath == null) {
			return null;
		}
		Bitmap bitmap = mCache.get(filePath);
		// A bitmap that was recycled elsewhere is decoded again, and the new bitmap replaces its
		// entry.
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = BitmapFactory.decodeFile(filePath);
			// A failed decode caches nothing, so the next get for that path tries the file again.
			if (bitmap != null) {
				mCache.put(filePath, bitmap);
			}
		}
		return bitmap;
	}

	public synchronized void recycleAll() {
		for (Bitmap bitmap : mCache.values()) {
			bitmap.recycle();
		}
		mCache.clear();
	}
}
