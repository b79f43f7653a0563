/*
 * Shows one image, named by the "imageUrl" extra, centred on screen with zoom buttons. setImage
 * loads the image and enlarges it in 1.5 steps until it is at least 60% of the screen width. It
 * records that size as the floor for zooming out. moreBig and moreSmall then scale the shared
 * layout params by the same factor, keeping the size between that floor and twice the screen size,
 * and enable or disable the zoom buttons at each end. The bitmap cache is cleared when the
 * activity is destroyed.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.obvirio.epaper.core.cache.BitmapCacheManagerImpl;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.util.ImageUtil;
import com.obvirio.epaper.util.ToastUtil;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class SubImageActivity extends Activity {
	public static final String EXTRA_DATA_KEY = "imageUrl";

	// 每次缩放的比例
	private float zoomScale = 1.5f;

	// 当前图片
	private ImageView iv;

	// 图片资源实例
	private Drawable image;

	// 用以控制图片
	private RelativeLayout.LayoutParams imageRp;
	// 图片原尺寸
	private int imageOriWidth;
	/**
	 * Together with imageOriWidth, this is the size reached by setImage's initial enlargement
	 * rather than the intrinsic size; moreSmall snaps back to it and never goes below it.
	 */
	private int imageOriHeight;
	// 缩放按钮和屏幕尺寸
	private ZoomControls zoomControls;
	private int screenWidth;
	private int screenHeight;

	/**
	 * 放大照片
	 */
	final void moreBig() {
		// Example on a 480x800 screen with an image set to 337x505: the first tap gives 505x757.
		// The second gives 757x1135, and since 757 times 1.5 exceeds 960, the zoom-in button is
		// then disabled. A step that would reach twice the screen size leaves the size unchanged.
		zoomControls.setIsZoomOutEnabled(true);

		// 对当前照片进行放大
		int currentWidth = (int) (imageRp.width * zoomScale);
		int currentHeight = (int) (imageRp.height * zoomScale);
		// 不能放大到屏幕尺寸的2倍以外
		if (currentWidth < screenWidth * 2 && currentHeight < screenHeight * 2) {
			imageRp.width = currentWidth;
			imageRp.height = currentHeight;
		}
		// 如果再点击就会超过屏幕两倍时，禁止继续放大
		if (currentWidth * zoomScale > screenWidth * 2
				|| currentHeight * zoomScale > screenHeight * 2) {
			zoomControls.setIsZoomInEnabled(false);
		}
		iv.setLayoutParams(imageRp);
	}

	/**
	 * 缩小照片
	 */
	final void moreSmall() {
		// Continuing that example, 757x1135 shrinks to 504x756 because the int cast truncates. The
		// next tap would give 336x504, below 337x505 on both sides, so the size snaps back to
		// 337x505 and the zoom-out button is disabled.
		zoomControls.setIsZoomInEnabled(true);
		// 对当前照片进行缩小
		int currentWidth = (int) (imageRp.width / zoomScale);
		int currentHeight = (int) (imageRp.height / zoomScale);
		// 不能缩小到原尺寸以下
		if (currentWidth < imageOriWidth && currentHeight < imageOriHeight) {
			imageRp.width = imageOriWidth;
			imageRp.height = imageOriHeight;
		} else {
			imageRp.width = currentWidth;
			imageRp.height = currentHeight;
		}
		// 缩小后的尺寸比原尺寸还小时，禁止继续缩小
		if (currentWidth < imageOriWidth || currentHeight < imageOriHeight) {
			zoomControls.setIsZoomOutEnabled(false);
		}
		iv.setLayoutParams(imageRp);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_image);

		DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		String imageUrl = getIntent().getStringExtra(EXTRA_DATA_KEY);

		// 初始化图片控制参数
		imageRp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		imageRp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		// 加载图片
		setImage(imageUrl);

		zoomControls = (ZoomControls) this.findViewById(R.id.zoomControls);
		// imageRp had to exist before setImage, which writes its size. The image starts at its
		// recorded original size, so zooming out begins disabled.
		zoomControls.setIsZoomOutEnabled(false);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moreBig();
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moreSmall();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the BitmapCacheManagerImpl cache as the viewer closes.
		BitmapCacheManagerImpl.getInstance(this).clear(this);
	}

	/**
	 * 设置图片资源
	 *
	 * @param imageUrl
	 */
	public void setImage(String imageUrl) {
		try {
			iv = (ImageView) findViewById(R.id.imageView);
			// A string that java.net.URL rejects goes to ImageUtil.getBitmapFromUrl instead. Any
			// other failure shows a toast.
			URL url = new URL(imageUrl);
			InputStream in = (InputStream) url.getContent();
			image = Drawable.createFromStream(in, "src name");
			in.close();
		} catch (MalformedURLException e) {
			// A null bitmap leaves image unset, so the method returns below without touching the
			// view.
			Bitmap bitmap = ImageUtil.getBitmapFromUrl(this, imageUrl);
			if (bitmap != null) {
				image = new BitmapDrawable(bitmap);
			}
		} catch (Exception e) {
			Log.w("Exc=" + e);
			ToastUtil.ToastShort(getBaseContext(),R.string.no_view_image);
		}

		// After any load failure image stays null, and the view keeps its layout defaults.
		if (image == null) {
			return;
		}

		// 按比例放大到不小于屏幕宽度的 60% 显示
		imageRp.width = image.getIntrinsicWidth();
		imageRp.height = image.getIntrinsicHeight();
		// Example on a 480-pixel-wide screen: a 100x150 image grows to 150x225, then 225x337, then
		// 337x505, the first width not below 288. The compound assignment truncates each product
		// back to int.
		while (imageRp.width < screenWidth * 0.6) {
			imageRp.width *= zoomScale;
			imageRp.height *= zoomScale;
		}
		imageOriWidth = imageRp.width;
		imageOriHeight = imageRp.height;

		iv.setLayoutParams(imageRp);
		iv.setBackgroundDrawable(image);
	}

}
