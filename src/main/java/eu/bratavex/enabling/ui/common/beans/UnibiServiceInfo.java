/*
 * Describes one service entry for the client: name, type, country, URL and host, with a full
 * constructor for building it in one step and an empty one for GWT RPC.
 */
package eu.bratavex.enabling.ui.common.beans;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * An aggregator, harvesting or transformation manager service.
 */
public class UnibiServiceInfo implements IsSerializable {

	private String name;
	private String type;
	private String country;
	private String url;
	private String host;

	/**
	 * Left empty for GWT RPC, which sets the fields afterwards.
	 */
	public UnibiServiceInfo() {}

	/**
	 * Arguments follow the field order and are all strings, so swapping url and host compiles but
	 * mislabels the entry.
	 */
	public UnibiServiceInfo(final String name, final String type, final String country, final String url, final String host) {
		this.name = name;
		this.type = type;
		this.country = country;
		this.url = url;
		this.host = host;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(final String country) {
		this.country = country;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public String getHost() {
		return host;
	}

	public void setHost(final String host) {
		this.host = host;
	}

}
