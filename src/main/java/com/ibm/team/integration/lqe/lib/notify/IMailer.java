package com.ibm.team.integration.lqe.lib.notify;

import java.io.IOException;
import java.util.Set;

public interface IMailer {
	void send(Set<String> recipients, String subject, String messageBody) throws IOException;

	/**
	 * Notifier checks this before every send and logs one error while it stays false.
	 */
	boolean isMailerEnabled() throws IOException;

	/**
	 * @return The URL where the mailer login and other settings can be changed
	 */
	String getMailerAdminUrl() throws IOException;
}
