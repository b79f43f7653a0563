/*
 * Lists topic comments: append adds pages of TopicComment entries and Clear empties them. getView
 * reuses a recycled row or inflates one, shades rows alternately, and fills in the comment text
 * with smiley spans from the shared SmileyParser, plus the date and mobile number. Neither append
 * nor Clear calls notifyDataSetChanged.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvirio.epaper.common.TopicComment;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.util.SmileyParser;

import java.util.ArrayList;
import java.util.List;

public class InteractInfoListAdapter extends BaseAdapter {

    /**
     * Created on the first append; until then the adapter reports zero rows.
     */
    private List mList = null;

    private LayoutInflater mInflater;

    public InteractInfoListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Empties the list in place, keeping the same list object for the next append.
     */
    public void Clear() {
        if (mList != null) {
            mList.clear();
        }
    }

    /**
     * Adds the given entries after the existing ones, creating the list first if there is none.
     */
    public void append(List list) {
        if (mList == null) {
            mList = new ArrayList();
        }
        mList.addAll(list);
    }

    @Override
    public int getCount() {
        return (mList == null ? 0 : mList.size());
    }

    @Override
    public Object getItem(int position) {
        return (mList == null ? null : mList.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;

        if (convertView == null) {
            view = mInflater.inflate(R.layout.list_item_topic_detail, parent,
                    false);
        } else {
            view = convertView;
        }

        if (mList != null) {
            TopicComment interactInfo = (TopicComment) mList.get(position);
            if (interactInfo != null) {
                // Even positions take the deep shade and odd ones the light shade, so position 0
                // is deep, 1 light and 2 deep.
                if (position % 2 == 0) {
                    view.setBackgroundResource(R.color.topic_item_bg_deep);
                } else {
                    view.setBackgroundResource(R.color.topic_item_bg_light);
                }

                TextView tv_Comment = (TextView) view
                        .findViewById(R.id.topicontent_comment);

                SmileyParser parser = SmileyParser.getInstance();

                SpannableStringBuilder contentBuilder = new SpannableStringBuilder();

                // The comment text goes through the smiley parser so the row shows it with the
                // parser's smiley spans.
                contentBuilder.append(parser.addSmileySpans(interactInfo
                        .getComment()));

                tv_Comment.setText(contentBuilder);

                ((TextView) view.findViewById(R.id.topicontent_date))
                        .setText(interactInfo.getDateTime());
                ((TextView) view.findViewById(R.id.topicontent_phonenum))
                        .setText(interactInfo.getMobile());
            }
        }

        return view;
    }
}
