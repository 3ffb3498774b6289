package eu.bratavex.workflow;

import java.util.Map;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.enabling.tools.blackboard.BlackboardJobListener;

/**
 * Moves the token of a blackboard job node on when the service has done the job: on DONE or FAILED
 * the job's parameters (request and reply) go into the token env; on DONE the token takes the
 * default arc, what a FAILED job does is up to the node.
 */
public abstract class AbstractBlackboardWorkflowJobListener implements BlackboardJobListener {

	private final Engine engine;

	private final NodeToken token;

	protected AbstractBlackboardWorkflowJobListener(final Engine engine, final NodeToken token) {
		this.engine = engine;
		this.token = token;
	}

	@Override
	public void processJob(final BlackboardJob job) {
		if (job.getActionStatus() != BlackboardJob.ActionStatus.DONE && job.getActionStatus() != BlackboardJob.ActionStatus.FAILED) return;
		for (final Map.Entry<String, String> e : job.getParameters().entrySet()) {
			token.getEnv().setAttribute(e.getKey(), e.getValue());
		}
		if (job.getActionStatus() == BlackboardJob.ActionStatus.DONE) {
			onDone(job);
		} else {
			onFailed(job);
		}
	}

	protected void onDone(final BlackboardJob job) {
		engine.complete(token, Arc.DEFAULT_ARC);
	}

	protected abstract void onFailed(BlackboardJob job);

	public Engine getEngine() {
		return engine;
	}

	public NodeToken getToken() {
		return token;
	}
}
