/*
 * Reads one packed paper file through XebParser and shows it as three screens: a cover image for
 * type 5 blocks, a content table for the type 6 block, and article pages for type 0 blocks. The
 * content table has category tabs, one title list per category and a photo grid; article pages are
 * WebViews inside a page-flip widget. On startup, onCreate builds the views and starts
 * PaperReaderThread, which creates the parser off the UI thread. That thread decodes the cover and
 * parses the navigation list, then posts to mXebHandler, which renders the last-read block or the
 * cover. Every later navigation (list taps, toolbar, in-page links, bookmarks, the back key) calls
 * preCacheBlock and then renderBlock, which swaps the children of mViewContainer and records
 * mCurrentBlockInfo. After an article is shown or a flip ends, validateView fills the neighbouring
 * pages. exitReader stores the reading position and closes the parser.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.xeb.reader.block.BlockData;
import com.xeb.reader.block.BlockInfo;
import com.xeb.reader.block.HtmlBlockData;
import com.xeb.reader.block.ImageBlockData;
import com.obvirio.epaper.activities.adapter.NavBaseAdapter;
import com.obvirio.epaper.activities.adapter.NewsPhotoGridAdapter;
import com.obvirio.epaper.activities.adapter.NewsTitleListAdapter;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.common.InteractiveTopic;
import com.obvirio.epaper.core.cache.BitmapCacheManagerImpl;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.html.DefaultHtmlFetcherImpl;
import com.obvirio.epaper.html.XebNaviNode;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.BookmarkManager;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.paper.SkinManager;
import com.obvirio.epaper.service.NotificationManagerImpl;
import com.obvirio.epaper.util.PaperSharePreference;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.widget.FlipPageWidget;
import com.obvirio.epaper.widget.IFlipWidgetListener;
import com.obvirio.epaper.widget.NavView;
import com.obvirio.epaper.xeb.XebInteractive;
import com.obvirio.epaper.xeb.XebParser;
import com.obvirio.epaper.xeb.XebUtil;
import com.obvirio.epaper.xeb.provider.XebContentProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers itself as flip listener on both the article flipper (mFlipPageWidget) and the
 * category-list pager (mListViewContainer). The callbacks tell the two apart by which view is
 * currently shown, not by the sender.
 */
@SuppressWarnings("rawtypes")
public class XebPaperReaderActivity extends ReaderActivity implements
		IFlipWidgetListener {

	/**
	 * Holds one ListView per category, added in category order so that screen index i matches nav
	 * view i and adapter[i]. Each list is tagged with its category name so snapToScreenByTag can
	 * find it.
	 */
	FlipPageWidget mListViewContainer;
	/**
	 * Media-type button group; its check state is cleared whenever the user returns to the content
	 * table.
	 */
	RadioGroup mToolBarContentTable;
	/**
	 * Has two children, the list pager and the photo grid; which one is showing is found by
	 * comparing getSimpleName() of the current child with FlipPageClassName or GridViewClassName.
	 */
	private ViewSwitcher mSwitcherContentTable;
	/**
	 * Its adapter is built lazily by genPhotoGridAdapter. A null or empty adapter is how the code
	 * decides there are no photos.
	 */
	GridView mGridViewContentTable;
	/**
	 * Created in initUI and fed by onCoverPageTouchListener, so it only sees touches on the cover
	 * image.
	 */
	GestureDetector mCoverPageGestureDetector;

	/**
	 * Inflated once in initUI and re-added to mViewContainer each time the content table is
	 * rendered, so list and grid state survive leaving and returning.
	 */
	private ViewGroup mViewGroupContentTable;
	private LayoutInflater mInflater;

	/**
	 * 点击动画后，第一个进入导航的时候，判断是否已经绑定数据，是，则不需要点击多一次
	 */
	private boolean isContentLoaded = false;

	/**
	 * 是否转发前弹出的转发窗口
	 */
	private boolean isForwardMode = false;

	/**
	 * 判断slide状态下，转发状态的情况
	 */
	private boolean isForwardClickMode = false;

	/**
	 * xeb解析类
	 */
	XebParser mXebParser;

	/**
	 * Read from the intent extras in onCreate. exitReader sets it to null after saving the
	 * position, which stops later saves and bookmark actions.
	 */
	private LocalPaperInfo mPaperInfo;

	/**
	 * 封面图片
	 */
	private Bitmap mCoverBitmap;

	/**
	 * 内容导航
	 */
	private NavView mTopNavbar;

	/**
	 * Category names in navigation order, filled together with mTotalNavList and mIndexImgIdList
	 * when the type 6 block is parsed.
	 */
	private List mCategoriesList;
	/**
	 * 当前页的block信息
	 */
	private BlockInfo mCurrentBlockInfo;

	/**
	 * Toolbar buttons bound in initUI; initRadioButton later hides the media types the paper lacks
	 * and picks a background for the rest.
	 */
	private LinearLayout rbCover;
	private LinearLayout rbPhoto;
	private LinearLayout rbAudio;
	private LinearLayout rbVideo;
	private LinearLayout rbHelp;

	/**
	 * Skin id is clamped to 0..4 in onCreate before it reaches this manager.
	 */
	private SkinManager mSkinManager;

	/**
	 * 导航节点列表及各栏目对应的图片ID
	 */
	private List mTotalNavList;
	/**
	 * Maps a category title to a string holding the block id of its index image, which
	 * addIndexListWithPic parses with Integer.parseInt.
	 */
	private Map mIndexImgIdList;

	/**
	 * One title-list adapter per navigation category, allocated on the first content-table render.
	 * recycle() walks it and skips null slots left by categories whose list failed to build.
	 */
	private NewsTitleListAdapter[] adapter = null;

	/**
	 * 保存最近阅读的报纸
	 */
	private PaperSharePreference prefs;

	/**
	 * 工具栏点击事件
	 */
	View.OnClickListener toolBarClickHandler = new View.OnClickListener() {

		// Dispatches on the clicked button's id; ids that match no branch are ignored.
		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.media_type_cover) {

				// 本期封面
				jumpToCoverPage();

			} else if (v.getId() == R.id.media_type_photo) {
				// 照片
				switchToPhotoGrid();
			} else if (v.getId() == R.id.media_type_video) {
				// 视频
				switchToVideoGrid();
			} else if (v.getId() == R.id.media_type_audio) {
				// 音频
				switchToAudioGrid();
			} else if (v.getId() == R.id.media_type_help) {
				// 帮助
				onHelpClicked();
			}

		}

	};

	/**
	 * 长按事件监听
	 */
	private View.OnLongClickListener mWebViewLongClickListener = new View.OnLongClickListener() {

		/**
		 * 长按事件 保存图片
		 */
		public boolean onLongClick(View view) {

			// Returning false leaves the long press unconsumed, so the WebView's own long-press
			// handling still runs after the save/forward dialog is offered.
			webImageSaveAs((WebView) view);
			return false;
		}

	};

	/**
	 * 单击事件 点击视频图片时弹出操作提示信息
	 */
	private View.OnClickListener mWebViewClickListener = new View.OnClickListener() {

		/**
		 * 提示信息
		 * 
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		public void onClick(View view) {
			// Only taps that land on an image matter. getHitTestResult reports the element under
			// the last touch.
			if (view instanceof WebView) {
				WebView webView = (WebView) view;
				HitTestResult result = webView.getHitTestResult();
				if (result.getType() == HitTestResult.IMAGE_TYPE
						|| result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					// The title is cut to 20 characters, so the "|视频" marker is found only if it
					// starts within those first 20 characters.
					String title = fetchCurrentBookmarkText(20);
					if (title.contains("|视频")) {
						// The tip appears only when the photo grid has no entries; when photos
						// exist, the tap does nothing here.
						if (mGridViewContentTable.getAdapter() == null
								|| mGridViewContentTable.getAdapter().getCount() <= 0) {
							ToastUtil.ToastLong(getBaseContext(),
									R.string.dialog_content_tip);
						}
					}
				}
			}

		}

	};

	private AdapterView.OnItemClickListener navTitleClickListener = new AdapterView.OnItemClickListener() {

		/**
		 * 点击元素
		 */
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// Resolves the tapped title to its block and shows it through the same
			// pre-cache-then-render path as every other navigation. Nothing happens if the parser
			// is gone.
			Object obj = parent.getItemAtPosition(position);
			if (obj instanceof XebNaviNode) {

				XebNaviNode node = (XebNaviNode) obj;
				if (null != mXebParser) {
					BlockInfo blockInfo = mXebParser.getBlockInfo(node
							.getBlockId());
					// 预加载
					preCacheBlock(blockInfo);
					// 直接渲染
					renderBlock(blockInfo);
				}
			}
		}
	};

	/**
	 * Same handling as navTitleClickListener, attached to the photo grid instead of the title
	 * lists.
	 */
	private AdapterView.OnItemClickListener navPhotoClickListener = new AdapterView.OnItemClickListener() {

		/**
		 * 点击元素
		 */
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			Object obj = parent.getItemAtPosition(position);
			if (obj instanceof XebNaviNode) {

				XebNaviNode node = (XebNaviNode) obj;
				if (null != mXebParser) {
					BlockInfo blockInfo = mXebParser.getBlockInfo(node
							.getBlockId());
					// 预加载
					preCacheBlock(blockInfo);
					// 直接渲染
					renderBlock(blockInfo);
				}
			}
		}
	};

	/**
	 * 为指定栏目添加带图片的标题列表
	 * 
	 * @param title
	 * @param ithIndex
	 */
	@SuppressWarnings("unchecked")
	private void addIndexListWithPic(String title, int ithIndex) {

		// Gathers the navigation nodes whose title equals the category name; a node's title is the
		// category it belongs to.
		List items = new ArrayList();
		int size = mTotalNavList.size();
		for (int i = 0; i < size; i++) {
			XebNaviNode item = (XebNaviNode) mTotalNavList.get(i);
			if (item.getTitle().equals(title)) {
				items.add(item);
			}
		}

		try {
			int imgId = 0;
			// The value is the block id of the category's index image as text, or null when the
			// category has none; then the adapter gets no image id or directory.
			String imglisturi = (String) mIndexImgIdList.get(title);

			View contentView = mInflater.inflate(R.layout.sub_xeb_indexlist,
					null);

			ListView indexListView = (ListView) contentView;
			if (null != imglisturi) {
				// A non-numeric id throws NumberFormatException here, before the adapter is set.
				// adapter[ithIndex] then stays null and no list view is added for this category.
				imgId = Integer.parseInt(imglisturi);
				BlockInfo titleBolckInfo = mXebParser.getBlockInfo(imgId);
				// The image block is written into the parser's cache directory so that the
				// provider URI built next can serve it to the adapter.
				mXebParser.saveCacheBlock(titleBolckInfo);// 采取缓存模式

				// Prefixes the provider authority to the cache path; the adapter resolves index
				// images under this URI.
				String uri = "content://com.obvirio.epaper.market.htmlfileprovider"
						+ mXebParser.getCachePath();

				adapter[ithIndex] = new NewsTitleListAdapter(this, items,
						mSkinManager, imglisturi, uri);

			} else {
				adapter[ithIndex] = new NewsTitleListAdapter(this, items,
						mSkinManager, null, null);
			}

			indexListView.setAdapter(adapter[ithIndex]);

			indexListView.setOnItemClickListener(navTitleClickListener);

			// This tag is what navMoveListener passes to snapToScreenByTag to jump to the
			// category's list.
			indexListView.setTag(title);
			// Lists are appended in call order, so the pager screen index equals the category
			// index i passed in by renderBlock.
			mListViewContainer.addView(indexListView);
		} catch (NumberFormatException e) {
			// Failures here are logged and swallowed, so one bad category does not stop the
			// remaining categories from loading.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the content attribute of the meta tag named AID, or null if none matches. When
	 * several tags match, the last one wins because each match overwrites aid.
	 */
	private String fetchAidFromHtml(String html) {

		String aid = null;

		Pattern pattern = Pattern.compile("<meta.*name=\"AID\"(.*?)>");
		Matcher matcher = pattern.matcher(html);
		while (matcher.find()) {
			// For a group such as <meta name="AID" content="123">, start points at content=", +9
			// skips those nine characters, and end is the quote before >, giving 123.
			aid = matcher.group();
			try {
				if (!TextUtils.isEmpty(aid)) {
					int start = aid.indexOf("content=\"");
					int end = aid.lastIndexOf("\"");
					aid = aid.substring(start + 9, end);
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}

		return aid;
	}

	/**
	 * Returns the src of the last img tag in the HTML, or null when none is found. An extraction
	 * that goes out of range resets the value to null, but a later match can still overwrite it.
	 */
	private String fetchImagePathFromHtml(String html) {

		String imgPath = null;

		Pattern pattern = Pattern
				.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
		Matcher matcher = pattern.matcher(html);
		while (matcher.find()) {
			imgPath = matcher.group();
			try {
				if (!TextUtils.isEmpty(imgPath)) {
					// For <img class="a" src="p/1.jpg">, +5 skips the five characters src=" and
					// end is the next quote, giving p/1.jpg.
					int start = imgPath.indexOf("src=\"");
					int end = imgPath.indexOf("\"", start + 5);
					imgPath = imgPath.substring(start + 5, end);
				}
			} catch (IndexOutOfBoundsException e) {
				imgPath = null;
				e.printStackTrace();
			}
		}

		return imgPath;
	}

	/**
	 * Callers must pass HTML that contains <title> followed by </title>; with either missing, the
	 * -1 index makes substring throw. The +7 skips the length of <title>.
	 */
	private String fetchTitleFromHtml(String html) {

		int start = html.indexOf("<title>");
		int end = html.indexOf("</title>");

		return html.substring(start + 7, end);
	}

	@SuppressWarnings("unchecked")
	private NewsPhotoGridAdapter genPhotoGridAdapter() {

		// The photo section is the set of navigation nodes whose category title is 图片.
		List sub_items = new ArrayList();
		for (Iterator it = mTotalNavList.iterator(); it.hasNext();) {
			XebNaviNode item = (XebNaviNode) it.next();
			if (item.getTitle().equals("图片")) {
				sub_items.add(item);
			}
		}

		/** 提供各个图片展示的缩略图 */
		List sub_html_bytes = new ArrayList(sub_items.size());
		for (int i = 0; i < sub_items.size(); i++) {

			BlockInfo blockInfo = mXebParser
					.getBlockInfo(((XebNaviNode) sub_items.get(i)).getBlockId());
			// Writes the block to the cache directory so the images it references are reachable
			// through the provider URI passed to the adapter.
			preCacheBlock(blockInfo);
			BlockData data = mXebParser.loadBlockData(blockInfo);
			// The cast assumes every photo block holds HTML; any other block type throws
			// ClassCastException here.
			HtmlBlockData htmlBlock = (HtmlBlockData) data;
			byte[] bytes = htmlBlock.getBytes();
			sub_html_bytes.add(bytes);
		}

		String indexImgDir = "content://com.obvirio.epaper.market.htmlfileprovider"
				+ mXebParser.getCachePath();

		// The adapter is returned even when it is empty. Callers test getCount() to decide whether
		// photos exist.
		return new NewsPhotoGridAdapter(this, sub_items, sub_html_bytes,
				indexImgDir);
	}

	private void initFlipPageHead() {

		// The header view is shared: renderBlock re-adds it for both the content table and article
		// pages and only toggles its visibility.
		mFlipPageHead = LayoutInflater.from(this).inflate(
				R.layout.read_head, mViewContainer, false);
		mFlipPageHead.setBackgroundResource(mSkinManager.getHeadTitleBgResId());
		// 设置特定的标题
		TextView headTitle = (TextView) mFlipPageHead
				.findViewById(R.id.head_title);

		// Sizes the title at 4.8% of the screen width, measured in dp. For example, 720 px at
		// density 2.0 gives 0.048 × 720 / 2 = 17.28 sp.
		float textSize = (float) (0.048 * mConfigureManager.getWidthPixels() / mConfigureManager
				.getDensity());
		headTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		if (mPaperInfo != null) {
			headTitle.setText(mPaperInfo.getPaperTitle());
		}
	}

	/**
	 * 根据内容初始化媒体类型按钮
	 */
	final void initRadioButton() {
		
		// Runs on the UI thread after the first render. A null navigation list means the type 6
		// block could not be parsed, so the reader shows an error and closes instead of building
		// buttons.
		if(null==mTotalNavList){
			ToastUtil.ToastLong(this, R.string.error_xeb_parser_exception);
			exitReader();
			Log.e("unexpect total nav list exception, exit xeb reader");
			return;
		}
		
		/** 存放总的导航信息 元素类型 */
		List<String> rbLevels = new ArrayList<String>();
		// Cover ("c") and help ("h") are always present; photo ("p"), video ("v") and audio ("a")
		// are added only when the paper contains them, and only those three are tested below.
		rbLevels.add("c");
		rbLevels.add("h");

		/** 为图片导航分组 */
		if (mGridViewContentTable.getAdapter() == null) {
			mGridViewContentTable.setAdapter(genPhotoGridAdapter());
		}

		if (mGridViewContentTable.getAdapter() != null
				&& mGridViewContentTable.getAdapter().getCount() > 0) {
			rbLevels.add("p");
		}

		/** 视频列表是否存在 */
		boolean has_video = false;

		// The first node whose text ends with the video marker is enough; the scan stops there.
		for (Iterator it = mTotalNavList.iterator(); it.hasNext();) {
			XebNaviNode node = (XebNaviNode) it.next();
			String tmp = node.getText().trim();
			if (tmp.endsWith("|视频")) {
				has_video = true;
				break;
			}
		}

		/** 判断是否含有视频 */
		if (has_video) {
			rbLevels.add("v");
		}

		/** 音频列表是否存在 */
		boolean has_audio = false;

		// The audio check uses the same first-match scan with the audio marker.
		for (Iterator it = mTotalNavList.iterator(); it.hasNext();) {
			XebNaviNode node = (XebNaviNode) it.next();
			String tmp = node.getText();
			if (tmp.endsWith("|音频")) {
				has_audio = true;
				break;
			}
		}
		/** 判断是否含有音频 */
		if (has_audio) {
			rbLevels.add("a");
		}

		// The selector index equals the number of visible buttons: 4 when one media type is
		// missing, 3 when two are missing, 2 when only cover and help remain. With photo and video
		// present but no audio, the audio button is hidden and the other four get selector 4. When
		// all three media types exist, no branch matches, so all five buttons keep their layout
		// backgrounds.
		if (rbLevels.contains("v") && rbLevels.contains("p")
				&& !(rbLevels.contains("a"))) {

			rbAudio.setVisibility(View.GONE);

			rbPhoto.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(4)));
			rbVideo.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(4)));
			rbCover.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(4)));
			rbHelp.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(4)));

		} else if (rbLevels.contains("v") && !rbLevels.contains("p")
				&& rbLevels.contains("a")) {
			rbPhoto.setVisibility(View.GONE);

			rbAudio.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(4)));
			rbVideo.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(4)));
			rbCover.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(4)));
			rbHelp.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(4)));
		} else if (!rbLevels.contains("v") && rbLevels.contains("p")
				&& rbLevels.contains("a")) {
			rbVideo.setVisibility(View.GONE);
			// 有 图 栏目 音频列表
			rbPhoto.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(4)));
			rbAudio.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(4)));
			rbCover.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(4)));
			rbHelp.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(4)));
		} else if (rbLevels.contains("v") && !rbLevels.contains("p")
				&& !rbLevels.contains("a")) {
			rbPhoto.setVisibility(View.GONE);
			rbAudio.setVisibility(View.GONE);

			rbVideo.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(3)));
			rbCover.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(3)));
			rbHelp.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(3)));
		} else if (rbLevels.contains("p") && !rbLevels.contains("v")
				&& !rbLevels.contains("a")) {
			rbVideo.setVisibility(View.GONE);
			rbAudio.setVisibility(View.GONE);
			rbPhoto.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(3)));
			rbCover.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(3)));
			rbHelp.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(3)));

		} else if (rbLevels.contains("a") && !rbLevels.contains("v")
				&& !rbLevels.contains("p")) {
			rbVideo.setVisibility(View.GONE);
			rbPhoto.setVisibility(View.GONE);
			rbAudio.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(3)));
			rbCover.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(3)));
			rbHelp.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(3)));
		} else if (!rbLevels.contains("p") && !rbLevels.contains("v")
				&& !rbLevels.contains("a")) {
			// Only cover and help remain, so both get their full one-line labels and the
			// two-button selector.
			rbVideo.setVisibility(View.GONE);
			rbPhoto.setVisibility(View.GONE);
			rbAudio.setVisibility(View.GONE);

			// 设置横向文件
			((TextView) mToolBarContentTable
					.findViewById(R.id.media_type_cover_text1))
					.setText("本期封面");
			rbCover.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(2)));
			((TextView) mToolBarContentTable
					.findViewById(R.id.media_type_help_text1))
					.setText("使用帮助");
			rbHelp.setBackgroundDrawable(getResources().getDrawable(
					mSkinManager.getMediaTypeSelector(2)));
		}

	}

	/**
	 * 初始化UI的数据
	 */
	private void initUI() {
		// 初始化标题头部
		initFlipPageHead();
		// Builds every content-table view and binds the toolbar. It runs in onCreate before
		// PaperReaderThread starts, because the handler's first renderBlock and initRadioButton
		// use the views created here.
		if (mFlipPageWidget != null) {
			mFlipPageWidget.addListener(this);
		}
		// 初始化为内容表子内容表UI
		mViewGroupContentTable = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.sub_xeb_index, mViewContainer, false);
		mToolBarContentTable = (RadioGroup) mViewGroupContentTable
				.findViewById(R.id.media_type);
		mSwitcherContentTable = (ViewSwitcher) mViewGroupContentTable
				.findViewById(R.id.xeb_index_switcher);
		// The list container is itself a FlipPageWidget. Registering this activity as its listener
		// is what makes onFlipStarted follow category paging.
		mListViewContainer = (FlipPageWidget) mSwitcherContentTable
				.findViewById(R.id.xeb_index_list_container);
		if (mListViewContainer != null) {
			mListViewContainer.addListener(this);
		}
		mGridViewContentTable = (GridView) mSwitcherContentTable
				.findViewById(R.id.xeb_index_grid);
		// Photo taps open the tapped block through navPhotoClickListener.
		mGridViewContentTable.setOnItemClickListener(navPhotoClickListener);

		mTopNavbar = (NavView) mViewGroupContentTable
				.findViewById(R.id.top_navi_bar);
		mTopNavbar.setBackgroundResource(mSkinManager.getNavigationBarBgResId());
		mTopNavbar.setPadding(0, 3, 0, 0);

		// mInflater must be set before addIndexListWithPic or a cover render uses it; both happen
		// only after this method has run.
		mInflater = LayoutInflater.from(getBaseContext());
		mCoverPageGestureDetector = new GestureDetector(
				new CoverPageGestureDetector());

		// 设置字体样式
		float pcms = (float) (0.045 * mConfigureManager.getWidthPixels() / mConfigureManager
				.getDensity());
		// Both toolbar label sizes scale with screen width in dp: 4.5% for the main line and 3%
		// for the secondary line. At 720 px and density 2.0 that is 16.2 sp and 10.8 sp.
		float scms = (float) (0.03 * mConfigureManager.getWidthPixels() / mConfigureManager
				.getDensity());
		// Only the secondary label takes the skin's media-type text colour; the main label keeps
		// its layout colour.
		int color = this.getResources().getColor(
				mSkinManager.getMediaTypeTextColor());

		// Each of the five buttons repeats the same binding: click handler, main label size,
		// secondary label size and colour.
		rbCover = (LinearLayout) mToolBarContentTable
				.findViewById(R.id.media_type_cover);
		rbCover.setOnClickListener(toolBarClickHandler);
		TextView coverText1 = (TextView) mToolBarContentTable
				.findViewById(R.id.media_type_cover_text1);
		TextView coverText2 = (TextView) mToolBarContentTable
				.findViewById(R.id.media_type_cover_text2);
		coverText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, pcms);
		coverText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, scms);
		coverText2.setTextColor(color);

		rbPhoto = (LinearLayout) mToolBarContentTable
				.findViewById(R.id.media_type_photo);
		rbPhoto.setOnClickListener(toolBarClickHandler);
		TextView photoText1 = (TextView) mToolBarContentTable
				.findViewById(R.id.media_type_photo_text1);
		TextView photoText2 = (TextView) mToolBarContentTable
				.findViewById(R.id.media_type_photo_text2);
		photoText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, pcms);
		photoText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, scms);
		photoText2.setTextColor(color);

		rbAudio = (LinearLayout) mToolBarContentTable
				.findViewById(R.id.media_type_audio);
		rbAudio.setOnClickListener(toolBarClickHandler);
		TextView audioText1 = (TextView) mToolBarContentTable
				.findViewById(R.id.media_type_audio_text1);
		TextView audioText2 = (TextView) mToolBarContentTable
				.findViewById(R.id.media_type_audio_text2);
		audioText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, pcms);
		audioText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, scms);
		audioText2.setTextColor(color);

		rbVideo = (LinearLayout) mToolBarContentTable
				.findViewById(R.id.media_type_video);
		rbVideo.setOnClickListener(toolBarClickHandler);
		TextView videoText1 = (TextView) mToolBarContentTable
				.findViewById(R.id.media_type_video_text1);
		TextView videoText2 = (TextView) mToolBarContentTable
				.findViewById(R.id.media_type_video_text2);
		videoText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, pcms);
		videoText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, scms);
		videoText2.setTextColor(color);

		rbHelp = (LinearLayout) mToolBarContentTable
				.findViewById(R.id.media_type_help);
		rbHelp.setOnClickListener(toolBarClickHandler);
		TextView helpText1 = (TextView) mToolBarContentTable
				.findViewById(R.id.media_type_help_text1);
		TextView helpText2 = (TextView) mToolBarContentTable
				.findViewById(R.id.media_type_help_text2);
		helpText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, pcms);
		helpText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, scms);
		helpText2.setTextColor(color);

	}

	/**
	 * 初始化webview
	 * 
	 * @param contentView
	 * @param blockInfo
	 */
	private void initWebView(View contentView, BlockInfo blockInfo) {
		// Fills a page view with one article block. The block must already be in the cache
		// directory, because the HTML is read from cache path + block id.
		if (contentView != null) {

			initData();

			// The tag records which block this page holds. validateView compares it to avoid
			// reloading, and onFlipCompleted reads it back as the new current block.
			contentView.setTag(blockInfo);
			WebView webView = (WebView) contentView
					.findViewById(R.id.sub_xeb_webview);
			webView.setWebViewClient(new ReaderWebViewClient());
			webView.setOnClickListener(mWebViewClickListener);
			webView.setOnLongClickListener(mWebViewLongClickListener);
			WebSettings settings = webView.getSettings();
			settings.setSupportZoom(false);
			// 设置缓存
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

			settings.setDefaultTextEncodingName("UTF-8");

			settings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);

			if (mConfigureManager != null) {
				// onFontChanged re-applies the text size to all three pages of the flip widget,
				// not only the one being filled.
				onFontChanged(mConfigureManager.getFontSettingValue());
			}

			// A null base URL means the page has no origin; the provider URIs embedded in the HTML
			// are used as written.
			webView.loadDataWithBaseURL(
					null,
					FileUtil.readTxtFile(mXebParser.getCachePath()
							+ blockInfo.getId()), "text/html", "utf-8", null);
		}

	}

	/**
	 * Maps the stored font setting to a WebView text size: entry 0 gives LARGEST, entry 2 gives
	 * SMALLER, and anything else (including entry 1 and unknown values) gives LARGER.
	 */
	private void onFontChangedWebView(WebView webView, String value) {
		if (webView != null) {
			String[] fontValues = this.getResources().getStringArray(
					R.array.reader_font_values);

			if (fontValues[0].equals(value)) {
				webView.getSettings().setTextSize(TextSize.LARGEST);
			} else if (fontValues[2].equals(value)) {
				webView.getSettings().setTextSize(TextSize.SMALLER);
			} else {
				webView.getSettings().setTextSize(TextSize.LARGER);
			}
		}
	}

	/**
	 * 缓存block信息
	 * 
	 * @param info
	 */
	final void preCacheBlock(BlockInfo info) {
		// Prepares a block before it is rendered, according to its type. Type 5 decodes the cover
		// bitmap once. Type 6 parses the navigation lists once. Any other type is written to the
		// cache directory. It is called both from PaperReaderThread and from the UI thread, and
		// the null checks make repeated calls for types 5 and 6 do nothing.
		if (null != info && null != mXebParser) {
			// 5: 封面
			if (info.getType() == 5) {
				if (null == mCoverBitmap) {
					BlockData data = mXebParser.loadBlockData(info);
					if (data instanceof ImageBlockData) {
						ImageBlockData imgData = (ImageBlockData) data;
						try {
							// If decoding fails or runs out of memory, mCoverBitmap stays null,
							// and renderBlock then refuses to show the cover.
							mCoverBitmap = BitmapFactory.decodeByteArray(
									imgData.getBytes(), 0, imgData.getBytes().length);
						} catch (Exception e) {
							e.printStackTrace();

						} catch (OutOfMemoryError e) {
							System.gc();
							e.printStackTrace();
							Log.e("-----" + e);
						}
					}
				}
			// 6: 目录
			} else if (info.getType() == 6) {
				if (null == mTotalNavList) {
					BlockData data = mXebParser.loadBlockData(info);
					if (data instanceof HtmlBlockData) {
						HtmlBlockData htmlBlockData = (HtmlBlockData) data;
						byte[] metaXmlData = htmlBlockData.getBytes();
						DefaultHtmlFetcherImpl fetcher = new DefaultHtmlFetcherImpl();
						// The navigation markup is decoded as GBK; its parsed result fills the
						// node list, the category names and the category-to-image map in one pass.
						fetcher.init(metaXmlData, "GBK");
						mTotalNavList = fetcher.fetch();
						mCategoriesList = fetcher.getCategoryList();
						mIndexImgIdList = fetcher.getIndexImgIdList();
					}
				}
			} else {
				try {
					// A failed cache write is only logged; initWebView will then read whatever
					// file is at that path.
					mXebParser.saveCacheBlock(info);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	private void readPaper() {
		// 进入阅读状态清除所有通知
		if (mPaperInfo != null) {
			// Opening a paper clears all app notifications and marks the paper as read on the
			// shelf.
			NotificationManagerImpl.getInstance(this).clearAllNotification();

			PaperShelfManager shelf = new PaperShelfManager(this);
			shelf.readPaper(mPaperInfo);
		}
	}

	/**
	 * 回收Bitmap数据
	 */
	private void recycle() {

		// Releases title-list bitmaps, the cover and the shared bitmap cache. Called from
		// onDestroy after the views are gone.
		if (null != adapter && adapter.length > 0) {
			for (int t = 0; t < adapter.length; t++) {
				if (null != adapter[t])
					adapter[t].bitmapRecycle();
			}
		}

		if (null != mCoverBitmap) {

			// The field is set to null only after a recycle done here; a bitmap already recycled
			// elsewhere keeps its reference.
			if (!mCoverBitmap.isRecycled()) {
				mCoverBitmap.recycle();
				mCoverBitmap = null;
			}
		}

		BitmapCacheManagerImpl.getInstance(this).clear(this);

		System.gc();

		Log.d("----------recycle bitmap---------");

	}

	private void stateAfterBack() {
		if (null != mToolBarContentTable) {
			// Clears the toolbar check. If the photo grid is the visible child, it also clears the
			// nav bar focus and shows the photo button as pressed, so the toolbar matches what is
			// on screen.
			mToolBarContentTable.clearCheck();
		}
		String currentViewName = mSwitcherContentTable.getCurrentView().getClass()
				.getSimpleName();
		if (currentViewName.equals(GridViewClassName)) {
			if (null != mTopNavbar) {
				mTopNavbar.clearSelfFocus();
			}
			LinearLayout target = (LinearLayout) mToolBarContentTable
					.findViewById(R.id.media_type_photo);
			target.setPressed(true);
		}
	}

	/**
	 * 跳转到音频列表
	 */
	final void switchToAudioGrid() {

		// Despite the name, no grid is shown: the first node whose text ends with the audio marker
		// is rendered directly, and a tip appears when there is none.
		boolean has = false;
		for (Iterator it = mTotalNavList.iterator(); it.hasNext();) {
			XebNaviNode node = (XebNaviNode) it.next();
			if (node.getText().endsWith("|音频")) {

				BlockInfo blockInfo = mXebParser.getBlockInfo(node
						.getBlockId());
				has = true;
				// 预加载
				preCacheBlock(blockInfo);
				// 直接渲染
				renderBlock(blockInfo);
				break;
			}
		}
		if (!has) {
			ToastUtil.ToastShort(getBaseContext(), R.string.dialog_content_tip);
		}

	}

	/**
	 * 跳转到详细列表
	 */
	final void switchToListView() {
		// The switcher has two children, so showNext toggles between them. It is called only while
		// the grid is current, which always leads to the list pager.
		if (null != mSwitcherContentTable) {
			String currentViewName = mSwitcherContentTable.getCurrentView()
					.getClass().getSimpleName();
			if (currentViewName.equals(GridViewClassName)) {
				mSwitcherContentTable.showNext();
			}
		}
	}

	/**
	 * 跳转到图片列表
	 */
	final void switchToPhotoGrid() {
		// Builds the grid adapter on first use. It switches to the grid only when there are
		// photos, and only from the list pager, so repeated taps do not toggle back to the lists.
		mTopNavbar.clearSelfFocus();

		if (mSwitcherContentTable != null) {

			if (mGridViewContentTable.getAdapter() == null) {
				mGridViewContentTable.setAdapter(genPhotoGridAdapter());
			}

			if (mGridViewContentTable.getAdapter() != null
					&& mGridViewContentTable.getAdapter().getCount() > 0) {
				String currentViewName = mSwitcherContentTable.getCurrentView()
						.getClass().getSimpleName();
				if (currentViewName.equals(FlipPageClassName)) {

					mSwitcherContentTable.showNext();
				}
			} else {
				ToastUtil.ToastLong(getBaseContext(),
						R.string.dialog_content_tip);
			}

		}

	}

	/**
	 * 跳转到视频列表
	 */
	final void switchToVideoGrid() {
		// Renders the first node marked as video, the same way as switchToAudioGrid; a tip appears
		// if no node matches.
		boolean has = false;
		for (Iterator it = mTotalNavList.iterator(); it.hasNext();) {
			XebNaviNode node = (XebNaviNode) it.next();
			if (node.getText().endsWith("|视频")) {

				BlockInfo blockInfo = mXebParser.getBlockInfo(node
						.getBlockId());
				has = true;
				// 预加载
				preCacheBlock(blockInfo);
				// 直接渲染
				renderBlock(blockInfo);
				break;
			}
		}
		if (!has) {
			ToastUtil.ToastShort(getBaseContext(), R.string.dialog_content_tip);
		}
	}

	/**
	 * 填充前一页(1)或后一页(2)的view，没有可翻的页则停止翻页
	 */
	private void validateView(int which) {
		// which is FLIP_DIRECTION_PRE or FLIP_DIRECTION_NEXT. Only an available type 0 neighbour
		// is loaded into the matching off-screen page. A missing, unavailable or non-article
		// neighbour (cover, content table, end of paper) blocks flipping in that direction through
		// stopFlipPage.
		if (mCurrentBlockInfo != null) {
			BlockInfo nextBlockInfo = null;
			if (which == FlipPageWidget.FLIP_DIRECTION_PRE) {
				nextBlockInfo = mXebParser.getPreviousBlock(mCurrentBlockInfo);
			} else {
				nextBlockInfo = mXebParser.getNextBlock(mCurrentBlockInfo);
			}
			if (nextBlockInfo != null && nextBlockInfo.isAvailable()
					&& nextBlockInfo.getType() == 0) {

				View contentView = null;
				if (which == FlipPageWidget.FLIP_DIRECTION_PRE) {
					// 预显示
					contentView = mFlipPageWidget.getPreView();
				} else {
					// 预显示
					contentView = mFlipPageWidget.getNextView();
				}

				// 检测，如果tag不是该block则填入内容
				if (contentView != null) {
					Object contentViewTag = contentView.getTag();
					// Reloads only when the page does not already hold this block. For example, if
					// the current block is 12 and the next page is already tagged with block 13,
					// it is left as is.
					if (contentViewTag == null
							|| !(contentViewTag instanceof BlockInfo)
							|| ((BlockInfo) contentViewTag).getId() != nextBlockInfo
									.getId()) {
						preCacheBlock(nextBlockInfo);
						initWebView(contentView, nextBlockInfo);
					}
				}
			} else {
				// 到头了
				mFlipPageWidget.stopFlipPage(which);
			}
		}
	}

	/**
	 * 互动信息
	 */
	private void viewInteractive(XebInteractive interactive) {
		if (null != interactive) {
			// The topic id is the link's aid; the detail screen receives it as a serialized
			// InteractiveTopic.
			InteractiveTopic topic = new InteractiveTopic();
			topic.setTopicId(interactive.getAid());
			Intent intent = new Intent(this, SubInteractInfoActivity.class);
			Bundle extras = new Bundle();
			extras.putSerializable("key_interact_topic_info", topic);
			intent.putExtras(extras);
			this.startActivity(intent);
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages posted from
	 * PaperReaderThread are handled on the UI thread, where rendering is allowed.
	 */
	private Handler mXebHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// msg.obj is the cover block and msg.arg1 is the last-read block id stored by
				// exitReader. An id that resolves to no block falls back to the cover.
				BlockInfo coverBlockInfo = (BlockInfo) msg.obj;
				// 上次阅读的位置(文章页或目录)
				BlockInfo lastBlockInfo = null == mXebParser ? null : mXebParser.getBlockInfo(msg.arg1);
				if (null != lastBlockInfo) {
					preCacheBlock(lastBlockInfo);
					renderBlock(lastBlockInfo);
				} else {
					// 显示封面内容
					renderBlock(coverBlockInfo);
				}
				// 初始化媒体类型按钮
				initRadioButton();
			}
		}
	};

	protected void jumpToCoverPage() {

		// No pre-cache step: this relies on the cover bitmap decoded at startup. If it is absent,
		// renderBlock returns without changing the screen.
		BlockInfo blockInfo = mXebParser.loadCoverBlockInfo();
		renderBlock(blockInfo);

	}

	final void webImageSaveAs(final WebView view) {
		HitTestResult result = view.getHitTestResult();

		Log.d("hit type = " + result.getType());

		// Only plain images get the dialog; links and unknown hits do nothing.
		if (result.getType() == HitTestResult.IMAGE_TYPE) {
			// The hit URL minus the provider prefix is the cached file path. The last path segment
			// becomes the file name, so a block file 77 on a page titled T is saved as <image
			// dir>/T_77.jpg.
			final String srcPath = result.getExtra().substring(
					XebContentProvider.BASE_URI_LEN);
			int start = srcPath.lastIndexOf(File.separator);
			String imgPath = srcPath.substring(start + 1);

			LocalFileManager localLFManager = new LocalFileManager(this);
			String savePath = localLFManager.getPath(localLFManager.PATH_KEY_IMAGE);

			StringBuilder sbDestPath = new StringBuilder();
			sbDestPath.append(savePath).append(File.separator)
					.append(view.getTitle());
			sbDestPath.append("_").append(imgPath).append(".jpg");

			Log.d("srcPath = " + srcPath);
			Log.d("sbDestPath = " + sbDestPath);

			final String destPath = sbDestPath.toString();
			// 弹窗口
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(new String[] { "保存图片", "转发微博" },
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0: {
								// The copy runs on a background task so file I/O does not block
								// the dialog's UI thread.
								new CopyFileTask().execute(srcPath, destPath);
								break;
							}
							case 1: {
								// Setting mImagePath first makes the forward share this image
								// instead of one scraped from the page HTML.
								mImagePath = srcPath;
								onForwardClicked();
								break;
							}
							default: {
								break;
							}

							}
						}
					});
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		} else if (result.getType() == HitTestResult.ANCHOR_TYPE) {

		} else if (result.getType() == HitTestResult.UNKNOWN_TYPE) {

		}
	}

	/**
	 * Takes source and destination paths as params[0] and params[1]. Empty paths report failure
	 * without touching files, and a media scan follows only a successful copy.
	 */
	class CopyFileTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String srcPath = params[0];
			String destPath = params[1];
			boolean result = false;
			if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(destPath)) {
				Log.w("unexcepted source path or destination path.");
			} else {
				result = FileUtil.copyFileTo(srcPath, destPath);

				// 媒体扫描
				if (result) {
					FileUtil.fileScan(XebPaperReaderActivity.this, destPath);
				}

			}
			return result;
		}

		protected void onPostExecute(Boolean result) {
			// The result may arrive after the activity has started finishing; no toast is shown
			// then, and the application context is used for the toast otherwise.
			if (XebPaperReaderActivity.this.isFinishing()) {
				Log.w(this.getClass().getName() + " is finishing.");
			} else {
				if (result) {
					// 提示成功，注意，必须防止AsyncTask的滞后性导致Activity已经被销毁
					ToastUtil.ToastShort(getApplication(),
							R.string.image_save_success);

				} else {
					// 提示失败
					ToastUtil.ToastShort(getApplication(),
							R.string.image_save_failure);
				}
			}
		}
	};

	/**
	 * 懒加载，优先展示待展示信息
	 */
	class LazyPreloadTask extends AsyncTask<BlockInfo, Integer, BlockInfo> {

		/**
		 * Runs the parser's preload off the UI thread and hands back the same block. It returns
		 * null when the parser or block is missing, which skips the neighbour fill.
		 */
		@Override
		protected BlockInfo doInBackground(BlockInfo... params) {
			BlockInfo resultInfo = null;
			if (mXebParser != null && params[0] != null) {
				try {
					mXebParser.preLoad(params[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				resultInfo = params[0];
			}
			return resultInfo;
		}

		protected void onPostExecute(BlockInfo result) {

			if (result != null) {
				// 加上预缓存功能
				validateView(FlipPageWidget.FLIP_DIRECTION_PRE);
				validateView(FlipPageWidget.FLIP_DIRECTION_NEXT);
			}

		}

	}

	class CoverPageGestureDetector extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A right-to-left swipe opens the content table when it covers more than 120 px
			// horizontally at over 150 px/s, with at most 250 px of vertical drift. Down at x=600
			// and up at x=400 is 200 px, which qualifies if fast enough.
			final int FLING_MIN_VELOCITY = 150;
			final int FLING_MIN_DISTANCE = 120;
			final int FLING_MIN_VERTICAL_DISTANCE = 250;

			if (Math.abs(e1.getY() - e2.getY()) > FLING_MIN_VERTICAL_DISTANCE) {
				return false;
			} else if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				// 跳转到目录
				BlockInfo block = mXebParser.loadContentTableBlockInfo();
				renderBlock(block);
				return true;
			}

			return super.onFling(e1, e2, velocityX, velocityY);
		}

	}

	/**
	 * WebView的client响应类
	 * 
	 */
	class ReaderWebViewClient extends WebViewClient {

		/**
		 * Returning false lets the WebView load the URL itself, which happens for every URL that
		 * is not an interactive link and for failed text or media lookups. Returning true consumes
		 * the link.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			boolean result = true;

			XebInteractive interactive = XebUtil
					.parseInteractUrlProtocol(url);
			if (interactive == null) {
				return false;
			}
			// 处理一般互动信息
			if (interactive.getType() == 2) {
				// 互动资讯
				if (mConfigureManager.isNetworkOpen()) {
					viewInteractive(interactive);
				} else {
					ToastUtil.ToastShort(getBaseContext(),
							R.string.network_closed);
				}
			} else if (interactive.getType() == 12) {
				// 打开外部链接
				if (mConfigureManager.isNetworkOpen()) {
					Uri uri = Uri.parse(interactive.getXref());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else {
					ToastUtil.ToastShort(getBaseContext(),
							R.string.network_closed);
				}

			} else if (interactive.getType() == 10) {

				String aid = interactive.getAid();
				try {

					// Type 10 treats aid as a text block id and shows that block's HTML; a bad id
					// or a parser error falls through to a normal load.
					int text_id = Integer.parseInt(aid);

					/** 获取TextBlock */
					String html = mXebParser.getTextBlock(text_id);
					viewText(html);

				} catch (Exception e) {
					result = false;
				}

			} else if (interactive.getType() == 11) {
				// 不做处理
			} else if (interactive.getType() == 5
					|| interactive.getType() == 4
					|| interactive.getType() == 6
					|| interactive.getType() == 7
					|| interactive.getType() == 8) {

				// Media types write the block bytes to cache path + aid, the same naming used for
				// cached blocks, and pass that file path to the player.
				StringBuilder buf = new StringBuilder();
				buf.append(mXebParser.getCachePath()).append(
						interactive.getAid());
				String path = buf.toString();

				String aid = interactive.getAid();
				BlockData data = null;

				try {

					int blockId = Integer.parseInt(aid);
					BlockInfo blockInfo = mXebParser.getBlockInfo(blockId);
					data = mXebParser.loadBlockData(blockInfo);

				} catch (Exception e) {

				}

				if (data == null) {
					result = false;
				} else {
					// 存起来后交给播放器
					FileUtil.saveFile(data.getBytes(), path);
					Intent intent = new Intent(XebPaperReaderActivity.this,
							Player.class).putExtra("url", path);
					startActivity(intent);
				}

			} else if (interactive.getType() == 13) {
				// 跳转到指定block
				String aid = interactive.getAid();
				try {
					int blockId = Integer.parseInt(aid);
					BlockInfo blockInfo = mXebParser.getBlockInfo(blockId);
					preCacheBlock(blockInfo);
					renderBlock(blockInfo);
				} catch (Exception e) {

				}
			}

			return result;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}

	/**
	 * Shows a block by type: 5 cover, 6 content table, 0 article. A cover or content table whose
	 * data is missing returns early and leaves the current block unchanged. Any other type changes
	 * nothing on screen but is still recorded as current.
	 */
	public void renderBlock(BlockInfo nextBlockInfo) {
		if (nextBlockInfo != null) {
			if (nextBlockInfo.getType() == 5) {

				if (mCoverBitmap == null) {
					// 封面不存在
					return;
				}
				View contentView = mInflater.inflate(R.layout.sub_xeb_cover,
						mViewContainer, false);
				ImageView coverImageView = (ImageView) contentView
						.findViewById(R.id.sub_xeb_coverview);
				// The touch listener feeds the cover gesture detector, which turns a left swipe
				// into the content table.
				coverImageView.setOnTouchListener(onCoverPageTouchListener);
				coverImageView.setImageBitmap(mCoverBitmap);
				mViewContainer.removeAllViews();
				mViewContainer.addView(contentView);
				mToolBarContent.setVisibility(View.VISIBLE);
				ImageView menuImageView = (ImageView) this
						.findViewById(R.id.btn_menu);
				// The menu button is hidden on the cover and shown again for articles.
				menuImageView.setVisibility(View.GONE);
			} else if (nextBlockInfo.getType() == 6) {

				// The lists and nav bar are built only once per activity; later visits reuse them.
				if (!isContentLoaded) {
					if (mTotalNavList == null) {
						// 导航列表不存在
						return;
					}

					// Categories starting with 图片 get no tab, because photos are reached through
					// the grid.
					List listItems = new ArrayList(mCategoriesList.size());

					final int size = mCategoriesList.size();

					for (int i = 0; i < size; i++) {
						String tmp = (String) mCategoriesList.get(i);
						if (!tmp.startsWith("图片")) {
							listItems.add(tmp);
						}
					}

					NavBaseAdapter navAdapter = new NavBaseAdapter(this,
							listItems);
					mTopNavbar.setAdapter(navAdapter);

					int count = navAdapter.getCount();

					// One adapter slot per tab; addIndexListWithPic fills slot i for tab i.
					adapter = new NewsTitleListAdapter[count];
					View[] navViews = mTopNavbar.getNavView();
					// 绑定数据
					for (int i = 0; i < count; i++) {
						mTopNavbar.setMl(navMoveListener);

						String nav_name = (String) listItems.get(i);
						if (null != navViews) {
							// The nav view's tag is the category name, which moveStart uses to
							// find the matching list page.
							navViews[i].setTag(nav_name);
						}
						addIndexListWithPic(nav_name, i);
					}

					isContentLoaded = true;
				}

				// Unlike articles, the content table shows the header, which carries the paper
				// title.
				mFlipPageHead.setVisibility(View.VISIBLE);

				mViewContainer.removeAllViews();
				mViewContainer.addView(mFlipPageHead);
				mViewContainer.addView(mViewGroupContentTable);
				// 隐藏工具栏
				mToolBarContent.setVisibility(View.GONE);
				// Builds the grid here if initRadioButton has not done so yet.
				if (null == mGridViewContentTable.getAdapter()) {
					mGridViewContentTable.setAdapter(genPhotoGridAdapter());
				}

			} else if (nextBlockInfo.getType() == 0) {
				// The flipper is reset before loading, so the new block goes into a fresh current
				// page; LazyPreloadTask then fills its neighbours asynchronously.
				mFlipPageWidget.reSet();

				mFlipPageHead.setVisibility(View.GONE);
				// 初始化webView
				initWebView(mFlipPageWidget.getCurrentView(), nextBlockInfo);
				// 当前页改变了，预加载前后两页内容，使用异步任务
				new LazyPreloadTask().execute(nextBlockInfo);

				mViewContainer.removeAllViews();
				mViewContainer.addView(mFlipPageHead);
				mViewContainer.addView(mFlipPageWidget);
				mToolBarContent.setVisibility(View.VISIBLE);
				ImageView menuImageView = (ImageView) this
						.findViewById(R.id.btn_menu);
				menuImageView.setVisibility(View.VISIBLE);
			}

			// Every later action (back key, bookmark, forward, flip setup in dispatchTouchEvent)
			// reads this value.
			mCurrentBlockInfo = nextBlockInfo;
		}
	}

	private View.OnTouchListener onCoverPageTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			if (mCoverPageGestureDetector != null) {
				mCoverPageGestureDetector.onTouchEvent(event);
			}
			// Consuming every event, including the first down, keeps the move and up events
			// coming, which the fling detection needs.
			return true;
		}

	};

	private NavView.MoveListener navMoveListener = new NavView.MoveListener() {

		public void moveStart(View v) {
			// Tapping a tab leaves the photo grid, clears the toolbar check and pages the list
			// pager to that category's list.
			switchToListView();
			if (null != mToolBarContentTable) {
				mToolBarContentTable.clearCheck();
			}
			String viewTag = (String) v.getTag();

			if (!TextUtils.isEmpty(viewTag)) {
				mListViewContainer.snapToScreenByTag(viewTag);
			}
		}

		public void moveEnd(View v) {

		}

	};

	/**
	 * Compared with getSimpleName() of the switcher's current child; renaming either widget class
	 * breaks view detection.
	 */
	private static final String FlipPageClassName = "FlipPageWidget";

	private static final String GridViewClassName = "GridView";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The options menu opens only when the article flipper is on screen, not on the cover or
		// content table.
		if (mFlipPageWidget != null && !mFlipPageWidget.isShown()) {
			return false;
		} else {
			return super.onMenuOpened(featureId, menu);
		}
	}

	@Override
	public void onFlipCompleted() {

		// The isShown check limits this to article flips, since the category pager reports to the
		// same listener. The finished page's tag becomes the current block, and the new neighbours
		// are filled.
		if (mFlipPageWidget != null && mXebParser != null && mFlipPageWidget.isShown()) {
			View currentView = mFlipPageWidget.getCurrentView();
			if (currentView != null) {
				// 重置当前页blockInfo
				mCurrentBlockInfo = (BlockInfo) currentView.getTag();
				if (mCurrentBlockInfo != null) {
					if (mConfigureManager.isFlipPageSound()) {
						playFlipPageSound();
					}

					// 翻页完成后预加载前后页
					validateView(FlipPageWidget.FLIP_DIRECTION_PRE);
					validateView(FlipPageWidget.FLIP_DIRECTION_NEXT);
				}
			}

		}

	}

	@Override
	public void onFlipStarted() {

		// Only category paging matters here: the nav bar highlight moves to the tab at the
		// incoming screen index, which matches because lists were added in tab order.
		String currentViewName = mSwitcherContentTable.getCurrentView().getClass()
				.getSimpleName();
		if (currentViewName.equals(FlipPageClassName)) {
			// 读取目录
			int nextScreen = mListViewContainer.getNextScreen();
			if (nextScreen != FlipPageWidget.INVALID_SCREEN) {
				View currNavView[] = mTopNavbar.getNavView();
				if (currNavView != null) {
					mTopNavbar.moveNextNav(currNavView[nextScreen]);
				}
			}
		}

	}

	@Override
	public void onNotFlipNext() {
		// Called when no further page exists in that direction, after validateView has stopped
		// flipping.
		ToastUtil.ToastShort(getBaseContext(), R.string.reach_the_last_chapter);
	}

	@Override
	public void onNotFlipPre() {
		ToastUtil.ToastShort(getBaseContext(), R.string.reach_the_first_chapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The intent must carry the paper under key_read_paper; its file path and message id are
		// used right away.
		mPaperInfo = (LocalPaperInfo) extras.getSerializable("key_read_paper");
		mFilePath = mPaperInfo.getFilePath();
		prefs = new PaperSharePreference(this);
		prefs.saveLastReadPaper(mPaperInfo.getMsgId());

		// 初始化换肤功能类
		mSkinManager = new SkinManager();
		int skinId = mPaperInfo.getSkinId();
		// An out-of-range skin id such as 7 falls back to skin 0.
		if (skinId < 0 || skinId > 4) {
			skinId = 0;
		}
		mSkinManager.setSkinId(skinId);

		ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard is emptied so that only text copied during this session can trigger the
		// forward message in dispatchTouchEvent.
		clip.setText(""); // 清空剪切板内容

		// A missing file ends the activity with a toast. Otherwise the notifications are cleared,
		// then the views are built, then loading starts; views come before loading because the
		// loader's handler renders into them.
		if (FileUtil.isExist(mFilePath)) {
			// 进入阅读状态清除所有通知
			readPaper();
			// 初始化UI
			initUI();
			// 读取内容
			new PaperReaderThread(this).start();

		} else {
			ToastUtil.ToastShort(getBaseContext(), R.string.error_xeb_notfound);
			finish();
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Bitmaps are recycled after the activity is torn down.
		recycle();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. The bookmark screen returns the block id as bm_position, and
		// -1 means it could not provide one.
		switch (resultCode) {
		case Activity.RESULT_OK: {
			int blockId = data.getIntExtra("bm_position", -1);
			if (blockId != -1) {
				BlockInfo blockInfo = mXebParser.getBlockInfo(blockId);
				preCacheBlock(blockInfo);
				// 直接渲染
				renderBlock(blockInfo);
			} else {
				ToastUtil.ToastShort(getBaseContext(),
						R.string.bookmark_xeb_error);
			}
			break;
		}
		}
	}

	@Override
	protected String fetchCurrentBookmarkText(int maxCount) {
		// 需要读取HTML取出标题内容
		String currentText = getResources().getString(R.string.app_name);
		// Defaults to the app name when the page HTML cannot be read. An empty or missing title
		// falls back to the paper title, and the result is cut to maxCount characters when
		// maxCount is positive, so a 25-character title with maxCount 20 keeps its first 20.
		String outText = XebUtil.getHtmlText(this, mCurrentBlockInfo,
				mPaperInfo);
		if (!TextUtils.isEmpty(outText)) {
			int startTitleIndex = outText.indexOf("<title>");
			int endTitleIndex = outText.indexOf("</title>");
			currentText = startTitleIndex < 0 || endTitleIndex < 0 ? ""
					: outText.substring(startTitleIndex + 7, endTitleIndex);

			if (TextUtils.isEmpty(currentText)) {
				if (mPaperInfo != null) {
					currentText = mPaperInfo.getPaperTitle();
				} else {
					currentText = getResources().getString(R.string.app_name);
				}
			}

			if (maxCount > 0 && currentText.length() > maxCount) {
				currentText = currentText.substring(0, maxCount);
			}
		}

		return currentText;
	}

	@Override
	protected void addBookmark() {
		BookmarkManager bookmarkManager = new BookmarkManager(getBaseContext());
		// Bookmarks are allowed only on article pages and are keyed by paper plus block id; a
		// duplicate key is reported instead of added.
		if (mPaperInfo != null && mCurrentBlockInfo != null) {
			if (mCurrentBlockInfo.getType() != 0) {
				ToastUtil.ToastShort(getBaseContext(),
						R.string.bookmark_add_cannot_error);
				return;
			}
			// 拼凑
			int blockId = mCurrentBlockInfo.getId();

			String title = fetchCurrentBookmarkText(20);

			if (TextUtils.isEmpty(title)) {
				ToastUtil.ToastShort(getBaseContext(),
						R.string.bookmark_add_cannot_error);
			} else if (bookmarkManager
					.isExistBookmark(mPaperInfo, blockId)) {
				ToastUtil.ToastShort(getBaseContext(),
						R.string.bookmark_has_already_exist);
			} else {
				boolean added = bookmarkManager.addBookmark(mPaperInfo,
						blockId, title);
				if (added) {
					ToastUtil.ToastShort(getBaseContext(),
							R.string.bookmark_add_success);
				}
			}
		} else {
			Log.v("the paper or current block info is null");
		}
	}

	/**
	 * Joins the scraped title, a share link carrying mAid, the product name in book-title marks
	 * and a fixed mention. onForwardClicked sets mTitle and mAid just before calling this.
	 */
	public String buildWeiBoContent() {
		StringBuilder contentBuilder = new StringBuilder();
		if (!TextUtils.isEmpty(mTitle)) {
			contentBuilder.append(mTitle);
		}
		if (!TextUtils.isEmpty(mAid)) {
			contentBuilder
					.append(" http://share.example/s.do?tl=7176&newsID="
							+ mAid);
		}
		if (mPaperInfo != null
				&& !TextUtils.isEmpty(mPaperInfo.getProductName())) {
			String productName = mPaperInfo.getProductName();

			contentBuilder.append(" 来自于《");
			contentBuilder.append(productName);
			contentBuilder.append("》 ");
		}
		contentBuilder.append(" @示例账号");

		return contentBuilder.toString();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-syncs the toolbar when returning from bookmark, share or interactive screens.
		stateAfterBack();
	}

	@Override
	protected void showManageBookmark() {
		// 显示管理页面
		Intent intent = new Intent(this, ManageBookmarkActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("key_bm_paper", mPaperInfo);
		intent.putExtras(bundle);
		// Request code 2; onActivityResult handles the chosen bookmark without checking the code.
		startActivityForResult(intent, 2);
	}

	/**
	 * 字体改变回调接口
	 */
	@Override
	protected void onFontChanged(String value) {
		// Applies the new size to the current, previous and next pages, so off-screen pages
		// already match when flipped into view.
		if (mFlipPageWidget != null) {
			View currView = mFlipPageWidget.getCurrentView();
			if (currView != null) {
				onFontChangedWebView((WebView) currView
						.findViewById(R.id.sub_xeb_webview), value);
			}

			View preView = mFlipPageWidget.getPreView();
			if (preView != null) {
				onFontChangedWebView((WebView) preView
						.findViewById(R.id.sub_xeb_webview), value);
			}

			View nextView = mFlipPageWidget.getNextView();
			if (nextView != null) {
				onFontChangedWebView((WebView) nextView
						.findViewById(R.id.sub_xeb_webview), value);
			}
		}
	}

	@Override
	protected void backToContable() {
		// 返回报纸内容目录
		if (null == mXebParser) {
			finish();
		} else {
			// 走到这里不正常
			if (null == mCurrentBlockInfo) {
				mCurrentBlockInfo = mXebParser.loadContentTableBlockInfo();
			}

			if (mCurrentBlockInfo.getType() == 5) {
				// 封面按返回键则返回到目录
				BlockInfo contentBlockInfo = mXebParser
						.loadContentTableBlockInfo();
				renderBlock(contentBlockInfo);
				stateAfterBack();

			} else if (mCurrentBlockInfo.getType() == 6) {
				exitReader();
			} else if (mCurrentBlockInfo.getType() == 0) {
				// 子栏目页，返回到目录
				View currentView = mFlipPageWidget.getCurrentView();
				if (currentView != null) {
					((WebView) (currentView.findViewById(R.id.sub_xeb_webview)))
							.clearView();
				}

				BlockInfo contentBlockInfo = mXebParser
						.loadContentTableBlockInfo();
				renderBlock(contentBlockInfo);
				stateAfterBack();

			}
		}
	}

	/**
	 * 系统键盘返回键操作退出阅读器.
	 */
	@Override
	protected void exitReader() {
		// 保存尾屏

		if (mPaperInfo != null && mCurrentBlockInfo != null) {
			// The stored block id is what PaperReaderThread later reads as the last read position.
			// Setting both fields to null keeps a second call from saving again.
			PaperShelfManager paperManager = new PaperShelfManager(this);
			paperManager.updatePaperLastReadPosition(mPaperInfo,
					mCurrentBlockInfo.getId());
			mPaperInfo = null;
			mCurrentBlockInfo = null;
		}

		if (mXebParser != null) {
			// The parser is closed last, after the position that needed it has been saved.
			mXebParser.close();
			mXebParser = null;
		}
		finish();
	}

	@Override
	protected void onForwardClicked() {
		// Only article pages can be shared. isForwardMode is set here and consumed by the next
		// touch in dispatchTouchEvent.
		if (mPaperInfo != null && mCurrentBlockInfo != null) {
			if (mCurrentBlockInfo.getType() != 0) {
				ToastUtil.ToastShort(getBaseContext(),
						R.string.menu_forward_cannot_error);
				return;
			}
			this.isForwardMode = true;
			String content = XebUtil.getHtmlText(this, mCurrentBlockInfo,
					mPaperInfo);
			if (!TextUtils.isEmpty(content)) {
				// 抓取图片
				if (TextUtils.isEmpty(mImagePath)) {
					mImagePath = fetchImagePathFromHtml(content);
				}

				mTitle = fetchTitleFromHtml(content);

				mAid = fetchAidFromHtml(content);
			}

			Intent intent = new Intent(this, ShareActivity.class);
			intent.putExtra("img", mImagePath);
			intent.putExtra("content", buildWeiBoContent());
			startActivity(intent);
		} else {
			Log.v("the paper or current block info is null");
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		boolean rslt = true;
		// Any touch on the cover opens the content table, and the event goes to no view.
		if (mCurrentBlockInfo != null
				&& mCurrentBlockInfo.getType() == 5) {
			BlockInfo contentBlockInfo = mXebParser
					.loadContentTableBlockInfo();
			renderBlock(contentBlockInfo);
			stateAfterBack();
			rslt = false;
		} else if (isForwardClickMode || isForwardMode
				|| mFlipPageWidget.isFlipNext() || mFlipPageWidget.isFlipPre()) {

			// The touch right after a forward message is shown is swallowed once and clears the
			// flag.
			if (isForwardClickMode && !isForwardMode) {
				isForwardClickMode = false;
				rslt = false;
			} else {

				ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				String content = null;
				// Text copied from the page during forward mode or a flip opens the forward
				// message with that text. The clipboard is then emptied so the same text does not
				// trigger again.
				if (clip.hasText()) {
					content = clip.getText().toString();
				}

				if (TextUtils.isEmpty(content)) {
					rslt = super.dispatchTouchEvent(ev);
				} else {
					showForwardMessage(content);
					isForwardMode = false;
					isForwardClickMode = true;
					clip.setText(""); // 清空剪切板内容
					rslt = false;// 消费事件
				}
			}

		} else {
			// 判断方向
			// 前一页
			BlockInfo preBlockInfo = mXebParser
					.getPreviousBlock(mCurrentBlockInfo);
			if (preBlockInfo != null && preBlockInfo.isAvailable()
					&& preBlockInfo.getType() == 0) {

				BlockInfo nextBlockInfo = mXebParser
						.getNextBlock(mCurrentBlockInfo);

				if (nextBlockInfo != null && nextBlockInfo.isAvailable()
						&& nextBlockInfo.getType() == 0) {
					mFlipPageWidget.startFlipPage(FlipPageWidget.FLIP_DIRECTION_PRE);
					mFlipPageWidget
							.startFlipPage(FlipPageWidget.FLIP_DIRECTION_NEXT);
				} else {
					mFlipPageWidget.startFlipPage(FlipPageWidget.FLIP_DIRECTION_PRE);
				}

			} else {
				mFlipPageWidget.startFlipPage(FlipPageWidget.FLIP_DIRECTION_NEXT);
			}
			rslt = super.dispatchTouchEvent(ev);
		}

		return rslt;
	}

	class PaperReaderThread extends Thread {
		/**
		 * Shows a cancellable progress dialog from the constructor, which runs on the UI thread in
		 * onCreate. run() then loads the paper in the background.
		 */
		private Context mContext;
		private ProgressDialog pDialog;

		public PaperReaderThread(Context context) {
			this.mContext = context;

			pDialog = new ProgressDialog(context);

			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});

			pDialog.setCancelable(true);
			pDialog.setMessage(getResources().getString(R.string.loading));
			pDialog.show();
		}

		@Override
		public void run() {
			mXebParser = new XebParser(mContext, mPaperInfo);
			try {
				// An init failure is only logged; loading continues with the same parser.
				mXebParser.init();
			} catch (Exception e) {
				Log.w("unexption init the xeb parser");
				e.printStackTrace();
			}

			BlockInfo blockInfo = mXebParser.loadCoverBlockInfo();
			// The null checks skip work already done, since preCacheBlock fills these fields.
			if (mCoverBitmap == null) {
				preCacheBlock(blockInfo);
			}

			// 第一次机制初始化
			if (mTotalNavList == null) {
				BlockInfo contentBlockInfo = mXebParser.loadContentTableBlockInfo();
				preCacheBlock(contentBlockInfo);
			}

			int lastPosition = mPaperInfo.getLastReadPosition();

			// 通知显示封面或上次阅读的位置
			Message msg = new Message();
			// The cover block goes along as the fallback in case the last read position resolves
			// to no block.
			msg.obj = blockInfo;
			msg.what = 1;
			msg.arg1 = lastPosition;

			mXebHandler.sendMessage(msg);

			if (pDialog != null) {
				// The dialog is dismissed once the render request has been posted.
				pDialog.dismiss();
			}
		}
	}
}
