/*
 * Starts workflow processes for a resource whenever a subscription notification arrives whose
 * topic matches this action's prefix. notified wraps the notification's profile as an opaque
 * resource and asks the workflow mapper which graphs apply to it. For each graph it creates a
 * process, links it to the resource id in the process registry, and stores this service's endpoint
 * address and the resource id in the process environment before starting it. The engine and the
 * endpoint-reference builder come in through @Resource injection; the endpoint, the registry and
 * the mapper come in through setters.
 */
package eu.bratavex.enabling.manager.msro.espas;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.Graph;
import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.env.Env;

import eu.bratavex.enabling.actions.AbstractSubscriptionAction;
import eu.bratavex.enabling.manager.msro.ResourceToWorkflowMapper;
import eu.bratavex.enabling.tools.OpaqueResource;
import eu.bratavex.enabling.tools.StringOpaqueResource;
import eu.bratavex.soap.EndpointReferenceBuilder;
import eu.bratavex.workflow.GraphProcessRegistry;

import java.io.IOException;

import javax.annotation.Resource;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.ws.Endpoint;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.xml.sax.SAXException;

public class CSWHarvestNotificationHandler extends AbstractSubscriptionAction {

	/**
	 * logger.
	 */
	private static final Log log = LogFactory.getLog(CSWHarvestNotificationHandler.class);

	@Resource
	private transient Engine engine;

	private ResourceToWorkflowMapper workflowMapper;

	@Resource(name = "jaxwsEndpointReferenceBuilder")
	private EndpointReferenceBuilder<Endpoint> eprBuilder;

	private Endpoint endpoint;

	private GraphProcessRegistry processRegistry;


	@Override
	public void notified(String subscrId, String topic, String rsId, String profile) {

		// This logs every notification, including ones the prefix check below then drops.
		log.info("CSWHarvest notification: " + topic + "(" + this + ")");
		if (!topic.startsWith(getTopicPrefix())) {
			return;
		}
		log.info("CSWHarvest notification matched, processing " + topic);
		try {
			final OpaqueResource resource = new StringOpaqueResource(profile);
			// An empty list of matching graphs starts nothing and raises no error.
			for (final Graph graph : this.workflowMapper.getWorkflowsForResource(resource)) {
				final GraphProcess process = this.engine.getFactory().newProcess(graph);
				// The registry link and both environment attributes are set before startProcess,
				// so they already exist when the workflow begins running.
				this.processRegistry.associateProcessWithResource(process, rsId);
				final Env env = process.getEnv();
				// The address is derived from the injected endpoint, which must be set through
				// setEndpoint before any notification arrives.
				env.setAttribute("msroUri", this.eprBuilder.getAddress(this.endpoint));
				// Workflows started here read the resource id under the key cswHarvestId, while
				// CSWNotificationHandler stores it under cswId.
				env.setAttribute("cswHarvestId", rsId);
				this.engine.startProcess(process);

			}
		} catch (final XPathExpressionException e) {
			// XPath, SAX, I/O and parser-configuration failures are rethrown unchecked, so
			// notified declares no checked exceptions.
			throw new IllegalStateException(e);
		} catch (final SAXException e) {
			throw new IllegalStateException(e);
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		} catch (final ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public EndpointReferenceBuilder<Endpoint> getEprBuilder() {
		return this.eprBuilder;
	}

	public void setEprBuilder(final EndpointReferenceBuilder<Endpoint> eprBuilder) {
		this.eprBuilder = eprBuilder;
	}

	public Endpoint getEndpoint() {
		return this.endpoint;
	}

	/**
	 * Spring's required-property check treats a missing endpoint as a configuration error.
	 */
	@Required
	public void setEndpoint(final Endpoint endpoint) {
		this.endpoint = endpoint;
	}

	public GraphProcessRegistry getProcessRegistry() {
		return this.processRegistry;
	}

	public void setProcessRegistry(final GraphProcessRegistry processRegistry) {
		this.processRegistry = processRegistry;
	}

	public ResourceToWorkflowMapper getWorkflowMapper() {
		return this.workflowMapper;
	}

	public void setWorkflowMapper(final ResourceToWorkflowMapper workflowMapper) {
		this.workflowMapper = workflowMapper;
	}

}
