package com.bribero.core.text;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Parse {
	
    /**
     * Null or unparseable input returns DefaultValue. The debug line is logged only when both
     * DebugTag and DebugMessage are given; the parse methods below follow the same rule.
     */
    public static float parseFloat(String Value, float DefaultValue, String DebugTag, String DebugMessage) {
    	if (Value != null) {
	    	try {
	    		return Float.parseFloat(Value);
	    	}
	    	catch (NumberFormatException e) {
		    	if (DebugTag != null && DebugMessage != null)
		    		Log.d(DebugTag, DebugMessage);
	    	}
    	}
    	return DefaultValue;
    }

	public static double parseDouble(String Value, double DefaultValue, String DebugTag, String DebugMessage) {
    	if (Value != null) {
	    	try {
	    		return Double.parseDouble(Value);
	    	}
	    	catch (NumberFormatException e) {
		    	if (DebugTag != null && DebugMessage != null)
		    		Log.d(DebugTag, DebugMessage);
	    	}
    	}
    	return DefaultValue;
	}

	public static int parseInt(String Value, int DefaultValue, String DebugTag, String DebugMessage) {
    	if (Value != null) {
	    	try {
	    		return Integer.parseInt(Value);
	    	}
	    	catch (NumberFormatException e) {
		    	if (DebugTag != null && DebugMessage != null)
		    		Log.d(DebugTag, DebugMessage);
	    	}
    	}
    	return DefaultValue;
	}

	/**
	 * Accepts only "true" or "false" in any case; anything else, including null, yields
	 * DefaultValue.
	 */
	public static boolean parseBoolean(String Value, boolean DefaultValue, String DebugTag, String DebugMessage) {
    	if (Value != null) {
    		if (Value.equalsIgnoreCase("true")) {
    			return true;
    		}
    		else if (Value.equalsIgnoreCase("false")) {
    			return false;
    		}
	    	if (DebugTag != null && DebugMessage != null)
	    		Log.d(DebugTag, DebugMessage);
    	}
    	else if (DebugTag != null && DebugMessage != null)
    		Log.d(DebugTag, DebugMessage);
    	return DefaultValue;
	}
	
	/**
	 * An empty string is returned as is; only null falls back to DefaultValue.
	 */
	public static String parseString(String Value, String DefaultValue, String DebugTag, String DebugMessage) {
		if (Value != null)
			return Value;
    	else if (DebugTag != null && DebugMessage != null)
    		Log.d(DebugTag, DebugMessage);
    	return DefaultValue;
	}
	
	/**
	 * Reads the formatDateISO layout: the date part before the first '.' or 'Z' is parsed as UTC,
	 * then an optional fraction is added as milliseconds. Returns null if the date part fails to
	 * parse; a null Value throws.
	 */
	public static Date parseDateISO(String Value) {
		// Find the end of the date part (the first '.' or 'Z').
		int ZIndex = -1;
		for (int Index = 0; Index < Value.length(); Index++) {
			char CurrentChar = Value.charAt(Index);
			if (CurrentChar == '.' || CurrentChar == 'Z') {
				ZIndex = Index;
				break;
			}
		}
		// With no '.' or 'Z', the whole string is the date part.
		if (ZIndex < 0)
			ZIndex = Value.length();
		// Figure out the index of the start of the fraction.
		int StartOfFractionIndex = Value.indexOf('.');
		int EndOfFractionIndex = Value.length();
		// Find the end of the fraction. The calculated index will include the '.' and
		// ignore the Z.
		if (StartOfFractionIndex > 0) {
			// The fraction ends at 'Z', or at the end of the string when there is none.
			for (int Index = StartOfFractionIndex; Index < Value.length(); Index++) {
				char CurrentChar = Value.charAt(Index);
				if (CurrentChar == 'Z') {
					EndOfFractionIndex = Index;
					break;
				}
			}
		}
		// Pull out the parts of the string we will use to parse from.
		String DateValueString = Value.substring(0, ZIndex);
		// The fraction keeps its leading '.', so ".0020000" parses to 0.002 and rounds to 2 ms.
		String ParseValueString = (StartOfFractionIndex >= 0) ? Value.substring(StartOfFractionIndex, EndOfFractionIndex) : "";
		// Parse the date string.
		SimpleDateFormat Format = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss", Locale.US);
		// Parsing in UTC matches formatDateISO; without it, the device time zone would shift the
		// result.
		Format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date Result;
		try {
			Result = Format.parse(DateValueString);
		}
		catch (ParseException e1) {
			return null;
		}
		// Parse the milliseconds string as a double (value will be between 0+ and 1).
		// No fraction means no milliseconds.
		double ParseValue = (ParseValueString.length() > 0) ? Double.parseDouble(ParseValueString) : 0;
		// Multiply the double by 1000 to get the number of milliseconds.
		long Milliseconds = Math.round(ParseValue * 1000);
		// Set the milliseconds in the result.
		Result.setTime(Result.getTime() + Milliseconds);
		// Return the result.
		return Result;
	}
	
}
