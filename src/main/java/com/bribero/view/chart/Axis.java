package com.bribero.view.chart;

import com.bribero.view.formatter.ValueFormatter;

/**
 * One axis of a chart: the range of values it shows, the interval between its grid lines and
 * the formatter of its labels. The interval starts at 1, never 0, since drawing steps through the
 * range by it.
 */
public class Axis {
	
	public Axis() {
		
	}
	
	private double valueLow;
	
	public double getValueLow(){
		return valueLow;
	}
	
	public void setValueLow(double valueLow)
	{
		this.valueLow = valueLow;
	}
	
	private double valueHigh;
	
	public double getValueHigh(){
		return valueHigh;
	}
	
	public void setValueHigh(double valueHigh)
	{
		this.valueHigh = valueHigh;
	}
	
	private double interval = 1;
	
	public double getInterval(){
		return interval;
	}
	
	public void setInterval(double interval)
	{
		this.interval = interval;
	}
	
	private ValueFormatter valueFormatter;
	
	public ValueFormatter getValueFormatter(){
		return valueFormatter;
	}
	
	public void setValueFormatter(ValueFormatter valueFormatter)
	{
		this.valueFormatter = valueFormatter;
	}
}
