/*
 * Keeps a map from job id to listener, shared by two methods. assign registers a listener and then
 * posts the job's XML to the registry. notified parses an updated profile and passes each MESSAGE
 * whose id has a listener to that listener as a BlackboardJob. A listener is dropped once its job
 * reaches DONE or FAILED.
 */
package eu.bratavex.enabling.tools.blackboard;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
import eu.bratavex.enabling.tools.ServiceLocator;

/**
 * The caller's side of the blackboard: posts a job as a message in the target service's profile
 * and, told of every update of a profile, hands the jobs it posted to their listeners until they
 * are DONE or FAILED.
 */
public class BlackboardClientHandler implements SubscriptionAction {

	private static final Log log = LogFactory.getLog(BlackboardClientHandler.class);

	private ServiceLocator<ISRegistryService> registryLocator;

	private final Map<String, BlackboardJobListener> listeners = new ConcurrentHashMap<String, BlackboardJobListener>();

	public BlackboardJob newJob(final String serviceId) {
		return new BlackboardJob(UUID.randomUUID().toString(), serviceId);
	}

	public void assign(final BlackboardJob job, final BlackboardJobListener listener) throws ISRegistryException {
		// The listener is registered before posting so that an update arriving right after the
		// post finds it. If the post fails it is removed, so nothing waits on a job that was never
		// posted.
		listeners.put(job.getId(), listener);
		try {
			registryLocator.getService().addBlackBoardMessage(job.getServiceId(), job.getId(), job.toXml());
		} catch (final ISRegistryException e) {
			listeners.remove(job.getId());
			throw e;
		}
	}

	@Override
	public String getTopicPrefix() {
		return "UPDATE/";
	}

	@Override
	public void notified(final String subscrId, final String topic, final String rsId, final String profile) {
		// Returns before parsing when no job is pending, so unrelated profile updates cost no
		// parsing.
		if (listeners.isEmpty()) return;
		final Document doc;
		try {
			doc = DocumentHelper.parseText(profile);
		} catch (final DocumentException e) {
			// An unreadable profile is logged and skipped, and the pending listeners stay
			// registered.
			log.warn("cannot read profile " + rsId, e);
			return;
		}
		for (final Object o : doc.selectNodes("//BLACKBOARD/MESSAGE")) {
			final Element message = (Element) o;
			final BlackboardJobListener listener = listeners.get(message.attributeValue("id"));
			if (listener == null) continue;
			// The rsId passed to notified becomes the job's serviceId.
			final BlackboardJob job = BlackboardJob.fromXml(message, rsId);
			if (job.getActionStatus() == BlackboardJob.ActionStatus.DONE || job.getActionStatus() == BlackboardJob.ActionStatus.FAILED) {
				// Removed before the listener runs, so a later notification that still shows the
				// final status no longer reaches it.
				listeners.remove(job.getId());
			}
			listener.processJob(job);
		}
	}

	public ServiceLocator<ISRegistryService> getRegistryLocator() {
		return registryLocator;
	}

	@Required
	public void setRegistryLocator(final ServiceLocator<ISRegistryService> registryLocator) {
		this.registryLocator = registryLocator;
	}
}
