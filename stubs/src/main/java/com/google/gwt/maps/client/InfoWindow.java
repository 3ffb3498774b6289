/*
 * Stand-in for the Google Maps GWT binding (gwt-maps 1.0.4), drawn on a plain panel: only the
 * members the map pages call.
 */
package com.google.gwt.maps.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.maps.client.geom.Point;
import com.google.gwt.maps.client.overlay.Marker;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;

/**
 * The one info window of a map: a box with a close link and its content, its lower left corner
 * at the info-window anchor of the marker it was opened on.
 */
public class InfoWindow {

	private final MapWidget map;
	private final FlowPanel box = new FlowPanel();
	private Marker marker;

	InfoWindow(final MapWidget map) {
		this.map = map;
		box.setStyleName("gwt-MapInfoWindow");
	}

	public void open(final Marker marker, final InfoWindowContent content) {
		close();
		this.marker = marker;
		final Anchor closer = new Anchor("\u00d7");
		closer.setStyleName("gwt-MapInfoWindow-close");
		closer.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(final ClickEvent event) {
				close();
			}
		});
		box.add(closer);
		box.add(content.getContent());
		if (content.getMaxWidth() > 0) {
			box.getElement().getStyle().setProperty("maxWidth", content.getMaxWidth() + "px");
		}
		draw();
	}

	public void close() {
		marker = null;
		box.clear();
		box.removeFromParent();
	}

	/**
	 * Places the window again after the map moved.
	 */
	void draw() {
		if (marker == null) {
			return;
		}
		final Point p = map.convertLatLngToContainerPixel(marker.getLatLng());
		final int x = p.getX() - marker.getIcon().getIconAnchor().getX() + marker.getIcon().getInfoWindowAnchor().getX();
		final int y = p.getY() - marker.getIcon().getIconAnchor().getY() + marker.getIcon().getInfoWindowAnchor().getY();
		map.place(box, x, y);
		map.place(box, x, Math.max(0, y - box.getOffsetHeight()));
	}
}
