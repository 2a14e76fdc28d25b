/*
 * Holds one stored cookie as a serializable bean whose no-argument constructor and per-column
 * setters let a row be filled field by field.
 */
package com.bribero.core.model;

import java.io.Serializable;

/**
 * A row of the Cookies table: one cookie's name and value, stored for a host.
 */
public class Cookie implements Serializable {
	
	/**
	 * Fixed so that serialized copies stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 4217036514926409735L;
	
	public Cookie() {
		
	}
	
	private long cookieID;
	
	public long getCookieID(){
		return cookieID;
	}
	
	public void setCookieID(long cookieID)
	{
		this.cookieID = cookieID;
	}
	
	private String host;
	
	public String getHost(){
		return host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	private String name;
	
	public String getName(){
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	private String value;
	
	public String getValue(){
		return value;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	}
}
