/*
 * Orders cache entries for the task list by one of three keys chosen by the sort field: creation
 * time, newest first; last read time, newest first; or paper title, ascending. Download tasks and
 * local paper infos are the handled types, and any other Cache subtype counts as time 0 or an
 * empty title. A null on either side compares as equal, and an unknown sort code logs an error and
 * treats every pair as equal.
 */
package com.obvirio.epaper.activities.adapter;

import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.log.Log;

import java.util.Comparator;

public class TaskSortComparator implements Comparator<Cache> {

	public static final int SORT_BY_RECEIVE_TIME = 1;
	public static final int SORT_BY_READ_TIME = 2;
	public static final int SORT_BY_PAPER_NAME = 3;
	
	/**
	 * The no-argument constructor keeps this default of receive-time order.
	 */
	private int sort = SORT_BY_RECEIVE_TIME;
	
	public TaskSortComparator(){
		
	}
	
	public TaskSortComparator(int sort){
		this.sort = sort;
	}
	
	@Override
	public int compare(Cache lhs, Cache rhs) {
		if(lhs == null || rhs == null){
			Log.w("unexcepted null object while cast the cache object");
			return 0;
		}
		int result = 0;
		if(sort == SORT_BY_RECEIVE_TIME){
			long lTime = 0;
			if(lhs instanceof DownloadXebPaperTask)
				lTime = ((DownloadXebPaperTask)lhs).getCreateTaskTime();
			else if (lhs instanceof LocalPaperInfo)
				lTime = ((LocalPaperInfo)lhs).getCreateTaskTime();
			
			long rTime = 0; 
			if(rhs instanceof DownloadXebPaperTask)
				rTime = ((DownloadXebPaperTask)rhs).getCreateTaskTime();
			else if (rhs instanceof LocalPaperInfo)
				rTime = ((LocalPaperInfo)rhs).getCreateTaskTime();
			
			// The order is descending: lTime 5 and rTime 9 give 1, so the later entry sorts first.
			// Comparing the longs directly avoids the overflow that subtracting them could cause.
			result = (lTime < rTime)?1:((lTime == rTime)?0:-1);
		}
		else if(sort == SORT_BY_READ_TIME){
			long lTime = 0;
			if(lhs instanceof DownloadXebPaperTask){
				// Download tasks have no read time and count as 0, so they sort after every local
				// paper with a positive read time.
				lTime = 0;
			}
			else if (lhs instanceof LocalPaperInfo)
				lTime = ((LocalPaperInfo)lhs).getLastReadTime();
			
			long rTime = 0; 
			if(rhs instanceof DownloadXebPaperTask){
				rTime = 0;
			}
			else if (rhs instanceof LocalPaperInfo)
				rTime = ((LocalPaperInfo)rhs).getLastReadTime();
			
			result = (lTime < rTime)?1:((lTime == rTime)?0:-1);
		}
		else if (sort == SORT_BY_PAPER_NAME){
			String lName = "";
			if(lhs instanceof DownloadXebPaperTask)
				lName = ((DownloadXebPaperTask)lhs).getPaperTitle();
			else if (lhs instanceof LocalPaperInfo)
				lName = ((LocalPaperInfo)lhs).getPaperTitle();
			
			String rName = ""; 
			if(rhs instanceof DownloadXebPaperTask)
				rName = ((DownloadXebPaperTask)rhs).getPaperTitle();
			else if (rhs instanceof LocalPaperInfo)
				rName = ((LocalPaperInfo)rhs).getPaperTitle();
			
			// Title order uses String.compareTo, which compares UTF-16 code units in ascending
			// order and takes no account of locale.
			result = lName.compareTo(rName);
		}
		else
			Log.e("Unexcepted sort type");
		return result;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
