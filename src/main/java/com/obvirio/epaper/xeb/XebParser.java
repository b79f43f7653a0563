/*
 * Opens an XEB file, keeps its block list, and writes single blocks into a per-message cache
 * directory under the app's files directory so they can be shown later. The constructor fixes the
 * cache directory and a viewport size. init must run before any lookup, navigation or caching,
 * because until then the block list and the underlying parser are null. HTML blocks are decoded
 * from GBK, filtered against the viewport and stored as UTF-8, with the blocks they reference
 * cached first; image blocks are stored as raw bytes, and close deletes the cache directory.
 */
package com.obvirio.epaper.xeb;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.xeb.reader.block.BlockData;
import com.xeb.reader.block.BlockInfo;
import com.xeb.reader.block.HtmlBlockData;
import com.xeb.reader.block.ImageBlockData;
import com.xeb.reader.parser.DataSource;
import com.xeb.reader.parser.FileSource;
import com.xeb.reader.parser.IXebParser;
import com.xeb.reader.parser.XebBlockParser;
import com.xeb.reader.util.BlockList;
import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.html.DefaultHtmlFilter;
import com.obvirio.epaper.html.HtmlFilter;
import com.obvirio.epaper.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XebParser {

	/**
	 * Encoding of the cached HTML files; XebUtil.getHtmlText decodes them with this same value.
	 */
	public static final String CACHE_HTML_ENCODING = "UTF-8";
	
	/**
	 * Encoding of the HTML bytes as stored inside the XEB file.
	 */
	private static final String XEB_HTML_ENCODING = "GBK";
	
	/**
	 * Copy of the parser's block list made by init, in the parser's order; null until init runs.
	 */
	private List blocks;
	
	private IXebParser mIXebParser;
	
	private LocalPaperInfo mPaperInfo;
	
	private String mFilePath;
	
	private String mCachePath;
	
	private ConfigureManager mConfigureManager;
	
	private Context mContext;
	
	/**
	 * Viewport size in density-independent pixels minus a fixed margin, handed to the HTML filter.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	
	public XebParser(Context context, LocalPaperInfo paperInfo) {
		mContext = context;
		mPaperInfo = paperInfo;
		mFilePath = mPaperInfo.getFilePath();
		mConfigureManager = new ConfigureManager(context);
		buildCachePath();
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int margin = 42;
		// For example, widthPixels 1080 at density 3.0 gives 360 - 42 = 318.
		mScreenWidth = (int) (dm.widthPixels / dm.density) - margin;
		mScreenHeight = (int) (dm.heightPixels / dm.density) - margin;
	}
	
	/**
	 * Builds <filesDir>/<msgId>/ with a trailing separator, or just <filesDir>/ when the message
	 * id is empty, and creates it; the trailing separator lets cache file names be formed by
	 * appending a block id.
	 */
	private void buildCachePath() {
		File dir = mContext.getFilesDir();
		StringBuilder sb = new StringBuilder();
		sb.append(dir.getAbsolutePath());
		sb.append(File.separatorChar);
		String msgid = mPaperInfo.getMsgId();
		if (!TextUtils.isEmpty(msgid)) {
			sb.append(msgid);
			sb.append(File.separatorChar);
		}
		dir = new File(sb.toString());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		mCachePath = sb.toString();
	}
	
	/**
	 * Deletes the files directly inside the cache directory before the directory itself, since
	 * File.delete only removes an empty directory.
	 */
	public void close() {
		if (!TextUtils.isEmpty(mCachePath)) {
			File dir = new File(mCachePath);
			if (dir.exists()) {
				File[] files = dir.listFiles();
				for (File f : files) {
					f.delete();
				}
				dir.delete();
			}
		}
	}
	
	/**
	 * Linear search of the block list by id; an id of zero or below, or a call before init, gives
	 * null.
	 */
	public BlockInfo getBlockInfo(int id) {
		BlockInfo info = null;
		if (id > 0 && blocks != null) {
			for (Iterator iter = blocks.iterator(); iter.hasNext();) {
				info = (BlockInfo) iter.next();
				if (info.getId() == id) {
					return info;
				}
			}
		}
		return null;
	}
	
	public String getCachePath() {
		return mCachePath;
	}
	
	/**
	 * Returns the first available block, in list order, whose id is greater than the current one.
	 */
	public BlockInfo getNextBlock(BlockInfo currentBlock) {
		BlockInfo nextBlock = null;
		for (int i = 0; i < blocks.size(); i++) {
			nextBlock = (BlockInfo) blocks.get(i);
			if (nextBlock.getId() > currentBlock.getId() && nextBlock.isAvailable()) {
				break;
			}
		}
		
		return nextBlock;
	}
	
	/**
	 * Scans from the end of the list and stops at the first available block whose id is smaller
	 * than the current one.
	 */
	public BlockInfo getPreviousBlock(BlockInfo currentBlock) {
		BlockInfo previousBlock = null;
		for (int i = blocks.size() - 1; i >= 0; i--) {
			previousBlock = (BlockInfo) blocks.get(i);
			if (previousBlock.getId() < currentBlock.getId() && previousBlock.isAvailable()) {
				break;
			}
		}
		
		return previousBlock;
	}
	
	/**
	 * Finds the block by id, asks the parser for its data and decodes it from GBK; gives null when
	 * the id is not positive, before init, or when the data is not HTML, and read or decode
	 * failures are swallowed into null as well.
	 */
	public String getTextBlock(int id) {
		if (id > 0 && blocks != null) {
			BlockInfo info = null;
			for (Iterator iter = blocks.iterator(); iter.hasNext();) {
				BlockInfo candidate = (BlockInfo) iter.next();
				if (candidate.getId() == id) {
					info = candidate;
					break;
				}
			}
			
			BlockData blockData = null;
			try {
				blockData = mIXebParser.getBlockData(info);
			} catch (Exception e) {
			}
			if (blockData instanceof HtmlBlockData) {
				byte[] htmlData = ((HtmlBlockData) blockData).getBytes();
				try {
					return new String(htmlData, XEB_HTML_ENCODING);
				} catch (Exception e) {
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Opens the file named by the paper info, parses it and copies the block list, so later
	 * searches walk this copy instead of the parser's own list.
	 */
	public void init() throws Exception {
		mIXebParser = new XebBlockParser();
		DataSource ds = new FileSource();
		ds.setPath(mFilePath);
		mIXebParser.open(ds);
		mIXebParser.parse();
		BlockList blkList = mIXebParser.getBlockList();
		blocks = new ArrayList();
		for (int i = 0; i < blkList.size(); i++) {
			blocks.add(blkList.get(i));
		}
	}
	
	/**
	 * Caches the block with the given id; an unknown or non-positive id does nothing.
	 */
	public void load(int id) throws Exception {
		if (id > 0) {
			for (Iterator iter = blocks.iterator(); iter.hasNext();) {
				BlockInfo info = (BlockInfo) iter.next();
				if (info.getId() == id) {
					load(info);
					return;
				}
			}
		}
	}
	
	public void load(BlockInfo blockInfo) throws Exception {
		saveCacheBlock(blockInfo);
	}
	
	/**
	 * Returns the raw block data without caching it; a null block or a parser failure gives null,
	 * and the failure is only printed.
	 */
	public BlockData loadBlockData(BlockInfo blockInfo) {
		
		BlockData blockData = null;
		
		if (blockInfo != null) {
			try {
				blockData = mIXebParser.getBlockData(blockInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			
		return blockData;
		
	}
	
	/**
	 * Returns the first block of type 6 in list order, or null.
	 */
	public BlockInfo loadContentTableBlockInfo() {
		if (blocks != null) {
			BlockInfo info = null;
			for (Iterator iter = blocks.iterator(); iter.hasNext();) {
				info = (BlockInfo) iter.next();
				if (info.getType() == 6) {
					return info;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Same search as above, for type 5.
	 */
	public BlockInfo loadCoverBlockInfo() {
		if (blocks != null) {
			BlockInfo info = null;
			for (Iterator iter = blocks.iterator(); iter.hasNext();) {
				info = (BlockInfo) iter.next();
				if (info.getType() == 5) {
					return info;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Advances the underlying parser's own cursor, skipping blocks that are not available; this
	 * cursor is separate from the block-list searches. Gives null before init or once the parser
	 * returns null.
	 */
	public BlockInfo nextBlockInfo() {
		
		BlockInfo blockInfo = null;
		
		if (mIXebParser != null && blocks != null) {
			do {
				blockInfo = mIXebParser.next();
				if (blockInfo == null) {
					return null;
				}
			} while (!blockInfo.isAvailable());
		} else {
			return null;
		}
		
		return blockInfo;
		
	}
	
	// Caches the nearest available HTML blocks before and after the given block.
	public void preLoad(BlockInfo blockInfo) throws Exception {
			
		if (blockInfo != null) {
			BlockInfo previousBlock = null;
			// The neighbours are found as in getPreviousBlock and getNextBlock, but stay null when
			// no block qualifies, so nothing is cached at either end of the list.
			for (int i = blocks.size() - 1; i >= 0; i--) {
				BlockInfo candidate = (BlockInfo) blocks.get(i);
				if (candidate.getId() < blockInfo.getId() && candidate.isAvailable()) {
					previousBlock = candidate;
					break;
				}
			}
			// Only type 0 neighbours are written to the cache.
			if (previousBlock != null && previousBlock.getType() == 0 
					&& previousBlock.isAvailable()) {
				saveCacheBlock(previousBlock);
			}
			
			BlockInfo nextBlock = null;
			for (int i = 0; i < blocks.size(); i++) {
				BlockInfo candidate = (BlockInfo) blocks.get(i);
				if (candidate.getId() > blockInfo.getId() && candidate.isAvailable()) {
					nextBlock = candidate;
					break;
				}
			}
			if (nextBlock != null && nextBlock.getType() == 0 
					&& nextBlock.isAvailable()) {
				saveCacheBlock(nextBlock);
			}
		}
		
	}
	
	/**
	 * Mirror of nextBlockInfo that moves the parser's cursor backwards.
	 */
	public BlockInfo previousBlockInfo() throws Exception {
		
		BlockInfo blockInfo = null;
		
		if (mIXebParser != null && blocks != null) {
			do {
				blockInfo = mIXebParser.previous();
				if (blockInfo == null) {
					return null;
				}
			} while (!blockInfo.isAvailable());
		} else {
			return null;
		}
		
		return blockInfo;
		
	}
	
	public void saveCacheBlock(BlockInfo blockInfo) throws Exception {
		saveCacheBlock(blockInfo, true);
	}
	
	/**
	 * Nothing happens when the cache file <cachePath><blockId> already exists, so each block is
	 * written at most once per cache directory; block data that is neither HTML nor image produces
	 * no file.
	 */
	public void saveCacheBlock(BlockInfo blockInfo, boolean needParseHtml) throws Exception {
		
		if (blockInfo != null) {
			BlockData blockData = mIXebParser.getBlockData(blockInfo);
			File file = new File(mCachePath + blockInfo.getId());
			if (!file.exists()) {
				if (blockData instanceof HtmlBlockData) {
					byte[] bytes = ((HtmlBlockData) blockData).getBytes();
					
					String htmlStr = new String(bytes, XEB_HTML_ENCODING);
					
					if (mConfigureManager != null) {
						String fontFamily = mConfigureManager.getFontFamilyHtmlTag();
						if (!TextUtils.isEmpty(fontFamily)) {
							// The configured font tag takes the place of the literal <html> tag;
							// HTML without that exact tag is left unchanged.
							htmlStr = htmlStr.replace("<html>", fontFamily);
						}
					}
					
					HtmlFilter filter = new DefaultHtmlFilter();
					// Base URL under the app's HTML file provider pointing at this cache
					// directory, so relative references in the filtered HTML resolve to the cached
					// block files.
					String baseUrl = "content://com.obvirio.epaper.market.htmlfileprovider" + mCachePath;
					filter.init(htmlStr, baseUrl, mScreenWidth, mScreenHeight);
					htmlStr = filter.filter(needParseHtml);
					// Blocks the HTML refers to are cached before the page itself; non-positive
					// ids are skipped, and an unknown id reaches saveCacheBlock as null and is
					// ignored.
					List<Integer> referredIds = filter.getResources();
					for (Integer id : referredIds) {
						if (id.intValue() > 0) {
							saveCacheBlock(this.getBlockInfo(id.intValue()));
						}
					}
					
					file.createNewFile();
					if (file.canWrite()) {
						FileOutputStream fos = new FileOutputStream(file);
						// Written as UTF-8, matching what XebUtil.getHtmlText expects when reading
						// it back.
						fos.write(htmlStr.getBytes(CACHE_HTML_ENCODING));
						fos.flush();
						fos.close();
					} else {
						Log.w("Can not save the html file to the cache");
					}
				} else if (blockData instanceof ImageBlockData) {
					// Image bytes are stored exactly as given, with no conversion.
					byte[] bytes = ((ImageBlockData) blockData).getBytes();
					file.createNewFile();
					if (file.canWrite()) {
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(bytes);
						fos.flush();
						fos.close();
					} else {
						Log.w("Can not save the image file to the cache");
					}
				}
			}
		}
		
	}
	
}
