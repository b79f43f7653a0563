/*
 * Shows drawables on a SmartImageView around a load driven through
 * SmartImageTask.OnCompleteHandler, whose handleMessage calls onBegin for BITMAP_BEGIN and
 * onComplete for BITMAP_READY unless the handler was cancelled.
 */
package com.obvirio.epaper.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Handler that sets the image of a SmartImageView from drawables while
 * loading and when loading fails.
 */
class SmartImageDrawableHandler extends SmartImageTask.OnCompleteHandler
{

	final SmartImageView imageView;
	final Drawable loadingDrawable;
	final Drawable fallbackDrawable;

	SmartImageDrawableHandler(SmartImageView imageView,
			Drawable loadingDrawable,
			Drawable fallbackDrawable )
	{
		this.imageView = imageView;
		this.loadingDrawable = loadingDrawable;
		this.fallbackDrawable = fallbackDrawable;
	}

	@Override
	public void onBegin()
	{
		if( loadingDrawable != null )
		{
			imageView.setImageDrawable( loadingDrawable );
		}
	}

	@Override
	public void onComplete(Bitmap bitmap)
	{
		// A loaded bitmap always wins; on a null result the fallback is shown, or, with no
		// fallback, the current image stays.
		if( bitmap != null )
		{
			imageView.setImageBitmap( bitmap );
		} else
		{
			if( fallbackDrawable != null )
			{
				imageView.setImageDrawable( fallbackDrawable );
			} 
		}
	}

}
