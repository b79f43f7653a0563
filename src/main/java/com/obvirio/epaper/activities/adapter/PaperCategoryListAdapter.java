/*
 * Drives an expandable list of paper categories. Groups are XmlItem entries set through init, and
 * each group's children are stored later through initChild under that group's index. A group row
 * shows the text of its first element, a picture keyed by the item title, and a loading spinner
 * while the group is expanded and flagged by setGroupLoading. A child row shows its title and a
 * picture keyed by item id, and carries the item's href as its view tag. Until a bitmap arrives
 * through addImage, either kind of row shows a progress spinner.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * 纸媒列表adapter
 */
public class PaperCategoryListAdapter extends BaseExpandableListAdapter {

    private LayoutInflater mInflater;
    /**
     * Group items. They must be set through init before the list asks for groups, because getGroup
     * and getGroupCount use this list directly.
     */
    public List mList = null;

    // 此处data和child根据group的下表来区分
    public HashMap mAllChildList = null;
    /**
     * Group and child rows share this table: groups look up by XmlItem title, children by XmlItem
     * id.
     */
    private Hashtable images = null;

    /**
     * Maps a group index to whether that group's children are still loading.
     */
    private HashMap mGroupLoadingList = null;
    
    private Context mContext;

    public PaperCategoryListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        if (mAllChildList == null) {
            mAllChildList = new HashMap<Integer, List>();
        }
        if (mGroupLoadingList == null) {
            mGroupLoadingList = new HashMap<Integer, Boolean>();
        }
    }

    public void addImage(String key, Bitmap bmp) {
        if (images == null) {
            images = new Hashtable();
        }
        images.put(key, bmp);
    }

    public Object getChild(int groupPosition, int childPosition) {
        Object obj = null;
        // A group with no child list yet yields null instead of a child.
        List childList = (List) mAllChildList.get(groupPosition);
        if (childList != null) {
            obj = (XmlItem) childList.get(childPosition);
        }
        return obj;
    }

    public long getChildId(int groupPosition, int childPosition) {
        // Child and group ids are always 0 and hasStableIds is false, so the list does not rely on
        // ids to track rows.
        return 0;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {

        List childList = (List) mAllChildList.get(groupPosition);
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_paper, null);
            TextView txt = (TextView) view.findViewById(R.id.item_text);
            // White text is applied only when a row is newly inflated; a reused row keeps it from
            // its first inflation.
            txt.setTextColor(Color.WHITE);
        }
        if (childPosition == -1) {
            view.setBackgroundResource(R.drawable.list_item_child_background);
        } else {
            // Any non-negative child position gets the heavy_green background color from
            // resources.
            view.setBackgroundColor(mContext.getResources().getColor(R.color.heavy_green));
        }

        if (childList != null) {
            XmlItem item = (XmlItem) childList.get(childPosition);

            if (item != null) {
                TextView txt = (TextView) view.findViewById(R.id.item_text);
                txt.setText(item.getTitle());
                String url = item.getHref();
                // Storing the href as the row's tag lets code that holds only the clicked view
                // read the item's link.
                view.setTag(url);
                List elements = item.getElements();
                // A child needs at least two elements, with an XmlText at index 1, before its
                // picture is looked up.
                if (elements != null && !elements.isEmpty() && elements.size() >= 2) {
                    XmlObject element = (XmlObject) elements.get(1);
                    if (element instanceof XmlText) {
                        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.item_progress);
                        Bitmap bmp = null;
                        if (images != null && !images.isEmpty()) {
                            String key = item.getId();

                            bmp = (Bitmap) images.get(key);

                        }

                        if (bmp != null) {
                            ((ImageView) view.findViewById(R.id.item_image)).setBackgroundDrawable(new BitmapDrawable(
                                    bmp));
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

    public int getChildrenCount(int groupPosition) {
        // A group with no registered child list reports zero children, so it expands to nothing
        // until initChild is called for it.
        return mAllChildList.containsKey(groupPosition) ? ((ArrayList) mAllChildList.get(groupPosition)).size() : 0;
    }

    public Object getGroup(int groupPosition) {
        return mList.get(groupPosition);
    }

    public int getGroupCount() {
        return mList.size();
    }

    public long getGroupId(int groupPosition) {
        return 0;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_paper_category, null);
        }

        if (mList != null) {
            XmlItem item = (XmlItem) mList.get(groupPosition);
            if (item != null) {
                List elements = item.getElements();
                // A group needs only one element, and the text of that first XmlText becomes the
                // row label.
                if (elements != null && !elements.isEmpty() && elements.size() > 0) {
                    XmlObject element = (XmlObject) elements.get(0);
                    if (element instanceof XmlText) {
                        TextView txtGroup = (TextView) view.findViewById(R.id.item_name);
                        txtGroup.setText(((XmlText) element).getText());
                        ConfigureManager configMgr = new ConfigureManager(mContext);
                        // The text size follows the screen height: a screen 1920 px tall at
                        // density 3 gives 1920 / 28 / 3, a little under 23, which setTextSize
                        // takes as scaled pixels.
                        float size = (float) (configMgr.getHeightPixels() / 28 / configMgr.getDensity());
                        txtGroup.setTextSize(size);

                        ProgressBar loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);
                        // The loading spinner can show only for an expanded group, and
                        // isGroupLoading is consulted only in that case.
                        if (isExpanded && isGroupLoading(groupPosition)) {
                            loadingProgress.setVisibility(View.VISIBLE);
                        } else {
                            loadingProgress.setVisibility(View.INVISIBLE);
                        }

                        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.category_progress);
                        Bitmap bmp = null;
                        if (images != null && !images.isEmpty()) {
                            String key = item.getTitle();

                            bmp = (Bitmap) images.get(key);

                        }

                        // A group picture is set as the image drawable and its spinner is hidden;
                        // without one, the drawable is cleared so a reused row shows no stale
                        // picture.
                        if (bmp != null) {
                            ((ImageView) view.findViewById(R.id.paper_category_image)).setImageDrawable(new BitmapDrawable(bmp));
                            progressBar.setVisibility(View.GONE);
                        } else {

                            ((ImageView) view.findViewById(R.id.paper_category_image)).setImageDrawable(null);
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    } else {

                        Log.w("The paper category list xml format unexcepted");
                    }

                } else {

                    Log.w("The paper category list xml format unexcepted");
                }

            }
        }

        return view;
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Returns the flag stored by setGroupLoading. The stored Boolean is unboxed, so set a flag for
     * a group before it is expanded.
     */
    public boolean isGroupLoading(int groupPosition) {
        return (Boolean) mGroupLoadingList.get(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    public void init(List list) {
        mList = list;
    }

    public void initChild(ArrayList list, int groupPosition) {
        // Replaces any child list already stored for that group; the list object itself is kept.
        mAllChildList.put(groupPosition, list);
    }

    public void setGroupLoading(int position, boolean loading) {
        mGroupLoadingList.put(position, loading);
    }

}
