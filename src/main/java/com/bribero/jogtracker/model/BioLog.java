/*
 * Holds one heart-rate sample for a jog, linked to it by jogId and stamped with its elapsed time.
 * It can be serialized and filled from a database cursor row.
 */
package com.bribero.jogtracker.model;

import android.database.Cursor;

import java.io.Serializable;

public class BioLog implements Serializable
{

	// Constants
	private static final long serialVersionUID = 3939056792156526407L;

	// State
	private long bioLogId;
	private long jogId;
	private short heartRate;
	private long elapsedTime;

	public long getBioLogId()
	{
		return bioLogId;
	}

	public void setBioLogId(long bioLogId)
	{
		this.bioLogId = bioLogId;
	}

	public long getJogId()
	{
		return jogId;
	}

	public void setJogId(long jogId)
	{
		this.jogId = jogId;
	}

	public short getHeartRate()
	{
		return heartRate;
	}

	public void setHeartRate(short heartRate)
	{
		this.heartRate = heartRate;
	}

	public long getElapsedTime()
	{
		return elapsedTime;
	}

	public void setElapsedTime(long elapsedTime)
	{
		this.elapsedTime = elapsedTime;
	}

	/**
	 * Reads columns by position, so the query must return bioLogId, jogId, heart rate and elapsed
	 * time as columns 0 to 3, in that order.
	 */
	public void setPropertiesWithCursor(Cursor cursor)
	{
		this.bioLogId = cursor.getLong(0);
		this.jogId = cursor.getLong(1);
		this.heartRate = cursor.getShort(2);
		this.elapsedTime = cursor.getLong(3);
	}
	
}
