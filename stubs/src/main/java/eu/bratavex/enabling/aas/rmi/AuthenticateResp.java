/* Stand-in for the API of the authentication and authorization service (AAS, served by no registry). */
package eu.bratavex.enabling.aas.rmi;

/**
 * Stand-in for the AAS API (not served by any registry): the answer to authenticate; no errors
 * means authenticated (the security context id is in the SOAP response header).
 */
public class AuthenticateResp {

	private String[] errors;

	public String[] getErrors() {
		return errors;
	}

	public void setErrors(final String[] errors) {
		this.errors = errors;
	}
}
