/*
 * Binds navigation nodes to grid cells, each showing a node's text and an image built from the
 * byte array at the same position in a second list. ImageUtil.fetchBitmap produces the image from
 * those bytes together with the base URL.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvirio.epaper.html.XebNaviNode;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.util.ImageUtil;

import java.util.List;

/**
 * @description  阅读器导航界面可视内容
 */
public class NewsPhotoGridAdapter extends BaseAdapter
{
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final List mContentList;
    private final List mDataList;
    private final String mBaseUrl;
    
    public NewsPhotoGridAdapter(Context context, List contentList, List dataList, String baseUrl)
    {
        this.mContext = context;
        this.mContentList = contentList;
        this.mDataList = dataList;
        this.mBaseUrl = baseUrl;
        this.mInflater = LayoutInflater.from(mContext);
    }
    
    public int getCount()
    {
        return mContentList.size();
    }
    
    public Object getItem(int position)
    {
        return mContentList.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    { 
       
        if ((mContentList == null) || (true == mContentList.isEmpty()) || (mContentList.size() <= position)){
            return null;
        }
        
        // The byte-array list must also reach the position; a shorter list gives null for that
        // cell even when a node exists.
        if ((mDataList == null) || (true == mDataList.isEmpty()) || (mDataList.size() <= position)){
            return null;
        }
        
        if (null == convertView){
            convertView = mInflater.inflate(R.layout.grid_item_news_photo, parent, false);
            
        }
            
        TextView textView = (TextView)convertView.findViewById(R.id.grid_item_txt);
        ImageView imageView = (ImageView)convertView.findViewById(R.id.grid_item_img);     
           
        
        textView.setText(((XebNaviNode)mContentList.get(position)).getText());
        // The bitmap is set on every bind, so a null result clears the image a reused cell was
        // showing.
        imageView.setImageBitmap(ImageUtil.fetchBitmap(mContext, (byte[])mDataList.get(position), null, mBaseUrl));
       
        return convertView;
    }

   
}
