package eu.bratavex.enabling.tools.blackboard;

/**
 * Told of every change of a blackboard job's status that the service writes.
 */
public interface BlackboardJobListener {

	void processJob(BlackboardJob job);
}
