/*
 * Sends download result reports for papers to the statistics endpoint. addReportTask queues a task
 * with its result code under lock, then drains the queue on the calling thread. Each entry becomes
 * a GET URL built from the task's file name, product id, msgId and stored result, which is sent
 * through NetworkRequest and parsed as an XML response. The list keeps the order of entries, and
 * the hashtable holds each task's result until that entry is sent.
 */
package com.obvirio.epaper.paper;

import android.content.Context;

import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.xmlparser.IXmlParser;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlResponse;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class PaperStatReportManager {

	private List mReportList;
 
	private Hashtable mReportHashtable;

	private Context mContext;
	private Object lock = new Object();

	public static final int STAT_SUCCESS = 0;
	public static final int STAT_FAILURE = 1;

	public PaperStatReportManager(Context context) {

		mContext = context;
		mReportList = new LinkedList();
		mReportHashtable = new Hashtable();
	}

	/**
	 * Returns true when the parsed response is an XmlResponse whose response code is not 1;
	 * network failures, parse failures and a null parse result give false.
	 */
	private boolean makeReport(String url) {

		boolean bRet = false;
		NetworkRequest request = new NetworkRequest(mContext);

		InputStream is;
		try {
			is = request.buildRequestInputStream(url, "GET", null);
		} catch (NetworkConnectionException e) {
			return bRet;
		} catch (Exception e) {
			e.printStackTrace();
			return bRet;
		}

		IXmlParser parser = new ResponseTypeXmlParser();
		XmlObject xmlObj = null;
		try {
			xmlObj = parser.parse(is);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if (xmlObj == null) {
			return false;
		}

		if (xmlObj instanceof XmlPage || xmlObj instanceof XmlResponse) {
			XmlResponse xmlResp = (XmlResponse) xmlObj;
			bRet = (xmlResp.getResponse_code() != 1);
		}

		return bRet;
	}

	/**
	 * Loops until the list is empty and then clears the hashtable; lock is held through each
	 * network call, and an entry is removed only after makeReport returns, whatever its result.
	 */
	private void startReportQueue() {
		while (true) {
			synchronized (lock) {
				if (mReportList.isEmpty()) {
					mReportHashtable.clear();
					return;
				}
				DownloadXebPaperTask xebOrArticle = (DownloadXebPaperTask) mReportList
						.get(0);

				StringBuilder reqUrl = new StringBuilder();
				reqUrl.append("http://mobile.epaper.example/dss");
				reqUrl.append(NetworkRequest.URI_STAT_REP);
				reqUrl.append("?type=" + STAT_FAILURE + "&name=");
				// name is the part of the file path after the last '/', so a/b/x.xeb gives x.xeb;
				// with no '/', lastIndexOf gives -1 and the whole path is used.
				reqUrl.append(xebOrArticle.getFilePath().substring(
						xebOrArticle.getFilePath().lastIndexOf('/') + 1));
				reqUrl.append("&productId=" + xebOrArticle.getProductId());
				reqUrl.append("&msgId" + "=" + xebOrArticle.getMsgId());
				reqUrl.append("&result="
						+ mReportHashtable.get(xebOrArticle));

				// rd=1 is added for every task whose repeat value is not 1.
				if (xebOrArticle.getRepeat() != 1) {
					reqUrl.append("&rd=1");
				}

				try {
					this.makeReport(reqUrl.toString());
					mReportHashtable.remove(mReportList.get(0));
					mReportList.remove(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Blocks the caller until every queued report has been sent, including entries added by other
	 * threads in the meantime.
	 */
	public void addReportTask(DownloadXebPaperTask task, int result) {
		if (mReportList == null) {
			mReportList = new LinkedList();
		}
		if (mReportHashtable == null) {
			mReportHashtable = new Hashtable();
		}
		synchronized (lock) {
			mReportList.add(task);
			// 设置下载发生的错误码，用于后续失败后上报
			mReportHashtable.put(task, result);
		}
		startReportQueue();
	}

}
