/*
 * Stand-in for the Sarasvati workflow engine (com.googlecode.sarasvati), which no registry serves:
 * a process definition that cannot be read or turned into a graph.
 */
package com.googlecode.sarasvati.load;

public class SarasvatiLoadException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SarasvatiLoadException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
