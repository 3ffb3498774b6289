/*
 * Stand-in for the Google Maps GWT binding (gwt-maps 1.0.4), drawn on a plain panel: only the
 * members the map pages call.
 */
package com.google.gwt.maps.client.control;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.maps.client.MapWidget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Widget;

/**
 * Buttons that pan the map by a quarter of its size and zoom it in and out.
 */
public class LargeMapControl extends Control {

	@Override
	public Widget initialize(final MapWidget map) {
		final Grid grid = new Grid(4, 3);
		grid.setStyleName("gwt-LargeMapControl");
		grid.setWidget(0, 1, button("\u2191", map, 0, -1, 0));
		grid.setWidget(1, 0, button("\u2190", map, -1, 0, 0));
		grid.setWidget(1, 2, button("\u2192", map, 1, 0, 0));
		grid.setWidget(2, 1, button("\u2193", map, 0, 1, 0));
		grid.setWidget(3, 0, button("+", map, 0, 0, 1));
		grid.setWidget(3, 2, button("\u2212", map, 0, 0, -1));
		return grid;
	}

	private Button button(final String text, final MapWidget map, final int dx, final int dy, final int dzoom) {
		return new Button(text, new ClickHandler() {

			@Override
			public void onClick(final ClickEvent event) {
				if (dzoom != 0) {
					map.setZoomLevel(map.getZoomLevel() + dzoom);
				} else {
					map.panBy(dx * map.getOffsetWidth() / 4, dy * map.getOffsetHeight() / 4);
				}
			}
		});
	}
}
