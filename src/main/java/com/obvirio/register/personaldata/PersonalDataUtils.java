/*
 * Reads and replaces the stored personal record directly through DBHelper, without going through
 * the provider. Each call builds its own helper, opens its own database and closes it before
 * returning. The methods are static synchronized, so on the class lock a read never overlaps a
 * delete-then-insert. Both insert overloads empty the table first, so at most one row exists, and
 * getPersonalData returns that row or null.
 */
package com.obvirio.register.personaldata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.obvirio.epaper.log.Log;
import com.obvirio.register.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class PersonalDataUtils implements PersonalDataConsts {

	private static final String TABLE_NAME = "personaldata";

	/**
	 * Returns the first row as a PersonalData. Returns null when the database can't be opened, the
	 * table is empty, or reading the cursor throws before the row is added.
	 */
	public static synchronized PersonalData  getPersonalData(Context context) {
		List<PersonalData> list = new ArrayList<PersonalData>();

		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		if (db != null) {
			Cursor c = null;
			try {
				c = db.query(TABLE_NAME, PersonalDataColumns.PERSONAL_DATA_PROJECTIONS, null, null, null, null, null);

				if (c != null) {
					// This is an if, not a loop, so only the first row is read, and the moveToNext
					// call has no effect on the result.
					if (c.moveToFirst()) {
						// getColumnIndex looks each column up by name, so the order of the
						// projection does not matter here.
						String uid = c.getString(c.getColumnIndex(PersonalDataColumns.UID));
						String mobile = c.getString(c.getColumnIndex(PersonalDataColumns.MOBILE));
						String isonline = c.getString(c.getColumnIndex(PersonalDataColumns.ISONLINE));
						String email = c.getString(c.getColumnIndex(PersonalDataColumns.EMAIL));
						String sex = c.getString(c.getColumnIndex(PersonalDataColumns.SEX));
						String birthday = c.getString(c.getColumnIndex(PersonalDataColumns.BIRTHDAY));
						String address = c.getString(c.getColumnIndex(PersonalDataColumns.ADDRESS));
						String luid = c.getString(c.getColumnIndex(PersonalDataColumns.LUID));
						PersonalData data = new PersonalData(uid, mobile, isonline, email, sex, birthday, address,luid);
						list.add(data);
						c.moveToNext();
					}
					c.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The database is closed on both return paths before the method returns.
			if (list.size()>0) {
				db.close();
				return list.get(0);
				
			}
		}
		if (db != null) {
			db.close();
		}
		return null;
	}

	public static Uri getPersonalDataUri() {
		return PERSONAL_DATA_URI;
	}

	/**
	 * Replaces the stored record with the given values. Returns true only when the new row was
	 * inserted, and false when the database couldn't be opened or insert returned -1. The old row
	 * is deleted even when the insert then fails.
	 */
	public static synchronized boolean insertPersonalData(Context context ,
			String uid,String mobile,String isonline,String email,String sex,String birthday,String address,String luid){
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		if(db!=null){
			// only one record is kept: clear the table before inserting
			int deleted=db.delete(TABLE_NAME, null, null);
			// Logs how many rows the delete removed; with the single-row rule this is 0 or 1.
			Log.e("<=============== before update data clean up DB  ==================>"+deleted);
			ContentValues values=new ContentValues();
			values.put(PersonalDataColumns.UID, uid);
			values.put(PersonalDataColumns.MOBILE, mobile);
			values.put(PersonalDataColumns.ISONLINE, isonline);
			values.put(PersonalDataColumns.EMAIL, email);
			values.put(PersonalDataColumns.SEX, sex);
			values.put(PersonalDataColumns.BIRTHDAY, birthday);
			values.put(PersonalDataColumns.ADDRESS, address);
			// A null or empty luid leaves the column out of the insert, so it is stored as NULL.
			if(!TextUtils.isEmpty(luid)){
			values.put(PersonalDataColumns.LUID, luid);
			}
			// insert returns the new row id, or -1 on failure.
			if(db.insert(TABLE_NAME, null, values)!=-1){
				Log.e("数据插入成功=======================================================");
				db.close();
				return true;
			}
		}
		if(db!=null){
			db.close();
		}
		return false;
	}
	/**
	 * Stores a record that holds only the id: uid is written to both uid and luid, and the other
	 * columns get empty strings instead of NULL, so a later getPersonalData sees non-null strings.
	 * It uses the same delete-then-insert order and return values as the longer overload.
	 */
	public static synchronized boolean insertPersonalData(Context context ,
			String uid){
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		if(db!=null){
			// only one record is kept: clear the table before inserting
			int deleted=db.delete(TABLE_NAME, null, null);
			Log.e("<=============== before update data clean up DB  ==================>"+deleted);
			ContentValues values=new ContentValues();
			values.put(PersonalDataColumns.UID, uid);
			values.put(PersonalDataColumns.MOBILE, "");
			values.put(PersonalDataColumns.ISONLINE, "");
			values.put(PersonalDataColumns.EMAIL, "");
			values.put(PersonalDataColumns.SEX, "");
			values.put(PersonalDataColumns.BIRTHDAY, "");
			values.put(PersonalDataColumns.ADDRESS, "");
			values.put(PersonalDataColumns.LUID, uid);
			if(db.insert(TABLE_NAME, null, values)!=-1){
				Log.e("数据插入成功=======================================================");
				db.close();
				return true;
			}
		}
		if(db!=null){
			db.close();
		}
		return false;
	}
}
