package eu.bratavex.enabling.tools;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

/**
 * Turns an endpoint reference into a client of the service it points at.
 */
public interface ServiceResolver {

	<T> T getService(Class<T> clazz, W3CEndpointReference epr);

	/**
	 * @return the resource (e.g. result set) the reference names in its reference parameters
	 */
	String getResourceIdentifier(W3CEndpointReference epr);
}
