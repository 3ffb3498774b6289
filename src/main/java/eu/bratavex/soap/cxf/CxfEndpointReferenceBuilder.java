package eu.bratavex.soap.cxf;

import javax.xml.ws.Endpoint;

import org.apache.cxf.jaxws.EndpointImpl;

import eu.bratavex.soap.EndpointReferenceBuilder;

/**
 * Addresses of endpoints published with CXF.
 */
public class CxfEndpointReferenceBuilder implements EndpointReferenceBuilder<Endpoint> {

	/**
	 * The address the server answers on, as CXF resolved it when the endpoint was published.
	 */
	@Override
	public String getAddress(final Endpoint endpoint) {
		return ((EndpointImpl) endpoint).getServer().getEndpoint().getEndpointInfo().getAddress();
	}
}
