/*
 * Mails the configured recipients when the mailer is enabled and the config lists the given
 * namespace and query id. Both public methods are synchronized, so a config swapped in by
 * setNotificationConfig is never seen halfway through notify, and the disabled-mailer flag
 * persists between calls.
 */
package com.ibm.team.integration.lqe.lib.notify;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpInternalServerErrorException;
import com.ibm.team.integration.lqe.lib.notify.nls.Messages;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Set;

import org.apache.log4j.Logger;

public class Notifier implements INotifier {

	private final IMailer _mailer;
	private INotificationConfig _config;

	private static Logger logger = Logger.getLogger(Notifier.class);

	public Notifier(INotificationConfig notifConfig, IMailer mailer) {
		if (notifConfig == null) {
			throw new IllegalArgumentException("notifConfig must not be null");
		}
		if (mailer == null) {
			throw new IllegalArgumentException("mailer must not be null");
		}
		_config = notifConfig;
		_mailer = mailer;
	}

	/**
	 * Set once the disabled message is logged and cleared when the mailer is next found enabled,
	 * so each new outage is logged exactly once.
	 */
	private boolean loggedMailerDisabled = false;
	
	@Override
	public synchronized void notify(String namespace, String queryId, String subject, String messageBody) throws IOException {
		Set<String> recipients = _config.getRecipients();
		// Returning before the mailer is queried means nothing is logged about a disabled mailer
		// when nobody would be mailed.
		if (recipients.isEmpty()) {
			// Break out here. No recipients? no work.
			return;
		}
		if (_mailer.isMailerEnabled()) {
			if(loggedMailerDisabled){
				//reset log flag
				loggedMailerDisabled = false;
			}
			try {
				//if the notification config contains the specified namespace & id, send it.
				if(_config.containsNotification(namespace,queryId)){
					_mailer.send(recipients, subject, messageBody);
				}
			}
			catch (HttpInternalServerErrorException e) {
				// Only this exception becomes a log entry pointing at the admin URL; other
				// exceptions from isMailerEnabled, send or getMailerAdminUrl reach the caller.
				logger.error(MessageFormat.format(Messages.getServerString("Notifier.Error"), _mailer.getMailerAdminUrl())); //$NON-NLS-1$
			}
		} else {
			// Log only once while the mailer stays disabled.
			if(!loggedMailerDisabled){
				logger.error(MessageFormat.format(Messages.getServerString("Notifier.Disabled"), _mailer.getMailerAdminUrl())); //$NON-NLS-1$
				loggedMailerDisabled = true;
			}
		}
	}

	@Override
	public synchronized void setNotificationConfig(INotificationConfig notificationConfig) {
		if (notificationConfig == null) {
			throw new IllegalArgumentException("notificationConfig must not be null"); //$NON-NLS-1$
		}
		_config = notificationConfig;
	}

}
