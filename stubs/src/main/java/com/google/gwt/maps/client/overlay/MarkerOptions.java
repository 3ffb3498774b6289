/*
 * Stand-in for the Google Maps GWT binding (gwt-maps 1.0.4), drawn on a plain panel: only the
 * members the map pages call.
 */
package com.google.gwt.maps.client.overlay;

/**
 * Title, icon and draggability of a marker.
 */
public class MarkerOptions {

	private String title;
	private boolean draggable;
	private Icon icon;

	private MarkerOptions() {
	}

	public static MarkerOptions newInstance() {
		return new MarkerOptions();
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public void setDraggable(final boolean draggable) {
		this.draggable = draggable;
	}

	public void setIcon(final Icon icon) {
		this.icon = icon;
	}

	String getTitle() {
		return title;
	}

	boolean isDraggable() {
		return draggable;
	}

	Icon getIcon() {
		return icon;
	}
}
