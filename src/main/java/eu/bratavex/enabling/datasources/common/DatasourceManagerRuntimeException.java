/*
 * Unchecked exception whose constructors pass a message, a cause, or both straight to
 * RuntimeException.
 */
package eu.bratavex.enabling.datasources.common;

public class DatasourceManagerRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 8980196353591772127L;

	public DatasourceManagerRuntimeException(final String msg) {
		super(msg);
	}

	public DatasourceManagerRuntimeException(final String msg, final Throwable e) {
		super(msg, e);
	}

	/**
	 * The message becomes the cause's toString, or null when the cause is null.
	 */
	public DatasourceManagerRuntimeException(final Throwable e) {
		super(e);
	}


}
