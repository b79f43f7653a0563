/*
 * Shows online news articles one per page in a swipeable pager, using the item list held by the
 * App object and a starting index from the launching intent. Selecting a page or opening the
 * screen runs loadNewsContent, whose task marks the current page as loading and then renders the
 * URL in that page's WebView. handleResult is the IAsyncTaskHandler callback, which renders a
 * cached file path from the cache directory into the current page. Links tagged with x_type open
 * either a sub-paper screen or the media Player instead of loading in place. A menu item shows a
 * brightness slider, and a delayed handler message hides it after three seconds.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvirio.epaper.App;
import com.obvirio.epaper.activities.adapter.OnlineNewsPagerAdapter;
import com.obvirio.epaper.cache.OnlineNewsInfo;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.CacheXmlAsynTask;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.widget.ScreenBrightnessView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OnlineNewsReaderActivity extends Activity implements IAsyncTaskHandler{
	
	private static final String NEW_URL = "http://news.example/ossnaif/naif/p.do?pid=";
	
	private ViewPager mNewsContentViewPager;
	
	private List mListPagerViews;
	
	ScreenBrightnessView mScreenBrightnessView;
	
	WindowManager.LayoutParams lp;
	
	String host;
	
	/**
	 * Message 1 is the auto-hide signal for the brightness view; it is posted with a 3000 ms delay
	 * and cancelled while the slider moves.
	 */
	Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			if (msg.what == 1) {
				if (null != mScreenBrightnessView && mScreenBrightnessView.isShowing()) {
					
					mScreenBrightnessView.dismiss();
				}
			}
		}
		
	};
	
	/**
	 * Returns everything after the last '=', e.g. "p.do?pid=42" gives "42"; with no '=' the index
	 * is -1 + 1 = 0, so the whole URL is returned.
	 */
	final String getPidFromUrl(String url){
		return TextUtils.isEmpty(url) ? null : url.substring(url.lastIndexOf("=") + 1);
	}
	

	private class NewsReaderPagerChangeListener implements ViewPager.OnPageChangeListener {
		
		private List items;
		
		public NewsReaderPagerChangeListener (List items) {
			
			this.items = items;
		}
		
		public void onPageScrollStateChanged(int state) {
		}
		
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		
		/**
		 * Each page change loads its article, so pages are filled lazily rather than all at once.
		 */
		public void onPageSelected(int position) {
			
			String url = ((OnlineNewsInfo)items.get(position)).getUrl();
			loadNewsContent(url);
		}
	}

	/**
	 * Builds one inflated WebView page per item, so pager index and item index match. The position
	 * must be a valid index into items, because items.get(position) is called directly.
	 */
	private void initNewsReaderViewPager(List items, int position) {
		
		if (null == items) {
			Log.w("unexception news reader items");
			return;
		}
		
		mListPagerViews.clear();
		mNewsContentViewPager.removeAllViews();

		for (int i = 0; i < items.size(); i++) {
			
			View view = LayoutInflater.from(this).inflate(R.layout.sub_xeb_webview, null);
			mListPagerViews.add(view);
		}
		
		mNewsContentViewPager.setOnPageChangeListener(new NewsReaderPagerChangeListener(items));
		
		mNewsContentViewPager.setAdapter(new OnlineNewsPagerAdapter(mListPagerViews));
		
		// The current item is set before loading because LoadNewsContentTask picks its target view
		// from getCurrentItem(); loading first would show the spinner on page 0.
		mNewsContentViewPager.setCurrentItem(position);
		
		Log.i("items size = " + items.size() + ", position = " + position);
		
		loadNewsContent(((OnlineNewsInfo)items.get(position)).getUrl());
	}
	
	private void initUI(){
		setContentView(R.layout.view_online_news_reader);
		
		lp = getWindow().getAttributes();
		
		mNewsContentViewPager = (ViewPager) findViewById(R.id.online_news_reader_view_pager);
		
		mScreenBrightnessView = new ScreenBrightnessView(OnlineNewsReaderActivity.this, mNewsContentViewPager, mBrightnessOnSeekBarChangeListener);
		
		mListPagerViews = new ArrayList();
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			
			// getInt returns 0 when the key is missing, so the reader then opens at the first
			// item.
			int position = extras.getInt("position");
			
			initNewsReaderViewPager(((App)getApplication()).getItems(), position);
		}else{
			
			ToastUtil.ToastLong(this, R.string.load_news_fail);
			finish();
		}
		
	}
	
	private class LoadNewsContentTask extends AsyncTask<String, Void, String> {
		
		private String cacheFileName;
		
		private String url;
		
		private View view;
		
		/**
		 * Runs on the calling (UI) thread, so the loading state is shown on the current page
		 * before the background step starts.
		 */
		public LoadNewsContentTask () {
			
			int position = mNewsContentViewPager.getCurrentItem();
			view = (View) mListPagerViews.get(position);
			
			if (null != view) {
				
				setWebViewLoading(view);
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			url = params[0];
			cacheFileName = params[1];
			
			return "OK";
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			if (TextUtils.isEmpty(result)) {

				Log.d("---------refresh = " + cacheFileName);
				Log.d("url = " + url);
				
				new CacheXmlAsynTask(OnlineNewsReaderActivity.this, OnlineNewsReaderActivity.this, cacheFileName, false).execute(url);
			}else {
				
				renderWebView(view, url);
			}
		}
	}
	
	private void loadNewsContent(String url){
			
		if (TextUtils.isEmpty(url)) {
			
			Log.w("unexpection url load news content");
		}else{
			
			int pos = (url.lastIndexOf(File.separator) + 1);
			final String cacheFileName = url.substring(pos);
			
			host = url.substring(0, pos);
			
			Log.d("load news contetn cacheFileName = " + cacheFileName + ", url = " + url + ", host = " + host);
			
			new LoadNewsContentTask().execute(url, cacheFileName);
		}
	}
	
	/**
	 * Without a connection the page goes straight to the failure state and the WebView is left
	 * untouched.
	 */
	private void renderWebView(final View view, String url) {
		
		if (!Common.isNetworkConnected(OnlineNewsReaderActivity.this)) {
			
			setWebViewLoadResult(view, false);
		}else{
			
			setWebViewLoading(view);
			
			WebView mWebView = (WebView) view.findViewById(R.id.sub_xeb_webview);
			
			mWebView.loadUrl(url);
	
			mWebView.setWebViewClient(new WebViewClient(){
				
				@Override
				public void onReceivedError(WebView webView, int errorCode,String description, String failingUrl) {
					
					super.onReceivedError(webView, errorCode, description, failingUrl);
					
					Log.d("onReceivedError errorCode = " + errorCode + ", description = " + description);
					
					setWebViewLoadResult(view, false);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					Log.d("------shouldOverrideUrlLoading url = " + url);
					
					boolean handled = false;
					
					if (url.contains("x_type=na")) {
					
						Log.e("jump to sub paper info");
						
						Intent intent = new Intent (OnlineNewsReaderActivity.this, SubPaperInfoActivity.class);
						
						Bundle bundle = new Bundle();
						
						handled = true;
						
						// The sub-paper screen gets the rewritten URL plus the pid from the
						// original link.
						bundle.putString("url", transOldUrlToNew(url));
						
						bundle.putString("pid", getPidFromUrl(url));
						
						intent.putExtras(bundle);
						
						startActivity(intent);
					}
					else if (url.contains("x_type=audio-mp3") || url.contains("x_type=video-3gp")) {
						
						Bundle bundle = new Bundle();
						bundle.putString("url", url);
						Intent intent = new Intent(Intent.ACTION_VIEW);  
						intent.putExtras(bundle);
						intent.setClass(OnlineNewsReaderActivity.this, Player.class);
						
						startActivity(intent);
						
						handled = true;
					}
					
					if (!handled) {
						
						view.loadUrl(url);
					}
					
					return true;
				}
				
			});
			
			mWebView.setWebChromeClient(new WebChromeClient() {
				
				@Override
				public void onProgressChanged(WebView webView, int newProgress) {
					
					super.onProgressChanged(webView, newProgress);
					
					Log.d("------onProgressChanged newProgress = " + newProgress);
					
					// Content is revealed once progress passes 50, before the page has fully
					// loaded.
					if (newProgress > 50) {
						
						setWebViewLoadResult(view, true);
					}
				}
			});
			
			WebSettings webSettings = mWebView.getSettings();
			
			webSettings.setSupportZoom(false);
			
			// A cached copy is used whenever one exists, and the network only when there is none.
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			
			webSettings.setDefaultTextEncodingName("UTF-8");
			
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			
			webSettings.setTextSize(WebSettings.TextSize.LARGER);
		}
	}
	
	/**
	 * true hides the progress panel and shows the web layout; false keeps the panel, shows the
	 * failure text and hides the spinner with INVISIBLE, so the panel keeps its size.
	 */
	final void setWebViewLoadResult(View view, boolean result) {
		if (result) {
			View progressBar = view.findViewById(R.id.progress_ll);
			View webView = view.findViewById(R.id.webview_layout);
			progressBar.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		} else {
			View progressBar = view.findViewById(R.id.progress_ll);
			View webView = view.findViewById(R.id.webview_layout);
			progressBar.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			
			TextView loadingProgressText = (TextView) view.findViewById(R.id.loading_progress_text);
			loadingProgressText.setText(R.string.load_news_fail);
			ProgressBar loadingProgressBar = (ProgressBar) view.findViewById(R.id.loading_progress_bar);
			loadingProgressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Resets a page to its loading state; it is also used to reset a page that was marked as
	 * failed before.
	 */
	private void setWebViewLoading(View view) {
		
		if (null != view) {
			View progressBar = view.findViewById(R.id.progress_ll);
			View webView = view.findViewById(R.id.webview_layout);
			
			ProgressBar loadingProgressBar = (ProgressBar) view.findViewById(R.id.loading_progress_bar);
			loadingProgressBar.setVisibility(View.VISIBLE);
			
			progressBar.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			
			TextView loadingProgressText = (TextView)view.findViewById(R.id.loading_progress_text);
			loadingProgressText.setText(R.string.loading);
		}
	}
	
	/**
	 * Builds NEW_URL + pid + "&pt=1", e.g. pid "42" gives "...p.do?pid=42&pt=1"; an empty url
	 * gives null. getPidFromUrl handles the empty case before this check.
	 */
	final String transOldUrlToNew(String url){
		StringBuilder builder = new StringBuilder();
		String pid = getPidFromUrl(url);
		return TextUtils.isEmpty(url) ? null : builder.append(NEW_URL).append(pid).append("&pt=1").toString();
	}
	

	public void handleResult(AsyncTaskResult result) {
		
		Log.e("handleResult --------------------");
		// The result can arrive after the activity has started finishing, so the views are not
		// touched then.
		if (isFinishing()) {
			
			Log.w(getClass().getName() + " is finishing.");
			return;
		}
		int position = mNewsContentViewPager.getCurrentItem();
		View view = (View) mListPagerViews.get(position);
		
		if (null == view) {
			
			Log.w("Unexception get view from view list");
			return;
		}
		
		if (null == result) {
			
			Log.w("unexpected async task result");
			return;
		}
		
		Log.e("reader news info --------------------" + result.getInfo());
		
		if (result.isSuccess()) {
			
			String info = result.getInfo();
			// On success the info is a file name inside the app cache directory, and that absolute
			// path is loaded into the current page.
			String path = getCacheDir().getAbsolutePath() + File.separator + info;
			
			renderWebView(view, path);
		}else{
			
			setWebViewLoadResult(view, false);
		}
				
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.view_reader, menu);
	    return true;
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		if (R.id.menu_item_screen_brightness == item.getItemId()) {
			
			mScreenBrightnessView.showBrightnessSettingView();
			
			// Schedules auto-hide so the slider disappears if the user never touches it.
			handler.sendEmptyMessageDelayed(1, 3000);
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	private SeekBar.OnSeekBarChangeListener mBrightnessOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
			// Re-arms the three-second auto-hide once the user lets go of the slider.
			handler.sendEmptyMessageDelayed(1, 3000);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			// Cancels any pending hide so the slider stays visible while it is being dragged.
			handler.removeMessages(1);
			
			// Clamps to at least 3 so the screen never goes fully dark: 255 maps to 1.0 and 0 maps
			// to 3/255, about 0.012.
			progress = progress < 3 ? 3 : progress;
			
			lp.screenBrightness = progress/ 255.0f;
	        
			getWindow().setAttributes(lp);
		}
	};

}
