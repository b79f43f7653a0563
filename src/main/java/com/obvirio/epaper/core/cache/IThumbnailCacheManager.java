/*
 * Thumbnail bitmaps looked up by file path and freed all at once.
 */
package com.obvirio.epaper.core.cache;

import android.graphics.Bitmap;

/**
 * Decoded paper thumbnails, kept by file path.
 */
public interface IThumbnailCacheManager {

	Bitmap get(String filePath);

	void recycleAll();
}
