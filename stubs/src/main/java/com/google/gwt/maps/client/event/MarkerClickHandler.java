/*
 * Stand-in for the Google Maps GWT binding (gwt-maps 1.0.4), drawn on a plain panel: only the
 * members the map pages call.
 */
package com.google.gwt.maps.client.event;

import com.google.gwt.maps.client.overlay.Marker;

/**
 * Called when a marker is clicked.
 */
public interface MarkerClickHandler {

	/**
	 * The click on a marker.
	 */
	class MarkerClickEvent {

		private final Marker sender;

		public MarkerClickEvent(final Marker sender) {
			this.sender = sender;
		}

		public Marker getSender() {
			return sender;
		}
	}

	void onClick(MarkerClickEvent event);
}
