/*
 * Stores and loads Authorization records in a local SQLite table, mapping each field to a column.
 * A caller constructs the adapter with a Context, calls open(), then uses the insert, update,
 * delete and fetch methods, and calls close() when finished. Writes go through
 * authorizationToContentValues, and reads share one SELECT with readAuthorizationFromCursor. The
 * nested helper creates the table, or adds the profile columns to a version-1 database.
 */
package com.bribero.mountie.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bribero.core.text.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MountieDbAdapter {

	private static final String TAG = "MountieDbAdapter";

	private static final String DATABASE_NAME = "com.bribero.mountie";
	private static final int DATABASE_VERSION = 2;

	/**
	 * Null until open() runs, and every data method uses it, so calling one before open() throws a
	 * NullPointerException.
	 */
	private SQLiteDatabase db;

	private final Context context;
	private DatabaseHelper dbHelper;

	public MountieDbAdapter(Context context) {
		this.context = context;
	}

	/**
	 * getWritableDatabase creates the table on first use, or runs onUpgrade when the stored
	 * version is below DATABASE_VERSION. Returning this lets the call be chained onto the
	 * constructor.
	 */
	public MountieDbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * db keeps its reference after this, so open() must be called again before any further use.
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * db.insert returns the new row id, or -1 on failure, and that value is written back into auth
	 * as well as returned.
	 */
	public long insertAuthorization(Authorization auth) {
		ContentValues initialValues = authorizationToContentValues(auth);
		long authorizationID = db.insert("Authorizations", null, initialValues);
		auth.setAuthorizationID(authorizationID);
		return authorizationID;
	}

	/**
	 * Finds the row by the id stored on auth and returns true only when at least one row changed,
	 * so an id with no row gives false.
	 */
	public boolean updateAuthorization(Authorization auth) {
		ContentValues args = authorizationToContentValues(auth);
		return (db.update("Authorizations", args,
				"_id = " + auth.getAuthorizationID(), null) > 0);
	}

	public void deleteAuthorization(long authorizationID) {
		String sql = "DELETE FROM Authorizations WHERE _id = "
				+ authorizationID;
		db.execSQL(sql);
	}

	/**
	 * Returns the SQL to select columns from the Authorizations table.
	 * 
	 * @return A SQL String for selecting columns.
	 */
	private String getAuthorizationSelectFrom() {
		// The alias AuthorizationID is the name readAuthorizationFromCursor looks up. The trailing
		// space lets callers append a WHERE clause directly.
		return "SELECT _id AS AuthorizationID,   Host,   AccessToken,   "
				+ "UserName,   FirstName,   LastName,   Location,   "
				+ "Email FROM Authorizations ";
	}

	/**
	 * Returns the first matching row, or null when none matches. Host is not unique in the schema,
	 * so with duplicates the row chosen is whichever SQLite returns first.
	 */
	public Authorization fetchAuthorizationByHost(String host) {
		String sql = getAuthorizationSelectFrom() + "WHERE Host = "
				+ StringUtil.EncodeSqlString(host) + " ";

		Authorization auth = null;
		Cursor c = db.rawQuery(sql, null);

		if (c != null) {
			try {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					auth = readAuthorizationFromCursor(c);
				}
			} finally {
				c.close();
			}
		}

		return auth;
	}

	/**
	 * Returns every row sorted by Host, or an empty list for an empty table.
	 */
	public List<Authorization> fetchAuthorizations() {
		List<Authorization> authorizations = new ArrayList<Authorization>();
		String sql = getAuthorizationSelectFrom() + "WHERE 1=1 ";
		sql += "ORDER BY Host";
		Cursor c = db.rawQuery(sql, null);

		if (c != null) {
			try {
				c.moveToFirst();

				while (!c.isAfterLast()) {
					Authorization auth = readAuthorizationFromCursor(c);
					authorizations.add(auth);
					c.moveToNext();
				}
			} finally {
				c.close();
			}
		}

		return authorizations;
	}

	private ContentValues authorizationToContentValues(Authorization a) {
		ContentValues values = new ContentValues();

		values.put("Host", a.getHost());
		values.put("AccessToken", a.getAccessToken());
		values.put("UserName", a.getUserName());
		values.put("FirstName", a.getFirstName());
		values.put("LastName", a.getLastName());
		values.put("Location", a.getLocation());
		values.put("Email", a.getEmail());

		return values;
	}

	/**
	 * Reads the current row by column name, so it depends on the aliases and columns selected in
	 * getAuthorizationSelectFrom.
	 */
	private Authorization readAuthorizationFromCursor(Cursor c) {
		Authorization a = new Authorization();

		a.setAuthorizationID(c.getInt(c
				.getColumnIndex("AuthorizationID")));
		a.setHost(c.getString(c.getColumnIndex("Host")));
		a.setAccessToken(c.getString(c
				.getColumnIndex("AccessToken")));
		a.setUserName(c.getString(c
				.getColumnIndex("UserName")));
		a.setFirstName(c.getString(c
				.getColumnIndex("FirstName")));
		a.setLastName(c.getString(c
				.getColumnIndex("LastName")));
		a.setLocation(c.getString(c
				.getColumnIndex("Location")));
		a.setEmail(c.getString(c.getColumnIndex("Email")));

		return a;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL("CREATE TABLE Authorizations"
					+ "(_id integer primary key autoincrement, "
					+ "Host varchar(100), "
					+ "AccessToken varchar(1024), "
					+ "UserName varchar(100), "
					+ "FirstName varchar(100), "
					+ "LastName varchar(100), "
					+ "FullName varchar(200), "
					+ "Location varchar(100), "
					+ "Email varchar(100)" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ".");

			// Upgrading from version 1 adds the profile columns, then sets them to empty strings
			// on the existing rows.
			if (oldVersion <= 1) {
				// add columns
				db.execSQL("ALTER TABLE Authorizations"
						+ " ADD COLUMN UserName"
						+ " varchar(100)");
				db.execSQL("ALTER TABLE Authorizations"
						+ " ADD COLUMN FirstName"
						+ " varchar(100)");
				db.execSQL("ALTER TABLE Authorizations"
						+ " ADD COLUMN LastName"
						+ " varchar(100)");
				db.execSQL("ALTER TABLE Authorizations"
						+ " ADD COLUMN FullName"
						+ " varchar(200)");
				db.execSQL("ALTER TABLE Authorizations"
						+ " ADD COLUMN Location"
						+ " varchar(100)");
				db.execSQL("ALTER TABLE Authorizations"
						+ " ADD COLUMN Email"
						+ " varchar(100)");

				// set default values
				db.execSQL("UPDATE Authorizations"
						+ " SET UserName = '', "
						+ "FirstName = '', "
						+ "LastName = '', "
						+ "FullName = '', "
						+ "Location = '', "
						+ "Email = ''");
			}

		}
	}

}
