/*
 * Records the last outcome of a named piece of work: a row id, the work's name, and the last
 * status code and message. setPropertiesWithCursor fills all four fields from the cursor's current
 * row.
 */
package com.bribero.jogtracker.model;

import android.database.Cursor;

import java.io.Serializable;

public class WorkStatus implements Serializable {
	
	private static final long serialVersionUID = 6766439604177211573L;
	
	public WorkStatus() {
		
	}

	private long workStatusId;
	
	public long getWorkStatusId(){
		return workStatusId;
	}
	
	public void setWorkStatusId(long workStatusId)
	{
		this.workStatusId = workStatusId;
	}
	
	private String workName;
	
	public String getWorkName(){
		return workName;
	}
	
	public void setWorkName(String workName)
	{
		this.workName = workName;
	}
	
	private int lastStatusCode;
	
	public int getLastStatusCode(){
		return lastStatusCode;
	}
	
	public void setLastStatusCode(int lastStatusCode)
	{
		this.lastStatusCode = lastStatusCode;
	}
	
	private String lastStatusMessage;
	
	public String getLastStatusMessage(){
		return lastStatusMessage;
	}
	
	public void setLastStatusMessage(String lastStatusMessage)
	{
		this.lastStatusMessage = lastStatusMessage;
	}
	
	/**
	 * The cursor must already be on a row; getColumnIndexOrThrow raises IllegalArgumentException
	 * for a missing column instead of returning -1.
	 */
	public void setPropertiesWithCursor(Cursor cursor){
		setWorkStatusId(cursor.getLong(cursor.getColumnIndexOrThrow("WorkStatusId")));
		setWorkName(cursor.getString(cursor.getColumnIndexOrThrow("WorkName")));
		setLastStatusCode(cursor.getInt(cursor.getColumnIndexOrThrow("LastStatusCode")));
		setLastStatusMessage(cursor.getString(cursor.getColumnIndexOrThrow("LastStatusMessage")));
	}
}
