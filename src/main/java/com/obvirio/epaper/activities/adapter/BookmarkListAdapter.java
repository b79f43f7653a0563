/*
 * List adapter over a caller-owned list of Bookmark objects that reuses recycled rows.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvirio.epaper.market.R;
import com.obvirio.epaper.reader.Bookmark;

import java.util.ArrayList;

/**
 * Rows of a paper's bookmarks, in list order, each showing the bookmark's description.
 */
public class BookmarkListAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final ArrayList mList;

	public BookmarkListAdapter(Context context, ArrayList list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	public int getCount() {
		// A null list is shown as empty.
		return mList == null ? 0 : mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay stable when the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and its text is always overwritten, so no old description
		// shows.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_bookmark, parent, false);
		}
		((TextView) convertView.findViewById(R.id.list_item_bm_txt))
				.setText(((Bookmark) mList.get(position)).getDescription());
		return convertView;
	}
}
