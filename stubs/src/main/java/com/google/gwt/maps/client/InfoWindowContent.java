/*
 * Stand-in for the Google Maps GWT binding (gwt-maps 1.0.4), drawn on a plain panel: only the
 * members the map pages call.
 */
package com.google.gwt.maps.client;

import com.google.gwt.user.client.ui.Widget;

/**
 * What an info window shows.
 */
public class InfoWindowContent {

	private final Widget content;
	private int maxWidth;

	public InfoWindowContent(final Widget content) {
		this.content = content;
	}

	public void setMaxWidth(final int maxWidth) {
		this.maxWidth = maxWidth;
	}

	Widget getContent() {
		return content;
	}

	int getMaxWidth() {
		return maxWidth;
	}
}
