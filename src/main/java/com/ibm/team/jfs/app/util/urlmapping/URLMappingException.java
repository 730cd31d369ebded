/*
 * Checked exception for a failed URL mapping, carrying a message and optionally the underlying
 * cause.
 */
package com.ibm.team.jfs.app.util.urlmapping;

/**
 * A URL mapping (server rename) could not be read or applied.
 */
public class URLMappingException extends Exception {

	private static final long serialVersionUID = 1L;

	public URLMappingException(String message) {
		super(message);
	}

	public URLMappingException(String message, Throwable cause) {
		super(message, cause);
	}
}
