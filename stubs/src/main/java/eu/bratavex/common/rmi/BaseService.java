/* Stand-in for the API every service shares (served by no registry): identify(). */
package eu.bratavex.common.rmi;

import javax.jws.WebService;

/**
 * Stand-in for the API every separate service of the infrastructure offers (not served by any
 * registry): it answers identify() while it is alive. Every service API is in its namespace, so
 * that identify() reaches any service through this interface.
 */
@WebService(targetNamespace = BaseService.NAMESPACE)
public interface BaseService {

	String NAMESPACE = "http://rmi.common.bratavex.eu/";

	/**
	 * @return a short description of the service
	 */
	String identify();
}
