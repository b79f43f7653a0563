/*
 * Shows the stored personal data of the signed-in user and starts editing, a password change or
 * logout. getData copies PersonalDataUtils values into String fields, turning null into "", and
 * initControl binds the views and shows those fields. An empty mobile is treated as not logged in:
 * the edit and password buttons then open LoginActivity with request codes 9998 or 1001, and
 * onActivityResult reloads and continues the chosen action. Logout overwrites the stored data and
 * returns RESULT_OK.
 */
package com.obvirio.register.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obvirio.epaper.util.Utils;
import com.obvirio.register.UserInterface;
import com.obvirio.register.personaldata.PersonalData;
import com.obvirio.register.personaldata.PersonalDataUtils;

import java.lang.reflect.Field;

public class PersonalActivity extends BaseActivity implements View.OnClickListener{

	private TextView accountText;
	private TextView uidText;
	private TextView mobileText;
	private TextView emailText;
	private TextView sexText;
	private TextView birthdayText;
	private TextView addressText;
	
	private Button modify_personal_data;
	private Button modify_password;
	private Button personal_exit;
	
	/**
	 * Never null after getData runs, which initControl relies on when it calls sex.equals.
	 */
	private String mobile;
	private String uid;
	private String sex;
	private String email;
	private String birthday;
	private String address;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getResId(this, "layout", "r_show_persondata"));
		getData();
		initControl();
	}
	
	/**
	 * Falls back to "" for every field when no record exists, so the screen shows blanks instead
	 * of failing.
	 */
	private void getData(){
		PersonalData personalData = PersonalDataUtils.getPersonalData(this);
		if(personalData != null){
			mobile = personalData.mobile == null ? "" : personalData.mobile;
			uid = personalData.uid == null ? "" : personalData.uid;
			email = personalData.email == null ? "" : personalData.email;
			sex = personalData.sex == null ? "" : personalData.sex;
			birthday = personalData.birthday == null ? "" : personalData.birthday;
			address = personalData.address == null ? "" : personalData.address;
		}else{
			mobile = "";
			uid = "";
			email = "";
			sex = "";
			birthday = "";
			address = "";
		}
	}
	
	/**
	 * Asks the user to confirm logout. Each handler writes the private mShowing field of the
	 * dialog's superclass through reflection, and any failure is only printed.
	 */
	private void showDialog()
	{
		AlertDialog dialog=new AlertDialog.Builder(PersonalActivity.this)
		.setTitle("注销登录")
		.setMessage("您确定要注销登录吗?")
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the back key writes the field, and returning false leaves the key event to
				// normal dialog handling.
				if(KeyEvent.KEYCODE_BACK == keyCode)
				{
					try {
						Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(dialog, true);
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
				return false;
			}
		})
		.setPositiveButton(Utils.getResId(PersonalActivity.this, "string", "btn_ok_txt"), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					// 将mShowing变量设为false
					field.set(dialog, false);
				} catch (Exception e) {
					e.printStackTrace();
				} 
				
				// Keeps luid from the current record, if any, and passes it in the first and last
				// positions; every other value written is "" or "0".
				PersonalData data = PersonalDataUtils.getPersonalData(PersonalActivity.this);
				String luid = data != null ? data.luid : null;
				PersonalDataUtils.insertPersonalData(PersonalActivity.this, luid, "", "0", "", "", "", "", luid);
				
				// The result is set before finishing so the caller gets RESULT_OK; the toast uses
				// the activity context and is shown after finish is requested.
				PersonalActivity.this.setResult(RESULT_OK);
				PersonalActivity.this.finish();
				
				Toast.makeText(PersonalActivity.this, "已成功退出登陆",Toast.LENGTH_LONG).show();
			}
		})
		.setNegativeButton(Utils.getResId(PersonalActivity.this, "string", "btn_cancel_txt"), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				try 
				{
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					// 将mShowing变量设为true
					field.set(dialog, true);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		})
		.create();
		dialog.show();
	}
	/**
	 * Also called again from onActivityResult after getData, which rebinds the views and rewrites
	 * every text with the reloaded values.
	 */
	@Override
	public void initControl(){
		accountText = (TextView) findViewById(Utils.getResId(PersonalActivity.this, "id", "show_personal_account"));//账号
		uidText = (TextView)findViewById(Utils.getResId(PersonalActivity.this, "id", "show_personal_id"));//UID
		mobileText = (TextView) findViewById(Utils.getResId(PersonalActivity.this, "id", "show_personal_mobile"));//手机号
		emailText = (TextView) findViewById(Utils.getResId(PersonalActivity.this, "id", "show_personal_email"));//邮箱
		sexText = (TextView) findViewById(Utils.getResId(PersonalActivity.this, "id", "show_personal_sex"));//性别
		birthdayText = (TextView) findViewById(Utils.getResId(PersonalActivity.this, "id", "show_personal_birthday"));//生日
		addressText = (TextView) findViewById(Utils.getResId(PersonalActivity.this, "id", "show_personal_address"));//住址
		
		
		modify_personal_data = (Button) findViewById(Utils.getResId(PersonalActivity.this, "id", "show_personal_modify_personal_data"));//修改资料按钮		
		modify_personal_data.setOnClickListener(this);
		
		modify_password = (Button) findViewById(Utils.getResId(PersonalActivity.this, "id", "show_personal_modify_password"));//修改密码按钮
		modify_password.setOnClickListener(this);
		
		personal_exit = (Button) findViewById(Utils.getResId(PersonalActivity.this, "id", "personal_exit"));//注销按钮
		personal_exit.setOnClickListener(this);
		
		// The account label and the mobile label both show the mobile number.
		accountText.setText(mobile);
		uidText.setText(uid);
		mobileText.setText(mobile);
		emailText.setText(email);
		// Codes other than "0" and "1", including "", leave the sex label blank.
		if(sex.equals("0")){
			sexText.setText("男");
		}else if(sex.equals("1")){
			sexText.setText("女");
		}else{
			sexText.setText("");
		}
		birthdayText.setText(birthday);
		addressText.setText(address);
	}

	/**
	 * Login started from this screen returns result code 9998. With request code 9998 it goes on
	 * to EditPersonalDataActivity, and with 1001 it goes on to the password change. Any other
	 * RESULT_OK, for example from the edit screen or the logout flow, only refreshes the display.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 9998 && resultCode == 9998){
			getData();
			initControl();
			Intent intent = new Intent(this, EditPersonalDataActivity.class);
			startActivityForResult(intent, 1000);
		}else if(requestCode == 1001 && resultCode == 9998){
			getData();
			initControl();
			UserInterface.gotoModifyPwd(PersonalActivity.this);
		}else if(resultCode == RESULT_OK){
			getData();
			initControl();
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(modify_personal_data.getId() == id){//个人资料修改按钮
			if(mobile != null && !mobile.equals("")){
				Intent intent = new Intent(this, EditPersonalDataActivity.class);
				startActivityForResult(intent, 1000);
			}else{
				setToast("请先登录");
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("frompersonal", true);
				// Request code 9998 makes onActivityResult open the editor after a successful
				// login.
				startActivityForResult(intent, 9998);
			}
		}else if(modify_password.getId() == id){//修改密码按钮
			if(mobile != null && !mobile.equals("")){
				UserInterface.gotoModifyPwd(PersonalActivity.this);
			}else{
				setToast("请先登录");
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("frompersonal", true);
				// Request code 1001 makes onActivityResult open the password change after login.
				startActivityForResult(intent, 1001);
			}
		}else if(id == personal_exit.getId()){//注销按钮
			showDialog();
		}
	}
}
