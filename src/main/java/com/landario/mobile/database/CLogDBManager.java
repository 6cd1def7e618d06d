/*
 * Keeps one shared SQLite connection to the call-log table defined in CLogDataBases, with insert,
 * delete by time, delete all and select all. Callers get it through getInst() and must call open()
 * first, because mWriteDB is only assigned there. close() releases both the database and its
 * helper.
 */
package com.landario.mobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CLogDBManager {

	private static CLogDBManager manager = null;

	/**
	 * The instance is created on the first call, and later calls return that same instance, so
	 * every caller shares its open state.
	 */
	public static CLogDBManager getInst() {
		if (manager == null) {
			manager = new CLogDBManager();
		}
		return manager;
	}

	private DataBaseHelper mDBHelper;

	private boolean isOpened = false;

	private SQLiteDatabase mWriteDB;

	/**
	 * While isOpened is true, repeat calls do nothing, so the helper keeps the first Context
	 * passed in until close() runs.
	 */
	public void open(Context context) throws SQLException {

		if (isOpened == false) {
			mDBHelper = new DataBaseHelper(context, CLogDataBases.DATABASE_NAME, null, CLogDataBases.DATABASE_VERSION);
			mWriteDB = mDBHelper.getWritableDatabase();
			isOpened = true;
		}
	}

	public void close() {
		if (mWriteDB.isOpen())
			mWriteDB.close();
		mDBHelper.close();
		// Resetting the flag lets a later open() build a new helper and connection.
		isOpened = false;
	}

	public void insertColumn(int type, String name, String time) {

		ContentValues values = new ContentValues();
		values.put(CLogDataBases.TYPE, type);
		values.put(CLogDataBases.NAME, name);
		values.put(CLogDataBases.TIME, time);

		// The _id column autoincrements, so each call adds a row; the row id that insert returns
		// is not used here.
		mWriteDB.insert(CLogDataBases.TABLENAME, null, values);
	}

	/**
	 * Every row whose time text equals the argument is removed, so entries that share a time are
	 * deleted together.
	 */
	public void deleteColumn(String time) {
		String where = "time=?";
		String[] whereArgs = { time };
		mWriteDB.delete(CLogDataBases.TABLENAME, where, whereArgs);
	}

	public void deleteAll() {
		mWriteDB.delete(CLogDataBases.TABLENAME, null, null);
	}

	public Cursor getAllColumns() {
		// The caller owns the returned Cursor and must close it.
		return mWriteDB.rawQuery(CLogDataBases.QUERYSELECTALL, null);
	}

	private class DataBaseHelper extends SQLiteOpenHelper {

		public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * 테이블이 없을 때 Delegate
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CLogDataBases.CREATE);
		}

		/**
		 * 버전 수 변경 시 테이블을 곧이곧대로 삭제하고 다시 만듬 ex) DROP문 후 재사용
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table with all stored entries and recreates it empty.
			db.execSQL("DROP TABLE IF EXISTS " + CLogDataBases.TABLENAME);
			onCreate(db);
		}
	}

}
