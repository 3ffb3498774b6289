/*
 * Stand-in for the Google Maps GWT binding (gwt-maps 1.0.4), drawn on a plain panel: only the
 * members the map pages call.
 */
package com.google.gwt.maps.client;

import com.google.gwt.dom.client.Style;
import com.google.gwt.maps.client.control.Control;
import com.google.gwt.maps.client.geom.LatLng;
import com.google.gwt.maps.client.geom.MercatorProjection;
import com.google.gwt.maps.client.geom.Point;
import com.google.gwt.maps.client.overlay.Overlay;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * A map on a plain panel: overlays are placed by the Mercator projection around the map's centre
 * at its zoom, and placed again when the centre, the zoom or the size changes.
 */
public class MapWidget extends Composite {

	private static final int ZOOM_LEVELS = 22;

	private final AbsolutePanel panel = new AbsolutePanel();
	private final MercatorProjection projection = new MercatorProjection(ZOOM_LEVELS);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final InfoWindow infoWindow = new InfoWindow(this);
	private LatLng center;
	private int zoom;

	public MapWidget(final LatLng center, final int zoom) {
		this.center = center;
		this.zoom = zoom;
		panel.setStyleName("gwt-MapWidget");
		panel.getElement().getStyle().setOverflow(Style.Overflow.HIDDEN);
		initWidget(panel);
	}

	@Override
	public void setSize(final String width, final String height) {
		super.setSize(width, height);
		redraw();
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void setZoomLevel(final int zoom) {
		this.zoom = Math.max(0, Math.min(projection.getZoomLevels() - 1, zoom));
		redraw();
	}

	public LatLng getCenter() {
		return center;
	}

	public void setCenter(final LatLng center) {
		this.center = center;
		redraw();
	}

	/**
	 * Moves the centre by the given pixels.
	 */
	public void panBy(final int dx, final int dy) {
		final Point c = projection.fromLatLngToPixel(center, zoom);
		setCenter(projection.fromPixelToLatLng(Point.newInstance(c.getX() + dx, c.getY() + dy), zoom, false));
	}

	public void addControl(final Control control) {
		final Widget w = control.initialize(this);
		w.getElement().getStyle().setZIndex(2);
		panel.add(w, 5, 5);
	}

	public void addOverlay(final Overlay overlay) {
		overlays.add(overlay);
		overlay.draw(this);
	}

	public void clearOverlays() {
		infoWindow.close();
		for (final Overlay o : overlays) {
			o.remove();
		}
		overlays.clear();
	}

	public InfoWindow getInfoWindow() {
		return infoWindow;
	}

	/**
	 * The pixel of the panel where the given position is drawn.
	 */
	public Point convertLatLngToContainerPixel(final LatLng latLng) {
		final Point p = projection.fromLatLngToPixel(latLng, zoom);
		final Point c = projection.fromLatLngToPixel(center, zoom);
		return Point.newInstance(p.getX() - c.getX() + getOffsetWidth() / 2, p.getY() - c.getY() + getOffsetHeight() / 2);
	}

	/**
	 * Puts a widget of an overlay at the given pixel of the panel.
	 */
	public void place(final Widget w, final int x, final int y) {
		if (w.getParent() == panel) {
			panel.setWidgetPosition(w, x, y);
		} else {
			panel.add(w, x, y);
		}
	}

	@Override
	protected void onLoad() {
		// the panel has its size only once attached
		redraw();
	}

	private void redraw() {
		for (final Overlay o : overlays) {
			o.draw(this);
		}
		infoWindow.draw();
	}
}
