/*
 * Holds the topic prefix that subclasses match notifications against; each subclass defines
 * notified, and through @Required Spring insists that the prefix is set.
 */
package eu.bratavex.enabling.actions;

import org.springframework.beans.factory.annotation.Required;

/**
 * A subscription action whose topic prefix is configured.
 */
public abstract class AbstractSubscriptionAction implements SubscriptionAction {

	private String topicPrefix;

	@Override
	public abstract void notified(String subscrId, String topic, String rsId, String profile);

	@Override
	public String getTopicPrefix() {
		return topicPrefix;
	}

	@Required
	public void setTopicPrefix(final String topicPrefix) {
		this.topicPrefix = topicPrefix;
	}
}
