/*
 * Shared base for the account screens. It holds the endpoint constants that subclasses pass to the
 * network helpers, a reused toast, and an alert for network failure. Subclasses must implement
 * initControl, which the subclass shown here calls from its own onCreate after setting its layout.
 */
package com.obvirio.register.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.obvirio.epaper.util.Utils;

public abstract class BaseActivity extends Activity {

	/**
	 * Created on the first setToast call and reused afterwards, so repeated messages replace the
	 * text of one toast instead of stacking new ones.
	 */
	private Toast toast;

	public static final String REGISTER_URL = "http://api.example/accountif/account/reg.do";
	public static final String LOGIN_URL = "http://api.example/accountif/account/login.do";

	public static final String VERIFY_URL = "http://api.example/accountif/account/gvc.do";
	public static final String MODIFY_PWD_URL = "http://api.example/accountif/account/pf.do";
	public static final String CHANGE_PERSON_DATA_URL = "http://api.example/accountif/account/mi.do";
	public static final String UPDATE_DATA_URL = "http://api.example/accountif/account/ucd.do";
	public static final String GETUID ="http://api.example/accountif/account/gid.do";

	public static final int DIALOG_EXIT = 0;
	public static final int DIALOG_MODIFY_PWD = 2;
	public ProgressDialog dialog ;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	}
	
	/**
	 * Shows a modal alert with a fixed title and message. The OK label is looked up by resource
	 * name at runtime, and its listener does nothing, so pressing it only dismisses the dialog.
	 */
	public void openNetErrDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示")
		.setMessage("联网失败，请检查您的联网设置！")
		.setPositiveButton(Utils.getResId(this, "string", "btn_ok_txt"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});
		builder.create().show();
	}

	public String getDeviceId_2() {
		return Utils.getDeviceId(this);
	}
	
	public abstract void initControl();

	public void setToast(String text) {
		if (toast != null) {
			toast.setText(text);
		} else {
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		}
		toast.show();
	}

}
