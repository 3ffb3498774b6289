/*
 * Holds what is shown about one hosting node: its identifier, name, address, map position,
 * timezone, two monitoring links and the list of services it runs. It is a GWT-serializable bean,
 * built with the no-argument constructor and filled through setters.
 */
package eu.bratavex.enabling.ui.common.beans;

import java.util.ArrayList;
import java.util.List;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A hosting node with its position, monitoring links and the services it runs.
 */
public class DHNInfo implements IsSerializable {

	private String identifier;
	private String name;
	private String address;
	/**
	 * An unset latitude or longitude reads 0, which cannot be told apart from a real 0.
	 */
	private float lat;
	private float lng;
	private float timezone;
	private String muninUrl;
	private String smokepingUrl;
	/**
	 * Never null: the map page counts the services without a check.
	 */
	private List<ServiceInfo> services = new ArrayList<ServiceInfo>();

	public DHNInfo() {}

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

	public String getAddress() {
		return address;
	}

	public void setAddress(final String address) {
		this.address = address;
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

	public float getTimezone() {
		return timezone;
	}

	public void setTimezone(final float timezone) {
		this.timezone = timezone;
	}

	public String getMuninUrl() {
		return muninUrl;
	}

	public void setMuninUrl(final String muninUrl) {
		this.muninUrl = muninUrl;
	}

	public String getSmokepingUrl() {
		return smokepingUrl;
	}

	public void setSmokepingUrl(final String smokepingUrl) {
		this.smokepingUrl = smokepingUrl;
	}

	public List<ServiceInfo> getServices() {
		// Returns the live list, so adding to it changes this bean.
		return services;
	}

	public void setServices(final List<ServiceInfo> services) {
		// Stores the given list as it is, without copying it. Pass a non-null list to keep the
		// field's never-null rule.
		this.services = services;
	}

}
