/*
 * Extends the paper info screen for magazines. After the base render fills in the product details
 * and price, each item of the page's image-text list blocks becomes a LocalPaperInfo in a
 * MagGridAdapter grid. Each item's cover is fetched through a second image queue keyed by the item
 * id. renderImage passes those covers to the adapter, while the base still handles the product
 * icon keyed by pid. A grid button either opens the subscribe dialog or builds a
 * DownloadXebPaperTask for the bound service.
 */
package com.obvirio.epaper.activities;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obvirio.epaper.activities.adapter.MagGridAdapter;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.core.CacheImgAsyntaskQueue;
import com.obvirio.epaper.core.OnMagBtnClickListener;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.service.IFeedback;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlImage;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlPage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 杂志详情: the paper info screen, plus the magazine's issues (the page's type 3 block) in a grid.
 * A free issue's button queues its download; a priced one is bought by subscribing, which the
 * operator bills.
 */
public class SubMagazineInfoActivity extends SubPaperInfoActivity {

	private MagGridAdapter mAdapter;

	@Override
	protected boolean isMagazine() {
		return true;
	}

	@Override
	protected void render(XmlPage page) {
		super.render(page);
		// The base render has already shown the failure toast for an empty page.
		if (page.getElements() == null) {
			return;
		}
		final List issues = new ArrayList();
		CacheImgAsyntaskQueue queue = new CacheImgAsyntaskQueue(this, this);
		for (Object o : page.getElements()) {
			if (!(o instanceof XmlBlock) || ((XmlBlock) o).getBlockType() != XmlBlock.BLOCK_TYPE_IMAGE_TEXT_LIST) {
				continue;
			}
			XmlBlock block = (XmlBlock) o;
			// Only the first getNum() elements are read, so getNum() must not exceed the block's
			// element count.
			for (int i = 0; i < block.getNum(); i++) {
				XmlItem item = (XmlItem) block.getElements().get(i);
				LocalPaperInfo info = new LocalPaperInfo();
				info.setMsgId(item.getId());
				info.setPaperTitle(item.getTitle());
				info.setUrl(item.getHref());
				// The item's num is taken as the issue's file size. Every issue carries the
				// product's price, as read by the base render.
				info.setFileSize(item.getNum());
				info.setProductId(pid);
				info.setPrice(price);
				info.setThumbnailFilePath(getCacheDir() + File.separator + "onlinepaper_" + item.getId());
				issues.add(info);
				// The first element of each item must be an XmlImage; its source becomes the
				// cover, stored under the item id.
				queue.addCacheImage(item.getId(), ((XmlImage) item.getElements().get(0)).getSrc());
			}
		}
		mAdapter = new MagGridAdapter(this, issues, null);
		mAdapter.setOnMagBtnClickListener(new OnMagBtnClickListener() {
			public void OnClick(View v, int position) {
				LocalPaperInfo info = (LocalPaperInfo) issues.get(position);
				// Any price above 0 goes to the product's subscribe dialog; free issues are
				// downloaded directly.
				if (info.getPrice() > 0) {
					// bought through the operator's billing of the subscription
					showDialog(DIALOG_CONFIRM_SUBSCRIBE);
				} else {
					download(info);
				}
			}
		});
		((GridView) findViewById(R.id.z_mag_grid)).setAdapter(mAdapter);
		queue.execute((String) null);
	}

	/** Queues the issue in the download service, as the download query does with new papers. */
	private void download(LocalPaperInfo info) {
		// Without a bound download service, the tap does nothing.
		if (mIBinderService == null) {
			return;
		}
		String url = info.getUrl();
		DownloadXebPaperTask task = new DownloadXebPaperTask();
		task.setType(1);
		task.setStatus(1);
		task.setCreateTaskTime(System.currentTimeMillis());
		// The time suffix gives every tap a fresh uuid, so tapping twice queues two tasks.
		task.setUuid(info.getMsgId() + "_" + System.currentTimeMillis());
		task.setMsgId(info.getMsgId());
		task.setUrl(url);
		task.setPaperTitle(info.getPaperTitle());
		task.setProductId(pid);
		task.setProductName(((TextView) findViewById(R.id.paper_name)).getText().toString());
		task.setFileSize(info.getFileSize());
		task.setFilePath(new LocalFileManager(this).getPath("key_download") + File.separator
				+ url.substring(url.lastIndexOf('/') + 1,
						url.lastIndexOf('.') > url.lastIndexOf('/') ? url.lastIndexOf('.') : url.length()) + ".xebt");
		task.setvType("1");
		task.setPubTime(System.currentTimeMillis());
		List tasks = new ArrayList();
		tasks.add(task);
		((IFeedback) mIBinderService).addTaskList(tasks);
	}

	@Override
	protected void renderImage(String key, Bitmap bitmap) {
		super.renderImage(key, bitmap);
		// mAdapter is null until render has built the grid.
		if (mAdapter != null) {
			mAdapter.addImage(key, bitmap);
			mAdapter.notifyDataSetChanged();
		}
	}
}
