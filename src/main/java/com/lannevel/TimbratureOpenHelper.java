/*
 * Creates and versions the local SQLite database that holds one table of records, each with a
 * name, action, date, time, GPS, NFC, group, online flag and two custom columns. onCreate builds
 * the full current schema for a new install, and onUpgrade adds the two custom columns to
 * databases created at version 1.
 */
package com.lannevel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TimbratureOpenHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this number makes the framework call onUpgrade with the stored older version.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "BADGE_DB";
	private static final String TABLE_NAME = "timbrature";
	
	/**
	 * Every column except the autoincrement key is TEXT, including date, time and the online flag.
	 */
	private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME
			+ " (uid INTEGER primary key autoincrement, name TEXT, action TEXT"+
			", date TEXT, time TEXT, gps TEXT, nfc TEXT, group_name TEXT, online TEXT" +
			", custom_name TEXT, custom_field1 TEXT);";

	
	TimbratureOpenHelper (Context context){
		super(context, DATABASE_NAME, null,DATABASE_VERSION);
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 lacks the custom columns; onCreate already builds them for fresh
		// installs.
		if (oldVersion<2){
			// Each ALTER adds one column, so the two custom columns need two separate statements.
			String sql_cmd = "ALTER TABLE timbrature ADD COLUMN custom_name TEXT";
			db.execSQL(sql_cmd);
			sql_cmd = "ALTER TABLE timbrature ADD COLUMN custom_field1 TEXT";
			db.execSQL(sql_cmd);
		}
	}

}
