/*
 * Value object for one row of a calorie table: a weight range in pounds and a speed range in km/h
 * that map to calories burned per minute. The four bounds are boxed, so each may be null, while
 * the calorie rate is a primitive float.
 */
package com.bribero.jogtracker.core;

public class CalorieRange
{
	private Integer weightLowerLbs;
	public Integer getWeightLowerLbs()
	{
		return weightLowerLbs;
	}
	public void setWeightLowerLbs(Integer weight)
	{
		this.weightLowerLbs = weight;
	}
	
	private Integer weightUpperLbs;
	public Integer getWeightUpperLbs()
	{
		return weightUpperLbs;
	}
	public void setWeightUpperLbs(Integer weight)
	{
		this.weightUpperLbs = weight;
	}
	
	private Float speedLowerKmPerHour;
	public Float getSpeedLowerKmPerHour()
	{
		return speedLowerKmPerHour;
	}
	public void setSpeedLowerKmPerHour(Float speed)
	{
		this.speedLowerKmPerHour = speed;
	}
	
	private Float speedUpperKmPerHour;
	public Float getSpeedUpperKmPerHour()
	{
		return speedUpperKmPerHour;
	}
	public void setSpeedUpperKmPerHour(Float speed)
	{
		this.speedUpperKmPerHour = speed;
	}
	
	private float caloriesPerMinute;
	public float getCaloriesPerMinute()
	{
		return caloriesPerMinute;
	}
	public void setCaloriesPerMinute(float calories)
	{
		this.caloriesPerMinute = calories;
	}
	
	/**
	 * Values are stored through the setters exactly as given; nothing checks that a lower bound is
	 * below its upper bound.
	 */
	public CalorieRange(Integer weightLowerLbs, Integer weightUpperLbs, Float speedLowerKmPerHour, Float speedUpperKmPerHour, float caloriesPerMinute)
	{
		super();
		
		this.setWeightLowerLbs(weightLowerLbs);
		this.setWeightUpperLbs(weightUpperLbs);
		this.setSpeedLowerKmPerHour(speedLowerKmPerHour);
		this.setSpeedUpperKmPerHour(speedUpperKmPerHour);
		this.setCaloriesPerMinute(caloriesPerMinute);
	}
}
