/*
 * Reads and writes the backup state and backup configuration that sit under fixed keys in the
 * config key-value store, and checks them at server startup. getState and getConfig fall back to
 * defaults when the key is absent and turn JSON parse errors into IOException.
 * reviewBackupStateAtStartup uses getState and setState: a leftover activity is reported as an
 * interrupted backup and reset, while an idle state is checked against the schedule for a missed
 * run.
 */
package com.ibm.team.jis.lqe.backup;

import com.ibm.team.integration.lqe.lib.backup.BackupActivity;
import com.ibm.team.integration.lqe.lib.backup.BackupProblemHealthMetric;
import com.ibm.team.integration.lqe.lib.backup.IBackupConfig;
import com.ibm.team.integration.lqe.lib.backup.IBackupState;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.service.SchedulerUtils;
import com.ibm.team.jis.lqe.config.pojo.BackupConfig;
import com.ibm.team.jis.lqe.config.pojo.BackupState;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public final class BackupUtils {
	
	public final static Log logger = LogFactory.getLog(BackupUtils.class);
	
	public static IBackupState getState(IKeyValueStore<ConfigStoreId> lqeConfigStore) throws IOException {
		if (lqeConfigStore == null) {
			throw new IllegalArgumentException("store can not be null"); //$NON-NLS-1$
		}
		KeyValuePair kvp = null;
		// A missing key is not an error: the exception is swallowed, kvp stays null, and the
		// default state is returned below.
		try {
			kvp = lqeConfigStore.get(BackupState.KEY);
		} catch (KeyNotFoundException ex) {
		}
		
		// A null kvp yields BackupState.DEFAULT_STATE; stored bytes that fail to parse come out as
		// IOException with the JSON error as cause.
		try {
			if (kvp == null)
				return BackupState.DEFAULT_STATE;
			else {
				return new BackupState(kvp.value);
			}
		} catch (JSONException ex) {
			throw new IOException("An internal error occured while deserializing metadata.", ex); //$NON-NLS-1$
		}
	}

	
	public static IBackupConfig getConfig(IKeyValueStore<ConfigStoreId> store) throws IOException {
		if (store == null) {
			throw new IllegalArgumentException("store can not be null"); //$NON-NLS-1$
		}
		KeyValuePair kvp = null;
		try {
			kvp = store.get(BackupConfig.KEY);
		} catch (KeyNotFoundException ex) {
		}
		
		try {
			// Same fallback as getState: with no stored configuration,
			// BackupConfig.DISABLED_CONFIG is returned.
			if (kvp == null)
				return BackupConfig.DISABLED_CONFIG;
			else {
				return new BackupConfig(kvp.value);
			}
		} catch (JSONException ex) {
			throw new IOException("An internal error occured while deserializing metadata.", ex); //$NON-NLS-1$
		}
	}
	
	/**
	 * To be called during server startup to review whether backups were interrupted during the last server shutdown / crash
	 * or a scheduled backup was missed, and report that accordingly.
	 */
	public static void reviewBackupStateAtStartup(final IKeyValueStore<ConfigStoreId> lqeStore, IAsynchronousDispatcher<HealthMetric> metrics) {
		if (lqeStore == null) {
			throw new IllegalArgumentException("lqeStore can not be null"); //$NON-NLS-1$
		}
		if (metrics == null) {
			throw new IllegalArgumentException("metrics can not be null"); //$NON-NLS-1$
		}
		
		try {
			IBackupState backupState = getState(lqeStore);
			
			// Any activity other than NOT_RUNNING at startup means the previous run never recorded
			// its end, so it counts as interrupted.
			if (backupState.getActivity() != BackupActivity.NOT_RUNNING) {
				logger.warn(Messages.getServerString("BackupUtils.interruped")); //$NON-NLS-1$

				BackupProblemHealthMetric metric = new BackupProblemHealthMetric(backupState.getLastStartTime(), backupState.getLastLocation(), "interrupt"); //$NON-NLS-1$
				
				HealthMetric m = new HealthMetric(HealthMetricType.diagnostic, metric.toString(false), System.currentTimeMillis());
				metrics.push(m);
				
				// Keeps start time, location, directory and compression but sets NOT_RUNNING, so
				// the next startup does not report the same interruption; the node id is written
				// as null.
				setState(lqeStore, BackupActivity.NOT_RUNNING, backupState.getLastStartTime(), backupState.getLastLocation(), backupState.getBackupNowDirectoryPath(), backupState.isBackupNowCompressed(), null);
			} else {
				long lastRun = backupState.getLastStartTime();
				
				KeyValuePair kvp = null;
				try {
					// Read directly rather than through getConfig, so a missing configuration
					// skips the missed-run check instead of using the disabled default.
					kvp = lqeStore.get(BackupConfig.KEY);
				} catch (KeyNotFoundException ex) {
				}
				
				if (lastRun > 0 && kvp != null) {
					IBackupConfig config = new BackupConfig(kvp.value);
					long nextRun = SchedulerUtils.computeNextRun(lastRun, config);
					if (config.isEnabled() && nextRun != -1) {
						// Example: if computeNextRun returns a time one hour before now, one
						// warning is logged and one diagnostic metric is pushed with that time and
						// an empty location; a result of -1 is ignored.
						if (nextRun < System.currentTimeMillis()) {
							DateFormat df = DateFormat.getDateTimeInstance();

							logger.warn(MessageFormat.format(Messages.getServerString("BackupUtils.missed"), df.format(nextRun))); //$NON-NLS-1$
							BackupProblemHealthMetric metric = new BackupProblemHealthMetric(nextRun, "", "missing"); //$NON-NLS-1$ //$NON-NLS-2$
						
							HealthMetric m = new HealthMetric(HealthMetricType.diagnostic, metric.toString(false), System.currentTimeMillis());
							metrics.push(m);
						}
					}
				}
			}
		} catch (IOException e) {
			// Errors are logged, not thrown, so startup goes on; JSONException from parsing the
			// config or from setState goes to the next handler.
			logger.warn(Messages.getServerString("BackupUtils.io"), e); //$NON-NLS-1$
		} catch (JSONException e) {
			logger.warn(Messages.getServerString("BackupUtils.json"), e); //$NON-NLS-1$
		}
	}

	
	/**
	 * Overwrites the state under BackupState.KEY with forceSet and returns the object written, so
	 * callers need not read it back.
	 */
	public static IBackupState setState(IKeyValueStore<ConfigStoreId> store, BackupActivity activity, long startTime, String location, String dir, boolean compress, String nodeId) throws IOException, JSONException {
		if (store == null) {
			throw new IllegalArgumentException("store can not be null"); //$NON-NLS-1$
		}
		
		BackupState state =  new BackupState(activity, startTime, location, dir, compress, nodeId);
		store.forceSet(BackupState.KEY, state.toBytes());
		
		return state;
	}
}
