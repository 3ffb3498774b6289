/* Stand-in for the API of the authentication and authorization service (AAS, served by no registry). */
package eu.bratavex.enabling.aas.rmi;

/**
 * Stand-in for the AAS API (not served by any registry): may the user of the security context (SOAP
 * request header) do the action on the resource?
 */
public class AuthorizeRequest {

	private TypedString resource;

	private TypedString action;

	public TypedString getResource() {
		return resource;
	}

	public void setResource(final TypedString resource) {
		this.resource = resource;
	}

	public TypedString getAction() {
		return action;
	}

	public void setAction(final TypedString action) {
		this.action = action;
	}
}
