/* Stand-in for the API of the information service's lookup (served by no registry). */
package eu.bratavex.enabling.is.lookup.rmi;

import java.util.List;

import javax.jws.WebService;

import eu.bratavex.common.rmi.BaseService;

/**
 * Stand-in for the API of the information service's lookup (not served by any registry): read
 * access to the profiles, which are XML documents in collections
 * /db/DRIVER/&lt;RESOURCE_KIND&gt;/&lt;RESOURCE_TYPE&gt;, queried with XQuery.
 */
@WebService(targetNamespace = BaseService.NAMESPACE)
public interface ISLookUpService extends BaseService {

	/**
	 * @return every result of the query, as XML for nodes and as text for values; never null
	 */
	List<String> quickSearchProfile(String xquery) throws ISLookUpException;

	/**
	 * @return the first result of the query
	 * @throws ISLookUpDocumentNotFoundException
	 *             when the query has no result
	 */
	String getResourceProfileByQuery(String xquery) throws ISLookUpException, ISLookUpDocumentNotFoundException;

	/**
	 * @throws ISLookUpDocumentNotFoundException
	 *             when no profile has this identifier
	 */
	String getResourceProfile(String profileId) throws ISLookUpException, ISLookUpDocumentNotFoundException;

	List<String> listResourceTypes() throws ISLookUpException;

	/**
	 * @return the XML schema registered for the resource type
	 */
	String getResourceTypeSchema(String resourceType) throws ISLookUpException;
}
