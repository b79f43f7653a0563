/*
 * Shows a two-level expandable list of paper categories, loaded from XML pages that are read from
 * a cache file when one exists and fetched over the network otherwise. At creation, LoadMoreXml
 * loads the page named by the "url" extra, and renderView builds the group list from it. The first
 * tap on a group starts another LoadMoreXml for that group's href. Its result fills that group's
 * children, and loadedGroups keeps the group from loading again. Icons are fetched through
 * CacheImgAsyntaskQueue and come back through handleResult, which hands them to the adapter.
 * Tapping a child opens a paper or magazine info screen, chosen by the item's media type.
 */
package com.obvirio.epaper.activities;

import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;

import com.obvirio.epaper.App;
import com.obvirio.epaper.activities.adapter.PaperCategoryListAdapter;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.CacheImgAsyntaskQueue;
import com.obvirio.epaper.core.CacheXmlAsynTask;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.xmlparser.IXmlParser;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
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

/**
 * more paper activity mainly display the more newspapers list, not just the
 * common paper the publisher.
 * 
 * 
 */
@SuppressWarnings("unused")
public class SubMorePaperActivity extends ExpandableListActivity implements
		IAsyncTaskHandler {

	/**
	 * Cache directory path with a trailing separator, set in initUI; every cache file path is this
	 * prefix plus a file name, so it must be set before any LoadMoreXml is built.
	 */
	private String cacheFullPath;

	/**
	 * File name for the top-level category page; the same name is passed to CacheXmlAsynTask after
	 * that page renders.
	 */
	private final String fatherCacheName = App.CACHE_STAND_CATEGORY;

	/**
	 * Passed as the third task parameter so onPostExecute and onCancelled can tell a top-level
	 * load from one group's child load.
	 */
	private final String TYPE_FATHER = "father";
	private final String TYPE_CHILD = "child";

	public SubMorePaperActivity() {}
	
	/**
	 * 打开子group,并加载数据
	 */
	private void initChild(int position) {
		String href = ((XmlItem) getExpandableListAdapter().getGroup(position)).getHref();
		// The cache name comes from the last path segment of the href, e.g. ".../list/42" gives
		// "more_child_42"; LoadMoreXml.onPostExecute rebuilds the same name for CacheXmlAsynTask,
		// so the two must stay in step.
		String lastUrl = href.substring(href.lastIndexOf("/")+1);
		
		StringBuilder cacheName = new StringBuilder("more");
		cacheName.append("_").append("child").append("_").append(lastUrl);

		String fullName = this.cacheFullPath + cacheName.toString();
		// No dialog is shown here because the group's own loading flag, set in GroupClick, stands
		// in for it; the group index travels as a string and is parsed back in onPostExecute.
		new LoadMoreXml(this.getParent(), false).execute(href, fullName,TYPE_CHILD, position + "");
	}

	/**
	 * 加载数据
	 * @param url
	 */
	private void initFather(String url) {

		String fullName = this.cacheFullPath + fatherCacheName;
		// Position 0 only fills the fourth parameter slot; the progress dialog is built on the
		// parent activity's context.
		new LoadMoreXml(this.getParent(), true).execute(url, fullName, TYPE_FATHER, 0 + "");
	}

	/**
	 * 初始化UI
	 */
	private void initUI() {
		setContentView(R.layout.sub_more_paper);
		getExpandableListView().setGroupIndicator(null);
		// Children are not loaded up front; GroupClick fetches them on the first tap of each
		// group.
		getExpandableListView().setOnGroupClickListener(new GroupClick());
		// Must run before initFather, because the cache file path handed to LoadMoreXml is built
		// from it.
		this.cacheFullPath = getCacheDir().getAbsolutePath() + File.separator;
		// Assumes the launching intent carries extras with a "url" entry.
		String url = getIntent().getExtras().getString("url");
		initFather(url);
	}

	/**
	 * 渲染子列表<br>
	 * 提取xml数据进入adapter处理<br>
	 * 
	 * @param xmlPage
	 * @param position
	 *            父ID
	 */
	private void renderCategoryPaperList(XmlPage xmlPage, int position) {
		// A null page means loading or parsing failed in LoadMoreXml.doInBackground.
		if (xmlPage == null) {
			ToastUtil.ToastShort(this.getBaseContext(), R.string.load_data_fail);
		} else {
			List<XmlBlock> blocks = xmlPage.getElements();
			if (blocks == null || blocks.isEmpty() || blocks.size() <= 0) {
				Log.w("The paper list xml template is not supported");
			} else {
				XmlBlock block = null;
				ArrayList<XmlItem> list = new ArrayList<XmlItem>();
				int size = 0;
				List<XmlItem> items = null;
				boolean hasImage = false;
				// Only image-text-list and category-item blocks add items, and the former also
				// sets the activity title; each loop reads getNum() entries, so a block listing
				// fewer elements than its num would throw in get.
				for (int i = 0; i < blocks.size(); i++) {
					block = blocks.get(i);
					Log.e("child render XmlBlock block type = " + block.getBlockType());
					Log.e("child render XmlBlock type = " + block.getType());
					switch (block.getBlockType()) {
					case XmlBlock.BLOCK_TYPE_IMAGE_TEXT_LIST:
						// title
						setTitle(block.getTitle());
						size = block.getNum();
						items = block.getElements();
						for (int j = 0; j < size; j++) {
							XmlItem item = items.get(j);
							list.add(item);
						}
						hasImage = true;
						break;
					case XmlBlock.BLOCK_TYPE_CATEGORY_ITEM :
						size = block.getNum();
						items = block.getElements();
						for (int j = 0; j < size; j++) {
							XmlItem item = items.get(j);
							list.add(item);
						}
						hasImage = true;
						break;
					default:
						break;
					}
				}
				// size and items are overwritten for each block; list holds the items of every type 3
				// or 11 block, and the image loop below covers them all.
				if (items != null) {
					PaperCategoryListAdapter adapter = (PaperCategoryListAdapter) getExpandableListAdapter();
					adapter.initChild(list, position);
					// Recording the position stops GroupClick from starting another load for this
					// group.
					loadedGroups.add(position);
					adapter.notifyDataSetChanged();
					if (hasImage) {
						// load the image async
						CacheImgAsyntaskQueue asynTasks = new CacheImgAsyntaskQueue(
								this, this);
						for (int i = 0; i < list.size(); i++) {
							XmlItem item = list.get(i);

							// Each item needs at least two detail elements, the first being an
							// XmlImage; the first item that fails returns before execute, so no
							// icon in this list is fetched although the children are already
							// shown.
							List<XmlObject> details = item.getElements();
							if (details == null || details.isEmpty()
									|| details.size() < 2) {
								Log.w("The paper list xml template is not supported");
								return;
							}
							XmlObject obj1 = details.get(0);
							// in current we assume you to set the first
							// element as the icon fo the paper
							if (obj1 instanceof XmlImage) {
								XmlImage img = (XmlImage) obj1;
								// Keyed by item id; the key comes back as result.getInfo() in
								// handleResult and reaches adapter.addImage through
								// renderImageView.
								asynTasks
										.addCacheImage(item.getId(),img.getSrc());
							} else {
								Log.w("The paper list xml template is not supported");
								return;
							}
						}
						// A single queue serves the whole list and is started once, after every
						// icon has been added.
						asynTasks.execute((String) null);
					}
				}
			}
		}

	}

	/**
	 * render image view <br>
	 * 类型： 加载并渲染图片
	 * @param title
	 * @param icon
	 */
	private void renderImageView(String title, Bitmap icon) {
		// Both the key and the bitmap are needed by adapter.addImage; a missing one is only
		// logged.
		if (title == null || icon == null) {
			Log.w("Unexcepted data when render the image view");
		} else {
			PaperCategoryListAdapter adapter = (PaperCategoryListAdapter) getExpandableListAdapter();
			adapter.addImage(title,icon);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * render view <br>
	 * 
	 * 类型 ：加载并渲染父列表 或子列表
	 * 
	 * @param xmlPage
	 * @param position	该参数仅在加载子列表是有效
	 */
	private void renderView(XmlPage xmlPage,int position) {

		// Handles both top-level pages and, through the category-item branch, single group pages;
		// position matters only in that branch.
		if (xmlPage == null) {
			ToastUtil.ToastLong(this.getBaseContext(),R.string.load_data_fail);
			Log.w("Error occurs when load subscribe more category!");
		} else {
			List<XmlBlock> blocks = xmlPage.getElements();
			if (blocks == null || blocks.isEmpty() || blocks.size() <= 0) {
				Log.w("The more subscribe category list xml template is not supported");
			} else {
				for (int i = 0; i < blocks.size(); i++) {
					XmlBlock block = blocks.get(i);
					/**
					 * block type =10
					 */
					if (block.getBlockType() == XmlBlock.BLOCK_TYPE_SECOND_CATEGORY) {
						int size = block.getNum();
						List<XmlItem> items = block.getElements();
						List<XmlItem> list = new ArrayList<XmlItem>();
						XmlItem item = null;
						for (int j = 0; j < size; j++) {
							item = items.get(j);
							List<XmlObject> details = item.getElements();
							if (details == null) {
								list.add(item);
								continue;
							}
							int detailSize = details.size();
							XmlObject obj = null;
							for (int k = 0; k < detailSize; k++) {
								obj = details.get(k);
								if (obj != null) {
									if (obj instanceof XmlText) {
										XmlText text = (XmlText) obj;
										String title = text.getText();

										// E.g. text "Sports" with size 12 becomes "Sports(12)",
										// written to both the text element and the item title.
										StringBuilder sb = new StringBuilder(
												title);
										sb.append("(");
										sb.append(text.getSize());
										sb.append(")");
										text.setText(sb.toString());
										item.setTitle(sb.toString());

									} else if (obj instanceof XmlImage) {
										XmlImage img = (XmlImage) obj;

										// Each image here gets its own queue, started at once and
										// keyed by the item title; that key is the suffixed title
										// only if the text element came earlier in details.
										CacheImgAsyntaskQueue asynTasks = new CacheImgAsyntaskQueue(
												this, this);
										asynTasks.addCacheImage(item.getTitle(),img.getSrc());
										asynTasks.execute((String) null);
									}
								}

							}
							list.add(item);
						}
						// initialize ui
						PaperCategoryListAdapter adapter = new PaperCategoryListAdapter(
								SubMorePaperActivity.this);
						adapter.init(list);

						setListAdapter(adapter);
						// The child listener is set only once groups exist.
						getExpandableListView().setOnChildClickListener(new ChildClickListener());
					} else if (block.getBlockType() == XmlBlock.BLOCK_TYPE_CATEGORY_ITEM){
						// load single load category
						ArrayList<XmlItem> list = new ArrayList<XmlItem>();
						int size = block.getNum();
						List<XmlItem> items = block.getElements();
						for (int j = 0; j < size; j++) {
							XmlItem item = items.get(j);
							list.add(item);
						}
						PaperCategoryListAdapter adapter =(PaperCategoryListAdapter)getExpandableListAdapter();
						adapter.initChild(list, position);
						loadedGroups.add(position);
						adapter.notifyDataSetChanged();
						
						CacheImgAsyntaskQueue asynTasks = new CacheImgAsyntaskQueue(
								this, this);
						// As in renderCategoryPaperList, the first item without two details or a
						// leading image returns before the queue is executed.
						for (int j = 0; j < size; j++) {
							XmlItem item = items.get(j);

							List<XmlObject> details = item.getElements();
							if (details == null || details.isEmpty()
									|| details.size() < 2) {
								Log.w("The paper list xml template is not supported");
								return;
							}
							XmlObject obj1 = details.get(0);
							// in current we assume you to set the first
							// element as the icon fo the paper
							if (obj1 instanceof XmlImage) {
								XmlImage img = (XmlImage) obj1;
								asynTasks
										.addCacheImage(item.getId(),img.getSrc());
							} else {
								Log.w("The paper list xml template is not supported");
								return;
							}
						}
						asynTasks.execute((String) null);
					}
				}
			}
		}
	}

	/**
	 * Called with this activity as handler by CacheImgAsyntaskQueue and CacheXmlAsynTask; only
	 * results carrying a bitmap change the view.
	 */
	@Override
	public void handleResult(AsyncTaskResult result) {
		// handle the result

		// currently just render the image
		if (result.getBitmap() != null) {
			// bitmap
			this.renderImageView(result.getInfo(), result.getBitmap());
		}

		result.getXmlObject();
	}
	
	/**
	 * Holds autoboxed Integer group positions; contains relies on Integer equality.
	 */
	private ArrayList loadedGroups = new ArrayList();
	/**
	 * group事件监听
	 */
	class GroupClick implements ExpandableListView.OnGroupClickListener {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			// Returning false below lets the list expand as usual, so the group opens before its
			// children arrive and shows the loading flag meanwhile.
			if(!loadedGroups.contains(groupPosition)){
				// group must be loaded the child
				PaperCategoryListAdapter adapter = (PaperCategoryListAdapter)getExpandableListAdapter();
				if(adapter != null){
					adapter.setGroupLoading(groupPosition, true);
				}
				initChild(groupPosition);
			}
			return false;
		}
	}
	
	class ChildClickListener implements ExpandableListView.OnChildClickListener {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			Object obj = parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
			if(obj == null){
				Log.w("Unexcepted click item when click the paper item");
			}else{
				XmlItem item = (XmlItem)obj;
				
				Intent intent = null;
				Bundle b = getIntent().getExtras();
				// Stays -1 only when the intent has no extras; Bundle.getInt returns 0 for an
				// absent key.
				int nLastViewId = -1;
				if (b != null) {
				    nLastViewId = b.getInt("from");
				}
				// Media type 0 opens the paper screen and 1 the magazine screen; any other value
				// opens nothing.
				switch(item.getMediaType()){
				case 0:
					intent = new Intent(SubMorePaperActivity.this,SubPaperInfoActivity.class);
					break;
				case 1:
					intent = new Intent(SubMorePaperActivity.this,SubMagazineInfoActivity.class);
					break;
				default:
					break;
				}
				if(intent != null){
					Bundle bundle = new Bundle();
					// The child's href, id and the incoming "from" value are forwarded to the info
					// screen.
					bundle.putString("url", item.getHref());
					bundle.putString("disable", "1");
					bundle.putInt("from", nLastViewId);
					bundle.putString("pid", item.getId());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
			return false;
		}
	}

	/**
	 * Decodes an icon only from the cache file "onlinepaper_" plus the item id; the URL parameter
	 * is stored but never fetched, so a cache miss yields null.
	 */
	class LoadImageTask extends AsyncTask<String, Integer, Bitmap> {

		String itemId = null;

		String url = null;

		boolean hasCache = false;

		public LoadImageTask(String title) {
			itemId = title;
		}

		@Override
		protected Bitmap doInBackground(String... paras) {
			url = paras[0];
			String cacheDir = SubMorePaperActivity.this.getCacheDir().getAbsolutePath() + File.separator; // cache
			String cache_paper_dir = "onlinepaper_";
			Bitmap bitmap = null;

			String fullFilePath = cacheDir + cache_paper_dir + itemId;
			if (FileUtil.isExist(fullFilePath)) {
				// cache
				hasCache = true;
				InputStream in = null;
				try {
					in = new FileInputStream(fullFilePath);

					bitmap = BitmapFactory.decodeStream(in);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					// 内存不足
					System.gc();
					e.printStackTrace();
					Log.e("-----" + e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				// The item id is used as the adapter's image key, as in the queue-based path.
				SubMorePaperActivity.this.renderImageView(itemId, bitmap);
			}
		}
	}

	/**
	 * Parameters are url, cache file path, TYPE_FATHER or TYPE_CHILD, and group position as a
	 * string.
	 */
	class LoadMoreXml extends AsyncTask<String, Integer, XmlPage>{
		ProgressDialog pDialog = null;
		private String url = null;
		private String type = null;
		private String position;
		public LoadMoreXml(Context context, boolean showDialog){
			// The dialog exists only when showDialog is true, which initFather passes for the
			// top-level load.
			if(showDialog){
				pDialog = new ProgressDialog(context);
				pDialog.setCancelable(true);
				pDialog.setMessage(SubMorePaperActivity.this.getResources()
						.getString(R.string.loading));
				pDialog.show();
			}
		}
		
		@Override
		protected XmlPage doInBackground(String... params) {
			
			this.url = params[0]; // the url
			String filePath = params[1];
			type = params[2];
			this.position = params[3];
			boolean hasCache = false;
			XmlPage result = null;
			
			// An existing cache file is read instead of the network; it is refreshed afterwards by
			// CacheXmlAsynTask in onPostExecute.
			if (new File(filePath).exists()) {
				// cache
				hasCache = true;
			}
			InputStream input = null;
			try {
				if (hasCache) {
					// try to load from cache
					input = new FileInputStream(filePath);
				} else {
					// try to load from network
					NetworkRequest request = new NetworkRequest(
							SubMorePaperActivity.this);
					input = request.buildRequestInputStream(this.url, "GET",
							null);
					// debug
					input = Common.printInputStream(input);
				}
				if (input == null) {
					result = null;
				} else {
					IXmlParser parser = new PageTypeXmlParser();
					result = (XmlPage) parser.parse(input);

					// A page whose response flag is false counts as a failure, so renderers show
					// the load-failure toast.
					if (result == null || !result.isResponse()) {
						Log.w("Parser the xml failure when execute the load interactive list task");
						result = null;
					}
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.w("load more paper from cache exception. "+e);
			} catch (Exception e) {
				e.printStackTrace();
				Log.w("load more paper from network exception. "+e);
			} finally{
				if(input != null){
					try{
						input.close();
					}catch(Exception e){}
				}
			}

			return result;
		}
		
		@Override
		protected void onCancelled() {
			// Only a cancelled top-level load closes the dialog and finishes the activity; a
			// cancelled child load does nothing.
			if(type.equals(TYPE_FATHER)){
				// first, stop the dialog
				pDialog.dismiss();
				// destroy the activity
				SubMorePaperActivity.this.finish();
			}
		}

		@Override
		protected void onPostExecute(XmlPage result) {
			if (pDialog!=null && pDialog.isShowing()){
				pDialog.dismiss();
			}
			// Renders first, then re-fetches the same URL in the background to refresh the cache
			// file for the next visit.
			if(type.equals(TYPE_FATHER)){
				renderView(result,0);
				// now asyn cache the result
				new CacheXmlAsynTask(SubMorePaperActivity.this,
						SubMorePaperActivity.this, fatherCacheName,true).execute(this.url);
			}else{
				int pos = -1;
				// An empty position gives -1, which skips clearing the loading flag and reaches
				// renderCategoryPaperList as -1.
				if(!TextUtils.isEmpty(position))
					pos = Integer.parseInt(position);
				PaperCategoryListAdapter padapter = (PaperCategoryListAdapter)SubMorePaperActivity.this
				.getExpandableListAdapter();
				if(padapter != null && pos!=-1){
					padapter.setGroupLoading(pos,false);
				}
				renderCategoryPaperList(result,pos);
				// Rebuilds the same "more_child_<segment>" name that initChild used to look up the
				// cache file.
				int index = this.url.lastIndexOf("/");
				StringBuilder cacheName = new StringBuilder("more");
				cacheName.append("_").append("child").append("_").append(this.url.substring(index+1));
				new CacheXmlAsynTask(SubMorePaperActivity.this,
						SubMorePaperActivity.this, cacheName.toString(),true).execute(this.url);
				
			}
		}
	}
	
	/**
	 * Always reads from the network; the second parameter must parse as an int, since
	 * onPostExecute calls Integer.parseInt on it.
	 */
	public class LoadCategoryPaperListTasks extends
			AsyncTask<String, Integer, XmlPage> {
		ProgressDialog pDialog = null;
		String url;
		String position;
		boolean hasCache = false;
		boolean shouldCache = false;
		Context mContext = null;

		public LoadCategoryPaperListTasks(Context context, boolean hidden) {
			// hidden true shows no progress dialog and leaves mContext null.
			if (!hidden) {
				mContext = context;
				pDialog = new ProgressDialog(context);
				pDialog.setCancelable(true);
				pDialog.setMessage(context.getResources()
						.getString(R.string.loading));
				pDialog.show();
			}
		}

		@Override
		protected XmlPage doInBackground(String... para) {
			this.url = para[0]; // the url
			position = para[1];
			
			int startIndex = url.indexOf("/");
			String des = url.substring(startIndex);
			String cacheFilePath = cacheFullPath + des;
			
			new File(cacheFilePath).exists();
			InputStream input = null;
			
			NetworkRequest request = new NetworkRequest(getBaseContext());
			try {
				input = request.buildRequestInputStream(url, "GET", null);
			} catch (Exception e) {
				Log.w("Exception occurs when execute the load paper list task! "
						+ e.getMessage());
				return null;
			}
			
			XmlPage result = null;
			if (input == null) {
				Log.w("Exception occurs when execute the load paper list task!");
				result = null;
			} else {
				IXmlParser parser = new PageTypeXmlParser();
				try {
					// A parse exception returns null straight away rather than falling through to
					// the response check.
					result = (XmlPage) parser.parse(input);
				} catch (Exception e) {
					Log.w("Parser the xml failure when load the paper info");
					return null;
				}
				if (result == null || !result.isResponse()) {
					Log.w("Parser Exception occurs when execute the load paper list task!");
					result = null;
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(XmlPage result) {
			if (pDialog != null)
				pDialog.dismiss();

			// Passes the parsed page and position on, even when the page is null.
			SubMorePaperActivity.this
					.renderCategoryPaperList(result,Integer.parseInt(position));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initUI sets the layout and cache path and starts the top-level load.
		initUI();
	}
}
