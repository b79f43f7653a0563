/*
 * Shows a list of papers whose source URL and cache file name come from the launching intent's
 * extras. LoadPaperListTask first parses any cached XML file off the main thread and renders it,
 * then usually starts CacheXmlAsynTask to download a fresh copy. handleResult receives both that
 * XML page and the cover bitmaps fetched by CacheImgAsyntaskQueue, so a page can be rendered
 * twice: once from cache, once from the network. Tapping an item opens a paper or magazine screen
 * depending on its media type. The public static isrefresh flag lets other code force a reload on
 * the next onStart.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvirio.epaper.App;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 网络版报刊列表
 */
public class ViewOnlinePaperActivity extends Activity implements IAsyncTaskHandler {

	private ListView mListView;
	private ProgressDialog mProgressDialog;
	/**
	 * Holds the recommend version and the stand tab last-modified value; comparing them decides
	 * whether the recommend list skips its network refresh.
	 */
	private PaperSharePreference prefs; // 推荐栏目sp
	
	/**
	 * Static, so one flag is shared across all instances; onStart reloads when it is set and then
	 * clears it.
	 */
	public static boolean isrefresh = false; // 刷新开关

	private void initUI() {
		setContentView(R.layout.view_online_paper);
		mListView = (ListView) this.findViewById(R.id.online_paper_list);
		prefs = new PaperSharePreference(ViewOnlinePaperActivity.this);
		loadOnlinePaperList();
	}

	private void loadOnlinePaperList() {
		// The intent must carry extras, otherwise getString is called on null. The progress dialog
		// is built with getParent() as its context.
		Bundle paramsBundle = getIntent().getExtras();
		String url = paramsBundle.getString("url");
		String cacheFileName = paramsBundle.getString("cache");
		new LoadPaperListTask(this.getParent()).execute(url, cacheFileName);

	}

	/**
	 * 先从本地缓存文件加载列表，再异步刷新缓存
	 */
	class LoadPaperListTask extends AsyncTask<String, Void, XmlPage> {
		String url;
		String cacheFileName;

		public LoadPaperListTask(Context context) {

			// One dialog is reused across loads. The cancel listener does nothing, so cancelling
			// only hides the dialog while loading continues.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(context);
			}
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

				}
			});
			mProgressDialog.setCancelable(true);
			mProgressDialog.setMessage(getResources().getString(R.string.loading));
			mProgressDialog.show();
		}

		/**
		 * Runs off the main thread. It stores url and cacheFileName for onPostExecute and parses
		 * <cache dir>/<cacheFileName>. It returns null when no cache name was given, the file is
		 * missing, or opening or parsing fails; those failures are only printed.
		 */
		protected XmlPage doInBackground(String... params) {
			XmlPage page = null;

			url = params[0];
			cacheFileName = params[1];
			
			Log.d("----onlinepaper cacheFileName = " + cacheFileName + ", recommend lastModify = " + prefs.getRecommendVer() + ", prefs = " + prefs.getStandTabLastModify());
			
			if (cacheFileName != null) {
				StringBuilder fileToCache = new StringBuilder();
				fileToCache.append(getCacheDir().getAbsolutePath()).append(File.separator);
				fileToCache.append(cacheFileName);

				if (FileUtil.isExist(fileToCache.toString())) {
					InputStream is = null;
					try {
						is = new FileInputStream(fileToCache.toString());
						PageTypeXmlParser ptxp = new PageTypeXmlParser();
						page = (XmlPage) ptxp.parse(is);

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (ParserException e) {
						e.printStackTrace();
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					Log.i("---------" + cacheFileName + " exist-------");
				}
			}

			return page;
		}

		/**
		 * A cached page is rendered and the dialog dismissed right away. A network refresh is
		 * skipped only for the CACHE_STAND_RECOMMEND cache when the stored recommend version
		 * equals the stand tab last-modified value. For example, a cache named otherwise always
		 * re-downloads. With a null page the dialog stays up until handleResult.
		 */
		protected void onPostExecute(XmlPage page) {
			if (ViewOnlinePaperActivity.this.isFinishing()) {
				Log.w(this.getClass().getName() + " is finishing.");
			} else {
				if (page != null) {
					renderView(page);
					if (mProgressDialog != null && mProgressDialog.isShowing())
						mProgressDialog.dismiss();
					
					if (App.CACHE_STAND_RECOMMEND.equals(cacheFileName) && prefs.getRecommendVer() != null && prefs.getRecommendVer().equals(prefs.getStandTabLastModify())) {
						return;
					}
				}
				Log.d("---------refresh = " + cacheFileName);
				// The downloaded page comes back through handleResult, which renders it again.
				new CacheXmlAsynTask(ViewOnlinePaperActivity.this, ViewOnlinePaperActivity.this, cacheFileName, true).execute(url);
			}
		}
	}
	

	private void renderImageView(String key, Bitmap bitmap) {
		// The key and bitmap come from an image result; both are stored in the adapter so the
		// matching row can show its cover.
		if (key == null || bitmap == null) {
			Log.w("Unexcepted data when render the image view");
		} else {
			OnlinePaperListAdapter adapter = (OnlinePaperListAdapter) mListView.getAdapter();
			adapter.addImage(key, bitmap);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Navigation blocks are skipped. Image-text and subscribe list blocks share the same handling,
	 * and each one overwrites the title, so the last such block's title wins. Any other block type
	 * deletes the recommend cache file so a bad copy is not reparsed next time. Items of a block
	 * are copied using its declared count, which must not exceed its element list.
	 */
	private void renderView(XmlPage page) {

		if (page != null) {

			List xml_elements = page.getElements();
			List<XmlItem> tmp_elements = new ArrayList<XmlItem>();
			boolean loadImage = false;
			int size = 0;
			List blockItems = null;

			if (xml_elements == null || xml_elements.isEmpty() || xml_elements.size() <= 0) {
				Log.w("The paper list xml template is not supported");
			} else {

			
				for (int i = 0; i < xml_elements.size(); i++) {
					XmlBlock block = ((XmlBlock) xml_elements.get(i));
					switch (block.getBlockType()) {
					case XmlBlock.BLOCK_TYPE_NAV:
						continue;
					case XmlBlock.BLOCK_TYPE_IMAGE_TEXT_LIST:
						
					case XmlBlock.BLOCK_TYPE_SUBSCRIBE_LIST:
						String title = block.getTitle();
						setTitle(title);

						size = block.getNum();
						List item_elements = block.getElements();
						// Items of every type 3 or 22 block are appended, but size and blockItems keep
						// only the last such block. The image loop below walks that block alone.
						blockItems = item_elements;
						for (int j = 0; j < size; j++) {
							tmp_elements.add((XmlItem) item_elements.get(j));
						}
						loadImage = true;
						break;
					default:
						Log.w("The paper list xml template is not supported,no type fits.");
						ViewOnlinePaperActivity.this.delXmlCache();
						break;
					}
				}
			}

			OnlinePaperListAdapter paper_adapter = null;

			// An existing OnlinePaperListAdapter is reused, and init replaces its items, so a
			// network render overwrites the cached one.
			if (mListView.getAdapter() == null || !(mListView.getAdapter() instanceof OnlinePaperListAdapter)) {
				paper_adapter = new OnlinePaperListAdapter(this);
				mListView.setAdapter(paper_adapter);
			} else {
				paper_adapter = (OnlinePaperListAdapter) mListView.getAdapter();
			}

			if (paper_adapter != null) {
				paper_adapter.init(tmp_elements);
				mListView.setOnItemClickListener(new PaperOnItemClickListener());
				paper_adapter.notifyDataSetChanged();
			}

			// Every item of the last list block needs at least two children, with an XmlImage
			// first. The first item that breaks this returns before execute, so no images load at
			// all, not even those already queued.
			if (loadImage) {
				CacheImgAsyntaskQueue queue = new CacheImgAsyntaskQueue(this, this);
				for (int i = 0; i < size; i++) {
					XmlItem item = (XmlItem) blockItems.get(i);
					List item_elements = item.getElements();
					if (item_elements == null || item_elements.isEmpty() || item_elements.size() < 2) {
						Log.w("The paper list xml template is not supported");
						return;
					}
					XmlObject xml_object = (XmlObject) item_elements.get(0);
					if (!(xml_object instanceof XmlImage)) {
						Log.w("The paper list xml template is not supported");
						return;
					}

					queue.addCacheImage(item.getId(), ((XmlImage) xml_object).getSrc());
				}
				// The queue takes no real parameter; the image URLs were registered through
				// addCacheImage.
				queue.execute((String) null);
			}
		}
	}

	class PaperOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			XmlItem item = (XmlItem) parent.getAdapter().getItem(position);
			if (item == null) {
				Log.w("Unexcepted click item when click the paper item");
			} else {
				// With extras present but no "from" key, getInt yields 0; only missing extras give
				// -1.
				Bundle intentBundle = getIntent().getExtras();

				int from = intentBundle != null ? intentBundle.getInt("from") : -1;
				
				// Media types other than 0 and 1 open nothing.
				int media_type = item.getMediaType();

				Bundle bundle = new Bundle();
				bundle.putString("url", item.getHref());
				bundle.putBoolean("disable", true);
				bundle.putInt("from", from);
				bundle.putString("pid", item.getId());
				Intent i = null;
				switch (media_type) {
				case 0: // 报纸
					i = new Intent(ViewOnlinePaperActivity.this,SubPaperInfoActivity.class);
					break;
				case 1: // 杂志
					i = new Intent(ViewOnlinePaperActivity.this,SubMagazineInfoActivity.class);
					break;
				default:
					i = null;
				}
				if(i != null){
					i.putExtras(bundle);
					startActivity(i);
				}
			}
		}
	}

	/**
	 * 删除仅仅是网络下载下来的XML缓存文件。
	 */
	private boolean delXmlCache() {
		// Independent of cacheFileName. Returns true only when the file existed and was deleted.
		File file = new File(getCacheDir(), App.CACHE_STAND_RECOMMEND);
		if (file.exists()) {
			boolean isOK = file.delete();
			Log.e("delete onlinepaper.xml isOK = " + isOK);
			return isOK;
		} else {
			Log.e("onlinepaper.xml is not exists");
		}
		return false;
	}

	/**
	 * Handles both image results and XML page results. Either one dismisses the progress dialog,
	 * and nothing is done once the activity is finishing. The XML object is cast to XmlPage
	 * without a check.
	 */
	@Override
	public void handleResult(AsyncTaskResult result) {
		if (this.isFinishing()) {
			Log.w(this.getClass().getName() + " is finishing.");
		} else {
			if (mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
	
			if (result != null) {
				// 成功
				if (result.isSuccess()) {
		        	if (result.getBitmap() != null) {
		    			Log.e("handle img--------------------" + result.getInfo());
		    			renderImageView(result.getInfo(), result.getBitmap());
		    		}
		        	
		        	if (result.getXmlObject() != null) {
		        		Log.e("handle --------------------");
			            renderView((XmlPage) result.getXmlObject());
			            // Records the current last-modified value as the rendered recommend
			            // version, so the next cache load of the recommend list can skip its
			            // network refresh.
			            prefs.setRecommendVer(prefs.getStandTabLastModify());
		        	}
		        	
		        	
		        // 失败
		        } else if (!this.isFinishing()){
		            InitAppParams init_params = new InitAppParams(this.getApplicationContext());
		            init_params.handleExceptionResult(result);
		        }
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
		// 需要刷新时重新加载列表
		if (isrefresh) {
			
			// The reload starts before super.onStart, and the flag is cleared so one request
			// causes one reload.
			loadOnlinePaperList();
			isrefresh = false;
		}
		super.onStart();
	}

}
