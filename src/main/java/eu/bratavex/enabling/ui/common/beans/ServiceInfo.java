/*
 * Carries a service profile's id, resource type, date and URI to the client as strings.
 */
package eu.bratavex.enabling.ui.common.beans;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A service profile: its id, resource type, date and URI.
 */
public class ServiceInfo implements IsSerializable {

	private String id;
	private String type;
	/**
	 * Kept as text, so no parsing or date ordering happens here.
	 */
	private String date;
	private String uri;

	/**
	 * Required empty constructor for GWT RPC deserialization.
	 */
	public ServiceInfo() {}

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(final String date) {
		this.date = date;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(final String uri) {
		this.uri = uri;
	}

}
