/*
 * Drives a phone-number sign-up screen: the user asks for an SMS verification code, enters a
 * password twice and submits. Each request runs on its own AsyncTask, which builds a parameter
 * map, fetches a URL through NetConnection and parses the XML reply into a map. That map's
 * "result" code chooses the toast shown. A successful code request starts a 60-second countdown
 * that locks the code button. A successful registration stores mobile and password in preferences,
 * then either returns them to the caller or opens LoginActivity for a result.
 */
package com.obvirio.register.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The activity is the click listener for all four controls, and onClick tells them apart by
 * comparing view ids.
 */
public class RegisterActivity extends BaseActivity implements OnClickListener {
	private EditText mobile, verify, pwd, pwd_confirm;
	private Button btn_verify, btn_reg, btn_reset;
	private CheckBox reg_checkbox;
	/**
	 * Built in onCreate before any control is wired, because both request branches of onClick read
	 * its version, scode, from and pcode values.
	 */
	ConfigureManager mConfigureManager = null;

	/**
	 * True when the activity was started with the "log2reg" extra; after a successful registration
	 * it decides between returning to the caller and launching LoginActivity.
	 */
	private boolean isfromlog;

	private void getData() {
		isfromlog = getIntent().getBooleanExtra("log2reg", false);
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure with one toast. It returns
	 * true only when the trimmed mobile has 11 characters, the code is non-empty, the password
	 * passes both checks and the confirmation matches. Example: a 10-character number fails at the
	 * length check, and the code field is never looked at.
	 */
	boolean checkSubmit() {

		boolean validate = false;

		if (mobile.getText() != null
				&& mobile.getText().toString().trim().length() != 0) {
			if (mobile.getText().toString().trim().length() != 11) {
				setToast("手机格式不正确");
				return validate;
			}
			if (verify.getText().toString().trim().length() == 0) {
				setToast("请输入验证码");
				return validate;
			}
			// This 4 to 16 range is measured on the raw text, spaces included, while the checks
			// after it use the trimmed text.
			if (pwd.getText() == null || pwd.getText().length() < 4
					|| pwd.getText().length() > 16) {
				setToast("密码格式有误,请输入4~16位字母数字组合");
				return validate;
			}
			if (!Utils.checkPwd(pwd.getText().toString().trim())) {
				setToast("密码格式有误,请输入4~16位字母数字组合");
				return validate;
			}

			// The comparison ignores letter case, so "Abc1" and "abc1" count as matching.
			if (!pwd.getText().toString().trim()
					.equalsIgnoreCase(pwd_confirm.getText().toString().trim())) {
				setToast("两次输入密码不一致");
				return validate;
			}

			validate = true;
		} else {
			setToast("请输入您的手机号");
		}

		return validate;

	}

	/**
	 * Views are resolved by resource name through Utils.getResId. This must run before any click
	 * arrives, since onClick reads these fields.
	 */
	public void initControl() {
		mobile = (EditText) findViewById(Utils.getResId(this, "id", "mobile"));
		verify = (EditText) findViewById(Utils.getResId(this, "id", "verify"));
		btn_verify = (Button) findViewById(Utils.getResId(this, "id",
				"btn_verify"));
		btn_verify.setOnClickListener(this);
		pwd = (EditText) findViewById(Utils.getResId(this, "id", "pwd"));
		pwd_confirm = (EditText) findViewById(Utils.getResId(this, "id",
				"pwd_confirm"));
		btn_reg = (Button) findViewById(Utils.getResId(this, "id", "btn_reg"));
		btn_reg.setOnClickListener(this);
		btn_reset = (Button) findViewById(Utils
				.getResId(this, "id", "btn_reset"));
		btn_reset.setOnClickListener(this);
		reg_checkbox = (CheckBox) findViewById(Utils.getResId(this, "id",
				"reg_checkbox"));
		reg_checkbox.setOnClickListener(this);
	}

	/**
	 * Receives the reply from the LoginActivity that registerAsync starts with request code 1000;
	 * requestCode itself is not checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("Register");
		// On RESULT_OK the stored mobile and password are handed back to this activity's own
		// caller under "mobile" and "psw". Result code 1000 finishes with RESULT_OK and no data,
		// and any other code leaves the screen open.
		if (resultCode == RESULT_OK) {
			Intent intent = new Intent();
			intent.putExtra("mobile",
					Utils.getDataFromPreferences(this, "mobile"));
			intent.putExtra("psw",
					Utils.getDataFromPreferences(this, "password"));
			setResult(RESULT_OK, intent);
			Log.e("Register"
					+ Utils.getDataFromPreferences(this, "mobile"));
			finish();
		} else if (resultCode == 1000) {
			setResult(RESULT_OK);
			finish();
		}
	}

	public void onClick(View v) {
		int vId =v.getId();
		if (vId==btn_verify.getId()) {

			if (mobile.getText() == null
					|| mobile.getText().toString().trim().length() == 0) {
				setToast("请输入您的手机号");
				return;
			}
			if (mobile.getText().toString().trim().length() != 11) {
				setToast("手机格式不正确");
			} else if (!Utils.isMobileNum(mobile.getText().toString().trim())) {
				setToast("手机格式不正确");
			} else {

				if (Utils.isNetAvailable(this)) {
					//ver,did,ct,scode,from,pcode,mbe
					String[] ps = { mConfigureManager.getVersion(),
							Utils.getDeviceId(this),
							Utils.getNetType(this),
							mConfigureManager.getScode(),
							mConfigureManager.getFrom(),
							mConfigureManager.getPcode(),
							Utils.encryptMode(mobile.getText().toString().trim(), "CHANGEME")};
					// VerifyAsync reads these seven values by position, so their order must match
					// its indexes 0 to 6, with the encrypted mobile last.
					new VerifyAsync().execute(ps);
				} else {

					// When no network is available no request is made; only the error dialog
					// appears.
					openNetErrDialog();

				}

			}
			
		} else if (vId ==btn_reg.getId()) {
			
			// checkSubmit has already shown its own toast when it returns false.
			if (!checkSubmit()) {
				return;
			} else {
				
				if (Utils.isNetAvailable(this)) {
					//ver,did,ct,scode,from,pcode, mbe, verify,pw
					String[] ps = { mConfigureManager.getVersion(),
							Utils.getDeviceId(this),
							Utils.getNetType(this),
							mConfigureManager.getScode(),
							mConfigureManager.getFrom(),
							mConfigureManager.getPcode(),
							mobile.getText().toString().trim(),
							verify.getText().toString().trim(),
							Utils.getMD5Str(pwd.getText().toString().trim())};
					// registerAsync reads nine positions: the mobile in plain text at 6, the code
					// at 7 and the MD5 of the trimmed password at 8.
					new registerAsync().execute(ps);
				} else {
					openNetErrDialog();
				}
			}

		} else if (vId ==reg_checkbox.getId()) {
			
			// The checkbox gates the register button. Unchecking it disables the button and shows
			// the agreement dialog, whose only button just closes it.
			if (reg_checkbox.isChecked()) {
				btn_reg.setEnabled(true);
			} else {
				btn_reg.setEnabled(false);
				new AlertDialog.Builder(this)
						.setIcon(
								Utils.getResId(this, "drawable",
										"r_alert_dialog_icon"))
						.setTitle("提示")
						.setMessage(
								Utils.getResId(this, "string", "agree_register"))
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).create().show();
				return;

			}

		} else if (vId == btn_reset.getId()) {
			// Only the four text fields are cleared; the checkbox and any running countdown keep
			// their state.
			mobile.setText("");
			verify.setText("");
			pwd.setText("");
			pwd_confirm.setText("");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(Utils
				.getResId(this, "layout", "r_register"));
		// Created before getData and initControl so that it exists before any click can reach
		// onClick.
		mConfigureManager = new ConfigureManager(this);
		getData();
		initControl();
	}

	/**
	 * Sends the registration request and acts on its result code; its dialog belongs to this task
	 * instance.
	 */
	class registerAsync extends AsyncTask<String, Void, String> {
		ProgressDialog dialog;

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> requestHashMap = new HashMap<String, String>();
			requestHashMap.put("ver", params[0]);
			requestHashMap.put("did", params[1]);
			requestHashMap.put("ct", params[2]);
			requestHashMap.put("scode", params[3]);
			requestHashMap.put("from", params[4]);
			requestHashMap.put("pcode", params[5]);
			requestHashMap.put("mbe", params[6]);
			requestHashMap.put("pw", params[8]);
			requestHashMap.put("verify", params[7]);

			// Stays empty when the stream is null or a ConnectionException is caught, so
			// onPostExecute treats both as a network error.
			String result = "";
			NetConnection connection = new NetConnection(
					RegisterActivity.this);
			try {
				InputStream is = connection.requestGetInputStream(Utils.getURL(REGISTER_URL, requestHashMap));

				if (is != null) {
					result = Utils.getString(is);

				} else {

					RegisterActivity.this.setToast("网络异常请稍后再试");
				}

			} catch (ConnectionException e) {
				e.printStackTrace();

			}
			Log.d("===RegisterActivity result===" + result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// An empty or blank reply and an unparseable reply get the same network toast.
			if (result == null || result.trim().equals("")) {
				RegisterActivity.this.setToast("网络异常请稍后再试");
				return;
			} else {
				HashMap<String, String> parserHashMap = Utils
						.parseXml(new ByteArrayInputStream(result.getBytes()));
				if (parserHashMap == null) {
					RegisterActivity.this.setToast("网络异常请稍后再试");
				} else {
					// Code 0 means success; 112, 111 and -1 each map to a toast, and any other
					// non-zero code shows nothing.
					int rst = Integer.valueOf(parserHashMap.get("result"));
					String mobile = parserHashMap.get("user_mobile");
					if (rst == 0) {
						RegisterActivity.this.setToast("恭喜您,注册成功!");
						Utils.saveData2Preferences(RegisterActivity.this,
								"mobile", mobile);
						// The stored password is the raw field text, not the MD5 value that was
						// sent.
						Utils.saveData2Preferences(RegisterActivity.this,
								"password", pwd.getText().toString());
						if (isfromlog) {
							Intent intent = new Intent();
							intent.putExtra("mobile", Utils
									.getDataFromPreferences(RegisterActivity.this,
											"mobile"));
							intent.putExtra("psw", Utils
									.getDataFromPreferences(RegisterActivity.this,
											"password"));
							setResult(RESULT_OK, intent);
							Log.e("Register"
									+ Utils.getDataFromPreferences(RegisterActivity.this,
											"mobile"));
							finish();
						} else {
							Intent intent = new Intent(RegisterActivity.this,
									LoginActivity.class);
							intent.putExtra("mobile", Utils
									.getDataFromPreferences(RegisterActivity.this,
											"mobile"));
							intent.putExtra("password", Utils
									.getDataFromPreferences(RegisterActivity.this,
											"password"));
							intent.putExtra("fromreg", true);
							// Request code 1000 routes LoginActivity's reply back to
							// onActivityResult, which finishes this screen.
							startActivityForResult(intent,
									1000);
						}
					} else {
						if (rst == 112) {
							RegisterActivity.this.setToast("效验码错误");
						} else if (rst == 111) {
							RegisterActivity.this.setToast("手机号已被注册");
						} else if(rst == -1){
							RegisterActivity.this.setToast("接口异常");
						}
					}

				}

			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			// The progress dialog is indeterminate and cancelable. Cancelling it cancels the task,
			// so AsyncTask skips onPostExecute and no result is handled.
			dialog = ProgressDialog.show(RegisterActivity.this, "", "正在注册…",
					true, true);
			dialog.setOnCancelListener(new OnCancelListener() {

				public void onCancel(DialogInterface dialog) {

					registerAsync.this.cancel(true);
				}
			});
		}

	}

	/**
	 * Requests an SMS code for the number and starts the resend countdown on success.
	 */
	class VerifyAsync extends AsyncTask<String, Void, String> {
		ProgressDialog dialog;
		private TimeCount time;

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> requestHashMap = new HashMap<String, String>();
			requestHashMap.put("ver", params[0]);
			requestHashMap.put("did", params[1]);
			requestHashMap.put("ct", params[2]);
			requestHashMap.put("scode", params[3]);
			requestHashMap.put("from", params[4]);
			requestHashMap.put("pcode", params[5]);
			// Only seven parameters are sent here; there is no code or password.
			requestHashMap.put("mbe", params[6]);

			String result = "";
			NetConnection connection = new NetConnection(RegisterActivity.this);
			try {
				InputStream is = connection.requestGetInputStream(Utils.getURL(
						VERIFY_URL, requestHashMap));

				if (is != null) {
					result = Utils.getString(is);

				} else {

					RegisterActivity.this.setToast("网络异常请稍后再试");
				}

			} catch (ConnectionException e) {
				e.printStackTrace();

			}
			Log.d("==Register result==" + result + "===");
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			if (result == null || result.trim().equals("")) {
				RegisterActivity.this.setToast("网络异常请稍后再试");
				return;
			} else {
				HashMap<String, String> parserHashMap = Utils
						.parseXml(new ByteArrayInputStream(result.getBytes()));
				if (parserHashMap == null) {
					RegisterActivity.this.setToast("网络异常请稍后再试");
				} else {
					// Code 0 starts the countdown, -1 and 113 show toasts, and any other code
					// shows nothing.
					int rst = Integer.parseInt(parserHashMap.get("result"));
					switch (rst) {
					case 0:
						RegisterActivity.this.setToast("短信已发送");
						// 60000 ms in 1000 ms steps gives about sixty onTick calls before onFinish
						// re-enables the button.
						time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
						time.start();// 开始计时
						break;
					case -1:
						RegisterActivity.this.setToast("短信发送失败,请您稍后重试");
						break;
					case 113:
						RegisterActivity.this.setToast("发送过于频繁,请休息一下~");
						break;
					default:

					}

				}

			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = ProgressDialog.show(RegisterActivity.this, "", "正在获取验证码…",
					true, true);
			dialog.setOnCancelListener(new OnCancelListener() {

				public void onCancel(DialogInterface dialog) {

					VerifyAsync.this.cancel(true);
				}
			});
		}

	}

	// 内部类，extends CountDownTimer类
	class TimeCount extends CountDownTimer {
		/**
		 * millisInFuture is the total countdown length and countDownInterval is the time between
		 * onTick calls, both in milliseconds.
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores the label and the larger text size, and makes the button clickable again so
			// a new code can be requested.
			btn_verify.setText("获取验证码");
			btn_verify.setClickable(true);
			btn_verify.setEnabled(true);
			btn_verify.setTextSize(13);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Runs on every tick and keeps the button locked while the countdown lasts.
			btn_verify.setEnabled(false);
			btn_verify.setClickable(false);
			// Integer division truncates the value: a millisUntilFinished of 45300 shows 45
			// seconds.
			btn_verify.setText("再次获取验证码需" + millisUntilFinished / 1000 + "秒");
			btn_verify.setTextSize(9);
		}
	}

}
