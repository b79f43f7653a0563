/*
 * Feeds OnlineNewsInfo items to a news list, with bitmaps supplied separately through addImage
 * under string keys. init attaches a whole list, keeping the caller's list object itself, while
 * addItem appends and creates a list on first use. getView uses a large first-row layout when the
 * first item has a top image and alternates two backgrounds by row parity. It shows a bitmap only
 * if one has been stored under the item's key.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.OnlineNewsInfo;
import com.obvirio.epaper.market.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 在线新闻列表adapter
 */
public class OnlineNewsListAdapter extends BaseAdapter {

    private Context mContext;
    private Hashtable imgs;
    private List newsItems;

    public OnlineNewsListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Images are keyed by the item's product id, or by "top_" plus that id for the top image of
     * the first row; adding under an existing key replaces the old bitmap.
     */
    public void addImage(String key, Bitmap bitmap) {
        if (imgs == null) {
            imgs = new Hashtable();
        }
        imgs.put(key, bitmap);
    }

    public void addItem(Cache info) {
        if (newsItems == null) {
            newsItems = new ArrayList();
        }
        newsItems.add(info);
    }

    public void addItem(List list) {
        if (newsItems == null) {
            newsItems = new ArrayList();
        }
        newsItems.addAll(list);
    }

    public int getCount() {
        // Until any item is added, the count is 0 and getItem returns null.
        return newsItems == null ? 0:newsItems.size();
    }

    public Object getItem(int position) {
        return newsItems == null ? null:newsItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    
    public List getListItem(){
        return newsItems;
    }

    public void init(List list) {
        newsItems=list;
    }
    
    
    /**
     * A null observer is ignored instead of being passed to the base class.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if(observer != null){
            super.unregisterDataSetObserver(observer);
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        boolean isFirst = false;
        View view = null;
        if (newsItems != null && !newsItems.isEmpty()
                && newsItems.size() > position) {
            OnlineNewsInfo info = (OnlineNewsInfo) newsItems
                    .get(position);
            // The large layout is used only at position 0 and only when that item has a top image;
            // otherwise row 0 uses the normal layout and the plain key.
            if (position == 0 && (info.getTopImg() != null)) {
                isFirst = true;
                view = LayoutInflater.from(mContext).inflate(
                        R.layout.list_item_online_news_first, parent, false);
            } else {
                view = LayoutInflater.from(mContext).inflate(
                        R.layout.list_item_online_news, parent, false);
            }

            // Even positions use the first selector and odd ones the second, so rows 0, 2 and 4
            // share one background.
            if (position % 2 == 0) {
                view.setBackgroundResource(R.drawable.news_item_one_selector);
            } else {
                view.setBackgroundResource(R.drawable.news_item_two_selector);
            }
            
            ImageView icon = (ImageView) view.findViewById(R.id.online_news_icon);
            TextView title = (TextView) view.findViewById(R.id.online_news_title);
            TextView subTitle= (TextView)view.findViewById(R.id.online_news_subtitle);
            title.setText(info.getTitle());
            subTitle.setText(info.getSubTitle());
            Bitmap img  = null;
            if(imgs!=null&&!imgs.isEmpty()){
                String key= info.getProductId();
                if(isFirst){
                    key="top_"+key;
                }
                img = (Bitmap)imgs.get(key);
            }
            // With no stored bitmap, the icon keeps the image from its layout; it fills in only
            // when the adapter redraws after addImage.
            if(img!=null){
                icon.setImageBitmap(img);
            }
        }

        return view;
    }

}
