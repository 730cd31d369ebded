/*
 * Keeps the notifier's configuration in step with a single key/value store entry. An add is
 * handled exactly like an update, and every other key is ignored. The JSON value is parsed into a
 * NotificationConfig and passed to the notifier. Removing the entry resets the notifier to a
 * NotificationConfig built with no arguments.
 */
package com.ibm.team.jis.lqe.notifications;

import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.integration.lqe.lib.notify.INotificationConfig;
import com.ibm.team.integration.lqe.lib.notify.INotifier;
import com.ibm.team.jis.lqe.config.pojo.NotificationConfig;
import com.ibm.team.jis.lqe.nls.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

/**
 * Listens for notification metadata in order to keep track of who to notify, etc.
 *
 */
public class NotificationConfigListener implements IKVStoreChangeListener {

    private static final Log logger = LogFactory.getLog(NotificationConfigListener.class);

    private final INotifier notifier;
    
    /**
     * Creates a new listener for tracking the notification metadata.
     */
    public NotificationConfigListener(INotifier notifier) {
        // Every callback dereferences notifier, so it is rejected up front.
        if (notifier == null) {
            throw new IllegalArgumentException("notifier can not be null");
        }
        this.notifier = notifier;
    }

    @Override
    public void added(final KeyValuePair added) {
        updated(added);
    }

    @Override
    public void updated(final KeyValuePair updated) {
        // Entries under other keys pass through this listener without effect.
        if ( !updated.key.equals(INotificationConfig.KEY) ) { 
            return;
        }

        try {
            notifier.setNotificationConfig(new NotificationConfig(updated.value));
        } catch (JSONException e) {
            logger.error(Messages.getServerString("Notifications.metatdata"), e);
        }
    }

    @Override
    public void removed(final String keyRemoved) {
        if ( !keyRemoved.equals(INotificationConfig.KEY) ) { 
            return;
        }
        // Deleting the key installs an empty default config rather than leaving the last one
        // active.
        notifier.setNotificationConfig(new NotificationConfig());
    }
}
