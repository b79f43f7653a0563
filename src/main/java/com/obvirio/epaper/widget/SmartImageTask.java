package com.obvirio.epaper.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

/**
 * SmartImage task, wraps a request to an
 * {@link SmartImage} as a {@link Runnable}.
 */
public class SmartImageTask implements Runnable {

	/**
	 * Message "what" codes handled by OnCompleteHandler.
	 */
	public static final int BITMAP_BEGIN = 0;
	public static final int BITMAP_READY = 1;

	private Context context;
	private boolean cancelled = false;

	private SmartImage image;
	private OnCompleteHandler onCompleteHandler;

	/**
	 * Basic task constructor
	 * 
	 * @param image
	 */
	public SmartImageTask(Context context, SmartImage image) {
		this.image = image;
		this.context = context;
	}

	/**
	 * Cancelling stops the handler from acting on any later messages. A fetch that is already
	 * running is not interrupted.
	 */
	public void cancel() {
		cancelled = true;
		if (onCompleteHandler != null) {
			onCompleteHandler.cancel();
		}
	}

	@Override
	public void run() {
		if (image != null) {
			image.getBitmap(context, onCompleteHandler);
			// After one run the context is no longer held. A second run would pass a null context.
			context = null;
		}
	}

	// Setter

	public void setOnCompleteHandler(OnCompleteHandler onCompleteHandler) {
		// Must be set before run, or the image gets a null handler and no callbacks arrive.
		this.onCompleteHandler = onCompleteHandler;
	}

	/**
	 * A handler that receives the loading callbacks and the resulting
	 * {@link Bitmap} in its own thread.
	 */
	public static class OnCompleteHandler extends Handler {
		/**
		 * Created with the no-argument Handler constructor, so it handles messages on the creating
		 * thread, which needs a Looper.
		 */
		private boolean cancelled = false;

		public void cancel() {
			cancelled = true;
		}

		/**
		 * Handle a message from the fetcher
		 */
		@Override
		public void handleMessage(Message msg) {
			// Check if it was cancelled
			if (cancelled)
				return;
			// Check message type
			switch (msg.what) {
			case BITMAP_BEGIN:
				onBegin();
				break;
			// msg.obj must be a Bitmap, or null for a failed load.
			case BITMAP_READY:
				onComplete((Bitmap) msg.obj);
				break;
			}
		}

		/**
		 * Callback function that is invoked when loading begins. Override
		 * this function to react to it
		 */
		public void onBegin() {
			// Override to do additional stuff before handling, or use it
			// entirely
		}

		/**
		 * Callback function that is invoked when all data is ready. Override
		 * this function to receive the data
		 * 
		 * @param bitmap
		 */
		public void onComplete(Bitmap bitmap) {
			// Override to do additional stuff before handling, or use it
			// entirely
		}
	}
}
