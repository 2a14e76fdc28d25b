package com.bribero.view.chart;

import java.util.ArrayList;

/**
 * Encapsulates the statistics for a series of x,y value pairs.
 */
public class DataPointStats {

	public final static int X_AXIS = 0;
	public final static int Y_AXIS = 1;

	private double minimum;
	private double maximum;
	private double average;
	private double standardDeviation;

	/**
	 * Gets the minimum value in a series of values.
	 * @return The minimum value.
	 */
	public double getMinimum()
	{
		return minimum;
	}

	public void setMinimum(double minimum)
	{
		this.minimum = minimum;
	}

	/**
	 * Gets the maximum value in a series of values.
	 * @return The maximum value.
	 */
	public double getMaximum()
	{
		return maximum;
	}

	public void setMaximum(double maximum)
	{
		this.maximum = maximum;
	}

	/**
	 * Gets the average value of the series.
	 * @return The average of the series.
	 */
	public double getAverage()
	{
		return average;
	}

	public void setAverage(double average)
	{
		this.average = average;
	}

	/**
	 * Gets the standard deviation of the series.
	 * @return The standard deviation of the series.
	 */
	public double getStandardDeviation()
	{
		return standardDeviation;
	}

	public void setStandardDeviation(double standardDeviation)
	{
		this.standardDeviation = standardDeviation;
	}

	/**
	 * Computes statistics for an x or y axis of an array of values.
	 * @param values An array of values to calculate statistics for.
	 * @param axis The axis to calculate statistics for.
	 * @return Calculated statistics.
	 */
	public static DataPointStats computeStats(ArrayList<DataPoint> values, int axis)
	{
		return computeStats(values, axis, values.size());
	}

	/**
	 * Computes statistics for an x or y axis of an array of values.
	 * @param values An array of values to calculate statistics for.
	 * @param axis The axis to calculate statistics for.
	 * @param sampleSize The number of values to sample spaced evenly across the entire set of values. This is used to reduce the number of samples for very large collections.
	 * @return Calculated statistics.
	 */
	public static DataPointStats computeStats(ArrayList<DataPoint> values, int axis, int sampleSize)
	{
		DataPointStats stats = new DataPointStats();

		// An empty list or a non-positive sample size returns a stats object with every field
		// zero. This check also keeps the step division and the average below from dividing by
		// zero.
		if (sampleSize <= 0 || values.size() == 0)
			return stats;

		// Determine sampling interval.

		int sampleStep = (((values.size()) / sampleSize));
		// If there are fewer values than sampleSize, integer division gives 0, so the step is
		// raised to 1 to visit every value. For example, 1000 values with sampleSize 100 gives a
		// step of 10, visiting indices 0, 10, ..., 990.
		if (sampleStep < 1)
			sampleStep = 1;

		// Max starts at -Double.MAX_VALUE, because Double.MIN_VALUE is the smallest positive
		// double, not the most negative one.
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		double sum = 0;
		double avg = 0;
		double stdDev = 0;
		int sampleCount = 0;

		for (int i = 0; i < values.size(); i += sampleStep)
		{
			DataPoint value = values.get(i);
			double axisValue;

			// Determine which axis to calculate stats for.

			if (axis == Y_AXIS)
				axisValue = value.getY();
			else
				axisValue = value.getX();

			sum += axisValue;

			if (axisValue < min)
				min = axisValue;

			if (axisValue > max)
				max = axisValue;

			sampleCount++;
		}

		avg = sum / sampleCount;

		// Calculate the standard deviation.

		double d = 0;
		double variance;

		// This pass must use the same start and step as the first, so deviations are taken over
		// exactly the samples the average came from.
		for (int i = 0; i < values.size(); i += sampleStep)
		{
			DataPoint value = values.get(i);
			double diff;

			// Compute the numerator of the variance.

			if (axis == Y_AXIS)
			{
				diff = (value.getY() - avg);
				diff *= (value.getY() - avg); // Square the difference.
			}
			else
			{
				diff = (value.getX() - avg);
				diff *= (value.getX() - avg); // Square the difference.
			}

			d += diff;
		}

		// This is the population variance: it divides by sampleCount, not sampleCount - 1.
		variance = (d / sampleCount);
		stdDev = Math.sqrt(variance);

		stats.setMinimum(min);
		stats.setMaximum(max);
		stats.setAverage(avg);
		stats.setStandardDeviation(stdDev);

		return stats;
	}
}
