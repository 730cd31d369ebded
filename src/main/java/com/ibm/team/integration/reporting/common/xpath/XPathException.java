/*
 * Parse failure whose message is looked up from the xpath message bundle when the exception is
 * constructed. The key stays available for callers that match on the kind of error.
 */
package com.ibm.team.integration.reporting.common.xpath;

import com.ibm.team.integration.reporting.common.xpath.messages.XPathMessages;

/**
 * A fields expression that cannot be parsed. The message comes from the xpath message bundle.
 */
public class XPathException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String messageKey;

	public XPathException(String messageKey, String... arguments)
	{
		super(XPathMessages.getString(messageKey, arguments));
		this.messageKey = messageKey;
	}

	public String getMessageKey()
	{
		return messageKey;
	}
}
