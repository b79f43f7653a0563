/*
 * Routes a user to the login, personal or registration screen based on the locally stored personal
 * data. Each routing method first checks the first-run flag through UserInterface and seeds the
 * local record once. It then reads that record to decide whether the user counts as logged in.
 */
package com.obvirio.register;

import android.content.Context;
import android.text.TextUtils;

import com.obvirio.epaper.log.Log;
import com.obvirio.register.personaldata.PersonalData;
import com.obvirio.register.personaldata.PersonalDataUtils;

public class LoginUtils {
	/**
	 * 
	 * @Title: getUid
	 * @Description: 获取uid
	 * @param context
	 * @return
	 */
	public static String getUid(Context context) {
		// Returns null when no personal data has been stored yet.
		PersonalData data = PersonalDataUtils.getPersonalData(context);
		return data != null ? data.uid : null;
	}

	/**
	 * 
	 * @Title: go2LoginPage
	 * @Description: 跳转到登陆界面
	 * @param context
	 */
	public static void go2LoginPage(Context context) {
		if (!UserInterface.isFirst(context)) {
			UserInterface.insertUid2DB(context);
		}
		PersonalData data = PersonalDataUtils.getPersonalData(context);
		// Logged in needs both isOnline equal to "1" and a non-empty mobile; an online record
		// without a mobile still goes to the login screen.
		if (data != null && data.isOnline.equals("1")
				&& !TextUtils.isEmpty(data.mobile)) {
			UserInterface.go2PersonalActivity(context);
		} else {
			UserInterface.go2LoginActivity(context);
		}
	}

	/**
	 * 
	 * @Title: go2RegisterPage
	 * @Description: 跳转到注册界面
	 * @param context
	 */
	public static void go2RegisterPage(Context context) {
		if (!UserInterface.isFirst(context)) {
			UserInterface.insertUid2DB(context);
		}
		PersonalData data = PersonalDataUtils.getPersonalData(context);
		if (data != null && data.isOnline.equals("1")
				&& !TextUtils.isEmpty(data.mobile)) {
			// A logged-in user is offered logout instead of registration; with the null callback,
			// nothing is notified after logout.
			UserInterface.exitLogin(context, null);
		} else {
			UserInterface.go2RegisterActivity(context);
		}
	}

	public static void go2RegisterPage(Context context,
			LoginCallBackInterface back) {
		if (!UserInterface.isFirst(context)) {
			UserInterface.insertUid2DB(context);
		}
		PersonalData data = PersonalDataUtils.getPersonalData(context);
		if (data != null && data.isOnline.equals("1")
				&& !TextUtils.isEmpty(data.mobile)) {
			UserInterface.exitLogin(context, back);
		} else {
			UserInterface.go2RegisterActivity(context);
		}
	}

	/**
	 * 
	 * @Title: insertUid2DB
	 * @Description: 数据库插入uid
	 * @param context
	 * @return
	 */
	public static boolean insertUid2DB(Context context, String uid) {
		Log.e("uid insert DB success");
		// The result is whatever PersonalDataUtils reports for the insert.
		return PersonalDataUtils.insertPersonalData(context, uid);
	}
}
