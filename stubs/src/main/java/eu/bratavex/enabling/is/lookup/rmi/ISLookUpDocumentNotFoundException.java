/* Stand-in for the API of the information service's lookup (served by no registry): no such profile. */
package eu.bratavex.enabling.is.lookup.rmi;

/**
 * Stand-in for the information service's checked exception of this name (its API is not served
 * by any registry).
 */
public class ISLookUpDocumentNotFoundException extends ISLookUpException {

	private static final long serialVersionUID = 1L;

	public ISLookUpDocumentNotFoundException(final String message) {
		super(message);
	}

	public ISLookUpDocumentNotFoundException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
