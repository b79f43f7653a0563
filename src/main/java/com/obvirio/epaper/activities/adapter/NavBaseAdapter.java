/*
 * Shows each list entry as a centered white TextView built in code, with a text size based on
 * screen width and the typeface from ConfigureManager. A recycled view is reused as that same
 * TextView.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;

import java.util.List;

/**
 * @description 阅读器导航界面可视内容
 */
public class NavBaseAdapter extends BaseAdapter
{
    private Context mContext;
    private List mList;
    private ConfigureManager mConfigureManager;

    public NavBaseAdapter(Context context, List list)
    {
        this.mContext = context;
        this.mList = list;
        this.mConfigureManager = new ConfigureManager(mContext);
    }

    public int getCount()
    {
        return mList.size();
    }

    public Object getItem(int position)
    {
        return mList.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {

        TextView text;        
        if (convertView == null){
            // No layout is inflated; the TextView itself is the whole cell, so any convertView is
            // cast back to a TextView.
            text = new TextView(mContext);
        }else{
            text = (TextView)convertView;
        }
        
        text.setGravity(Gravity.CENTER);
        text.setText((CharSequence)mList.get(position));
        // Size is width × 0.043 / density; 720 px at density 2.0 gives 15.48 sp.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP,
            (float)(mConfigureManager.getWidthPixels() * 0.043 / mConfigureManager.getDensity())
                );
        text.setTextColor(Color.WHITE);
        Typeface type = mConfigureManager.getTypeface();
        text.setTypeface(type);
        
        return text;
    }
}
