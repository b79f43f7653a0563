package com.obvirio.epaper.xeb;

import android.content.Context;
import android.text.TextUtils;

import com.xeb.reader.block.BlockInfo;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.xeb.provider.XebContentProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class XebUtil {

	public static final String INTERACT_PROTOCOL_PREFIX = "interact://";
	
	public static String buildInteractUrlProtocol(XebInteractive interactive) {
		if (interactive == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(INTERACT_PROTOCOL_PREFIX);
		int type = interactive.getType();
		sb.append(type);
		sb.append(File.separatorChar);
		if (type == 12) {
			sb.append(interactive.getXref());
		} else {
			sb.append(interactive.getAid());
		}
		return sb.toString();
	}
	
	/**
	 * Only text starting with "<a " is changed; anything else is returned as it came in.
	 */
	public static String buildInteractUrlProtocolFromHtml(String htmlText) {

		if (!TextUtils.isEmpty(htmlText) && htmlText.startsWith("<a ")) {
			final String x_type = "x_type=\"";
			final int x_type_pos = htmlText.indexOf(x_type) + x_type.length();
			// indexOf returns -1 when x_type is absent, making the sum smaller than the attribute
			// length, so this flag marks an anchor without x_type.
			boolean pos_error = (x_type_pos < x_type.length());
			
			final int type_end = htmlText.indexOf("\"", x_type_pos);
			String typeName = htmlText.substring(x_type_pos, type_end);
			
			// Remark anchors become type 2 with the x_aid value as the id, either replacing the
			// existing href value or inserting an href right after "<a".
			if (pos_error == false && typeName.equals("xeb_remark")) {
				
				StringBuilder builder = new StringBuilder();
				builder.append("content://com.obvirio.epaper.market.htmlfileprovider");
				builder.append(File.separatorChar);
				builder.append(INTERACT_PROTOCOL_PREFIX);
				builder.append(2);
				builder.append(File.separatorChar);
				
				final String x_aid = "x_aid=\"";
				final int x_aid_pos = htmlText.indexOf(x_aid) + x_aid.length();
				final int x_aid_end = htmlText.indexOf("\"", x_aid_pos);
				final String x_aid_id = htmlText.substring(x_aid_pos, x_aid_end);
				builder.append(x_aid_id);
				
				int hrefStartPos = htmlText.indexOf("href=\"");
				if (hrefStartPos >= 0) {
					int hrefEndPos = htmlText.indexOf("\"", hrefStartPos + 6);
					htmlText = htmlText.substring(0, hrefStartPos + 6) 
							+ builder.toString() 
							+ htmlText.substring(hrefEndPos);
				} else {
					htmlText = htmlText.substring(0, 2) 
							+ " href=\""
							+ builder.toString() 
							+ "\""
							+ htmlText.substring(2);
				}
			} else if (pos_error == false) {
				final String block_id = "block_id=\"";
				int block_id_pos = htmlText.indexOf(block_id) + block_id.length();
				if (block_id_pos > block_id.length()) {
					StringBuilder builder = new StringBuilder();
					builder.append("content://com.obvirio.epaper.market.htmlfileprovider");
					builder.append(File.separatorChar);
					builder.append(INTERACT_PROTOCOL_PREFIX);
					if (typeName.equals("text")) {
						builder.append(10);
					} else if (typeName.equals("pic")) {
						builder.append(11);
					} else if (typeName.equals("video-3gp")) {
						builder.append(5);
					} else if (typeName.equals("audio-mp3")) {
						builder.append(6);
					} else if (typeName.equals("video-mp4")) {
						builder.append(4);
					} else if (typeName.equals("xeb_news")) {
						builder.append(13);
					} else {
						builder.append(0);
					}
					builder.append(File.separatorChar);
					
					final int block_id_end = htmlText.indexOf("\"", block_id_pos);
					
					int hrefStartPos = htmlText.indexOf("href=\"");
					int hrefEndPos = htmlText.indexOf("\"", hrefStartPos + 6);
					if (hrefStartPos > 0) {
						htmlText = htmlText.substring(0, hrefStartPos + 6) 
							+ builder.toString() 
							+ htmlText.substring(block_id_pos, block_id_end)
							+ htmlText.substring(hrefEndPos);
					} else {
						htmlText = htmlText.substring(0, 2) 
							+ " href=\""
							+ builder.toString() 
							+ htmlText.substring(block_id_pos, block_id_end)
							+ "\""
							+ htmlText.substring(2);
					}
				}
			} else {
				int hrefPos = htmlText.indexOf("href=\"");
				if (hrefPos >= 0) {
					htmlText = htmlText.substring(0, hrefPos + 6) 
							+ "content://com.obvirio.epaper.market.htmlfileprovider" 
							+ File.separatorChar 
							+ INTERACT_PROTOCOL_PREFIX
							+ 12
							+ File.separatorChar
							+ htmlText.substring(hrefPos + 6);
				}
			}
		}
		
		return htmlText;
		
	}
	
	/**
	 * Reads <filesDir>/<msgId>/<blockId>, the path saveCacheBlock writes to, and decodes it as
	 * UTF-8. Only type 0 blocks with a positive id are read; a missing file or a null argument
	 * gives null.
	 */
	public static String getHtmlText(Context context, BlockInfo blockInfo, LocalPaperInfo paperInfo) {
		if (paperInfo != null && blockInfo != null 
				&& blockInfo.getType() == 0) {
			int blkId = blockInfo.getId();
			if (blkId > 0) {
				String filePath = context.getFilesDir().getAbsolutePath()
						+ File.separatorChar
						+ paperInfo.getMsgId()
						+ File.separatorChar
						+ blkId;
				File file = new File(filePath);
				if (file.exists()) {
					byte[] buffer = new byte[(int) file.length()];
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(file);
						fis.read(buffer);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					
					String htmlStr = null;
					
					try {
						htmlStr = new String(buffer, XebParser.CACHE_HTML_ENCODING);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					return htmlStr;
				}
			}
		}
		return null;
	}
	
	public static XebInteractive parseInteractUrlProtocol(String url) {
		if (!TextUtils.isEmpty(url) 
				&& url.startsWith("content://com.obvirio.epaper.market.htmlfileprovider")) {
			url = url.substring(XebContentProvider.BASE_URI_LEN + 1);
			int startPos = url.indexOf(INTERACT_PROTOCOL_PREFIX);
			url = url.substring(startPos + INTERACT_PROTOCOL_PREFIX.length());
			int secondSeparator = url.indexOf('/');
			String typeStr = url.substring(0, secondSeparator);
			int type = -1;
			try {
				type = Integer.parseInt(typeStr);
			} catch (Exception e) {
			}
			if (type < 0) {
				Log.w("Unexcepted xeb interactive type");
				return null;
			}
			XebInteractive interactive = new XebInteractive();
			interactive.setType(type);
			String id = url.substring(url.indexOf('/') + 1);
			if (type == 12) {
				interactive.setXref(id);
			} else {
				interactive.setAid(id);
			}
			return interactive;
		}
		return null;
	}
	
}
