/*
 * Stand-in for the Google Maps GWT binding (gwt-maps 1.0.4), drawn on a plain panel: only the
 * members the map pages call.
 */
package com.google.gwt.maps.client.overlay;

import com.google.gwt.dom.client.Style;
import com.google.gwt.maps.client.MapWidget;
import com.google.gwt.maps.client.geom.LatLng;
import com.google.gwt.maps.client.geom.Point;
import com.google.gwt.user.client.ui.SimplePanel;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through the given points, each segment drawn as a thin rotated box.
 */
public class Polyline extends Overlay {

	private final LatLng[] points;
	private final int weight;
	private final List<SimplePanel> segments = new ArrayList<SimplePanel>();

	public Polyline(final LatLng[] points, final String color, final int weight) {
		this.points = points;
		this.weight = weight;
		for (int i = 1; i < points.length; i++) {
			final SimplePanel segment = new SimplePanel();
			final Style style = segment.getElement().getStyle();
			style.setBackgroundColor(color);
			style.setHeight(weight, Style.Unit.PX);
			style.setProperty("transformOrigin", "0 50%");
			segments.add(segment);
		}
	}

	@Override
	public void draw(final MapWidget map) {
		for (int i = 1; i < points.length; i++) {
			final Point a = map.convertLatLngToContainerPixel(points[i - 1]);
			final Point b = map.convertLatLngToContainerPixel(points[i]);
			final int dx = b.getX() - a.getX();
			final int dy = b.getY() - a.getY();
			final SimplePanel segment = segments.get(i - 1);
			segment.getElement().getStyle().setWidth(Math.sqrt(dx * dx + dy * dy), Style.Unit.PX);
			segment.getElement().getStyle().setProperty("transform", "rotate(" + Math.atan2(dy, dx) + "rad)");
			map.place(segment, a.getX(), a.getY() - weight / 2);
		}
	}

	@Override
	public void remove() {
		for (final SimplePanel segment : segments) {
			segment.removeFromParent();
		}
	}
}
