/*
 * Keeps a shelf of downloaded xeb papers, matching rows in the local-paper table with files in the
 * shelf folder, and also manages the deleted-paper and pay-info tables. A finished download enters
 * through addPaper, which validates the file, renames it into the shelf folder, copies the task's
 * fields, and reads sub-titles and a cover image from the file's blocks before inserting a row.
 * syncPaperShelf registers files already in the folder, taking uuid, title, message id and publish
 * date from the OPF block instead. Most methods create a persistence object, open it, run their
 * queries and close it before returning, so no database handle is kept in a field. The expiry
 * methods and cleanShelf delete records and files by comparing publish times, lock flags and file
 * existence.
 */
package com.obvirio.epaper.paper;

import android.content.Context;
import android.text.TextUtils;

import com.xeb.reader.block.BlockData;
import com.xeb.reader.block.BlockInfo;
import com.xeb.reader.block.HtmlBlockData;
import com.xeb.reader.block.ImageBlockData;
import com.xeb.core.block.XebHeader;
import com.xeb.core.reader.DefaultXebReader;
import com.xeb.core.reader.XebFileSource;
import com.xeb.core.reader.XebReader;
import com.xeb.core.reader.XebSource;
import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.cache.PayInfo;
import com.obvirio.epaper.db.DatabaseHelper;
import com.obvirio.epaper.db.DeletedPaperPersistence;
import com.obvirio.epaper.db.Expression;
import com.obvirio.epaper.db.LocalPaperPersistence;
import com.obvirio.epaper.db.PayInfoPersistence;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.html.DefaultHtmlFetcherImpl;
import com.obvirio.epaper.html.IHtmlFetcher;
import com.obvirio.epaper.html.XebNaviNode;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.util.PaperSharePreference;
import com.obvirio.epaper.util.Util;
import com.obvirio.epaper.xmlparser.XebOpfBlockXmlParser;
import com.obvirio.epaper.xmlparser.data.XebOpfBlock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds a context and three helpers built from it; persistence objects are created anew inside
 * each method rather than stored.
 */
public class PaperShelfManager implements IPaperShelfManager {
	
	/**
	 * Charset handed to the HTML fetcher when contable block bytes are turned into sub-titles.
	 */
	private final String HTML_DATA_ENCODING = "GBK";
	
	/**
	 * Used both to filter shelf-folder listings and as the extension given to every file moved
	 * into the shelf, so moved files always end in ".xeb".
	 */
	private final String PAPER_SUFFIX = "xeb";
	
	private Context context = null;
	
	private LocalFileManager mLocalFileManager = null;
	
	private ConfigureManager mConfigureManager = null;
	
	private PaperSharePreference prefs=null;
	
	/**
	 * Builds the file, configuration and preference helpers once; every later method relies on
	 * these fields instead of creating its own.
	 */
	public PaperShelfManager(Context context) {
		
		this.context = context;
		this.mLocalFileManager = new LocalFileManager(context);
		this.mConfigureManager = new ConfigureManager(context);
		this.prefs=new PaperSharePreference(context);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void syncPaperShelf() {
		
		if(null == mLocalFileManager){
			
			Log.e("The local file manager is null while sync the paper shelf");
			
			return;
			
		}
		
		String folder = mLocalFileManager.getPath(mLocalFileManager.PATH_KEY_SHELF_XEB);
		
		File paperFolder = new File(folder);
		
		// A missing, unreadable or non-directory folder ends the sync silently, without a log
		// entry.
		if (!paperFolder.exists() || !paperFolder.canRead()
				|| !paperFolder.isDirectory()) {

			return;

		}
		
		File[] files = paperFolder.listFiles(new XebFileNameFilter(
				PAPER_SUFFIX));
		
		for (int i = 0; i < files.length; i++) {
			
			File file = files[i];
			
			if (file.exists() && file.isFile() && file.canRead()) {
				
				String path = file.getAbsolutePath();
				
				// Duplicates are matched by absolute path only, so the same paper stored under a
				// different file name counts as new.
				if(!isDuplicateFile(path)){
					
					addXebToPaperShelf(path);
				
				}
			
			} else {

				Log.w("The specified file is not exist or can not read");
			}
		
		}
		
	}
	
	/**
	 * checks whether a paper record with the specified file path already exists in the data storage.
	 */
	private boolean isDuplicateFile(String path){
		
		boolean resVal = false;
		
		LocalPaperPersistence paperPersistence = new LocalPaperPersistence(context);
		
		paperPersistence.open();
		
		Expression exp = new Expression();
		
		exp.eq(DatabaseHelper.LocalPaperColumns.filePath.toString(), path);
		
		@SuppressWarnings("unchecked")
		List<LocalPaperInfo> localPaperList = paperPersistence.query(exp);
		
		paperPersistence.close();
		
		// A null or empty query result means no row has this path.
		if(null != localPaperList && localPaperList.size() > 0){
			
			resVal = true;
		
		}
		
		return resVal;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void removeExpiredPaper() {
		
		if(!mConfigureManager.shouldSavePaperForever()){
			
			int dayCount = mConfigureManager.getPaperSaveDays();
			
			LocalPaperPersistence paperPersistence = new LocalPaperPersistence(context);
			
			paperPersistence.open();
			
			List<LocalPaperInfo> localPaperList = paperPersistence.query(new Expression());
			
			// Taken once, so every paper in this pass is measured against the same instant.
			long current = System.currentTimeMillis();
			long expireDays;
			
			for(LocalPaperInfo paper : localPaperList){
				// Locked papers are never expired, however old.
				if(!paper.isLock()){
					expireDays = Util.expireDays(current, paper.getPubTime());
					
					if(expireDays > dayCount + 1){
						
						Expression exp = new Expression();
						
						exp.eq(DatabaseHelper.LocalPaperColumns.id.toString(), paper.getUuid());
						
						// Files are deleted only after the row delete reports at least one row, so
						// a failed delete leaves both the row and its files in place.
						if(paperPersistence.delete(exp) > 0){
							
							FileUtil.deleteFile(paper.getFilePath());
							
							FileUtil.deleteFile(paper.getThumbnailFilePath());
						
						}
					
					}
				}
			}
			
			paperPersistence.close();
		}
	}

	/**
	 * Inserts the record in its own open/close cycle; true when the insert reports a positive row
	 * id.
	 */
	private boolean addPaperToShelf(LocalPaperInfo localPaperInfo){
		
		LocalPaperPersistence paperPersistence = new LocalPaperPersistence(context);
		
		paperPersistence.open();
		
		long rowId = paperPersistence.insert(localPaperInfo);
		
		paperPersistence.close();
		
		return rowId > 0;
		
	}
	
	@Override
	public boolean readPaper(LocalPaperInfo localPaperInfo) {
		
		boolean resVal = false;
		
		if(null == localPaperInfo){
			
			Log.w("unexcepted the paper object while read it");

			return false;
			
		}
		
		// if the magazine is read for the first time,
		// the magazine download count will be increased
		long lastReadTime=localPaperInfo.getLastReadTime();
		if(lastReadTime<=0){
			// The counter is increased before the update runs and is not reverted if the update
			// fails.
			prefs.addMagDownloadCount(1);
		}
		Log.e("mag last read time = "+lastReadTime);
		Log.e("mag count = "+prefs.getMagDownloadCount());
		
		LocalPaperPersistence paperPersistence = new LocalPaperPersistence(context);
		
		paperPersistence.open();
		
		// The passed object is changed in place, so the caller sees the new time even when the
		// update writes no row.
		localPaperInfo.setLastReadTime(System.currentTimeMillis());
		
		int record = paperPersistence.update(localPaperInfo.getUuid(), localPaperInfo);
		
		paperPersistence.close();	
		
		if(record <= 0){
			
			Log.w("failure while excuting the update operation");
			
		}else{
			
			resVal = true;
			
		}
				
		return resVal;
	}

	@Override
	public boolean deletePaper(LocalPaperInfo localPaperInfo) {
		
		boolean resVal = false;
		
		if(null == localPaperInfo){
			
			Log.w("unexcepted the paper object while del it");
			
			return resVal;
			
		}
		
		if(localPaperInfo.isLock()){
						
			Log.w("the paper can not be deleted because of it is locked");
			
			return resVal;
		
		}
		
		String filePath = localPaperInfo.getFilePath();
		
		if(TextUtils.isEmpty(filePath)){
			
			Log.w("invalid file path param when delete local paper file");
			
			return resVal;
			
		}
		
		// If no row was deleted, both files are left on disk.
		if(!removePaperFromShelf(localPaperInfo)){
			
			return resVal;
			
		}
		
		String thumbFilePath = localPaperInfo.getThumbnailFilePath();
		
		FileUtil.deleteFile(thumbFilePath);
		
		resVal = FileUtil.deleteFile(filePath);
		
		return resVal;
	}

	@Override
	public boolean lockPaper(LocalPaperInfo localPaperInfo) {
		
		boolean resVal = false;
		
		if(null == localPaperInfo){
			
			Log.w("unexcepted the paper object while lock it");
						
		}else{
			
			resVal = this.updatePaperLockStatus(localPaperInfo, true);
		
		}
				
		return resVal;
	}

	@Override
	public int statisticsPaperCount() {
		
		LocalPaperPersistence paperPersistence = new LocalPaperPersistence(context);
		
		paperPersistence.open();
		
		Expression exp = new Expression();
		
		@SuppressWarnings("unchecked")
		List<LocalPaperInfo> localPaperList = paperPersistence.query(exp);
		
		paperPersistence.close();
		
		return localPaperList.size();
		
	}

	@Override
	public int statisticsUnreadPaper() {
		
		LocalPaperPersistence paperPersistence = new LocalPaperPersistence(context);
		
		paperPersistence.open();
		
		Expression exp = new Expression();
		
		@SuppressWarnings("unchecked")
		List<LocalPaperInfo> localPaperList = paperPersistence.query(exp);
		
		int count = 0;
		
		for(LocalPaperInfo paper : localPaperList){
			
			if(!paper.isRead()){
				
				count++;
			
			}
		
		}
		
		paperPersistence.close();
		
		return count;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void cleanShelf() {
		
		if(null == mLocalFileManager){
			
			Log.e("The local file manager is null while sync the paper shelf");
			
			return;
			
		}
		
		String folder = mLocalFileManager.getPath(mLocalFileManager.PATH_KEY_SHELF_XEB);
		
		File paperFolder = new File(folder);
		
		if (!paperFolder.exists() || !paperFolder.canRead()
				|| !paperFolder.isDirectory()) {

			return;

		}
		
		File[] files = paperFolder.listFiles(new XebFileNameFilter(
				PAPER_SUFFIX));
		
		if(0 == files.length){
			
			return;
		
		}
		
		LocalPaperPersistence paperPersistence = new LocalPaperPersistence(context);
		
		paperPersistence.open();
				
		// Raw list, because both isExist and the second pass cast its elements to Cache and keep
		// only LocalPaperInfo entries.
		List localPaperList = paperPersistence.query(new Expression());
		
		for (int i = 0; i < files.length; i++) {
			
			File file = files[i];
			
			if (file.exists() && file.isFile() && file.canRead()) {
				
				String path = file.getAbsolutePath();
				
				if(!isExist(localPaperList, path)){
					
					file.delete();
				
				}
							
			} else {

				Log.w("The specified file is not exist or can not read");
			}
		
		}
		
		for(Cache cache : (List<Cache>) localPaperList){
			
			if(cache instanceof LocalPaperInfo){
				
				LocalPaperInfo paperInfo = (LocalPaperInfo) cache;
				
				File paperFile = new File(paperInfo.getFilePath());
				
				// A record is kept while its file exists, even if that file was not in the listing
				// above.
				if(!paperFile.exists()){
					
					Expression exp = new Expression();
					
					exp.eq(DatabaseHelper.LocalPaperColumns.id.toString(), paperInfo.getUuid());
					
					paperPersistence.delete(exp);
					
				}
			
			}
			
		}
		
		paperPersistence.close();
		
	}
	
	@SuppressWarnings("unchecked")
	private boolean isExist(List localPaperList, String path){
		
		boolean resVal = false;
		
		if(null == localPaperList || localPaperList.isEmpty()){
			
			return resVal;
			
		}
		
		for(Cache cache : (List<Cache>) localPaperList){
			
			if(cache instanceof LocalPaperInfo){
								
				LocalPaperInfo localPaper = (LocalPaperInfo) cache;
				
				if(null != localPaper && localPaper.getFilePath().equals(path)){
					
					resVal = true;
					
					break;
					
				}
			
			}
		
		}
		
		return resVal;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List loadPaperList() {
		
		LocalPaperPersistence paperPersistence = new LocalPaperPersistence(context);
		
		paperPersistence.open();
				
		List<LocalPaperInfo> localPaperList = paperPersistence.query(new Expression());
		
		paperPersistence.close();
		
		List<LocalPaperInfo> realPaperList = new ArrayList<LocalPaperInfo>();
		
		for(LocalPaperInfo paperInfo : localPaperList){
			
			realPaperList.add(paperInfo);
			
		}
		
		return realPaperList;
	}

	@Override
	public boolean unlockPaper(LocalPaperInfo localPaperInfo) {
		
		boolean resVal = false;
		
		if(null == localPaperInfo){
			
			Log.w("unexcepted the paper object while unlock it");
						
		}else{
			
			resVal = this.updatePaperLockStatus(localPaperInfo, false);
		
		}
				
		return resVal;
	}

	@Override
	public boolean updatePaperLastReadPosition(LocalPaperInfo localPaperInfo,
			int lastReadPosition) {
		
		boolean resVal = false;
		
		if(null == localPaperInfo){
			
			Log.w("unexcepted the paper object while update the last read position");
			
			return resVal;
			
		}
		
		LocalPaperPersistence paperPersistence = new LocalPaperPersistence(context);
		
		paperPersistence.open();
		
		localPaperInfo.setLastReadPosition(lastReadPosition);
		
		int record = paperPersistence.update(localPaperInfo.getUuid(), localPaperInfo);
		
		paperPersistence.close();	
		
		if(record <= 0){
			
			Log.w("failure while update the last read position");
			
		}else{
			
			resVal = true;
			
		}
				
		return resVal;
	}

	/**
	 * The flag is set on the caller's object before the update, so it keeps the new value even
	 * when the update fails.
	 */
	private boolean updatePaperLockStatus(LocalPaperInfo localPaperInfo, boolean isLock){
		
		boolean resVal = false;
				
		LocalPaperPersistence paperPersistence = new LocalPaperPersistence(context);
		
		paperPersistence.open();
		
		localPaperInfo.setLock(isLock);
		
		int record = paperPersistence.update(localPaperInfo.getUuid(), localPaperInfo);
		
		paperPersistence.close();	
		
		if(record <= 0){
			
			Log.w("failure while excuting the update operation");
			
		}else{
			
			resVal = true;
			
		}
				
		return resVal;
	
	}
	
	/**
	 * Returns reader.isValid() for the file, or false when opening or checking throws.
	 */
	private boolean validateXebFile(String path) {
		
		XebReader reader = new DefaultXebReader();

		boolean valid = true;

		try {
			XebSource xebSource = new XebFileSource();

			xebSource.setPath(path);

			reader.open(xebSource);

			valid = reader.isValid();

			reader.close();
		} catch (Exception e) {
			
			valid = false;
			
			Log.e("throw the exception when validate the xeb file size");
		
		}

		return valid;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void removeExpiredDeletePaperRecord() {
		DeletedPaperPersistence paperPersistence = new DeletedPaperPersistence(context);
		paperPersistence.open();
		List<LocalPaperInfo> paperList=paperPersistence.query(new Expression());
		long current = System.currentTimeMillis();
		long expireDays;
		int dayCount = mConfigureManager.getPaperSaveDays();
		for(LocalPaperInfo paper : paperList){
				expireDays = Util.expireDays(current, paper.getPubTime());
				Log.w("paper:"+paper.getMsgId()+", expireDays:"+expireDays);
				if(expireDays>dayCount+1){
					Expression exp = new Expression();
					exp.eq(DatabaseHelper.DeletedPaperColumns.msgId.toString(), paper.getMsgId());
					long count=paperPersistence.delete(exp);
					if(count>0){
						Log.i("clear download record success.");
					}
				}
			}
		paperPersistence.close();
	
	}
	
	/**
	 * Removes every deleted-paper row carrying the paper's msgId; true when at least one row went.
	 * Null input yields false without opening the database.
	 */
	public boolean deletePaperRecordAtDownloadedList(LocalPaperInfo localPaperInfo){
		boolean resVal = false;
		if(localPaperInfo != null){
			DeletedPaperPersistence paperPersistence = new DeletedPaperPersistence(context);
			paperPersistence.open();
			Expression exp = new Expression();
			exp.eq(DatabaseHelper.DeletedPaperColumns.msgId.toString(), localPaperInfo.getMsgId());
			long count=paperPersistence.delete(exp);
			Log.d("delete magazine record = "+count);
			paperPersistence.close();
			if(count>0)
			resVal = true;
		}
		
		return resVal;
	}

	@Override
	public boolean addPaper(DownloadXebPaperTask task) {
		
		boolean resVal = false;
		
		if(null == task){
			
			Log.w("unexcepted null task while adding paper to shelf");
			
			return resVal;
			
		}
		
		if(!task.isCompleted()){
			
			Log.w("unexcepted task status while adding paper to shelf");
			
			return resVal;
			
		}
		
		String path = task.getFilePath();
		
		File file = new File(path);
		
		if (!file.exists() || !file.isFile() || !file.canRead()) {
			
			Log.w("The specified file is not exist or can not read");
			
			return resVal;

		}
		
		if(!this.validateXebFile(path)){
		
			Log.w("The specified xeb file is invalid!");
			
			return resVal;
			
		}
		
		// Null means the target name was already taken or the rename failed; the source file is
		// then left in place.
		String xebPath = moveFileToPaperShelf(path);
		
		if(TextUtils.isEmpty(xebPath)){
			
			return false;
			
		}
		
		// The task is pointed at the new location so it follows the moved file.
		task.setFilePath(xebPath);
		
		LocalPaperInfo localPaperInfo = new LocalPaperInfo();
		
		// The uuid comes from the task, and fetchThumbnailSubTitles later names the cover file
		// after it.
		localPaperInfo.setUuid(task.getUuid());
		localPaperInfo.setUrl(task.getUrl());
		localPaperInfo.setCreateTaskTime(task.getCreateTaskTime());
		localPaperInfo.setStartDownloadTime(task.getStartDownloadTime());
		localPaperInfo.setFinishDownloadTime(task.getFinishDownloadTime());
		localPaperInfo.setFailureTimes(task.getFailureTimes());
		localPaperInfo.setMsgId(task.getMsgId());
		localPaperInfo.setFilePath(xebPath);
		localPaperInfo.setFileSize(task.getFileSize());
		localPaperInfo.setPaperTitle(task.getPaperTitle());
		localPaperInfo.setProductId(task.getProductId());
		localPaperInfo.setProductName(task.getProductName());
		localPaperInfo.setPubTime(task.getPubTime());
		localPaperInfo.setLock(task.isLock());
		localPaperInfo.setLastReadTime(task.getLastReadTime());
		localPaperInfo.setSkinId(task.getSkinId());
	
		localPaperInfo.setPoint(task.getPoint());
		localPaperInfo.setPt(task.getPt());
		localPaperInfo.setRepeat(task.getRepeat());
		localPaperInfo.setvType(task.getvType());
		
		//set the default vaule for the price and description field
		localPaperInfo.setPrice(0f);
		localPaperInfo.setDescription("");

		// On failure the xeb is already in the shelf folder without a row; a later syncPaperShelf
		// would find it by path and register it.
		if(!fetchThumbnailSubTitles(localPaperInfo, localPaperInfo.getFilePath())){
			
			return false;
			
		}
		
		// Once the fetch succeeds the result is true; the insert's own result does not change it.
		addPaperToShelf(localPaperInfo);
		
		resVal = true;
		
		return resVal;
	}

	/**
	 * Target name is the part of the source name between the last separator and the last dot, plus
	 * ".xeb". For example, "/dl/123.tmp" becomes "<shelf>/123.xeb". A name with no dot makes
	 * substring throw.
	 */
	private String moveFileToPaperShelf(String srcPath){
		
		String dstPath = null;
		
		File file = new File(srcPath);						
		
		String folder = this.mLocalFileManager.getPath(mLocalFileManager.PATH_KEY_SHELF_XEB);
						
		dstPath = folder + File.separatorChar + srcPath.substring(srcPath.lastIndexOf(File.separatorChar) + 1, srcPath.lastIndexOf('.')) + "." + PAPER_SUFFIX;
		
		File dstFile = new File(dstPath);
		
		// An existing file is never overwritten; the caller gets null instead.
		if(dstFile.exists()){
		
			return null;
		
		}
		
		boolean res = file.renameTo(dstFile);
		
		return res ? dstPath : null;
	}
	
	/**
	 * Deletes by the id column using the uuid; true only when at least one row is removed.
	 */
	private boolean removePaperFromShelf(LocalPaperInfo localPaperInfo){
		
		boolean resVal = false;
		
		LocalPaperPersistence paperPersistence = new LocalPaperPersistence(context);
		
		paperPersistence.open();
		
		Expression exp = new Expression();
		
		exp.eq(DatabaseHelper.LocalPaperColumns.id.toString(), localPaperInfo.getUuid());
		
		int record = paperPersistence.delete(exp);
		
		paperPersistence.close();
		
		if(record <= 0){
			
			Log.w("fail to delete the paper record from db");
			
			return resVal;
			
		}
		
		resVal = true;
		
		return resVal;
	}
	
	/**
	 * Walks block indexes 0 through blockCount inclusive, skipping indexes with no block info.
	 * Each contable block sets the sub-titles. Each image block is written to the cover folder
	 * under the paper's uuid, so later images overwrite earlier ones. The loop stops at the first
	 * contable block found after a cover exists: blocks [image, contable, image] keep the first
	 * image, while [contable, image, image] keep the last.
	 */
	private boolean fetchThumbnailSubTitles(LocalPaperInfo paperInfo, String filePath){
		
		boolean resVal = true;
		
		if(TextUtils.isEmpty(filePath)){
			
			Log.w("unexcepted file path while fetch the thumbnail and subtitles");
			
			resVal = false;
			
			return resVal;
		}
		
		XebReader reader = new DefaultXebReader();

		try {
			XebSource xebSource = new XebFileSource();

			xebSource.setPath(filePath);

			reader.open(xebSource);
			
			XebHeader header = reader.getHeader();

			int blockCount = header.getBlockCount();
			
			BlockInfo blockInfo;
			
			final int TYPE_CONTABLE = 6;
			
			final int TYPE_IMAGE = 5;
			
			for (int j = 0; j <= blockCount; j++) {

				blockInfo = reader.getBlockInfo(j);

				if (null != blockInfo) {
					
					if (blockInfo.getType() == TYPE_CONTABLE) {
						
						BlockData blockData = reader.getBlockData(blockInfo);
						
						if(!(blockData instanceof HtmlBlockData)){
							
							Log.e("unexcepted xeb block type while load contable block from xeb file");
							
							continue;
							
						}
						
						final byte[] bytes = blockData.getBytes();
						
						String[] subTitles = this.buildSubTitlesField(bytes);
												
						paperInfo.setSubTitles(subTitles);
						
						if(!TextUtils.isEmpty(paperInfo.getThumbnailFilePath())){
							
							break;
							
						}
						
					}else if(blockInfo.getType() == TYPE_IMAGE){
						
						BlockData blockData = reader.getBlockData(blockInfo);
						
						if(!(blockData instanceof ImageBlockData)){
							
							Log.e("unexcepted xeb block type while load contable block from xeb file");
							
							continue;
							
						}
						
						ImageBlockData imageBlockData = (ImageBlockData) blockData;
						
						StringBuilder builder = new StringBuilder();
						// the cover file is named after the paper uuid
						builder.append(mLocalFileManager.getPath(mLocalFileManager.PATH_KEY_SHELF_COVER));
						
						builder.append(File.separatorChar);
						
						builder.append(paperInfo.getUuid());
						
						boolean saveRes = FileUtil.saveFile(imageBlockData.getBytes(), builder.toString());
						
						// A failed save returns false at once; the finally block still closes the
						// reader.
						if(!saveRes){
							
							Log.w("save thumbnail image file fail");
							
							return false;
							
						}
						
						paperInfo.setThumbnailFilePath(builder.toString());
												
					}
					
				}
				
			}

		} catch (Exception e) {
			
			resVal = false;
			
			Log.e("throw the exception when validate the xeb file size");
		
		} finally {
			
			reader.close();
			
		}
				
		return resVal;
	}
	
	/**
	 * Invalid files are deleted from disk instead of being registered. Valid ones get empty url
	 * and product fields, no download times, and an unlocked state. The OPF block supplies uuid,
	 * title, msgId and publish time. Any exception, a failed cover save or an empty path means no
	 * row is inserted.
	 */
	private void addXebToPaperShelf(String path){
		
		if(TextUtils.isEmpty(path)){
			
			return;
			
		}
		
		if(!this.validateXebFile(path)){
			
			Log.w("the specified xeb file is invalid!");
			
			boolean res = FileUtil.deleteFile(path);
			
			if(res){
				
				Log.i("delete the invalid xeb file -> " + path);
			
			}
			
			return;
			
		}
		
		XebReader reader = new DefaultXebReader();
		
		try{
			XebSource xebSource = new XebFileSource();

			xebSource.setPath(path);

			reader.open(xebSource);
																												
			LocalPaperInfo localPaperInfo = new LocalPaperInfo();	
			
			localPaperInfo.setUrl("");
			
			localPaperInfo.setCreateTaskTime(System.currentTimeMillis());
			
			localPaperInfo.setStartDownloadTime(0);
			
			localPaperInfo.setFinishDownloadTime(0);
			
			localPaperInfo.setFailureTimes(0);
									
			localPaperInfo.setFilePath(path);
			
			localPaperInfo.setProductId("");
			
			localPaperInfo.setProductName("");
			
			localPaperInfo.setLock(false);
			
			localPaperInfo.setLastReadTime(0);

		    XebHeader header = reader.getHeader();

			int blockCount = header.getBlockCount();
			
			localPaperInfo.setFileSize(header.getFileSize());
			
			BlockInfo blockInfo;
			
			final int TYPE_OPF = 4;
			
			final int TYPE_CONTABLE = 6;
			
			final int TYPE_IMAGE = 5;
			
			for (int i = 0; i <= blockCount; i++) {

				blockInfo = reader.getBlockInfo(i);

				if (null != blockInfo) {

					if (blockInfo.getType() == TYPE_OPF) {

						BlockData blockData = reader.getBlockData(blockInfo);

						if(!(blockData instanceof HtmlBlockData)){
							
							Log.e("unexcepted xeb block type while load opf block from xeb file");
							
							continue;
							
						}
						
						final byte[] bytes = blockData.getBytes();
						
						ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

						XebOpfBlockXmlParser parser = new XebOpfBlockXmlParser();

						// The parse result is cast to XebOpfBlock without a check; a failure here
						// is caught by the outer handler and no row is added.
						XebOpfBlock opfBlock = (XebOpfBlock)parser.parse(bais);

						// Because the uuid includes the current time, registering the same file
						// twice would yield two different uuids.
						localPaperInfo.setUuid(buildUUid(opfBlock.getIdentifier()));
						
						localPaperInfo.setPaperTitle(opfBlock.getTitle());
						
						localPaperInfo.setMsgId(opfBlock.getIdentifier());
						
						localPaperInfo.setPubTime(buildPubTime(opfBlock.getDate()));
						
					} else if (blockInfo.getType() == TYPE_CONTABLE) {
						
						BlockData blockData = reader.getBlockData(blockInfo);

						if(!(blockData instanceof HtmlBlockData)){
						
							Log.e("unexcepted xeb block type while load contable block from xeb file");
							
							continue;
							
						}
						
						final byte[] bytes = blockData.getBytes();

						String[] subTitles = this.buildSubTitlesField(bytes);
						
						localPaperInfo.setSubTitles(subTitles);
						
						if(!TextUtils.isEmpty(localPaperInfo.getThumbnailFilePath())){
							
							break;
							
						}
						
					} else if(blockInfo.getType() == TYPE_IMAGE){
						
						BlockData blockData = reader.getBlockData(blockInfo);
						
						if(!(blockData instanceof ImageBlockData)){
							
							Log.e("unexcepted xeb block type while load contable block from xeb file");
							
							continue;
							
						}
						
						// If no OPF block was read yet, the uuid is still empty and saveCoverImage
						// names the cover by the current time instead.
						String saveRes = saveCoverImage((ImageBlockData)blockData, localPaperInfo);
						
						if(TextUtils.isEmpty(saveRes)){
							
							Log.w("save thumbnail image file fail");
							
							return;
							
						}
						
						localPaperInfo.setThumbnailFilePath(saveRes);
					}

				}

			}
			
			addPaperToShelf(localPaperInfo);
			
		}catch(Exception e) {
			
			Log.w("Exception while add xeb to the paper shelf");

		}finally{
			
			reader.close();
			
		}	
		
	}
	
	/**
	 * Appends the current millisecond count; msgId "P1" with a clock reading of 123456 gives
	 * "P1_123456".
	 */
	private String buildUUid(String msgId){
		
		return msgId + "_" + System.currentTimeMillis();
	
	}
	
	/**
	 * Parses a "yyyy-MM-dd" string in the default time zone to epoch milliseconds. Any parse
	 * failure falls back to now, so such a paper looks newly published to the expiry checks.
	 */
	private long buildPubTime(String dateStr){
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		long timeMillis;		
		
		try{
			
		Date date = sdf.parse(dateStr);
		
		timeMillis = date.getTime();
		
		}catch(Exception e){
			
			e.printStackTrace();
			
			timeMillis = System.currentTimeMillis();
			
		}
		
		return timeMillis;
	}
	
	@SuppressWarnings("unchecked")
	private String[] buildSubTitlesField(final byte[] bytes){
		
		if(null == bytes){
			
			Log.w("");
			
			return null;
		
		}
		
		IHtmlFetcher htmlFetcher = new DefaultHtmlFetcherImpl();

		htmlFetcher.init(bytes, HTML_DATA_ENCODING);

		List<String> categoryList = htmlFetcher.getCategoryList();

		String[] subTitles = new String[categoryList.size()];

		List<XebNaviNode> nodeList;

		for (int j = 0; j < categoryList.size(); j++) {

			String category = categoryList.get(j);

			nodeList = htmlFetcher.fetchByCategory(category);

			if (null == nodeList || nodeList.isEmpty()) {

				Log.w("unexcepted empty node list type");

				continue;

			}

			subTitles[j] = nodeList.get(0).getText();
		}
		
		return subTitles;
	}
	
	/**
	 * Writes the image to the cover folder, named by uuid or, when the uuid is empty, by the
	 * current millisecond count. Returns the written path, or null on a null helper, null paper or
	 * failed save.
	 */
	private String saveCoverImage(ImageBlockData blockData, LocalPaperInfo localPaperInfo){
		
		String path = null;
		
		if(null == mLocalFileManager){
			
			Log.e("unexception local file manager null while save cover image");
			
			return path;
			
		}
		
		if(null == localPaperInfo){
			
			Log.e("unexception paper null while save cover image");
			
			return path;
			
		}
		
		StringBuilder builder = new StringBuilder();
				
		builder.append(mLocalFileManager.getPath(mLocalFileManager.PATH_KEY_SHELF_COVER));
		
		builder.append(File.separatorChar);
		
		if(!TextUtils.isEmpty(localPaperInfo.getUuid())){
			
			builder.append(localPaperInfo.getUuid());
			
		}else{
			
			builder.append(System.currentTimeMillis());
			
		}
		
		boolean resVal = FileUtil.saveFile(blockData.getBytes(), builder.toString());
		
		if(resVal){
			
			path = builder.toString();
			
		}
		
		return path;
	}

	/**
	 * Deletes pay-info rows by msgId; true when at least one row went, and false for null input.
	 */
	public boolean deletePayInfo(PayInfo info) {
		boolean resVal = false;
		if (info != null) {
			PayInfoPersistence pip = new PayInfoPersistence(context);
			pip.open();
			Expression exp = new Expression();
			exp.eq(DatabaseHelper.PayInfoColumns.msgId.toString(), info.getMsgId());
			int count = pip.delete(exp);
			pip.close();
			if (count > 0) {
				resVal = true;
			}
		}
		return resVal;
	}

	@SuppressWarnings("unchecked")
	public boolean addPaperToDeletedPaper(LocalPaperInfo paperInfo) {
		boolean resVal = false;
		DeletedPaperPersistence paperPersistence = new DeletedPaperPersistence(context);
		
		paperPersistence.open();
		
		Expression exp = new Expression();
		
		exp.eq(DatabaseHelper.DeletedPaperColumns.msgId.toString(), paperInfo.getMsgId());
		
		List<LocalPaperInfo> localPaperList = paperPersistence.query(exp);
		
		if(null == localPaperList || localPaperList.isEmpty()){
			
			long rowId = paperPersistence.insert(paperInfo);
			
			paperPersistence.close();
						
			if (rowId > 0) {
				
				resVal = true;
			}
			
		}		
		return resVal;
	}

	/**
	 * Inserts without a duplicate check; true when the insert reports a positive row id.
	 */
	public boolean addPayInfo(PayInfo info) {
		boolean resVal = false;
		if (info != null) {
			PayInfoPersistence pip = new PayInfoPersistence(context);
			pip.open();
			long rowId = pip.insert(info);
			pip.close();
			if (rowId > 0) {
				resVal = true;
			}
		}
		return resVal;
	}

	/**
	 * Uses the same target-name rule as moveFileToPaperShelf. True only when the target exists and
	 * the source exists with the same byte length; contents are not compared.
	 */
	public boolean existDuplicatedFile(String srcPath) {
		boolean resVal = false;
		String dstPath = mLocalFileManager.getPath(mLocalFileManager.PATH_KEY_SHELF_XEB) + File.separatorChar
				+ srcPath.substring(srcPath.lastIndexOf(File.separatorChar) + 1, srcPath.lastIndexOf('.')) + "." + PAPER_SUFFIX;
		File dstFile = new File(dstPath);
		if (dstFile.exists()) {
			File srcFile = new File(srcPath);
			if (srcFile.exists() && srcFile.length() == dstFile.length()) {
				resVal = true;
			}
		}
		return resVal;
	}

	@SuppressWarnings("unchecked")
	public boolean queryPayInfo(LocalPaperInfo paperInfo) {
		boolean resVal = false;
		if (paperInfo != null) {
			PayInfoPersistence pip = new PayInfoPersistence(context);
			pip.open();
			Expression exp = new Expression();
			exp.eq(DatabaseHelper.PayInfoColumns.msgId.toString(), paperInfo.getMsgId());
			List<PayInfo> res = pip.query(exp);
			if (res != null && res.size() > 0) {
				resVal = true;
			}
		}
		return resVal;
	}

	/**
	 * Matches on msgId rather than uuid, so any copy of the same paper, whatever its uuid, counts.
	 */
	public boolean queryLocalPaper(LocalPaperInfo paperInfo) {
		boolean resVal = false;
		if (paperInfo != null) {
			LocalPaperPersistence paperPersistence = new LocalPaperPersistence(context);
			
			paperPersistence.open();
			
			Expression exp = new Expression();
			
			exp.eq(DatabaseHelper.LocalPaperColumns.msgId.toString(), paperInfo.getMsgId());
			
			@SuppressWarnings("unchecked")
			List<LocalPaperInfo> localPaperList = paperPersistence.query(exp);
			
			if (localPaperList != null && localPaperList.size() > 0) {
				resVal = true;
			}
		}
		return resVal;
	}

	@SuppressWarnings("unchecked")
	public LocalPaperInfo queryLocalPaperById(String uuid) {
		LocalPaperInfo paperInfo=null;
		LocalPaperPersistence paperPersistence = new LocalPaperPersistence(context);
		
		paperPersistence.open();
		
		Expression exp = new Expression();
		
		exp.eq(DatabaseHelper.LocalPaperColumns.id.toString(), uuid);
		
		List<LocalPaperInfo> localPaperList = paperPersistence.query(exp);
		
		if (localPaperList != null && localPaperList.size() > 0) {
			paperInfo=localPaperList.get(0);
		}
		paperPersistence.close();
		return paperInfo;
	}

}
