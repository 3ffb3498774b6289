/* Stand-in for the API of the manager service (served by no registry). */
package eu.bratavex.enabling.manager.msro.rmi;

import java.util.List;

import javax.jws.WebService;

import eu.bratavex.common.rmi.BaseService;

/**
 * Stand-in for the API of the manager service (MSRO, not served by any registry): the workflow
 * processes it runs.
 */
@WebService(targetNamespace = BaseService.NAMESPACE)
public interface MSROService extends BaseService {

	/**
	 * @param rsId
	 *            the resource the processes were started for; "" for every process
	 * @param max
	 *            at most this many, the latest first; 0 for no limit
	 */
	List<ProcessDescription> listOrchestrationProcesses(String rsId, int max);

	/**
	 * @return the process as HTML: its graph with the visited and current nodes, and its env
	 */
	String processHtmlMap(String processId);
}
