/* Part of the stand-ins: the service's side of the blackboard, for each stand-in service. */
package eu.bratavex.stubs;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Required;

import eu.bratavex.enabling.actions.SubscriptionAction;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob.ActionStatus;

/**
 * The service's side of the blackboard, for a stand-in service published by a StandInPublisher:
 * told of the updates of the service's profile, it takes every ASSIGNED message (ONGOING) once (the
 * queued notifications of earlier updates still show a taken message ASSIGNED), has the performer
 * do the action on a thread of its own and writes the outcome back: DONE with the parameters the
 * performer left in the job, or FAILED with the error.
 */
public class BlackboardServer implements SubscriptionAction {

	/**
	 * Does the action of a job: reads getAction() and getParameters(), puts the parameters of
	 * the answer into getParameters(); an exception fails the job.
	 */
	public interface Performer {

		void perform(BlackboardJob job) throws Exception;
	}

	private static final Log log = LogFactory.getLog(BlackboardServer.class);

	private StandInPublisher publisher;

	private ISRegistryService registry;

	private Performer performer;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private final Set<String> taken = ConcurrentHashMap.newKeySet();

	@Override
	public String getTopicPrefix() {
		return publisher.getProfileId() == null ? null : "UPDATE/" + publisher.getResourceType() + "/" + publisher.getProfileId();
	}

	@Override
	public void notified(final String subscrId, final String topic, final String rsId, final String profile) {
		try {
			final Document doc = DocumentHelper.parseText(profile);
			for (final Object o : doc.selectNodes("//BLACKBOARD/MESSAGE[ACTION_STATUS='ASSIGNED']")) {
				final BlackboardJob job = BlackboardJob.fromXml((Element) o, rsId);
				if (!taken.add(job.getId())) continue;
				job.setActionStatus(ActionStatus.ONGOING);
				registry.replaceBlackBoardMessage(rsId, job.toXml());
				executor.execute(() -> perform(job));
			}
		} catch (final DocumentException | ISRegistryException e) {
			log.error("cannot take the blackboard messages of " + rsId, e);
		}
	}

	private void perform(final BlackboardJob job) {
		try {
			performer.perform(job);
			job.setActionStatus(ActionStatus.DONE);
		} catch (final Exception e) {
			log.warn("failed " + job, e);
			job.setError(String.valueOf(e.getMessage()));
			job.setActionStatus(ActionStatus.FAILED);
		}
		try {
			registry.replaceBlackBoardMessage(job.getServiceId(), job.toXml());
		} catch (final ISRegistryException e) {
			log.error("cannot answer " + job, e);
		}
	}

	public void destroy() {
		executor.shutdownNow();
	}

	@Required
	public void setPublisher(final StandInPublisher publisher) {
		this.publisher = publisher;
	}

	@Required
	public void setRegistry(final ISRegistryService registry) {
		this.registry = registry;
	}

	@Required
	public void setPerformer(final Performer performer) {
		this.performer = performer;
	}
}
