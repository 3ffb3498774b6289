package eu.bratavex.enabling.actions;

/**
 * An action of the hosting node told of the changes of the profiles in the information service:
 * every creation, update and deletion whose topic ("CREATE/", "UPDATE/" or "DELETE/", then the
 * resource type and the profile id) starts with the action's topic prefix.
 */
public interface SubscriptionAction {

	/**
	 * @param subscrId
	 *            the subscription under which the action is told
	 * @param topic
	 *            OPERATION/RESOURCE_TYPE/id
	 * @param rsId
	 *            the identifier of the profile
	 * @param profile
	 *            the profile as it is now (as it was, for a deletion)
	 */
	void notified(String subscrId, String topic, String rsId, String profile);

	String getTopicPrefix();
}
