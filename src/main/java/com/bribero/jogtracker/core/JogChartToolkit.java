/*
 * Turns a jog's recorded samples into chart points whose x value is elapsed time and whose y value
 * depends on the chart id. getChartDataPoints picks location logs for speed, pace and altitude and
 * bio logs for heart rate. It builds one point per log through the per-log methods and drops logs
 * that yield null. For speed and pace, jogs whose source version passes isVersionA22OrAbove use
 * the speed saved in each log, while other jogs derive it from the distance and time between
 * consecutive logs. The metric flag selects km and metres or miles and feet.
 */
package com.bribero.jogtracker.core;

import android.location.Location;

import com.bribero.core.convert.Convert;
import com.bribero.jogtracker.model.BioLog;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogLog;
import com.bribero.view.chart.DataPoint;

import java.util.ArrayList;

public class JogChartToolkit 
{
	/**
	 * An id outside these four matches no case, so getChartDataPoints returns an empty list for
	 * it.
	 */
	public final static int CHART_SPEED = 0;
	public final static int CHART_PACE = 1;
	public final static int CHART_ALTITUDE = 2;
	public final static int CHART_HEART_RATE = 3;
	
	static public ArrayList<DataPoint> getChartDataPoints(Jog jog, int chartId, boolean metric)
	{
		ArrayList<DataPoint> dataPoints = new ArrayList<DataPoint>();
		
		switch(chartId)
		{
			case CHART_SPEED:
			case CHART_PACE:
			case CHART_ALTITUDE:
			{
				ArrayList<JogLog> jogLogs = jog.getJogLogs();
				if(jogLogs != null)
				{
					// The loop covers every log, including the final one. An empty list yields no
					// points.
					for(int i = 0; i < jogLogs.size(); i++)
					{
						DataPoint dp = getJogLogChartDataPoint(jog, jogLogs.get(i), chartId, metric);
						if(dp != null)
						{
							dataPoints.add(dp);	
						}
					}
				}					
			}
			break;
		
			case CHART_HEART_RATE:
			{
				ArrayList<BioLog> bioLogs = jog.getBioLogs();
				if(bioLogs != null)
				{
					for(int i = 0; i < bioLogs.size(); i++)
					{
						DataPoint dp = getBioLogChartDataPoint(jog, bioLogs.get(i), chartId);
						if(dp != null)
						{
							dataPoints.add(dp);	
						}
					}
				}
			}
			break;
		}		
		
		return dataPoints;
	}
	
	static public DataPoint getJogLogChartDataPoint(Jog jog, JogLog jl, int chartId, boolean metric)
	{
		ArrayList<JogLog> jogLogs = jog.getJogLogs();
		// jl is located by indexOf, so it must be in the jog's list; if several entries are equal,
		// the position of the first one is used.
		int jogLogIdx = jogLogs.indexOf(jl);
		
		switch(chartId)
		{
			case CHART_SPEED:
			case CHART_PACE:
			{
				if(JogTrackerToolkit.isVersionA22OrAbove(jog.getSourceVersionCode()))  //newer versions save the speed in KPH to the jogLog.
				{
					JogLog jogLog = jogLogs.get(jogLogs.indexOf(jl));
					
					float speedKmPerHour = jogLog.getSpeedKmPerHour();
					if(!metric)
					{
						speedKmPerHour = Convert.kmPerHourToMilesPerHour(speedKmPerHour);
					}					

					// On this path pace is capped: a pace of 0 or above 40 is replaced by 40 just
					// below.
					float paceMinutesPerUnit = JogTrackerToolkit.getPaceMinutesPerUnit(speedKmPerHour);
					
					//Trim really large values. They will reallllllllly mess up the chart!
					if(paceMinutesPerUnit == 0 || paceMinutesPerUnit > 40)
						paceMinutesPerUnit = 40;
					
					if(chartId == CHART_PACE)
					{
						return new DataPoint(Double.valueOf(jogLog.getElapsedTime()), Double.valueOf(paceMinutesPerUnit));
					}
					else
					{
						// When metric is false, this value has already been converted to miles per
						// hour, so the speed chart follows the chosen unit.
						return new DataPoint(Double.valueOf(jogLog.getElapsedTime()), Double.valueOf(speedKmPerHour));
					}
				}
				else  //...compute it dynamically.
				{		
					float[] distanceResult = new float[3];
					
					if(jogLogs != null)
					{
						// The first log has no predecessor, and logs without a distance from the
						// previous one are skipped as well; both cases fall through to null.
						JogLog jogLogPrev = (jogLogIdx > 0) ? jogLogs.get(jogLogIdx - 1) : null;
						
						JogLog jogLogCurr = jogLogs.get(jogLogIdx);
							
						if(jogLogPrev != null && jogLogCurr.hasDistanceFromPrevious(jogLogPrev))
						{
							Location.distanceBetween(jogLogPrev.getLatitude(), jogLogPrev.getLongitude(), jogLogCurr.getLatitude(), jogLogCurr.getLongitude(), distanceResult);
							float metersFromPrev = distanceResult[0];
							
							float kmFromPrev = Convert.metersToKm(metersFromPrev);
													
							// This holds kilometres in metric mode and miles otherwise. It is then
							// turned into units per hour over the elapsed-time gap.
							float speedUnitsPerHour = kmFromPrev;
							
							if(!metric) 
							{
								speedUnitsPerHour = Convert.kmToMiles(speedUnitsPerHour);
							}
							// The distance in km or miles is divided over the elapsed-time gap.
							// Unlike the stored-speed path, pace here is not capped.
							speedUnitsPerHour = JogTrackerToolkit.getSpeedUnitsPerHour(speedUnitsPerHour, jogLogCurr.getElapsedTime() - jogLogPrev.getElapsedTime());
							
							float paceMinutesPerUnit = JogTrackerToolkit.getPaceMinutesPerUnit(speedUnitsPerHour);
							
							if(chartId == CHART_PACE)
							{
								return new DataPoint(Double.valueOf(jogLogCurr.getElapsedTime()), Double.valueOf(paceMinutesPerUnit));
							}
							else
							{
								return new DataPoint(Double.valueOf(jogLogCurr.getElapsedTime()), Double.valueOf(speedUnitsPerHour));
							}
						}
					}
				}
			}
			break;
			
			case CHART_ALTITUDE:
			{
				// Every log yields an altitude point, in feet when metric is false.
				JogLog jogLog = jogLogs.get(jogLogIdx);
				
				double altitude = jogLog.getAltitude();
				if(!metric)
				{
					altitude = Convert.metersToFeet(altitude);
				}
				
				return new DataPoint(Double.valueOf(jogLog.getElapsedTime()), Double.valueOf(altitude));			
			}	
		}
		
		// A null result tells getChartDataPoints to skip this log.
		return null;
	}
	
	static public DataPoint getBioLogChartDataPoint(Jog jog, BioLog bl, int chartId)
	{
		ArrayList<BioLog> bioLogs = jog.getBioLogs();
		int bioLogIdx = bioLogs.indexOf(bl);
		
		switch(chartId)
		{
			case CHART_HEART_RATE:
			{
				if(bioLogs != null)
				{
					BioLog bioLog = bioLogs.get(bioLogIdx);

					// Heart rate is plotted as stored, with no unit conversion.
					return new DataPoint(Double.valueOf(bioLog.getElapsedTime()), Double.valueOf(bioLog.getHeartRate()));
				}
			}
			break;
		}
		
		return null;
	}
	
}
