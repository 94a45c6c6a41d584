/*
 * Wraps the writable database that DBHelper opens. TABLE is package-visible so DBHelper's CREATE
 * statement uses the same name.
 */
package com.telmerel.app.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Access to the geopoints table.
 */
public class GeoPointDAO {

	static final String TABLE = "geopoints";
	private final SQLiteDatabase db;

	GeoPointDAO(SQLiteDatabase db) {
		this.db = db;
	}
}
