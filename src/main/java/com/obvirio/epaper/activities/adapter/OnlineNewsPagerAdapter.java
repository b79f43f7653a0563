/*
 * Pages a list of ready-made views in a ViewPager. instantiateItem adds the view at the given
 * position to the container and returns that view itself as the page key, so isViewFromObject is a
 * plain identity check. destroyItem removes that same view again.
 */
package com.obvirio.epaper.activities.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.obvirio.epaper.log.Log;

import java.util.List;

public class OnlineNewsPagerAdapter extends PagerAdapter {

    private List mList;
    
    public OnlineNewsPagerAdapter(List list){
        mList = list;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) mList.get(position));
        Log.d("pager adapter-----destroyItem ViewGroup");
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.d("pager adapter-----instantiateItem ViewGroup");
        ((ViewPager) container).addView((View) mList.get(position), 0);
        return mList.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
