/*
 * Opens HTTP connections to the service and returns the response body stream for GET or form POST
 * requests. Both request methods go through requestURLConnection, which refuses when no network is
 * up, networking is switched off in the configuration, or wifi-only is set without wifi. It then
 * has buildHttpParams append version, device id, several configuration codes and a connection type
 * to the URL. Only a 2xx status yields a stream for the caller to read and close; any other status
 * or I/O failure throws ConnectionException carrying a numeric code.
 */
package com.obvirio.epaper.net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.paper.PaperSubscribeManager;
import com.obvirio.epaper.util.Common;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 网络连接
 */
public class NetConnection {

	public static final String GET = "GET";
	public static final String POST = "POST";

	private Context mContext;
	private ConfigureManager mConfigureManager;
	private PaperSubscribeManager mPaperSubscribeManager;
	
	/**终端ID，每个终端的ID是唯一的**/
	private String did = "";

	public NetConnection(Context context) {
		mContext = context;
		mConfigureManager = new ConfigureManager(context);
		mPaperSubscribeManager = new PaperSubscribeManager(context);
		did = mPaperSubscribeManager.getNewUID();
	}

	/**
	 * 在URL后追加公共请求参数
	 **/
	private String buildHttpParams(String url) {
		StringBuilder sb = new StringBuilder();
		sb.append(url);

		// A ? anywhere in the URL means a query already exists, so "/na.do" becomes
		// "/na.do?ver=..." while "/na.do?id=3" becomes "/na.do?id=3&ver=...".
		int flag = sb.indexOf("?");
		if (flag == -1) {
			sb.append("?");
		} else {
			sb.append("&");
		}
		sb.append("ver=");
		sb.append(mConfigureManager.getVersion());
		sb.append("&did=");
		sb.append(did);
		sb.append("&scode=");
		sb.append(mConfigureManager.getScode());
		sb.append("&pcode=");
		sb.append(mConfigureManager.getPcode());
		sb.append("&from=");
		sb.append(mConfigureManager.getFrom());

		// 增加不同的请求方式
		// WAP is tested first, so a mobile link on the CMWAP default APN reports ct=2 even when
		// wifi is also up.
		if (isCMWAPOpen()) {
			// These ct codes match NETWORK_TYPE_WAP, NETWORK_TYPE_WIFI and NETWORK_TYPE_NET in
			// ConnUtils and HttpUtil.
			sb.append("&ct=2");
			Log.d("http response by mobile wap");
		} else if (Common.isWifiAvailable(mContext)) {
			sb.append("&ct=0");
			Log.d("http response by wifi");
		} else {
			sb.append("&ct=1");
			Log.d("http response by mobile net");
		}

		return sb.toString();
	}

	private boolean isCMWAPOpen() {
		ApnManager am = new ApnManager(mContext);
		return Common.isMobileAvailable(mContext)
				&& am.isCmwapDefaultApn();
	}

	private void setRequestPropertys(HttpURLConnection conn) {
		// HttpURLConnection rejects new request properties once connected, so
		// requestGetInputStream calls this before connect().
		if (conn != null && mConfigureManager != null) {
			// ======增加需要的信息
			String MANUFACTURER = Build.MANUFACTURER;
			String MODEL = Build.MODEL;
			String SDK_INT = Build.VERSION.RELEASE;
			String SOFTVERS = mConfigureManager.getSoftwareVersion();

			if (TextUtils.isEmpty(MANUFACTURER)) {
				MANUFACTURER = "Unknown";
			}
			if (TextUtils.isEmpty(MODEL)) {
				MODEL = "Unknown";
			}
			if (TextUtils.isEmpty(SDK_INT)) {
				SDK_INT = "Unknown";
			}
			// Builds one semicolon-separated value, e.g.
			// "SCREEN=480.800;VIDEO=176.144_160;FACTORY=...;MODEL=...;SYSVERS=...;SOFTVERS=...",
			// with width and height joined by a dot.
			StringBuffer custom_UA = new StringBuffer();
			custom_UA.append("SCREEN=");
			custom_UA.append(mConfigureManager.getWidthPixels());
			custom_UA.append(".");
			custom_UA.append(mConfigureManager.getHeightPixels());
			custom_UA.append(";VIDEO=176.144_160");
			custom_UA.append(";FACTORY=" + MANUFACTURER);
			custom_UA.append(";MODEL=" + MODEL);
			custom_UA.append(";SYSVERS=" + SDK_INT);
			custom_UA.append(";SOFTVERS=" + SOFTVERS);

			Log.d("custom_UA=" + custom_UA);
			conn.setRequestProperty("custom_UA", custom_UA.toString());
			conn.setRequestProperty("Phone-Num", did);
			conn.setRequestProperty("User_Id", did);
			conn.setRequestProperty("User-Agent", "android;" + SDK_INT);
			// Asks the server to close the socket after this response instead of keeping it alive.
			conn.setRequestProperty("connection", "close");
		}
	}

	/**
	 * 请求获取Get方式输入流
	 * 
	 * @param url
	 * @throws ConnectionException
	 */
	public InputStream requestGetInputStream(String url)
			throws ConnectionException {

		HttpURLConnection conn = requestURLConnection(url);

		int responseCode = 0;

		try {
			// 请求方式
			setRequestPropertys(conn);
			conn.setRequestMethod(GET);
			conn.setConnectTimeout(mConfigureManager.getDefaultTimeOut());
			conn.setReadTimeout(mConfigureManager.getDefaultTimeOut());
			conn.connect();
			responseCode = conn.getResponseCode();
			Log.d("AAA url = " + conn.getURL());
			Log.d("AAA Net connection responseCode " + responseCode);
			// Statuses are bucketed by their hundreds digit: 404 gives 4 and code 1001, 503 gives
			// 1002, 302 gives 1003. On 2xx the connection is left open so the returned stream
			// stays readable. A status such as -1 gives 0, matches no branch and falls through to
			// the 999 exception below.
			if (responseCode / 100 == 2) {
				// 获得输入流
				return conn.getInputStream();
			} else if (responseCode / 100 == 3) {
				conn.disconnect();
				throw new ConnectionException(url,
						1003);
			} else if (responseCode / 100 == 4) {
				conn.disconnect();
				throw new ConnectionException(url,
						1001);
			} else if (responseCode / 100 == 5) {
				conn.disconnect();
				throw new ConnectionException(url,
						1002);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O failure while connecting or reading the status, timeouts included, becomes
			// code 1000.
			throw new ConnectionException(url, 1000);
		}

		conn.disconnect();
		throw new ConnectionException("Connection GET input stream fail, the response code is "
				+ responseCode, 999);
	}

	/**
	 * 请求获取Post方式输入流
	 * 
	 * @param url
	 * @param args
	 * @throws ConnectionException
	 */
	public InputStream requestPostInputStream(String url, String args)
			throws ConnectionException {

		HttpURLConnection conn = requestURLConnection(url);

		int responseCode = 0;

		// 请求方式
		try {
			// Unlike the GET path, setRequestPropertys is not called here, so POST requests carry
			// no custom_UA, device-id or close headers.
			conn.setRequestMethod(POST);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			// 跟随重定向
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			conn.setConnectTimeout(mConfigureManager.getDefaultTimeOut());
			conn.setReadTimeout(mConfigureManager.getDefaultTimeOut());
			// Getting the output stream opens the connection, so the connect timeout only applies
			// because it is set before this line.
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			byte[] data = args.getBytes();
			out.write(data);
			out.flush();
			out.close();

			responseCode = conn.getResponseCode();

			Log.d("Net connection responseCode " + responseCode);
			if (responseCode / 100 == 2) {
				// 获得输入流
				return conn.getInputStream();
			} else if (responseCode / 100 == 3) {
				conn.disconnect();
				throw new ConnectionException(url,
						1003);
			} else if (responseCode / 100 == 4) {
				conn.disconnect();
				throw new ConnectionException(url,
						1001);
			} else if (responseCode / 100 == 5) {
				conn.disconnect();
				throw new ConnectionException(url,
						1002);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectionException(url, 1000);
		}

		conn.disconnect();
		throw new ConnectionException("Connection POST input stream fail, the response code is "
				+ responseCode, 999);
	}

	/**
	 * 网络连接
	 * 
	 * @param url
	 * @throws ConnectionException
	 */
	public HttpURLConnection requestURLConnection(String url)
			throws ConnectionException {
		// 检查网路
		if (!Common.checkNetWorkState(mContext)) {
			// Code 2: no network at all, checked before the configuration settings below.
			throw new ConnectionException(url,
					2);
		}

		// Code 6: ConfigureManager.isNetworkOpen() is false even though a network exists.
		if (!mConfigureManager.isNetworkOpen()) {
			throw new ConnectionException(
					6);
		}

		// Code 7: wifi-only is set and wifi is not available, even if a mobile link is up.
		if (mConfigureManager.isWifiOnly()) {
			if (!Common.isWifiAvailable(mContext)) {
				throw new ConnectionException(
						7);
			}
		}

		String fullUrl = buildHttpParams(url);
		Log.d("connection url = " + fullUrl);

		HttpURLConnection conn = null;

		try {
			URL requestUrl = new URL(fullUrl);
			conn = (HttpURLConnection) requestUrl.openConnection();

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			// Code 1 reports a URL that java.net.URL cannot parse, such as one with no scheme; the
			// URL with the added parameters is reported, not the caller's.
			throw new ConnectionException(fullUrl,
					1);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectionException(fullUrl, 1000);
		}
		return conn;
	}
}
