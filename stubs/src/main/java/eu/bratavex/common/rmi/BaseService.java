package eu.bratavex.common.rmi;

import javax.jws.WebService;

/**
 * Stand-in for the API every separate service of the infrastructure offers (not served by any
 * registry): it answers identify() while it is alive.
 */
@WebService
public interface BaseService {

	/**
	 * @return a short description of the service
	 */
	String identify();
}
