package eu.bratavex.workflow;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.googlecode.sarasvati.GraphProcess;

/**
 * Keeps, for each resource id, the workflow processes started for it; a process may be associated
 * with several resources.
 */
public class GraphProcessRegistry {

	private final ListMultimap<String, GraphProcess> processes = Multimaps.synchronizedListMultimap(ArrayListMultimap.<String, GraphProcess> create());

	public void associateProcessWithResource(final GraphProcess process, final String resourceId) {
		processes.put(resourceId, process);
	}

	/**
	 * @return the processes associated with the resource, oldest first
	 */
	public List<GraphProcess> getProcesses(final String resourceId) {
		synchronized (processes) {
			return new ArrayList<GraphProcess>(processes.get(resourceId));
		}
	}
}
