/*
 * Binds a list of XebNaviNode entries to rows of a news title list, creating a fresh view on every
 * call. Position 0 gets a header layout whose picture is fetched from the base URL joined with the
 * index image id and scaled to the screen width. Every other position gets a plain row styled by
 * the SkinManager. The header bitmap is kept in a field so that bitmapRecycle can free it once the
 * list is done with it.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.html.XebNaviNode;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.SkinManager;
import com.obvirio.epaper.util.ImageUtil;

import java.util.List;

/**
 * 新闻列表Adapter
 */
public class NewsTitleListAdapter extends BaseAdapter {

    private final Context mContext;
    
    private final List mContentList;
    
    private SkinManager skin;

    private String mIndexImgId = null;

    private final String mBaseUrl;
    
    private ConfigureManager cm;

    /**
     * Holds the header image. It is replaced each time row 0 is built and is released only by
     * bitmapRecycle.
     */
    private Bitmap src = null;
    private Bitmap dest = null;
   
    public NewsTitleListAdapter(final Context context, final List contentList,
            final SkinManager skin, final String index_image, final String newsUrl) {
        mContext = context;
        mContentList = contentList;
        this.skin = skin;
        mIndexImgId = index_image;
        mBaseUrl = newsUrl;
        cm = new ConfigureManager(mContext);
    }

    /**
     * Recycles each held bitmap that is not yet recycled, drops its reference, then asks the
     * runtime to collect garbage. After this the header image can no longer be drawn, so call it
     * only once the list is no longer shown.
     */
    public void bitmapRecycle(){
        if(src != null && !src.isRecycled()){
            src.recycle();
            src = null;
        }
        if(dest != null && !dest.isRecycled()){
            dest.recycle();
            dest = null;
        }
        System.gc();
    }
    
    public int getCount() {
        return mContentList.size();
    }

    public Object getItem(final int position) {
        return mContentList.get(position);
    }

    public long getItemId(final int position) {
        return position;
    }

    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = null;
        // If the position is outside the list, or the list is empty or null, view stays null and
        // null is returned.
        if (mContentList != null && !mContentList.isEmpty()
                && mContentList.size() > position) {

            switch (position) {
            case 0:
                // convertView is not reused, so each call inflates a new row and nothing carries
                // over from earlier rows.
                view = LayoutInflater.from(mContext)
                .inflate(R.layout.list_item_newstitle_first, parent, false);
                RelativeLayout itemFirst = (RelativeLayout) view
                        .findViewById(R.id.item_first);
                itemFirst.setBackgroundResource(skin.getNewsFirstItemSelector());
                ImageView titile_img = (ImageView) view
                        .findViewById(R.id.titile_img);
                // The header picture is loaded only when both parts of its address were given;
                // otherwise the first row keeps its layout's default image.
                if (mIndexImgId != null && mBaseUrl != null) {
                    String url = mBaseUrl + mIndexImgId;
                    if (cm == null) {
                        cm = new ConfigureManager(mContext);
                    }
                    src = ImageUtil.getBitmapFromUrl(mContext, url);
                    if (src != null) {
                        int imgWidth = src.getWidth();
                        int imgHeight = src.getHeight();
                        // For a 400 x 300 image on a 1080 px wide screen, the height becomes 300 *
                        // 1080 / 400 = 810; multiplying before dividing keeps integer precision.
                        int newImgWidth = cm.getWidthPixels();
                        // scale to screen width, keeping the aspect ratio
                        int resultY = imgHeight * newImgWidth / imgWidth;
                        titile_img
                                .setLayoutParams(new LinearLayout.LayoutParams(
                                        newImgWidth, resultY));
                        titile_img.setImageBitmap(src);
                    }
                }
                break;
            default:
                view = LayoutInflater.from(mContext).inflate(R.layout.list_item_newstitle, parent, false);
                // Rows after the first take a background selector that the skin picks from the
                // position.
                view.setBackgroundResource(skin.getNewsItemSelector(position));
                break;   
            }
            
            //宣传小图标
            ImageView indexView = (ImageView) view.findViewById(R.id.point_img);
            indexView.setImageResource(skin.getLittlePointResId());

            final TextView titleTextView = (TextView) view.findViewById(R.id.list_item_news_tittle);
            final TextView descriptionTextView = (TextView) view.findViewById(R.id.list_item_news_description);
            
            // A null title is treated as empty, and a title that is blank after trimming is not
            // set, so the text view keeps whatever its layout holds.
            final String titleName = ((XebNaviNode) mContentList.get(position)).getText() != null
                    ? ((XebNaviNode) mContentList.get(position)).getText()
                    : "";
            if (!TextUtils.isEmpty(titleName.trim())) {
                titleTextView.setText(((XebNaviNode) mContentList.get(position)).getText());
            }

            final String description = ((XebNaviNode) mContentList.get(position)).getDescription() != null
                    ? ((XebNaviNode) mContentList.get(position)).getDescription() : "";
            if (!TextUtils.isEmpty(description.trim())) {
                descriptionTextView.setText(((XebNaviNode) mContentList.get(position)).getDescription());
            } else {
                // A blank or null description makes its view INVISIBLE rather than GONE, so the
                // row keeps the same height as rows that have one.
                descriptionTextView.setVisibility(View.INVISIBLE);
        }

        }
        return view;
    }
}
