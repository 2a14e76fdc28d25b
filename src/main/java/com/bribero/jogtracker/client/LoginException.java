/*
 * Checked exception for login failures that carries one of the integer codes below, so callers can
 * branch on getError() instead of parsing the message.
 */
package com.bribero.jogtracker.client;

public class LoginException extends Exception
{
	private static final long serialVersionUID = 3146725385294941912L;
	
	public static final int UNKNOWN = 0;
	public static final int USER_NAME_MISSING = 1;
	public static final int PASSWORD_MISSING = 2;
	public static final int AUTHENTICATION_FAILED = 3;
	public static final int AUTHENTICATED = 4;
	
	private int error = UNKNOWN;
	public int getError()
	{
		return error;
	}

	public LoginException(String message, int error)
	{
		super(message);
		this.error = error;
	}
}
