/*
 * Stores beacon rows in a version-1 SQLite table. Callers must call open before any query or write
 * and close afterwards, since db stays null until open runs. Writes are upserts keyed on _id.
 * disableAllBeacons clears the enabled flag without deleting rows, so rows that are not re-added
 * stay in the table as disabled, which is what ChainTest expects.
 */
package com.tallanix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The beacons of the app JSON, kept in SQLite with the id as _id.
 */
public class DBBeaconsAdapter {

	private static final String TABLE = "beacons";
	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public DBBeaconsAdapter(Context context) {
		helper = new SQLiteOpenHelper(context, "beacons.db", null, 1) {
			public void onCreate(SQLiteDatabase db) {
				// The column order here fixes the cursor indexes: 0 _id, 1 enabled, 2 uuid, 3
				// major, 4 minor, up to 10 timeout. ChainTest reads the columns by these
				// positions.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER,"
						+ " longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
			}

			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		// Closing the helper also closes db, so open must run again before any further use.
		helper.close();
	}

	public void disableAllBeacons() {
		ContentValues values = new ContentValues();
		// Booleans are stored as the integers 0 and 1, so enabled reads back as 0 after this
		// update.
		values.put("enabled", false);
		db.update(TABLE, values, null, null);
	}

	public Cursor getAllBeacons() {
		return db.query(TABLE, null, null, null, null, null, null);
	}

	/**
	 * A row with the same id is replaced, so this also serves updateBeacon.
	 */
	public void addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirectUrl);
		values.put("distance", distance);
		values.put("timeout", timeout);
		db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		addBeacon(id, enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
	}
}
