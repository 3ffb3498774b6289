/* Stand-in for the API of the result-set service (served by no registry). */
package eu.bratavex.enabling.resultset.rmi;

import java.util.List;

import javax.jws.WebService;

import eu.bratavex.common.rmi.BaseService;

/**
 * Stand-in for the API of the result-set service (not served by any registry): a result set is a
 * list of records read by its identifier in pages; positions start at 1.
 */
@WebService(targetNamespace = BaseService.NAMESPACE)
public interface ResultSetService extends BaseService {

	/**
	 * @return the number of records of the result set
	 */
	int getNumberOfElements(String rsId) throws ResultSetException;

	/**
	 * @return "open" while records may still come, "closed" when all are known
	 */
	String getRSStatus(String rsId) throws ResultSetException;

	/**
	 * @return the records at the positions from..to (to is cut at the end of the set); in the
	 *         request mode "WAITING" the call waits until they are there
	 */
	List<String> getResult(String rsId, int fromPosition, int toPosition, String requestMode) throws ResultSetException;
}
