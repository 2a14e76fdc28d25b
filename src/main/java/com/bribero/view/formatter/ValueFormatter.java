/*
 * Base type for turning a numeric value into display text; each subclass supplies format.
 */
package com.bribero.view.formatter;

public abstract class ValueFormatter  {
	public abstract String format(double value);
}
