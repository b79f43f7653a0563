/*
 * Shows a list of online papers for one sub-category, drawn first from a cached XML page and then
 * refreshed over the network. onCreate sizes the header and starts LoadPaperListTask, which parses
 * the cache file off the UI thread. Its onPostExecute renders what it found and, unless the saved
 * version preferences match, starts a CacheXmlAsynTask for the URL. handleResult takes both that
 * XML and the item bitmaps queued by renderView, rebuilding the list or adding images to the
 * OnlinePaperListAdapter. Tapping an item opens SubMagazineInfoActivity with that item's link.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.InitAppParams;
import com.obvirio.epaper.activities.adapter.OnlinePaperListAdapter;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.CacheImgAsyntaskQueue;
import com.obvirio.epaper.core.CacheXmlAsynTask;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.util.PaperSharePreference;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.ParserException;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlImage;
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
import java.util.List;

public class SubMoreOnlinePaperActivity extends Activity implements
		IAsyncTaskHandler {
	/**
	 * Static, so it can be set from outside this instance; onStart reloads the list when it is
	 * true and then clears it.
	 */
	public static boolean isrefresh = false;
	private ListView mListView;
	private TextView title;
	/**
	 * Shared by the load task, which creates and shows it, and by onPostExecute and handleResult,
	 * which dismiss it.
	 */
	private ProgressDialog mProgressDialog;
	private ConfigureManager cfgMgr;
	private PaperSharePreference prefs;

	/**
	 * Reads only the local cache file; the network fetch is started from onPostExecute. The
	 * constructor shows the dialog, so it must be built on the UI thread.
	 */
	class LoadPaperListTask extends AsyncTask<String, Void, XmlPage> {
		private String url, cacheFileName;

		public LoadPaperListTask(Context context) {
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setMessage(getResources()
					.getString(R.string.loading));
			mProgressDialog.show();
		}

		@Override
		protected XmlPage doInBackground(String... params) {
			// params must hold the URL first and the cache file name second, as
			// loadOnlinePaperList passes them.
			url = params[0];
			cacheFileName = params[1];
			XmlPage ret = null;
			Log.d("sub more lastModify = " + prefs.getSubMoreVer() + "_" + cacheFileName + ", prefs = " + prefs.getStandTabLastModify());
			String cacheFilePath = getCacheDir().getAbsolutePath()
					+ File.separator + cacheFileName;
			if (FileUtil.isExist(cacheFilePath)) {
				InputStream is = null;
				try {
					is = new FileInputStream(cacheFilePath);
					PageTypeXmlParser parser = new PageTypeXmlParser();
					ret = (XmlPage) parser.parse(is);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (ParserException p) {
					p.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Null when the cache file is absent or cannot be opened or parsed, which makes
			// onPostExecute go straight to the network fetch.
			return ret;
		}

		@Override
		protected void onPostExecute(XmlPage result) {

			if (isFinishing()) {
				Log.w(getClass().getName() + " is finishing.");
			} else {
				// With no cached page the dialog stays up until handleResult dismisses it.
				if (result != null) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					renderView(result);
					// The network refresh is skipped only when the saved sub-more version plus "_"
					// plus the file name equals the stand-tab last-modify value plus the file
					// name.
					if (prefs.getSubMoreVer() != null
							&& (prefs.getSubMoreVer() + "_" + cacheFileName)
									.equals(prefs.getStandTabLastModify() + cacheFileName)) {
						return;
					} 
				}

				Log.d("------refres sub more paper xml");
				// This activity is passed in as an IAsyncTaskHandler, and handleResult renders the
				// XmlPage this task reports and records the version.
				CacheXmlAsynTask cacheXmlAsynTask = new CacheXmlAsynTask(
						SubMoreOnlinePaperActivity.this,
						SubMoreOnlinePaperActivity.this, cacheFileName, true);
				cacheXmlAsynTask.execute(url);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}

	@Override
	protected void onStart() {
		if (isrefresh) {
			loadOnlinePaperList();
			isrefresh = false;
		}
		super.onStart();
	}

	private void initUI() {
		setContentView(R.layout.sub_more_online_paper);
		cfgMgr = new ConfigureManager(this);
		prefs = new PaperSharePreference(this);
		LinearLayout head = (LinearLayout) findViewById(R.id.sub_more_online_head);
		RelativeLayout.LayoutParams headparams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				cfgMgr.getWidthPixels() * 142 / 480);
		head.setLayoutParams(headparams);
		title = (TextView) findViewById(R.id.sub_more_online_title);
		// Title size scales with width in density-independent units; width 1080 at density 3 gives
		// 0.043 * 1080 / 3 = 15.48 sp.
		float titleSize = (float) (0.043 * cfgMgr.getWidthPixels() / cfgMgr
				.getDensity());
		// Truncated to an int; density 2 gives 7.
		int padding = (int) (15 / cfgMgr.getDensity());
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
		title.setPadding(0, padding, 0, padding);

		mListView = (ListView) findViewById(R.id.sub_more_online_paper_list);
		loadOnlinePaperList();
	}

	private void loadOnlinePaperList() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry extras, or bundle is null and the getString calls throw.
		String t = bundle.getString("title"), url = bundle.getString("url"), cache = bundle.getString("cache");
		title.setText(t);
		new LoadPaperListTask(this).execute(url, cache);
	}

	/**
	 * Returns the text of the item's first element when that element is an XmlText, and an empty
	 * string otherwise, including when the item, its elements or the text are null.
	 */
	private String fetchTextValue(XmlItem tmpItem) {
		if (tmpItem == null) {
			Log.w("Fetch the text value error");
			return "";
		}
		List<XmlObject> elements = tmpItem.getElements();
		if (elements == null || elements.size() <= 0) {
			Log.w("Fetch the text value error");
			return "";
		}
		XmlText tt = null;
		// only the first element is inspected
		for (int i = 0; i < elements.size(); i++) {
			XmlObject co = elements.get(i);
			if (co instanceof XmlText) {
				tt = (XmlText) co;
				String t = tt.getText();
				if (t == null) {
					Log.w("Fetch the text value error");
					t = "";
				}
				return t;
			} else {
				Log.w("Fetch the text value error");
				return "";
			}
		}

		return "";
	}

	private void renderImageView(String info, Bitmap bitmap) {
		if (info == null || bitmap == null) {
			Log.w("Unexcepted data when render the image view");
			return;
		}
		// Assumes renderView has already installed an OnlinePaperListAdapter; the info string is
		// the key passed to addImage.
		OnlinePaperListAdapter adapter = (OnlinePaperListAdapter) mListView
				.getAdapter();
		adapter.addImage(info, bitmap);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds the list from the page's blocks, refills the adapter, then queues image downloads for
	 * the last image block seen.
	 */
	private void renderView(XmlPage result) {
		boolean loadImages = false;

		if (result == null) {
			return;
		}

		// parse the xml results
		List<XmlItem> listItems = new ArrayList<XmlItem>();

		int count = 0;
		List<XmlObject> items = null;

		List<XmlObject> pageElements = result.getElements();
		if (pageElements != null && !pageElements.isEmpty()
				&& pageElements.size() > 0) {
			for (int i = 0; i < pageElements.size(); i++) {
				// Every page element is cast to XmlBlock, so any other element type throws here.
				XmlBlock block = (XmlBlock) pageElements.get(i);

				switch (block.getBlockType()) {
				case XmlBlock.BLOCK_TYPE_SECOND_CATEGORY:
					// Iteration is bounded by getNum(), not by the element list size. get throws if
					// the declared number exceeds the elements present. count and items are left to
					// the image blocks.
					for (int iter = 0; iter < block.getNum(); iter++) {
						XmlItem tmpItem = (XmlItem) block.getElements().get(iter);
						String tmpStr = fetchTextValue(tmpItem);
						if (!TextUtils.isEmpty(tmpStr)) {
							tmpItem.setTitle(tmpStr);
						}
						listItems.add(tmpItem);
					}
					break;
				case XmlBlock.BLOCK_TYPE_NAV:
					break;
				case XmlBlock.BLOCK_TYPE_CATEGORY_ITEM:
					count = block.getNum();
					items = block.getElements();
					for (int iter = 0; iter < count; iter++) {
						XmlItem tmpItem = (XmlItem) items.get(iter);
						listItems.add(tmpItem);
					}
					loadImages = true;
					break;
				case XmlBlock.BLOCK_TYPE_IMAGE_TEXT_LIST:
					// Sets the activity's window title, not the title TextView filled from the
					// intent.
					setTitle(block.getTitle());

					count = block.getNum();
					items = block.getElements();
					for (int iter = 0; iter < count; iter++) {
						listItems.add((XmlItem) items.get(iter));
					}
					loadImages = true;
					break;
				default:
					Log.w("The paper list xml template is not supported,no type fits.");
					break;
				}
			}
		} else {
			Log.w("The paper list xml template is not supported");
		}

		// assembly to list view
		OnlinePaperListAdapter adapter;
		// An existing adapter is reused and refilled through init, so images it holds can be kept
		// across re-renders.
		if (mListView.getAdapter() != null
				&& (mListView.getAdapter() instanceof OnlinePaperListAdapter)) {
			adapter = (OnlinePaperListAdapter) mListView.getAdapter();
		} else {
			adapter = new OnlinePaperListAdapter(this);
			mListView.setAdapter(adapter);
		}

		if (adapter != null) {
			adapter.init(listItems);
			// A new listener is attached on each render.
			mListView.setOnItemClickListener(new PaperOnItemClickListener());
			adapter.notifyDataSetChanged();
		}

		// load the images of the last image block
		if (loadImages) {
			// Results for each queued image come back to handleResult as a bitmap with its info
			// key.
			CacheImgAsyntaskQueue asyncQueue = new CacheImgAsyntaskQueue(this,
					this);
			// count and items hold the list of the last type 11 or 3 block.
			for (int i = 0; i < count; i++) {
				// render the images asynctask
				XmlItem xmlItem = (XmlItem) items.get(i);
				// Each item must hold at least two elements with an XmlImage first; otherwise the
				// method returns before execute, so none of the queued images are fetched.
				List<XmlObject> btmElements = xmlItem.getElements();
				if (btmElements == null || btmElements.isEmpty()
						|| btmElements.size() < 2) {
					Log.w("The paper list xml template is not supported");
					return;
				}

				XmlObject firstElement = btmElements.get(0);

				if (!(firstElement instanceof XmlImage)) {
					Log.w("The paper list xml template is not supported");
					return;
				}
				XmlImage xmlImage = (XmlImage) firstElement;

				asyncQueue.addCacheImage(xmlItem.getId(), xmlImage.getSrc());
			}

			// The cast makes a one-element varargs array holding null rather than passing a null
			// array.
			asyncQueue.execute((String) null);
		}
	}

	class PaperOnItemClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The adapter's items are XmlItem objects from renderView, so the cast holds for items
			// it supplies.
			Object o = parent.getAdapter().getItem(position);
			if (o == null) {
				Log.w("Unexcepted click item when click the paper item");
				return;
			}
			XmlItem item = (XmlItem) o;
			Intent intent = new Intent(SubMoreOnlinePaperActivity.this,
					SubMagazineInfoActivity.class);

			// pass the url information to load the specific magazine
			Bundle bundle = new Bundle();
			bundle.putString("url", item.getHref());
			// Sent as true for every item opened from this list.
			bundle.putBoolean("disable", true);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Called for both the XML refresh and each image download, so one result may carry a bitmap,
	 * an XmlPage, or both.
	 */
	@Override
	public void handleResult(AsyncTaskResult result) {
		if (isFinishing()) {
			Log.w(getClass().getName() + " is finishing.");
			return;
		}

		// Covers the case where no cached page existed and the dialog from the load task is still
		// showing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if (result != null) {
			if (result.isSuccess()) {
				if (result.getBitmap() != null) {
					// this maybe an image
					renderImageView(result.getInfo(), result.getBitmap());
				}
				if (result.getXmlObject() != null) {
					Log.e("handle --------------------");
					// this is the xml fetch operation
					renderView((XmlPage) result.getXmlObject());
					// Stores the current stand-tab last-modify value, which onPostExecute compares
					// on later loads to decide whether to refetch.
					prefs.setSubMoreVer(prefs.getStandTabLastModify());
				}
			} else {
				if (!isFinishing()) {
					// Failures are passed to InitAppParams to handle.
					InitAppParams initParams = new InitAppParams(
							getApplicationContext());
					initParams.handleExceptionResult(result);
				}
			}
		}
	}

}
