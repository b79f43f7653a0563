/*
 * Lists interactive topics, showing each title, its text and an image that marks whether the topic
 * has been read. initList installs the list by reference. getView reuses or inflates rows and asks
 * the interactive topic manager for each topic's read state whenever a row is drawn.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvirio.epaper.common.InteractiveTopic;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.IInteractiveTopicManager;
import com.obvirio.epaper.paper.InteractiveTopicManagerImpl;

import java.util.List;

public class InteractTopicListAdapter extends BaseAdapter {

    /**
     * Set only through initList; while it is null the adapter reports zero rows.
     */
    private List mList = null;

    private IInteractiveTopicManager mInteractiveTopicManager;

    private LayoutInflater mInflater;

    public InteractTopicListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mInteractiveTopicManager = new InteractiveTopicManagerImpl(context);
    }

    @Override
    public int getCount() {
        return (mList == null ? 0 : mList.size());
    }

    @Override
    public Object getItem(int position) {
        return (mList == null ? null : mList.get(position));
    }

    /**
     * Keeps the caller's list object itself, so later changes to it show in the adapter; no
     * notification is sent.
     */
    public void initList(List list) {
        mList = list;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;

        if (convertView == null) {
            view = mInflater.inflate(R.layout.list_item_topic, parent, false);
        } else {
            view = convertView;
        }

        if (mList != null) {
            InteractiveTopic interactTopic = (InteractiveTopic) mList
                    .get(position);
            if (interactTopic != null) {
                ((TextView) view.findViewById(R.id.list_item_topic_title))
                        .setText(interactTopic.getTopicTitle());
                ((TextView) view.findViewById(R.id.list_item_topic_info))
                        .setText(interactTopic.getTopicText());
                ImageView imageView = (ImageView) view
                        .findViewById(R.id.list_item_topic_img);
                // Topics already read show the plain image and unread ones the new-topic image,
                // checked again on every bind.
                if (mInteractiveTopicManager.hasReadTopic(interactTopic
                        .getTopicId())) {
                    imageView.setImageResource(R.drawable.topic_item_img);
                } else {
                    imageView.setImageResource(R.drawable.topic_item_img_new);
                }
            }
        }

        return view;
    }

}
