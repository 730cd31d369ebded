/*
 * An IOException that carries the URL of a resource to be skipped, thrown when a response marks
 * the resource as ignored.
 */
package com.ibm.team.integration.lqe.lib.httpclient.rdf;

import java.io.IOException;

public class IgnoredResourceException extends IOException {
	
	private static final long serialVersionUID = 1645439185238812519L;
	
	private final String url;
	
	/**
	 * Package-private and leaves url null; RDFModelResponseHandler uses this form, so getUrl
	 * returns null for the exceptions it throws.
	 */
	IgnoredResourceException() {
		this.url = null;
	}

	public IgnoredResourceException(final String url) {
		this.url = url;
	}

	public IgnoredResourceException(final String url, final String message) {
		super(message);
		this.url = url;
	}

	public IgnoredResourceException(final String url, final Throwable cause) {
		super(cause);
		this.url = url;
	}

	public IgnoredResourceException(final String url, final String message, final Throwable cause) {
		super(message, cause);
		this.url = url;
	}
	
	public String getUrl() {
		return this.url;
	}

}
