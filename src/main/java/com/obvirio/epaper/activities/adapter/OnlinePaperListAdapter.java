/*
 * Shows a list of XmlItem papers, each row with the item's title and a picture looked up by item
 * id among the bitmaps added through addImage. An item counts as well formed only when its second
 * element is an XmlText; otherwise a warning is logged and the image views are left alone. Until a
 * bitmap exists for an item, its row shows a progress spinner in place of the picture.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.util.Hashtable;
import java.util.List;

/**
 * 纸媒列表adapter
 */
public class OnlinePaperListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List mList = null;
    /**
     * Bitmaps keyed by XmlItem id. The table is created on the first addImage, and a later bitmap
     * for the same id replaces the earlier one.
     */
    private Hashtable images = null;

    public OnlinePaperListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void addImage(String key, Bitmap bmp) {
        if (images == null) {
            images = new Hashtable();
        }
        images.put(key, bmp);
    }

    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    public Object getItem(int position) {
        return mList == null ? null : mList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The list may hand back an old row to refill, which is why a well-formed item always sets
        // or clears both the image and the spinner.
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_paper, null);
        }

        if (mList != null) {
            XmlItem item = (XmlItem) mList.get(position);
            if (item != null) {
                TextView txt = (TextView) view.findViewById(R.id.item_text);
                txt.setText(item.getTitle());
                List elements = item.getElements();
                // Only the element at index 1 is inspected, so at least two elements are required;
                // the first element is not looked at here.
                if (elements != null && !elements.isEmpty()
                        && elements.size() >= 2) {
                    XmlObject element = (XmlObject) elements.get(1);
                    if (element instanceof XmlText) {
                        ProgressBar progressBar =(ProgressBar) view
                                .findViewById(R.id.item_progress);
                        Bitmap bmp = null;
                        if (images != null && !images.isEmpty()) {
                            String key = item.getId();
                            bmp = (Bitmap) images.get(key);

                        }

                        // With a bitmap, it becomes the image's background and the spinner is
                        // hidden. Without one, any background left from a reused row is cleared
                        // and the spinner is shown.
                        if (bmp != null) {
                            ((ImageView) view.findViewById(R.id.item_image))
                                    .setBackgroundDrawable(new BitmapDrawable(bmp));
                            progressBar.setVisibility(View.GONE);
                        } else {

                            ((ImageView) view.findViewById(R.id.item_image)).setBackgroundDrawable(null);
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    } else {

                        Log.w("The paper list xml format unexcepted");
                    }
                } else {

                    Log.w("The paper list xml format unexcepted");
                }

            }
        }
        return view;
    }

    /**
     * 初始化数据集
     */
    public void init(List list) {
        // Keeps the given list itself; a null list makes the count 0.
        mList = list;
    }
}
