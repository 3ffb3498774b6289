/*
 * Stand-in for the Google Maps GWT binding (gwt-maps 1.0.4), drawn on a plain panel: only the
 * members the map pages call.
 */
package com.google.gwt.maps.client.overlay;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.maps.client.MapWidget;
import com.google.gwt.maps.client.event.MarkerClickHandler;
import com.google.gwt.maps.client.event.MarkerClickHandler.MarkerClickEvent;
import com.google.gwt.maps.client.geom.LatLng;
import com.google.gwt.maps.client.geom.Point;
import com.google.gwt.user.client.ui.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * An icon at a position; a click on it calls the marker's click handlers.
 */
public class Marker extends Overlay {

	private final LatLng latLng;
	private final Icon icon;
	private final Image image;
	private final List<MarkerClickHandler> clickHandlers = new ArrayList<MarkerClickHandler>();

	public Marker(final LatLng latLng, final MarkerOptions options) {
		this.latLng = latLng;
		this.icon = options.getIcon();
		this.image = new Image(icon.getImageURL());
		image.setPixelSize(icon.getIconSize().getWidth(), icon.getIconSize().getHeight());
		image.setStyleName("gwt-MapMarker");
		if (options.getTitle() != null) {
			image.setTitle(options.getTitle());
		}
		image.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(final ClickEvent event) {
				// a copy, so a handler may add or remove handlers
				for (final MarkerClickHandler h : new ArrayList<MarkerClickHandler>(clickHandlers)) {
					h.onClick(new MarkerClickEvent(Marker.this));
				}
			}
		});
	}

	public void addMarkerClickHandler(final MarkerClickHandler handler) {
		clickHandlers.add(handler);
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public Icon getIcon() {
		return icon;
	}

	@Override
	public void draw(final MapWidget map) {
		final Point p = map.convertLatLngToContainerPixel(latLng);
		map.place(image, p.getX() - icon.getIconAnchor().getX(), p.getY() - icon.getIconAnchor().getY());
	}

	@Override
	public void remove() {
		image.removeFromParent();
	}
}
