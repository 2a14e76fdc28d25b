/*
 * Stores the jog-tracking app's data in one SQLite database: jogs, their GPS points and heart-rate
 * samples, a single preferences row, named work-status records and per-user counters. The nested
 * helper builds the schema at version 21 for a fresh install, or walks an older file forward one
 * step at a time. The adapter must be opened before any other call, because every query goes
 * through the database handle that open() sets. Insert methods write the new row id back into the
 * model object they were given, and later updates and deletes find rows by that id. Child rows
 * point to their jog through a JogId column, and deletes of a jog remove its child rows in code.
 */
package com.bribero.jogtracker.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Every public method is synchronized on this instance, so calls through one adapter run one at a
 * time. Two adapters over the same database each have their own lock and are not serialized
 * against each other by it.
 */
public class JogDbAdapter {
	private static final String TAG = "JogDbAdapter";
	/**
	 * Replaced with a new helper on each open(); close() closes the database through it.
	 */
	private DatabaseHelper mDbHelper;
	/**
	 * Null until open() runs; every insert, update, delete and fetch dereferences it.
	 */
	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "JogTracker";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion. A
	 * new step must therefore test oldVersion <= 21, and onCreate must gain the same columns so
	 * fresh and upgraded databases match.
	 */
	private static final int DATABASE_VERSION = 21;
	/**
	 * Only handed to the helper in open() to locate the database file.
	 */
	private final Context mCtx;

	/**
	 * Static nested class, so it holds no reference to an adapter. onCreate runs only when no
	 * database file exists; onUpgrade runs when the file's version is below DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// A null cursor factory makes queries return the platform's default cursors.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Builds the version-21 schema in one pass, with no upgrade steps run afterward. Any
		 * column added later must appear both here and in a new onUpgrade block, or fresh and
		 * upgraded installs diverge.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// No row is inserted here; the first Preferences row comes from
			// fetchOrCreatePreferences when it finds the table empty.
			db.execSQL("CREATE TABLE Preferences(_id integer primary key autoincrement, DisplayUnits varchar(10), BodyWeightUnits varchar(10), DoNotShowUpgradeMessage integer, AutoSyncJogs integer, UserName varchar(256), RememberPassword integer, Password varchar(128), GpsUpdateFrequencyMeters integer, EnableSocialNetworkingUpdates integer, AutoSocialNetStatusUpdate integer, UpdateSocialNetStatusAtStartOfJog integer, UpdateSocialNetStatusDuringJog integer, UpdateSocialNetStatusAtEndOfJog integer, UpdateDuringJogTimeIntervalMinutes integer, LastActivity varchar(32), LastTargetHeartRateLow integer, LastTargetHeartRateHigh integer, BodyWeight integer, Age integer, UseBioMonitor integer, BioMonitorTypeCode varchar(16), BioMonitorDeviceName varchar(50), BioMonitorDeviceAddress varchar(50), ShowWelcomeWizardNextLaunch integer, UseWakeLock integer, UseAnnouncements integer, AnnounceTimeIntervalSeconds integer, AnnounceTimeIntervalUnits float, AnnounceDistanceIntervalSeconds integer, AnnounceDistanceIntervalUnits float, AnnounceSpeedIntervalSeconds integer, AnnounceSpeedIntervalUnits float, AnnouncePaceIntervalSeconds integer, AnnouncePaceIntervalUnits float, AnnounceHeartRateIntervalSeconds integer, AnnounceHeartRateIntervalUnits float, UseAutoPauseResume integer, AutoPauseIntervalSeconds integer, AutoResumeIntervalSeconds integer, DefaultAdNetwork varchar(32), HUDTextScaling varchar(16), ShowNotifications integer);");
			
			// Boolean values such as IsJogDetailDownloaded are kept as integers 1 or 0 by
			// insertJog and updateJog. JogDateMillis is the column the fetch and trim queries sort
			// on.
			db.execSQL("CREATE TABLE Jogs(_id integer primary key autoincrement, UserName varchar(256), JogDateMillis integer, JogDate varchar(30), BodyWeight integer, CachedTotalTime integer, CachedTotalDistanceMiles float, CachedTotalDistanceKm float, CachedMaxSpeedKmPerHour float, CachedAverageHeartRate integer, SyncID varchar(50), SyncStatus integer, LastSyncedJogLogIndex integer, lastSyncedBioLogIndex integer, ActivityType varchar(32), CachedCalories integer, TargetHeartRateLow integer, TargetHeartRateHigh integer, TargetHeartRateMax integer, SourceVersionCode varchar(10), IsJogDetailDownloaded integer);");
			
			// JogId refers to Jogs._id only by convention; there is no foreign key, so deleteJog
			// and deleteOldJogs remove these rows themselves.
			db.execSQL("CREATE TABLE JogLogs(_id integer primary key autoincrement, JogId integer, Latitude double, Longitude double, SpeedKmPerHour float, Altitude double, ElapsedTime integer, PointType integer);");
			
			// Linked to Jogs through JogId the same way as JogLogs, with no foreign key or
			// cascade.
			db.execSQL("CREATE TABLE BioLogs(_id integer primary key autoincrement, JogId integer, HeartRate integer, ElapsedTime integer);");
            
			// No unique constraint on WorkName; fetchOrCreateWorkStatusByWorkName keeps one row
			// per name by inserting only when its lookup finds none.
			db.execSQL("CREATE TABLE WorkStatus(_id integer primary key autoincrement, WorkName varchar(50), LastStatusCode integer, LastStatusMessage varchar(100));");
			
			// Rows are looked up by CounterCode together with UserName; nothing in the schema
			// stops duplicates, and getCounter reads only the first match.
			db.execSQL("CREATE TABLE Counters(_id integer primary key autoincrement, CounterCode varchar(16), UserName varchar(256), Value integer);");
        }

		/**
		 * The version blocks are separate if statements, not else-if, so every block whose number
		 * is at least oldVersion runs, in file order. Upgrading from version 5 runs the blocks for
		 * 5 through 20, then the final update. Later blocks can rely on columns added by earlier
		 * ones. Each ALTER leaves the new column NULL in existing rows, which is why most blocks
		 * follow it with an UPDATE that backfills a value.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ".");
			
			// Files at version 1 or lower receive the account, sync and upgrade-message columns.
			// The Jogs.SyncID column added here is needed by the block for version 2.
			if (oldVersion <= 1) {		
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"DoNotShowUpgradeMessage integer");
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"AutoSyncJogs integer");
			    
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"UserName varchar(256)");
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"RememberPassword integer");
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"Password varchar(128)");
			    
			    db.execSQL("ALTER TABLE Jogs ADD COLUMN " +"SyncID varchar(50)");

			    // No WHERE clause, so every Preferences row gets these values; the table is meant
			    // to hold a single row.
			    db.execSQL("UPDATE Preferences SET DoNotShowUpgradeMessage = 0, AutoSyncJogs = 1, UserName='', RememberPassword = 1, Password = ''");
			}
			
			// Derives SyncStatus from whether a jog already has a SyncID.
			if (oldVersion <= 2) {
			    db.execSQL("ALTER TABLE Jogs ADD COLUMN " +"SyncStatus integer");

			    // The two conditions cover every row between them: a SyncID of NULL or '' gives 0
			    // here, and any other value, for example 'abc', gives 1 in the next statement.
			    db.execSQL("UPDATE Jogs SET SyncStatus = 0 WHERE ((SyncID IS NULL) OR (SyncID = ''))");
			    db.execSQL("UPDATE Jogs SET SyncStatus = 1 WHERE ((SyncID IS NOT NULL) AND (SyncID <> ''))");
			}
			
			if (oldVersion <= 3) {
			    // No backfill follows, so existing jogs keep NULL in LastSyncedJogLogIndex.
			    db.execSQL("ALTER TABLE Jogs ADD COLUMN " +"LastSyncedJogLogIndex integer");
			}
			
			if (oldVersion <= 4)
			{
			    // Existing preferences get 0 for GpsUpdateFrequencyMeters in the update below.
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"GpsUpdateFrequencyMeters integer");

			    db.execSQL("UPDATE Preferences SET GpsUpdateFrequencyMeters = 0");
			}
			
			if (oldVersion <= 5)
			{
			    // Adds eight Preferences columns; all are filled by the single UPDATE that
			    // follows, with BodyWeight set to 170 and LastActivity set to 'Running'.
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"EnableSocialNetworkingUpdates integer");
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"AutoSocialNetStatusUpdate integer");
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"UpdateSocialNetStatusAtStartOfJog integer");
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"UpdateSocialNetStatusDuringJog integer");
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"UpdateSocialNetStatusAtEndOfJog integer");
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"UpdateDuringJogTimeIntervalMinutes integer");
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"LastActivity varchar(32)");
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"BodyWeight integer");
			    
			    db.execSQL("UPDATE Preferences SET EnableSocialNetworkingUpdates = 1, " +
				    " AutoSocialNetStatusUpdate = 0, " +
				    "UpdateSocialNetStatusAtStartOfJog = 0, " +
				    "UpdateSocialNetStatusDuringJog = 0, " +
				    "UpdateSocialNetStatusAtEndOfJog = 0, "+
                    "UpdateDuringJogTimeIntervalMinutes = 5, "+
                    "LastActivity='Running', " +
                    "BodyWeight = 170");

			    // Every jog that existed before this step is labeled 'Running'.
			    db.execSQL("ALTER TABLE Jogs ADD COLUMN " +"ActivityType varchar(32)");
			    db.execSQL("UPDATE Jogs SET ActivityType = 'Running'");
			}

			if (oldVersion <= 6)
			{
			    // Jogs receive body weight, heart-rate and calorie columns; the UPDATE further
			    // down sets these to 0, but LastSyncedBioLogIndex gets no backfill and stays NULL.
			    db.execSQL("ALTER TABLE Jogs ADD COLUMN " +"BodyWeight integer");
			    db.execSQL("ALTER TABLE Jogs ADD COLUMN " +"CachedAverageHeartRate integer");
			    db.execSQL("ALTER TABLE Jogs ADD COLUMN " +"LastSyncedBioLogIndex integer");
			    db.execSQL("ALTER TABLE Jogs ADD COLUMN " +"CachedCalories integer");
			    db.execSQL("ALTER TABLE Jogs ADD COLUMN " +"TargetHeartRateLow integer");
			    db.execSQL("ALTER TABLE Jogs ADD COLUMN " +"TargetHeartRateHigh integer");
			    db.execSQL("ALTER TABLE Jogs ADD COLUMN " +"TargetHeartRateMax integer");
			    
			  // BioLogs did not exist before version 7; a fresh install gets the same table from
			  // onCreate instead.
			  db.execSQL("CREATE TABLE BioLogs(_id integer primary key autoincrement, JogId integer, HeartRate integer, ElapsedTime integer);");
			            
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"Age integer");
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"UseBioMonitor integer");
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"BioMonitorTypeCode varchar(16)");
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"BioMonitorDeviceName varchar(50)");
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"ShowWelcomeWizardNextLaunch integer");
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"LastTargetHeartRateLow integer");
			    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"LastTargetHeartRateHigh integer");

			    // Zero-fills the new jog columns so the Jog mapping finds numbers rather than
			    // NULLs in old rows.
			    db.execSQL("UPDATE Jogs SET BodyWeight = 0, CachedAverageHeartRate = 0, CachedCalories = 0, TargetHeartRateLow = 0, TargetHeartRateHigh = 0, TargetHeartRateMax = 0");
			    // Default body data and heart-rate monitor settings for the existing preferences
			    // row; BioMonitorDeviceName starts as NULL.
			    db.execSQL("UPDATE Preferences SET Age = 35, LastTargetHeartRateLow = 0, LastTargetHeartRateHigh = 0, UseBioMonitor = 0, " +
				    " BioMonitorTypeCode = 'SmartHR', " +
				    "BioMonitorDeviceName = NULL, " +
				    "ShowWelcomeWizardNextLaunch = 0 ");
			}
			
			// Besides the new wake-lock flag, this step sets ShowWelcomeWizardNextLaunch to 1 for
			// upgrading users.
			if (oldVersion <= 7) {
				db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"UseWakeLock integer");

				db.execSQL("UPDATE Preferences SET UseWakeLock = 0, " +
				 "ShowWelcomeWizardNextLaunch = 1");
			}
			
            // Old jogs are stamped with SourceVersionCode 'A00', and every existing GPS point gets
            // speed and altitude 0.
            if (oldVersion <= 8) {
                    db.execSQL("ALTER TABLE Jogs ADD COLUMN " +"SourceVersionCode varchar(10)");

                    db.execSQL("ALTER TABLE JogLogs ADD COLUMN " +"SpeedKmPerHour float");
                    db.execSQL("ALTER TABLE JogLogs ADD COLUMN " +"Altitude double");

                    db.execSQL("UPDATE Jogs SET SourceVersionCode = 'A00'");
                    
                    db.execSQL("UPDATE JogLogs SET SpeedKmPerHour = 0, Altitude = 0");
            }
			
            // Announcement and auto pause/resume settings; the Units columns that pair with these
            // arrive later, in the version 11 block.
            if (oldVersion <= 9) {
                    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"UseAnnouncements integer");
                    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"AnnounceTimeIntervalSeconds integer");
                    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"AnnounceDistanceIntervalSeconds integer");
                    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"AnnounceSpeedIntervalSeconds integer");
                    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"AnnouncePaceIntervalSeconds integer");
                    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"AnnounceHeartRateIntervalSeconds integer");
                    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"UseAutoPauseResume integer");
                    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"AutoPauseIntervalSeconds integer");
                    db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"AutoResumeIntervalSeconds integer");

                    // Existing preferences get announcements on, with intervals of 60 seconds for
                    // time and distance, 120 for speed and pace, and 0 for heart rate and auto
                    // pause/resume.
                    db.execSQL("UPDATE Preferences SET UseAnnouncements = 1, AnnounceTimeIntervalSeconds = 60, " +
                                    "AnnounceDistanceIntervalSeconds = 60, AnnounceSpeedIntervalSeconds = 120, " +
                                    "AnnouncePaceIntervalSeconds = 120, AnnounceHeartRateIntervalSeconds = 0, " +
                                    "UseAutoPauseResume = 0, AutoPauseIntervalSeconds = 0, AutoResumeIntervalSeconds = 0");
            }
			
                // Existing preferences get an empty DefaultAdNetwork rather than NULL.
                if (oldVersion <= 10) {
                        db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"DefaultAdNetwork varchar(32)");

                        db.execSQL("UPDATE Preferences SET DefaultAdNetwork = ''");
                }
		
                // Each Units column added here is set to 0.0 for existing rows.
                if (oldVersion <= 11) {
                        db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"AnnounceTimeIntervalUnits float");
                        db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"AnnounceDistanceIntervalUnits float");
                        db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"AnnounceSpeedIntervalUnits float");
                        db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"AnnouncePaceIntervalUnits float");
                        db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"AnnounceHeartRateIntervalUnits float");

                        db.execSQL("UPDATE Preferences SET AnnounceTimeIntervalUnits = 0.0, " +
                                "AnnounceDistanceIntervalUnits = 0.0, AnnounceSpeedIntervalUnits = 0.0, " +
                                "AnnouncePaceIntervalUnits = 0.0, AnnounceHeartRateIntervalUnits = 0.0 ");
                }
                
                // Existing preferences are marked 'lbs' for BodyWeightUnits.
                if (oldVersion <= 12)
                {
                        db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"BodyWeightUnits varchar(10)");
                        db.execSQL("UPDATE Preferences SET BodyWeightUnits = 'lbs'");
                }
                
                // Old jogs report a cached maximum speed of 0 until something recomputes it.
                if (oldVersion <= 13)
                {
                        db.execSQL("ALTER TABLE Jogs ADD COLUMN " +"CachedMaxSpeedKmPerHour float");
                        db.execSQL("UPDATE Jogs SET CachedMaxSpeedKmPerHour = 0");
                }

                // Existing preferences get HUDTextScaling 'fixed'.
                if (oldVersion <= 14) {
                        db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"HUDTextScaling varchar(16)");
                        db.execSQL("UPDATE Preferences SET HUDTextScaling = 'fixed'");
                }
                
                // The new device address starts as NULL, like the device name in the version 6
                // block.
                if (oldVersion <= 15) {
                        db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"BioMonitorDeviceAddress varchar(50)");
                        db.execSQL("UPDATE Preferences SET BioMonitorDeviceAddress = NULL");
                }
                
                // Jogs already on the device are marked as having their detail downloaded (1).
                if (oldVersion <= 16) {
                        db.execSQL("ALTER TABLE Jogs ADD COLUMN " +"IsJogDetailDownloaded integer");
                        db.execSQL("UPDATE Jogs SET IsJogDetailDownloaded = 1");
                }
                
                // Old jogs get an empty UserName rather than NULL.
                if (oldVersion <= 17) {
                        db.execSQL("ALTER TABLE Jogs ADD COLUMN " +"UserName varchar(256)");
                        db.execSQL("UPDATE Jogs SET UserName = ''");
                }
                
                if (oldVersion <= 18) {
                        // Creates the WorkStatus table for older files and sets the welcome wizard
                        // to show again on the next launch.
                        db.execSQL("CREATE TABLE WorkStatus(_id integer primary key autoincrement, WorkName varchar(50), LastStatusCode integer, LastStatusMessage varchar(100));");
                        db.execSQL("UPDATE Preferences SET ShowWelcomeWizardNextLaunch = 1");
                }
                
                // Existing preferences get ShowNotifications on (1).
                if (oldVersion <= 19) {
                        db.execSQL("ALTER TABLE Preferences ADD COLUMN " +"ShowNotifications integer");
                        db.execSQL("UPDATE Preferences SET ShowNotifications = 1");
                }
                
                // Last step for version 21; Counters starts empty, so no backfill is needed.
                if (oldVersion <= 20) {
                        db.execSQL("CREATE TABLE Counters(_id integer primary key autoincrement, CounterCode varchar(16), UserName varchar(256), Value integer);");
                }
                
                db.execSQL("UPDATE Preferences SET DoNotShowUpgradeMessage = 0"); // here so that we show the upgrade message even when jumping across multiple versions
		}
	}

	/**
	 * Only stores the context; nothing touches the database until open() is called.
	 */
	public JogDbAdapter(Context mCtx) {
		this.mCtx = mCtx;
	}

	/**
	 * Returns this so creation and opening can be chained in one expression. getWritableDatabase
	 * may run onCreate or onUpgrade on the first open, and it is where a failure to open the file
	 * surfaces.
	 */
	public synchronized JogDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * open() must have run first, since mDbHelper is null before it. After closing, call open()
	 * again before any other method.
	 */
	public synchronized void close() {
		mDbHelper.close();
	}
	
	//----------------------------------------------------------------------------
	// Jogs
	//----------------------------------------------------------------------------

	public synchronized long insertJog(Jog jog) {
		// A Jog with a null or empty SyncID is given a random UUID string, and the caller's object
		// is changed to hold it. Rows written by this method therefore always have a non-empty
		// SyncID, which fetchJogBySyncID can later match.
		if (jog.getSyncID() == null || jog.getSyncID().equals(""))
			jog.setSyncID(UUID.randomUUID().toString());
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("UserName", jog.getUserName());
		initialValues.put("JogDateMillis", jog.getJogDateMillis());
		initialValues.put("JogDate", jog.getJogDate());
		initialValues.put("BodyWeight", jog.getBodyWeight());
		initialValues.put("CachedTotalTime", jog.getCachedTotalTime());
		initialValues.put("CachedTotalDistanceMiles", jog.getCachedTotalDistanceMiles());
		initialValues.put("CachedTotalDistanceKm", jog.getCachedTotalDistanceKm());
		initialValues.put("CachedMaxSpeedKmPerHour", jog.getCachedMaxSpeedKmPerHour());
		initialValues.put("CachedAverageHeartRate", jog.getCachedAverageHeartRate());
		initialValues.put("CachedCalories", jog.getCachedCalories());
		initialValues.put("SyncID", jog.getSyncID());				
		initialValues.put("SyncStatus", jog.getSyncStatus());
		initialValues.put("LastSyncedJogLogIndex", jog.getLastSyncedJogLogIndex());
		initialValues.put("LastSyncedBioLogIndex", jog.getLastSyncedBioLogIndex());
		initialValues.put("ActivityType", jog.getActivityType());
		initialValues.put("TargetHeartRateLow", jog.getTargetHeartRateLow());
		initialValues.put("TargetHeartRateHigh", jog.getTargetHeartRateHigh());
		initialValues.put("TargetHeartRateMax", jog.getTargetHeartRateMax());
		initialValues.put("SourceVersionCode", jog.getSourceVersionCode());
        // The boolean is stored as 1 or 0 because the column is declared integer, and the fetch
        // methods read it back from that form.
        if (jog.getIsJogDetailDownloaded())
            initialValues.put("IsJogDetailDownloaded", 1);
        else
            initialValues.put("IsJogDetailDownloaded", 0);

		
		// SQLiteDatabase.insert returns the new row id, or -1 on error; either value is copied
		// into the Jog, so a -1 id there means the insert failed.
		long jogId = mDb.insert("Jogs", null, initialValues);
		jog.setJogId(jogId);
		return jogId;
	}

	/**
	 * Rewrites every column except _id for the row whose _id equals the jog's id. Returns true
	 * when at least one row changed, and false when no row has that id, for example a jog never
	 * inserted or one whose insert returned -1.
	 */
	public synchronized boolean updateJog(Jog jog) {
		ContentValues args = new ContentValues();
		args.put("UserName", jog.getUserName());
		args.put("JogDateMillis", jog.getJogDateMillis());
		args.put("JogDate", jog.getJogDate());
		args.put("BodyWeight", jog.getBodyWeight());
		args.put("CachedTotalTime", jog.getCachedTotalTime());
		args.put("CachedTotalDistanceMiles", jog.getCachedTotalDistanceMiles());
		args.put("CachedTotalDistanceKm", jog.getCachedTotalDistanceKm());
		args.put("CachedMaxSpeedKmPerHour", jog.getCachedMaxSpeedKmPerHour());
		args.put("CachedAverageHeartRate", jog.getCachedAverageHeartRate());
		args.put("CachedCalories", jog.getCachedCalories());
		args.put("SyncID", jog.getSyncID());
		args.put("SyncStatus", jog.getSyncStatus());
		args.put("LastSyncedJogLogIndex", jog.getLastSyncedJogLogIndex());
		args.put("LastSyncedBioLogIndex", jog.getLastSyncedBioLogIndex());
		args.put("ActivityType", jog.getActivityType());				
		args.put("TargetHeartRateLow", jog.getTargetHeartRateLow());
		args.put("TargetHeartRateHigh", jog.getTargetHeartRateHigh());
		args.put("TargetHeartRateMax", jog.getTargetHeartRateMax());
		args.put("SourceVersionCode", jog.getSourceVersionCode());
        if (jog.getIsJogDetailDownloaded())
            args.put("IsJogDetailDownloaded", 1);
        else
            args.put("IsJogDetailDownloaded", 0);
		
		// The where clause is built from the numeric id, so no selection arguments are passed.
		return mDb.update("Jogs", args, "_id = " + jog.getJogId(), null) > 0;
	}

	/**
	 * No foreign keys exist, so this removes the jog's JogLogs and BioLogs rows before the Jogs
	 * row itself. An id that matches nothing deletes nothing and raises no error.
	 */
	public synchronized void deleteJog(long jogId) {
		String sql = "DELETE FROM JogLogs WHERE JogId = " + jogId;
		mDb.execSQL(sql);

		sql = "DELETE FROM BioLogs WHERE JogId = " + jogId;
		mDb.execSQL(sql);

		sql = "DELETE FROM Jogs WHERE _id = " + jogId;
		mDb.execSQL(sql);
	}

	/**
	 * Keeps only the maxJogsToKeep most recent jogs by JogDateMillis, together with their logs.
	 * With 10 jogs and maxJogsToKeep 3, the subquery yields the ids of the 3 newest, so the other
	 * 7 jogs lose their GPS and heart-rate rows and are then deleted. Log rows whose JogId matches
	 * no jog are removed as well. A value of 0 makes LIMIT 0 return no ids, so everything is
	 * deleted; in SQLite a negative LIMIT means no limit, so nothing is deleted.
	 */
	public synchronized void deleteOldJogs(int maxJogsToKeep) {
		String sql = "DELETE FROM JogLogs WHERE JogLogs.JogId " +
				"NOT IN " +
				"(SELECT Jogs._id FROM Jogs ORDER BY Jogs.JogDateMillis DESC Limit " + maxJogsToKeep + ")";
		mDb.execSQL(sql);
		
		sql = "DELETE FROM BioLogs WHERE BioLogs.JogId " +
				"NOT IN " +
				"(SELECT Jogs._id FROM Jogs ORDER BY Jogs.JogDateMillis DESC Limit " + maxJogsToKeep + ")";
		mDb.execSQL(sql);
		
		sql = "DELETE FROM Jogs WHERE Jogs._id " +
				"NOT IN " +
				"(SELECT j2._id FROM Jogs AS j2 ORDER BY j2.JogDateMillis DESC Limit " + maxJogsToKeep + ")";
		mDb.execSQL(sql);
	}
	
	/**
	 * Returns jogs oldest first by JogDateMillis, and an empty list, never null, when the table is
	 * empty. The SELECT aliases are what Jog.setPropertiesWithCursor receives, so renaming or
	 * dropping a column here changes its input.
	 */
	public synchronized ArrayList<Jog> fetchAllJogs() {
		ArrayList<Jog> jogs = new ArrayList<Jog>();
		
		// select everything
		String sql = "SELECT _id AS JogId, UserName, JogDateMillis, JogDate, BodyWeight, CachedTotalTime, CachedTotalDistanceMiles, CachedTotalDistanceKm, CachedMaxSpeedKmPerHour, CachedAverageHeartRate, CachedCalories, SyncID, SyncStatus, LastSyncedJogLogIndex, LastSyncedBioLogIndex, ActivityType, TargetHeartRateLow, TargetHeartRateHigh, TargetHeartRateMax, SourceVersionCode, IsJogDetailDownloaded FROM Jogs ORDER BY JogDateMillis";
		Cursor cursor = mDb.rawQuery(sql, null);

		if (cursor != null) {
			try {
				// On an empty cursor, moveToFirst leaves isAfterLast true, so the body never runs.
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					Jog jog = new Jog();

					jog.setPropertiesWithCursor(cursor);				
					jogs.add(jog);
				}
			} finally {
				// The cursor is closed even when mapping a row throws.
				cursor.close();
			}
		}
		return jogs;
	}
	
	/**
	 * Selects jogs with no SyncID or with a SyncStatus other than 1, always leaving out SyncStatus
	 * -1. For example, status 0 with SyncID 'x' is returned, status 1 with SyncID '' is returned,
	 * status 1 with 'x' is skipped, and status -1 is skipped whatever its SyncID. A NULL
	 * SyncStatus makes the second test NULL, so such rows are skipped as well. Results are ordered
	 * by row id.
	 */
	public synchronized ArrayList<Jog> fetchUnsyncedJogs() {
		ArrayList<Jog> jogs = new ArrayList<Jog>();
		
		// select everything
		String sql = "SELECT _id AS JogId, UserName, JogDateMillis, JogDate, BodyWeight, CachedTotalTime, CachedTotalDistanceMiles, CachedTotalDistanceKm, CachedMaxSpeedKmPerHour, CachedAverageHeartRate, CachedCalories, SyncID, SyncStatus, LastSyncedJogLogIndex, LastSyncedBioLogIndex, ActivityType, TargetHeartRateLow, TargetHeartRateHigh, TargetHeartRateMax, SourceVersionCode, IsJogDetailDownloaded " +
						"FROM Jogs " +
						"WHERE (SyncID IS NULL OR SyncID = \"\" OR SyncStatus <> 1) AND SyncStatus <> -1 ORDER BY JogId";
		Cursor cursor = mDb.rawQuery(sql, null);

		if (cursor != null) {
			try {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) 
				{
					Jog jog = new Jog();

					jog.setPropertiesWithCursor(cursor);				
					jogs.add(jog);
				}
			} finally {
				cursor.close();
			}
		}
		return jogs;
	}

	/**
	 * Returns null when no jog has the given SyncID. String.valueOf turns a null argument into the
	 * text null, so a null syncID matches only a row storing that text, never a NULL SyncID.
	 */
	public synchronized Jog fetchJogBySyncID(String syncID) {
		Jog jog = null;
		
		String sql = "SELECT _id AS JogId, UserName, JogDateMillis, JogDate, BodyWeight, CachedTotalTime, CachedTotalDistanceMiles, CachedTotalDistanceKm, CachedMaxSpeedKmPerHour, CachedAverageHeartRate, CachedCalories, SyncID, SyncStatus, LastSyncedJogLogIndex, LastSyncedBioLogIndex, ActivityType, TargetHeartRateLow, TargetHeartRateHigh, TargetHeartRateMax, SourceVersionCode, IsJogDetailDownloaded FROM Jogs "; 
		sql += "WHERE SyncID = ?";
		
		// The SyncID is passed as a bound argument rather than being concatenated into the SQL.
		Cursor cursor = mDb.rawQuery(sql, new String[] { String.valueOf(syncID) });

		if (cursor != null) {
			try {
				// only the first matching row is used
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					jog = new Jog();

					jog.setPropertiesWithCursor(cursor);				
				}
			} finally {
				cursor.close();
			}
		}
		
		// Null when the cursor was empty or null; otherwise a newly built Jog.
		return jog;
	}
	
	
	//----------------------------------------------------------------------------
	// JogLogs
	//----------------------------------------------------------------------------

	public synchronized long insertJogLog(JogLog jogLog) {
        // The JogId copied from the log ties the point to its jog. Nothing checks that the jog
        // exists, so a log with a wrong id is stored anyway. The returned row id, or -1 on
        // failure, is also written into the JogLog.
        ContentValues initialValues = new ContentValues();
        initialValues.put("JogId", jogLog.getJogId());
        initialValues.put("Latitude", jogLog.getLatitude());
        initialValues.put("Longitude", jogLog.getLongitude());
        initialValues.put("SpeedKmPerHour", jogLog.getSpeedKmPerHour());
        initialValues.put("Altitude", jogLog.getAltitude());
        initialValues.put("ElapsedTime", jogLog.getElapsedTime());
        initialValues.put("PointType", jogLog.getPointType());

        long jogLogId = mDb.insert("JogLogs", null, initialValues);
        jogLog.setJogLogId(jogLogId);
        return jogLogId;
	}

	/**
	 * JogId is not among the rewritten columns, so this cannot move a point to a different jog.
	 * Returns false when no row has the log's id.
	 */
	public synchronized boolean updateJogLog(JogLog jogLog) {
        ContentValues args = new ContentValues();
        args.put("Latitude", jogLog.getLatitude());
        args.put("Longitude", jogLog.getLongitude());
        args.put("SpeedKmPerHour", jogLog.getSpeedKmPerHour());
        args.put("Altitude", jogLog.getAltitude());
        args.put("ElapsedTime", jogLog.getElapsedTime());
        args.put("PointType", jogLog.getPointType());

        return mDb.update("JogLogs", args, "_id = " + jogLog.getJogLogId(), null) > 0;
	}
	
	/**
	 * Deletes only the one JogLogs row; BioLogs and the parent jog are untouched.
	 */
	public synchronized void deleteJogLog(long jogLogId) {
        // TODO:  If this is ever used, it would be good to also update BioLogs here
        String sql = "DELETE FROM JogLogs WHERE _id = " + jogLogId;
        mDb.execSQL(sql);
	}
	
	//----------------------------------------------------------------------------
    // BioLogs
    //----------------------------------------------------------------------------

    public synchronized long insertBioLog(BioLog bioLog) {
        // Same pattern as insertJogLog: the JogId links the sample to its jog, and the new row id
        // or -1 is written back into the BioLog.
        ContentValues initialValues = new ContentValues();
        initialValues.put("JogId", bioLog.getJogId());
        initialValues.put("HeartRate", bioLog.getHeartRate());
        initialValues.put("ElapsedTime", bioLog.getElapsedTime());

        long bioLogId = mDb.insert("BioLogs", null, initialValues);
        bioLog.setBioLogId(bioLogId);
        return bioLogId;
    }

    /**
     * Only HeartRate and ElapsedTime are rewritten; the sample stays attached to its original jog.
     * Returns false when no row has the sample's id.
     */
    public synchronized boolean updateBioLog(BioLog bioLog) {
        ContentValues args = new ContentValues();
        args.put("HeartRate", bioLog.getHeartRate());
        args.put("ElapsedTime", bioLog.getElapsedTime());

        return mDb.update("BioLogs", args, "_id = " + bioLog.getBioLogId(), null) > 0;
    }

    /**
     * Removes the one heart-rate row; the jog and its GPS points stay.
     */
    public synchronized void deleteBioLog(long bioLogId) {
        String sql = "DELETE FROM BioLogs WHERE _id = " + bioLogId;
        mDb.execSQL(sql);
    }
    
	//----------------------------------------------------------------------------
	// Jogs and JogLogs
	//----------------------------------------------------------------------------
	
	public synchronized ArrayList<JogLog> fetchJogLogs(long jogId) {
		// Returns the jog's GPS points sorted by ElapsedTime, with ties kept in insertion order
		// through the row id. Points stored at times 5, 5 and 3 come back as 3, then the two 5s in
		// the order they were inserted. An unknown jogId gives an empty list.
		ArrayList<JogLog> jogLogs = new ArrayList<JogLog>();

		String sql = "SELECT _id AS JogLogId, JogId, Latitude, Longitude, SpeedKmPerHour, Altitude, ElapsedTime, PointType "; 
		sql += "FROM JogLogs ";
		sql += "WHERE JogId = " + jogId;
        		
        sql += " ORDER BY ElapsedTime, JogLogId";

		Cursor cursor = mDb.rawQuery(sql, null);

		if (cursor != null) {
			try {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					JogLog jogLog = new JogLog();

					jogLog.setPropertiesWithCursor(cursor);				
					jogLogs.add(jogLog);
				}
			} finally {
				cursor.close();
			}
		}
		return jogLogs;	
	}

	public synchronized ArrayList<BioLog> fetchBioLogs(long jogId) {
		// Same ordering rule as fetchJogLogs: by ElapsedTime, then by row id, giving an empty list
		// for a jog with no samples.
		ArrayList<BioLog> bioLogs = new ArrayList<BioLog>();

		String sql = "SELECT _id AS BioLogId, JogId, HeartRate, ElapsedTime "; 
		sql += "FROM BioLogs ";
		sql += "WHERE JogId = " + jogId;
        		
        sql += " ORDER BY ElapsedTime, BioLogId";

		Cursor cursor = mDb.rawQuery(sql, null);

		if (cursor != null) {
			try {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					BioLog bioLog = new BioLog();

					bioLog.setPropertiesWithCursor(cursor);				
					bioLogs.add(bioLog);
				}
			} finally {
				cursor.close();
			}
		}
		return bioLogs;	
	}
    
    //----------------------------------------------------------------------------
    // Preferences
    //----------------------------------------------------------------------------
    public synchronized long insertPreferences(Preferences preferences) {
        // Writes every preferences column. Each boolean getter is turned into 1 or 0, matching the
        // integer columns that onUpgrade backfills with 0 or 1. ShowWelcomeWizardNextLaunch is put
        // straight from its getter without that conversion. The returned row id, or -1 on failure,
        // is written into the Preferences object.
        ContentValues initialValues = new ContentValues();
        initialValues.put("DisplayUnits", preferences.getDisplayUnits());
        initialValues.put("BodyWeightUnits", preferences.getBodyWeightUnits());

        if (preferences.getDoNotShowUpgradeMessage())
            initialValues.put("DoNotShowUpgradeMessage", 1);
        else
            initialValues.put("DoNotShowUpgradeMessage", 0);

        if (preferences.getAutoSyncJogs())
            initialValues.put("AutoSyncJogs", 1);
        else
            initialValues.put("AutoSyncJogs", 0);

        initialValues.put("UserName", preferences.getUserName());

        if (preferences.getRememberPassword())
            initialValues.put("RememberPassword", 1);
        else
            initialValues.put("RememberPassword", 0);

        initialValues.put("Password", preferences.getPassword());
        initialValues.put("GpsUpdateFrequencyMeters", preferences.getGpsUpdateFrequencyMeters());

        if (preferences.getEnableSocialNetworkingUpdates())
            initialValues.put("EnableSocialNetworkingUpdates", 1);
        else
            initialValues.put("EnableSocialNetworkingUpdates", 0);

        if (preferences.getAutoSocialNetStatusUpdate())
            initialValues.put("AutoSocialNetStatusUpdate", 1);
        else
            initialValues.put("AutoSocialNetStatusUpdate", 0);

        if (preferences.getUpdateSocialNetStatusAtStartOfJog())
            initialValues.put("UpdateSocialNetStatusAtStartOfJog", 1);
        else
            initialValues.put("UpdateSocialNetStatusAtStartOfJog", 0);

        if (preferences.getUpdateSocialNetStatusDuringJog())
            initialValues.put("UpdateSocialNetStatusDuringJog", 1);
        else
            initialValues.put("UpdateSocialNetStatusDuringJog", 0);

        if (preferences.getUpdateSocialNetStatusAtEndOfJog())
            initialValues.put("UpdateSocialNetStatusAtEndOfJog", 1);
        else
            initialValues.put("UpdateSocialNetStatusAtEndOfJog", 0);

        initialValues.put("UpdateDuringJogTimeIntervalMinutes", preferences.getUpdateDuringJogTimeIntervalMinutes());
        initialValues.put("LastActivity", preferences.getLastActivity());
        initialValues.put("LastTargetHeartRateLow", preferences.getLastTargetHeartRateLow());
        initialValues.put("LastTargetHeartRateHigh", preferences.getLastTargetHeartRateHigh());
        initialValues.put("BodyWeight", preferences.getBodyWeight());
        initialValues.put("Age", preferences.getAge());

        if (preferences.getUseBioMonitor())
            initialValues.put("UseBioMonitor", 1);
        else
            initialValues.put("UseBioMonitor", 0);

        initialValues.put("BioMonitorTypeCode", preferences.getBioMonitorTypeCode());
        initialValues.put("BioMonitorDeviceName", preferences.getBioMonitorDeviceName());
        initialValues.put("BioMonitorDeviceAddress", preferences.getBioMonitorDeviceAddress());
        initialValues.put("ShowWelcomeWizardNextLaunch", preferences.getShowWelcomeWizardNextLaunch());

        if (preferences.getUseWakeLock())
                initialValues.put("UseWakeLock", 1);
        else
                initialValues.put("UseWakeLock", 0);

        if (preferences.getUseAnnouncements())
                initialValues.put("UseAnnouncements", 1);
        else
                initialValues.put("UseAnnouncements", 0);

        initialValues.put("AnnounceTimeIntervalSeconds", preferences.getAnnounceTimeIntervalSeconds());
        initialValues.put("AnnounceTimeIntervalUnits", preferences.getAnnounceTimeIntervalUnits());
        initialValues.put("AnnounceDistanceIntervalSeconds", preferences.getAnnounceDistanceIntervalSeconds());
        initialValues.put("AnnounceDistanceIntervalUnits", preferences.getAnnounceDistanceIntervalUnits());
        initialValues.put("AnnounceSpeedIntervalSeconds", preferences.getAnnounceSpeedIntervalSeconds());
        initialValues.put("AnnounceSpeedIntervalUnits", preferences.getAnnounceSpeedIntervalUnits());
        initialValues.put("AnnouncePaceIntervalSeconds", preferences.getAnnouncePaceIntervalSeconds());
        initialValues.put("AnnouncePaceIntervalUnits", preferences.getAnnouncePaceIntervalUnits());
        initialValues.put("AnnounceHeartRateIntervalSeconds", preferences.getAnnounceHeartRateIntervalSeconds());
        initialValues.put("AnnounceHeartRateIntervalUnits", preferences.getAnnounceHeartRateIntervalUnits());

        if (preferences.getUseAutoPauseResume())
                initialValues.put("UseAutoPauseResume", 1);
        else
                initialValues.put("UseAutoPauseResume", 0);

        initialValues.put("AutoPauseIntervalSeconds", preferences.getAutoPauseIntervalSeconds());
        initialValues.put("AutoResumeIntervalSeconds", preferences.getAutoResumeIntervalSeconds());
        initialValues.put("DefaultAdNetwork", preferences.getDefaultAdNetwork());
        initialValues.put("HUDTextScaling", preferences.getHudTextScaling());

        if (preferences.getShowNotifications())
                initialValues.put("ShowNotifications", 1);
        else
                initialValues.put("ShowNotifications", 0);

        long preferencesId = mDb.insert("Preferences", null, initialValues);
        preferences.setPreferencesId(preferencesId);
        return preferencesId;
    }

    /**
     * Rewrites every column of the row whose _id is the object's id, converting booleans to 1 or 0
     * the same way insertPreferences does. Returns false when no row has that id.
     */
    public synchronized boolean updatePreferences(Preferences preferences) {
        ContentValues args = new ContentValues();
        args.put("DisplayUnits", preferences.getDisplayUnits());
        args.put("BodyWeightUnits", preferences.getBodyWeightUnits());

        if (preferences.getDoNotShowUpgradeMessage())
            args.put("DoNotShowUpgradeMessage", 1);
        else
            args.put("DoNotShowUpgradeMessage", 0);

        if (preferences.getAutoSyncJogs())
            args.put("AutoSyncJogs", 1);
        else
            args.put("AutoSyncJogs", 0);

        args.put("UserName", preferences.getUserName());

        if (preferences.getRememberPassword())
            args.put("RememberPassword", 1);
        else
            args.put("RememberPassword", 0);

        args.put("Password", preferences.getPassword());
        args.put("GpsUpdateFrequencyMeters", preferences.getGpsUpdateFrequencyMeters());

        if (preferences.getEnableSocialNetworkingUpdates())
            args.put("EnableSocialNetworkingUpdates", 1);
        else
            args.put("EnableSocialNetworkingUpdates", 0);

        if (preferences.getAutoSocialNetStatusUpdate())
            args.put("AutoSocialNetStatusUpdate", 1);
        else
            args.put("AutoSocialNetStatusUpdate", 0);

        if (preferences.getUpdateSocialNetStatusAtStartOfJog())
            args.put("UpdateSocialNetStatusAtStartOfJog", 1);
        else
            args.put("UpdateSocialNetStatusAtStartOfJog", 0);

        if (preferences.getUpdateSocialNetStatusDuringJog())
            args.put("UpdateSocialNetStatusDuringJog", 1);
        else
            args.put("UpdateSocialNetStatusDuringJog", 0);

        if (preferences.getUpdateSocialNetStatusAtEndOfJog())
            args.put("UpdateSocialNetStatusAtEndOfJog", 1);
        else
            args.put("UpdateSocialNetStatusAtEndOfJog", 0);

        args.put("UpdateDuringJogTimeIntervalMinutes", preferences.getUpdateDuringJogTimeIntervalMinutes());
        args.put("LastActivity", preferences.getLastActivity());
        args.put("LastTargetHeartRateLow", preferences.getLastTargetHeartRateLow());
        args.put("LastTargetHeartRateHigh", preferences.getLastTargetHeartRateHigh());
        args.put("BodyWeight", preferences.getBodyWeight());
        args.put("Age", preferences.getAge());

        if (preferences.getUseBioMonitor())
            args.put("UseBioMonitor", 1);
        else
            args.put("UseBioMonitor", 0);

        args.put("BioMonitorTypeCode", preferences.getBioMonitorTypeCode());
        args.put("BioMonitorDeviceName", preferences.getBioMonitorDeviceName());
        args.put("BioMonitorDeviceAddress", preferences.getBioMonitorDeviceAddress());
        args.put("ShowWelcomeWizardNextLaunch", preferences.getShowWelcomeWizardNextLaunch());

        if (preferences.getUseWakeLock())
            args.put("UseWakeLock", 1);
        else
            args.put("UseWakeLock", 0);

        if (preferences.getUseAnnouncements())
            args.put("UseAnnouncements", 1);
        else
            args.put("UseAnnouncements", 0);

        args.put("AnnounceTimeIntervalSeconds", preferences.getAnnounceTimeIntervalSeconds());
        args.put("AnnounceTimeIntervalUnits", preferences.getAnnounceTimeIntervalUnits());
        args.put("AnnounceDistanceIntervalSeconds", preferences.getAnnounceDistanceIntervalSeconds());
        args.put("AnnounceDistanceIntervalUnits", preferences.getAnnounceDistanceIntervalUnits());
        args.put("AnnounceSpeedIntervalSeconds", preferences.getAnnounceSpeedIntervalSeconds());
        args.put("AnnounceSpeedIntervalUnits", preferences.getAnnounceSpeedIntervalUnits());
        args.put("AnnouncePaceIntervalSeconds", preferences.getAnnouncePaceIntervalSeconds());
        args.put("AnnouncePaceIntervalUnits", preferences.getAnnouncePaceIntervalUnits());
        args.put("AnnounceHeartRateIntervalSeconds", preferences.getAnnounceHeartRateIntervalSeconds());
        args.put("AnnounceHeartRateIntervalUnits", preferences.getAnnounceHeartRateIntervalUnits());

        if (preferences.getUseAutoPauseResume())
                args.put("UseAutoPauseResume", 1);
        else
                args.put("UseAutoPauseResume", 0);

        args.put("AutoPauseIntervalSeconds", preferences.getAutoPauseIntervalSeconds());
        args.put("AutoResumeIntervalSeconds", preferences.getAutoResumeIntervalSeconds());
        args.put("DefaultAdNetwork", preferences.getDefaultAdNetwork());
        args.put("HUDTextScaling", preferences.getHudTextScaling());

        if (preferences.getShowNotifications())
                args.put("ShowNotifications", 1);
        else
                args.put("ShowNotifications", 0);

        boolean returnVal = mDb.update("Preferences", args, "_id = " + preferences.getPreferencesId(), null) > 0;
        // Runs after the write whether or not a row matched, so listeners are notified even when
        // the update returned false.
        Preferences.notifyPreferencesChanged();
        return returnVal;
    }

    /**
     * Removes the row outright. Per the note in fetchOrCreatePreferences, the next fetch on an
     * empty table then inserts a fresh row built from a new Preferences object.
     */
    public synchronized void deletePreferences(long preferencesId) {
        String sql = "DELETE FROM Preferences WHERE _id = " + preferencesId;
        mDb.execSQL(sql);
    }

    /**
     * Returns the stored row with the lowest id or, if the table is empty, saves a new default
     * Preferences and returns it with its new id. Calling insertPreferences from here does not
     * deadlock, because Java monitors are reentrant for the thread already holding this adapter's
     * lock.
     */
    public synchronized Preferences fetchOrCreatePreferences() {
        Preferences preferences = new Preferences();

        String sql = "SELECT _id AS PreferencesId, DisplayUnits, BodyWeightUnits, DoNotShowUpgradeMessage, AutoSyncJogs, UserName, RememberPassword, Password, GpsUpdateFrequencyMeters, EnableSocialNetworkingUpdates, AutoSocialNetStatusUpdate, UpdateSocialNetStatusAtStartOfJog, UpdateSocialNetStatusDuringJog, UpdateSocialNetStatusAtEndOfJog, UpdateDuringJogTimeIntervalMinutes, LastActivity, LastTargetHeartRateLow, LastTargetHeartRateHigh, BodyWeight, Age, UseBioMonitor, BioMonitorTypeCode, BioMonitorDeviceName, BioMonitorDeviceAddress, ShowWelcomeWizardNextLaunch, UseWakeLock, UseAnnouncements, AnnounceTimeIntervalSeconds, AnnounceTimeIntervalUnits, AnnounceDistanceIntervalSeconds, AnnounceDistanceIntervalUnits, AnnounceSpeedIntervalSeconds, AnnounceSpeedIntervalUnits, AnnouncePaceIntervalSeconds, AnnouncePaceIntervalUnits, AnnounceHeartRateIntervalSeconds, AnnounceHeartRateIntervalUnits, UseAutoPauseResume, AutoPauseIntervalSeconds, AutoResumeIntervalSeconds, DefaultAdNetwork, HUDTextScaling, ShowNotifications "; 
        sql += "FROM Preferences ";
        // NOTE:  This only returns the first one, if there is more than one row in the table.  However it is intended to be a single-row table.  So this shouldn't be an issue, as long as we either only update by ID, add only when the preferences table is empty, or don't delete from the table.
        sql += "ORDER BY PreferencesId LIMIT 1";

        Cursor cursor = mDb.rawQuery(sql, null);

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    // If the cursor were null, neither branch runs and the default object is
                    // returned without being saved.
                    preferences.setPropertiesWithCursor(cursor);				
                } else {
                    // in case we're just starting app for the first time, and there wasn't a Preferences entry yet
                    insertPreferences(preferences);
                }
            } finally {
                cursor.close();
            }
        }

        return preferences;
    }
    
    //----------------------------------------------------------------------------
    // WorkStatus
    //----------------------------------------------------------------------------
    public synchronized long insertWorkStatus(WorkStatus workStatus) {
        // Writes the three status columns; the new row id, or -1, is written back into the
        // WorkStatus.
        ContentValues initialValues = new ContentValues();
        initialValues.put("WorkName", workStatus.getWorkName());
        initialValues.put("LastStatusCode", workStatus.getLastStatusCode());
        initialValues.put("LastStatusMessage", workStatus.getLastStatusMessage());

        long workStatusId = mDb.insert("WorkStatus", null, initialValues);
        workStatus.setWorkStatusId(workStatusId);
        return workStatusId;
    }

    /**
     * Rewrites the name, code and message of the row with this object's id; returns false when no
     * row has that id.
     */
    public synchronized boolean updateWorkStatus(WorkStatus workStatus) {
        ContentValues args = new ContentValues();
        args.put("WorkName", workStatus.getWorkName());
        args.put("LastStatusCode", workStatus.getLastStatusCode());
        args.put("LastStatusMessage", workStatus.getLastStatusMessage());

        return mDb.update("WorkStatus", args, "_id = " + workStatus.getWorkStatusId(), null) > 0;
    }

    /**
     * After this, the next fetchOrCreateWorkStatusByWorkName call for the same name inserts a
     * fresh row.
     */
    public synchronized void deleteWorkStatus(long workStatusId) {
        String sql = "DELETE FROM WorkStatus WHERE _id = " + workStatusId;
        mDb.execSQL(sql);
    }

    /**
     * Returns the first row stored under workName, creating one on first use. The first call for a
     * name inserts a row with code -1 and an empty message; later calls return whatever was last
     * saved with updateWorkStatus.
     */
    public synchronized WorkStatus fetchOrCreateWorkStatusByWorkName(String workName) {
        WorkStatus workStatus = new WorkStatus();

        String sql = "SELECT _id AS WorkStatusId, WorkName, LastStatusCode, LastStatusMessage "; 
        sql += "FROM WorkStatus ";
        sql += "WHERE WorkName = ?";
        
        Cursor cursor = mDb.rawQuery(sql, new String[] { String.valueOf(workName) });

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    workStatus.setPropertiesWithCursor(cursor);				
                } else {
                    // no row yet for this work name, so create one
                    workStatus.setWorkName(workName);
                    // A new row starts with status code -1 and an empty message, rather than the
                    // NULLs an unset column would hold.
                    workStatus.setLastStatusCode(-1);
                    workStatus.setLastStatusMessage("");
                    // The returned id is assigned so a later updateWorkStatus on this object
                    // targets the row just inserted.
                    workStatus.setWorkStatusId(insertWorkStatus(workStatus));
                }
            } finally {
                cursor.close();
            }
        }

        return workStatus;
    }
    
    //----------------------------------------------------------------------------
	// Counters
	//----------------------------------------------------------------------------
	
	public synchronized long insertCounter(Counter counter) {
		// Stores code, user and value; the new row id, or -1, is written back into the Counter.
		ContentValues initialValues = new ContentValues();
        initialValues.put("CounterCode", counter.getCounterCode());
        initialValues.put("UserName", counter.getUserName());
        initialValues.put("Value", counter.getValue());
        
        long counterId = mDb.insert("Counters", null, initialValues);
        counter.setCounterId(counterId);
        return counterId;
	}

	/**
	 * Rewrites all three columns of the row with the counter's id; returns false when no row has
	 * that id.
	 */
	public synchronized boolean updateCounter(Counter counter) {
        ContentValues args = new ContentValues();
		args.put("CounterCode", counter.getCounterCode());
        args.put("UserName", counter.getUserName());
        args.put("Value", counter.getValue());

        return mDb.update("Counters", args, "_id = " + counter.getCounterId(), null) > 0;
	}
	
	/**
	 * After this, getCounter for that code and user returns null, and incrementCounter starts
	 * again at 1.
	 */
	public synchronized void deleteCounter(long counterId) {
		String sql = "DELETE FROM Counters WHERE _id = " + counterId;
		mDb.execSQL(sql);
	}
	
	/**
	 * Returns the first row matching counterCode and userName, or null when there is none.
	 */
	public synchronized Counter getCounter(String counterCode, String userName) {
		Counter counter = new Counter();
		
		String sql = "SELECT _id AS CounterId, CounterCode, UserName, Value "; 
		sql += "FROM Counters ";
		sql += "WHERE CounterCode = ?";
		
		String[] selectionArgs;
		// A SQL comparison with = NULL never matches, so a null user needs IS NULL. This lets
		// counters stored without a user be found again.
		if (userName == null) {
			sql += " AND UserName IS NULL";
			selectionArgs = new String[] { String.valueOf(counterCode) };
		} else {
			sql += " AND UserName = ?";
			selectionArgs = new String[] { String.valueOf(counterCode), userName };
		}
		
		Cursor cursor = mDb.rawQuery(sql, selectionArgs);

		if (cursor != null) {
			try {
				cursor.moveToFirst();
				if (cursor.isAfterLast()) {
					// Returning from inside the try still runs the finally block, so the cursor is
					// closed on this path too.
					return null;
				}
				counter.setPropertiesWithCursor(cursor);
			} finally {
				cursor.close();
			}
		} else {
			return null;
		}
		
		return counter;
	}
	
	/**
	 * Reads, changes and saves under the adapter lock, so two calls through the same adapter
	 * cannot both read the same old value. A missing counter is inserted with 1 and 1 is returned;
	 * a stored 4 becomes 5, which is saved and returned. As a Java int, a value at
	 * Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
	 */
	public synchronized int incrementCounter(String counterCode, String userName) {
		Counter counter = getCounter(counterCode, userName);
		if (counter == null) {
			counter = new Counter();
			counter.setCounterCode(counterCode);
			counter.setUserName(userName);
			counter.setValue(1);
			insertCounter(counter);
			return 1;
		} else {
			int value = counter.getValue();
			value++;
			counter.setValue(value);
			updateCounter(counter);
			return value;
		}
	}

	/**
	 * Inserts the counter with the given value when none matches code and user, and otherwise
	 * overwrites the stored value. Either way, the following getCounter returns that value.
	 */
	public synchronized void setCounter(String counterCode, String userName, int value) {
		Counter counter = getCounter(counterCode, userName);
		if (counter == null) {
			counter = new Counter();
			counter.setCounterCode(counterCode);
			counter.setUserName(userName);
			counter.setValue(value);
			insertCounter(counter);
		} else {
			counter.setValue(value);
			updateCounter(counter);
		}
	}

	// TODO 0: (Optional) Make an equivalent to fetchAll that returns all the Counter rows, if there's ever a reason to do that.
}
