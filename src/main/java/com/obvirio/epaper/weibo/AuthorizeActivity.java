/*
 * Runs the Weibo sign-in inside a WebView and checks every URL the view moves to. The first URL
 * under the redirect address is taken apart for its token, the token is stored through
 * WeiboManager, and then the screen closes.
 */
package com.obvirio.epaper.weibo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;

/**
 * Signs in to Weibo: shows the service's sign-in page, and when the page sends the browser to
 * REDIRECT_URI with a token in the fragment, stores the session and finishes with RESULT_OK.
 * Started for result with the extra "type" (1, Sina Weibo).
 */
public class AuthorizeActivity extends Activity {

	static final String AUTHORIZE_URL = "http://share.example/weibo/authorize";
	static final String REDIRECT_URI = "http://share.example/weibo/callback";

	private int mType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorize);
		mType = getIntent().getIntExtra("type", 1);
		// Set first, so that leaving with back, or a redirect that carries no token, reports
		// cancel to the caller.
		setResult(RESULT_CANCELED);

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleRedirect(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Also catches redirects that shouldOverrideUrlLoading did not see; stopping the
				// load keeps the callback page from being fetched.
				if (handleRedirect(url)) {
					view.stopLoading();
				}
			}
		});
		webView.loadUrl(AUTHORIZE_URL + "?redirect_uri=" + Uri.encode(REDIRECT_URI));
	}

	/** True when url is the redirect, which ends this screen. */
	private boolean handleRedirect(String url) {
		if (url == null || !url.startsWith(REDIRECT_URI)) {
			return false;
		}
		// Both callbacks can report the same redirect, so once finish has run, a second call only
		// returns true and stores nothing again.
		if (isFinishing()) {
			return true;
		}
		String fragment = Uri.parse(url).getFragment();
		// Prefixing '?' makes the fragment parse as a query: '#access_token=abc&expires_in=3600'
		// gives the token 'abc' and the value 3600.
		Uri values = Uri.parse("?" + (fragment == null ? "" : fragment));
		String token = values.getQueryParameter("access_token");
		if (!TextUtils.isEmpty(token)) {
			long expiresIn = 0;
			try {
				// A missing expires_in reaches parseLong as null and throws as well, which leaves
				// 0, so the stored session is already expired.
				expiresIn = Long.parseLong(values.getQueryParameter("expires_in"));
			} catch (NumberFormatException e) {
				Log.w("Weibo sign-in gave no expiry");
			}
			new WeiboManager(this).saveSession(mType, token, expiresIn);
			setResult(RESULT_OK);
		}
		finish();
		return true;
	}
}
