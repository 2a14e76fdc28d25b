package com.bribero.jogtracker.client;

/**
 * A user name and password to log in with.
 */
public class CredentialDTO {
	
	public CredentialDTO() {
		
	}
	
	private String userName;
	
	public String getUserName(){
		return userName;
	}
	
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	private String password;
	
	public String getPassword(){
		return password;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}
}
