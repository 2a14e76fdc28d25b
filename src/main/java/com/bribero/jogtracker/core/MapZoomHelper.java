/*
 * Tracks the bounding box of the points passed to includePoint and derives a map center and a
 * rough zoom level from it. Call includePoint for each point before asking for the center or zoom.
 * Until it has been called at least once, the zoom is 0 and the center is (0,0).
 */
package com.bribero.jogtracker.core;

import com.google.android.gms.maps.model.LatLng;

public class MapZoomHelper {

	/**
	 * All four bounds stay null until the first includePoint call, which sets every one of them
	 * together.
	 */
	private Double minLatitude = null;
	private Double minLongitude = null;
	private Double maxLatitude = null;
	private Double maxLongitude = null;
	
	public MapZoomHelper() {
		
	}
	
	public void includePoint(double lat, double lng) {
		if (minLatitude == null || lat < minLatitude) {
			minLatitude = lat;
		}
		if (minLongitude == null || lng < minLongitude) {
			minLongitude = lng;
		}
		if (maxLatitude == null || lat > maxLatitude) {
			maxLatitude = lat;
		}
		if (maxLongitude == null || lng > maxLongitude) {
			maxLongitude = lng;
		}
	}
	
	/**
	 * Only the larger span matters, since the first threshold either span exceeds wins: 0.1
	 * degrees of longitude and 0.03 of latitude give 12, and a box no wider than 0.0075 degrees in
	 * both directions, such as a single point, gives 15.
	 */
	public int getSuggestedZoomLevel() {
		if (minLatitude == null || minLongitude == null || maxLatitude ==  null || maxLongitude == null) {
			return 0;
		}
		
		//the larger the span in degrees, the lower the zoom level
		final double MIN_VALUE = 0.0075d;
		double longitudeDelta = maxLongitude - minLongitude;
		double latitudeDelta = maxLatitude - minLatitude;
		int zoomLevel = 15;
		if (longitudeDelta > 200d || latitudeDelta > 200d) {
			zoomLevel = 0;
		}
		else if (longitudeDelta > 100d || latitudeDelta > 100d) {
			zoomLevel = 1;
		}
		else if (longitudeDelta > 75d || latitudeDelta > 75d) {
			zoomLevel = 2;
		}
		else if (longitudeDelta > 50d || latitudeDelta > 50d) {
			zoomLevel = 3;
		}
		else if (longitudeDelta > 25d || latitudeDelta > 25d) {
			zoomLevel = 4;
		}
		else if (longitudeDelta > 10d || latitudeDelta > 10d) {
			zoomLevel = 5;
		}
		else if (longitudeDelta > 4d || latitudeDelta > 4d) {
			zoomLevel = 6;
		}
		else if (longitudeDelta > 2d || latitudeDelta > 2d) {
			zoomLevel = 7;
		}
		else if (longitudeDelta > .75d || latitudeDelta > .75d) {
			zoomLevel = 8;
		}
		else if (longitudeDelta > .35d || latitudeDelta > .35d) {
			zoomLevel = 9;
		}
		else if (longitudeDelta > .15d || latitudeDelta > .15d) {
			zoomLevel = 10;
		}
		else if (longitudeDelta > .13d || latitudeDelta > .13d) {
			zoomLevel = 11;
		}
		else if (longitudeDelta > .05d || latitudeDelta > .05d) {
			zoomLevel = 12;
		}
		else if (longitudeDelta > .02d || latitudeDelta > .02d) {
			zoomLevel = 13;
		}
		else if (longitudeDelta > MIN_VALUE || latitudeDelta > MIN_VALUE) {
			zoomLevel = 14;
		}
		return zoomLevel;
	}
	
	public LatLng getSuggestedMapCenter() {
		if (minLatitude == null || minLongitude == null || maxLatitude ==  null || maxLongitude == null) {
			return new LatLng(0,0);
		}
		// Takes the midpoint of the box rather than the average of the points, so a dense cluster
		// on one side does not pull the center toward it.
		double latitude = minLatitude + ((maxLatitude - minLatitude) / 2);
		double longitude = minLongitude + ((maxLongitude - minLongitude) / 2);
		return new LatLng(latitude, longitude);
	}
}
