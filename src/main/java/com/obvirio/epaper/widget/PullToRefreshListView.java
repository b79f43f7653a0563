/*
 * Runs a four-state machine for a header row placed above the list items: tap, pull, release and
 * refreshing. Touch moves switch between pull and release depending on whether the header's top
 * has come on screen. Lifting the finger in release, or tapping the header, starts a refresh, and
 * onRefreshComplete returns the list to the tap state. setState is the one place that changes the
 * state, the image, the spinner and the label together.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvirio.epaper.market.R;

/**
 * ListView with a refresh header at adapter position 0. Pulling the list down until the header
 * shows in full and letting go, or tapping the header, calls the refresh listener; the header
 * shows "refreshing" until onRefreshComplete.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * The idle state, and also the state after a refresh ends; in it the label asks for a tap.
	 */
	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private OnRefreshListener mOnRefreshListener;

	private View mHeader;
	private ImageView mHeaderImage;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderText;

	/**
	 * Holds one of the four state constants; while it is REFRESHING, taps and pulls are ignored.
	 */
	private int mState;
	/**
	 * Y position of the last ACTION_DOWN, used to tell a downward drag from an upward one.
	 */
	private float mDownY;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderImage = (ImageView) mHeader.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = (ProgressBar) mHeader.findViewById(R.id.pull_to_refresh_progress);
		mHeaderText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mHeader.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mState != REFRESHING) {
					refresh();
				}
			}
		});
		// Adding the header makes it adapter position 0, so the first item is at position 1.
		addHeaderView(mHeader);
		setState(TAP_TO_REFRESH);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * Ends the refreshing state and scrolls the header out of sight again.
	 */
	public void onRefreshComplete() {
		setState(TAP_TO_REFRESH);
		// Scrolls to position 1 only when the header is at least partly visible. This hides the
		// header without moving a list the reader has already scrolled.
		if (getFirstVisiblePosition() == 0) {
			setSelection(1);
		}
	}

	private void refresh() {
		setState(REFRESHING);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	private void setState(int state) {
		mState = state;
		mHeaderImage.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		mHeaderProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		switch (state) {
		case PULL_TO_REFRESH:
			mHeaderText.setText(R.string.pull_to_refresh_pull_label);
			break;
		case RELEASE_TO_REFRESH:
			mHeaderText.setText(R.string.pull_to_refresh_release_label);
			break;
		case REFRESHING:
			mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		default:
			mHeaderText.setText(R.string.pull_to_refresh_tap_label);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a downward drag with the header on screen counts as a pull.
			if (mState != REFRESHING && event.getY() > mDownY && getFirstVisiblePosition() == 0) {
				// A top at or below 0 means the whole header is on screen, so letting go would
				// refresh. A negative top means part of the header is still hidden.
				setState(mHeader.getTop() >= 0 ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mState == RELEASE_TO_REFRESH) {
				refresh();
			} else if (mState == PULL_TO_REFRESH) {
				// A pull that is let go before the header shows in full is dropped, and the header
				// is scrolled away.
				setState(TAP_TO_REFRESH);
				setSelection(1);
			}
			break;
		}
		// The list still handles every event, so scrolling and item clicks keep working.
		return super.onTouchEvent(event);
	}
}
