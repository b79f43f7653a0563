/*
 * Shows an HTML page read from a file in a full-width popup holding a WebView. Callers construct
 * it with the parent view, call setWebViewData with a file path to load the page, and then call
 * showMagReaderView to open it at the top-left of the parent's window. The menu key dismisses it
 * while shown.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.market.R;

public class MagReaderView extends PopupWindow {

	private WebView mWebView;

	private View custom_menu;
	private View mParent;

	public MagReaderView(Context context, View parent) {
		super(context);
		mParent = parent;
		LayoutInflater inflater = LayoutInflater.from(context);
		custom_menu = inflater.inflate(R.layout.z_sub_xeb_webview, null);
		// Lets the inflated root take focus in touch mode so the key listener below receives the
		// menu key.
		custom_menu.setFocusableInTouchMode(true);
		custom_menu.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU && isShowing()) {
					dismiss();
					return true;
				}
				return false;
			}

		});

		mWebView = (WebView) custom_menu.findViewById(R.id.sub_xeb_webview);

		this.setContentView(custom_menu);

		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.transparent));
		this.setFocusable(true);
		this.setAnimationStyle(R.style.PopupAnimation);
		// update
		this.update();
	}

	/**
	 * The settings are reapplied on every call before loading, and the whole file text is handed
	 * to the WebView as HTML.
	 */
	public void setWebViewData(String filePath) {
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSupportZoom(false);

		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setTextSize(WebSettings.TextSize.LARGER);

		String content = FileUtil.readTxtFile(filePath.toString());
		// With a null base URL, relative links and images in the page have no file location to
		// resolve against.
		mWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
	}

	public void showMagReaderView() {
		if (this != null) {
			if (!this.isShowing()) {
				// A second call while already showing does nothing.
				this.showAtLocation(mParent, Gravity.TOP, 0, 0);
			}
		}

	}
}
