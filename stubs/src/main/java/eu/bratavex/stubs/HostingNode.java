/* Stand-in for the hosting node (this machine) on which the stand-in services run: its profile. */
package eu.bratavex.stubs;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.beans.factory.annotation.Required;

import eu.bratavex.enabling.is.registry.rmi.ISRegistryException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;

/**
 * Stand-in for the hosting node of the infrastructure's services: this machine. When started it
 * registers its own profile (HostingNodeManagerServiceResourceType) in the information service;
 * the stand-in services it hosts register theirs through registerService, as real services
 * register themselves.
 */
public class HostingNode {

	private static final String PROFILE = "<RESOURCE_PROFILE><HEADER><RESOURCE_IDENTIFIER value=''/>"
			+ "<RESOURCE_TYPE value='%s'/><RESOURCE_KIND value='ServiceResources'/><RESOURCE_URI value='%s'/>"
			+ "<DATE_OF_CREATION value=''/></HEADER><BODY><CONFIGURATION><PARENT_ID value='%s'/>%s</CONFIGURATION>"
			+ "<STATUS/><BLACKBOARD/></BODY></RESOURCE_PROFILE>";

	private ISRegistryService registry;

	private String host;

	private int port;

	private String latitude;

	private String longitude;

	private String timezone;

	private String id;

	public void register() throws ISRegistryException, UnknownHostException {
		final String properties = "<SERVICE_PROPERTIES><PROPERTY key='name' value='" + InetAddress.getLocalHost().getHostName() + "'/>"
				+ "<PROPERTY key='latitude' value='" + latitude + "'/><PROPERTY key='longitude' value='" + longitude + "'/>"
				+ "<PROPERTY key='timezone' value='" + timezone + "'/></SERVICE_PROPERTIES>";
		id = registry.registerProfile(String.format(PROFILE, "HostingNodeManagerServiceResourceType", getBaseAddress(), "", properties));
	}

	/**
	 * Registers the profile of a service this node hosts, answering SOAP at the address.
	 * 
	 * @param name
	 *            the service's property "name", or null for none
	 * @return the identifier of the service's profile
	 */
	public String registerService(final String resourceType, final String address, final String name) throws ISRegistryException {
		final String properties = name == null ? "<SERVICE_PROPERTIES/>" : "<SERVICE_PROPERTIES><PROPERTY key='name' value='" + name + "'/></SERVICE_PROPERTIES>";
		final String protocols = "<PROTOCOLS><PROTOCOL name='SOAP' address='" + address + "'/></PROTOCOLS>" + properties;
		return registry.registerProfile(String.format(PROFILE, resourceType, address + "?wsdl", id, protocols));
	}

	/**
	 * @return http://host:port/, under which the hosted services are published
	 */
	public String getBaseAddress() {
		return "http://" + host + ":" + port + "/";
	}

	public String getId() {
		return id;
	}

	@Required
	public void setRegistry(final ISRegistryService registry) {
		this.registry = registry;
	}

	@Required
	public void setHost(final String host) {
		this.host = host;
	}

	@Required
	public void setPort(final int port) {
		this.port = port;
	}

	@Required
	public void setLatitude(final String latitude) {
		this.latitude = latitude;
	}

	@Required
	public void setLongitude(final String longitude) {
		this.longitude = longitude;
	}

	@Required
	public void setTimezone(final String timezone) {
		this.timezone = timezone;
	}
}
