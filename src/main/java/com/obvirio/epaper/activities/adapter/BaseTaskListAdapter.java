/*
 * Base adapter for a list that mixes stored papers (LocalPaperInfo) and download tasks in one
 * shared list, mList, which subclasses draw in getView. updatePaperList swaps in the papers loaded
 * from the paper shelf, and updateTaskList swaps in download tasks. Each update leaves entries of
 * the other kind in place and re-sorts with the current sortType. renderPaper and renderTask fill
 * a ViewHolder row, both through renderIcon, and tasks also through renderProgress. The list
 * accessors and both update methods are synchronized on the adapter, and only updateTaskList calls
 * refresh, and only when it changed the list.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.core.cache.IThumbnailCacheManager;
import com.obvirio.epaper.core.cache.ThumbnailCacheManagerImpl;
import com.obvirio.epaper.download.task.DownloadTask;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.PaperSharePreference;
import com.obvirio.epaper.widget.CustomProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class BaseTaskListAdapter extends BaseAdapter {

    /**
     * Shared formatter for the day shown in each row: a paper's pubTime or a task's creation time
     * in milliseconds becomes a four-digit year, month and day joined by hyphens.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Holds LocalPaperInfo and DownloadXebPaperTask entries together; each element is cast to
     * Cache when scanned, so other element types are not expected.
     */
    protected List mList = null;

    private IThumbnailCacheManager mIThumbnailCacheManager;

    protected PaperSharePreference prefs;

    /**
     * Sort type last applied by sort(); both update methods re-sort with it so that new entries
     * follow the current order.
     */
    protected int sortType = TaskSortComparator.SORT_BY_RECEIVE_TIME;

    /**
     * Downloading tasks are kept by updateTaskList with this constructor. The shelf manager is
     * created before updatePaperList runs because that call loads from it, and papers join the
     * given list at once when external storage is available.
     */
    public BaseTaskListAdapter(Context context, List list) {
        this.context = context;
        isAddDownloadingTask = true;
        mList = list;
        mPaperShelfManager = new PaperShelfManager(context);
        mIThumbnailCacheManager = new ThumbnailCacheManagerImpl(context);
        prefs = new PaperSharePreference(context);
        updatePaperList();
    }

    /**
     * Same as the two-argument constructor, but isAddDownloadingTask decides whether
     * updateTaskList keeps tasks that are currently downloading; false drops them.
     */
    public BaseTaskListAdapter(Context context, List list,
            boolean isAddDownloadingTask) {
        this.context = context;
        this.isAddDownloadingTask = isAddDownloadingTask;
        mList = list;
        mPaperShelfManager = new PaperShelfManager(context);
        mIThumbnailCacheManager = new ThumbnailCacheManagerImpl(context);
        prefs = new PaperSharePreference(context);
        updatePaperList();
    }

    /**
     * Caches one row's child views so a recycled row need not be searched again; subclasses fill
     * it when they inflate a row and store it as the view's tag.
     */
    static class ViewHolder {
        ImageView ivStatusIcon;

        TextView tvPaperTitle;

        TextView tvSubTitle1;

        TextView tvSubTitle2;

        TextView tvFileSize;

        TextView tvDate;

        Button btnDownload;

        CustomProgressBar cpDownloadProgress;

        CheckBox cbChoose;
    }

    protected Context context;

    private PaperShelfManager mPaperShelfManager;

    /**
     * Read by updateTaskList; the field initializer runs before each constructor body, so the
     * value given to the three-argument constructor replaces it.
     */
    private boolean isAddDownloadingTask = true;

    /**
     * Asks the thumbnail cache manager to recycle all its bitmaps, and does nothing when there is
     * no manager.
     */
    public void bitmapRecycle() {
        if (mIThumbnailCacheManager != null) {
            mIThumbnailCacheManager.recycleAll();
        }
    }

    /**
     * A null list and an empty list both count as zero rows.
     */
    @Override
    public synchronized int getCount() {
        return ((mList == null || mList.isEmpty()) ? 0 : mList.size());
    }

    /**
     * Builds a new list holding only the DownloadTask entries, in current list order, so callers
     * can change it without touching mList.
     */
    public synchronized List getDownloadTaskList() {
        List list = new ArrayList();
        for (int i = 0; mList != null && i < mList.size(); i++) {
            Cache bean = (Cache) mList.get(i);
            if (bean instanceof DownloadTask) {
                list.add(bean);
            }
        }
        return list;
    }

    @Override
    public synchronized Object getItem(int position) {
        return mList == null ? null : mList.get(position);
    }

    @Override
    public synchronized long getItemId(int position) {
        return position;
    }

    /**
     * Returns the live list itself, not a copy, so changes made through it change the adapter's
     * rows.
     */
    public synchronized List getTotalList() {
        return mList;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Sets the row icon in two layers: the background is a thumbnail or the default paper image,
     * and the foreground image is a status overlay or nothing. A null bean or view leaves the row
     * untouched, and a Cache of any other type changes nothing.
     */
    protected void renderIcon(Cache bean, ImageView iconView) {
        if (bean == null || iconView == null) {
            return;
        }
        if (bean instanceof LocalPaperInfo) {
            LocalPaperInfo paper = (LocalPaperInfo) bean;
            // Recreates the manager if it is null, so the thumbnail lookup below always has a
            // manager.
            if (mIThumbnailCacheManager == null) {
                mIThumbnailCacheManager = new ThumbnailCacheManagerImpl(context);
            }
            Bitmap img = mIThumbnailCacheManager.get(paper
                    .getThumbnailFilePath());

            // A missing thumbnail falls back to the default paper background.
            if (img == null) {
                iconView.setBackgroundResource(R.drawable.paper_bk);
            } else {
                iconView.setBackgroundDrawable(new BitmapDrawable(img));
            }

            // Clearing the image for unlocked papers removes a lock overlay that a reused row may
            // still carry.
            if (paper.isLock()) {
                iconView.setImageResource(R.drawable.paper_item_status_lock);
            } else {
                iconView.setImageDrawable(null);
            }
        } else if (bean instanceof DownloadXebPaperTask) {
            iconView.setBackgroundResource(R.drawable.paper_bk);
            DownloadXebPaperTask task = (DownloadXebPaperTask) bean;
            if (task.isDownloading()) {
                iconView.setImageResource(R.drawable.paper_item_status_downloading);
            } else if (task.isWaiting()) {
                iconView.setImageResource(R.drawable.paper_item_status_paused);
            } else if (task.getStatus() == 5) {
                iconView.setImageResource(R.drawable.paper_item_status_error);
            } else if (task.isStop()) {
                iconView.setImageResource(R.drawable.paper_item_status_paused);
            } else if (task.isLock()) {
                iconView.setImageResource(R.drawable.paper_item_status_lock);
            } else {
                // Clears an overlay left over from a reused row.
                iconView.setImageDrawable(null);
            }

            // Runs after the chain so a locked task shows the lock overlay whatever its state; a
            // locked task that is downloading, for example, ends with the lock image.
            if (task.isLock()) {
                iconView.setImageResource(R.drawable.paper_item_status_lock);
            }
        }

    }

    /**
     * Fills a row for a stored paper: icon, title, subtitles, size and publish date. It then hides
     * the progress bar and shows the text fields, undoing any task layout the reused row had.
     */
    protected void renderPaper(LocalPaperInfo paper, ViewHolder holder) {
        renderIcon(paper, holder.ivStatusIcon);
        holder.tvPaperTitle.setText(paper.getPaperTitle());
        String[] subTitles = paper.getSubTitles();
        // Subtitles are only shown when at least two are present; otherwise both are cleared,
        // since the row may be reused.
        if (subTitles.length > 1) {
            holder.tvSubTitle1.setText(subTitles[0]);
            holder.tvSubTitle2.setText(subTitles[1]);
        } else {
            holder.tvSubTitle1.setText("");
            holder.tvSubTitle2.setText("");
        }
        // Size is shown in whole kilobytes by integer division: a 1,536,000-byte file shows 1500K,
        // and anything under 1024 bytes shows 0K.
        holder.tvFileSize.setText(String.valueOf(paper.getFileSize() / 1024)
                + "K");
        holder.tvDate.setText(sdf.format(new Date(paper.getPubTime())));
        holder.cpDownloadProgress.setVisibility(View.GONE);
        holder.tvFileSize.setVisibility(View.VISIBLE);
        holder.tvDate.setVisibility(View.VISIBLE);
        holder.tvSubTitle1.setVisibility(View.VISIBLE);
        holder.tvSubTitle2.setVisibility(View.VISIBLE);
    }

    /**
     * Completed tasks show size and creation date. Waiting tasks hide the bar and both texts. Any
     * other task shows percentage progress. The bar style is paused for stopped without error,
     * failed for error, and otherwise downloading; a downloading task always gets downloading.
     */
    protected void renderProgress(DownloadXebPaperTask task,
            CustomProgressBar progress, TextView tvFileSize, TextView tvDate) {
        // Resets the bar first so a reused row never shows the previous task's value.
        progress.setProgress(0);

        if (task.isCompleted()) {
            tvFileSize.setText(String.valueOf(task.getFileSize() / 1024) + "K");
            tvDate.setText(sdf.format(new Date(task.getCreateTaskTime())));
            progress.setVisibility(View.GONE);
            tvFileSize.setVisibility(View.VISIBLE);
            tvDate.setVisibility(View.VISIBLE);
        } else if (task.isWaiting()) {
            progress.setVisibility(View.GONE);
            tvFileSize.setVisibility(View.GONE);
            tvDate.setVisibility(View.GONE);
        } else {
            progress.setProgress(-2);
            // Percentage is range times 100 divided by file size, taken before the int cast:
            // 300,000 of 1,200,000 bytes gives 25. A size of zero or less hides the bar and skips
            // the division.
            if (task.getFileSize() > 0) {
                progress.setProgress((int) (task.getRange() * 100 / task
                        .getFileSize()));
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
            }

            // Size and date stay hidden for every unfinished task that is not waiting, whether or
            // not the bar is shown.
            tvDate.setVisibility(View.GONE);
            tvFileSize.setVisibility(View.GONE);
        }

        if ((!task.isDownloading())) {
            if (task.isStop() && !task.isError()) {
                progress.setCustomProgressStyle(CustomProgressBar.PROGRESS_STYLE_PAUSED);
                return;
            } else if (task.isError()) {
                progress.setCustomProgressStyle(CustomProgressBar.PROGRESS_STYLE_FAILED);
                return;
            }

        }
        progress.setCustomProgressStyle(CustomProgressBar.PROGRESS_STYLE_DOWNLOADING);

    }

    /**
     * Task rows show no subtitles, so both are hidden before the icon and progress rendering set
     * up the rest of the row.
     */
    protected void renderTask(DownloadXebPaperTask task, ViewHolder holder) {

        holder.tvSubTitle1.setVisibility(View.GONE);
        holder.tvSubTitle2.setVisibility(View.GONE);
        holder.tvPaperTitle.setText(task.getPaperTitle());

        // Render Icon For List Item
        renderIcon(task, holder.ivStatusIcon);

        // Render Progress For List Item
        renderProgress(task, holder.cpDownloadProgress, holder.tvFileSize,
                holder.tvDate);
    }

    /**
     * Sorts mList in place with a TaskSortComparator set to type and stores type for later
     * updates. With a null list nothing is sorted and sortType keeps its old value. Observers are
     * not notified here.
     */
    public void sort(int type) {
        if (mList != null) {
            TaskSortComparator comparator = new TaskSortComparator();
            comparator.setSort(type);
            Collections.sort(mList, comparator);
            sortType = type;
        }
    }

    /**
     * Replaces every LocalPaperInfo in mList with the list loaded from the paper shelf, leaving
     * download tasks in place, then re-sorts. When external storage is unavailable the list stays
     * exactly as it was. No refresh follows.
     */
    public synchronized void updatePaperList() {
        if (Common.isExternalStorageAvailable()) {

            final List paperList = mPaperShelfManager.loadPaperList();

            // Remove Paper Task From mList
            if (mList != null && !mList.isEmpty()) {
                // Entries are removed through the iterator so they can be dropped while the list
                // is being walked.
                Iterator it = mList.iterator();
                while (it.hasNext()) {
                    Cache bean = (Cache) it.next();
                    if (bean instanceof LocalPaperInfo)
                    {
                    	it.remove();
                    }
                }
            }
            if (mList == null) {
                mList = new ArrayList();
            }

            // Append Paper Task To mList
            mList.addAll(paperList);
            sort(sortType);
        }
    }

    /**
     * Replaces all DownloadXebPaperTask entries in mList with the given tasks, keeping papers, and
     * re-sorts. When isDeligation is true the old tasks are removed and none are added. A null
     * task list or unavailable external storage only logs a warning and changes nothing.
     */
    public synchronized void updateTaskList(List tasks, boolean isDeligation) {
        if (tasks == null
                || (!Common.isExternalStorageAvailable())) {
            Log.w("Unexcepted task list");
            return;
        }

        boolean isUpdate = false;

        if (mList != null && !mList.isEmpty()) {
            Iterator it = mList.iterator();
            while (it.hasNext()) {
                Cache bean = (Cache) it.next();
                if (bean instanceof DownloadXebPaperTask) {
                	it.remove();
                	// Any removal counts as a change even if the same tasks are added back, so the
                	// view is refreshed.
                	isUpdate = true;

                }
            }
        }

        if (mList == null) {
            mList = new ArrayList();
        }

        if (!isDeligation) {
            Iterator ite = tasks.iterator();
            while (ite.hasNext()) {
                DownloadTask task = (DownloadTask) ite.next();
                // Each element must be a DownloadTask. A downloading task is skipped when
                // isAddDownloadingTask is false: of three tasks with one downloading, two are
                // added.
                if (task.isDownloading()
                        && !isAddDownloadingTask) {
                    Log.i("It does not need add downloading task");
                    continue;
                }
                mList.add(task);
                isUpdate = true;
            }
        }
        // Sorting runs even when nothing changed, so the list always ends in sortType order.
        sort(sortType);
        // The adapter is only refreshed when at least one task was removed or added.
        if (isUpdate) {
            refresh();
        }

    }
}
