/*
 * Stand-in for the Google Maps GWT binding (gwt-maps 1.0.4), drawn on a plain panel: only the
 * members the map pages call.
 */
package com.google.gwt.maps.client.geom;

/**
 * A point in pixels.
 */
public class Point {

	private final int x;
	private final int y;

	private Point(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	public static Point newInstance(final int x, final int y) {
		return new Point(x, y);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
