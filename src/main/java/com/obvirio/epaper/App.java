/*
 * Android Application subclass that, on creation, builds an InitAppParams from the application
 * context and then queues a client-open statistics report. Afterwards it forwards toast and
 * error-result handling to that InitAppParams. It also holds a raw list that other code can share
 * through getItems and setItems.
 */
package com.obvirio.epaper;

import android.app.Application;
import android.content.Context;

import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.util.MagStatReportManager;

import java.util.List;

/**
 * Application entry point. initParams is only set in onCreate, so handleMessageByToast and
 * handleExceptionResult must not be called before onCreate.
 */
public class App extends Application {
	public static final String CACHE_ONLINE_NEWS_TAB = "online_news_tab.xml";
	public static final String CACHE_ONLINE_NEWS_TITLE_PREFIX = "online_news_title_";
	public static final String CACHE_STAND_RECOMMEND = "onlinepaper.xml";
	public static final String CACHE_STAND_CATEGORY = "more.xml";
	public static final String CACHE_STAND_TAB = "subscribe.xml";
	public static final String CACHE_STAND_ORDER = "orders.xml";
	public Context mContext;
	private List items;
	private InitAppParams initParams;

	public List getItems() {
		return items;
	}

	public void setItems(List items) {
		this.items = items;
	}

	public void handleMessageByToast(int msgType){
		initParams.handleMessageByToast(msgType);
	}
	
	public void handleExceptionResult(AsyncTaskResult atr){
		initParams.handleExceptionResult(atr);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mContext = getApplicationContext();
		
		// Built before reportClientOpen, so the one-time start-up inside InitAppParams runs before
		// the statistics report is queued.
		initParams = new InitAppParams(mContext);
		
		reportClientOpen();
	}

	// 打开客户端统计
	private void reportClientOpen() {
		MagStatReportManager statManager = new MagStatReportManager(mContext);
		Cache cache = new Cache();
		// The report's identifier is the current time in milliseconds written as a decimal string,
		// so a new value is taken at each launch.
		cache.setUuid(System.currentTimeMillis() + "");
		statManager.addReportTask(cache, 0, 1);
	}
}
