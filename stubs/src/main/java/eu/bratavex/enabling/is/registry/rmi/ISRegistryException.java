/* Stand-in for the API of the information service's registry (served by no registry): its exception. */
package eu.bratavex.enabling.is.registry.rmi;

/**
 * Stand-in for the information service's checked exception of this name (its API is not served
 * by any registry).
 */
public class ISRegistryException extends Exception {

	private static final long serialVersionUID = 1L;

	public ISRegistryException(final String message) {
		super(message);
	}

	public ISRegistryException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
