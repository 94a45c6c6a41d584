/*
 * Creates the app's SQLite file and hands out GeoPointDAO objects bound to its writable database.
 * The constructor is package-private, so DBHelperFactory makes the helpers.
 */
package com.telmerel.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

/**
 * The app's database: the geopoints recorded with each video.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "telmerel.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file, and a higher value makes
	 * the next open call onUpgrade.
	 */
	private static final int DB_VERSION = 1;

	DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the file does not exist yet. The table name comes from GeoPointDAO, so
		// both classes use the same one.
		db.execSQL("CREATE TABLE " + GeoPointDAO.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "latitude REAL, longitude REAL, altitude REAL, speed REAL, bearing REAL, accuracy REAL, "
				+ "timestamp INTEGER, time_zone TEXT, video_guid TEXT, orientation INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Opens the database; a failure to open comes as an SQLException. */
	public GeoPointDAO getGeoPointDAO() throws SQLException {
		try {
			// The unchecked Android exception becomes a checked one, so every caller has to handle
			// a failed open.
			return new GeoPointDAO(getWritableDatabase());
		} catch (android.database.SQLException e) {
			throw new SQLException(e);
		}
	}
}
