/*
 * Stand-in for the Google Maps GWT binding (gwt-maps 1.0.4), drawn on a plain panel: only the
 * members the map pages call.
 */
package com.google.gwt.maps.client.overlay;

import com.google.gwt.maps.client.geom.Point;
import com.google.gwt.maps.client.geom.Size;

/**
 * The image of a marker, its size, the pixel of it that sits on the marker's position and the
 * pixel where an info window opens.
 */
public class Icon {

	private final String imageURL;
	private Size iconSize = Size.newInstance(12, 12);
	private Point iconAnchor = Point.newInstance(0, 0);
	private Point infoWindowAnchor = Point.newInstance(0, 0);

	private Icon(final String imageURL) {
		this.imageURL = imageURL;
	}

	public static Icon newInstance(final String imageURL) {
		return new Icon(imageURL);
	}

	public String getImageURL() {
		return imageURL;
	}

	public Size getIconSize() {
		return iconSize;
	}

	public void setIconSize(final Size iconSize) {
		this.iconSize = iconSize;
	}

	public Point getIconAnchor() {
		return iconAnchor;
	}

	public void setIconAnchor(final Point iconAnchor) {
		this.iconAnchor = iconAnchor;
	}

	public Point getInfoWindowAnchor() {
		return infoWindowAnchor;
	}

	public void setInfoWindowAnchor(final Point infoWindowAnchor) {
		this.infoWindowAnchor = infoWindowAnchor;
	}
}
