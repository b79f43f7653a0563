/*
 * Supplies one ImageView per page of a ViewPager, loading each page's image URI from the list
 * through the shared ImageLoader. instantiateItem builds and adds the view and returns the view
 * itself as the page key, which isViewFromObject compares by identity. destroyItem cancels the
 * view's pending load, removes it and drops its bitmap.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvirio.epaper.log.Log;

import java.util.List;

/**
 * @description 豪华杂志阅读器主界面适配器
 */
public class MagReaderPagerAdapter extends PagerAdapter {
	/**
	 * Image URIs, one per page; each entry is cast to String when it is loaded.
	 */
	List mList = null;
	private Context mContext = null;
	DisplayImageOptions options = null;

	public MagReaderPagerAdapter(Context context, List list,
	    DisplayImageOptions imageloader_options) {
		mList = list;
		mContext = context.getApplicationContext();
		options = imageloader_options;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Objects that are not ImageViews, including the null that instantiateItem returns for a
		// bad position, are ignored.
		if ((null == object) || (!(object instanceof ImageView))) {
			return;
		}

		// The cancel call runs on the view before it is removed. The bitmap is cleared afterwards so
		// the detached view holds no reference to it.
		ImageView img = ((ImageView)object);
		// 移除该图片的加载事件
		ImageLoader.getInstance().cancelDisplayTask(img);

		((ViewPager)container).removeView(img);
		img.setImageBitmap(null);
	}


	@Override
	public int getCount() {
		return mList.size();
	}


	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

		// A null list or a position past its end is logged and gives null instead of a page.
		if ((mList == null) || (mList.size() <= position)) {
			Log.e("wrong position!");
			return null;
		}

		final ImageView imageView = new ImageView(mContext);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.WRAP_CONTENT,
		    LinearLayout.LayoutParams.WRAP_CONTENT));
		// FIT_XY stretches the image to the view's bounds without keeping its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		ImageLoader.getInstance().displayImage((String)mList.get(position), imageView, options, new SimpleImageLoadingListener() {
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			    }

			    // On failure the position is checked again, the pending task is cancelled, a
			    // garbage collection is requested, and the same URI is requested without a
			    // listener, so a second failure does not come back here.
			    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				    // 取消当前加载后重新加载该页图片
				    if ((null == mList) || (mList.size() <= position)) {
					    Log.e("wrong position!");
				    } else {
					    ImageLoader.getInstance().cancelDisplayTask(imageView);
					    System.gc();
					    ImageLoader.getInstance().displayImage((String)mList.get(position), imageView, options);
					    String message = null;
					    switch (failReason.getType()) {
					    case IO_ERROR:
						    message = "Input/Output error";
						    break;
					    case DECODING_ERROR:
						    message = "Image can't be decoded";
						    break;
					    case NETWORK_DENIED:
						    message = "Downloads are denied";
						    break;
					    case OUT_OF_MEMORY:
						    message = "Out Of Memory error";
						    break;
					    case UNKNOWN:
						    message = "Unknown error";
						    break;
					    }

					    return;
				    }
			    }

			    public void onLoadingStarted(String imageUri, View view) {
			    }
		    });

		((ViewPager)container).addView(imageView, 0);

		// The view has been added to the pager before it is returned, as PagerAdapter expects of
		// instantiateItem.
		return imageView;

	}


	@Override
	public boolean isViewFromObject(View v, Object o) {
		return v == o;
	}
}
