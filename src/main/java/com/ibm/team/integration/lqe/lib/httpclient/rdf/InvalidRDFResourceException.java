/*
 * Signals that an RDF resource could not be read from an HTTP response. The four constructors
 * match those of ClientProtocolException and pass the message and cause straight through.
 */
package com.ibm.team.integration.lqe.lib.httpclient.rdf;

import org.apache.http.client.ClientProtocolException;

/**
 * Extends ClientProtocolException, so callers catching it or IOException also catch missing or
 * unparsable RDF.
 */
public class InvalidRDFResourceException extends ClientProtocolException {
	private static final long serialVersionUID = 1L;

	public InvalidRDFResourceException() {
	}

	public InvalidRDFResourceException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidRDFResourceException(String message) {
		super(message);
	}

	public InvalidRDFResourceException(Throwable cause) {
		super(cause);
	}

}
