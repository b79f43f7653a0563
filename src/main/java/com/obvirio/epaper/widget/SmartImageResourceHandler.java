/*
 * Shows drawable resources on a SmartImageView around a load driven through
 * SmartImageTask.OnCompleteHandler, whose handleMessage calls onBegin for BITMAP_BEGIN and
 * onComplete for BITMAP_READY unless the handler was cancelled.
 */
package com.obvirio.epaper.widget;

import android.graphics.Bitmap;

/**
 * Handler that sets the image of a SmartImageView from resources while
 * loading and when loading fails.
 */
class SmartImageResourceHandler extends SmartImageTask.OnCompleteHandler
{

	final SmartImageView imageView;
	final Integer loadingResource;
	final Integer fallbackResource;

	SmartImageResourceHandler(SmartImageView imageView,
			Integer loadingResource,
			Integer fallbackResource )
	{
		this.imageView = imageView;
		this.loadingResource = loadingResource;
		this.fallbackResource = fallbackResource;
	}

	@Override
	public void onBegin()
	{
		// A null or non-positive id means no loading image, leaving the current one in place.
		if (loadingResource != null && loadingResource > 0) {
			imageView.setImageResource(loadingResource);
		}
	}

	@Override
	public void onComplete(Bitmap bitmap)
	{
		if( bitmap != null )
		{
			imageView.setImageBitmap( bitmap );
		} else
		{
			// On a null bitmap, only a positive fallback id replaces the image; otherwise the
			// current image stays.
			if( fallbackResource != null && fallbackResource > 0)
			{
				imageView.setImageResource( fallbackResource );
			} 
		}
	}

}
