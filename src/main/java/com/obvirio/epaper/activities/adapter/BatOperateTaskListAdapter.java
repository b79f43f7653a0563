/*
 * Batch-selection adapter for deleting or locking papers and tasks. mType picks the mode, and
 * every row shows a checkbox. The checked state lives in the ListView's checked positions: getView
 * copies it onto each row's checkbox, and onItemClick toggles the checkbox and calls updateButton,
 * which counts checked positions to label and enable the operation button. In both modes, locked
 * entries get an invisible checkbox and are unchecked again when clicked. The base constructor
 * gets false, so updateTaskList leaves out tasks that are downloading.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.widget.CustomProgressBar;

import java.util.ArrayList;
import java.util.List;

public class BatOperateTaskListAdapter extends BaseTaskListAdapter implements
        AdapterView.OnItemClickListener {

    /**
     * Original list kept while the lock filter is active. It is set on the first
     * addFilterPaperLocked call and never cleared, so later filters start again from it.
     */
    private List mListBak = null;

    /**
     * type is compared with FLAG_DELETE and FLAG_LOCK; any other value gives the button no label
     * text and leaves locked rows selectable.
     */
    public BatOperateTaskListAdapter(Context context, List list, int type) {
        super(context, list, false);
        mType = type;
    }

    /**
     * Finds position among the ListView's checked positions by scanning the keys; a position that
     * is not found counts as unchecked. When parent is not a ListView the checkbox keeps its
     * state.
     */
    private void validateCheckItem(CheckBox cb, int position, ViewGroup parent) {
        boolean isChecked = false;
        if (parent != null && parent instanceof ListView) {
            SparseBooleanArray array = ((ListView) parent).getCheckedItemPositions();
            for (int i = 0; i < array.size(); i++) {
                if (array.keyAt(i) == position) {
                    isChecked = array.valueAt(i);
                    break;
                }
            }
            if (isChecked) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }
        }
    }

    /**
     * Swaps mList for a new list of only the unlocked LocalPaperInfo entries from the backup, so
     * download tasks and locked papers drop out: two unlocked papers, one locked paper and a task
     * leave two rows. Observers are not notified here.
     */
    public void addFilterPaperLocked() {
        if (mListBak == null) {
            mListBak = mList;
        }
        mList = new ArrayList();
        for (Cache c : (List<Cache>) mListBak) {
            if (c instanceof LocalPaperInfo) {
                LocalPaperInfo paper = (LocalPaperInfo) c;
                if (!paper.isLock()) {
                    mList.add(paper);
                }
            }
        }
    }

    /**
     * Points mList back at the saved original; with no earlier filter nothing changes. mListBak is
     * kept, so the next filter starts from the same original.
     */
    public void cleanFilter() {
        if (mListBak != null) {
            mList = mListBak;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A position outside the list yields null instead of a row.
        if (mList == null || mList.isEmpty() || mList.size() <= position) {
            return null;
        }

        ViewHolder holder = null;
        // A new row is inflated and its views cached in a ViewHolder tag; a recycled row reuses
        // the holder stored on it.
        if (view == null) {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_task, null);
            holder = new ViewHolder();
            holder.ivStatusIcon = (ImageView) view
                    .findViewById(R.id.list_item_task_img);

            holder.tvPaperTitle = (TextView) view
                    .findViewById(R.id.list_item_task_tittle);
            holder.cpDownloadProgress = (CustomProgressBar) view
                    .findViewById(R.id.list_item_task_progress);
            holder.tvFileSize = (TextView) view
                    .findViewById(R.id.list_item_task_filesize);
            holder.tvDate = (TextView) view
                    .findViewById(R.id.list_item_task_date);
            holder.tvSubTitle1 = (TextView) view
                    .findViewById(R.id.list_item_task_content0);
            holder.tvSubTitle2 = (TextView) view
                    .findViewById(R.id.list_item_task_content1);
            holder.cbChoose = (CheckBox) view
                    .findViewById(R.id.list_item_selected);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (mList == null)
        {
        	return view;
        }
        
        holder.cbChoose.setVisibility(View.VISIBLE);
        // The checkbox ignores touches, so a tap reaches onItemClick, which works with the list's
        // checked state.
        holder.cbChoose.setClickable(false);
        holder.cbChoose.setTag(position);
        Cache c = (Cache) mList.get(position);
        // Re-applies the list's checked state because a recycled row may still show another
        // position's tick.
        validateCheckItem(holder.cbChoose, position, parent);
        if (c instanceof DownloadXebPaperTask) {
            DownloadXebPaperTask task = (DownloadXebPaperTask) c;

            renderTask(task, holder);
            // Locked tasks can't be chosen in delete or lock mode. onItemClick treats the hidden
            // checkbox as the sign to refuse the selection.
            if (task.isLock()) {
                switch (mType) {
                    case FLAG_DELETE:
                        holder.cbChoose.setVisibility(View.INVISIBLE);
                        break;
                    case FLAG_LOCK:
                        holder.cbChoose.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
            }
        } else if (c instanceof LocalPaperInfo) {
            LocalPaperInfo paper = (LocalPaperInfo) c;
            // A read paper gets the last-read background when its message id matches the one saved
            // in preferences, and the read background otherwise; an unread paper gets the plain
            // selector.
            if (paper.isRead()) {
                if (prefs != null
                        && paper.getMsgId().equals(prefs.getLastReadPaper())) {
                    view.setBackgroundResource(R.drawable.list_item_last_read_selector);
                } else {
                    view.setBackgroundResource(R.drawable.list_item_readed_selector);
                }
            } else {
                view.setBackgroundResource(R.drawable.list_item_selector);
            }
            renderPaper(paper, holder);
            // Locked papers follow the same rule as locked tasks.
            if (paper.isLock()) {
                switch (mType) {
                    case FLAG_DELETE:
                        holder.cbChoose.setVisibility(View.INVISIBLE);
                        break;
                    case FLAG_LOCK:
                        holder.cbChoose.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
            }
        }
        return view;
    }

    private int mType;

    /**
     * Mode value for batch deletion; FLAG_LOCK selects batch locking.
     */
    static final int FLAG_DELETE = 0;

    static final int FLAG_LOCK = 1;

    /**
     * A row with an invisible checkbox is set unchecked in the ListView, so a locked row never
     * stays checked. Any other row toggles its checkbox, and the buttons are relabelled from the
     * root view.
     */
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (view == null || !(parent instanceof ListView)) {
            return;
        }
        ListView listView = (ListView) parent;

        CheckBox cb = (CheckBox) view.findViewById(R.id.list_item_selected);
        if (cb.getVisibility() == View.INVISIBLE) {
            listView.setItemChecked(position, false);
        } else {
            cb.toggle();
            updateButton(view.getRootView());
        }
    }

    /**
     * parent must contain the operation button, the check-all button and the task list under their
     * ids. The label is the mode's text followed by the count in brackets: three checked rows give
     * the delete text plus "(3)". With none checked, the button is disabled and shows the text
     * alone.
     */
    public void updateButton(View parent) {

        Button button = (Button) parent.findViewById(R.id.button_operation);
        Button checkBtn = (Button) parent.findViewById(R.id.button_check_all);
        ListView listView = (ListView) parent
                .findViewById(R.id.paper_task_list);
        // The check-all label is reset first and switches to the cancel text below only when every
        // row is checked, for example 5 checked out of 5 rows.
        checkBtn.setText(context.getString(R.string.common_check_all));

        // Only true values are counted, because unchecked positions can stay in the array with
        // false.
        SparseBooleanArray array = listView.getCheckedItemPositions();
        StringBuilder btnText = new StringBuilder();

        int checkCount = 0;
        for (int i = 0; i < array.size(); i++) {
            if (array.valueAt(i)) {
                checkCount++;
            }
        }
        if (mType == FLAG_DELETE) {
            btnText.append(context.getString(R.string.common_delete));
        } else if (mType == FLAG_LOCK) {
            btnText.append(context.getString(R.string.common_lock));
        }
        button.setEnabled(true);
        if (checkCount > 0) {
            btnText.append("(").append(checkCount).append(")");
            button.setEnabled(true);

            // only when all items checked
            if (checkCount == getCount()) {
                checkBtn.setText(context
                        .getString(R.string.common_check_cancel));
            }
        } else {
            button.setEnabled(false);
        }
        button.setText(btnText.toString());
    }

}
