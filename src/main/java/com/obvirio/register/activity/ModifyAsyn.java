/*
 * Changes the account password by sending eight positional strings plus a fixed ut=1 as query
 * values to the change endpoint, then showing the outcome from the XML reply as a toast. The order
 * is version, device id, net type, scode, from, pcode, old password and new password. A cancelable
 * progress dialog is shown while the request runs, and cancelling it stops the task before
 * onPostExecute.
 */
package com.obvirio.register.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class ModifyAsyn extends AsyncTask<String, Void, String> {
	
	public static final String CHANGE_PERSON_DATA_URL = "http://api.example/accountif/account/mi.do";

	private Context context;
	/**
	 * Public, so the caller can reach the progress dialog while the task runs.
	 */
	public ProgressDialog dialog;

	public ModifyAsyn(Context context) {
		this.context = context;
	}

	private void setToast(String content) {
		Toast.makeText(context, content, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = ProgressDialog.show(context, "", "正在修改密码…",true,true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancel(true);
				
			}
		});
	}

	@Override
	protected String doInBackground(String... params) {
		String content = "";
		
		// 设置请求参数
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ver", params[0]);
		param.put("did", params[1]);
		param.put("ct", params[2]);
		param.put("scode", params[3]);
		param.put("from", params[4]);
		param.put("pcode", params[5]);
		param.put("opw", params[6]);
		param.put("npw", params[7]);
		// Added to every request regardless of the caller's arguments.
		param.put("ut", "1");
		
		NetConnection con = new NetConnection(context);
		try {
			InputStream is = con.requestGetInputStream(Utils
					.getURL(CHANGE_PERSON_DATA_URL, param));

			if (is != null) {
				content = Utils.getString(is);
			} else {
				// A null stream leaves content empty, so onPostExecute also shows its network
				// toast.
				Toast.makeText(context, "网络异常请稍后再试", Toast.LENGTH_LONG).show();
				content = "";
			}
			Log.i("ModifyPassword result = " + content);
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		return content;
	}

	@Override
	protected void onPostExecute(String content) {
		super.onPostExecute(content);
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (content != null && !content.trim().equals("")) {
			InputStream is = new ByteArrayInputStream(content.getBytes());
			HashMap<String, String> map = Utils.parseXml(is);
			// When the reply cannot be parsed or has no result element, the method ends without
			// any toast; only a blank reply shows the network message.
			if (map != null && map.get("result") != null) {
				Log.i("modifypassword <result> = " +map.get("result"));
				int i = Integer.valueOf(map.get("result"));
				String str = map.get("show_info"); 
				// 0 means success, 116 a wrong old password, and -1 an interface error, with
				// show_info put before the message. Any other code shows nothing.
				if (i == 0) { 
					setToast("密码修改成功");  
				} else if (i == 116) {
					setToast(str + "旧密码输入错误，密码修改失败");
				} else if (i == -1) {
					setToast(str + "接口异常");
				}
			}
		} else {
			setToast("网络异常请稍后再试");
		}
	}
}
