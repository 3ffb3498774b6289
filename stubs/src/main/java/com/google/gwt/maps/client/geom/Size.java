/*
 * Stand-in for the Google Maps GWT binding (gwt-maps 1.0.4), drawn on a plain panel: only the
 * members the map pages call.
 */
package com.google.gwt.maps.client.geom;

/**
 * A size in pixels.
 */
public class Size {

	private final int width;
	private final int height;

	private Size(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	public static Size newInstance(final int width, final int height) {
		return new Size(width, height);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
