/*
 * Source of a Bitmap, with a variant that also takes a completion handler.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.graphics.Bitmap;

public interface SmartImage {
	public Bitmap getBitmap(Context context);
	public Bitmap getBitmap(Context context, SmartImageTask.OnCompleteHandler handler);
}
