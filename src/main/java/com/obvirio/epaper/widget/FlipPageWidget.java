/*
 * Pages horizontally between full-size children by scrolling the group, in one of two modes set by
 * layout attributes. In recyclable mode three children inflated from one layout carry the
 * previous, current and next data index as ids. They are laid out at multiples of the width offset
 * by that index and rotated after each finished flip, so any number of pages reuses three views;
 * otherwise the children are fixed screens counted from zero. Touch drags, focus moves and
 * switchToPage all end in snapToScreen, which starts a Scroller animation that computeScroll steps
 * frame by frame and finishes by rotating views or committing the new screen. The listener hears
 * flip start, flip completion, and a release resting on the page while a direction is stopped.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.obvirio.epaper.log.Log;

public class FlipPageWidget extends ViewGroup {

	public static final int INVALID_SCREEN = -1;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	/**
	 * Static, so each constructed widget overwrites it and all instances read the last value.
	 */
	public static int mTouchSlop;
	private int mDefaultScreen;
	private Scroller mScroller;
	private float mLastMotionX,mLastMotionY;
	private int mCurrentScreen;
	private int mTouchState = TOUCH_STATE_REST;
	private int mNextScreen = INVALID_SCREEN;
	private IFlipWidgetListener mListener;
	
	public static final int FLIP_DIRECTION_PRE = 1;
	public static final int FLIP_DIRECTION_NEXT = 2; 
	private static final float FLIP_SCALE = 0.3f;
	
	private boolean isFlipPre = true;
	private boolean isFlipNext = true;
	private boolean mFirstLayout = true;
	private boolean isStartFliping = false;
	/**
	 * Data index of the page on screen in recyclable mode; it also shifts the layout position of
	 * every child in both modes.
	 */
	private int mDataIndex;
	/**
	 * Data index a running flip is heading to, or INVALID_SCREEN when idle in recyclable mode.
	 */
	private int mNextDataIndex;
	private boolean isRecyclable = true;
	
	private LayoutInflater mInflater;
	private ViewGroup mParent;
	private int mRecycleLayoutResource = 0;
	
	public FlipPageWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
 

	public FlipPageWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromAttributes(context, attrs);

		initFlipPageWidget();
	}

	private void initFromAttributes(Context context, AttributeSet attrs) {
		mDefaultScreen = attrs.getAttributeIntValue(null, "defaultScreen", 1);		
		isRecyclable = attrs.getAttributeBooleanValue(null, "recyclableInWidget", true);
		mRecycleLayoutResource = attrs.getAttributeResourceValue (null, "recycleView_layout", 0);
		if(isRecyclable && mRecycleLayoutResource != 0) {
			// Starts at 100, so the three children get ids 99, 100 and 101 and the middle one is
			// laid out at 100 widths.
			mDataIndex = 100;
			mParent = (ViewGroup) getParent();
			mInflater = LayoutInflater.from(context);
			for(int index = 0; index < 3; index++) {
				View recycleChild = mInflater.inflate(mRecycleLayoutResource, mParent, false);
				addView(recycleChild);
			}
			setViewId();
		} else {
			// Without a recycle layout there is nothing to recycle: the children are fixed screens.
			isRecyclable = false;
			// With 1 the layout offset (mDataIndex + i - 1) reduces to i, so screen i sits at i
			// widths.
			mDataIndex = 1;
		}
	}
	
	
	private void setViewId() {
		// insure the data on screen has a related index
		getChildAt(0).setId(mDataIndex-1);
		getChildAt(1).setId(mDataIndex);
		getChildAt(2).setId(mDataIndex+1);
	}

	private void initFlipPageWidget() {
		mCurrentScreen =  mDefaultScreen;

		mScroller = new Scroller(getContext());
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
	}

	@Override
	public void computeScroll(){
		// computeScrollOffset still returns true on the frame that reaches the end, so the
		// finishing work runs when getCurrX equals getFinalX. There recyclable mode rotates the
		// children toward the new data index before the listener hears the flip completed.
		if (mScroller.computeScrollOffset()) {
			if(isStartFliping && mScroller.getCurrX() == mScroller.getFinalX()){
				if(isRecyclable){
					if(mNextDataIndex > mDataIndex) {
						scrollToView(FLIP_DIRECTION_NEXT, mNextDataIndex);
					}else if(mNextDataIndex < mDataIndex) {
						scrollToView(FLIP_DIRECTION_PRE, mNextDataIndex);
					}
				}
				if(mListener != null){
					mListener.onFlipCompleted();
				}
				isStartFliping = false;
			} 
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (isRecyclable) {
			mNextDataIndex = INVALID_SCREEN;
		} else if(mNextScreen != INVALID_SCREEN) {
			mCurrentScreen = Math.max(0, Math.min(mNextScreen, getChildCount() - 1));
			mNextScreen = INVALID_SCREEN;
		}
	}
	
	private int getCurrentScreen(){
		for(int i=0;i<this.getChildCount();i++){
			if(getChildAt(i).getId() == mDataIndex){
				return i;
			}
		}
			return mDefaultScreen;
	}
	private int getNextScreen(int dataIndex){
		for(int i=0;i<this.getChildCount();i++){
			if(getChildAt(i).getId() == dataIndex){
				return i;
			}
		}
			return INVALID_SCREEN;
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		boolean fastDraw;
		int currentScreen;
		int nextScreen;
		if(isRecyclable) {
			fastDraw = mTouchState != TOUCH_STATE_SCROLLING && mNextDataIndex == INVALID_SCREEN;
			currentScreen = getCurrentScreen();
			nextScreen = getNextScreen(mDataIndex);
		} else {
			fastDraw = mTouchState != TOUCH_STATE_SCROLLING && mNextScreen == INVALID_SCREEN;
			currentScreen = mCurrentScreen;
			nextScreen = mNextScreen;
		}
		
	    // Idle draws every child; during a drag or flip only the current and target children are
	    // drawn when they are neighbours, and all children otherwise.
	    if (fastDraw) {
			final long drawingTime = getDrawingTime();
			final int count = getChildCount();
			for (int index = 0; index < count; index++) {
				drawChild(canvas, getChildAt(index), drawingTime);
			}
	    } else {
			final long drawingTime = getDrawingTime();
			if (nextScreen >= 0 && nextScreen < getChildCount() && Math.abs(currentScreen - nextScreen) == 1) {
				drawChild(canvas, getChildAt(currentScreen), drawingTime);
				drawChild(canvas, getChildAt(nextScreen), drawingTime);
			}else {
				final int count = getChildCount();
				for (int i = 0; i < count; i++) {
					drawChild(canvas, getChildAt(i), drawingTime);
				}
			}
	    }
	}

	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		// Recyclable mode steps the data index while that direction is enabled; the other mode
		// steps the screen within its children.
		int current = isRecyclable ? mDataIndex : mCurrentScreen;
		if (direction == View.FOCUS_LEFT) {
			if (isRecyclable ? isFlipPre : current > 0) {
				snapToScreen(current - 1);
				return true;
			}
		} else if (direction == View.FOCUS_RIGHT) {
			if (isRecyclable ? isFlipNext : current < getChildCount() - 1) {
				snapToScreen(current + 1);
				return true;
			}
		}
		return super.dispatchUnhandledMove(focused, direction);
	}

    /**
     * In recyclable mode the current view is the child whose id equals mDataIndex, or null if none
     * matches; fixed mode indexes by screen.
     */
    public View getCurrentView() {
	if(!isRecyclable) return getChildAt(mCurrentScreen);
	if(mDataIndex!=INVALID_SCREEN){
		for(int i=0;i<this.getChildCount();i++){
			if(getChildAt(i).getId() == mDataIndex){
				return getChildAt(i);
			}
		}
		return null;
	}else{
		return getChildAt(mDefaultScreen);
	}
	
    }
    
    /**
     * Looks up the neighbour by id in recyclable mode; in fixed mode getChildAt returns null past
     * either end.
     */
    public View getNextView(){
    	if(isRecyclable) {
    		for(int i=0;i<this.getChildCount();i++){
    			if(getChildAt(i).getId() == mDataIndex+1){
    				return getChildAt(i);
    			}
    		}
    		return null;
    	}else{
    		return getChildAt(mCurrentScreen+1);
    	}
    }
    
    public View getPreView(){
    	if(isRecyclable) {
    		for(int i=0;i<this.getChildCount();i++){
    			if(getChildAt(i).getId() == mDataIndex-1){
    				return getChildAt(i);
    			}
    		}
    		return null;
    	}else{
    		return  getChildAt(mCurrentScreen-1);
    	}
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
	    if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
	        return true;
	    }

		final float x = ev.getX();
		final float y = ev.getY();
	    switch (action) {
	        case MotionEvent.ACTION_MOVE:
				final int xDiff = (int) Math.abs(x - mLastMotionX);
				final int yDiff = (int) Math.abs(y - mLastMotionY);
				
				// only a mainly horizontal move starts scrolling
				boolean xMoved = xDiff > mTouchSlop;
				// The move must pass the touch slop and be at least twice the vertical move: with
				// a slop of 8, xDiff 20 and yDiff 9 start a drag, while yDiff 11 does not.
				if (xMoved && xDiff >= yDiff * 2) xMoved = true;
				else xMoved = false;
				
				if (xMoved) {
					mTouchState = TOUCH_STATE_SCROLLING;
				}
				break;
	        case MotionEvent.ACTION_DOWN:
				mLastMotionX = x;
				mLastMotionY = y;
				// A press during a running animation is intercepted at once, so the children never
				// see it.
				mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
				break;
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP:
				mTouchState = TOUCH_STATE_REST;
				break;
	    }
	    
	    return (mTouchState != TOUCH_STATE_REST);
	}
	

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.e("onLayout()!---");
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                // Child i is placed at (mDataIndex + i - 1) widths; with index 100 and 480 px the
                // children start at 47520, 48000 and 48480, and the middle one shows at scrollX
                // 48000.
                child.layout((mDataIndex+i-1)*childWidth, 0, (mDataIndex+i-1)*childWidth + childWidth, child.getMeasuredHeight());
            }
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);

        // Enforce that this widget can only be in EXACTLY mode.
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Workspace can only be used in EXACTLY mode.");
        }

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Workspace can only be used in EXACTLY mode.");
        }

        // The children are given the same width and height as the workspace.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }

		if (mFirstLayout) {
			if(isRecyclable) {
				scrollTo(mDataIndex * width, 0);
			} else {
				scrollTo(mDefaultScreen * width, 0);
			}
			mFirstLayout = false;
		}
	}
    
    @Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final float x = ev.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Drags are ignored while a flip animates; deltaX is positive when the finger moves
			// left, which pulls the next page in.
			if (mTouchState == TOUCH_STATE_SCROLLING && !isStartFliping) {
				final int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;

				if(deltaX < 0){ //scrolling to pre screen
					if(isFlipPre){
						if(getScrollX() > 0){
							// Clamped so scrollX never drops below zero.
							scrollBy(Math.max(getScrollX() * -1, deltaX), 0);
						}
					}
				}else { //scrolling to next screen
					if (isFlipNext) {

						// Room before the last child's right edge leaves the view: with index 100
						// and 480 px, 48960 - 48000 - 480 = 480 px.
						final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - getScrollX() - getWidth();
						if (availableToScroll > 0) {
							scrollBy(Math.min(availableToScroll, deltaX), 0);
						}
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				snapToDestination();
			}
			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
		}

		return true;
}
    
    /**
     * @param flipDirection
     * @param dataIndex
     */
    private void scrollToView(int flipDirection, int dataIndex) {
    	// Sets the data index and, if that direction is enabled, rotates the children: a next step
    	// drops child 0 and appends a fresh view, a previous step drops child 2 and prepends one,
    	// then ids are renumbered. From ids 99, 100, 101, stepping to 101 leaves the old 100 and
    	// 101 views plus a new one as 100, 101, 102, and the child change brings a new layout at
    	// the shifted positions. Moving one way re-enables the other.
    	switch (flipDirection) {
    	case FLIP_DIRECTION_PRE:
    		if(!isFlipNext){
				isFlipNext = true;
			}
			mDataIndex = dataIndex;
			
			if(isFlipPre) {
				removeViewAt(2);
				View newView = mInflater.inflate(mRecycleLayoutResource, null, false);
				addView(newView,0);
				setViewId();
				invalidate();
			}
			break;
		case FLIP_DIRECTION_NEXT:
			if(!isFlipPre){
				isFlipPre = true;
			}
			mDataIndex = dataIndex;
			
			if(isFlipNext) {
				removeViewAt(0);
				View newView = mInflater.inflate(mRecycleLayoutResource, null, false);
				addView(newView,2);
				setViewId();
				invalidate();
			}
			break;
		}
    }
    
	private void snapToDestination() {
		
		 
		final float screenWidth = getWidth();
		int whichScreen;
		float pageOffset;
		if(isRecyclable){
			 // How far, in pages, the view sits back from the current page: with 480 px, index 100
			 // and scrollX 47800 it is 200 / 480 ≈ 0.42, past 0.3, so the target becomes 99;
			 // anything within ±0.3 springs back.
			 pageOffset = (mDataIndex * screenWidth - getScrollX())/ screenWidth;
			 whichScreen = mDataIndex;
		}else{
			 pageOffset = (mCurrentScreen * screenWidth - getScrollX())/ screenWidth;
			 whichScreen = mCurrentScreen;
		}
		Log.e("data:"+mDataIndex+"screen:"+mCurrentScreen+"flp:"+pageOffset+"-screenwidth:"+screenWidth+"-getscrollX:"+getScrollX());
		
		// At exactly zero the content rests on its page; the listener hears of a stopped previous
		// direction first, otherwise of a stopped next one.
		if(pageOffset == 0){
			if(!isFlipPre){
				if(mListener != null){
					mListener.onNotFlipPre();
				}
			}else if(!isFlipNext){
				if(mListener != null){
					mListener.onNotFlipNext();
				}
			}
		}else if(pageOffset > FLIP_SCALE){
			whichScreen--;
		}else if(pageOffset < (FLIP_SCALE*-1)){
			whichScreen++;
		}
		snapToScreen(whichScreen);
	}
    
	private void snapToScreen(int whichScreen) {
		// A call during a running animation is dropped, not queued.
		if (!mScroller.isFinished()){
			return;
		}
		boolean changingScreens;
		if(isRecyclable){
			// Recyclable targets are data indexes and are not clamped; fixed-screen targets are
			// clamped to the children.
			changingScreens = whichScreen != mDataIndex;
			mNextDataIndex = whichScreen;
		} else {
			whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
			changingScreens = whichScreen != mCurrentScreen;
			mNextScreen = whichScreen;
		}
		if (changingScreens) {
			isStartFliping = true;
			if(mListener != null){
				mListener.onFlipStarted();
			}
			final View focusedChild = getFocusedChild();
			if (focusedChild != null) {
				focusedChild.clearFocus();
			}
		}
		// Duration is 2 ms per pixel, so a full 480 px page takes 960 ms; an unchanged target uses
		// the same path to spring back.
		final int screenDelta = whichScreen * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, screenDelta, 0, Math.abs(screenDelta) * 2);
		invalidate();
	}

	public void reSet(){
		// Both directions are enabled, so this rotates forward and then back at the same data index.
		// The net effect is a freshly inflated previous view, while the current and next views
		// return to their places. The caller checks the new page's neighbours again and stops a
		// direction that has no page.
		if(isRecyclable && !mFirstLayout){
			isFlipNext = true;
			scrollToView(FLIP_DIRECTION_NEXT, mDataIndex);
			scrollToView(FLIP_DIRECTION_PRE, mDataIndex);
		}
	}
	
	/**
	 * Jumps to the first child whose tag equals destTag at 1 ms per pixel. Unlike snapToScreen it
	 * does not check for a running animation or notify onFlipStarted, and the mNextScreen it sets
	 * is committed by computeScroll only in fixed-screen mode.
	 */
	public boolean snapToScreenByTag(Object destTag) {
		if(destTag == null) {
			return false;
		}
		for(int index = 0; index < getChildCount(); index++) {
			if(getChildAt(index).getTag().equals(destTag)) {
				mNextScreen = Math.max(0, Math.min(index, getChildCount() - 1));
				boolean changingScreens = index != mCurrentScreen;
				if (changingScreens) {
					isStartFliping = true;
					final View focusedChild = getFocusedChild();
					if (focusedChild != null) {
						focusedChild.clearFocus();
					}
				}
				final int screenDelta = index * getWidth() - getScrollX();
				mScroller.startScroll(getScrollX(), 0, screenDelta, 0, Math.abs(screenDelta) * 1);
				invalidate();
				return true;
			}
		}
		return false;
	}

	/**
	 * Steps one page from the current data index or screen; only snapToScreen checks the
	 * destination.
	 */
	public void switchToPage(int flipDirection){
		int dataIndex;
		if(isRecyclable){
			dataIndex = mDataIndex;
		} else {
			dataIndex = mCurrentScreen;
		}
		switch (flipDirection) {
		case FLIP_DIRECTION_PRE:
			snapToScreen(--dataIndex);
			break;
		case FLIP_DIRECTION_NEXT:
			snapToScreen(++dataIndex);
			break;
		}
	}
	
	/**
	 * Returns INVALID_SCREEN in recyclable mode, where the target is tracked as a data index.
	 */
	public int getNextScreen() {
		return isRecyclable ? INVALID_SCREEN : mNextScreen;
	}
    
	public void startFlipPage(int flipDirection){
		switch (flipDirection) {
		case FLIP_DIRECTION_PRE:
			isFlipPre = true;
			break;
		case FLIP_DIRECTION_NEXT:
			isFlipNext = true;
			break;
		}
	}
	/**
	 * A stopped direction blocks dragging that way, blocks focus moves that way in recyclable
	 * mode, and keeps scrollToView from rotating views on that side.
	 */
	public void stopFlipPage(int flipDirection){
		switch (flipDirection) {
		case FLIP_DIRECTION_PRE:
			isFlipPre = false;
			break;
		case FLIP_DIRECTION_NEXT:
			isFlipNext = false;
			break;
		}
	}
	
	public boolean isFlipPre() {
		return isFlipPre;
	}

	public boolean isFlipNext() {
		return isFlipNext;
	}
	
	/**
	 * Holds one listener; a second call replaces the first.
	 */
	public void addListener(IFlipWidgetListener listener){
		mListener = listener;
	}
}
