/*
 * Offers a brightness seek bar in a full-width popup that opens at the bottom of the parent's
 * window. The caller's seek bar listener receives every change, so applying the brightness is left
 * to that listener. The menu key dismisses the popup while shown, and a repeat show call while it
 * is visible is ignored.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.obvirio.epaper.market.R;

public class ScreenBrightnessView extends PopupWindow {
	private View custom_menu;

	private View mParent;

	public ScreenBrightnessView(Context context, View parent,
			SeekBar.OnSeekBarChangeListener listener) {
		super(context);
		this.mParent = parent;
		LayoutInflater inflater = LayoutInflater.from(context);
		custom_menu = inflater.inflate(R.layout.screen_brightness_setting, null);
		custom_menu.setFocusableInTouchMode(true);
		custom_menu.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consumes only the menu key, and only while the popup is shown.
				if (keyCode == KeyEvent.KEYCODE_MENU && isShowing()) {
					dismiss();
					return true;
				}
				return false;
			}

		});

		SeekBar seekBar = (SeekBar) custom_menu
				.findViewById(R.id.brightness_seek_bar);
		// With a null listener the seek bar still moves, but nothing reacts to it.
		if (listener != null)
			seekBar.setOnSeekBarChangeListener(listener);

		this.setContentView(custom_menu);

		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.transparent));
		// 可以点击
		this.setFocusable(true);
		// 设置动画
		this.setAnimationStyle(R.style.PopupAnimation);
		// update
		this.update();
	}

	public void showBrightnessSettingView() {
		if (this != null) {
			if (!this.isShowing()) {
				this.showAtLocation(mParent, Gravity.BOTTOM, 0, 0);
			}
		}

	}
}
