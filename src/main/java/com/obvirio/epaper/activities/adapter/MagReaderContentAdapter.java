/*
 * Binds a list of text labels to inflated grid cells and pairs each position with an image id from
 * a parallel list. Each id is appended to a base URL and the image is loaded through ImageUtil.
 * getCategoryStartIdx reads a separate list of boxed integers giving where each category begins.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.util.ImageUtil;

import java.util.List;

/**
 * @description 杂志阅读器导航界面可视内容
 */
public class MagReaderContentAdapter  extends BaseAdapter
{    
    private final Context        mContext;
    private final LayoutInflater mInflater;
    private final List           mContentList;
    private final String         mBaseUrl; 
    private List       mListIndexImgId;
    private List       categoryStartIdx;
    
    public MagReaderContentAdapter(Context context, List contentList, 
        List listIndexImgId, List categoryStartIdx, String baseUrl)
    {
        this.mContext = context;
        this.mContentList = contentList;
        this.mListIndexImgId=listIndexImgId;
        this.categoryStartIdx=categoryStartIdx;
        this.mBaseUrl=baseUrl;
        this.mInflater = LayoutInflater.from(mContext);
    }
    
    /**
     * Unboxes the Integer at the category index; a category id outside that list throws from
     * List.get.
     */
    public int getCategoryStartIdx(int categoryId){
        return  ((Integer)categoryStartIdx.get(categoryId)).intValue();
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
       
        // A null or empty list, or a position past its end, returns null rather than a view.
        if ((mContentList == null) || (true == mContentList.isEmpty()) || (mContentList.size() <= position)){
            return null;
        } 
        
        if (null == convertView){
            convertView = mInflater.inflate(R.layout.z_mag_content_item, parent, false);
            
        }       
        
        
        TextView textView = (TextView)convertView.findViewById(R.id.grid_item_txt);
        ImageView imageView = (ImageView)convertView.findViewById(R.id.grid_item_img);     
        
        textView.setText((CharSequence)mContentList.get(position));
        // The image is fetched only when both the id list and the base URL are present; a base of
        // "img/" and an id of "3.png" give "img/3.png".
        if ((null != mListIndexImgId) && (mBaseUrl !=null) ){
            String imgurl = mBaseUrl + (String)mListIndexImgId.get(position);
            Log.d("++++++++ url = " + imgurl);            
            Bitmap bitmap = ImageUtil.getBitmapFromUrl(mContext, imgurl);
            // When no bitmap comes back, the image view is left as it was, so a reused cell keeps
            // its earlier picture.
            if (null != bitmap){
                imageView.setImageBitmap(bitmap); 
            }    
        }
         
        return convertView;
    }

}
