package com.bribero.view.chart;

/**
 * One point of a chart: x (e.g. elapsed time in ms) and y (e.g. speed, pace, altitude or heart
 * rate).
 */
public class DataPoint {
	private final double x;
	private final double y;

	public DataPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
