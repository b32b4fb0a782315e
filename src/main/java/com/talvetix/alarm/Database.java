/*
 * Alarm settings are stored as text name/value rows in one SQLite table, with the name as the
 * primary key. A caller constructs a Database with a Context and must call open before any fetch,
 * create or update, then close afterwards. The helper creates the table the first time the file is
 * opened, and it does nothing on upgrade. fetchSetting reports a missing name by throwing, not by
 * returning null.
 */
package com.talvetix.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Alarm settings kept as name/value rows in a small SQLite table.
 */
public class Database {

	static final String DATABASE_NAME = "alarm";
	static final int DATABASE_VERSION = 1;
	static final String TABLE = "settings";
	static final String KEY_NAME = "name";
	static final String KEY_VALUE = "value";

	private final Context context;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Because the name is the primary key, each setting name can appear in at most one
			// row.
			db.execSQL("create table " + TABLE + " (" + KEY_NAME + " text primary key, " + KEY_VALUE + " text not null)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public Database(Context context) {
		this.context = context;
	}

	public Database open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Throws SQLException when no setting has this name.
	 */
	public String fetchSetting(String name) throws SQLException {
		// The name is passed as a bound argument, so it is matched exactly. Given the primary key,
		// the cursor holds zero or one row.
		Cursor c = db.query(TABLE, new String[] {KEY_VALUE}, KEY_NAME + "=?", new String[] {name}, null, null, null);
		try {
			if (!c.moveToFirst()) {
				throw new SQLException("No setting " + name);
			}
			return c.getString(0);
		} finally {
			// The cursor is closed in finally, so it is closed both on a normal return and when
			// the missing-setting exception is thrown.
			c.close();
		}
	}

	public void createSetting(String name, String value) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		values.put(KEY_VALUE, value);
		// Inserting a name that already exists breaks the primary key. SQLiteDatabase.insert
		// reports that by returning -1 instead of throwing, so the old value stays.
		db.insert(TABLE, null, values);
	}

	public void updateSetting(String name, String value) {
		ContentValues values = new ContentValues();
		values.put(KEY_VALUE, value);
		// Only an existing row is changed. An unknown name matches nothing, so no row is added and
		// nothing is reported.
		db.update(TABLE, values, KEY_NAME + "=?", new String[] {name});
	}
}
