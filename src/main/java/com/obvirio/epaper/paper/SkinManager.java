/*
 * Maps a selected skin id to the drawable or color resource ids used for list items, headers,
 * navigation bars and media-type tabs. The caller sets the skin with setSkinId and each getter
 * then switches on it. SKIN_BLUE and any id other than 1 to 4 fall to the default branch and get
 * the unsuffixed resources.
 */
package com.obvirio.epaper.paper;

import com.obvirio.epaper.market.R;

public final class SkinManager {
	
	/**
	 * These are instance fields, but as final ints set from constants they are constant variables,
	 * which is what lets the switch statements use them as case labels.
	 */
	public final int SKIN_BLUE = 0;
	public final int SKIN_RED = 1;
	public final int SKIN_GREEN = 2;
	public final int SKIN_ORANGE = 3;
	public final int SKIN_BROWN = 4;
	
	/**
	 * Starts at SKIN_BLUE, so every getter returns the default resources until setSkinId is
	 * called.
	 */
	private int skinId = SKIN_BLUE; //the default skin is blue color
	
	public final int getSkinId() {
		return skinId;
	}

	/**
	 * No range check: an unknown id is accepted and later treated like blue by every getter.
	 */
	public final void setSkinId(int skinId) {
		this.skinId = skinId;		
	}
	
	public final int getLittlePointResId() {
		int resId = 0;
		switch (skinId) {
		case SKIN_RED:
			resId = R.drawable.little_point_red;
			break;
		case SKIN_GREEN:
			resId = R.drawable.little_point_green;
			break;
		case SKIN_ORANGE:
			resId = R.drawable.little_point_orange;
			break;
		case SKIN_BROWN:
			resId = R.drawable.little_point_brown;
			break;
		default:
			resId = R.drawable.little_point;
			break;
		}
		
		return resId;
	}
	
	public final int getHeadTitleBgResId() {
		int resId = 0;
		switch (skinId) {
		case SKIN_RED:
			resId = R.drawable.content_type_head_red;
			break;
		case SKIN_GREEN:
			resId = R.drawable.content_type_head_green;
			break;
		case SKIN_ORANGE:
			resId = R.drawable.content_type_head_orange;
			break;
		case SKIN_BROWN:
			resId = R.drawable.content_type_head_brown;
			break;
		default:
			resId = R.drawable.content_type_head;
			break;
		}
		
		return resId;
	}
	
	public final int getNewsFirstItemSelector() {
		int resId = 0;
		switch (skinId) {
		case SKIN_RED:
			resId = R.drawable.news_item_first_skin_red_selector;
			break;
		case SKIN_GREEN:
			resId = R.drawable.news_item_first_skin_green_selector;
			break;
		case SKIN_ORANGE:
			resId = R.drawable.news_item_first_skin_orange_selector;
			break;
		case SKIN_BROWN:
			resId = R.drawable.news_item_first_skin_brown_selector;
			break;
		default:
			resId = R.drawable.news_item_first_selector;
			break;
		}
		
		return resId;
	}
	
	public final int getNavigationBarBgResId() {
		int resId = 0;
		switch (skinId) {
		case SKIN_RED:
			resId = R.drawable.content_type_bk_red;
			break;
		case SKIN_GREEN:
			resId = R.drawable.content_type_bk_green;
			break;
		case SKIN_ORANGE:
			resId = R.drawable.content_type_bk_orange;
			break;
		case SKIN_BROWN:
			resId = R.drawable.content_type_bk_brown;
			break;
		default:
			resId = R.drawable.content_type_bk;
			break;
		}
		
		return resId;
	}
	
	/**
	 * Even positions get the "one" selector and odd positions the "two" one, giving alternating
	 * rows; positions 0 and 2 map to one, 1 and 3 to two, and a negative odd position gives
	 * remainder -1 and so also maps to two.
	 */
	public final int getNewsItemSelector(int position) {
		int resId = 0;
		switch (skinId) {
		case SKIN_RED:
			resId = (position % 2 == 0) ? R.drawable.news_item_one_skin_red_selector : R.drawable.news_item_two_skin_red_selector;
			break;
		case SKIN_GREEN:
			resId = (position % 2 == 0) ? R.drawable.news_item_one_skin_green_selector : R.drawable.news_item_two_skin_green_selector;
			break;
		case SKIN_ORANGE:
			resId = (position % 2 == 0) ? R.drawable.news_item_one_skin_orange_selector : R.drawable.news_item_two_skin_orange_selector;
			break;
		case SKIN_BROWN:
			resId = (position % 2 == 0) ? R.drawable.news_item_one_skin_brown_selector : R.drawable.news_item_two_skin_brown_selector;
			break;		
		default:
			resId = (position % 2 == 0) ? R.drawable.news_item_one_selector : R.drawable.news_item_two_selector;
			break;
		}
		
		return resId;
	}
	
	/**
	 * Returns a color resource id, not a color value, so the caller still has to resolve it
	 * through Resources.
	 */
	public final int getMediaTypeTextColor() {
		int resId = 0;
		switch (skinId) {
		case SKIN_RED:
			resId = R.color.skin_red_color_media_type_text;
			break;
		case SKIN_GREEN:
			resId = R.color.skin_green_color_media_type_text;
			break;
		case SKIN_ORANGE:
			resId = R.color.skin_orange_color_media_type_text;
			break;
		case SKIN_BROWN:
			resId = R.color.skin_brown_color_media_type_text;
			break;
		default:
			resId = R.color.skin_color_media_type_text;
			break;
		}
		
		return resId;
	}
	
	/**
	 * Sizes 2, 3 and 4 pick their own selector; any other size, such as 1, 5 or 7, falls through
	 * the nested conditionals to the _5 variant.
	 */
	public final int getMediaTypeSelector(int size) {
		int resId = 0;
		switch (skinId) {
		case SKIN_RED:
			resId = (size == 2) ? R.drawable.media_type_skin_red_selector_2 : 
					(size == 3) ? R.drawable.media_type_skin_red_selector_3 :
					(size == 4) ? R.drawable.media_type_skin_red_selector_4 : R.drawable.media_type_skin_red_selector_5;
			break;
		case SKIN_GREEN:
			resId = (size == 2) ? R.drawable.media_type_skin_green_selector_2 : 
				(size == 3) ? R.drawable.media_type_skin_green_selector_3 :
				(size == 4) ? R.drawable.media_type_skin_green_selector_4 : R.drawable.media_type_skin_green_selector_5;
			break;
		case SKIN_ORANGE:
			resId = (size == 2) ? R.drawable.media_type_skin_orange_selector_2 : 
				(size == 3) ? R.drawable.media_type_skin_orange_selector_3 :
				(size == 4) ? R.drawable.media_type_skin_orange_selector_4 : R.drawable.media_type_skin_orange_selector_5;
			break;
		case SKIN_BROWN:
			resId = (size == 2) ? R.drawable.media_type_skin_brown_selector_2 : 
				(size == 3) ? R.drawable.media_type_skin_brown_selector_3 :
				(size == 4) ? R.drawable.media_type_skin_brown_selector_4 : R.drawable.media_type_skin_brown_selector_5;
			break;
		default:
			resId = (size == 2) ? R.drawable.media_type_selector_2 : 
				(size == 3) ? R.drawable.media_type_selector_3 :
				(size == 4) ? R.drawable.media_type_selector_4 : R.drawable.media_type_selector_5;
			break;
		}
		
		return resId;		
	}
}
