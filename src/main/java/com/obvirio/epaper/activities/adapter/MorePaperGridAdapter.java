/*
 * Fills a grid with XmlItem titles and a matching list of drawable resource ids, one id per
 * position. When a cell is first inflated, the background drawable is decoded to measure its
 * aspect ratio and build layout parameters half the screen wide. Later bindings reuse those
 * parameters for cells that have a positive resource id.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.xmlparser.data.XmlItem;

import java.util.List;

public class MorePaperGridAdapter extends BaseAdapter
{

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final List mContentList;
    private final List mImgList;
    private final ConfigureManager mConfigureManager;
    /**
     * Shared by all cells and rebuilt each time a new cell is inflated; it stays null until the
     * first inflation has decoded the drawable.
     */
    private LinearLayout.LayoutParams params;
    
    public MorePaperGridAdapter(Context context, List contentList, List imgList)
    {
        this.mContext = context;
        this.mContentList = contentList;
        this.mImgList = imgList;
        this.mConfigureManager = new ConfigureManager(mContext);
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
        
        // Both lists must cover the position; otherwise null is returned.
        if ((mImgList == null) || (true == mImgList.isEmpty()) || (mImgList.size() <= position)){
            return null;
        }
        
        if (null == convertView){
            convertView = mInflater.inflate(R.layout.sub_more_paper_grid_item, parent, false);
            Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.more_grid_img_bg,null);
            if (null != bm){
                int w = bm.getWidth();
                int h = bm.getHeight();
                
                // Keeps the drawable's aspect ratio at half the screen width: a 200×150 bitmap on
                // a 720 px screen gives width 360 and height 150 × 360 / 200 = 270.
                int width = mConfigureManager.getWidthPixels()/2;
                int height = h * width /w;
                this.params = new LinearLayout.LayoutParams(width, height);
                
                // The bitmap is only used for its size, so it is recycled right after measuring.
                if (!bm.isRecycled()){
                    bm.recycle();
                }                
            }
            
        }
            
        TextView textView = (TextView)convertView.findViewById(R.id.more_grid_item_txt);
        ImageView imageView = (ImageView)convertView.findViewById(R.id.more_grid_item_img);     
           

        float textSize = (float)(mConfigureManager.getWidthPixels() * 0.043 / mConfigureManager.getDensity());
        // 文字与九宫格边界的间距
        int padding=(int)((double)mConfigureManager.getWidthPixels()*0.055/mConfigureManager.getDensity());
        textView.setText(((XmlItem)mContentList.get(position)).getTitle());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setPadding(0, 3, 0, padding);
        int resId = ((Integer)mImgList.get(position)).intValue();
        // A zero or negative id shows the background drawable at its default layout size instead.
        if (resId > 0){
            if (this.params != null) {
                imageView.setLayoutParams(params);
            }
            imageView.setImageResource(resId);
        }else{
            imageView.setImageResource(R.drawable.more_grid_img_bg);
        }
       
        return convertView;
    }

}
