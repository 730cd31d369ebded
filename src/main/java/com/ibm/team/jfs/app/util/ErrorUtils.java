/*
 * Builds and throws a JfsHttpException from an error answer. Its text comes from the caller's
 * message, else the answer's reason phrase, else the standard English phrase for the status.
 */
package com.ibm.team.jfs.app.util;

import org.apache.http.HttpResponse;
import org.apache.http.impl.EnglishReasonPhraseCatalog;

import com.ibm.team.jfs.app.http.JfsHttpException;

/**
 * Turns error answers of other servers into exceptions.
 */
public final class ErrorUtils {

	private ErrorUtils() {
	}

	/**
	 * @param response an error answer
	 * @param message the error text read from the answer, or null to use its reason phrase
	 * @param cause the cause, may be null
	 * @throws JfsHttpException always, with the answer's status
	 */
	public static void handleErrorResponse(HttpResponse response, String message, Throwable cause) throws JfsHttpException {
		int status = response.getStatusLine().getStatusCode();
		String text = message;
		// A blank message counts as none. For a 404 with no message and an empty reason phrase,
		// the text becomes "Not Found" from the catalog.
		if (text == null || text.trim().length() == 0) {
			text = response.getStatusLine().getReasonPhrase();
			if (text == null || text.length() == 0) {
				text = EnglishReasonPhraseCatalog.INSTANCE.getReason(status, null);
			}
		}
		throw new JfsHttpException(status, null, text, cause);
	}
}
