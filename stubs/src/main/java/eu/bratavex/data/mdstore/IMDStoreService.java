/* Stand-in for the API of the metadata-store service (served by no registry). */
package eu.bratavex.data.mdstore;

import javax.jws.WebService;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import eu.bratavex.common.rmi.BaseService;

/**
 * Stand-in for the API of the metadata-store service (not served by any registry): stores of
 * records, each described by an MDStoreDSResourceType profile; deleted through the blackboard.
 */
@WebService(targetNamespace = BaseService.NAMESPACE)
public interface IMDStoreService extends BaseService {

	/**
	 * @return the record of the store with the identifier
	 */
	String deliverRecord(String mdId, String recordId);

	/**
	 * @return a result set of every record of the store
	 */
	W3CEndpointReference deliverMDRecords(String mdId);
}
