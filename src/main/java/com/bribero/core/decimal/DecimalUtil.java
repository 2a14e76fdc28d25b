/*
 * Tolerance comparisons with a strict bound: 1.0 and 1.5 with precision 0.5 are not equal.
 */
package com.bribero.core.decimal;

public class DecimalUtil {

	public static boolean floatEquals(float f1, float f2, float precision) {
		return Math.abs(f1 - f2) < precision;
	}
	
	public static boolean doubleEquals(double d1, double d2, double precision) {
		return Math.abs(d1 - d2) < precision;
	}
}
