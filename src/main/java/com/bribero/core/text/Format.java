/*
 * Turns numbers and dates into text. Decimals are truncated toward zero to a given number of
 * places, always keep at least one digit after the point, and can be padded with trailing zeroes.
 * Dates become UTC ISO-style timestamps with a seven-digit fraction and a trailing Z. The pad and
 * trim helpers work directly on the digit text.
 */
package com.bribero.core.text;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Format {

	public static String decimalPadRightWithZeroes(String Value, double Precision) {
		int CurrentDecimalPlaces = 0;
		// If there are no decimal places, count it as zero and then add the decimal
		// place so we can easily add zeroes.
		if (!Value.contains(".")) {
			Value = Value + ".";
		}
		else {
			// Counts the characters after the last point, so "1.25" gives 2.
			for (int Index = Value.length()-1; (Index > 0); Index -= 1) {
				if (Value.charAt(Index) == '.') {
					break;
				}
				else {
					CurrentDecimalPlaces += 1;
				}
			}
		}
		// Now add the correct number of zeroes. This won't happen if there is
		// already enough precision.
		for (int Index = 0; Index < (Precision - CurrentDecimalPlaces); Index += 1) {
			Value = Value + "0";
		}
		return Value;
	}
	
	public static String decimalTrimTrailingZeroes(String Value) {
		int NewLength = Value.length();
		if (!Value.contains("."))
			return Value;
		// Walks back over trailing zeroes and drops the point too if nothing remains after it:
		// "2.500" becomes "2.5" and "3.000" becomes "3".
		for (int Index = Value.length() - 1; (Index > 0); Index -= 1) {
			if (Value.charAt(Index) == '.') {
				NewLength -= 1;
				break;
			}
			else if (Value.charAt(Index) == '0') {
				NewLength -= 1;
			}
			else {
				break;
			}
		}
		return Value.substring(0, NewLength);
	}
	
	public static String formatDecimal(float Value, int Precision) {
		// Going through Float.toString keeps the digits the float prints as, so 0.1f formats as
		// 0.1 rather than its widened binary value.
		return formatDecimal(Double.parseDouble(Float.toString(Value)), (double)Precision);
	}

	public static String formatDecimal(float Value, int Precision, boolean PadWithZeroes) {
		return formatDecimal(Double.parseDouble(Float.toString(Value)), (double)Precision, PadWithZeroes);
	}

	public static String formatDecimal(double Value, double Precision) {
		return formatDecimal(Value, Precision, false);
	}

	public static String formatDecimal(double Value, double Precision, boolean PadWithZeroes) {
		if (Double.isNaN(Value) || Double.isInfinite(Value))
			return Double.toString(Value);
		// DOWN truncates rather than rounds: 2.789 at precision 2 gives 2.78. A whole value such
		// as 3.0 strips to "3" and then gets ".0" appended.
		String Result = new BigDecimal(Double.toString(Value)).setScale((int)Precision, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
		if (!Result.contains("."))
			Result = Result + ".0";
		if (PadWithZeroes) {
			Result = decimalPadRightWithZeroes(Result, Precision);
		}
		return Result;
	}
	
	public static String formatDateISO(Date Value) {
		SimpleDateFormat Format = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss", Locale.US);
		Format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The millisecond remainder becomes a fraction of a second: 1234 ms gives 0.234, printed
		// as "0.2340000", and the part from the point on is appended.
		double Milliseconds = (double)(Value.getTime() % 1000) / 1000;
		String Result = Format.format(Value);
		String ParsePart = String.format(Locale.US, "%.7f", Milliseconds);
		int IndexOfDecimal = ParsePart.indexOf('.');
		if (IndexOfDecimal >= 0)
			Result = Result + ParsePart.substring(IndexOfDecimal, ParsePart.length());
		Result = Result + "Z";
		return Result;
	}
	
	public static String formatCurrentDateISO() {
		return formatDateISO(new Date(System.currentTimeMillis()));
	}

}
