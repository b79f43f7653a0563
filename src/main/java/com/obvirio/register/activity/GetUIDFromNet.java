/*
 * Requests a cloud user id for this device and, on success, records it as a new local
 * personal-data entry. getUid builds the standard query from the version, device id, network type
 * and config codes, and performs the GET on the calling thread. It then parses the XML reply and
 * returns user_id only when the result code is 0 and the local insert succeeds. Every other
 * outcome, including an empty reply or a connection error, returns null.
 */
package com.obvirio.register.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.util.Utils;
import com.obvirio.register.personaldata.PersonalDataUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class GetUIDFromNet {

	public ProgressDialog dialog;
	
	private ConfigureManager mConfigureManager = null;
	
	private String GETUID ="http://api.example/accountif/account/gid.do";
	
	Context mContext = null;

	public GetUIDFromNet(Context context) {

		this.mContext = context;
        mConfigureManager = new ConfigureManager(mContext);
	}

	public String getUid() {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ver", mConfigureManager.getVersion());
		map.put("did", Utils.getDeviceId(mContext));
		map.put("ct", Utils.getNetType(mContext));
		map.put("scode", mConfigureManager.getScode());
		map.put("from", mConfigureManager.getFrom());
		map.put("pcode", mConfigureManager.getPcode());

		String result = "";
		NetConnection urlConn = new NetConnection(mContext);
		
		try {
			InputStream is = urlConn.requestGetInputStream(Utils.getURL(GETUID,
					map));
			if (is != null) {
				result = Utils.getString(is);
			}
		} catch (ConnectionException e) {
			e.printStackTrace();
		}

		Log.e("result = " + result);

		if (result != null && !TextUtils.isEmpty(result)) {

			HashMap<String, String> result_map = Utils.parseXml(new ByteArrayInputStream(result.getBytes()));

			if (result_map != null) {

				int resp_code = Integer
						.valueOf(result_map.get("result"));
				String uid = result_map.get("user_id");
				Log.e("resp_code = " + resp_code
						+ "--- user_id = " + uid
						+ "--- show_info = "
						+ result_map.get("show_info"));
				if (resp_code == 0) {
					Log.e("The uid from network user_id = " + uid);
					
					// Stores the id as both uid and luid, with an empty mobile and "0" in the
					// third slot. If this insert fails, the method returns null even though the
					// server answered with code 0.
					if(PersonalDataUtils.insertPersonalData(mContext, 
									uid, "", "0", "", "", "", "", uid)){
						return uid;
					}
					
				}

			}

		}

		return null;
	
		
	}

}
