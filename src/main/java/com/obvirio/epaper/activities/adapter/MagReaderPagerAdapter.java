package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.support.v4.view.c;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.b.a.b.a.a_2;
import com.b.a.b.a.i;
import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.obvirio.epaper.log.Log;

import java.util.List;

/**
 * @description 豪华杂志阅读器主界面适配器
 */
public class MagReaderPagerAdapter extends c {
	/**
	 * One image URI string per page; both the first request and the retry cast elements to String.
	 */
	List mList = null;
	private Context mContext = null;
	c_2 options = null;

	public MagReaderPagerAdapter(Context context, List list,
	    c_2 imageloader_options) {
		mList = list;
		mContext = context.getApplicationContext();
		options = imageloader_options;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Tears down only ImageView objects, which is what instantiateItem returns; anything else
		// is ignored.
		if ((null == object) || (!(object instanceof ImageView))) {
			return;
		}

		// The d_2 call runs on the view before it is removed. The bitmap is cleared afterwards so
		// the detached view holds no reference to it.
		ImageView img = ((ImageView)object);
		// 移除该图片的加载事件
		d_2.a().a(img);

		((ViewPager)container).removeView(img);
		img.setImageBitmap(null);
	}


	@Override
	public int getCount() {
		// Throws on a null mList, although instantiateItem checks for null.
		return mList.size();
	}


	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

		if ((mList == null) || (mList.size() <= position)) {
			Log.e("wrong position!");
			return null;
		}

		// The page object is the view itself, which isViewFromObject relies on.
		final ImageView imageView = new ImageView(mContext);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.WRAP_CONTENT,
		    LinearLayout.LayoutParams.WRAP_CONTENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		d_2
		    .a()
		    .a((String)mList.get(position), imageView, options, new i() {
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			    }

			    // Position is re-checked against the list's current size before retrying. The
			    // retry passes no callback, so a second failure is not handled here.
			    public void onLoadingFailed(String imageUri, View view, a_2 failReason) {
				    // 取消当前加载后重新加载该页图片
				    if ((null == mList) || (mList.size() <= position)) {
					    Log.e("wrong position!");
				    } else {
					    d_2.a().a(imageView);
					    System.gc();
					    d_2.a().a((String)mList.get(position), imageView, options);
					    String message = null;
					    switch (failReason.a()) {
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

		return imageView;

	}


	/**
	 * Identity match, because instantiateItem returns the ImageView as the page object.
	 */
	@Override
	public boolean isViewFromObject(View v, Object o) {
		return v == o;
	}
}
