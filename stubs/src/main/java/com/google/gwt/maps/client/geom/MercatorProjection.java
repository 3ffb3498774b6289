/*
 * Stand-in for the Google Maps GWT binding (gwt-maps 1.0.4), drawn on a plain panel: only the
 * members the map pages call.
 */
package com.google.gwt.maps.client.geom;

/**
 * The Mercator projection of the map: at zoom z the world is 256 * 2^z pixels wide, x grows to the
 * east and y to the south, (0, 0) being 180 degrees west at the northern edge.
 */
public class MercatorProjection {

	private static final int TILE = 256;

	/**
	 * Latitudes are cut at this sine (about 85 degrees), where the projection goes to infinity.
	 */
	private static final double MAX_SIN = 0.9999;

	private final int zoomLevels;

	public MercatorProjection(final int zoomLevels) {
		this.zoomLevels = zoomLevels;
	}

	public Point fromLatLngToPixel(final LatLng latlng, final int zoom) {
		final double world = worldSize(zoom);
		final double sin = Math.max(-MAX_SIN, Math.min(MAX_SIN, Math.sin(Math.toRadians(latlng.getLatitude()))));
		final double x = (latlng.getLongitude() + 180) / 360 * world;
		final double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
		return Point.newInstance((int) Math.round(x), (int) Math.round(y));
	}

	/**
	 * @param unbounded
	 *            if false the longitude is brought back into [-180, 180)
	 */
	public LatLng fromPixelToLatLng(final Point pixel, final int zoom, final boolean unbounded) {
		final double world = worldSize(zoom);
		double lng = pixel.getX() / world * 360 - 180;
		if (!unbounded) {
			lng = ((lng + 180) % 360 + 360) % 360 - 180;
		}
		final double n = Math.PI * (1 - 2 * pixel.getY() / world);
		final double lat = Math.toDegrees(Math.atan((Math.exp(n) - Math.exp(-n)) / 2));
		return LatLng.newInstance(lat, lng);
	}

	public int getZoomLevels() {
		return zoomLevels;
	}

	private double worldSize(final int zoom) {
		return TILE * Math.pow(2, zoom);
	}
}
