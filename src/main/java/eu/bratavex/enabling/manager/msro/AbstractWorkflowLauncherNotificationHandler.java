package eu.bratavex.enabling.manager.msro;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.Graph;
import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.env.Env;

import eu.bratavex.enabling.actions.AbstractSubscriptionAction;
import eu.bratavex.workflow.GraphProcessRegistry;

/**
 * Starts the configured workflow for every profile change under the topic prefix: a new process,
 * associated with the changed profile, whose env the subclass prepares before it starts.
 */
public abstract class AbstractWorkflowLauncherNotificationHandler extends AbstractSubscriptionAction {

	private static final Log log = LogFactory.getLog(AbstractWorkflowLauncherNotificationHandler.class);

	@Resource
	private transient Engine engine;

	@Resource
	private GraphProcessRegistry processRegistry;

	/** the name of the graph to start */
	private String workflowName;

	@Override
	public void notified(final String subscrId, final String topic, final String rsId, final String profile) {
		if (!topic.startsWith(getTopicPrefix())) return;
		final Graph graph = engine.getRepository().getLatestGraph(workflowName);
		if (graph == null) throw new IllegalStateException("no workflow " + workflowName);
		log.info("starting " + workflowName + " for " + topic);
		final GraphProcess process = engine.getFactory().newProcess(graph);
		prepareProcess(process, process.getEnv(), rsId, profile);
		// a process whose preparation failed is not started, nor kept for the resource
		processRegistry.associateProcessWithResource(process, rsId);
		engine.startProcess(process);
	}

	protected abstract void prepareProcess(GraphProcess process, Env env, String rsId, String profile);

	public GraphProcessRegistry getProcessRegistry() {
		return processRegistry;
	}

	public void setProcessRegistry(final GraphProcessRegistry processRegistry) {
		this.processRegistry = processRegistry;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	@Required
	public void setWorkflowName(final String workflowName) {
		this.workflowName = workflowName;
	}
}
