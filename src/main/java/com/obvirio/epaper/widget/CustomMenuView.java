/*
 * Builds a popup menu from the custom_menu layout that fills the width, sends taps on its five
 * items to one click listener given by the caller, and closes itself on the menu key. setMenuEvent
 * shows it at the bottom of the parent view given at construction.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.obvirio.epaper.market.R;

public class CustomMenuView extends PopupWindow {

	private View custom_menu;
	private View mParent;

	public CustomMenuView(Context context, View parent, android.view.View.OnClickListener mOnClickListener) {
		super(context);
		mParent=parent;
		LayoutInflater inflater = LayoutInflater.from(context);
		custom_menu = inflater.inflate(R.layout.custom_menu, null);
		// Lets the content view take focus in touch mode so its key listener sees the menu key;
		// with setFocusable below, the popup gets the key press that closes it.
		custom_menu.setFocusableInTouchMode(true);
		custom_menu.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				if ((keyCode == KeyEvent.KEYCODE_MENU) && isShowing()) {
					dismiss();
					flag = true;
				}
				return flag;
			}
		});
		
		if(mOnClickListener != null) {
			custom_menu.findViewById(R.id.menu_font).setOnClickListener(mOnClickListener);
			custom_menu.findViewById(R.id.menu_forward).setOnClickListener(mOnClickListener);
			custom_menu.findViewById(R.id.menu_bookmark).setOnClickListener(mOnClickListener);
			custom_menu.findViewById(R.id.menu_help).setOnClickListener(mOnClickListener);
			custom_menu.findViewById(R.id.menu_back).setOnClickListener(mOnClickListener);
		}
		
		setContentView(custom_menu);
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparent));
		setFocusable(true);
		setAnimationStyle(R.style.PopupAnimation);
		update();
	}
	
	public void setMenuEvent() {
		// Skips the call while the popup is already showing, so repeated presses do not show it
		// twice.
		if ((this != null) && !isShowing()) {
			showAtLocation(mParent, Gravity.BOTTOM, 0, 0);
		}
	}
}
