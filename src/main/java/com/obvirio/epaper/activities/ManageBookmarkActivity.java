/*
 * Lists the bookmarks of the one local paper passed in the intent under "key_bm_paper". A tap
 * returns that bookmark's position to the caller as "bm_position" with RESULT_OK and finishes; a
 * long press offers a menu whose first item deletes the bookmark and reloads the list. One lazily
 * created BookmarkManager serves both loading and deleting.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvirio.epaper.activities.adapter.BookmarkListAdapter;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.BookmarkManager;
import com.obvirio.epaper.reader.Bookmark;

import java.util.ArrayList;

public class ManageBookmarkActivity extends Activity {
	private ListView bookmarkListView;
	private LocalPaperInfo mPaperInfo;
	private BookmarkManager bookmarkManager;
	/**
	 * Holds the Bookmark objects in adapter order, so list positions index straight into it; every
	 * reload replaces it.
	 */
	ArrayList bookmarkList;

	/**
	 * Reloads only when BookmarkManager reports the delete succeeded, so a failed delete leaves
	 * the list as it was.
	 */
	final void deleteItem(int position) {
		if (bookmarkManager == null) {
			bookmarkManager = new BookmarkManager(getApplicationContext());
		}
		if (bookmarkManager.deleteBookmark((Bookmark) bookmarkList
				.get(position))) {
			updateListView();
		}
	}

	private void initUI() {
		setContentView(R.layout.bookmark);

		bookmarkListView = (ListView) findViewById(R.id.bookmark_list);

		// The launching intent has to carry a LocalPaperInfo under "key_bm_paper", since its file
		// path is read right away.
		mPaperInfo = (LocalPaperInfo) getIntent().getExtras().getSerializable(
				"key_bm_paper");
		Log.v(mPaperInfo.getFilePath());
		updateListView();
		bookmarkListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView parent,
							View view, final int position, long id) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ManageBookmarkActivity.this);
						builder.setItems(R.array.display_manage_bookmark,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Only index 0 of display_manage_bookmark is handled, as
										// delete; choosing any other item just closes the dialog.
										switch (which) {
										// 删除
										case 0:
											deleteItem(position);
											break;
										}

									}
								});
						AlertDialog dialog = builder.create();
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
						return true;
					}
				});
		bookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				// The clicked position indexes bookmarkList directly, which holds because the
				// adapter was built from this same list.
				Bookmark bookmark = (Bookmark) bookmarkList.get(position);
				Intent intent = new Intent();
				intent.putExtra("bm_position", bookmark.getPosition());
				setResult(RESULT_OK, intent);
				finish();

			}

		});
	}

	private void updateListView() {
		// A null paper leaves the list without an adapter; otherwise each call queries the
		// bookmarks afresh and installs a new adapter.
		if (mPaperInfo == null) {
			Log.v("mPaperInfo is null");
		} else {
			if (bookmarkManager == null) {
				bookmarkManager = new BookmarkManager(getApplicationContext());
			}
			bookmarkList = bookmarkManager.getBookmarks(mPaperInfo);
			bookmarkListView.setAdapter(new BookmarkListAdapter(
					getBaseContext(), bookmarkList));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// 当点击到了context menu的item时，处理onContextItemSelected
		return super.onContextItemSelected(item);
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("管理标签");
		menu.add("删除标签");
	}
}
