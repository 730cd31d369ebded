/*
 * Describes one keyed message whose text, explanation and user action can be read in the JVM
 * default locale for the server or in a client request's locale.
 */
package com.ibm.team.integration.serviceability.common.localization;

import javax.servlet.http.HttpServletRequest;

/**
 * A message of a {@link MessageBundle}: its text in the server's locale and in the locale of a
 * client request, with the explanation and user action texts that go with it.
 */
public interface IMessage {

	String getKey();

	String getServerString();

	String getServerStringExplanation();

	String getServerStringUserAction();

	String getClientString(HttpServletRequest request);

	String getClientStringExplanation(HttpServletRequest request);

	String getClientStringUserAction(HttpServletRequest request);
}
