/*
 * Holds the call-log table name, its column names, and the database file name and version, plus
 * the create and select-all SQL built from them.
 */
package com.landario.mobile.database;

import android.provider.BaseColumns;

public class CLogDataBases implements BaseColumns {

	public static final String TABLENAME = "calllog_db_table";
	public static final String ID = "_id";
	public static final String TYPE = "type";
	public static final String TIME = "time";
	public static final String NAME = "name";
	public static final String DATABASE_NAME = "calllog.db";
	/**
	 * Raising this value makes CLogDBManager's helper drop and rebuild the table.
	 */
	public static final int DATABASE_VERSION = 2;

	public static final String CREATE = "create table " + TABLENAME + "(" +
			ID + " integer primary key autoincrement, " +
			TYPE + " integer, " +
			NAME + " text not null , " +
			TIME + " text not null" + ");";

	public static final String QUERYSELECTALL = String.format("SELECT * FROM %s;", TABLENAME);
}
