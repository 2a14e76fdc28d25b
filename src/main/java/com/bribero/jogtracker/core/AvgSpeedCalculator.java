/*
 * Estimates current speed from a growing list of timestamped positions. Callers add points, trim
 * stale ones with purgeOldSpeedPoints, then read the speed between the oldest and newest remaining
 * points. Timestamps are in milliseconds and must be on the SystemClock.elapsedRealtime scale for
 * purging to work.
 */
package com.bribero.jogtracker.core;

import android.location.Location;
import android.os.SystemClock;

import java.util.ArrayList;

public class AvgSpeedCalculator
{
	private final ArrayList<SpeedPoint> speedPoints = new ArrayList<SpeedPoint>();
	
	//timeRecorded in 1/1000 seconds.
	public class SpeedPoint
	{
		private double latitude = 0;
		public double getLatitude()
		{
			return latitude;
		}
		public void setLatitude(double latitude)
		{
			this.latitude = latitude;
		}
		
		private double longitude = 0;
		public double getLongitude()
		{
			return longitude;
		}
		public void setLongitude(double longitude)
		{
			this.longitude = longitude;
		}
		
		private long timeRecorded = 0;
		public long getTimeRecorded()
		{
			return timeRecorded;
		}
		public void setTimeRecorded(long timeRecorded)
		{
			this.timeRecorded = timeRecorded;
		}
	}
	
	private int pointsToLookBack = 3;  //default.
	public int getPointsToLookBack()
	{
		return pointsToLookBack;
	}
	public void setPointsToLookBack(int pointsToLookBack)
	{
		this.pointsToLookBack = pointsToLookBack;
	}
	
	public SpeedPoint addPoint(double latitude, double longitude, long timeRecorded)
	{
		SpeedPoint speedPt = new SpeedPoint();
		speedPt.setLatitude(latitude);
		speedPt.setLongitude(longitude);
		speedPt.setTimeRecorded(timeRecorded);
		
		speedPoints.add(speedPt);
		
		return speedPt;
	}
	
	public void purgeOldSpeedPoints(long maximumAgeMillis)
	{
		long rightNow = SystemClock.elapsedRealtime();
		int i = 0;

		// Removing the point at i shifts the next point into i, so i only advances when a point is
		// kept.
		while (i < speedPoints.size()-1) //Don't get rid of the last point or we'll have no current speed!
        {
			SpeedPoint speedPt = speedPoints.get(i);
			// For example, with now at 100000, a point recorded at 85000 and a maximum age of
			// 10000, the age of 15000 exceeds the limit and the point is dropped.
			if(rightNow - speedPt.getTimeRecorded() > maximumAgeMillis)  //points older than the maximum age would distort the speed.
			{
				speedPoints.remove(i);
			}
			else 
			{
				i++;
			}
        }
	}
	
	public float getCurrentSpeedKmPerHour()
	{
		// With fewer than two points there is no interval to measure.
		if(speedPoints.size() <= 1)
			return 0;
		
		SpeedPoint spt1 = speedPoints.get(0);
		SpeedPoint spt2 = speedPoints.get(speedPoints.size() - 1);
		
		float meters = 0;
		float[] distResult = new float[3];
		
		// A coordinate of exactly 0,0 at either end is treated as having no fix, and the method
		// returns 0.
		if(spt1.getLatitude() == 0 && spt1.getLongitude() == 0)
		{
			return 0;
		}
		
		if(spt2.getLatitude() == 0 && spt2.getLongitude() == 0)
		{
			return 0;
		}
		
		Location.distanceBetween(spt1.getLatitude(), spt1.getLongitude(), spt2.getLatitude(), spt2.getLongitude(), distResult);
		meters = distResult[0];
		
		// A zero or negative time span gives a speed of 0 rather than a division by it. For
		// example, 500 m over 120000 ms is about 0.00417 km per second, which is 15 km/h.
		long deltaTimeMs = spt2.getTimeRecorded() - spt1.getTimeRecorded();
		//meters per millisecond equals km per second.
		float speedKmPerSec = (deltaTimeMs > 0) ? (float)meters / (float)deltaTimeMs : 0;
		float speedKmPerHr = speedKmPerSec * 3600;  
		
		if(speedKmPerHr < 1)   //Minimum 1 KmPerHour otherwise we just return 0.
		{
			return 0;
		}
		
		return speedKmPerHr;
	}
	
	public float getCurrentSpeedMilesPerHour()
	{
		return getCurrentSpeedKmPerHour() * .6213712f;
	}
}
