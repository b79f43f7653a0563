/*
 * Shows a grid of newspaper subcategories and opens the paper list of the one that is tapped.
 * onCreate builds the view and the icon table, then LoadMoreXml shows a progress dialog and parses
 * the cached category XML off the main thread. If the cache parses, the grid is drawn at once.
 * Unless the stored more-version equals the stand tab's last-modified value, a CacheXmlAsynTask
 * then fetches the URL again and reports to handleResult, which redraws the grid and records the
 * version.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obvirio.epaper.App;
import com.obvirio.epaper.InitAppParams;
import com.obvirio.epaper.activities.adapter.MorePaperGridAdapter;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.CacheXmlAsynTask;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.util.PaperSharePreference;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 更多报纸栏目.
 */
@Deprecated
public class SubMorePaperGridActivity extends Activity implements
		IAsyncTaskHandler {

	/** 更多报纸GridView **/
	private GridView mMorepaperGridView;

	/** 更多报纸点击监听器 **/
	private AdapterView.OnItemClickListener mMorePaperOnItemClickListener = new MorePaperItemClickListener(
			this);

	/**
	 * Created in LoadMoreXml's constructor, then dismissed by onPostExecute on a cache hit, by
	 * handleResult after a network load, or by onCancelled.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Holds the more-version and the stand tab's last-modified value that onPostExecute compares;
	 * it is set in initUI before the load starts.
	 */
	private PaperSharePreference prefs;
	
	/**
	 * Maps a category name to a drawable resource id; a name missing from it gets icon 0, the same
	 * value stored for 其他.
	 */
	private Map imgMap;

	/**
	 * <p>
	 * 跳转到更多子页面,即更多->子目录->各报纸列表,这个方法被{@link MorePaperItemClickListener}调用.
	 * </p>
	 * 
	 * @param item
	 */
	final void enterMoreNext(XmlItem item) {
		if (item != null) {
			// Example: an href ending in /sub/finance gives the cache name more_child_finance; an
			// href with no slash is used whole, because lastIndexOf returns -1.
			String href = item.getHref();
			// 取栏目地址最后一个/之后的部分作为缓存名
			String cache = "more_child_" + href.substring(href.lastIndexOf("/") + 1);
			Bundle exPassVariable = new Bundle();
			exPassVariable.putString("url", href);
			exPassVariable.putBoolean("disable", true);
			exPassVariable.putString("cache", cache);
			exPassVariable.putString("title", item.getTitle());
			Intent intent = new Intent(this, SubMoreOnlinePaperActivity.class);
			intent.putExtras(exPassVariable);
			this.startActivity(intent);
		}
	}

	/**
	 * <p>
	 * 加载更多报纸数据.
	 * </p>
	 * 
	 * @param url
	 */
	private void initData(String url) {
		// The dialog uses the parent activity as its context and is shown in the task's
		// constructor, before execute starts the background work.
		new LoadMoreXml(this.getParent(), true).execute(url);
	}

	/**
	 * <p>
	 * 页面基本信息初始化.
	 * </p>
	 */
	private void initUI() {
		this.setContentView(R.layout.sub_more_paper_grid);
		this.mMorepaperGridView = (GridView) findViewById(R.id.more_paper_grid);
		this.mMorepaperGridView.setOnItemClickListener(this.mMorePaperOnItemClickListener);
		this.prefs = new PaperSharePreference(this);
		imgMap = new HashMap();
		imgMap.put("综合", R.drawable.more_overall_selector);
		imgMap.put("地方", R.drawable.more_sub_place_selector);
		imgMap.put("财经", R.drawable.more_finance_selector);
		imgMap.put("娱体", R.drawable.more_entertainment_ports_selector);
		imgMap.put("科教", R.drawable.more_tec_edu_selector);
		imgMap.put("文卫", R.drawable.more_culture_health_selector);
		imgMap.put("其他", 0);
		// The extras must carry a url; the cache read does not use it, but it is handed on to the
		// network refresh.
		this.initData(this.getIntent().getExtras().getString("url"));
	}
	
	private void renderGridView(XmlPage result) {
		if (result != null) {
			List<?> blocks = result.getElements();
			if (blocks != null && !blocks.isEmpty() && blocks.size() > 0) {
				for (int i = 0; i < blocks.size(); i++) {
					XmlBlock block = (XmlBlock) blocks.get(i);
					// 10: 更多报纸子栏目块
					if (block.getBlockType() == XmlBlock.BLOCK_TYPE_SECOND_CATEGORY) {
						// Only the first getNum() elements are read, so num must not exceed the
						// size of the element list.
						int count = block.getNum();
						List<?> elements = block.getElements();
						List<XmlItem> xmlItems = new ArrayList<XmlItem>();
						List<Integer> imgids = new ArrayList<Integer>();
						for (int j = 0; j < count; j++) {
							XmlItem item = (XmlItem) elements.get(j);
							String name = ((XmlText)item.getElements().get(0)).getText();
							// Example: the text 财经 with num 12 becomes the title 财经(12); the icon
							// lookup below still uses the bare name.
							item.setTitle(new StringBuilder(
									name).append("(")
									.append(item.getNum())
									.append(")").toString());
							xmlItems.add(item);
							Integer img = (Integer)imgMap.get(name);
							if(img != null){
								imgids.add(img);
							}else{
								imgids.add(0);
							}
						}
						// Each matching block replaces the adapter, so when there are several such
						// blocks the last one is shown.
						MorePaperGridAdapter adapter = new MorePaperGridAdapter(
								this, xmlItems, imgids);
						this.mMorepaperGridView.setAdapter(adapter);
					}
				}
			} else {
				Log.w("The more subscribe category list xml template is not supported");
			}
		}
	}

	@Override
	public void handleResult(AsyncTaskResult asyncTaskResult) {
		// activity正在关闭时不再进行gui处理
		if (isFinishing()) {
			Log.w(this.getClass().getName() + " is finishing.");
			return;
		}
		// The dialog can still be showing here only when the cache was missing or failed to parse,
		// because onPostExecute dismisses it only on a cache hit.
		if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
			this.mProgressDialog.dismiss();
		}
		if (asyncTaskResult != null) {
			if (asyncTaskResult.isSuccess()) {
				Log.e("handle --------------------");
				XmlPage result = (XmlPage) asyncTaskResult.getXmlObject();
				this.renderGridView(result);
				// The version is recorded only after a successful network load, which lets the
				// next cache hit skip the refetch.
				this.prefs.setMoreVer(this.prefs.getStandTabLastModify());
			} else {
				if (!isFinishing()) {
					InitAppParams iap = new InitAppParams(getApplicationContext());
					iap.handleExceptionResult(asyncTaskResult);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initUI();
	}

	class LoadMoreXml extends AsyncTask<String, Void, XmlPage> {
		private String url;

		public LoadMoreXml(Context context, boolean progress) {
			if (progress) {
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setMessage(getResources().getString(
						R.string.loading));
				mProgressDialog.show();
			}
		}

		@Override
		protected XmlPage doInBackground(String... params) {
			XmlPage result = null;
			// url is stored before the cache check so that onPostExecute can pass it to the
			// network task even when there is no cache file.
			url = params[0];
			Log.d("more lastModify = " + prefs.getMoreVer() + ", prefs = "
					+ prefs.getStandTabLastModify());
			// 缓存文件不存在时返回null，由onPostExecute重新下载
			String fileName = SubMorePaperGridActivity.this.getCacheDir()
					.getAbsolutePath()
					+ File.separator + App.CACHE_STAND_CATEGORY;
			if(!FileUtil.isExist(fileName)){
				return result;
			}
			InputStream in = null;
			try {
				in = new FileInputStream(fileName);
				result = (XmlPage) new PageTypeXmlParser().parse(in);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.w("load more paper from cache exception. " + e);
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				Log.w("load more paper from network exception. " + e);
				return null;
			} finally {
				try {
					if (in != null) {
						in.close();// 关闭时的异常可忽略
					}
				} catch (Exception e2) {
				}
			}
			// A parsed page that is not a response counts as a miss, so onPostExecute refetches.
			if (result == null || !result.isResponse()) {
				Log.w("Parser the xml failure when execute the load interactive list task");
				return null;
			}
			Log.d("more cache file exist");
			return result;

		}

		@Override
		protected void onCancelled() {
			// A cancelled load dismisses the dialog and closes the screen instead of leaving an
			// empty grid.
			mProgressDialog.dismiss();
			SubMorePaperGridActivity.this.finish();
		}

		@Override
		protected void onPostExecute(XmlPage result) {
			// activity正在关闭时不再进行gui处理
			if (isFinishing()) {
				Log.w(this.getClass().getName() + " is finishing.");
				return;
			}
			if (result != null) {
				if (SubMorePaperGridActivity.this.mProgressDialog != null
						&& SubMorePaperGridActivity.this.mProgressDialog
								.isShowing()) {
					SubMorePaperGridActivity.this.mProgressDialog.dismiss();
				}
				SubMorePaperGridActivity.this.renderGridView(result);
				// Example: when moreVer equals the stand tab's last-modified value, the cache is
				// current and no refetch starts; a null moreVer, as before any network load,
				// always leads to a refetch.
				if (prefs.getMoreVer() != null //
						&& prefs.getMoreVer().equals(
								prefs.getStandTabLastModify()) == true) {
					return;
				}
			}
			// 本地没有或版本已变，从网络拉取数据
			Log.d("------refres more paper xml");
			// This activity is passed as the IAsyncTaskHandler, so the downloaded page arrives in
			// handleResult.
			new CacheXmlAsynTask(SubMorePaperGridActivity.this, SubMorePaperGridActivity.this,
					App.CACHE_STAND_CATEGORY, true).execute(url);
		}

	}
}
