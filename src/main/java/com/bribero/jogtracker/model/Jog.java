/*
 * Models one recorded activity: its metadata, sync bookkeeping, cached totals, and optional lists
 * of GPS track points and heart-rate samples. Totals are stored, not computed when read.
 * updateTotalTimeDistanceAndSpeed and updateTotalBioMetrics rebuild them from the lists, so they
 * must be called after the lists change. An instance is filled from a database cursor row or built
 * from an XML document. Speed, pace and calorie figures are derived through JogTrackerToolkit from
 * the cached totals.
 */
package com.bribero.jogtracker.model;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import com.bribero.core.convert.Convert;
import com.bribero.core.xml.XmlUtil;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.core.JogTrackerToolkit;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Jog implements Serializable
{

	// Constants
	private static final long serialVersionUID = -8631082724719112155L;
	/**
	 * Values for syncStatus; a new jog starts at NOT_READY.
	 */
	public static final int NOT_READY = -1;
	public static final int NOT_SYNCED = 0;
	public static final int SYNCED = 1;
	public static final int SYNC_FAILED = 2;
	/**
	 * Activity keys are these fixed English strings, which are stored and compared;
	 * activityTypeToName turns them into localized labels for display.
	 */
	public static final String ACTIVITY_RUNNING = "Running";
	public static final String ACTIVITY_WALKING = "Walking";
	public static final String ACTIVITY_CYCLING = "Cycling";
	public static final String ACTIVITY_SKATING = "Skating";
	public static final String ACTIVITY_HIKING = "Hiking";
	public static final String ACTIVITY_SWIMMING = "Swimming";
	public static final String ACTIVITY_ROWING = "Rowing";
	public static final String ACTIVITY_SKIING = "Skiing";
	public static final String ACTIVITY_WHEELCHAIR = "Wheelchair";
	public static final String ACTIVITY_DRIVING = "Driving";
	public static final String ACTIVITY_OTHER = "Other";
	/**
	 * Kept in the same order as getActivityNames, so an index into one array picks the matching
	 * entry in the other.
	 */
	public static String[] ACTIVITY_TYPES = new String[] { ACTIVITY_RUNNING, ACTIVITY_WALKING, ACTIVITY_CYCLING, ACTIVITY_SKATING, ACTIVITY_HIKING, ACTIVITY_SWIMMING, ACTIVITY_ROWING, ACTIVITY_SKIING, ACTIVITY_WHEELCHAIR, ACTIVITY_DRIVING, ACTIVITY_OTHER };

	// State
	private long jogId = -1;
	private String userName = "";
	/**
	 * Formatted text of the jog time, kept next to jogDateMillis, which holds the same instant in
	 * epoch milliseconds.
	 */
	private String jogDate;
	private long jogDateMillis;
	private int bodyWeight;
	private String syncID;
	private int syncStatus = NOT_READY;
	/**
	 * Both sync indexes start at -1, below any valid list position.
	 */
	private long lastSyncedJogLogIndex = -1;
	private long lastSyncedBioLogIndex = -1;
	/**
	 * Default matches ACTIVITY_RUNNING.
	 */
	private String activityType = "Running";
	/**
	 * Cached totals change only through setters, loaders or the update methods, never on their own
	 * when the logs change.
	 */
	private long cachedTotalTime;
	private float cachedTotalDistanceMiles;
	private float cachedTotalDistanceKm;
	private float cachedMaxSpeedKmPerHour;
	private short cachedAverageHeartRate;
	private int cachedCalories;
	private short targetHeartRateLow;
	private short targetHeartRateHigh;
	private short targetHeartRateMax;
	/**
	 * Potential distances follow the cached ones after each cached-distance setter, cursor load or
	 * recompute, but their own setters can change them separately. updateTotalTimeDistanceAndSpeed
	 * computes calories from the potential km value.
	 */
	private float potentialTotalDistanceMiles;
	private float potentialTotalDistanceKm;
	private String sourceVersionCode = "A114";
	private boolean isJogDetailDownloaded = true;
	/**
	 * Both lists stay null until they are set or parsed; the update methods accept null.
	 */
	private ArrayList<JogLog> jogLogs;
	private ArrayList<BioLog> bioLogs;

	public long getJogId()
	{
		return jogId;
	}

	public void setJogId(long jogId)
	{
		this.jogId = jogId;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getJogDate()
	{
		return jogDate;
	}

	public void setJogDate(String jogDate)
	{
		this.jogDate = jogDate;
	}

	public long getJogDateMillis()
	{
		return jogDateMillis;
	}

	public void setJogDateMillis(long jogDateMillis)
	{
		this.jogDateMillis = jogDateMillis;
	}

	public int getBodyWeight()
	{
		return bodyWeight;
	}

	public void setBodyWeight(int bodyWeight)
	{
		this.bodyWeight = bodyWeight;
	}

	public String getSyncID()
	{
		return syncID;
	}

	public void setSyncID(String syncID)
	{
		this.syncID = syncID;
	}

	public int getSyncStatus()
	{
		return syncStatus;
	}

	public void setSyncStatus(int syncStatus)
	{
		this.syncStatus = syncStatus;
	}

	public long getCachedTotalTime()
	{
		return cachedTotalTime;
	}

	public void setCachedTotalTime(long cachedTotalTime)
	{
		this.cachedTotalTime = cachedTotalTime;
	}

	public float getCachedTotalDistanceMiles()
	{
		return cachedTotalDistanceMiles;
	}

	public void setCachedTotalDistanceMiles(float cachedTotalDistanceMiles)
	{
		this.cachedTotalDistanceMiles = cachedTotalDistanceMiles;
		// Resets the potential distance to the new cached one, so any value set on its own earlier
		// is lost; the km setter below does the same.
		this.potentialTotalDistanceMiles = cachedTotalDistanceMiles;
	}

	public float getCachedTotalDistanceKm()
	{
		return cachedTotalDistanceKm;
	}

	public void setCachedTotalDistanceKm(float cachedTotalDistanceKm)
	{
		this.cachedTotalDistanceKm = cachedTotalDistanceKm;
		this.potentialTotalDistanceKm = cachedTotalDistanceKm;
	}

	public float getCachedMaxSpeedKmPerHour()
	{
		return cachedMaxSpeedKmPerHour;
	}

	public void setCachedMaxSpeedKmPerHour(float cachedMaxSpeedKmPerHour)
	{
		this.cachedMaxSpeedKmPerHour = cachedMaxSpeedKmPerHour;
	}

	public float getCachedMaxSpeedMilesPerHour()
	{
		// Derived on each call from the stored km/h value; no miles-per-hour value is stored.
		return Convert.kmPerHourToMilesPerHour(this.cachedMaxSpeedKmPerHour);
	}

	public short getCachedAverageHeartRate()
	{
		return cachedAverageHeartRate;
	}

	public void setCachedAverageHeartRate(short cachedAverageHeartRate)
	{
		this.cachedAverageHeartRate = cachedAverageHeartRate;
	}

	public float getCachedTotalSpeedKmPerHour()
	{
		// Average speed over the whole jog from cached distance and total time; the unit follows
		// the distance passed in.
		return JogTrackerToolkit.getSpeedUnitsPerHour(this.cachedTotalDistanceKm, this.cachedTotalTime);
	}

	public float getCachedTotalSpeedMilesPerHour()
	{
		return JogTrackerToolkit.getSpeedUnitsPerHour(this.cachedTotalDistanceMiles, this.cachedTotalTime);
	}

	public float getCachedTotalPaceMinutesPerKm()
	{
		// Pace is derived from the average speed above, so it shows any staleness in the cached
		// totals.
		return JogTrackerToolkit.getPaceMinutesPerUnit(this.getCachedTotalSpeedKmPerHour());
	}

	public float getCachedTotalPaceMinutesPerMile()
	{
		return JogTrackerToolkit.getPaceMinutesPerUnit(this.getCachedTotalSpeedMilesPerHour());
	}

	public int getCachedCalories()
	{
		return cachedCalories;
	}
	
	public int getCaloriesBurned(int weight)
	{
		// Unlike the cached calories, this uses the given weight instead of bodyWeight, and
		// cachedTotalDistanceKm instead of the potential distance.
		return JogTrackerToolkit.getCaloriesBurned(this.activityType, weight, this.cachedTotalTime, this.cachedTotalDistanceKm);
	}

	public void setCachedCalories(int cachedCalories)
	{
		this.cachedCalories = cachedCalories;
	}

	public short getTargetHeartRateLow()
	{
		return targetHeartRateLow;
	}

	public void setTargetHeartRateLow(short targetHeartRateLow)
	{
		this.targetHeartRateLow = targetHeartRateLow;
	}

	public short getTargetHeartRateHigh()
	{
		return targetHeartRateHigh;
	}

	public void setTargetHeartRateHigh(short targetHeartRateHigh)
	{
		this.targetHeartRateHigh = targetHeartRateHigh;
	}

	public short getTargetHeartRateMax()
	{
		return targetHeartRateMax;
	}

	public void setTargetHeartRateMax(short targetHeartRateMax)
	{
		this.targetHeartRateMax = targetHeartRateMax;
	}

	public String getSourceVersionCode()
	{
		return sourceVersionCode;
	}

	public void setSourceVersionCode(String sourceVersionCode)
	{
		this.sourceVersionCode = sourceVersionCode;
	}

	public boolean getIsJogDetailDownloaded()
	{
		return isJogDetailDownloaded;
	}

	public void setIsJogDetailDownloaded(boolean isJogDetailDownloaded)
	{
		this.isJogDetailDownloaded = isJogDetailDownloaded;
	}

	public ArrayList<JogLog> getJogLogs()
	{
		return jogLogs;
	}

	public void setJogLogs(ArrayList<JogLog> jogLogs)
	{
		this.jogLogs = jogLogs;
	}

	public ArrayList<BioLog> getBioLogs()
	{
		return bioLogs;
	}

	public void setBioLogs(ArrayList<BioLog> bioLogs)
	{
		this.bioLogs = bioLogs;
	}

	public long getLastSyncedJogLogIndex()
	{
		return lastSyncedJogLogIndex;
	}

	public void setLastSyncedJogLogIndex(long lastSyncedJogLogIndex)
	{
		this.lastSyncedJogLogIndex = lastSyncedJogLogIndex;
	}

	public long getLastSyncedBioLogIndex()
	{
		return lastSyncedBioLogIndex;
	}

	public void setLastSyncedBioLogIndex(long lastSyncedBioLogIndex)
	{
		this.lastSyncedBioLogIndex = lastSyncedBioLogIndex;
	}

	public String getActivityType()
	{
		return activityType;
	}

	public void setActivityType(String activityType)
	{
		this.activityType = activityType;
	}

	public float getPotentialTotalDistanceMiles()
	{
		return potentialTotalDistanceMiles;
	}

	public void setPotentialTotalDistanceMiles(float potentialTotalDistanceMiles)
	{
		this.potentialTotalDistanceMiles = potentialTotalDistanceMiles;
	}
	
	public float getPotentialTotalDistanceKm()
	{
		return potentialTotalDistanceKm;
	}

	public void setPotentialTotalDistanceKm(float potentialTotalDistanceKm)
	{
		this.potentialTotalDistanceKm = potentialTotalDistanceKm;
	}

	public Jog()
	{
		// Stamps the new jog with the current time; the lists stay null until they are set or
		// loaded.
		this.setJogDateToCurrentDate();
		this.jogLogs = null;
		this.bioLogs = null;
	}
	
	/**
	 * Rebuilds total time, distance, max speed and calories from jogLogs. The logs must be in
	 * recording order, because total time comes from the last entry.
	 */
	public void updateTotalTimeDistanceAndSpeed()
	{
		
		// Get the total time
		this.cachedTotalTime = 0;
		if (this.jogLogs != null && this.jogLogs.size() > 0)
		{
			// Takes the last entry's elapsed time, not a sum: logs at 0, 5000 and 9000 ms give
			// 9000.
			this.cachedTotalTime = this.jogLogs.get(this.jogLogs.size() - 1).getElapsedTime();
		}

		// Calculate the total distance and max speed
		float totalDistance = 0F;
		this.cachedMaxSpeedKmPerHour = 0F;
		if (this.jogLogs != null)
		{
			JogLog lastJogLog = null;
			// Reused for every pair of points; distanceBetween writes the distance in meters into
			// results[0].
			float[] results = new float[3];
			for (JogLog jogLog : this.jogLogs)
			{
				
				// If this point has a usable distance from the previous one...
				if (jogLog.hasDistanceFromPrevious(lastJogLog))
				{
					// ...get the distance
					Location.distanceBetween(lastJogLog.getLatitude(), lastJogLog.getLongitude(), jogLog.getLatitude(), jogLog.getLongitude(), results);
					// A segment is skipped when hasDistanceFromPrevious rejects it: the first
					// point, a start or resume point, a point at 0,0, or a jump faster than its
					// limit. The distance of a skipped segment is lost, but its point's speed
					// still counts toward the max.
					totalDistance += results[0];
				}
				
				// If this point's speed is max, update the max speed
				if (jogLog.getSpeedKmPerHour() > this.cachedMaxSpeedKmPerHour)
				{
					// Max speed comes from each log's reported speed, not from speeds worked out
					// between positions.
					this.cachedMaxSpeedKmPerHour = jogLog.getSpeedKmPerHour();
				}
				
				// Move onto the next jog log
				lastJogLog = jogLog;

			}
			
		}
		
		// Set the cached values
		this.cachedTotalDistanceKm = Convert.metersToKm(totalDistance);
		// Miles are derived from the km value, which came from the summed meters.
		this.cachedTotalDistanceMiles = Convert.kmToMiles(this.cachedTotalDistanceKm);
		// Overwrites any separately set potential distances with the measured ones.
		this.potentialTotalDistanceKm = this.cachedTotalDistanceKm;
		this.potentialTotalDistanceMiles = this.cachedTotalDistanceMiles;
		// Uses the stored bodyWeight and the potential km just reset above, so this line must stay
		// after those two assignments.
		this.cachedCalories = JogTrackerToolkit.getCaloriesBurned(this.activityType, this.bodyWeight, this.cachedTotalTime, this.potentialTotalDistanceKm);

	}
	
	/**
	 * Averages heart rate over bioLogs. When bioLogs is null, the cached average is left
	 * unchanged.
	 */
	public void updateTotalBioMetrics()
	{
		if (this.bioLogs != null)
		{
			
			// Get the total heart rate
			long totalHeartRate = 0;
			for (BioLog bioLog : this.bioLogs)
			{
				// Summing into a long keeps many samples from overflowing a short or int.
				totalHeartRate += bioLog.getHeartRate();
			}
			
			// Calculate the average heart rate
			if (this.bioLogs.size() > 0)
			{
				// Integer division truncates: samples of 150, 151 and 153 sum to 454, and 454 / 3
				// gives 151.
				this.cachedAverageHeartRate = (short) (totalHeartRate / this.bioLogs.size());
			}
			else
			{
				// An empty list gives 0 and avoids dividing by zero.
				this.cachedAverageHeartRate = 0;
			}
		}

	}
	
	/**
	 * Reads columns 0 to 20 by position, so the query must select the jog columns in exactly this
	 * order.
	 */
	public void setPropertiesWithCursor(Cursor cursor)
	{
		this.jogId = cursor.getLong(0);
		this.userName = cursor.getString(1);
		this.jogDateMillis = cursor.getLong(2);
		this.jogDate = cursor.getString(3);
		this.bodyWeight = cursor.getInt(4);
		this.cachedTotalTime = cursor.getLong(5);
		this.cachedTotalDistanceMiles = cursor.getFloat(6);
		this.cachedTotalDistanceKm = cursor.getFloat(7);
		this.cachedMaxSpeedKmPerHour = cursor.getFloat(8);
		this.cachedAverageHeartRate = cursor.getShort(9);
		this.cachedCalories = cursor.getInt(10);
		this.syncID = cursor.getString(11);
		this.syncStatus = cursor.getInt(12);
		// Both sync index columns are read as int and widened to long.
		this.lastSyncedJogLogIndex = cursor.getInt(13);
		this.lastSyncedBioLogIndex = cursor.getInt(14);
		this.activityType = cursor.getString(15);
		this.targetHeartRateLow = cursor.getShort(16);
		this.targetHeartRateHigh = cursor.getShort(17);
		this.targetHeartRateMax = cursor.getShort(18);
		this.sourceVersionCode = cursor.getString(19);
		// Stored as an integer flag; any nonzero value means true.
		this.isJogDetailDownloaded = cursor.getInt(20) != 0;
		// Potential distances are not read from the row; they start equal to the cached ones.
		this.potentialTotalDistanceMiles = this.cachedTotalDistanceMiles;
		this.potentialTotalDistanceKm = this.cachedTotalDistanceKm;
	}
	
	public void setJogDateToCurrentDate()
	{
		// Both date fields come from one clock reading, so they describe the same instant.
		this.setJogDateMillis(System.currentTimeMillis());
		Date currentDate = new Date(this.getJogDateMillis());
		// Month, day, year, 12-hour time with an AM/PM marker and a time-zone name, formatted in
		// the device's default locale and zone.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a z");
		this.setJogDate(simpleDateFormat.format(currentDate));
	}
	
	/**
	 * Maps a stored activity key to its localized label. Unknown keys are returned unchanged, and
	 * a null key throws at the first equals call.
	 */
	public static String activityTypeToName(String activityType, Context context)
	{
		
		if (activityType.equals(Jog.ACTIVITY_CYCLING))
		{
			return context.getString(R.string.cycling);
		}
		if (activityType.equals(Jog.ACTIVITY_DRIVING))
		{
			return context.getString(R.string.driving);
		}
		if (activityType.equals(Jog.ACTIVITY_OTHER))
		{
			return context.getString(R.string.other);
		}
		if (activityType.equals(Jog.ACTIVITY_ROWING))
		{
			return context.getString(R.string.rowing);
		}
		if (activityType.equals(Jog.ACTIVITY_RUNNING))
		{
			return context.getString(R.string.running);
		}
		if (activityType.equals(Jog.ACTIVITY_SKIING))
		{
			return context.getString(R.string.skiing);
		}
		if (activityType.equals(Jog.ACTIVITY_SWIMMING))
		{
			return context.getString(R.string.swimming);
		}
		if (activityType.equals(Jog.ACTIVITY_WALKING))
		{
			return context.getString(R.string.walking);
		}
		if (activityType.equals(Jog.ACTIVITY_HIKING))
		{
			return context.getString(R.string.hiking);
		}
		if (activityType.equals(Jog.ACTIVITY_WHEELCHAIR))
		{
			return context.getString(R.string.wheelchair);
		}
		if (activityType.equals(Jog.ACTIVITY_SKATING))
		{
			return context.getString(R.string.skating);
		}
		return activityType;
		
	}
	
	public static String[] getActivityNames(Context context)
	{
		// Must stay in the same order as ACTIVITY_TYPES so that positions line up.
		return new String[] { context.getString(R.string.running), context.getString(R.string.walking), context.getString(R.string.cycling), context.getString(R.string.skating), context.getString(R.string.hiking), context.getString(R.string.swimming), context.getString(R.string.rowing), context.getString(R.string.skiing), context.getString(R.string.wheelchair), context.getString(R.string.driving), context.getString(R.string.other) };
	}
	
	/**
	 * Builds a Jog from a document whose root element is Jog. It reads the jog's fields by element
	 * name, then the jl children of JogLogs and the bl children of BioLogs.
	 */
	public static Jog createFromXml(Document document)
	{
		
		// Setup
		Node rootNode = XmlUtil.getChildNode(document, "Jog");
		// The constructor stamps the current time, which the JogDateMillis and JogDate values
		// below then overwrite.
		Jog jog = new Jog();
		Node jogLogsNode;
		Node bioLogsNode;
		List<Node> jogLogNodes;
		List<Node> bioLogNodes;
		ArrayList<JogLog> jogLogs;
		ArrayList<BioLog> bioLogs;

		// Copy parent values
		jog.setJogId(XmlUtil.getLong(rootNode, "PhoneJogID"));
		jog.setUserName(XmlUtil.getString(rootNode, "UserName"));
		jog.setSyncID(XmlUtil.getString(rootNode, "SyncID"));
		jog.setJogDateMillis(XmlUtil.getLong(rootNode, "JogDateMillis"));
		jog.setJogDate(XmlUtil.getString(rootNode, "JogDate"));
		jog.setBodyWeight(XmlUtil.getInt(rootNode, "BodyWeight"));
		jog.setCachedTotalTime(XmlUtil.getLong(rootNode, "CachedTotalTime"));
		// These two setters also copy the distances into the potential fields.
		jog.setCachedTotalDistanceMiles(XmlUtil.getFloat(rootNode, "CachedTotalDistanceMiles"));
		jog.setCachedTotalDistanceKm(XmlUtil.getFloat(rootNode, "CachedTotalDistanceKm"));
		jog.setCachedMaxSpeedKmPerHour(XmlUtil.getFloat(rootNode, "CachedMaxSpeedKmPerHour"));
		jog.setCachedAverageHeartRate(XmlUtil.getShort(rootNode, "CachedAverageHeartRate"));
		// Cached totals are taken from the document as given and are not recomputed here; call the
		// update methods to rebuild them from the parsed logs.
		jog.setCachedCalories(XmlUtil.getInt(rootNode, "CachedCalories"));
		jog.setActivityType(XmlUtil.getString(rootNode, "ActivityType"));
		jog.setTargetHeartRateLow(XmlUtil.getShort(rootNode, "TargetHeartRateLow"));
		jog.setTargetHeartRateHigh(XmlUtil.getShort(rootNode, "TargetHeartRateHigh"));
		jog.setTargetHeartRateMax(XmlUtil.getShort(rootNode, "TargetHeartRateMax"));
		jog.setSourceVersionCode(XmlUtil.getString(rootNode, "SourceVersionCode"));

		// Parse jog logs
		jogLogsNode = XmlUtil.getChildNode(rootNode, "JogLogs");
		jogLogNodes = XmlUtil.getChildNodes(jogLogsNode, "jl");
		jogLogs = new ArrayList<JogLog>();
		for (Node jogLogNode : jogLogNodes)
		{
			JogLog jogLog = new JogLog();
			// Each point takes the parent id read from PhoneJogID; jogLogId stays at its default
			// of 0.
			jogLog.setJogId(jog.getJogId());
			jogLog.setLatitude(XmlUtil.getDouble(jogLogNode, "la"));
			jogLog.setLongitude(XmlUtil.getDouble(jogLogNode, "lo"));
			jogLog.setSpeedKmPerHour(XmlUtil.getFloat(jogLogNode, "sk"));
			jogLog.setAltitude(XmlUtil.getDouble(jogLogNode, "al"));
			jogLog.setElapsedTime(XmlUtil.getLong(jogLogNode, "et"));
			// Point types arrive as one-letter codes; stringToPointType turns any unknown code
			// into INTERVAL_POINT.
			jogLog.setPointType(JogLog.stringToPointType(XmlUtil.getString(jogLogNode, "pt")));
			jogLogs.add(jogLog);
		}
		jog.setJogLogs(jogLogs);

		// Parse bio logs
		bioLogsNode = XmlUtil.getChildNode(rootNode, "BioLogs");
		bioLogNodes = XmlUtil.getChildNodes(bioLogsNode, "bl");
		bioLogs = new ArrayList<BioLog>();
		for (Node bioLogNode : bioLogNodes)
		{
			BioLog bioLog = new BioLog();
			// Only heart rate and elapsed time come from each bl element; bioLogId stays 0.
			bioLog.setJogId(jog.getJogId());
			bioLog.setHeartRate(XmlUtil.getShort(bioLogNode, "hr"));
			bioLog.setElapsedTime(XmlUtil.getLong(bioLogNode, "et"));
			bioLogs.add(bioLog);
		}
		// Both lists are set even when no entries were found, so after parsing the list getters
		// return non-null, possibly empty, lists.
		jog.setBioLogs(bioLogs);
		
		// Complete
		return jog;

	}

}
