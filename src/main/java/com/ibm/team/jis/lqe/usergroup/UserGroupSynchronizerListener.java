/*
 * Bridges two change sources to one synchronizer. Key-value store add and update notifications are
 * parsed as application config, and the interval in minutes is pushed to the synchronizer only
 * when it differs from the last one applied. Any event notification restarts the synchronizer. The
 * last applied interval is cached in this listener and seeded from the synchronizer's own stats,
 * so repeated identical config writes never reschedule it.
 */
package com.ibm.team.jis.lqe.usergroup;

import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupSynchronizer;
import com.ibm.team.integration.lqe.lib.usergroup.event.IEvent;
import com.ibm.team.jis.lqe.config.pojo.AppConfig;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the LDAP user group synchronizer in step: a changed synchronization interval in the
 * application config is applied at once, and the restart event (posted by any node) restarts it.
 */
public class UserGroupSynchronizerListener implements IKVStoreChangeListener, IEvent.Listener {

    private static final Log log = LogFactory.getLog(UserGroupSynchronizerListener.class);

    private final UserGroupSynchronizer synchronizer;

    /**
     * Last interval handed to the synchronizer; each new config value is compared against it so an
     * unchanged value does not reset the schedule.
     */
    private Integer intervalMinutes;

    public UserGroupSynchronizerListener(UserGroupSynchronizer synchronizer) {
        if (synchronizer == null) {
            throw new IllegalArgumentException("synchronizer must not be null"); //$NON-NLS-1$
        }
        this.synchronizer = synchronizer;
        // Seeded from the running synchronizer, so a first config change that equals the current
        // interval causes no reset.
        this.intervalMinutes = Integer.valueOf(synchronizer.getSynchStats().getSynchIntervalMinutes());
    }

    @Override
    public void added(KeyValuePair added) {
        configChanged(added);
    }

    @Override
    public void updated(KeyValuePair updated) {
        configChanged(updated);
    }

    @Override
    public void removed(String keyRemoved) {
        // the defaults apply again from the next change on
    }

    /**
     * Synchronized so the compare-then-set of intervalMinutes is atomic across concurrent
     * callbacks. Any failure, such as config bytes that do not parse, is logged and never
     * propagates to the caller. Example: with 60 cached, a config of 60 does nothing, while a
     * config of 30 caches 30 and sets the synchronizer to 30 minutes.
     */
    private synchronized void configChanged(KeyValuePair kvp) {
        try {
            Integer minutes = new AppConfig(kvp.value).get(IAppConfig.LQE_LDAP_GROUP_SYNCH_INTERVAL_MINUTES);
            // A null value leaves the current schedule as it is.
            if (minutes != null && !minutes.equals(intervalMinutes)) {
                intervalMinutes = minutes;
                synchronizer.setInterval(minutes.intValue(), TimeUnit.MINUTES);
            }
        } catch (Exception e) {
            log.warn("Could not apply the user group synchronization interval", e); //$NON-NLS-1$
        }
    }

    @Override
    public void notify(IEvent event) {
        // The event is not inspected; every notification restarts the synchronizer.
        synchronizer.restart();
    }
}
