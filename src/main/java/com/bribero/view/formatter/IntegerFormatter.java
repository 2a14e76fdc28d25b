/*
 * Rounds with Math.round and prints the result, so 2.5 gives "3" and -2.5 gives "-2".
 */
package com.bribero.view.formatter;

public class IntegerFormatter extends ValueFormatter {
	public String format(double value) {
		return Long.toString(Math.round(value));
	}
}
