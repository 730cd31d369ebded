/*
 * Holds the one message bundle from which the SDK's classes format their localized error texts.
 */
package com.ibm.team.integration.auth.sdk.nls;

import com.ibm.team.integration.serviceability.common.localization.MessageBundle;

/**
 * The messages of the authentication SDK (messages.properties beside this class).
 */
public final class Messages {

	public static final MessageBundle bundle = new MessageBundle(Messages.class, "com.ibm.team.integration.auth.sdk.nls.messages"); //$NON-NLS-1$

	private Messages() {
	}
}
