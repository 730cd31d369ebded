/*
 * Collects StringTemplate parse errors: the listener keeps only the first error reported and
 * ignores warnings. After parsing, the caller reads that error with getStException to decide
 * whether to throw it.
 */
package com.ibm.team.integration.reporting.common.utils;

import org.antlr.stringtemplate.StringTemplateErrorListener;

/**
 * Keeps the first error StringTemplate reports while a template is parsed, so that the caller can
 * raise it after parsing instead of having it only printed.
 */
public class MyStringTemplateErrorListener implements StringTemplateErrorListener {

	private Exception stException;

	@Override
	public void error(String msg, Throwable e) {
		if (stException == null) {
			// An Error or other throwable that is not an Exception is wrapped together with the
			// message, so the stored value is always an Exception.
			stException = (e instanceof Exception) ? (Exception) e : new IllegalArgumentException(msg, e);
		}
	}

	@Override
	public void warning(String msg) {
		// warnings do not make a template unusable
	}

	/** The first error reported, or null when there was none. */
	public Exception getStException() {
		return stException;
	}
}
