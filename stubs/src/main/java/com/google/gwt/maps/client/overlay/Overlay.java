/*
 * Stand-in for the Google Maps GWT binding (gwt-maps 1.0.4), drawn on a plain panel: only the
 * members the map pages call.
 */
package com.google.gwt.maps.client.overlay;

import com.google.gwt.maps.client.MapWidget;

/**
 * Something drawn on the map at geographic positions.
 */
public abstract class Overlay {

	/**
	 * Places (or places again) the overlay's widgets on the map for its current centre and zoom.
	 */
	public abstract void draw(MapWidget map);

	/**
	 * Takes the overlay's widgets off the map.
	 */
	public abstract void remove();
}
