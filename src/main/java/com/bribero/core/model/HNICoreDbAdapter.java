/*
 * Stores cookies as host, name and value rows in a local SQLite table and reads them back as
 * Cookie objects. A caller builds the adapter with a Context, calls open() so the nested helper
 * creates or opens the database, then uses the insert, update, delete and fetch methods, and
 * finally calls close(). Writes go through ContentValues built by cookieToContentValues. Reads
 * append WHERE and ORDER BY text to a shared SELECT prefix and turn each row into a Cookie through
 * readCookieFromCursor.
 */
package com.bribero.core.model;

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

public class HNICoreDbAdapter {

	private static final String DATABASE_NAME = "com.bribero.core";
	private static final int DATABASE_VERSION = 1;
	private static final String TAG = "HNICoreDbAdapter";

	private DatabaseHelper dbHelper;
	/**
	 * Set only by open(), so every cookie method needs open() to have run first.
	 */
	private SQLiteDatabase db;

	private final Context context;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created.
			db.execSQL("CREATE TABLE Cookies(_id integer primary key autoincrement, Host varchar(100), Name varchar(100), Value varchar(4096));");
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only logs, so the existing table and its rows are kept as they are.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ".");
		}
	}

	public HNICoreDbAdapter(Context context) {
		this.context = context;
	}

	public HNICoreDbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	///////////////////
	// Cookies

	public long insertCookie(Cookie Cookie) {
		ContentValues initialValues = cookieToContentValues(Cookie);
		long Result = db.insert("Cookies", null, initialValues);
		// The new row id is written back into the cookie so that later updateCookie calls target
		// this row. SQLite returns -1 when the insert fails.
		Cookie.setCookieID(Result);
		return Result;
	}

	public boolean updateCookie(Cookie Cookie) {
		ContentValues initialValues = cookieToContentValues(Cookie);
		// Matches the row by the cookie's id. Returns false when no row has that id.
		return (db.update("Cookies", initialValues, "_id = " + Cookie.getCookieID(), null) > 0);
	}

	public void deleteCookie(long CookieID) {
		String Sql = "DELETE FROM Cookies WHERE _id = " + CookieID;
		db.execSQL(Sql);
	}
	
	public void deleteCookies(String Host) {
		// The host is turned into a quoted SQL literal by EncodeSqlString, which needs a non-null
		// host.
		String Sql = "DELETE FROM Cookies WHERE Host = " + StringUtil.EncodeSqlString(Host);
		db.execSQL(Sql);
	}
	
	private String getCookieSelectFrom() {
		String Result = "";
		// _id is aliased as CookieID because readCookieFromCursor and the WHERE clauses look the
		// column up by that name.
		Result = Result + "SELECT _id AS CookieID,   Host,   Name,   Value ";
		Result = Result + "FROM Cookies ";
		return Result;
	}

	public Cookie fetchCookieById(long CookieID) {
		// Setup the SQL statement.
		String Sql = getCookieSelectFrom();
		Sql = Sql + "WHERE CookieID = " + CookieID + " ";
		// Execute the SQL.
		Cursor mCursor = db.rawQuery(Sql, null);
		if (mCursor != null) {
			try {
				mCursor.moveToFirst();
				// isAfterLast is true right after moveToFirst on an empty cursor, so a missing id
				// returns null. The finally block closes the cursor even when a row is returned.
				if (!mCursor.isAfterLast())
					return readCookieFromCursor(mCursor);
			}
			finally {
				mCursor.close();
			}
			return null;
		}
		return null;
	}
	
	public Cookie fetchCookieByName(String Host, String Name) {
		// Setup the SQL statement.
		String Sql = getCookieSelectFrom();
		Sql = Sql + "WHERE Host = " + StringUtil.EncodeSqlString(Host) + " ";
		Sql = Sql + "  AND Name = " + StringUtil.EncodeSqlString(Name) + " ";
		// Execute the SQL.
		Cursor mCursor = db.rawQuery(Sql, null);
		if (mCursor != null) {
			try {
				mCursor.moveToFirst();
				// When several rows share the host and name, only the first row read is returned.
				if (!mCursor.isAfterLast())
					return readCookieFromCursor(mCursor);
			}
			finally {
				mCursor.close();
			}
			return null;
		}
		return null;
	}

	public List<Cookie> fetchCookies() {
		List<Cookie> Result = new ArrayList<Cookie>();
		// Setup the SQL statement.
		String Sql = getCookieSelectFrom();
		// The always-true condition lets optional filters be appended with AND, as
		// fetchCookiesByHost does.
		Sql = Sql + "WHERE 1=1 ";
		Sql = Sql + "ORDER BY Host";
		// Execute the SQL.
		Cursor mCursor = db.rawQuery(Sql, null);
		if (mCursor != null) {
			try {
				mCursor.moveToFirst();
				while (!mCursor.isAfterLast()) {
					Result.add(readCookieFromCursor(mCursor));
					mCursor.moveToNext();
				}
			}
			finally {
				mCursor.close();
			}
			return Result;
		}
		return Result;
	}
	
	public List<Cookie> fetchCookiesByHost(String Host) {
		List<Cookie> Result = new ArrayList<Cookie>();
		// Setup the SQL statement.
		String Sql = getCookieSelectFrom();
		Sql = Sql + "WHERE 1=1 ";
		// A null host adds no filter, so every cookie is returned, sorted by host.
		if (Host != null)
			Sql = Sql + " AND Host = " + StringUtil.EncodeSqlString(Host) + " ";
		Sql = Sql + "ORDER BY Host";
		// Execute the SQL.
		Cursor mCursor = db.rawQuery(Sql, null);
		if (mCursor != null) {
			try {
				mCursor.moveToFirst();
				while (!mCursor.isAfterLast()) {
					Result.add(readCookieFromCursor(mCursor));
					mCursor.moveToNext();
				}
			}
			finally {
				mCursor.close();
			}
			return Result;
		}
		return Result;
	}

	private ContentValues cookieToContentValues(Cookie Cookie) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("Host", Cookie.getHost());
		initialValues.put("Name", Cookie.getName());
		initialValues.put("Value", Cookie.getValue());
		return initialValues;
	}

	/**
	 * Looks columns up by the names produced by getCookieSelectFrom.
	 */
	private Cookie readCookieFromCursor(Cursor Cursor) {
		Cookie Result = new Cookie();
		Result.setCookieID(Cursor.getInt(Cursor.getColumnIndex("CookieID")));
		Result.setHost(Cursor.getString(Cursor.getColumnIndex("Host")));
		Result.setName(Cursor.getString(Cursor.getColumnIndex("Name")));
		Result.setValue(Cursor.getString(Cursor.getColumnIndex("Value")));
		return Result;
	}

}
