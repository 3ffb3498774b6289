/* Stand-in for the API of the authentication and authorization service (AAS, served by no registry). */
package eu.bratavex.enabling.aas.rmi;

/**
 * Stand-in for the AAS API (not served by any registry): who authenticates (principals, e.g. the
 * "login") and with what (credentials, e.g. the "password").
 */
public class AuthenticateRequest {

	private TypedString[] principals;

	private TypedString[] credentials;

	public TypedString[] getPrincipals() {
		return principals;
	}

	public void setPrincipals(final TypedString[] principals) {
		this.principals = principals;
	}

	public TypedString[] getCredentials() {
		return credentials;
	}

	public void setCredentials(final TypedString[] credentials) {
		this.credentials = credentials;
	}
}
