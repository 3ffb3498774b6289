/*
 * Stand-in for the Google Maps GWT binding (gwt-maps 1.0.4), drawn on a plain panel: only the
 * members the map pages call.
 */
package com.google.gwt.maps.client.control;

import com.google.gwt.maps.client.MapWidget;
import com.google.gwt.user.client.ui.Widget;

/**
 * A control laid over the map.
 */
public abstract class Control {

	/**
	 * Makes the control's widget for the given map.
	 */
	public abstract Widget initialize(MapWidget map);
}
