/*
 * Shows the bundled help page from assets/help/help.htm full screen in a WebView, with zoom and
 * JavaScript turned off.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obvirio.epaper.market.R;

public class SubHelpActivity extends Activity {
	private void initUI() {
		// The window feature and flags are set before setContentView, because Android rejects
		// requestWindowFeature once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.sub_help);
		WebView webView = (WebView) findViewById(R.id.webview_help);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(false);
		webSettings.setJavaScriptEnabled(false);
		webView.loadUrl("file:///android_asset/help/help.htm");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}
}
