/*
 * Stores sign-in state per session. remove returns the state it removed, so a caller can read and
 * consume the state in one call.
 */
package com.ibm.team.integration.auth.sdk;

import java.util.Date;

/**
 * Keeps the sign-in state of sessions, keyed by session cookie value.
 */
public interface ISessionStateProvider {

	void setSessionState(String sessionCookieValue, String sessionState, Date expiryTime);

	String removeSessionState(String sessionCookieValue);

	String getSessionState(String sessionCookieValue);

	void clearCache();

	void close();
}
