/*
 * Standalone login task that can run from any Context. It maps eight positional strings to query
 * keys, sends a GET request to LOGIN_URL and parses the XML reply. The strings are, in order,
 * version, device id, net type, scode, from, pcode, login name and password. On success it
 * replaces every row behind the personal-data content provider with one row for the returned user,
 * keeping the previously stored luid. Failures are reported as long toasts, some with the server's
 * show_info appended.
 */
package com.obvirio.register.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class LoginAsyn extends AsyncTask<String, Void, String>{
	
	/**
	 * LoginActivity's inner task requests this same endpoint.
	 */
	public static final String LOGIN_URL = "http://api.example/accountif/account/login.do";

	private Context context;
	private ProgressDialog dialog;
	

	public LoginAsyn(Context context) {
		this.context = context;
	}
	
	private void setToast(String content) {
		Toast.makeText(context, content, Toast.LENGTH_LONG).show();
	}
	
	private void setLog(String content) {
		Log.i(content);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Cancelable; cancelling calls cancel(true), so onPostExecute is skipped and no data is
		// written.
		dialog = ProgressDialog.show(context, "", "正在登陆请稍后…",true,true);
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
		//设置参数
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ver", params[0]);
		param.put("did", params[1]);
		param.put("ct", params[2]);
		param.put("scode", params[3]);
		param.put("from", params[4]);
		param.put("pcode", params[5]);
		param.put("ln", params[6]);
		param.put("pw", params[7]);
		//获取网络请求对象
		NetConnection con = new NetConnection(context);
		try {
			// 获取请求结果
			InputStream is = con.requestGetInputStream(Utils
					.getURL(LOGIN_URL, param));
			 if (is!=null) {
				 content = Utils.getString(is);		
			}	
			 else {
				 setToast("网络异常");
				 content="";
			}		 
			setLog(content);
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
		if(content != null && !content.trim().equals("")) {
			InputStream is = new ByteArrayInputStream(content.getBytes());
			HashMap<String, String> map = Utils.parseXml(is);
			if(map != null) {
				// A reply without a result element is reported as a network error instead of being
				// parsed.
				if(map.get("result") != null )  {
					int i = Integer.valueOf(map.get("result"));
					String str = map.get("show_info");
					// Success writes the profile without showing a toast. For codes 114 and -1,
					// show_info is appended to the message, and any other code is shown as too
					// many attempts.
					if(i == 0) {
						insertPersonalData2DB(map.get("user_id"), map.get("user_mobile"), 
								true, map.get("email"), map.get("sex"),
								map.get("birthday"), map.get("address"));  
					} else if(i == 114) {
						setToast("用户名或密码错误" + str);
					} else if (i == -1) {
						setToast("接口异常" + str);
					} else {
						setToast("密码输入错误次数过多，请稍后再试！");
					}
				} else {
					setToast("网络异常");
				}
			} else {
				setToast("网络异常");
			}
		} else {
			setToast("网络异常----");
		}
	}
	
	private void insertPersonalData2DB(String uid,
			String mobile, boolean isOnline, String email, String sex,
			String birthday, String address) {
		ContentResolver contentResolver = context
				.getContentResolver();
		Uri uri = Uri.parse("content://com.foread.mobile.personaldata.PersonalDataProvider/personaldata");
		Cursor cursor = contentResolver.query(
				uri,
				null,
				null, null, null);
		String luid = null;
		// If several rows exist, luid ends up from the last one read. All rows are then deleted,
		// so after the insert the table holds exactly one row. A null cursor skips the delete and
		// leaves luid null.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				luid = cursor.getString(cursor
						.getColumnIndex("luid"));
			}
			cursor.close();
			contentResolver.delete(uri, null, null);
		}
		Log.e("清除数据库");
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("mobile", mobile);
		// Stored as a boolean, while LoginActivity's path passes the string "1" to
		// PersonalDataUtils.
		values.put("isonline", isOnline);
		values.put("email", email);
		values.put("sex", sex);
		values.put("birthday", birthday);
		values.put("address", address);
		values.put("luid", luid);
		
		Uri rowUri = contentResolver.insert(uri, values);
		Log.e(rowUri + "客户端数据已插入数据库++++++++++++++++++++++++++++++");
		Log.e("插入个人数据");
	}

}
