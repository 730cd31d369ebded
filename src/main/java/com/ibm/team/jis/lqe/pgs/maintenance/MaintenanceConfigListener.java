/*
 * Keeps a maintenance scheduler in step with the maintenance config entry of a key-value store.
 * Change events for MaintenanceConfig.KEY are parsed into a MaintenanceConfig and handed to the
 * scheduler, and removing that key clears the scheduler's config with null. Events for any other
 * key are ignored.
 */
package com.ibm.team.jis.lqe.pgs.maintenance;

import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.integration.lqe.lib.pgs.maintenance.MaintenanceScheduler;
import com.ibm.team.jis.lqe.nls.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class MaintenanceConfigListener implements IKVStoreChangeListener {

	private static final Log logger = LogFactory.getLog(MaintenanceConfigListener.class);

	private final MaintenanceScheduler scheduler;

	public MaintenanceConfigListener(MaintenanceScheduler scheduler) {
		if (scheduler == null) {
			throw new IllegalArgumentException("scheduler can not be null");
		}
		this.scheduler = scheduler;
	}

	@Override
	public void added(final KeyValuePair added) {
		// An add goes through the same path as an update, so the first write of the config reaches
		// the scheduler.
		updated(added);
	}

	@Override
	public void updated(final KeyValuePair updated) {
		if (!updated.key.equals(MaintenanceConfig.KEY)) {
			return;
		}
		try {
			scheduler.setConfig(new MaintenanceConfig(updated.value));
		} catch (JSONException e) {
			// A value that cannot be parsed is only logged, and the scheduler keeps its previous
			// config.
			logger.error(Messages.getServerString("MaintenanceConfigListener.json"), e);
		}
	}

	@Override
	public void removed(final String keyRemoved) {
		if (keyRemoved.equals(MaintenanceConfig.KEY)) {
			scheduler.setConfig(null);
		}
	}

}
