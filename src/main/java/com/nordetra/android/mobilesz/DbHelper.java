/*
 * Opens or creates the local SQLite database with one message table and inserts rows into it. A
 * version change drops the table and recreates it, so stored messages are lost on upgrade.
 */
package com.nordetra.android.mobilesz;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 推送消息的本地数据库
 */
public class DbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "mobilesz.db";
	private static final int DB_VERSION = 1;
	public static final String TABLE_MESSAGE = "message";

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is assigned by autoincrement; time, title and content are stored as text exactly as
		// given.
		db.execSQL("CREATE TABLE " + TABLE_MESSAGE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT, title TEXT, content TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
		onCreate(db);
	}

	/**
	 * Returns the new row id, or -1 when the insert fails.
	 */
	public long insert_message(String time, String title, String content) {
		ContentValues values = new ContentValues();
		values.put("time", time);
		values.put("title", title);
		values.put("content", content);
		return getWritableDatabase().insert(TABLE_MESSAGE, null, values);
	}
}
