/*
 * Keeps the backup scheduler's configuration in step with a key-value store by reacting to change
 * events for the single BackupConfig.KEY entry. When that entry is added or updated, its value is
 * parsed into a BackupConfig and handed to the scheduler. When it is removed, null is passed
 * instead. Events for any other key are ignored.
 */
package com.ibm.team.jis.lqe.backup;

import com.ibm.team.integration.lqe.lib.backup.BackupScheduler;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.jis.lqe.config.pojo.BackupConfig;
import com.ibm.team.jis.lqe.nls.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class BackupConfigListener implements IKVStoreChangeListener {

    private static final Log logger = LogFactory.getLog(BackupConfigListener.class);
    private final BackupScheduler scheduler;

    public BackupConfigListener(BackupScheduler scheduler) {
        if (scheduler == null) {
            throw new IllegalArgumentException("scheduler can not be null");
        }
        this.scheduler = scheduler;
    }

    @Override
    public void added(KeyValuePair addedKVP) {
        // An addition is handled exactly like an update, so the first write of the key also
        // reaches the scheduler.
        updated(addedKVP);
    }

    @Override
    public void updated(KeyValuePair updatedKVP) {
        if (!updatedKVP.key.equals(BackupConfig.KEY)) {
            return;
        }

        // If the stored value is not valid JSON, the error is logged and setConfig is not called,
        // so the scheduler keeps whatever config it already had.
        try {
            scheduler.setConfig(new BackupConfig(updatedKVP.value));
        } catch (JSONException e) {
            logger.error(Messages.getServerString("BackupConfigListener.json"), e); //$NON-NLS-1$
        }

    }

    @Override
    public void removed(String keyRemoved) {
        if (keyRemoved.equals(BackupConfig.KEY)) {
            // Null is passed in place of a config once the entry is gone.
            scheduler.setConfig(null);
        }
    }
}
