/*
 * Declares the shelf operations on downloaded papers. These cover adding a paper from a
 * DownloadXebPaperTask, deleting and listing papers, recording the last read position, and setting
 * the read and lock flags. They also cover removing expired papers and expired delete records,
 * cleaning and syncing the shelf, and counting all papers and unread papers.
 */
package com.obvirio.epaper.paper;

import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;

import java.util.List;

/**
 * <p>
 * 书架管理器接口
 */
public interface IPaperShelfManager {

	public boolean addPaper(DownloadXebPaperTask xebPaperTask);

	public boolean deletePaper(LocalPaperInfo paperInfo);

	public List loadPaperList();

	public boolean updatePaperLastReadPosition(
			LocalPaperInfo paperInfo, int position);

	public void cleanShelf();

	public void removeExpiredPaper();
	
	public void removeExpiredDeletePaperRecord();
	
	public void syncPaperShelf();
	
	/**
	 * <p>标识报纸为“已阅读”状态
	 * @param paperInfo 报纸信息
	 * @return true 成功, false 失败
	 */
	public boolean readPaper(LocalPaperInfo paperInfo);
	
	/**
	 * <p>标识报纸为“已锁定”状态
	 * @param paperInfo 报纸信息
	 * @return true 成功, false 失败
	 */
	public boolean lockPaper(LocalPaperInfo paperInfo);
	
	/**
	 * <p>取消报纸的”已锁定“状态
	 * @param paperInfo 报纸信息
	 * @return true 成功, false 失败
	 */
	public boolean unlockPaper(LocalPaperInfo paperInfo);
	
	/**
	 * <p>统计报纸数量
	 * @return 报纸数量
	 */
	public int statisticsPaperCount();
	
	/**
	 * <p>统计未看报纸数量
	 * @return 未看报纸数量
	 */
	public int statisticsUnreadPaper();
}
