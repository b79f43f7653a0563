/*
 * Loads an image off the main thread. Each setImage cancels the view's previous task and queues a
 * new SmartImageTask, with a handler that receives the result. The tasks run on a pool of two
 * threads shared by every instance.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obvirio.epaper.util.ImageUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ImageView that loads its image in the background from a file path, a content:// URI or an
 * http URL.
 */
public class SmartImageView extends ImageView {

	/**
	 * Static, so at most two images load at a time across all views.
	 */
	private static final ExecutorService sThreadPool = Executors.newFixedThreadPool(2);

	private SmartImageTask mCurrentTask;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageUrl(String url) {
		setImage(new UrlImage(url), null, null);
	}

	public void setImage(SmartImage image, Integer loadingResource, Integer fallbackResource) {
		// Cancels the task from an earlier call before replacing it, so only the latest image
		// request is held.
		if (mCurrentTask != null) {
			mCurrentTask.cancel();
		}
		mCurrentTask = new SmartImageTask(getContext(), image);
		mCurrentTask.setOnCompleteHandler(new SmartImageResourceHandler(this,
				loadingResource, fallbackResource));
		sThreadPool.execute(mCurrentTask);
	}

	/** An image named by a file path or a URL. */
	static class UrlImage implements SmartImage {
		private final String mUrl;

		UrlImage(String url) {
			mUrl = url;
		}

		public Bitmap getBitmap(Context context) {
			// A path that starts with '/' is decoded from the file, which gives null when the file
			// cannot be read. Anything else goes to ImageUtil.
			return mUrl.startsWith("/") ? BitmapFactory.decodeFile(mUrl)
					: ImageUtil.getBitmapFromUrl(context, mUrl);
		}

		public Bitmap getBitmap(Context context, SmartImageTask.OnCompleteHandler handler) {
			if (handler != null) {
				// Posts the begin message before the blocking load. After the load it posts the
				// ready message, carrying the bitmap or null.
				handler.sendEmptyMessage(SmartImageTask.BITMAP_BEGIN);
			}
			Bitmap bitmap = getBitmap(context);
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(SmartImageTask.BITMAP_READY, bitmap));
			}
			return bitmap;
		}
	}
}
