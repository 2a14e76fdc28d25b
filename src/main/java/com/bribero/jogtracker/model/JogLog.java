package com.bribero.jogtracker.model;

import android.database.Cursor;
import android.location.Location;

import java.io.Serializable;

public class JogLog implements Serializable
{

	// Constants
	private static final long serialVersionUID = 2660526056832572367L;
	/**
	 * Stored as int in the database and as one-letter codes in XML via pointTypeToString.
	 */
	public static final int START_POINT = 0;
	public static final int STOP_POINT = 1;
	public static final int PAUSE_POINT = 2;
	public static final int RESUME_POINT = 3;
	public static final int INTERVAL_POINT = 4;

	// State
	private long jogLogId;
	private long jogId;
	private double latitude;
	private double longitude;
	private float speedKmPerHour;
	private double altitude;
	private long elapsedTime;
	private int pointType = INTERVAL_POINT;

	public long getJogLogId()
	{
		return jogLogId;
	}

	public void setJogLogId(long jogLogId)
	{
		this.jogLogId = jogLogId;
	}

	public long getJogId()
	{
		return jogId;
	}

	public void setJogId(long jogId)
	{
		this.jogId = jogId;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public float getSpeedKmPerHour()
	{
		return speedKmPerHour;
	}

	public void setSpeedKmPerHour(float speedKmPerHour)
	{
		this.speedKmPerHour = speedKmPerHour;
	}

	public double getAltitude()
	{
		return altitude;
	}

	public void setAltitude(double altitude)
	{
		this.altitude = altitude;
	}

	public long getElapsedTime()
	{
		return elapsedTime;
	}

	public void setElapsedTime(long elapsedTime)
	{
		this.elapsedTime = elapsedTime;
	}

	public int getPointType()
	{
		return pointType;
	}

	public void setPointType(int pointType)
	{
		this.pointType = pointType;
	}

	public boolean isStartOrResumePoint()
	{
		return this.getPointType() == START_POINT || this.getPointType() == RESUME_POINT;
	}

	/**
	 * Reads columns 0 to 7 by position, so the query must select them in this order.
	 */
	public void setPropertiesWithCursor(Cursor cursor)
	{
		this.jogLogId = cursor.getLong(0);
		this.jogId = cursor.getLong(1);
		this.latitude = cursor.getDouble(2);
		this.longitude = cursor.getDouble(3);
		this.speedKmPerHour = cursor.getFloat(4);
		this.altitude = cursor.getDouble(5);
		this.elapsedTime = cursor.getLong(6);
		this.pointType = cursor.getInt(7);
	}

	/**
	 * True only when the segment from lastJogLog should count toward distance: not the first point
	 * or a start or resume, both points have a fix, and the implied speed is plausible.
	 */
	public boolean hasDistanceFromPrevious(JogLog lastJogLog)
	{

		// If there is no previous point or this is a start or resume point...
		if (lastJogLog == null || this.isStartOrResumePoint())
		{
			
			// ...this point does not have a distance from the last point
			return false;
			
		}

		// If either point has no location data...
		if ((lastJogLog.latitude == 0 && lastJogLog.longitude == 0) || (this.latitude == 0 && this.longitude == 0))
		{
			
			// ...this point does not have a distance from the last point
			return false;
			
		}
		
		// Get the distance traveled
		float[] results = new float[3];
		Location.distanceBetween(lastJogLog.getLatitude(), lastJogLog.getLongitude(), this.getLatitude(), this.getLongitude(), results);
		float distanceTraveled = results[0];
		
		// Get the time elapsed
		long timeDelta = this.getElapsedTime() - lastJogLog.getElapsedTime();
		// A zero or negative time gap is rejected, which also avoids dividing by zero.
		if (timeDelta > 0)
		{
			
			// ...get the speed traveled
			float speedTraveled = timeDelta > 0 ? distanceTraveled / timeDelta : 0;
			
			// If this is a plausible speed (meters per millisecond, about 150 km/h)...
			if (speedTraveled < 0.0416)
			{
				
				// ...this point has a distance from the last point
				return true;
				
			}
			
		}
		
		// Assume that the data is bogus
		return false;
		
	}
	
	public static String pointTypeToString(int pointType)
	{
		// Unknown values fall back to "i".
		switch(pointType)
		{
		
			case START_POINT:
				return "s";
				
			case STOP_POINT:
				return "x";
				
			case PAUSE_POINT:
				return "p";

			case RESUME_POINT:
				return "r";

			case INTERVAL_POINT:
				return "i";

		}
		return "i";
	}
	
	/**
	 * Inverse of pointTypeToString; unknown codes become INTERVAL_POINT, and null throws.
	 */
	public static int stringToPointType(String pointType)
	{
		if (pointType.equals("i"))
		{
			return INTERVAL_POINT;
		}
		if (pointType.equals("p"))
		{
			return PAUSE_POINT;
		}
		if (pointType.equals("r"))
		{
			return RESUME_POINT;
		}
		if (pointType.equals("s"))
		{
			return START_POINT;
		}
		if (pointType.equals("x"))
		{
			return STOP_POINT;
		}
		return INTERVAL_POINT;
	}

}
