/*
 * Writes authentication outcomes: JSON bodies with a status, and error responses built from plain
 * code and message texts or from a localized IMessage. One sendError form takes no request; the
 * content type and charset are passed to it directly.
 */
package com.ibm.team.integration.auth.sdk;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.integration.core.common.json.IJSONSerializable;
import com.ibm.team.integration.serviceability.common.localization.IMessage;

/**
 * Writes the responses of the authentication endpoints.
 */
public interface IAuthenticatorResponseWriter {

	void serializeJsonResponse(HttpServletResponse servletResponse, int status, IJSONSerializable responseBody) throws IOException;

	void sendError(HttpServletRequest request, HttpServletResponse response, int status, String code, String message, String messageExplanation, String messageUserAction);

	void sendError(HttpServletResponse response, String contentType, String charset, int status, String code, String message, String messageExplanation, String messageUserAction);

	void sendError(HttpServletRequest request, HttpServletResponse response, IMessage message, int status, String errorCode);
}
