/*
 * Stand-in for the ESPAS CQL translator (eu.espas.cql.trans, served by no registry): a query that
 * cannot be translated.
 */
package eu.espas.cql.trans;

public class CQLProcessingException extends Exception {

	private static final long serialVersionUID = 1L;

	public CQLProcessingException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
