/*
 * Shows the subscribed-paper home screen: a nav bar of tabs whose selected page is embedded in a
 * container below it. On creation a LoadStandTabTask shows a progress dialog and renders the tabs
 * from the cached XML file if one exists. It then starts a CacheXmlAsynTask for the server copy,
 * whose outcome arrives in handleResult. renderSubscribeEntryCategory fills viewList and viewMap,
 * tags each nav view with its href and opens the first tab. Tab taps go through navMoveListener
 * and checkView to updateView, which swaps the embedded activity's window into mStandContainer.
 */
package com.obvirio.epaper.activities;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.obvirio.epaper.App;
import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.InitAppParams;
import com.obvirio.epaper.activities.adapter.NavBaseAdapter;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.CacheXmlAsynTask;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.util.PaperSharePreference;
import com.obvirio.epaper.widget.NavView;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.ParserException;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * 已订阅电子报列表
 * 
 */
public class ViewSubscribeHomeActivity extends ActivityGroup implements IAsyncTaskHandler {
	private ConfigureManager cfgMgr;
	private NavView mStandNavbar;
	private ViewGroup mStandContainer;
	private LocalActivityManager mActivityManager;
	private PaperSharePreference prefs;
	/**
	 * Static, so it is shared by every instance: a newer refresh cancels one still running from an
	 * earlier instance, and cancel(false) does not interrupt a download already in progress.
	 */
	private static CacheXmlAsynTask LAST_TASK;
	/**
	 * Created and shown by the LoadStandTabTask constructor, then dismissed by onPostExecute when
	 * a cached page exists, or otherwise by handleResult.
	 */
	private ProgressDialog mProgressDialog;
	// 保存点击事件的标签对象
	private HashMap viewMap;

	/**
	 * Tab labels in display order; it stays null until the first render, which makes handleResult
	 * render even when lastModify has not changed.
	 */
	private List viewList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}

	private void initUI() {
		setContentView(R.layout.view_subscribe);
		cfgMgr = new ConfigureManager(this);
		prefs = new PaperSharePreference(this);
		mStandNavbar = (NavView) findViewById(R.id.stand_nav_bar);
		mStandNavbar.setSliderBgDown();
		mStandContainer = (ViewGroup) findViewById(R.id.stand_container);
		mActivityManager = getLocalActivityManager();
		loadStandTab();
	}

	private void loadStandTab(){
		StringBuilder sb = new StringBuilder();
		sb.append("http://paper-server.example/ossnaif").append("/naif/na.do");
		Log.debug("subscrible paper url = " + sb);
		new LoadStandTabTask(this.getParent()).execute(sb.toString());
	}
	
	/**
	 * This class use to load subscribe paper data.
	 */
	class LoadStandTabTask extends AsyncTask<String, Void, XmlPage> {
		private String url;
		
		public LoadStandTabTask(Context context) {
			// The dialog is shown as soon as the task is constructed; the empty cancel listener
			// means cancelling only hides it, and both tasks keep running.
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});
			mProgressDialog.setCancelable(true);
			mProgressDialog.setMessage(getResources().getString(R.string.loading));
			mProgressDialog.show();
		}

		@Override
		protected XmlPage doInBackground(String... params) {
			XmlPage xml = null;
			url = params[0];
			StringBuilder entryLocalPath = new StringBuilder();
			// Reads the same cache name, App.CACHE_STAND_TAB, that the CacheXmlAsynTask in
			// onPostExecute is given.
			entryLocalPath.append(getCacheDir().getAbsolutePath()).append(File.separator).append(App.CACHE_STAND_TAB);
			if(FileUtil.isExist(entryLocalPath.toString())){
				InputStream is = null;
				try {
					is = new FileInputStream(entryLocalPath.toString());
					PageTypeXmlParser parser = new PageTypeXmlParser();
					// A missing file or parse failure leaves xml null, so onPostExecute skips the
					// cached render and relies on the network result.
					xml = (XmlPage) parser.parse(is);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (ParserException e) {
					e.printStackTrace();
				} finally{
					if(is != null){
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				Log.i("-------------subscribe.xml exist------------");
			}
			return xml;
		}
		
		@Override
		protected void onPostExecute(XmlPage result) {
			if(isFinishing()) {
				Log.w(getClass().getName() + " is finishing.");
				return;
			}
			if(result != null){
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				renderSubscribeEntryCategory(result);
			}
			
			// The network refresh starts whether or not the cache was found, so cached tabs appear
			// first and may be redrawn later.
			if (LAST_TASK != null
					&& LAST_TASK.getStatus() == AsyncTask.Status.RUNNING) {
				LAST_TASK.cancel(false);
			}
			CacheXmlAsynTask task = new CacheXmlAsynTask(
					ViewSubscribeHomeActivity.this,
					ViewSubscribeHomeActivity.this, App.CACHE_STAND_TAB, true);
			task.execute(url);
			LAST_TASK = task;
		}
	}
	
	/**
	 * 渲染xml数据
	 */
	private void renderSubscribeEntryCategory(XmlPage xml){
		if (xml == null) {
			Log.w("Failure when load subscribe entry category");
			return;
		}
		String lastModify = xml.getLastModify();
		Log.v("---------lastModify="+lastModify+"-----------");
		// The value is stored before the template is checked, so even an unsupported page updates
		// what handleResult compares against.
		prefs.setStandTabLastModify(lastModify);
		List elements = xml.getElements();
		// Only a page holding exactly one element that is a nav block is accepted.
		if (elements == null || elements.isEmpty() || elements.size() != 1) {
			Log
					.w("The subscribe entry category xml template is not supported");
			return;
		}
		XmlBlock blk = (XmlBlock) elements.get(0);
		int blockType = blk.getBlockType();
		if (blockType != XmlBlock.BLOCK_TYPE_NAV) {
			Log
					.w("The subscribe entry category xml template is not supported");
			return;
		}
		// The loop runs to getNum(), not to the size of subElements, so getNum() must not exceed
		// that size.
		int itemCount = blk.getNum();
		List subElements = blk.getElements();
		List viewNames = new ArrayList();
		HashMap viewMap = new HashMap();
		for (int i = 0; i < itemCount; i++) {
			XmlItem item = (XmlItem) subElements.get(i);
			String text = fetchTextValue(item);
			viewNames.add(text);
			String href = item.getHref();
			// Example: "a.do" becomes "a.do?type=1", while "a.do?x=2" becomes "a.do?x=2&type=1".
			if (href.indexOf("?") >= 0){
				href = href + "&type=" + "1";
			}else{
				href = href + "?type=" + "1";
			}
			// Keyed by label: two items with the same label keep only the later href, and both of
			// their tabs get it as a tag.
			viewMap.put(text, href);
		}
		this.viewMap = viewMap;
		this.viewList = viewNames;
		NavBaseAdapter adapter = new NavBaseAdapter(this, viewNames);
		mStandNavbar.setAdapter(adapter);
		int navCount = adapter.getCount();
		// 将当前点击事件和其执行的事件进行绑定
		View[] view = mStandNavbar.getNavView();
		for(int i=0;i<navCount;i++){
			// The same listener is set once per tab; moveStart reads back the href stored in each
			// view's tag.
			mStandNavbar.setMl(navMoveListener);
			if(view!=null){
				view[i].setTag(viewMap.get(viewNames.get(i)));
			}
		}
		String url = null;
		if(view!=null){
			// The first tab opens automatically with disable set to false, unlike taps, which pass
			// true.
			url = (String) view[0].getTag();
		}
		if(!TextUtils.isEmpty(url)){
			Bundle bd = new Bundle();
			bd.putString("url", url);
			bd.putBoolean("disable", false);
			bd.putString("cache", App.CACHE_STAND_RECOMMEND);
			updateView(ViewOnlinePaperActivity.class,bd);
		}
	}
	
	/**
	 * Returns the item's first child text only when that child is an XmlText; otherwise it returns
	 * "", which still becomes a label and a map key.
	 */
	private String fetchTextValue(XmlItem item) {
		if (item == null) {
			Log.w("Fetch the text value error");
			return "";
		}
		List subElements = item.getElements();
		if (subElements == null || subElements.size() <= 0) {
			Log.w("Fetch the text value error");
			return "";
		}
		XmlObject jo = (XmlObject) subElements.get(0);
		if (!(jo instanceof XmlText)) {
			Log.w("Fetch the text value error");
			return "";
		}
		XmlText text = (XmlText) jo;
		String textStr = text.getText();
		if (textStr == null) {
			Log.w("Fetch the text value error");
			return "";
		}
		return textStr;
	}
	
	/**
	 * Receives the outcome of the network refresh. On success it redraws unless tabs are already
	 * shown and the stored lastModify equals the new page's. Failures are passed to InitAppParams.
	 */
	@SuppressWarnings("unchecked")
	public void handleResult(AsyncTaskResult result) {
		if (isFinishing()) {
			Log.w(getClass().getName() + " is finishing.");
			return;
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (result == null) {
			Log.w("unexpected async task result");
		} else if (result.isSuccess()) {
			Log.e("handle --------------------");
			XmlPage xml = (XmlPage) result.getXmlObject();
			if (xml == null) {
				Log.w("unexpection XmlPage is null");
				return;
			}
			// An unchanged lastModify means the tabs already shown are current, so nothing is redrawn.
			if(viewList!=null&&prefs.getStandTabLastModify()!=null&&prefs.getStandTabLastModify().equals(xml.getLastModify())){ // 没有更新的数据
				Log.i("subscribe home stand tab don't need render");
				return;
			}
			mStandNavbar.refreshNavView();
			renderSubscribeEntryCategory(xml);
		} else {
			if (!isFinishing()) {
				InitAppParams init = new InitAppParams(getApplicationContext());
				init.handleExceptionResult(result);
			}
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * removeAllActivities destroys the tab activities embedded through updateView.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (mStandContainer != null)
			mStandContainer.destroyDrawingCache();
		if (mActivityManager != null)
			mActivityManager.removeAllActivities();
	}
	
	/**
	 * The embedded activity's id is the class's simple name, so the recommend and subscribed tabs
	 * share one id for ViewOnlinePaperActivity. The container is emptied before the new window's
	 * decor view is added.
	 */
	protected void updateView(Class tabActivity, Bundle bd) {
		Intent intent = new Intent(this, tabActivity);
		intent.putExtras(bd);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window window = mActivityManager.startActivity(tabActivity
				.getSimpleName(), intent);
		mStandContainer.removeAllViews();
		mStandContainer.addView(window.getDecorView());
	}
	
	private NavView.MoveListener navMoveListener = new NavView.MoveListener() {
		
		@Override
		public void moveStart(View v) {
			// The tag holds the href set in renderSubscribeEntryCategory; a view without one is
			// ignored.
			String url = (String) v.getTag();
			if(!TextUtils.isEmpty(url) ){
				int index = checkView(url);
				Bundle bd = new Bundle();
				bd.putString("url", url);
				bd.putBoolean("disable", true);
				// Index 1 gets no cache key; 0 and 2 choose between the recommend and order caches
				// for ViewOnlinePaperActivity.
				if(index ==0)
					bd.putString("cache",App.CACHE_STAND_RECOMMEND);
				else if (index==2)
					bd.putString("cache", App.CACHE_STAND_ORDER);
				bd.putInt("from", index);
				if(index==0||index==2)
					updateView(ViewOnlinePaperActivity.class,bd);
				else if(index==1)
					updateView(SubMorePaperActivity.class,bd);
			}
			
		}
		
		@Override
		public void moveEnd(View v) {
			
			
		}
	};
	
	/**
	 * Maps an href to a tab code: 0 for recommend, 1 for more, 2 for subscribed. With two tabs,
	 * the first gives 0 and the second gives 2. With three tabs, the label decides. For example,
	 * if the labels are unknown and the href is on the third tab, the result is position 2.
	 */
	final int checkView(String url) {
		if (viewList.size() == 2) {
			for (int i = 0; i < viewList.size(); i++) {
				if (url.equals(viewMap.get(viewList.get(i)))) {
					if(i == 1) return 2;
					return 0;
				}
			}
		}
		if (viewList.size() == 3) {
			for (int i = 0; i < viewList.size(); i++) {
				if (url.equals(viewMap.get(viewList.get(i)))) {
					// The three labels compared here take priority over position; an unmatched
					// label falls through to the positional loop below.
					if(((String)viewList.get(i)).equals("推荐")) return 0;
					if(((String)viewList.get(i)).equals("已订阅")) return 2;
					if(((String)viewList.get(i)).equals("更多")) return 1;
				}
			}
			for (int i = 0; i < viewList.size(); i++) {
				if (url.equals(viewMap.get(viewList.get(i)))) {
					return i;
				}
			}
			return 0;
		}
		// Any other tab count, or an href not found with two tabs, gives 0.
		return 0;
	}
}
