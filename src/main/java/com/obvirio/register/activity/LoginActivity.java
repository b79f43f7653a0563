/*
 * Shows a login form, checks that both fields are filled, hashes the password with MD5 and sends
 * it with device and configuration values to the login endpoint on a background task. The inner
 * task parses the XML reply. On success it stores the returned profile through PersonalDataUtils
 * and finishes with a result code chosen by how the screen was opened. The register and
 * password-change buttons open other screens for a result, and any mobile or password they send
 * back is written into the fields. onCreate must build mConfigureManager and read the intent
 * before initControl and onClick use them.
 */
package com.obvirio.register.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.util.Utils;
import com.obvirio.register.personaldata.PersonalData;
import com.obvirio.register.personaldata.PersonalDataUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 登陆界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText mobile;
	private EditText psw;
	private Button regist;
	private Button login;
	private Button getpsw;
	private boolean fromreg;
	private String phoneNum;
	private String password;
	private boolean frompersonal;
	private ConfigureManager mConfigureManager = null;

	/**
	 * Reads the launch extras once, from onCreate. Missing strings become null and missing flags
	 * become false.
	 */
	private void getData() {
		Intent intent = getIntent();
		phoneNum = intent.getStringExtra("mobile");
		password = intent.getStringExtra("password");
		fromreg = intent.getBooleanExtra("fromreg", false);
		frompersonal = intent.getBooleanExtra("frompersonal", false);
	}

	@Override
	public void initControl() {
		mobile = (EditText) findViewById(Utils.getResId(this, "id", "log_mobile"));
		psw = (EditText) findViewById(Utils.getResId(this, "id", "log_psw"));
		// Prefills only when both values are non-blank, so a phone number without a password
		// leaves both fields empty.
		if (phoneNum != null && !phoneNum.trim().equals("")
				&& password != null && !password.trim().equals("")) {
			mobile.setText(phoneNum);
			psw.setText(password);
		}
		login = (Button) findViewById(Utils.getResId(this, "id", "btn_log"));
		login.setOnClickListener(this);
		regist = (Button) findViewById(Utils.getResId(this, "id", "btn_reg"));
		regist.setOnClickListener(this);
		getpsw = (Button) findViewById(Utils.getResId(this, "id", "btn_getpsw"));
		getpsw.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Switches on resultCode rather than requestCode, so the register screen (9990) and the
		// password screen (9999) are handled alike whenever they return RESULT_OK.
		switch (resultCode) {
		case RESULT_OK:
			if(data != null) {
				String phone = data.getStringExtra("mobile");
				String psd = data.getStringExtra("psw");
				// An empty or absent extra leaves the text already in the field unchanged.
				if(phone != null && !phone.equals("")) {
					mobile.setText(phone);
				}
				if(psd != null && !psd.equals("")) {
					psw.setText(psd);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == login.getId()) {
			if (mobile.getText() != null
					&& mobile.getText().toString().trim().length() > 0
					&& psw.getText() != null
					&& psw.getText().toString().trim().length() > 0) {
				
				// The order of this array is the contract with doInBackground's params[0] to
				// params[7]; reordering it sends values under the wrong query keys. The emptiness
				// check trims the password, but the MD5 is taken of the untrimmed text.
				String[] paraArr = {
						mConfigureManager.getVersion(),
						
						Utils.getDeviceId(this),
						Utils.getNetType(this),
						
						mConfigureManager.getScode(),
						mConfigureManager.getFrom(),
						mConfigureManager.getPcode(),
						
						mobile.getText().toString(),
						Utils.getMD5Str(psw.getText().toString())};
				
				if (Utils.isNetAvailable(this)) {
					new LoginAsy().execute(paraArr);
				} else {
					openNetErrDialog();
				}
				
			} else if (mobile.getText() == null
					|| mobile.getText().toString().trim().equals("")) {
				setToast("请输入您的用户名");

			} else {
				setToast("请输入您的密码");
			}

		} else if (id == regist.getId()) {
			Intent intent = new Intent(this, RegisterActivity.class);
			intent.putExtra("log2reg", true);
			startActivityForResult(intent, 9990);
		} else {
			Intent intent = new Intent(LoginActivity.this,
					ModifyPswActivity.class);
			startActivityForResult(intent, 9999);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, and the ConfigureManager exists
		// before any click can read it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mConfigureManager = new ConfigureManager(this);
		super.onCreate(savedInstanceState);
		setContentView(Utils.getResId(this, "layout", "r_login"));
		getData();
		initControl();
	}

	/**
	 * Inner task that reuses the activity's dialog field and toast helper and finishes the
	 * activity on success.
	 */
	class LoginAsy extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String content) {
			super.onPostExecute(content);

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// doInBackground returns an empty string both when no stream comes back and when the
			// connection throws, so both end in this network toast.
			if (content != null && !content.trim().equals("")) {
				InputStream is = new ByteArrayInputStream(content.getBytes());
				HashMap<String, String> map = Utils.parseXml(is);
				if (map != null) {
					// Result codes: 0 means success, 114 wrong credentials, -1 an interface error,
					// and any other value is shown as too many failed attempts.
					int i = Integer.valueOf(map.get("result"));
					if (i == 0) {

						insertPersonalData2DB(map.get("user_id"), map.get("user_mobile"),
								"1", map.get("email"),
								map.get("sex"), map.get("birthday"), map.get("address"));
						setToast("登陆成功");
						// fromreg wins over frompersonal; the caller gets 1000, 9998 or RESULT_OK.
						if (fromreg) {
							setResult(1000);
							finish();
						} else if (frompersonal) {
							Log.e("=========================  frompersonal  ==========================");
							setResult(9998);
							finish();
						} else {
							setResult(RESULT_OK);
							finish();
						}
					} else if (i == 114) {
						setToast("用户名或密码错误");
					} else if (i == -1) {
						setToast("接口异常");
					} else {
						setToast("密码输入错误次数过多，请稍后再试！");
					}
				} else {
					setToast("网络异常请稍后重试");
				}
			} else {
				setToast("网络异常请稍后重试");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		
			// The dialog is cancelable; cancelling calls cancel(true), and AsyncTask then skips
			// onPostExecute, so the form stays open.
			dialog = ProgressDialog.show(LoginActivity.this, "", "正在登陆请稍后…", true,
					true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}

			});
		}

		@Override
		protected String doInBackground(String... params) {
			// Starts as an empty string so the exception path returns "" rather than null.
			String content = "";
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("ver", params[0]);
			param.put("did", params[1]);
			param.put("ct", params[2]);
			param.put("scode", params[3]);
			param.put("from", params[4]);
			param.put("pcode", params[5]);
			param.put("ln", params[6]);
			param.put("pw", params[7]);
			NetConnection con = new NetConnection(LoginActivity.this);
			try {
				InputStream is = con
						.requestGetInputStream(Utils.getURL(LoginAsyn.LOGIN_URL, param));
				if (is != null) {
					content = Utils.getString(is);
				} else {
					setToast("网络异常请稍后重试");
				}
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			Log.e("LoginActivity result=" + content);
			return content;
		}

		private void insertPersonalData2DB(String uid,
				String mobile, String isOnline, String email, String sex,
				String birthday, String address) {
			// Carries the luid of any stored record into the new one; it stays null when nothing
			// is stored.
			PersonalData personalData = PersonalDataUtils.getPersonalData(LoginActivity.this);
			 String luid = null;
			if(personalData != null) {
				luid = personalData.luid;
			}
			boolean flag = PersonalDataUtils.insertPersonalData(LoginActivity.this, uid, mobile, isOnline, email, sex, birthday, address, luid);
			if(flag) {
				Log.e("插入个人数据成功");
			} else {
				Log.e("插入个人数据失败");
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and the key is still passed on to super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
