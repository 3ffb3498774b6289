/* Stand-in for the API of the information service's registry (served by no registry): no such profile. */
package eu.bratavex.enabling.is.registry;

/**
 * Stand-in for the information service's checked exception of this name (its API is not served
 * by any registry).
 */
public class ISRegistryDocumentNotFoundException extends eu.bratavex.enabling.is.registry.rmi.ISRegistryException {

	private static final long serialVersionUID = 1L;

	public ISRegistryDocumentNotFoundException(final String message) {
		super(message);
	}

	public ISRegistryDocumentNotFoundException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
