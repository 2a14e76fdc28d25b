package com.bribero.jogtracker.model;

import android.database.Cursor;

import java.io.Serializable;

/**
 * A named counter, kept per user (e.g. jogs saved since the last review prompt).
 */
public class Counter implements Serializable {
	
	private static final long serialVersionUID = 2834106392774312904L;
	
	public Counter() {
		
	}
	
	private long counterId;
	
	public long getCounterId(){
		return counterId;
	}
	
	public void setCounterId(long counterId)
	{
		this.counterId = counterId;
	}
	
	private String counterCode;
	
	public String getCounterCode(){
		return counterCode;
	}
	
	public void setCounterCode(String counterCode)
	{
		this.counterCode = counterCode;
	}
	
	private String userName;
	
	public String getUserName(){
		return userName;
	}
	
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	private int value;
	
	public int getValue(){
		return value;
	}
	
	public void setValue(int value)
	{
		this.value = value;
	}
	
	/**
	 * Reads the cursor's current row, whose columns are aliased CounterId, CounterCode, UserName
	 * and Value.
	 */
	public void setPropertiesWithCursor(Cursor cursor){
		setCounterId(cursor.getLong(cursor.getColumnIndexOrThrow("CounterId")));
		setCounterCode(cursor.getString(cursor.getColumnIndexOrThrow("CounterCode")));
		setUserName(cursor.getString(cursor.getColumnIndexOrThrow("UserName")));
		setValue(cursor.getInt(cursor.getColumnIndexOrThrow("Value")));
	}
}
