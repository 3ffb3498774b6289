/* Stand-in for the API of the authentication and authorization service (AAS, served by no registry). */
package eu.bratavex.enabling.aas.rmi;

/**
 * Stand-in for the AAS API (not served by any registry): the answer to authorize.
 */
public class AuthorizeResp {

	private boolean authorized;

	public boolean isAuthorized() {
		return authorized;
	}

	public void setAuthorized(final boolean authorized) {
		this.authorized = authorized;
	}
}
