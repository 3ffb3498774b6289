/* Stand-in for the API of the index service (served by no registry). */
package eu.bratavex.data.index;

import javax.jws.WebService;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import eu.bratavex.common.rmi.BaseService;

/**
 * Stand-in for the API of the index service (not served by any registry). Indexes are created,
 * fed and deleted through the service's blackboard; they are searched here.
 */
@WebService(targetNamespace = BaseService.NAMESPACE)
public interface IIndexService extends BaseService {

	/**
	 * @param id
	 *            the index profile identifier, or "all" for every index of the format and layout
	 * @param query
	 *            a CQL query
	 * @return the result set of the matching records
	 */
	W3CEndpointReference indexLookup(String id, String query, String mdFormatId, String layoutId);
}
