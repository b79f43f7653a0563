/*
 * Gets the device uid: a value already stored through ConfigureManager is reused, and otherwise a
 * new one is requested from the account server with a parameterless GET, parsed as an XML response
 * and stored. getNewUID is the only public entry point; it calls buildNewUID, which calls
 * getUidNetwork, and each layer turns a failure into null rather than an exception.
 */
package com.obvirio.epaper.paper;

import android.content.Context;
import android.text.TextUtils;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.PaperSharePreference;
import com.obvirio.epaper.xmlparser.ParserException;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlResponse;

import java.io.InputStream;

public class PaperSubscribeManager {
	
	private Context mContext;
	private PaperSharePreference prefs;
	/**
	 * Holds the persisted uid that getNewUID reads first and writes after a successful fetch.
	 */
	private ConfigureManager mConfigureManager;
	
	public PaperSubscribeManager(Context c){
		mContext = c;
		prefs = new PaperSharePreference(c);
		mConfigureManager = new ConfigureManager(c);
	}

	/**
	 * 向后台服务器取一个随机uid。
	 * 
	 * @return 返回一个随机的uid, 返回null表示没有取到uid
	 */
	private String buildNewUID(){
		String uid = null;
		XmlObject xmlObject = getUidNetwork();
		if (xmlObject != null){
			// The cast holds because getUidNetwork returns either null or an XmlResponse.
			XmlResponse xmlResponse = (XmlResponse)xmlObject;			
			int resCode = xmlResponse.getResponse_code();
			// Response codes 0 and 3005 both yield the uid; every other code gives null.
			if (0 == resCode){
				uid = xmlResponse.getUid();
			}else if(3005 == resCode){
				//this means has got uid from server, but the server subscribe paper failed
				uid = xmlResponse.getUid();
				Log.w("Has got uid from server, but the server subscribe paper fail. The response code is : " + resCode);
			}else{
				Log.e("can not get right uid from server." + "the response code is :"+ resCode );
				uid = null;
			}
		}		
		return uid;		
	}

	/*
	 * get the uid from the server. The server will return a random uid without any input parameters.
	 */
	private XmlObject getUidNetwork(){
		XmlObject res = null;
		/**服务器端生成uid的URL**/
		String url = "http://account.example/accountif" + "/account/gid.do";
		
		try {
			NetworkRequest networkRequest = new NetworkRequest(mContext);
			InputStream inputStream = networkRequest.buildRequestInputStream(url, "GET", null);
			// The stream returned by printInputStream replaces the original, so the parser reads
			// that one.
			inputStream = Common.printInputStream(inputStream);
			ResponseTypeXmlParser parser = new ResponseTypeXmlParser();
			res = parser.parse(inputStream);
		}  catch (NetworkConnectionException e) { //catch the exception which the networking occured, so return a null object.
			e.printStackTrace();
			Log.w("network error occured when first get the uid.");
			return null;
		} catch (ParserException e) {
			e.printStackTrace();
			Log.w("xml parse error occured when first get the uid.");
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			res = null;
		}
		
		if (res instanceof XmlResponse){
			return res;
		}else{
			Log.w("not xmlresponse.");
			return null;
		}
	}
	
	/**
	 * 得到一个新的uid。如果已经有一个uid生成了，直接返回该uid。否则调用 buildNewUID() 重新产生uid。
	 * @return uid，不存在时返回null.
	 */
	public String getNewUID(){
		String uid = mConfigureManager.getUID();
		if(TextUtils.isEmpty(uid)){
			uid = buildNewUID();
			// Only a non-null uid is saved, so after a failed fetch the next call contacts the
			// server again.
			if(uid != null){
				mConfigureManager.saveUID(uid);
			}
		}
				
		return uid;		
	}
}
