package com.ibm.team.integration.lqe.lib.notify;

import java.io.IOException;

public interface INotifier {
	
	/**
	 * @throws IOException if the notification email could not be sent
	 */
	void notify(String namespace, String queryId, String subject, String bodyText) throws IOException;
	
	/**
	 * Later notify calls read recipients and registered notifications from the given
	 * configuration.
	 */
	void setNotificationConfig(INotificationConfig config);

}
