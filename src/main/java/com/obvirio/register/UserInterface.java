/*
 * Builds the account dialogs and screen launches used by LoginUtils: a change-password dialog, a
 * logout confirmation, a network error notice, and the one-time seeding of a blank local record.
 * The password dialog keeps its three input fields in static fields so that checkModify and the OK
 * handler can read them, which means checkModify depends on showDialog having run first. Every
 * dialog sets the dialog's private mShowing field by reflection to control whether a button click
 * closes it. The isfirst flag in default shared preferences links isFirst with insertUid2DB.
 */
package com.obvirio.register;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.util.Utils;
import com.obvirio.register.activity.LoginActivity;
import com.obvirio.register.activity.ModifyAsyn;
import com.obvirio.register.activity.PersonalActivity;
import com.obvirio.register.activity.RegisterActivity;
import com.obvirio.register.personaldata.PersonalData;
import com.obvirio.register.personaldata.PersonalDataUtils;

import java.lang.reflect.Field;

public class UserInterface {
	/**
	 * Set on every showDialog call; these hold the fields of the most recently shown password
	 * dialog.
	 */
	static EditText old_pwd;
	static EditText new_pwd;
	private static EditText new_pwd_confirm;

	private static void showDialog(final Context context) {
		LayoutInflater factory = LayoutInflater.from(context);
		View view = factory.inflate(
				Utils.getResId(context, "layout", "r_modify_pwd"), null);
		old_pwd = (EditText) view.findViewById(Utils.getResId(context, "id",
				"modify_old_pwd"));
		new_pwd = (EditText) view.findViewById(Utils.getResId(context, "id",
				"modify_new_pwd"));
		new_pwd_confirm = (EditText) view.findViewById(Utils.getResId(context,
				"id", "modify_pwd_confirm"));
		new AlertDialog.Builder(context)
				.setTitle("修改密码")
				.setView(view)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// The OK handler may leave mShowing false after a failed check, so back
						// sets it to true before the key is passed on, letting the dialog close;
						// returning false keeps the default back handling.
						if (KeyEvent.KEYCODE_BACK == keyCode) {
							try {
								// The field is looked up on the superclass of the dialog's runtime
								// class; any reflection failure is only printed, and handling
								// carries on.
								Field field = dialog.getClass().getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								// 将mShowing变量设为true，使对话框可以关闭
								field.set(dialog, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return false;
					}
				})
				.setPositiveButton(
						Utils.getResId(context, "string", "btn_ok_txt"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Set before validation, so on a failed check or a missing
									// network the dialog stays open for the user to correct the
									// input.
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									// 将mShowing变量设为false，阻止对话框关闭
									field.set(dialog, false);
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (checkModify(context)) {
									// Both values are trimmed, matching the checks in checkModify.
									String oldPwd = old_pwd.getText()
											.toString().trim();
									String newPwd = new_pwd.getText()
											.toString().trim();
									if (Utils.isNetAvailable(context)) {
										ConfigureManager cm = new ConfigureManager(
												context);
										String version = cm.getVersion();
										// The uid sent here is the device id, not the stored login
										// uid.
										String uid = Utils
												.getDeviceId(context);
										String type = Utils
												.getNetType(context);
										String scode = cm.getScode();
										String from = cm.getFrom();
										String pcode = cm.getPcode();
										// 旧密码MD5加密
										String opwdS = Utils.getMD5Str(oldPwd);
										// 新密码MD5加密
										String pwdS = Utils.getMD5Str(newPwd);
										// The array order is the order handed to ModifyAsyn; the
										// request runs asynchronously, so the dialog is allowed to
										// close before any result arrives.
										String[] params = { version, uid, type,
												scode, from, pcode, opwdS,
												pwdS };
										new ModifyAsyn(context).execute(params);
										try {
											Field field = dialog.getClass()
													.getSuperclass()
													.getDeclaredField(
															"mShowing");
											field.setAccessible(true);
											// 将mShowing变量设为true，使对话框可以关闭
											field.set(dialog, true);
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else // 网络错误，弹出提示
									{
										// mShowing stays false here, so the password dialog
										// remains open behind the error notice.
										openNetErrDialog(context);
									}
								}
							}
						})
				.setNegativeButton(
						Utils.getResId(context, "string", "btn_cancel_txt"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Cancel sets mShowing back to true in case an earlier OK click
								// left it false.
								try {
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									// 将mShowing变量设为true，使对话框可以关闭
									field.set(dialog, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).create().show();
	}

	/**
	 * 
	 * @Title: checkModify
	 * @Description: 修改密码时信息验证
	 * @param context
	 * @return
	 */
	static boolean checkModify(Context context) {
		// Checks run in this order and stop at the first failure with a toast. All inputs are
		// trimmed first, so "abcd " and "abcd" match, and an old password of only spaces counts as
		// empty.
		if (old_pwd.getText().toString().trim().length() == 0) {
			setToast(context, "请输入旧密码");
			return false;
		}
		// 检查密码的合法性
		if (!Utils.checkPwd(new_pwd.getText().toString().trim())) {
			setToast(context, "密码格式有误,请输入4~16位数字或字母");
			return false;
		}
		if (!new_pwd.getText().toString().trim()
				.equals(new_pwd_confirm.getText().toString().trim())) {
			setToast(context, "两次输入密码不一致");
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @Title: gotoModifyPwd
	 * @Description: 修改密码页
	 * @param context
	 */
	public static void gotoModifyPwd(Context context) {
		showDialog(context);
	}

	private static void setToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Only shows the confirmation; nothing is changed until the user presses OK.
	 */
	public static void exitLogin(final Context context,
			final LoginCallBackInterface back) {
		showExitDialog(context, back);
	}

	private static void showExitDialog(final Context context,
			final LoginCallBackInterface back) {
		new AlertDialog.Builder(context)
				.setTitle("注销登录")
				.setMessage("您确定要注销登录吗?")
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (KeyEvent.KEYCODE_BACK == keyCode) {
							try {
								Field field = dialog.getClass().getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								// 将mShowing变量设为true，使对话框可以关闭
								field.set(dialog, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return false;
					}
				})
				.setPositiveButton(
						Utils.getResId(context, "string", "btn_ok_txt"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								PersonalData data = PersonalDataUtils
										.getPersonalData(context);
								// With no stored record, id is null and the reset record is
								// written with null in both id positions.
								String id = data != null ? data.luid : null;
								// Overwrites the stored record with the same blank template that
								// insertUid2DB writes, but keyed by the stored luid instead of the
								// preference uid.
								PersonalDataUtils.insertPersonalData(context,
										id, "", "0", "", "", "", "", id);
								try {
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									// 将mShowing变量设为true，使对话框可以关闭
									field.set(dialog, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The callback runs after the record has been reset, so a listener
								// reading personal data sees the reset record.
								if (back != null) {
									back.Logout();
								}
								Toast.makeText(context, "已成功退出登陆",
										Toast.LENGTH_LONG).show();
							}
						})
				.setNegativeButton(
						Utils.getResId(context, "string", "btn_cancel_txt"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									// 将mShowing变量设为true，使对话框可以关闭
									field.set(dialog, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).create().show();
	}

	/**
	 * 
	 * @Title: go2RegisterActivity
	 * @Description: 跳转到注册页面
	 * @param context
	 */
	public static void go2RegisterActivity(Context context) {
		Intent intent = new Intent(context, RegisterActivity.class);
		context.startActivity(intent);
	}

	/**
	 * 
	 * @Title: go2LoginActivity
	 * @Description: 跳转到登陆界面
	 * @param context
	 */
	public static void go2LoginActivity(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
	}

	public static void go2PersonalActivity(Context context) {
		Intent intent = new Intent(context, PersonalActivity.class);
		context.startActivity(intent);
	}

	public static boolean isFirst(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// Defaults to false, so a device that never ran insertUid2DB reports false, and LoginUtils
		// then runs the seed insert.
		return settings.getBoolean("isfirst", false);
	}

	static void openNetErrDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The OK listener is empty; this dialog only informs the user.
		builder.setTitle("提示").setMessage("联网失败，请检查您的联网设置！")
				.setPositiveButton(Utils.getResId(context, "string", "btn_ok_txt"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}

	public static void insertUid2DB(Context context) {
		// Seeds a blank record keyed by the uid kept in preferences, then sets isfirst so that
		// LoginUtils skips this on later calls; commit writes the preference synchronously.
		String uid = Utils.getDataFromPreferences(context, "uid");
		PersonalDataUtils.insertPersonalData(context, uid, "", "0", "", "", "",
				"", uid);
		SharedPreferences.Editor prefs = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		prefs.putBoolean("isfirst", true);
		prefs.commit();
	}
}
