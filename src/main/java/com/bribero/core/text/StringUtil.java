/*
 * Small string helpers for UTF-8 Base64 encoding, null-aware equality, quoting SQL literals, and
 * stepping a character with wrap-around.
 */
package com.bribero.core.text;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class StringUtil {
	
	public static String stringToBase64(String Value) {
		try {
			return Base64.encodeToString(Value.getBytes("UTF-8"), Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// If UTF-8 is reported as unsupported, the input is returned unencoded.
		return Value;
	}
	
	public static boolean stringEquals(String String1, String String2)
	{
		// Two nulls count as equal, and a null never equals a non-null string.
		if (String1 == null && String2 == null) {
			return true;
		}
		else if (String1 == null) {
			return false;
		}
		else if (String2 == null) {
			return false;
		}
		else {
			return String1.equals(String2);
		}
	}

	public static boolean isNullOrEmpty(String Value)
	{
		return Value == null || stringEquals(Value, "");
	}
	
	public static String EncodeSqlString(String Value) {
		// Wraps the value in single quotes and doubles any embedded quote, so O'Brien becomes
		// 'O''Brien'.
		return "'" + Value.replace("'", "''") + "'";
	}

	public static String EncodeSqlString(String Value, int Length) {
		// Truncation happens before quoting, so Length limits the raw characters, not the escaped
		// literal.
		if (Value.length() > Length) Value = Value.substring(0, Length);
		return EncodeSqlString(Value);
	}

	public static char decrementChar(char Value, int Amount) {
		int Result = (int)Value;
		for (int Index = 0; Index < Amount; Index++) {
			// Stepping down from 0 wraps to 65535.
			if (Result > 0)
				Result--;
			else
				Result = 65535;
		}
        return (char)Result;
	}

	public static char incrementChar(char Value, int Amount) {
		int Result = (int)Value;
		for (int Index = 0; Index < Amount; Index++) {
			// Each step adds one while below 65534 and otherwise sets 0.
			if (Result < 65534)
				Result++;
			else
				Result = 0;
		}
        return (char)Result;
	}
	
}
