package eu.bratavex.workflow;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.inspector.msro.progress.SharedContextProgressProvider;
import eu.bratavex.enabling.tools.blackboard.BlackboardClientHandler;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;

/**
 * A job node that has a service do its work through the blackboard: it locates the service,
 * prepares a job for it and posts the job in the service's profile; when the service has done the
 * job, its parameters go into the token env and the token takes the default arc. No service, an
 * error while preparing or posting, or a failed job take the "failed" arc.
 */
public abstract class BlackboardJobNode extends AbstractJobNode {

	private static final Log log = LogFactory.getLog(BlackboardJobNode.class);

	@Resource
	private BlackboardClientHandler blackboardClientHandler;

	private SharedContextProgressProvider progressProvider;

	@Override
	public void execute(final Engine engine, final NodeToken token) {
		token.getEnv().setAttribute("isBlackboard", true);
		try {
			final String serviceId = locateService(token);
			if (serviceId == null || serviceId.isEmpty()) throw new IllegalStateException("no service found for node " + getName());
			final BlackboardJob job = blackboardClientHandler.newJob(serviceId);
			prepareJob(job, token);
			if (job.getError() != null) throw new IllegalStateException(job.getError());
			log.info("posting " + job);
			blackboardClientHandler.assign(job, createJobListener(engine, token));
		} catch (final Exception e) {
			failed(engine, token, e);
		}
	}

	/**
	 * @return the profile id of the service that is to do the job, or null if there is none
	 */
	protected String locateService() {
		return null;
	}

	protected String locateService(final NodeToken token) {
		return locateService();
	}

	/**
	 * Sets the action and parameters of the job; the node sets none of its own.
	 */
	protected void prepareJob(final BlackboardJob job, final NodeToken token) {}

	protected AbstractBlackboardWorkflowJobListener createJobListener(final Engine engine, final NodeToken token) {
		return new AbstractBlackboardWorkflowJobListener(engine, token) {

			@Override
			protected void onFailed(final BlackboardJob job) {
				failed(engine, token, new IllegalStateException("service " + job.getServiceId() + " failed " + job.getAction() + ": " + job.getError()));
			}
		};
	}

	public void setProgressProvider(final SharedContextProgressProvider progressProvider) {
		this.progressProvider = progressProvider;
	}
}
