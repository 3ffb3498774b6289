/*
 * Builds a client proxy for a web service described by a WS-Addressing endpoint reference: the
 * address is read from the reference's XML and given to an Apache CXF JAX-WS proxy factory, whose
 * JAXB data binding uses a custom annotation reader.
 */
package eu.bratavex.enabling.tools;

import com.sun.xml.bind.api.JAXBRIContext;

import deltix.qsrv.comm.xml.ThrowableTransientAnnotationReaderBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.dom.DOMResult;
import javax.xml.ws.wsaddressing.W3CEndpointReference;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

public class A2SServiceResolver extends AbstractServiceResolverImpl
		implements ServiceResolver {

	@Override
	public <T> T getService(final Class<T> clazz, final W3CEndpointReference epr) {
		final String serviceUrl = getAddress(epr);

		final JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(clazz);
		factory.setAddress(serviceUrl);

		final JAXBDataBinding dataBinding = new JAXBDataBinding();
		
		// custom annotation reader so that throwables are bound by JAXB
		Map<String, Object> contextProperties = new HashMap<String, Object>();
		try {
			// Building the reader can throw checked exceptions, which are wrapped as unchecked
			// because getService declares none.
			contextProperties.put(JAXBRIContext.ANNOTATION_READER, new ThrowableTransientAnnotationReaderBuilder().buildInstance());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		dataBinding.setContextProperties(contextProperties);

		factory.setDataBinding(dataBinding);

		// The cast is unchecked; create() returns Object, but the proxy implements the service
		// class set on the factory.
		return (T) factory.create();
	}

	private String getAddress(final W3CEndpointReference epr) {
		final DOMResult dom = new DOMResult();
		// Writing the reference into a DOM lets XPath query its XML.
		epr.writeTo(dom);

		try {
			// Matching on local-name() finds the Address element whatever its namespace. String
			// evaluation returns the text of the first match in document order, or an empty string
			// when none exists.
			return XPathFactory.newInstance().newXPath()
					.evaluate("//*[local-name() = 'Address']", dom.getNode());
		} catch (final XPathExpressionException e) {
			throw new IllegalStateException("cannot construct xpath expression", e);
		}
	}

}
