/* Stand-in for the API of the information service's registry (served by no registry). */
package eu.bratavex.enabling.is.registry.rmi;

import javax.jws.WebService;

import eu.bratavex.enabling.is.registry.ISRegistryDocumentNotFoundException;

import eu.bratavex.common.rmi.BaseService;

/**
 * Stand-in for the API of the information service's registry (not served by any registry):
 * every change of the profiles and resource types. Operations on a profile that does not exist
 * throw ISRegistryDocumentNotFoundException.
 */
@WebService(targetNamespace = BaseService.NAMESPACE)
public interface ISRegistryService extends BaseService {

	/**
	 * Stores the profile in the collection of its kind and type.
	 * 
	 * @return the identifier given to the new profile
	 */
	String registerProfile(String profile) throws ISRegistryException;

	/**
	 * Stores the profile, of the given type, among the pending resources.
	 * 
	 * @return the identifier given to the new profile
	 */
	String insertProfileForValidation(String resourceType, String profile) throws ISRegistryException;

	/**
	 * Replaces the profile with the given one (same identifier).
	 */
	boolean updateProfile(String profileId, String profile, String resourceType) throws ISRegistryException;

	/**
	 * Replaces the first node that the xpath selects in the profile with the given XML fragment.
	 */
	boolean updateProfileNode(String profileId, String xpath, String fragment) throws ISRegistryException;

	boolean deleteProfile(String profileId) throws ISRegistryException, ISRegistryDocumentNotFoundException;

	/**
	 * Moves a pending profile to the collection of its type.
	 * 
	 * @return the profile's identifier
	 */
	String validateProfile(String profileId) throws ISRegistryException;

	/**
	 * Moves a profile back among the pending resources.
	 * 
	 * @return the profile's identifier
	 */
	String invalidateProfile(String profileId) throws ISRegistryException;

	/**
	 * Runs an XQuery whose results are updates (update value/replace/remove, dnet:deleteDocument).
	 */
	boolean executeXUpdate(String xquery) throws ISRegistryException;

	/**
	 * Registers (or replaces) the XML schema of a resource type.
	 */
	boolean addResourceType(String resourceType, String resourceSchema) throws ISRegistryException;

	/**
	 * Adds a message (a MESSAGE element with the given id) to the BLACKBOARD of the profile.
	 */
	boolean addBlackBoardMessage(String profileId, String messageId, String message) throws ISRegistryException;

	/**
	 * Replaces the message with the same id in the BLACKBOARD of the profile.
	 */
	boolean replaceBlackBoardMessage(String profileId, String message) throws ISRegistryException;
}
