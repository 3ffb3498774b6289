/*
 * Builds a W3C endpoint reference from parts through the JAX-WS builder. Address and WSDL location
 * are always passed on. Service name, endpoint name, reference parameters and extra attributes are
 * added only when they are non-null, each parameter and attribute in the iteration order of its
 * collection.
 */
package eu.bratavex.soap.cxf;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.wsaddressing.W3CEndpointReference;
import javax.xml.ws.wsaddressing.W3CEndpointReferenceBuilder;

import org.w3c.dom.Element;

/**
 * Builds endpoint references for any address, without a published endpoint at hand. Every
 * argument but the address may be null.
 */
public class StandaloneCxfEndpointReferenceBuilder {

	public W3CEndpointReference getEndpointReference(final String address, final QName serviceName, final QName endpointName,
			final String wsdlLocation, final List<Element> referenceParameters, final Map<QName, String> attributes) {
		// The WSDL location is set even when it is null, unlike the optional arguments below.
		final W3CEndpointReferenceBuilder builder = new W3CEndpointReferenceBuilder().address(address).wsdlDocumentLocation(wsdlLocation);
		if (serviceName != null) builder.serviceName(serviceName);
		if (endpointName != null) builder.endpointName(endpointName);
		if (referenceParameters != null) {
			for (final Element param : referenceParameters) {
				builder.referenceParameter(param);
			}
		}
		if (attributes != null) {
			for (final Map.Entry<QName, String> attr : attributes.entrySet()) {
				builder.attribute(attr.getKey(), attr.getValue());
			}
		}
		return builder.build();
	}
}
