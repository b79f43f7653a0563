/*
 * Builds a full-width popup that lists entries from a MagReaderContentAdapter and passes item taps
 * to the caller's listener. The constructor inflates the layout and wires up the list. The adapter
 * is supplied afterwards through setMagContentAdapter, and showMagContentView places the popup at
 * the top of the parent's window. Pressing the menu key while it is shown dismisses it.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obvirio.epaper.activities.adapter.MagReaderContentAdapter;
import com.obvirio.epaper.market.R;

public class MagContentView extends PopupWindow {

	private ListView listView;
	private View custom_content;
	private View mParent;

	public MagContentView(Context context, View parent,
			AdapterView.OnItemClickListener onItemClickListener) {
		super(context);
		this.mParent = parent;
		LayoutInflater inflater = LayoutInflater.from(context);
		custom_content = inflater.inflate(R.layout.z_mag_content, null);
		// Lets the inflated root take focus in touch mode, so the key listener below can receive
		// the menu key.
		custom_content.setFocusableInTouchMode(true);
		custom_content.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the menu key, and only while the popup is showing, is consumed; every other
				// key returns false and passes on.
				if (keyCode == KeyEvent.KEYCODE_MENU && isShowing()) {
					dismiss();
					return true;
				}
				return false;
			}

		});

		listView = (ListView) custom_content
				.findViewById(R.id.mag_content_list_view);
		listView.setOnItemClickListener(onItemClickListener);

		this.setContentView(custom_content);

		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.transparent));
		// A focusable popup takes key input, which the menu-key listener depends on.
		this.setFocusable(true);
		// update
		this.update();

	}

	public MagReaderContentAdapter getMagContentAdapter() {
		// The cast holds for adapters set through setMagContentAdapter, which only accepts this
		// type.
		return listView == null ? null : (MagReaderContentAdapter) listView
				.getAdapter();
	}

	public void setMagContentAdapter(MagReaderContentAdapter adapter) {
		if (listView != null)
			listView.setAdapter(adapter);
	}

	public void showMagContentView(int x, int y) {
		if (this != null) {
			// A second call while already showing does nothing; x and y offset the popup from the
			// top of the parent's window.
			if (!this.isShowing()) {
				this.showAtLocation(mParent, Gravity.TOP, x, y);
			}
		}

	}
}
