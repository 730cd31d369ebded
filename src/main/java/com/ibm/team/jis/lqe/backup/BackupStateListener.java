/*
 * Keeps the backup scheduler's state in step with a key-value store by reacting to change events
 * for the single BackupState.KEY entry. An added or updated value is parsed into a BackupState and
 * given to the scheduler, and removal passes null. Events for other keys are ignored, and a value
 * that fails to parse is logged without reaching the scheduler.
 */
package com.ibm.team.jis.lqe.backup;

import com.ibm.team.integration.lqe.lib.backup.BackupScheduler;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.jis.lqe.config.pojo.BackupState;
import com.ibm.team.jis.lqe.nls.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class BackupStateListener implements IKVStoreChangeListener {

    private static final Log logger = LogFactory.getLog(BackupStateListener.class);
    private final BackupScheduler scheduler;

    public BackupStateListener(BackupScheduler scheduler) {
        if (scheduler == null) {
            throw new IllegalArgumentException("scheduler can not be null");
        }
        this.scheduler = scheduler;
    }

    @Override
    public void added(KeyValuePair addedKVP) {
        // Additions are handled the same way as updates, so a newly written state also reaches the
        // scheduler.
        updated(addedKVP);
    }

    @Override
    public void updated(KeyValuePair updatedKVP) {
        if (!updatedKVP.key.equals(BackupState.KEY)) {
            return;
        }

        // On a JSON parse failure, only a log entry is written and setState is not called, so the
        // scheduler keeps its previous state.
        try {
            scheduler.setState(new BackupState(updatedKVP.value));
        } catch (JSONException e) {
            logger.error(Messages.getServerString("BackupStateListener.json"), e); //$NON-NLS-1$
        }

    }

    @Override
    public void removed(String keyRemoved) {
        if (keyRemoved.equals(BackupState.KEY)) {
            // Null is passed in place of a state once the entry has been removed.
            scheduler.setState(null);
        }
    }
}
