/*
 * Reacts to data source add, update and remove notifications by maintaining a URL-keyed map of
 * ValidationScheduler instances held in the servlet context. An add or update builds a fresh
 * scheduler from the node id and the config and state stores found in the context. It puts that
 * scheduler in the map, stops the previous one, and then starts the new one. A removal takes the
 * entry out and stops it. When the map attribute is absent, every notification is ignored.
 */
package com.ibm.team.jis.lqe.validation;

import com.ibm.team.integration.lqe.lib.indexer.IDataSourcesListener;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Keeps the validation schedulers of the servlet context attribute lqe.trsValidationServices in
 * step with the data sources: one started scheduler per data source, replaced when its config
 * changes and shut down when it is removed.
 */
public class DataSourcesListener implements IDataSourcesListener {

	private final ServletContext sc;

	public DataSourcesListener(ServletContext sc) {
		if (sc == null) {
			throw new IllegalArgumentException("sc can not be null"); //$NON-NLS-1$
		}
		this.sc = sc;
	}

	@SuppressWarnings("unchecked")
	private Map<String, ValidationScheduler> getSchedulers() {
		// Read on every call rather than cached, so a map set in the context later is still found;
		// the result is null until the attribute is set.
		return (Map<String, ValidationScheduler>) sc.getAttribute("lqe.trsValidationServices"); //$NON-NLS-1$
	}

	@Override
	public void addedDataSource(ITrsDescription description) {
		Map<String, ValidationScheduler> schedulers = getSchedulers();
		if (schedulers == null) {
			return;
		}
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		IKeyValueStore<StateStoreId> lqeStateStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.State);
		// When the node id attribute is unset, the scheduler constructor throws
		// IllegalArgumentException before the map is touched.
		ValidationScheduler scheduler = new ValidationScheduler((String) sc.getAttribute("lqe.node.id"), description, //$NON-NLS-1$
				lqeConfigStore, lqeStateStore);
		// The map is keyed by the description URL, and removedDataSource removes by id, so a
		// scheduler is only stopped on removal when that id equals this URL.
		ValidationScheduler old = schedulers.put(description.getUrl(), scheduler);
		// The old scheduler is stopped only after the new one is in the map, so the entry is never
		// missing; for a URL not seen before, old is null and stop skips it.
		stop(old);
		scheduler.start();
	}

	@Override
	public void updatedDataSource(ITrsDescription description) {
		// An update is handled as a re-add, so the new description, and with it the new validation
		// schedule, takes effect in a fresh scheduler.
		addedDataSource(description);
	}

	@Override
	public void removedDataSource(String id) {
		Map<String, ValidationScheduler> schedulers = getSchedulers();
		if (schedulers != null) {
			stop(schedulers.remove(id));
		}
	}

	/**
	 * Skips null and already-shut-down schedulers, because ValidationScheduler.shutdown throws
	 * IllegalStateException on a second call.
	 */
	private static void stop(ValidationScheduler scheduler) {
		if (scheduler != null && !scheduler.isShutdown()) {
			scheduler.shutdown();
		}
	}
}
