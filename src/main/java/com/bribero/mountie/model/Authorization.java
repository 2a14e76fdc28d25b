/*
 * Holds one stored access token with its host and user as a serializable bean filled through
 * setters. The four profile strings start as empty strings, while ID is 0 and host, token and user
 * name stay null until set.
 */
package com.bribero.mountie.model;

import java.io.Serializable;

/**
 * A row of the Authorizations table: an access token kept for a host and user.
 * New rows use '' rather than NULL for the names, location and email, like upgraded ones.
 */
public class Authorization implements Serializable {
	
	/**
	 * Fixed so that serialized copies stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 5393215813097624167L;
	
	public Authorization() {
		
	}
	
	private long authorizationID;
	
	public long getAuthorizationID(){
		return authorizationID;
	}
	
	public void setAuthorizationID(long authorizationID)
	{
		this.authorizationID = authorizationID;
	}
	
	private String host;
	
	public String getHost(){
		return host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	private String accessToken;
	
	public String getAccessToken(){
		return accessToken;
	}
	
	public void setAccessToken(String accessToken)
	{
		this.accessToken = accessToken;
	}
	
	private String userName;
	
	public String getUserName(){
		return userName;
	}
	
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	/**
	 * The setters accept null, so the empty default holds only until a caller passes null.
	 */
	private String firstName = "";
	
	public String getFirstName(){
		return firstName;
	}
	
	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}
	
	private String lastName = "";
	
	public String getLastName(){
		return lastName;
	}
	
	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}
	
	private String location = "";
	
	public String getLocation(){
		return location;
	}
	
	public void setLocation(String location)
	{
		this.location = location;
	}
	
	private String email = "";
	
	public String getEmail(){
		return email;
	}
	
	public void setEmail(String email)
	{
		this.email = email;
	}
}
