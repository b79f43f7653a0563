/*
 * Fills a grid of local paper entries, each a LocalPaperInfo, with inflated cells that show a
 * title and subtitle, a price line with an action button, and a thumbnail. getView splits the
 * paper title at its first '|'. It fills the price and button only when a button listener has been
 * set, and asks the shared ImageLoader for the thumbnail file. A bitmap registered through
 * addImage under keyImgPrefix plus the paper's msgId is then set on the same view. Both click
 * listeners and the key prefix are read at bind time, so they only affect cells bound after they
 * are set.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.core.OnMagBtnClickListener;
import com.obvirio.epaper.core.OnShelfItemClickListener;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MagGridAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List items;
    private OnMagBtnClickListener mOnMagBtnClickListener;
    private OnShelfItemClickListener mOnShelfItemClickListener; 

    /**
     * Created lazily by the first addImage call; while it is null or empty, getView skips the
     * in-memory lookup entirely.
     */
    private Hashtable images = null;
    /**
     * Prepended to each paper's msgId to form the lookup key into images, so it has to match the
     * prefix used when the bitmaps were added.
     */
    private String keyImgPrefix = "";
    private ConfigureManager mConfigManager;
    /**
     * Display options handed to every thumbnail request, including the retry made after a failed
     * load.
     */
    DisplayImageOptions options = null;


    public MagGridAdapter(Context context, List items, DisplayImageOptions options) {
        // The application context is kept instead of the one passed in, so the adapter, its
        // inflater and its ConfigureManager do not hold on to an Activity passed as context.
        this.mContext = context.getApplicationContext();
        this.items = items;
        this.mInflater = LayoutInflater.from(mContext);
        this.mConfigManager = new ConfigureManager(mContext);
        this.options=options;
    }


    /**
     * Stores or replaces the bitmap for a key; Hashtable rejects a null key or value with a
     * NullPointerException.
     */
    public void addImage(String key, Bitmap img) {
        if (images == null) {
            images = new Hashtable();
        }
        images.put(key, img);
    }


    public int getCount() {
        // A null list counts as empty, so the grid shows no cells.
        if (items == null) {
            return 0;
        }
        return items.size();
    }


    public Object getItem(int position) {
        // Returns null for a null list; otherwise an out-of-range position throws from List.get.
        if (items == null) {
            return null;
        }
        return items.get(position);
    }


    public long getItemId(int position) {
        return position;
    }

    
    
    /**
     * @return the keyImgPrefix
     */
    public String getKeyImgPrefix() {
        return keyImgPrefix;
    }


    /**
     * @return the mOnMagBtnClickListener
     */
    public OnMagBtnClickListener getOnMagBtnClickListener() {
        return mOnMagBtnClickListener;
    }


    /**
     * @return the mOnShelfItemClickListener
     */
    public OnShelfItemClickListener getOnShelfItemClickListener() {
        return mOnShelfItemClickListener;
    }


    public View getView(int position, View convertView, ViewGroup parent) {

        // Only a position inside the list is bound; any other call falls through to the null
        // return at the end.
        if (null != items && !items.isEmpty() && items.size() > position){

            final ViewHolder holder;
            // A fresh cell is inflated, its child views are looked up once and the holder is
            // stored as the tag; a recycled cell gets the same holder back from its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.z_mag_grid_item, parent, false);

                holder = new ViewHolder();                                
                holder.title = (TextView)convertView.findViewById(R.id.mag_grid_item_title);
                holder.subtitle = (TextView)convertView.findViewById(R.id.mag_grid_item_subtitle);  
                holder.price=(TextView)convertView.findViewById(R.id.mag_grid_item_price);  
                holder.image = (ImageView) convertView.findViewById(R.id.mag_grid_item_img);
                holder.btn=(Button)convertView.findViewById(R.id.mag_grid_item_btn);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // A new listener is attached on every bind because a recycled view may have been
            // showing a different position.
            if (null != mOnShelfItemClickListener){
                holder.image.setOnClickListener(new MagItemOnClickListener(position));
            }

            final LocalPaperInfo info = (LocalPaperInfo)items.get(position);

            // Without a button listener, the button and the price line are hidden.
            if (null == mOnMagBtnClickListener){
                holder.btn.setVisibility(View.GONE);
                holder.price.setVisibility(View.GONE);
            }else{
                holder.btn.setOnClickListener(new MagBtnClickListener(position));
                // A positive price is shown with a yuan suffix and the button reads buy; a price
                // of zero or less shows a limited-time-free label and the button reads download.
                if(info.getPrice()>0){
                    holder.price.setText("价格："+info.getPrice()+"元");
                    holder.btn.setText("购买");
                }else{
                    holder.price.setText("价格：限时免费");
                    holder.btn.setText("下载");
                }
            }

            /* Title Begin.*/
            final String[] titles = info.getPaperTitle().split("\\|", 2);
            // A limit of 2 splits only at the first '|', so "A|B|C" gives title "A" and subtitle
            // "B|C". A title with no '|' fills the title view and empties the subtitle view, which
            // may hold a reused cell's subtitle.
            if (null != titles && titles.length >= 2){
                // Text size scales with screen width in pixels, divided by density: a 1080 px wide
                // screen at density 3.0 gives 1080 × 0.043 / 3.0 = 15.48 sp.
                float textSize = (float)(mConfigManager.getWidthPixels() * 0.043 / mConfigManager.getDensity());
                holder.title.setText(titles[0]);
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                holder.subtitle.setText(titles[1]);
                holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }else if (null != titles && titles.length > 0){
                float textSize = (float)(mConfigManager.getWidthPixels() * 0.043 / mConfigManager.getDensity());
                holder.title.setText(titles[0]);
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                holder.subtitle.setText("");
            }else{            
                Log.d("Titles Wrong!");
            }
            /* Title End.*/
            
       
           ImageLoader.getInstance().displayImage("file://" + info.getThumbnailFilePath(), holder.image,options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    // On failure the pending task for this image view is cancelled and the same
                    // file is requested again without a listener, so a failure of that second
                    // request does not re-enter this callback.
                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                            FailReason failReason) {
                        
                        // 取消当前加载后重新加载缩略图
                        ImageLoader.getInstance().cancelDisplayTask(holder.image);
                        ImageLoader.getInstance().displayImage("file://" + info.getThumbnailFilePath(), holder.image,options);

                        String message = null;
                        switch (failReason.getType()) {
                            case IO_ERROR:
                                message = "Input/Output error";
                                break;
                            case DECODING_ERROR:
                                message = "Image can't be decoded";
                                break;
                            case NETWORK_DENIED:
                                message = "Downloads are denied";
                                break;
                            case OUT_OF_MEMORY:
                                message = "Out Of Memory error";
                                break;
                            case UNKNOWN:
                                message = "Unknown error";
                                break;
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {
                    }
                });
            
            
            // 判断本地bitmap
            if (null != images && !images.isEmpty()){
                // The key must be built exactly as the caller built it for addImage. A match is
                // set after the loader request has been issued for this view.
                String key = keyImgPrefix + info.getMsgId();
                // A missing key gives null from the table and leaves the loader's thumbnail in
                // place.
                Bitmap bm = (Bitmap)images.get(key);            
                
                if (null != bm){            
                    // The registered bitmap is set directly, over whatever the loader request has
                    // put on the view so far.
                    holder.image.setImageBitmap(bm);
                }
            }
            
            
        }else{
            // A position outside the list returns null instead of a view.
            convertView = null;
        }
        
        return convertView;
    }


    /**
     * Walks every table entry and recycles each bitmap not already recycled; the entries stay in
     * the table, so it still holds the recycled bitmaps afterwards.
     */
    public void recycleAll(){
        if (null != images){
            for(Iterator<Map.Entry<String, Bitmap>> it = images.entrySet().iterator(); 
                it.hasNext() == true; ){
                Map.Entry<String, Bitmap> entry = it.next();
                Bitmap bm = entry.getValue();            
                
                if (null != bm && !bm.isRecycled()){                            
                    bm.recycle();
                }
            }       
        }
    }


    /**
     * Only affects lookups in later getView calls; bitmaps already added keep the keys they were
     * stored under.
     */
    public void setKeyImgPrefix(String keyImgPrefix) {
        this.keyImgPrefix = keyImgPrefix;
    }


    /**
     * @param mOnMagBtnClickListener the mOnMagBtnClickListener to set
     */
    public void setOnMagBtnClickListener(OnMagBtnClickListener mOnMagBtnClickListener) {
        this.mOnMagBtnClickListener = mOnMagBtnClickListener;
    }


    /**
     * @param mOnShelfItemClickListener the mOnShelfItemClickListener to set
     */
    public void setOnShelfItemClickListener(OnShelfItemClickListener mOnShelfItemClickListener) {
        this.mOnShelfItemClickListener = mOnShelfItemClickListener;
    }


    /**
     * Holds the position given at bind time and checks the button listener again when clicked,
     * logging a warning if it has been cleared since.
     */
    class MagBtnClickListener implements View.OnClickListener {
        int position;
          
        public MagBtnClickListener(int pos) {
          position = pos;
        }
          
        public void onClick(View v) {
            if (null != mOnMagBtnClickListener){
                mOnMagBtnClickListener.OnClick(v, position);
            }else{
                Log.w("Mag grid btn on click listener is null.");
            }
        }
    }
    
    /**
     * Same pattern for taps on the thumbnail, forwarded to the shelf item listener's onItemClick
     * with the bound position.
     */
    class MagItemOnClickListener implements View.OnClickListener {
        int position;
          
        public MagItemOnClickListener(int pos) {
          position = pos;
        }
          
        public void onClick(View v) {
            if (null != mOnShelfItemClickListener){
                mOnShelfItemClickListener.onItemClick(v, position);
            }else{
                Log.w("Mag grid item on click listener is null.");
            }
        }
    }
    
    /**
     * Caches the five child views of a cell so that rebinding skips findViewById.
     */
    class ViewHolder {

        TextView title;
        TextView price;
        TextView subtitle;
        Button btn;
        ImageView image;
    }
}
