/*
 * Lets a signed-in user edit email, sex, birthday and address, sends the change to the server, and
 * mirrors it in local storage. onCreate loads the stored PersonalData into fields through
 * receiveData, then initControl binds the views and fills them from those fields. Tapping OK
 * validates through checkData, zero-pads the birthday, builds an ordered parameter array and runs
 * UpOnDataAsy. That task maps array positions to query keys and performs a GET in the background.
 * On result code 0 it writes the form values back through PersonalDataUtils and finishes with
 * RESULT_OK.
 */
package com.obvirio.register.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.util.Utils;
import com.obvirio.register.personaldata.PersonalData;
import com.obvirio.register.personaldata.PersonalDataUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 类用途：修改个人信息activity
 */
public class EditPersonalDataActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Sent as the ut parameter, which is position 6 of the request array.
	 */
	private static final String CHPD = "0";

	/**
	 * Captured once when the activity is constructed, and initControl seeds the picker state from
	 * it. The date picker therefore opens at the current date rather than at the stored birthday.
	 */
	private final Calendar cd = Calendar.getInstance();

	/**
	 * Date picker state. mMonth is zero-based, as Calendar and DatePicker use it, so updateDisplay
	 * adds 1 before showing it.
	 */
	int mYear;

	int mMonth;

	int mDay;

	private TextView more_account;

	private TextView more_id;

	private EditText more_mobile;

	private EditText more_email;

	private RadioGroup more_radiogroup;

	private EditText more_birthday;

	private EditText more_address;

	private Button more_btn_ok;

	private Button more_btn_cancel;

	private String uid;

	private String mobile;

	private String email;

	private String sex;

	private String birthday;

	private String address;
	
	private ConfigureManager mConfigureManager = null;

	/**
	 * Stores the picked date and rewrites the birthday field. Apart from its initial text, the
	 * field can only change this way, because initControl sets its input type to TYPE_NULL.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getResId(this, "layout", "r_personaldata"));
		mConfigureManager = new ConfigureManager(this);
		// receiveData must run before initControl, because initControl copies the loaded fields
		// into the views.
		receiveData();
		initControl();
	}

	/**
	 * 功能：数据校验。 返回：true 通过 ； false 失败
	 */
	private boolean checkData() {
		// Reads email and address from the views into the fields that the OK handler then sends.
		// Only the first failing rule is reported, and empty values pass, so either field may be
		// cleared. For example, a 51-character address fails with a toast, while 50 characters
		// pass.
		boolean result = true;
		email = more_email.getText().toString();
		address = more_address.getText().toString();

		if (!email.equals("") && !Utils.isEmail(email)) {
			setToast("邮箱格式不正确");
			result = false;
		} else if (!address.equals("") && address.length() > 50) {
			setToast("请保证50个字符以内");
			result = false;
		}
		return result;
	}

	/**
	 * If no stored record exists, every field stays null. initControl later replaces a null mobile
	 * or uid with an empty string, but email, birthday and address are handed to setText
	 * unchanged.
	 */
	private void receiveData() {
		PersonalData personalData = PersonalDataUtils
				.getPersonalData(EditPersonalDataActivity.this);
		if (personalData != null) {
			uid = personalData.uid;
			mobile = personalData.mobile;
			email = personalData.email;
			sex = personalData.sex;
			birthday = personalData.birthday;
			address = personalData.address;
			Log.e("personaldataActivity receiveData sex = " + sex);
		}
	}

	/**
	 * 功能：更新日期显示
	 */
	final void updateDisplay() {
		// Writes the date without padding: year Y with mMonth 4 and mDay 7 shows Y-5-7. The OK
		// handler pads it later.
		more_birthday.setText(new StringBuilder().append(mYear).append("-")
				.append(mMonth + 1).append("-").append(mDay));
	}

	public void initControl() {
		mYear = cd.get(Calendar.YEAR);
		mMonth = cd.get(Calendar.MONTH);
		mDay = cd.get(Calendar.DAY_OF_MONTH);
		Log.e("=========== initControl ===============>>>>>: ");
		more_account = (TextView) this.findViewById(Utils.getResId(this, "id",
				"more_account"));
		// Reads the stored record again when receiveData produced no mobile. The mobile is shown
		// both as the account label and in the mobile field.
		if (mobile == null || mobile.equals("")) {
			PersonalData personalData = PersonalDataUtils
					.getPersonalData(this);
			if (personalData != null) {
				mobile = personalData.mobile;
			} else {
				mobile = "";
			}
		}
		mobile = (mobile == null) ? "" : mobile;
		uid = (uid == null) ? "" : uid;
		more_account.setText("账号：  "
				+ mobile);

		more_id = (TextView) findViewById(Utils.getResId(this, "id", "more_id"));
		more_id.setText("云端ID：" + uid);

		more_mobile = (EditText) findViewById(Utils.getResId(this, "id",
				"more_mobile"));
		more_mobile.setText(mobile);

		more_email = (EditText) findViewById(Utils.getResId(this, "id",
				"more_email"));
		more_email.setText(email);

		more_radiogroup = (RadioGroup) findViewById(Utils.getResId(this, "id",
				"more_radiogroup"));
		// Only sex "0" selects male; null, "1" or any other value selects female.
		if (sex != null && sex.equals("0"))
			more_radiogroup.check(Utils.getResId(this, "id", "sex_male"));// 设置默认值
		else
			more_radiogroup.check(Utils.getResId(this, "id", "sex_female"));// 设置默认值

		more_birthday = (EditText) findViewById(Utils.getResId(this, "id",
				"more_birthday"));
		more_birthday.setOnClickListener(this);
		// TYPE_NULL keeps the keyboard from opening, so the birthday is set only through the date
		// picker that onClick opens.
		more_birthday.setInputType(InputType.TYPE_NULL);
		more_birthday.setText(birthday);
		more_address = (EditText) findViewById(Utils.getResId(this, "id",
				"more_address"));
		more_address.setText(address);

		more_btn_ok = (Button) findViewById(Utils.getResId(this, "id",
				"more_btn_ok"));
		more_btn_ok.setOnClickListener(this);

		more_btn_cancel = (Button) findViewById(Utils.getResId(this, "id",
				"more_btn_cancel"));
		more_btn_cancel.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		if (more_btn_ok.getId() == id) {

			if (checkData()) {
				// If neither button matches, sex keeps the value loaded from storage.
				int id_sex = more_radiogroup.getCheckedRadioButtonId();

				if (id_sex == Utils.getResId(this, "id", "sex_male")) {
					sex = "0";
				} else if (id_sex == Utils.getResId(this, "id", "sex_female")) {
					sex = "1";
				}

				String bir = "";
				// Expects year-month-day separated by dashes, as updateDisplay writes it. A month
				// or day below 10 gets a leading zero, so Y-5-7 becomes Y-05-07, and an empty
				// field sends an empty bd.
				if (!TextUtils.isEmpty(more_birthday.getText())) {

					String birthday = more_birthday.getText().toString();
					Log.e("birthday" + birthday);
					String[] tp = birthday.split("-");
					if (Integer.valueOf(tp[1]) < 10) {
						tp[1] = "0" + tp[1];
					}
					if (Integer.valueOf(tp[2]) < 10) {
						tp[2] = "0" + tp[2];
					}
					bir = tp[0] + "-" + tp[1] + "-" + tp[2];
				}

				// doInBackground reads these values by index, for example 9 is the address and 10
				// is the email. Adding or reordering a value means changing both places.
				String[] parameters = {
						// 请求参数
						mConfigureManager.getVersion(),
						Utils.getDeviceId(this),
						Utils.getNetType(this),
						mConfigureManager.getScode(),
						mConfigureManager.getFrom(),
						mConfigureManager.getPcode(),
						CHPD, sex, bir,
						address, email };

				// With no network available nothing is sent; only the error dialog is shown.
				if (Utils.isNetAvailable(this)) {
					new UpOnDataAsy().execute(parameters);
				} else {
					openNetErrDialog();
				}

			}

		} else if (more_btn_cancel.getId() == id) {

			finish();

		} else if (more_birthday.getId() == id) {

			new DatePickerDialog(this, mDateSetListener,
					mYear, mMonth, mDay).show();
		}

	}

	// 修改用户信息
	class UpOnDataAsy extends AsyncTask<String, Object, String> {


		/**
		 * The task's own progress dialog, separate from the activity's public dialog field. It is
		 * created in onPreExecute and dismissed in onPostExecute.
		 */
		ProgressDialog dialog;

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> map = new HashMap<String, String>();

			map.put("ver", params[0]);
			map.put("did", params[1]);
			map.put("ct", params[2]);
			map.put("scode", params[3]);
			map.put("from", params[4]);
			map.put("pcode", params[5]);
			map.put("ut", params[6]);
			map.put("sex", params[7]);
			map.put("bd", params[8]);
			// Only the address goes through Utils.encode; the other values are passed to
			// Utils.getURL as given.
			map.put("as", Utils.encode(params[9]));
			map.put("email", params[10]);
			String result = "";

			// A null stream leaves result empty, and a ConnectionException is printed and also
			// leaves it empty. onPostExecute then reports either case as a network error.
			NetConnection urlConn = new NetConnection(
					EditPersonalDataActivity.this);
			try {
				InputStream is = urlConn.requestGetInputStream(Utils.getURL(
						CHANGE_PERSON_DATA_URL, map));
				if (is != null) {
					result = Utils.getString(is);
				} else {
					setToast("网络异常请稍后再试");
				}
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			Log.e("personal result = " + result);

			return result;
		}

		/**
		 * Keeps the luid from the existing record and reads sex again from the radio group: female
		 * gives "1" and anything else "0". It stores the current form values with the displayed
		 * mobile and uid, and the third argument is fixed to "1" here, whereas GetUIDFromNet
		 * passes "0".
		 */
		private synchronized void saveData2DB() {
		 
			String luid = null;
			PersonalData personalData = PersonalDataUtils
					.getPersonalData(EditPersonalDataActivity.this);
			if(personalData != null){
				luid = personalData.luid;
			}
			int id_sex = more_radiogroup.getCheckedRadioButtonId();
			if (id_sex == Utils.getResId(EditPersonalDataActivity.this, "id",
					"sex_female")) {
				sex = "1";
			} else {
				sex = "0";
			}
			PersonalDataUtils.insertPersonalData(EditPersonalDataActivity.this,
					uid, mobile, "1",
					more_email.getText().toString(), sex, getBirthday(),
					more_address.getText().toString(), luid);
		}

		@Override
		protected void onPostExecute(String result) {
			
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			
			// Success needs a non-blank reply that Utils.parseXml turns into a map with a result
			// entry. Code 0 saves locally, sets RESULT_OK and closes the screen. Codes 116 and -1
			// show show_info with a suffix, and any other code shows nothing and leaves the screen
			// open.
			if (result != null && !result.trim().equals("")) {

				HashMap<String, String> map = Utils.parseXml(new ByteArrayInputStream(
						result.getBytes()));

				if (map != null && map.get("result") != null) {
					Log.i("update personaldata result " + map.get("result"));
					int resp_code = Integer.valueOf(map.get("result"));
					String show_info = map.get("show_info");
					if (resp_code == 0) {
						setToast("修改成功");
						
						saveData2DB();//保存到数据库
						
						setResult(Activity.RESULT_OK);
						finish();
						
					} else if (resp_code == 116) {
						setToast(show_info + "用户或密码错误");

					} else if (resp_code == -1) {
						setToast(show_info + "接口异常");

					}

				} else {
					setToast("网络异常请稍后再试");
				}

			} else {
				setToast("网络异常请稍后再试");
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			// The dialog is cancelable, and cancelling it calls cancel(true) on the task.
			// AsyncTask then skips onPostExecute, so nothing is saved or closed.
			dialog = ProgressDialog.show(EditPersonalDataActivity.this, "", "正在修改…", true, true);
			
			
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					
					cancel(true);
					
				}
			});
		}
		
		/**
		 * Removes the padding by parsing each part as an int, so Y-05-07 is stored as Y-5-7, the
		 * same format updateDisplay writes. An empty field gives an empty string.
		 */
		private String getBirthday() {

			String birthday = "";

			if (!TextUtils.isEmpty(more_birthday.getText())) {

				String birthdayStr = more_birthday.getText().toString();

				String[] tp = birthdayStr.split("-");

				birthday = Integer.parseInt(tp[0]) + "-"
						+ Integer.parseInt(tp[1]) + "-"
						+ Integer.parseInt(tp[2]);
			}
			return birthday;
		}


	}
}
