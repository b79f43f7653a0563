/*
 * Lets a user reset a password using a mobile number and an SMS verification code. A click on the
 * code button validates the number and runs ChpwVerifyAsync; a zero result code starts TimeCount,
 * which locks that button for 60 seconds. A click on the change button passes checkSubmit and runs
 * ChangePswAsync, which on success hands the mobile and new password back to the caller and
 * finishes. Both tasks read settings from mConfigureManager, show a cancelable progress dialog and
 * parse an XML reply for its result code.
 */
package com.obvirio.register.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class ModifyPswActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Source of the version and scode, from and pcode values sent with both requests; it is built
	 * in onCreate before any click can use it.
	 */
	ConfigureManager mConfigureManager=null;
	private Button btn_vertical;
	private Button btn_chpw;
	private Button btn_cancel;
	private EditText chpw_psw;
	private EditText chpw_confirm;
	private EditText chpw_mobile;
	private EditText chpw_vertical;
	
    /**
     * Created anew on every successful code request; nothing here cancels an older timer.
     */
    private TimeCount time;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mConfigureManager=new ConfigureManager(this);
		setContentView(Utils.getResId(this, "layout", "r_changepsw"));
		
		initControl();
	}
/**
 * 每次重新设置密码时，清空密码编辑框
 */
	private void resetPsw(){
		chpw_psw.setText("");
		chpw_confirm.setText("");
	}
	
	/**
	 * Checks the fields in a fixed order and stops at the first failure, showing a toast and
	 * returning false. The order is: mobile of exactly 11 characters, a non-empty code, a password
	 * accepted by Utils.checkPwd, then the confirmation. For example, a 10-digit mobile reports
	 * only the phone error even when the other fields are also empty.
	 */
	boolean checkSubmit(){
		if(chpw_mobile.getText().toString().trim().length()!=11)
		{
			setToast("手机格式不正确");
		}
		else if(chpw_vertical.getText().toString().trim().length()==0)
		{
			setToast("请输入验证码");
		}
		else if(!Utils.checkPwd(chpw_psw.getText().toString().trim()))
		{
			setToast("密码格式有误,请输入4~16位字母或数字");
		}
		else if(!chpw_psw.getText().toString().trim().equalsIgnoreCase(chpw_confirm.getText().toString().trim()))
		{
			setToast("两次输入密码不一致");
		}
		else
		{
			return true;
		}
		return false;
	}
	/**
	 * Resolves view ids by name through Utils.getResId and registers this activity as the click
	 * listener for all three buttons, so onClick must tell them apart by id.
	 */
	@Override
	public void initControl(){
		chpw_mobile=(EditText)findViewById(Utils.getResId(this, "id", "chpw_mobile"));//手机号
		chpw_vertical=(EditText)findViewById(Utils.getResId(this, "id", "chpw_vertical"));//验证码
		btn_vertical=(Button) findViewById(Utils.getResId(this, "id", "btn_vertical"));//获取验证码按钮
		btn_vertical.setOnClickListener(this);
		
		chpw_psw=(EditText) findViewById(Utils.getResId(this, "id", "chpw_psw"));//新密码
		chpw_confirm=(EditText)findViewById(Utils.getResId(this, "id", "chpw_confirm"));//确认密码
		btn_chpw=(Button)findViewById(Utils.getResId(this, "id", "btn_chpw"));//修改按钮
		btn_chpw.setOnClickListener(this);
		
		btn_cancel=(Button) findViewById(Utils.getResId(this, "id", "btn_cancel"));//取消按钮
		btn_cancel.setOnClickListener(this);
	}
	/**
	 * Any click that is neither the code button nor the change button, which in practice is the
	 * cancel button, closes the activity.
	 */
	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==btn_vertical.getId()){//获取验证码
			
			if(chpw_mobile.getText()==null){
				setToast("请输入您的手机号");
			}
			if (chpw_mobile.getText().toString().trim().length() != 11) {
				setToast("手机格式不正确");
			} else if (!Utils.isMobileNum(chpw_mobile.getText().toString().trim())) {
				setToast("手机格式不正确");
			} else if(!Utils.isNetAvailable(ModifyPswActivity.this)){
				openNetErrDialog();
			}else{
				//手机号码结果正确时调用接口
				String[] strArgs = { mConfigureManager.getVersion(), Utils.getDeviceId(this), Utils.getNetType(this),
						mConfigureManager.getScode(), mConfigureManager.getFrom(), mConfigureManager.getPcode(), Utils.encryptMode(chpw_mobile.getText().toString().trim(), "CHANGEME") };
				// The array order must match the params indexes read in
				// ChpwVerifyAsync.doInBackground; the mobile is sent in the form returned by
				// Utils.encryptMode.
				new ChpwVerifyAsync().execute(strArgs);
			}
			
		}else if(id==btn_chpw.getId()){//修改密码
			// Nothing is sent unless every field check passes and a network is available.
			if(checkSubmit()){
				if(Utils.isNetAvailable(this)){
					String npw = chpw_psw.getText().toString();
					String mbe = chpw_mobile.getText().toString();
					
					// The new password is sent only as the Utils.getMD5Str value, under the npw
					// parameter.
					String newpw = Utils.getMD5Str(npw);
					String verify = chpw_vertical.getText().toString().trim();
					String[] strArgs = { mConfigureManager.getVersion(), Utils.getDeviceId(this), Utils.getNetType(this),
							mConfigureManager.getScode(), mConfigureManager.getFrom(), mConfigureManager.getPcode(), mbe, newpw,verify};
					// Nine values, whose order matches params[0] to params[8] in ChangePswAsync.
					new ChangePswAsync().execute(strArgs);
				}else {
					openNetErrDialog();
				}
			}
		}else{
			this.finish();
		}
	}
	/**
     * 发送验证码
     */
	class ChpwVerifyAsync extends AsyncTask<String, Void, String>{
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute.
		 */
		ProgressDialog dialog;
		/**
		 * Maps the seven arguments to query parameters and performs a GET request. It returns the
		 * body as text, or "" when no stream comes back or a ConnectionException is caught, and
		 * onPostExecute treats "" as a network error.
		 */
		@Override
		protected String doInBackground(String... params) {
			HashMap<String,String> strData=new HashMap<String, String>();
			
			strData.put("ver", params[0]);
			strData.put("did",params[1]);
			strData.put("ct", params[2]);
			strData.put("scode", params[3]);
			strData.put("from", params[4]);
			strData.put("pcode", params[5]);
			strData.put("mbe", params[6]);
			
			String url =null;
			NetConnection conn=new NetConnection(ModifyPswActivity.this);
			url=Utils.getURL("http://account.example/accountif/account/gvc.do", strData);
			String result="";
			try {
				InputStream in=conn.requestGetInputStream(url);
				if(in!=null)
				{
					result=Utils.getString(in);
				}
				else
				{
					setToast("网络异常");
				}
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			Log.d("==========modifyPswActivity verify result = "+result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if(result!=null && !result.trim().equals(""))
			{
				HashMap<String,String> items=Utils.parseXml(new ByteArrayInputStream(result.getBytes()));
				if(items!=null && items.size()>0)
				{
//					<epaper><result>101</result></epaper>
					String strResult=items.get("result");
					if(strResult!=null)
					{
						// Only codes 0, 113 and -1 give feedback; any other numeric code shows
						// nothing.
						switch(Integer.parseInt(strResult))
						{
						case 0:
							setToast("短信已发送");
							// Counts down 60000 ms in 1000 ms steps, so the button stays disabled
							// for about a minute.
							time=new TimeCount(60000, 1000);
							time.start();
							break;
						case 113:
							setToast("发送过于频繁,请休息一下~");
							break;
						case -1:
							setToast("接口异常，短信发送失败");
							break;
						}
					}
				} else {
					setToast("网络异常");
				}
			}
			else
			{
				setToast("网络异常");
			}
		}

		/**
		 * Dismisses any dialog still showing before creating a new one.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// The final true makes the dialog cancelable, and the listener below cancels the task
			// with interruption. AsyncTask then skips onPostExecute, so no toast or countdown
			// follows.
			dialog = ProgressDialog.show(ModifyPswActivity.this, "", "正在获取验证码…", true, true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					ChpwVerifyAsync.this.cancel(true);
				}
			});
		}
	}

	/**
     * 提交服务
     */
	class ChangePswAsync extends AsyncTask<String, Void, String>{
		ProgressDialog dialog;
		/**
		 * Builds the same request as ChpwVerifyAsync plus the hashed password and the verification
		 * code, with the same "" result on failure.
		 */
		@Override
		protected String doInBackground(String... params) {
			HashMap<String,String> strData=new HashMap<String, String>();
			
			strData.put("ver", params[0]);
			strData.put("did",params[1]);
			strData.put("ct", params[2]);
			strData.put("scode", params[3]);
			strData.put("from", params[4]);
			strData.put("pcode", params[5]);
			strData.put("mbe", params[6]);
			strData.put("npw", params[7]);
			strData.put("verify", params[8]);
			
			String url =null;
			NetConnection conn=new NetConnection(ModifyPswActivity.this);
			url=Utils.getURL("http://account.example/accountif/account/pf.do", strData);
			String result="";
			try {
				InputStream in=conn.requestGetInputStream(url);
				if(in!=null)
				{
					result=Utils.getString(in);
				}
				else
				{
					setToast("网络异常");
				}
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			Log.e("forget password result = "+result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if(result!=null && !result.trim().equals(""))
			{
				HashMap<String,String> items=Utils.parseXml(new ByteArrayInputStream(result.getBytes()));
				if(items!=null && items.size()>0)
				{
					String resultCode=items.get("result");
					// The code is compared as a string, so a missing result tag simply matches no
					// branch and shows nothing.
					if("0".equals(resultCode))
					{
						// Stores the trimmed mobile first, because the extra below is read back
						// from preferences rather than from the field.
						Utils.saveData2Preferences(ModifyPswActivity.this, "mobile",chpw_mobile.getText().toString().trim());
						setToast("密码修改成功，请牢记新密码！");
						setToast("请登录");
						
						Intent intent = new Intent();
						intent.putExtra("mobile", Utils.getDataFromPreferences(ModifyPswActivity.this, "mobile"));
						// The caller receives the password as typed, trimmed, not the hashed form
						// that was sent.
						intent.putExtra("psw", chpw_psw.getText().toString().trim());
						ModifyPswActivity.this.setResult(RESULT_OK, intent);
						
						ModifyPswActivity.this.finish();
					}else if("112".equals(resultCode)){
						setToast("校验码错误");
					}else if("115".equals(resultCode)){
						setToast("您输入的用户名有误");
						// After codes 115 and -1 both password fields are cleared, but after 112
						// they are kept so only the code needs retyping.
						resetPsw();
					}else if("-1".equals(resultCode)){
						setToast("接口异常");
						resetPsw();
					}
				} else {
					setToast("网络异常");
				}
			}
			else
			{
				setToast("网络异常");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// Same cancel behavior as the code request dialog.
			dialog = ProgressDialog.show(ModifyPswActivity.this, "", "正在修改密码…", true, true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					ChangePswAsync.this.cancel(true);
				}
			});
		}
	}
	
	/**
	 * Drives the code button while the one-minute wait runs: each tick disables it and shows the
	 * seconds left, and onFinish restores its label, size and state.
	 */
	class TimeCount extends CountDownTimer {     
        public TimeCount(long millisInFuture, long countDownInterval) {     
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔     
        }     
        @Override     
        public void onFinish() {//计时完毕时触发    
        	btn_vertical.setText("获取验证码");
        	btn_vertical.setClickable(true);
        	btn_vertical.setEnabled(true);
        	btn_vertical.setTextSize(13);
        }     
        @Override     
        public void onTick(long millisUntilFinished){//计时过程显示     
        	btn_vertical.setEnabled(false);
        	btn_vertical.setClickable(false);
        	// Integer division drops the fraction, so 59500 ms left shows 59 seconds.
        	btn_vertical.setText("再次获取验证码需"+millisUntilFinished /1000+"秒");
        	btn_vertical.setTextSize(9);
        }
    }
	
}
