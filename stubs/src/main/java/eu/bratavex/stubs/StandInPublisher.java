/* Part of the stand-ins: publishes a stand-in service with CXF and registers its profile, as a service registers itself. */
package eu.bratavex.stubs;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.springframework.beans.factory.annotation.Required;

import com.sun.xml.bind.api.JAXBRIContext;

import deltix.qsrv.comm.xml.ThrowableTransientAnnotationReaderBuilder;

/**
 * Publishes a stand-in service with CXF (SOAP) under the hosting node's base address and
 * registers its profile, as a real service does when it starts. Every stand-in service is
 * started by one such bean (init-method publish, destroy-method destroy).
 */
public class StandInPublisher {

	private static final Log log = LogFactory.getLog(StandInPublisher.class);

	private HostingNode hostingNode;

	private Object service;

	private Class<?> serviceInterface;

	private String name;

	private String resourceType;

	private String serviceName;

	private Server server;

	private String profileId;

	public void publish() throws Exception {
		final String address = hostingNode.getBaseAddress() + name;
		final JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
		factory.setServiceClass(serviceInterface);
		factory.setServiceBean(service);
		factory.setAddress(address);
		// exceptions are bound as the program's resolver (A2SServiceResolver) expects them
		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(JAXBRIContext.ANNOTATION_READER, new ThrowableTransientAnnotationReaderBuilder().buildInstance());
		final JAXBDataBinding dataBinding = new JAXBDataBinding();
		dataBinding.setContextProperties(properties);
		factory.setDataBinding(dataBinding);
		server = factory.create();
		profileId = hostingNode.registerService(resourceType, address, serviceName);
		log.info("published " + resourceType + " " + profileId + " at " + address);
	}

	public void destroy() {
		if (server != null) server.destroy();
	}

	public String getProfileId() {
		return profileId;
	}

	public String getResourceType() {
		return resourceType;
	}

	@Required
	public void setHostingNode(final HostingNode hostingNode) {
		this.hostingNode = hostingNode;
	}

	@Required
	public void setService(final Object service) {
		this.service = service;
	}

	@Required
	public void setServiceInterface(final Class<?> serviceInterface) {
		this.serviceInterface = serviceInterface;
	}

	/**
	 * @param name
	 *            the path of the service under the hosting node's base address
	 */
	@Required
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * @param serviceName
	 *            the service's property "name" in its profile (optional)
	 */
	public void setServiceName(final String serviceName) {
		this.serviceName = serviceName;
	}

	@Required
	public void setResourceType(final String resourceType) {
		this.resourceType = resourceType;
	}
}
