/*
 * Stores ApplicationFile records in one SQLite table and reads them back. open must run first: it
 * creates a writable database, which creates the table on first use or upgrades an older schema to
 * version 4. Writes turn a record into ContentValues with each boolean stored as 1 or 0. Reads use
 * a shared SELECT that aliases _id to ApplicationFileID and rebuild records from the cursor.
 * Lookups by local ID, file name or sync UUID return the first matching row or null, while
 * fetchApplicationFiles returns a filtered, ordered, optionally paged list.
 */
package com.bribero.sasquatch.model;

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

public class SasquatchDbAdapter {

	private static final String DATABASE_NAME = "com.bribero.sasquatch";

	private static final String TAG = "SasquatchDbAdapter";
    
    private static final String ApplicationFiles = "ApplicationFiles";
    
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases. Each new version
	 * needs a matching block there and the same columns in the CREATE statement.
	 */
	private static final int DATABASE_VERSION = 4;

	private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    private final Context context;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        
		/**
		 * This is the full current schema, used only for new databases. It must include every
		 * column that the upgrade steps add.
		 */
		private static final String DATABASE_CREATE_ApplicationFiles =
				"CREATE TABLE " + ApplicationFiles + "(" +
				"_id integer primary key autoincrement, " +
	    		"SyncUUID varchar(" + ApplicationFile.FLEN_SYNC_UUID + "), " +
	    		"FileTypeCode varchar(" + ApplicationFile.FLEN_FILE_TYPE_CODE + "), " +
	    		"FileName varchar(" + ApplicationFile.FLEN_FILE_NAME + "), " +
	    		"UserName varchar(" + ApplicationFile.FLEN_USER_NAME + "), " +
	    		"Timestamp varchar(" + ApplicationFile.FLEN_TIMESTAMP + "), " +
	    		"AccessLevelCode varchar(" + ApplicationFile.FLEN_ACCEESS_LEVEL_CODE + "), " +
	    		"ContentType varchar(" + ApplicationFile.FLEN_CONTENT_TYPE + "), " +
	    		"FileSize integer, " +
	    		"IsPublished integer, " +
	    		"LocalID varchar(" + ApplicationFile.FLEN_LOCAL_ID + "), " +
	    		"IsUploaded integer, " +
	    		"IsDownloaded integer, " +
	    		"IsDownloadDeferred integer, " +
	    		"IsContentUpdated integer, " +
	    		"IsDeleted integer);";

		DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /* (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE_ApplicationFiles);
        }

        /* (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ".");			
 
			// The version checks are not exclusive, so an old database runs every later step in
			// order. From version 2, both the IsContentUpdated and FileSize blocks run; from
			// version 1, all three run.
			if (oldVersion <= 1) {
				db.execSQL("ALTER TABLE " + ApplicationFiles + " " +
						"ADD COLUMN ContentType varchar(" + ApplicationFile.FLEN_CONTENT_TYPE + ")");				
				db.execSQL("ALTER TABLE " + ApplicationFiles + " " +
						"ADD COLUMN IsPublished integer");
				// Rows that existed before these columns get an empty content type and are marked
				// as published.
				db.execSQL("UPDATE " + ApplicationFiles + " " +
						"SET ContentType = '', IsPublished = " + ((Integer) (1)).toString());		
			}				
			if (oldVersion <= 2) {
				db.execSQL("ALTER TABLE " + ApplicationFiles + " " +
						"ADD COLUMN IsContentUpdated integer");				
				db.execSQL("UPDATE " + ApplicationFiles + " " +
						"SET IsContentUpdated = " + ((Integer) (0)).toString());		// default to false
			}				
			if (oldVersion <= 3) {
				db.execSQL("ALTER TABLE " + ApplicationFiles + " " +
						"ADD COLUMN FileSize integer");				
				db.execSQL("UPDATE " + ApplicationFiles + " " +
						"SET FileSize = " + ((Integer) (0)).toString());		// default to 0
			}				
        }
    }    
	
    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param context the Context within which to work
     */	
	public SasquatchDbAdapter(Context context) {
		this.context = context;
	}

    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public SasquatchDbAdapter open() throws SQLException {
        // Makes a new helper on each call; getWritableDatabase creates or upgrades the file as
        // needed and throws if the database cannot be opened.
        dbHelper = new DatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Requires a prior open, since dbHelper is set only there.
        dbHelper.close();
    }
   
	/**
	 * Writes the id back into the record as well as returning it. SQLiteDatabase.insert returns -1
	 * on failure, which leaves the record looking unsaved.
	 */
	public long insertApplicationFile(ApplicationFile applicationFile) {
		ContentValues rowValues = applicationFileToContentValues(applicationFile);
		long id = db.insert(ApplicationFiles, null, rowValues);
		applicationFile.setApplicationFileID(id);
		return id;
	}
	
    /**
     * Matches on the record's stored id, so the record must have been inserted or fetched first.
     * With the default id of -1, no row matches and the method returns false.
     */
    public boolean updateApplicationFile(ApplicationFile applicationFile) {
    	ContentValues rowValues = applicationFileToContentValues(applicationFile);
        return db.update(ApplicationFiles, rowValues, "_id = " + applicationFile.getApplicationFileID(), null) > 0;
    }

	public void deleteApplicationFile(long applicationFileID)
	{
		String deleteSql = "DELETE FROM " + ApplicationFiles + " WHERE _id = " + applicationFileID;
		db.execSQL(deleteSql);
	}
	
	public void deleteApplicationFiles()
	{
		String deleteSql = 
				"DELETE FROM " + ApplicationFiles + " ";
		db.execSQL(deleteSql);
	}
	
    /**
     * _id is aliased to ApplicationFileID because readApplicationFileFromCursor and the paging
     * filter and ORDER BY in fetchApplicationFiles refer to that name. The text ends after FROM
     * with a space, so callers append WHERE directly.
     */
    private String getApplicationFileSelectFrom()
    {
    	String selectSql = 
    		"SELECT _id AS ApplicationFileID, " +
    		"  SyncUUID, " + 
    		"  FileTypeCode, " +
    		"  FileName, " +
    		"  UserName, " +
    		"  Timestamp, " +
    		"  AccessLevelCode, " + 
    		"  ContentType, " +
    		"  FileSize, " +
    		"  IsPublished, " +
    		"  LocalID, " +
    		"  IsUploaded, " +
    		"  IsDownloaded, " +
    		"  IsDownloadDeferred, " +
    		"  IsContentUpdated, " +
    		"  IsDeleted " +
    		"FROM " + ApplicationFiles + " ";
    		
    	return selectSql;
    }

	/**
	 * Returns the first row whose LocalID equals the argument, or null. The while body returns on
	 * its first pass, and an empty cursor is already past its end after moveToFirst. The finally
	 * block closes the cursor even on that early return. The value goes through
	 * StringUtil.EncodeSqlString before it is joined into the SQL text.
	 */
	public ApplicationFile fetchApplicationFileByLocalID(String localID)
	{
		String fetchSql = 
				getApplicationFileSelectFrom() +
	    		"WHERE LocalID = " + StringUtil.EncodeSqlString(localID) + " ";				

		Cursor dbCursor = db.rawQuery(fetchSql, null);
		if (dbCursor != null)
		{
			try {
				dbCursor.moveToFirst();
				while (false == dbCursor.isAfterLast())
				{
					ApplicationFile result = readApplicationFileFromCursor(dbCursor);
					return result;
				}
			} finally {
				dbCursor.close();
			}		
		}
		return null;
	}

	/**
	 * This is the same first-match-or-null lookup, keyed on FileName.
	 */
	public ApplicationFile fetchApplicationFileByFileName(String fileName)
	{
		String fetchSql = 
				getApplicationFileSelectFrom() +
	    		"WHERE FileName = " + StringUtil.EncodeSqlString(fileName) + " ";				

		Cursor dbCursor = db.rawQuery(fetchSql, null);
		if (dbCursor != null)
		{
			try {
				dbCursor.moveToFirst();
				while (false == dbCursor.isAfterLast())
				{
					ApplicationFile result = readApplicationFileFromCursor(dbCursor);
					return result;
				}
			} finally {
				dbCursor.close();
			}		
		}
		return null;
	}

	/**
	 * This is the same lookup, keyed on SyncUUID.
	 */
	public ApplicationFile fetchApplicationFileBySyncUUID(String syncUUID)
	{
		String fetchSql = 
				getApplicationFileSelectFrom() +
	    		"WHERE SyncUUID = " + StringUtil.EncodeSqlString(syncUUID) + " ";				

		Cursor dbCursor = db.rawQuery(fetchSql, null);
		if (dbCursor != null)
		{
			try {
				dbCursor.moveToFirst();
				while (false == dbCursor.isAfterLast())
				{
					ApplicationFile result = readApplicationFileFromCursor(dbCursor);
					return result;
				}
			} finally {
				dbCursor.close();
			}		
		}
		return null;
	}
	
	public List<ApplicationFile> fetchApplicationFiles(ApplicationFileCriteria criteria)
	{
		return fetchApplicationFiles(criteria, null, null);
	}

	public List<ApplicationFile> fetchApplicationFiles(ApplicationFileCriteria criteria, 
			Long afterApplicationFileID, Integer limit)
	{
    	List<ApplicationFile> results = new ArrayList<ApplicationFile>();
    	
		// WHERE 1=1 lets each optional filter below start with AND, whichever filters apply.
		String fetchSql = getApplicationFileSelectFrom() +
	    		"WHERE 1=1 ";				
		
		if (afterApplicationFileID != null) 
		{
			// Combined with the fixed ORDER BY and a limit, this pages through the table. For
			// example, after 40 with limit 10 returns the next ten rows with ids above 40; the
			// caller then passes the last id received to get the following page.
			fetchSql += " AND ApplicationFileID > " + afterApplicationFileID + " ";
		}

		if (criteria.getFileTypeCode() != null)
		{
			fetchSql += " AND FileTypeCode = " + StringUtil.EncodeSqlString(criteria.getFileTypeCode()) + " ";
		}
		if (criteria.getUserName() != null)
		{
			// COLLATE NOCASE makes the user name match ignore case, so "Bob" matches "bob".
			fetchSql += "  AND UserName = " + StringUtil.EncodeSqlString(criteria.getUserName()) + 
					" COLLATE NOCASE ";
		}
		// For each Boolean filter, null adds nothing, true requires 1 and false requires 0, which
		// matches how applicationFileToContentValues stores flags.
		if (criteria.getIsPublished() != null)
		{
			if (criteria.getIsPublished()) {
				fetchSql += "  AND IsPublished = 1 ";
			} else {
				fetchSql += "  AND IsPublished = 0 ";
			}
		}
		if (criteria.getIsUploaded() != null)
		{
			if (criteria.getIsUploaded()) {
				fetchSql += "  AND IsUploaded = 1 ";
			} else {
				fetchSql += "  AND IsUploaded = 0 ";
			}
		}
		if (criteria.getIsDownloaded() != null)
		{
			if (criteria.getIsDownloaded()) {
				fetchSql += "  AND IsDownloaded = 1 ";
			} else {
				fetchSql += "  AND IsDownloaded = 0 ";
			}
		}
		if (criteria.getIsDownloadDeferred() != null)
		{
			if (criteria.getIsDownloadDeferred()) {
				fetchSql += "  AND IsDownloadDeferred = 1 ";
			} else {
				fetchSql += "  AND IsDownloadDeferred = 0 ";
			}
		}
		if (criteria.getIsDeleted() != null)
		{
			if (criteria.getIsDeleted()) {
				fetchSql += "  AND IsDeleted = 1 ";
			} else {
				fetchSql += "  AND IsDeleted = 0 ";
			}
		}
		
		fetchSql += "ORDER BY ApplicationFileID ";

		// A null limit returns every matching row.
		if (limit != null) {
			fetchSql += "LIMIT " + limit + " ";
		}
		
		Cursor dbCursor = db.rawQuery(fetchSql, null);
		if (dbCursor != null)
		{
			try {
				dbCursor.moveToFirst();
				while (false == dbCursor.isAfterLast())
				{
					ApplicationFile result = readApplicationFileFromCursor(dbCursor);
					results.add(result);
					dbCursor.moveToNext();
				}
			} finally {
				dbCursor.close();
			}		
		}
		
		return results;
	}    
    
	/**
	 * Writes every column except _id, so an update overwrites all stored fields with the record's
	 * current values.
	 */
	private ContentValues applicationFileToContentValues(ApplicationFile applicationFile)
	{
		ContentValues rowValues = new ContentValues();
		
        rowValues.put("SyncUUID", applicationFile.getSyncUUID());
        rowValues.put("FileTypeCode", applicationFile.getFileTypeCode());
        rowValues.put("FileName", applicationFile.getFileName());
        rowValues.put("UserName", applicationFile.getUserName());
        rowValues.put("Timestamp", applicationFile.getTimestamp());
        rowValues.put("AccessLevelCode", applicationFile.getAccessLevelCode());
        rowValues.put("ContentType", applicationFile.getContentType());
        rowValues.put("FileSize", applicationFile.getFileSize());
        if (applicationFile.getIsPublished())
        	rowValues.put("IsPublished", 1);
        else
        	rowValues.put("IsPublished", 0);
        rowValues.put("LocalID", applicationFile.getLocalID());
        if (applicationFile.getIsUploaded())
        	rowValues.put("IsUploaded", 1);
        else
        	rowValues.put("IsUploaded", 0);
        if (applicationFile.getIsDownloaded())
        	rowValues.put("IsDownloaded", 1);
        else
        	rowValues.put("IsDownloaded", 0);
        if (applicationFile.getIsDownloadDeferred())
        	rowValues.put("IsDownloadDeferred", 1);
        else
        	rowValues.put("IsDownloadDeferred", 0);
        if (applicationFile.getIsContentUpdated())
        	rowValues.put("IsContentUpdated", 1);
        else
        	rowValues.put("IsContentUpdated", 0);
        if (applicationFile.getIsDeleted())
        	rowValues.put("IsDeleted", 1);
        else
        	rowValues.put("IsDeleted", 0);
        
        return rowValues;
	}

	/**
	 * Reads columns by name, so it depends on the aliases in getApplicationFileSelectFrom. Any
	 * nonzero flag value is read as true.
	 */
	private ApplicationFile readApplicationFileFromCursor(Cursor dbCursor) {
		ApplicationFile result = new ApplicationFile();
		
		result.setApplicationFileID(dbCursor.getInt(dbCursor.getColumnIndex("ApplicationFileID")));
		result.setSyncUUID(dbCursor.getString(dbCursor.getColumnIndex("SyncUUID")));
		result.setFileTypeCode(dbCursor.getString(dbCursor.getColumnIndex("FileTypeCode")));
		result.setFileName(dbCursor.getString(dbCursor.getColumnIndex("FileName")));
		result.setUserName(dbCursor.getString(dbCursor.getColumnIndex("UserName")));
		result.setTimestamp(dbCursor.getString(dbCursor.getColumnIndex("Timestamp")));
		result.setAccessLevelCode(dbCursor.getString(dbCursor.getColumnIndex("AccessLevelCode")));
		result.setContentType(dbCursor.getString(dbCursor.getColumnIndex("ContentType")));
		result.setFileSize(dbCursor.getInt(dbCursor.getColumnIndex("FileSize")));
		if (dbCursor.getInt(dbCursor.getColumnIndex("IsPublished")) == 0)
			result.setIsPublished(false);
		else
			result.setIsPublished(true);
		result.setLocalID(dbCursor.getString(dbCursor.getColumnIndex("LocalID")));
		if (dbCursor.getInt(dbCursor.getColumnIndex("IsUploaded")) == 0)
			result.setIsUploaded(false);
		else
			result.setIsUploaded(true);
		if (dbCursor.getInt(dbCursor.getColumnIndex("IsDownloaded")) == 0)
			result.setIsDownloaded(false);
		else
			result.setIsDownloaded(true);
		if (dbCursor.getInt(dbCursor.getColumnIndex("IsDownloadDeferred")) == 0)
			result.setIsDownloadDeferred(false);
		else
			result.setIsDownloadDeferred(true);
		if (dbCursor.getInt(dbCursor.getColumnIndex("IsContentUpdated")) == 0)
			result.setIsContentUpdated(false);
		else
			result.setIsContentUpdated(true);
		if (dbCursor.getInt(dbCursor.getColumnIndex("IsDeleted")) == 0)
			result.setIsDeleted(false);
		else
			result.setIsDeleted(true);
		
		return result;
	}
	
}
