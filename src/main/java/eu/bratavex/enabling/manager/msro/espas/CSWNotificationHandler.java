/*
 * Starts workflow processes for a catalogue resource when a subscription notification with a
 * matching topic prefix arrives. The profile text is wrapped as an opaque resource and given to
 * the workflow mapper, which selects the graphs to run. Each graph becomes a new engine process,
 * which is registered against the resource id. Its environment gets the service address and the id
 * under cswId, and then the process is started. The logic is the same as
 * CSWHarvestNotificationHandler except for the log text and the environment key.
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

public class CSWNotificationHandler extends AbstractSubscriptionAction {

	/**
	 * logger.
	 */
	private static final Log log = LogFactory.getLog(CSWNotificationHandler.class);

	@Resource
	private transient Engine engine;

	private ResourceToWorkflowMapper workflowMapper;

	@Resource(name = "jaxwsEndpointReferenceBuilder")
	private EndpointReferenceBuilder<Endpoint> eprBuilder;

	private Endpoint endpoint;

	private GraphProcessRegistry processRegistry;


	@Override
	public void notified(String subscrId, String topic, String rsId, String profile) {

		log.info("CSW notification: " + topic + "(" + this + ")");
		// Topics outside this action's prefix end the call silently after the first log line.
		if (!topic.startsWith(getTopicPrefix())) {
			return;
		}
		log.info("CSW notification matched, processing " + topic);
		try {
			final OpaqueResource resource = new StringOpaqueResource(profile);
			// Each returned graph yields its own process, so N graphs give N processes, all
			// sharing the same rsId.
			for (final Graph graph : this.workflowMapper.getWorkflowsForResource(resource)) {
				final GraphProcess process = this.engine.getFactory().newProcess(graph);
				// Linking happens before the process starts, so the registry can find the process
				// from the resource id during its whole run.
				this.processRegistry.associateProcessWithResource(process, rsId);
				final Env env = process.getEnv();
				env.setAttribute("msroUri", this.eprBuilder.getAddress(this.endpoint));
				// Downstream workflow nodes expect the resource id under the name cswId.
				env.setAttribute("cswId", rsId);
				this.engine.startProcess(process);

			}
		} catch (final XPathExpressionException e) {
			// Checked XML and I/O errors become IllegalStateException, which carries the original
			// as its cause.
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
	 * Marked required, so the bean cannot be configured without an endpoint, and msroUri depends
	 * on that endpoint.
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
