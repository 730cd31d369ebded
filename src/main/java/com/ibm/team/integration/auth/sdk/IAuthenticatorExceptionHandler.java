/*
 * Lets the application decide how to answer a failed authentication, given the exception with its
 * status and error code, the request and the response.
 */
package com.ibm.team.integration.auth.sdk;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers a request whose authentication failed.
 */
public interface IAuthenticatorExceptionHandler {

	void handleAuthenticatorException(AuthenticatorException e, HttpServletRequest req, HttpServletResponse resp);
}
