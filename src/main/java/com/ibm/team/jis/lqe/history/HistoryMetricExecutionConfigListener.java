/*
 * Cancels scheduled executions when their execution config is updated or removed in the key-value
 * store; additions are ignored. Both events reduce to the store key, which is parsed back into an
 * execution config id and passed to cancelExecution with false. Keys that yield no id are only
 * logged at debug level.
 */
package com.ibm.team.jis.lqe.history;

import com.ibm.team.integration.lqe.lib.history.IHistoryMetricExecutionScheduler;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricExecutionConfigKey;

import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HistoryMetricExecutionConfigListener implements IKVStoreChangeListener  {

	private final static Log logger = LogFactory.getLog(HistoryMetricExecutionConfigListener.class);
	
	/**
	 * Shared scheduler, supplied once and used for every cancellation.
	 */
	private final IHistoryMetricExecutionScheduler scheduler;
	
	public HistoryMetricExecutionConfigListener(final IHistoryMetricExecutionScheduler scheduler) {
		this.scheduler = scheduler;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener#added(com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair)
	 */
	@Override
	public void added(KeyValuePair added) {
		// nothing to do for added execution configurations
	}

	@Override
	public void updated(KeyValuePair updated) {
		handleExecutionConfigModified(updated.key);
	}

	@Override
	public void removed(String keyRemoved) {
		handleExecutionConfigModified(keyRemoved);
	}

	/**
	 * Only the key is used, never the new value. This method only calls cancelExecution; whatever
	 * runs afterwards is left to the scheduler.
	 */
	private void handleExecutionConfigModified(final String key) {
		final HistoryMetricExecutionConfigKey configKey = HistoryMetricExecutionConfigKey.fromKey(key);
		final String id = configKey.getId();
		if (id != null) {
			logger.trace(MessageFormat.format("Execution config {0} has been updated,  rescheduling...", id)); //$NON-NLS-1$
			scheduler.cancelExecution(id, false);
		} else {
			// A key that HistoryMetricExecutionConfigKey cannot turn into an id cancels nothing.
			logger.debug(MessageFormat.format("Invalid metric execution config key {0}", key)); //$NON-NLS-1$
		}
	}
}
