/*
 * Draws a progress bar whose filled part is a child ProgressBar resized in pixels, with an
 * optional percentage label laid over it. The view width is learned lazily in dispatchDraw.
 * setProgress keeps any value given before then in a pending field, and each later draw retries it
 * until it applies. Three drawables read from unprefixed layout attributes let
 * setCustomProgressStyle switch the look between downloading, paused and failed.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvirio.epaper.market.R;

public class CustomProgressBar extends FrameLayout {

	private Context mContext;
	private int mSelfWidth = 0;
	private float mUnitWidth = 0;

	/**
	 * Width in pixels of the bar at 0%; the rest of the view width is split into 100 steps.
	 */
	private final int INI_PROGRESSBAR_WIDTH = 20;
	/**
	 * Its default of 0 differs from the sentinel, so the first draws keep calling setProgress(0),
	 * whose postInvalidate brings the next draw that finishes the size calculation.
	 */
	private int mTempProgress;
	/**
	 * Marks that no progress is pending; any other value in mTempProgress is replayed on the next
	 * draw.
	 */
	private final int INVISIBLE_PROGRESSBAR = -2;

	/** progress style for delivering */
	private Drawable mProgressStyle;
	private Drawable mProgressPausedStyle;
	private Drawable mProgressFailedStyle;

	public static final int PROGRESS_STYLE_DOWNLOADING = 1;
	public static final int PROGRESS_STYLE_PAUSED = 2;
	public static final int PROGRESS_STYLE_FAILED = 3;

	private ProgressBar mProgressBar;
	private TextView mProgressText;
	private boolean isShowText;

	public CustomProgressBar(Context context) {
		this(context, null);
	}

	public CustomProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView(attrs);
	}

	private void initView() {
		mProgressBar = new ProgressBar(mContext, null, R.style.foreadProgressBar);
		// Starts 0 px wide and wrap_content high; setProgress sets the width later.
		addView(mProgressBar, 0, LayoutParams.WRAP_CONTENT);
		
		mProgressText = new TextView(getContext());
		mProgressText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mProgressText.setText("");
		mProgressText.setTextColor(Color.WHITE);
		mProgressText.setVisibility(View.INVISIBLE);
		mProgressText.setGravity(Gravity.RIGHT);
		addView(mProgressText);
	}

	private void initView(AttributeSet attrs) {
		initView();
		if (mProgressBar != null && attrs != null) {
			// These attributes are read without a namespace, so the layout XML writes them
			// unprefixed. A missing or zero resource leaves that drawable null, as does a bar
			// built in code without attributes.
			int resId = attrs.getAttributeResourceValue(null, "progressStyle", 0);
			if (resId > 0) {
				mProgressStyle = getResources().getDrawable(resId);
				mProgressBar.setProgressDrawable(mProgressStyle);
			}
			resId = attrs.getAttributeResourceValue(null, "progressFailedStyle", 0);
			if (resId > 0) {
				mProgressFailedStyle = getResources().getDrawable(resId);
			}
			
			resId = attrs.getAttributeResourceValue(null, "progressPausedStyle", 0);
			if (resId > 0) {
				mProgressPausedStyle = getResources().getDrawable(resId);
			}
			isShowText = attrs.getAttributeBooleanValue(null, "show_text", false);
			if(isShowText) {
				mProgressText.setVisibility(VISIBLE);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		canvas.save();

		// Size settles across two draws: the first records the measured width, a later one derives
		// pixels per percent, e.g. (220 - 20) / 100 = 2.0 for a 220 px view. A measured width of 0
		// is read again on the next draw.
		if (mSelfWidth == 0) {
			mSelfWidth = getMeasuredWidth();
		} else if (mUnitWidth == 0) {
			mUnitWidth = ((float) (mSelfWidth - INI_PROGRESSBAR_WIDTH)) / 100;
		}

		// apply a progress that arrived before the size was known
		if (mTempProgress != INVISIBLE_PROGRESSBAR) {
			setProgress(mTempProgress);
		}
	}

	public synchronized void setCustomProgressStyle(int progressStyle) {
		switch (progressStyle) {
		case PROGRESS_STYLE_DOWNLOADING:
			mProgressBar.setProgressDrawable(mProgressStyle);
			break;
		case PROGRESS_STYLE_PAUSED:
			mProgressBar.setProgressDrawable(mProgressPausedStyle);
			break;
		case PROGRESS_STYLE_FAILED:
			mProgressBar.setProgressDrawable(mProgressFailedStyle);
			break;
		default:
			mProgressBar.setProgressDrawable(mProgressStyle);
			break;

		}
		this.postInvalidate();
	}

	/**
	 * <b>function:</b> set progress for current view, thread-safe
	 * 
	 * @param progress
	 * @return true if the progressbar was updated, false if the progress was kept until the view size is known
	 */
	public synchronized boolean setProgress(int progress) {
		boolean isSuccessed = false;
		// Before both sizes are known the value is stored and a redraw requested; that draw calls
		// back here, so the update lands without the caller retrying.
		if (mSelfWidth == 0 || mUnitWidth == 0) {
			mTempProgress = progress;
			this.postInvalidate();
		} else {
			int realProgress = progress >= 0 ? progress : 0;
			realProgress = realProgress <= 100 ? realProgress : 100;
			// Input is first clamped to 0..100; with 2.0 px per percent, 50 gives 50 * 2.0 + 20 =
			// 120 px, and 150 is clamped to 100 and fills all 220 px.
			int ProgressBarWidth = (int) (realProgress * mUnitWidth) + INI_PROGRESSBAR_WIDTH;

			LayoutParams params = (LayoutParams) mProgressBar.getLayoutParams();
			if (params.width != ProgressBarWidth) {
				params.width = ProgressBarWidth;
			}
			mProgressBar.setLayoutParams(params);

			// The label shows from 5% up. Up to 10% it sits at the left edge; above that it is
			// right-aligned with right padding equal to the unfilled width, so it ends where the
			// bar ends (220 - 120 = 100 px at 50%). Below 5% or with text off it is emptied but
			// still positioned.
			if (isShowText && realProgress >= 5) {
				mProgressText.setText(realProgress + "%");
				if(realProgress <= 10) {
					mProgressText.setGravity(Gravity.LEFT);
				}
				else {
					if(mProgressText.getGravity() != Gravity.RIGHT){
						mProgressText.setGravity(Gravity.RIGHT);
					}
					int padding = mSelfWidth - ProgressBarWidth;
					mProgressText.setPadding(0, 0, padding, 0);
				}
				
			} else {
				mProgressText.setText("");
				
				if(realProgress <= 10) {
					mProgressText.setGravity(Gravity.LEFT);
				}
				else {
					if(mProgressText.getGravity() != Gravity.RIGHT){
						mProgressText.setGravity(Gravity.RIGHT);
					}
					int padding = mSelfWidth - ProgressBarWidth;
					mProgressText.setPadding(0, 0, padding, 0);
				}
			}
			mTempProgress = INVISIBLE_PROGRESSBAR;

			this.postInvalidate();
			isSuccessed = true;
		}
		return isSuccessed;
	}

	public void setProgressStyle(Drawable progressStyle) {
		mProgressBar.setProgressDrawable(progressStyle);
	}

	public void setTextColor(int color) {
		mProgressText.setTextColor(color);
	}

	public void setTextColor(ColorStateList colors) {
		mProgressText.setTextColor(colors);
	}

	public void setTextPosition(int gravity) {
		mProgressText.setGravity(gravity);
	}

	public void setTextSize(float size) {
		mProgressText.setTextSize(size);
	}

	public void setTextSize(int unit, float size) {
		mProgressText.setTextSize(unit, size);
	}
}
