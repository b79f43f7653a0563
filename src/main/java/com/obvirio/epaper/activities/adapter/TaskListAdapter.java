/*
 * Shows a mixed list of download tasks and locally stored papers, one row per entry, and lets the
 * list be narrowed by a title filter. addFilter saves the first list it sees in mListBak and
 * rebuilds mList from that saved list on every call, so clearFilter or an empty value restores the
 * full list. getView reuses row views through a ViewHolder tag and binds each row according to its
 * entry type. Pressing a task's button flips its label and reports pause or resume to the status
 * listener, and refresh runs the base refresh before asking the badge callback to update.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.core.IDownloadStatusListener;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.IUpdateBadge;
import com.obvirio.epaper.widget.CustomProgressBar;

import java.util.ArrayList;
import java.util.List;

public class TaskListAdapter extends BaseTaskListAdapter {

	private IUpdateBadge mIUpdateBadge;
	/**
	 * Unfiltered list, captured on the first addFilter call; it stays null until then, so
	 * clearFilter does nothing before any filter has been applied.
	 */
	private List mListBak = null;
	IDownloadStatusListener statusListener;

	public TaskListAdapter(Context context, List list, IUpdateBadge updateBadge, IDownloadStatusListener statusListener) {
		super(context, list);
		this.mIUpdateBadge = updateBadge;
		this.statusListener = statusListener;
	}
	
	//添加过滤器
	public void addFilter(String value){
		// The backup is taken only once, so each new filter searches the full list, not the
		// previous result: filtering "A" and then "B" keeps only the entries that match "B".
		if(mListBak == null)
			mListBak = mList;
		if(value == null || value.equals("")){
			mList = mListBak;
			return;
		}
		// A fresh list is built so the saved full list is never changed by filtering.
		mList = new ArrayList();
		for(Object obj : mListBak){
			if(obj instanceof DownloadXebPaperTask){
				DownloadXebPaperTask paper = (DownloadXebPaperTask)obj;
				// Download tasks match on their title only, as a case-sensitive substring.
				if(paper.getPaperTitle().contains(value))
					mList.add(paper);
			}
			else if(obj instanceof LocalPaperInfo){
				LocalPaperInfo paper = (LocalPaperInfo)obj;
				if(paper.getPaperTitle().contains(value)){
					mList.add(paper);
					continue;
				}
				// Local papers that failed the title test can still match through any sub-title;
				// the break keeps a paper from being added twice when several sub-titles match.
				if(paper.getSubTitles().length > 0){
					String[] subTitles =paper.getSubTitles();
					for(String title : subTitles){
						if(title.contains(value)){
							mList.add(paper);//只要子标题中包含过滤值，就添加该期报纸
							break;
						}
					}
				}
			}
			else
				Log.w("unexcepted object");
		}
	}
	
	//清除过滤器
	public void clearFilter(){
		if(mListBak != null)
			mList = mListBak;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// Returns null instead of a row when the position lies outside the current, possibly
		// filtered, list.
		if(mList == null || mList.isEmpty() || mList.size() <= position)
			return null;

		ViewHolder holder;
		// New rows are inflated and their child views looked up once, then stored as the tag, so
		// recycled rows skip the lookups.
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_task, viewGroup, false);
			holder = new ViewHolder();
			holder.ivStatusIcon = (ImageView) convertView.findViewById(R.id.list_item_task_img);
			holder.tvPaperTitle = (TextView) convertView.findViewById(R.id.list_item_task_tittle);
			holder.cpDownloadProgress = (CustomProgressBar) convertView.findViewById(R.id.list_item_task_progress);
			holder.tvFileSize = (TextView) convertView.findViewById(R.id.list_item_task_filesize);
			holder.tvDate = (TextView) convertView.findViewById(R.id.list_item_task_date);
			holder.tvSubTitle1 = (TextView) convertView.findViewById(R.id.list_item_task_content0);
			holder.tvSubTitle2 = (TextView) convertView.findViewById(R.id.list_item_task_content1);
			holder.btnDownload = (Button) convertView.findViewById(R.id.list_item_task_btn_download);
			
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}	
		
		Object obj = mList.get(position);
		if(obj instanceof DownloadXebPaperTask){ //下载任务
			final DownloadXebPaperTask task = (DownloadXebPaperTask) obj;
			renderTask(task, holder);
			holder.btnDownload.setVisibility(View.VISIBLE);
			if(task.isDownloading()){
				holder.btnDownload.setText(R.string.task_pause);
			}
			else{
				holder.btnDownload.setText(R.string.task_start);
			}
			holder.btnDownload.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					boolean isPause = false;
					Button btn = (Button)v ;
					Log.d("btn onClick----> "+btn.getText());				
					// Pause or resume is chosen from the button's current label. If it reads the
					// start text, the label becomes pause and isPause is false, which means
					// resume. Otherwise the label becomes start and isPause is true. The label
					// changes before the listener is told.
					if(btn.getText().equals(context.getResources().getString(R.string.task_start))){
						btn.setText(R.string.task_pause);						
						isPause = false;
					}
					else{
						btn.setText(R.string.task_start);						
						isPause = true;
					}
					statusListener.onDownloadStatusChanged(task, isPause);	
				};
			});
			convertView.setBackgroundResource(R.drawable.list_item_readed_selector);
		}
		else if(obj instanceof LocalPaperInfo){ //本地已有内容
			// Rows are recycled, so hiding the button here removes one left visible when the view
			// last showed a task.
			holder.btnDownload.setVisibility(View.GONE);
			LocalPaperInfo info = (LocalPaperInfo) obj;
			if(info.isRead()){
				// A read paper whose message id equals the last-read paper stored in prefs gets
				// its own background; prefs is checked because it may be null.
				if((prefs != null)&&(info.getMsgId().equals(prefs.getLastReadPaper())))
					convertView.setBackgroundResource(R.drawable.list_item_last_read_selector);
				else
					convertView.setBackgroundResource(R.drawable.list_item_readed_selector);
			}
			else{
				// An unread paper gets the plain background only when its last read time is 0.
				// Otherwise no background is set here, and the row keeps whatever background it
				// already had.
				if(info.getLastReadTime() == 0)
					convertView.setBackgroundResource(R.drawable.list_item_selector);
			}
				
			renderPaper(info, holder);
		}
		return convertView;
	}
	
	@Override
	public void refresh(){
		super.refresh();
		// The badge update is skipped when no badge callback was given to the constructor.
		if(mIUpdateBadge != null)
			mIUpdateBadge.updateBadge();
	}	
	
}
