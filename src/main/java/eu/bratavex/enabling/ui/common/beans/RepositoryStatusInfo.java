/*
 * Summarizes a repository for display and transport over GWT RPC: identity, country and
 * aggregator, an image for its status, record count, map coordinates, last update time and two
 * flags. Values are stored as given; no field is checked or derived from another.
 */
package eu.bratavex.enabling.ui.common.beans;

import java.util.Date;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A repository as shown in the lists, the thumbnails and the map.
 */
public class RepositoryStatusInfo implements IsSerializable {

	private String identifier;
	private String name;
	private String country;
	private String aggregator;
	private String statusImage;
	/**
	 * An int count; it stays 0 when never set.
	 */
	private int size;
	/**
	 * Latitude and longitude as floats; both stay 0 when never set.
	 */
	private float lat;
	private float lng;
	/**
	 * The getter and setter pass the same Date object, so mutating it changes this bean.
	 */
	private Date lastUpdate;
	private boolean pending;
	private boolean deleted;

	/**
	 * Default constructor for GWT RPC.
	 */
	public RepositoryStatusInfo() {}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(final String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(final String country) {
		this.country = country;
	}

	public String getAggregator() {
		return aggregator;
	}

	public void setAggregator(final String aggregator) {
		this.aggregator = aggregator;
	}

	public String getStatusImage() {
		return statusImage;
	}

	public void setStatusImage(final String statusImage) {
		this.statusImage = statusImage;
	}

	public int getSize() {
		return size;
	}

	public void setSize(final int size) {
		this.size = size;
	}

	public float getLat() {
		return lat;
	}

	public void setLat(final float lat) {
		this.lat = lat;
	}

	public float getLng() {
		return lng;
	}

	public void setLng(final float lng) {
		this.lng = lng;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(final Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(final boolean pending) {
		this.pending = pending;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(final boolean deleted) {
		this.deleted = deleted;
	}

}
