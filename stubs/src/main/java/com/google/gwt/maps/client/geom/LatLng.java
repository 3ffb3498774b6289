/*
 * Stand-in for the Google Maps GWT binding (gwt-maps 1.0.4), drawn on a plain panel: only the
 * members the map pages call.
 */
package com.google.gwt.maps.client.geom;

/**
 * A point on the earth, in degrees.
 */
public class LatLng {

	private final double lat;
	private final double lng;

	private LatLng(final double lat, final double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public static LatLng newInstance(final double lat, final double lng) {
		return new LatLng(lat, lng);
	}

	public double getLatitude() {
		return lat;
	}

	public double getLongitude() {
		return lng;
	}
}
