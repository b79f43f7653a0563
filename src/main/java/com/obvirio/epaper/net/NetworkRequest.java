/*
 * Builds and sends the app's HTTP requests, either through Apache HttpClient
 * (buildHttpClientResponse and the stream wrappers above it) or through HttpURLConnection for raw
 * POST bodies (buildConnectionPost). Both paths first run checkNetworkStatus, which throws
 * NetworkConnectionException when the device or the app settings forbid networking. They then pass
 * the URI through buildHttpParams, which prefixes the default host when needed and appends the
 * common query parameters from ConfigureManager. Requests carry a custom_UA device header, plus
 * uid headers when a uid is known. buildHttpClientInputSream maps non-2xx status classes to
 * exception codes, and each HttpClient response records its Last-Modified header in modifyTime for
 * getModifyTime.
 */
package com.obvirio.epaper.net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.PaperSharePreference;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class NetworkRequest {

	public static final String URI_ONLINE_CHANNEL = "/channels.do";
	public static final String URI_ONLINE_NEWS_LIST = "/news.do";
	public static final String URI_ONLINE_UPDATE_FLAG = "/judge.do";

	public static final String URI_SUBSCRIBE_HOME = "/naif/na.do";
	public static final String HTTP_METHOD_GET = "GET";
	public static final String HTTP_METHOD_POST = "POST";
	/**
	 * Ends in an open clientVer= parameter, so callers append the version value; buildHttpParams
	 * then finds the '?' and joins its own parameters with '&'.
	 */
	public static final String URI_SOFTWARE_UPGRADE = "/mncp/sds/ver_inp.do?clientVer=";
	public static final String URI_DOWNLOAD_ENQUIRY = "/mncp/npdis/dl_inq.do";
	public static final String URI_STAT_REP = "/mncp/dss/stat_rep.do";
	public static final String URI_SUB = "/orderif/sub.do";
	public static final String URI_UNSUB = "/orderif/unsub.do";
	
	public static final String URI_SUB_SUCCESS = "/adapter/client_trans.do";
	public static final String URI_USER_INTERACTIVE_LIST = "/mncp/iapwis/topic.do?fn=usr";
	public static final String URI_ALL_INTERACTIVE_LIST  = "/mncp/iapwis/topic.do?fn=all";
	public static final String URI_POST_COMMENT = "/mncp/iapwis/review.do";
	
	public static final String POSTDATA_ENCODING = "UTF-8";

	/**
	 * Last-Modified value of the most recent response fetched through buildHttpClientResponse on
	 * this instance, or "0" when that response had none; it is also "0" before any request.
	 */
	private String modifyTime = "0";

	public static final String URI_GETUID = "/account/gid.do";// 获取用户的uid

	private ConfigureManager mConfigureManager;
	private PaperSharePreference prefs;
	private Context context;

	public NetworkRequest(Context context) {
		this.context = context;
		this.mConfigureManager = new ConfigureManager(context);
		this.prefs = new PaperSharePreference(context);
	}

	/**
	 * Adds the custom_UA device header and, when ConfigureManager has a non-empty uid, the same
	 * uid under both User_Id and Phone-Num; buildHttpClientResponse calls it before setting Range.
	 */
	private void addHeaders(HttpRequestBase request) {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		String release = Build.VERSION.RELEASE;

		// The HttpClient path always reports 480.854 here, while buildConnectionPost reads
		// getWidthPixels and getHeightPixels instead.
		int width = 480;
		int height = 854;
		String softwareVersion = mConfigureManager.getSoftwareVersion();

		// Empty Build values become "Unknown", so every key in the UA string keeps a value.
		if (TextUtils.isEmpty(manufacturer)) {
			manufacturer = "Unknown";
		}
		if (TextUtils.isEmpty(model)) {
			model = "Unknown";
		}
		if (TextUtils.isEmpty(release)) {
			release = "Unknown";
		}

		StringBuffer ua = new StringBuffer();
		// Produces
		// SCREEN=480.854;VIDEO=176.144_160;FACTORY=...;MODEL=...;SYSVERS=...;SOFTVERS=..., the
		// same layout that buildConnectionPost writes.
		ua.append("SCREEN=").append(width).append(".").append(height)
				.append(";VIDEO=176.144_160").append(";FACTORY=" + manufacturer)
				.append(";MODEL=" + model).append(";SYSVERS=" + release)
				.append(";SOFTVERS=" + softwareVersion);
		request.addHeader("custom_UA", ua.toString());
		Log.i("custom_UA = " + ua.toString());

		String uid = mConfigureManager.getUID();
		if (!TextUtils.isEmpty(uid)) {
			request.addHeader("User_Id", uid);
			request.addHeader("Phone-Num", uid);
			Log.i("User_Id = " + uid);
		}
	}

	/**
	 * Builds an HttpClient with the configured default timeouts.
	 * */
	private HttpClient buildBaseHttpClient() {
		// A new client is built for every request, so no connections are shared between calls;
		// both the connect and read timeouts use getDefaultTimeOut, the socket buffer is 10 * 1024
		// = 10240 bytes, and redirects are followed.
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, mConfigureManager
				.getDefaultTimeOut());
		HttpConnectionParams.setSoTimeout(params, mConfigureManager
				.getDefaultTimeOut());
		HttpConnectionParams.setSocketBufferSize(params, 10 * 1024);
		HttpClientParams.setRedirecting(params, true);
		return new DefaultHttpClient(params);
	}

	/**
	 * Turns a relative URI into a full URL on the default host (URLs that HttpUtil.isFullUrl
	 * accepts are kept as they are) and appends ver, did (only with a uid), pcode, scode, from, an
	 * optional free=1, ct and cs.
	 */
	private String buildHttpParams(String uri) {
		StringBuilder reqUrl = new StringBuilder();

		if (!HttpUtil.isFullUrl(uri)) {
			String host = "http://ossif.epaper.example/ossnaif";
			reqUrl.append(host);
			reqUrl.append(uri);
		} else {
			reqUrl.append(uri);
		}

		// Example: /news.do has no '?' and becomes host/news.do?ver=..., while
		// URI_USER_INTERACTIVE_LIST already holds ?fn=usr, so its parameters continue with
		// &ver=....
		if (reqUrl.indexOf("?") == -1) {
			reqUrl.append("?");
		} else {
			reqUrl.append("&");
		}

		reqUrl.append("ver=");
		reqUrl.append(mConfigureManager.getVersion());

		String uid = mConfigureManager.getUID();
		if (!TextUtils.isEmpty(uid)) {
			reqUrl.append("&did=");
			reqUrl.append(uid);
		}

		reqUrl.append("&pcode=");
		reqUrl.append(mConfigureManager.getPcode());

		reqUrl.append("&scode=");
		reqUrl.append(mConfigureManager.getScode());

		reqUrl.append("&from=");
		reqUrl.append(mConfigureManager.getFrom());

		if (mConfigureManager.isFreeNetworkModeOpen()) {
			reqUrl.append("&free=1");// Free network mode
		}

		// ct is 2 when the mobile link runs over the cmwap APN, 0 on Wi-Fi and 1 on any other
		// mobile connection; the cmwap test comes first, so it wins when both report available.
		if (isCMWAPOpen()) {
			reqUrl.append("&ct=2");
			Log.d("http response by mobile wap");
		} else if (Common.isWifiAvailable(context)) {
			reqUrl.append("&ct=0");
			Log.d("http response by wifi");
		} else {
			reqUrl.append("&ct=1");
			Log.d("http response by mobile net");
		}

		reqUrl.append("&cs=" + mConfigureManager.getCs());

		return reqUrl.toString();
	}

	/**
	 * Either returns true or throws: code 2 when Common.checkNetWorkState fails, 6 when networking
	 * is switched off in ConfigureManager, and 7 when wifi-only is set but Wi-Fi is unavailable,
	 * checked in that order.
	 */
	private boolean checkNetworkStatus() throws NetworkConnectionException {
		if (!Common.checkNetWorkState(context)) {
			throw new NetworkConnectionException(2);
		} else if (mConfigureManager != null) {
			if (!mConfigureManager.isNetworkOpen()) {
				throw new NetworkConnectionException(6);
			}
			if (mConfigureManager.isWifiOnly()) {
				if (!Common.isWifiAvailable(context)) {
					throw new NetworkConnectionException(7);
				}
			}
		}
		return true;
	}

	/**
	 * Both conditions must hold: a mobile network is available and ApnManager reports cmwap as the
	 * default APN; a new ApnManager is made on each call.
	 */
	private boolean isCMWAPOpen() {
		ApnManager apnManager = new ApnManager(context);
		return Common.isMobileAvailable(context)
				&& apnManager.isCmwapDefaultApn();
	}

	/**
	 * Sends postData as a form-encoded POST and returns the body stream for a 2xx status, or null
	 * for any other status, where buildHttpClientInputSream throws instead. An empty url throws
	 * MalformedURLException before any network check.
	 */
	public InputStream buildConnectionPost(String url, byte[] postData)
			throws IOException, NetworkConnectionException {
		// check URL
		if (TextUtils.isEmpty(url)) {
			throw new MalformedURLException();
		}

		if (!checkNetworkStatus()) {
			return null;
		}

		url = buildHttpParams(url);

		HttpURLConnection hc = (HttpURLConnection) new URL(url)
				.openConnection();

		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		String release = Build.VERSION.RELEASE;
		String softwareVersion = mConfigureManager.getSoftwareVersion();

		if (TextUtils.isEmpty(manufacturer)) {
			manufacturer = "Unknown";
		}
		if (TextUtils.isEmpty(model)) {
			model = "Unknown";
		}
		if (TextUtils.isEmpty(release)) {
			release = "Unknown";
		}

		StringBuffer buf = new StringBuffer();
		// Same custom_UA layout as addHeaders, but with the configured screen pixels; only
		// Phone-Num carries the uid on this path.
		buf.append("SCREEN=").append(mConfigureManager.getWidthPixels())
				.append(".").append(mConfigureManager.getHeightPixels())
				.append(";VIDEO=176.144_160")
				.append(";FACTORY=" + manufacturer).append(";MODEL=" + model)
				.append(";SYSVERS=" + release).append(";SOFTVERS=" + softwareVersion);
		hc.setRequestProperty("custom_UA", buf.toString());

		String uid = mConfigureManager.getUID();
		if (!TextUtils.isEmpty(uid))
			hc.setRequestProperty("Phone-Num", uid);

		// End of setRequestProperty

		hc.setRequestMethod(HTTP_METHOD_POST);
		hc.setDoInput(true);
		hc.setDoOutput(true);
		hc.setUseCaches(false);
		hc.setInstanceFollowRedirects(true);
		hc.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");

		// 设置读取时间
		hc.setReadTimeout(mConfigureManager.getDefaultTimeOut());
		hc.setConnectTimeout(mConfigureManager.getDefaultTimeOut());
		// getOutputStream opens the connection, so every request property and timeout must already
		// be set here; the body is fully written and closed before connect() and before the status
		// is read.
		DataOutputStream out = new DataOutputStream(hc.getOutputStream());
		out.write(postData);

		out.flush();
		out.close(); // flush and close
		hc.connect();

		InputStream is = null;
		// Integer division groups statuses by class: 200 or 206 give 2 and return the stream,
		// while 404 gives 4 and returns null.
		if (hc.getResponseCode() / 100 == 2) {
			is = hc.getInputStream();
		}
		return is;
	}

	/**
	 * Executes the request through HttpClient and returns the response body.
	 * 
	 * @param uri
	 *            request uri
	 * @param method
	 *            http method (GET / POST )
	 * @param requestBody
	 *            : only for http post method.
	 * @param range
	 *            value of the Range header, may be empty
	 * @return InputStream: http input stream
	 * @throws NetworkConnectionException
	 *             on network failure or a non-2xx status
	 */
	public InputStream buildHttpClientInputSream(String uri, String method,
			String requestBody, String range) throws NetworkConnectionException {
		// A null response is reported as code 3, the same code used for unreadable entities and
		// unexpected statuses.
		HttpResponse response = buildHttpClientResponse(uri, method,
				requestBody, range);
		if (response == null) {
			throw new NetworkConnectionException(3);
		}
		int code = response.getStatusLine().getStatusCode();
		InputStream is = null;
		// Status classes map to codes: 2xx returns the entity stream, 3xx throws 1003, 4xx 1001,
		// 5xx 1002 and anything else 3. Example: 416 / 100 = 4, so a rejected Range request throws
		// 1001.
		if (code / 100 == 2) {
			try {
				is = response.getEntity().getContent();
			} catch (Exception e) {
				e.printStackTrace();
				throw new NetworkConnectionException(3);
			}
		} else if (code / 100 == 3) {
			throw new NetworkConnectionException(1003);
		} else if (code / 100 == 4) {
			throw new NetworkConnectionException(1001);
		} else if (code / 100 == 5) {
			throw new NetworkConnectionException(1002);
		} else {
			throw new NetworkConnectionException(3);
		}
		return is;
	}

	/**
	 * Executes a GET when method equals "GET" exactly and a POST for any other value, and returns
	 * the raw HttpResponse without checking its status.
	 */
	public HttpResponse buildHttpClientResponse(String uri, String method,
			String requestBody, String range) throws NetworkConnectionException {

		String url = buildHttpParams(uri);
		Log.e("reqUrl = " + url);
		if (TextUtils.isEmpty(url)) {
			throw new NetworkConnectionException(1);
		}

		if (!checkNetworkStatus()) {
			return null;
		}

		HttpResponse response = null;
		try {
			HttpRequestBase request;
			if (method.equals(HTTP_METHOD_GET)) {
				request = new HttpGet(url);
			} else {
				request = new HttpPost(url);
				// The body is attached only when non-empty and is encoded as UTF-8; an empty body
				// sends a POST without an entity.
				if (!TextUtils.isEmpty(requestBody)) {
					StringEntity reqEntity = new StringEntity(requestBody,
							POSTDATA_ENCODING);
					((HttpPost) request).setEntity(reqEntity);
				}
			}

			addHeaders(request);

			// Range is set after addHeaders and only when non-empty; buildRequestInputStream
			// passes null, so ordinary requests carry none.
			if (!TextUtils.isEmpty(range)) {
				request.setHeader("Range", range);
			}

			// On cmwap the request is executed against the HttpUtil.CMWAP_PROXY host and port,
			// which is also stored as the default-proxy route parameter; otherwise the client
			// connects directly.
			if (isCMWAPOpen()) {
				HttpHost proxy = new HttpHost(HttpUtil.CMWAP_PROXY, HttpUtil.CMWAP_PORT);
				request.getParams().setParameter("http.route.default-proxy",
						proxy);
				response = buildBaseHttpClient().execute(proxy, request);
			} else {
				response = buildBaseHttpClient().execute(request);
			}
			Header lastModify;
			lastModify = response.getFirstHeader("Last-Modified");
			// modifyTime is overwritten on every executed request, so getModifyTime must be read
			// right after the request it belongs to.
			if (lastModify != null) {
				modifyTime = lastModify.getValue();
			} else {
				modifyTime = "0";
			}
			if (uri.contains(URI_DOWNLOAD_ENQUIRY)) {// 如果是在下载报纸
				Log.d(url);
			}

		} catch (UnknownHostException e) {
			// Failures map to codes: unknown host gives 4, socket timeout gives 5, and any other
			// exception gives 3, including a null method failing at method.equals.
			e.printStackTrace();
			throw new NetworkConnectionException(4);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new NetworkConnectionException(5);
		} catch (Exception e) {
			e.printStackTrace();
			throw new NetworkConnectionException(3);
		}

		return response;
	}

	/**
	 * Wrapper for requests without a Range header; status handling and exceptions are those of
	 * buildHttpClientInputSream.
	 */
	public InputStream buildRequestInputStream(String uri, String method,
			String requestBody) throws NetworkConnectionException {
		return buildHttpClientInputSream(uri, method, requestBody, null);
	}

	public String getModifyTime() {
		return modifyTime;
	}
}
