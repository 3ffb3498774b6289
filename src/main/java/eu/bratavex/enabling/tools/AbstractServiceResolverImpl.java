package eu.bratavex.enabling.tools;

import javax.xml.transform.dom.DOMResult;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads the parts of an endpoint reference that do not depend on how the client is built.
 */
public abstract class AbstractServiceResolverImpl implements ServiceResolver {

	/**
	 * The identifier is the text of the ResourceIdentifier reference parameter (any namespace);
	 * null when the reference has none.
	 */
	@Override
	public String getResourceIdentifier(final W3CEndpointReference epr) {
		final DOMResult dom = new DOMResult();
		epr.writeTo(dom);
		final NodeList ids = ((Document) dom.getNode()).getElementsByTagNameNS("*", "ResourceIdentifier");
		if (ids.getLength() == 0) return null;
		return ids.item(0).getTextContent();
	}
}
