/* Stand-in for the API of the result-set service (served by no registry): its exception. */
package eu.bratavex.enabling.resultset.rmi;

/**
 * Stand-in for the result-set service's checked exception of this name (its API is not served
 * by any registry).
 */
public class ResultSetException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResultSetException(final String message) {
		super(message);
	}

	public ResultSetException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
