/*
 * Draws a horizontal tab bar: an adapter supplies one view per item, laid side by side in a
 * scrollable row with a matching row of slider images beneath. setAdapter builds both rows and
 * selects a starting item. A tap on an item, or a call to moveNextNav or moveToNav, scrolls that
 * item to the centre, shows the slider under it (animated from the previous item or in one jump),
 * recolours text items and tells the MoveListener. setSliderImage must come before setAdapter for
 * the drawable to appear, and the selection methods need the rows built.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.market.R;

public class NavView extends LinearLayout {

	private LinearLayout nav_container;
	private LinearLayout slider_container;

	private HorizontalScrollView bar;
	private Context mContext;
	/**
	 * Parallel to navView: slider[i] sits under navView[i], both indexed by adapter position and
	 * rebuilt together.
	 */
	private View[] slider;
	private View[] navView;

	public interface MoveListener {
		public void moveStart(View view);

		public void moveEnd(View view);
	}

	MoveListener ml;
	private BaseAdapter mBaseAdapter;
	private Drawable mSliderBg;

	private ImageView indicator_left;
	private ImageView indicator_right;
	private FrameLayout barFrame;

	/**
	 * Default until the constructor reads the real width from ConfigureManager.
	 */
	private int screenWidth = 480;
	private ConfigureManager mConfigureManager;

	/**
	 * Most cells that fit across the screen; with more items the row scrolls and the indicators
	 * come into use.
	 */
	private final int CELLSIZE = 6;

	public NavView(Context context) {
		this(context, null);
	}

	public NavView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mConfigureManager = new ConfigureManager(context);
		screenWidth = mConfigureManager.getWidthPixels();
		initView(attrs);
	}

	class NavOnClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			updateView(v, false);
			updateIndicator();
		}

	}

	/**
	 * Rebuilds both rows from the adapter, sizing every cell to a fixed share of the screen width.
	 * With screenWidth 480 and 4 items each cell is 120 px; with 10 items it uses 6 shares, so
	 * cells are 80 px and the 800 px row scrolls.
	 */
	private void rebuildRows() {
		if (mBaseAdapter != null) {
			int count = mBaseAdapter.getCount();
			navView = new View[count];
			slider = new View[count];
			// with fewer items than CELLSIZE the width is split evenly among the items
			int numsOfCells = CELLSIZE;
			if (slider_container.getChildCount() > 0) {
				slider_container.removeAllViews();
			}
			if (nav_container.getChildCount() > 0) {
				nav_container.removeAllViews();
			}
			if (count > CELLSIZE)
				bar.setPadding(20, 0, 20, 0);
			else {
				numsOfCells = count;
			}

			if (count > CELLSIZE) {
				// The row starts scrolled to the left, so only the right indicator shows.
				indicator_left.setVisibility(View.INVISIBLE);
				indicator_right.setVisibility(View.VISIBLE);
			}
			int navWidth = screenWidth / numsOfCells;

			// One LayoutParams instance is shared by every item and slider, so both rows line up
			// cell for cell.
			LayoutParams cellParams = new LayoutParams(navWidth,
					LayoutParams.MATCH_PARENT);
			cellParams.gravity = Gravity.CENTER;

			for (int i = 0; i < count; i++) {
				// A null convertView makes the adapter create a fresh view for each position.
				navView[i] = mBaseAdapter.getView(i, null, nav_container);
				navView[i].setOnClickListener(new NavOnClick());
				navView[i].setLayoutParams(cellParams);

				nav_container.addView(navView[i]);

				slider[i] = new ImageView(mContext);
				slider[i].setLayoutParams(cellParams);
				((ImageView) slider[i]).setScaleType(ImageView.ScaleType.FIT_CENTER);
				if (null != mSliderBg) {
					((ImageView) slider[i])	.setImageDrawable(mSliderBg);
				}
				slider_container.addView(slider[i]);
			}

			// Needs at least one item and mCurPosition below the count; selects the starting item
			// without animation.
			updateView(navView[mCurPosition], true);
		}
	}

	private void initView(AttributeSet attrs) {
		initView();
		// The attribute is read without a namespace, so it must be written unprefixed in XML. 0
		// means absent, as for a bar built in code without attributes.
		int drawableId = attrs == null ? 0 : attrs.getAttributeResourceValue(null, "sliderBg", 0);
		if (drawableId > 0) {
			setSliderImage(getResources().getDrawable(drawableId));
		}
	}

	int mPrePosition = 0;
	int mCurPosition = 0;

	/**
	 * Shows the slider under the current item, animating it from the previous
	 * item unless noMove is set.
	 */
	private void moveSliderNav(final View view, boolean noMove) {
		if (noMove) {
			// Without animation, the previous position catches up at once.
			mPrePosition = mCurPosition;
			for (int i = 0; i < slider.length; i++) {
				if (i == mCurPosition) {
					slider[i].setVisibility(VISIBLE);
					slider[i].setEnabled(false);
				} else {
					slider[i].setVisibility(INVISIBLE);
					slider[i].setEnabled(true);
				}
			}

			slider[mCurPosition].requestFocus();
			if (ml != null)
				ml.moveStart(view);
		} else {
			// The slider starts offset by the gap between the two cells and slides back to its own
			// place: a previous cell at left 80 and a new cell at left 240 give fromXDelta -160.
			float fromXDelta = 0 - (view.getLeft() - slider[mPrePosition]
					.getLeft());
			float toXDelta = 0;
			TranslateAnimation animation = new TranslateAnimation(fromXDelta,
					toXDelta, 0, 0);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					// The previous position only advances when the 200 ms animation ends, so a tap
					// during the animation measures from the older cell.
					mPrePosition = mCurPosition;
					if (ml != null)
						ml.moveEnd(view);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationStart(Animation animation) {
					if (ml != null)
						ml.moveStart(view);
				}
			});
			animation.setDuration(200);
			slider[mCurPosition].startAnimation(animation);
			for (int i = 0; i < slider.length; i++) {
				if (i == mCurPosition) {
					slider[i].setVisibility(VISIBLE);
					slider[i].setEnabled(false);
				} else {
					slider[i].setVisibility(INVISIBLE);
					slider[i].setEnabled(true);
				}
			}
		}
	}

	/**
	 * @return the index of the view in the nav container, or -1
	 */
	private int searchView(View view) {
		int index = -1;
		for (int i = 0; i < nav_container.getChildCount(); i++) {
			if (view == nav_container.getChildAt(i)) {
				index = i;
				break;
			}
		}
		return index;
	}

	// scrolls the bar so that the view is centred
	private void smoothScrollView(View view, boolean noMove) {
		// Distance from the item's centre, as seen in the scrolled bar, to this view's centre.
		// With the view 480 px wide at left 0, scrollX 0 and an item spanning 400 to 480, the bar
		// scrolls 200 px right.
		int distance = this.getLeft() + ((view.getLeft() + view.getRight()) / 2 - bar
				.getScrollX()) - (this.getLeft() + this.getRight()) / 2;

		if (noMove) {
			bar.scrollBy(distance, 0);
		} else {
			bar.smoothScrollBy(distance, 0);
		}

	}

	private void updateNavView(View view, boolean noMove) {
		if (null != navView) {
			int len = navView.length;
			for (int i = 0; i < len; i++) {
				// Only TextView items are recoloured: white for the current one, the more_green
				// colour for the rest.
				if (navView[i] instanceof TextView) {
					TextView tv = ((TextView) navView[i]);
					if (mCurPosition == i)
						tv.setTextColor(Color.WHITE);
					else
						tv.setTextColor(mContext.getResources().getColor(R.color.more_green));
				}
			}
		}
	}

	private void updateView(View view, boolean noMove) {
		int index = searchView(view);

		// Reselecting the current item always jumps instead of animating.
		if (index == mCurPosition) {
			noMove = true;
		}
		// mCurPosition changes before the slider moves while mPrePosition still holds the old
		// item, which the animation starts from.
		mCurPosition = index;
		smoothScrollView(view, noMove);
		moveSliderNav(view, noMove);
		updateNavView(view, noMove);
	}

	public void clearSelfFocus() {
		slider[mCurPosition].setVisibility(INVISIBLE);
		navView[mCurPosition].setEnabled(true);
	}

	public MoveListener getMl() {
		return ml;
	}

	public View[] getNavView() {
		return navView;
	}

	public void initView() {
		final LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.nav_view, this, true);
		bar = (HorizontalScrollView) findViewById(R.id.bar);
		barFrame = (FrameLayout) findViewById(R.id.bar_frame);
		slider_container = (LinearLayout) findViewById(R.id.slider_ll);
		nav_container = (LinearLayout) findViewById(R.id.nav_ll);

		indicator_left = (ImageView) findViewById(R.id.indicator_left);
		indicator_right = (ImageView) findViewById(R.id.indicator_right);
	}

	/**
	 * Animated selection; unlike a tap, it does not refresh the indicators.
	 */
	public void moveNextNav(View view) {
		updateView(view, false);
	}

	public void moveToNav(View view) {
		updateView(view, true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Removes the child views only; the navView and slider arrays and the current position keep
	 * their old values.
	 */
	public void refreshNavView() {

		if (null != nav_container) {
			nav_container.removeAllViews();
		}
		if (null != slider_container)
			slider_container.removeAllViews();
	}

	public void setAdapter(BaseAdapter adapter) {
		setAdapter(adapter, 0);
	}

	/**
	 * curPosition must be a valid index for the new adapter.
	 */
	public void setAdapter(BaseAdapter adapter, int curPosition) {
		mBaseAdapter = adapter;
		mCurPosition = curPosition;
		rebuildRows();
	}

	public void setMl(MoveListener ml) {
		this.ml = ml;
	}

	public void setNavView(View[] navView) {
		this.navView = navView;
	}

	public void setPaddingBarFrame(int left, int top, int right, int bottom) {
		barFrame.setPadding(left, top, right, bottom);
	}

	/*
	 * set view padding scheme
	 */
	public void setSliderBgDown() {
		if (mConfigureManager == null || slider_container == null)
			return;

		// Top padding is 2.5% of the screen height, e.g. 20 px on an 800 px screen, with the
		// sliders held to the bottom of their row.
		int sliderHeight = (int) (mConfigureManager.getHeightPixels() * 0.025);
		slider_container.setPadding(-1, sliderHeight, -1, -1);
		slider_container.setGravity(Gravity.BOTTOM);
	}

	public void setSliderImage(Drawable drawable) {
		// A null drawable keeps the previous one, and the image only reaches sliders built by a
		// later rebuild.
		if (null != drawable) {
			mSliderBg = drawable;
		}
	}

	/**
	 * Shows the left and right indicators depending on the current position.
	 */
	public void updateIndicator() {

		// Only scrolling bars with more than CELLSIZE items change the indicators. With 10 items
		// totalCount is 9, so the right arrow shows for positions 0 to 6 and the left arrow for 3
		// to 9.
		if (null != mBaseAdapter && mBaseAdapter.getCount() > CELLSIZE) {
			int totalCount = mBaseAdapter.getCount() - 1;
			if (mCurPosition >= 0 && mCurPosition < (totalCount - 2))
				indicator_right.setVisibility(View.VISIBLE);
			else
				indicator_right.setVisibility(View.INVISIBLE);

			if (mCurPosition - 2 > 0 && mCurPosition <= totalCount)
				indicator_left.setVisibility(View.VISIBLE);
			else
				indicator_left.setVisibility(View.INVISIBLE);

		}
	}

}
