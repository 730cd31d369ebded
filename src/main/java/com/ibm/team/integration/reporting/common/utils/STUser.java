/*
 * Wraps a map of user fields so that StringTemplate can read them by key. Rendering the user
 * itself gives its uri field, or nothing when that field is absent.
 */
package com.ibm.team.integration.reporting.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A user as a StringTemplate attribute: templates read its fields by name ($user.uri$,
 * $user.name$, $user.emailAddress$, $user.mboxUri$); the user itself renders as its URI.
 */
public class STUser extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public STUser(Map<String, String> fields) {
		// The given fields are copied into this map.
		super(fields);
	}

	@Override
	public String toString() {
		String uri = get("uri"); //$NON-NLS-1$
		return uri != null ? uri : ""; //$NON-NLS-1$
	}
}
