/*
 * Opens the app's SQLite database file and, when it is first created, builds the single
 * personaldata table, whose eight text columns mirror PersonalData. Callers get connections
 * through getReadableDatabase or getWritableDatabase.
 */
package com.obvirio.register.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{
	private static final String table_personal_data="personaldata";
	
	private static final String DB_NAME = "readtime.db";
	/**
	 * SQLiteOpenHelper receives this version; raising it makes the framework call onUpgrade on
	 * databases already on the device.
	 */
	private static final int VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}
	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column names must match PersonalDataColumns, because reads and inserts elsewhere name
		// them by those strings; the autoincrement id is used only by the provider's default
		// ordering.
		db.execSQL("CREATE TABLE IF NOT EXISTS ["+table_personal_data+"]([id] integer PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "[uid] varchar(12),"
				+ "[mobile] varchar(12),"
				+ "[isonline] varchar(6),"
				+ "[email] varchar(25),"
				+ "[sex] varchar(4),"
				+ "[birthday] varchar(10),"
				+ "[address] varchar(50),"
				+ "[luid] varchar(12))");
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The CREATE uses IF NOT EXISTS, so an upgrade creates the table only when it is absent
		// and leaves an existing table and its rows as they were.
		onCreate(db);
	}

}
