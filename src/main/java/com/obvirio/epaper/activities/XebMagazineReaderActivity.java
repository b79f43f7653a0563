/*
 * Opens a downloaded xeb paper, passed in as a LocalPaperInfo, and shows it as swipeable pages.
 * LoadTask parses the file off the UI thread: it caches each image block to a file, records its
 * block id in mPageIds, and reads the GBK contents table into navigation nodes. The parser is
 * stored in mXebParser only after all of that succeeds. mPageIds maps pager positions to block
 * ids, and every later step uses it: the image viewer URI, reopening the page last read, and
 * saving the reading position on back. The parser is closed when the activity is destroyed.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obvirio.epaper.activities.adapter.MagReaderContentAdapter;
import com.obvirio.epaper.activities.adapter.MagReaderPagerAdapter;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.html.DefaultHtmlFetcherImpl;
import com.obvirio.epaper.html.XebNaviNode;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.widget.MagContentView;
import com.obvirio.epaper.widget.MagReaderView;
import com.obvirio.epaper.xeb.XebParser;
import com.xeb.reader.block.BlockData;
import com.xeb.reader.block.BlockInfo;
import com.xeb.reader.block.HtmlBlockData;
import com.xeb.reader.block.ImageBlockData;

import java.util.ArrayList;
import java.util.List;

/**
 * Magazine reader (vType "1"): the cover and the image blocks of the paper as pages in a
 * ViewPager, a contents popup of the headlines, each opening its article in a popup.
 */
public class XebMagazineReaderActivity extends Activity {

	/**
	 * Prefix of the URI handed to SubImageActivity; the cache path and block id are appended to it
	 * directly.
	 */
	private static final String CONTENT_URI = "content://com.obvirio.epaper.market.htmlfileprovider";

	private LocalPaperInfo mPaperInfo;
	private XebParser mXebParser;
	private ViewPager mViewPager;
	private Button mContentButton;
	private MagContentView mContentView;
	private MagReaderView mReaderView;
	private GestureDetector mTapDetector;
	/** Block ids of the pages, in pager order. */
	private final List<Integer> mPageIds = new ArrayList<Integer>();
	private List mNaviList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.z_xeb_mag_read);
		// The extra must be present; a missing paper fails on the next line.
		mPaperInfo = (LocalPaperInfo) getIntent().getSerializableExtra("key_read_paper");
		((TextView) findViewById(R.id.head_title)).setText(mPaperInfo.getPaperTitle());
		mViewPager = (ViewPager) findViewById(R.id.mag_reader_view_pager);
		mContentButton = (Button) findViewById(R.id.mag_readr_btn);
		mContentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showContents();
			}
		});
		mTapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				viewPageImage();
				return true;
			}
		});
		// The shelf is told the paper is being read before loading starts.
		new PaperShelfManager(this).readPaper(mPaperInfo);
		new LoadTask().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mXebParser != null) {
			mXebParser.close();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch passes through here before the views get it, and the super call still
		// delivers it, so swiping the pager keeps working. Only a confirmed single tap, one that
		// is not part of a double tap, opens the image.
		mTapDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onBackPressed() {
		// Saves the block id, not the pager index, and only after a successful load with at least
		// one page.
		if (mXebParser != null && !mPageIds.isEmpty()) {
			new PaperShelfManager(this).updatePaperLastReadPosition(mPaperInfo,
					mPageIds.get(mViewPager.getCurrentItem()));
		}
		super.onBackPressed();
	}

	/** Opens the page shown in the zoomable image viewer. */
	final void viewPageImage() {
		if (!mPageIds.isEmpty()) {
			Intent intent = new Intent(this, SubImageActivity.class);
			intent.putExtra(SubImageActivity.EXTRA_DATA_KEY, CONTENT_URI
					+ mXebParser.getCachePath() + mPageIds.get(mViewPager.getCurrentItem()));
			startActivity(intent);
		}
	}

	final void showContents() {
		// Null until loading has found an HTML contents table, so the button does nothing before
		// then, or when there is no table.
		if (mNaviList == null) {
			return;
		}
		// The popup is built only once; later presses only toggle it and keep the button text in
		// step.
		if (mContentView == null) {
			List titles = new ArrayList();
			for (Object node : mNaviList) {
				titles.add(((XebNaviNode) node).getText());
			}
			mContentView = new MagContentView(this, mViewPager, new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mContentView.dismiss();
					mContentButton.setText(R.string.z_btn_show_content);
					showArticle((XebNaviNode) mNaviList.get(position));
				}
			});
			mContentView.setMagContentAdapter(new MagReaderContentAdapter(this, titles, null, null, null));
		}
		if (mContentView.isShowing()) {
			mContentView.dismiss();
			mContentButton.setText(R.string.z_btn_show_content);
		} else {
			mContentView.showMagContentView(0, 0);
			mContentButton.setText(R.string.z_btn_hide_content);
		}
	}

	final void showArticle(XebNaviNode node) {
		BlockInfo info = mXebParser.getBlockInfo(node.getBlockId());
		try {
			// The article must be written to the cache before the reader view loads it by path. A
			// failure shows a toast and opens nothing.
			mXebParser.saveCacheBlock(info);
		} catch (Exception e) {
			ToastUtil.ToastShort(this, R.string.z_load_data_fail);
			return;
		}
		if (mReaderView == null) {
			mReaderView = new MagReaderView(this, mViewPager);
		}
		mReaderView.setWebViewData(mXebParser.getCachePath() + info.getId());
		mReaderView.showMagReaderView();
	}

	class LoadTask extends AsyncTask<Void, Void, List<String>> {

		@Override
		protected void onPreExecute() {
			ToastUtil.ToastShort(XebMagazineReaderActivity.this, R.string.z_loading);
		}

		@Override
		protected List<String> doInBackground(Void... params) {
			XebParser parser = new XebParser(XebMagazineReaderActivity.this, mPaperInfo);
			List<String> pages = new ArrayList<String>();
			try {
				parser.init();
				for (BlockInfo info = parser.nextBlockInfo(); info != null; info = parser.nextBlockInfo()) {
					// Only image blocks become pages. Other blocks are read and skipped, and are
					// cached only when opened from the contents.
					if (parser.loadBlockData(info) instanceof ImageBlockData) {
						parser.saveCacheBlock(info);
						mPageIds.add(info.getId());
						pages.add("file://" + parser.getCachePath() + info.getId());
					}
				}
				// A contents table that is not HTML leaves mNaviList null.
				BlockData table = parser.loadBlockData(parser.loadContentTableBlockInfo());
				if (table instanceof HtmlBlockData) {
					DefaultHtmlFetcherImpl fetcher = new DefaultHtmlFetcherImpl();
					fetcher.init(table.getBytes(), "GBK");
					mNaviList = fetcher.fetch();
				}
			} catch (Exception e) {
				// Any failure drops the pages and leaves mXebParser null, so back and destroy skip
				// it.
				e.printStackTrace();
				return null;
			}
			mXebParser = parser;
			return pages;
		}

		@Override
		protected void onPostExecute(List<String> pages) {
			// A paper with no image blocks is treated like a failed load.
			if (pages == null || pages.isEmpty()) {
				ToastUtil.ToastShort(XebMagazineReaderActivity.this, R.string.z_load_data_fail);
				finish();
				return;
			}
			mViewPager.setAdapter(new MagReaderPagerAdapter(XebMagazineReaderActivity.this, pages,
					new DisplayImageOptions.Builder().cacheInMemory().build()));
			// The saved value is a block id. With pages 3, 7 and 12 and a saved id of 12, the
			// pager opens at index 2. An index of 0 is already the first page, and -1, an id not
			// found, keeps the first page.
			int last = mPageIds.indexOf(mPaperInfo.getLastReadPosition());
			if (last > 0) {
				mViewPager.setCurrentItem(last);
			}
		}
	}
}
