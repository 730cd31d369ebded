// Stand-in for the document generator's (RPE) message catalogue; not the real library.
package com.ibm.rational.rpe.common.resources;

import java.util.HashMap;
import java.util.Map;

public class Messages {
	private static final Messages INSTANCE = new Messages();
	private final Map<String, String> messages = new HashMap<String, String>();

	private Messages() {
		messages.put("webResource.jrs.report.no_attributes", "The report has no columns to put in the template."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static Messages getInstance() {
		return INSTANCE;
	}

	/**
	 * The text of the key, or the key itself when it is unknown.
	 */
	public String getMessage(String key) {
		String message = messages.get(key);
		return message != null ? message : key;
	}
}
