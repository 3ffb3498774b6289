package eu.bratavex.data.information;

/**
 * A data source or sink descriptor that cannot be resolved.
 */
public class DataSinkSourceException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataSinkSourceException(final String message) {
		super(message);
	}

	public DataSinkSourceException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
