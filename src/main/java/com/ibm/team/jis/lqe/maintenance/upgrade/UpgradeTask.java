package com.ibm.team.jis.lqe.maintenance.upgrade;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.nls.Messages;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task used to perform upgrades on the persisted data and configuration for the LQE Jazz application and/or
 * integrations.
 */
final class UpgradeTask implements Runnable {

	private final static Log logger = LogFactory.getLog(UpgradeTask.class);

	private final Map<IVersion, List<IUpgradeHandler>> handlers;
	private final IMonitor monitor;
	private final IUpgradeAccessor provider;
	private final Properties props;
	private final IVersion to;

	/**
	 * Main constructor. Creates upgrade handlers that bring the system up to the new version
	 */
	UpgradeTask(IVersion from, IVersion to, Properties props, IUpgradeAccessor provider) {

		if (provider == null) {
			throw new IllegalArgumentException("sc can not be null");
		}

		if (props == null) {
			throw new IllegalArgumentException("props can not be null");
		}

		if (from == null) {
			throw new IllegalArgumentException("from can not be null");
		}

		if (to == null) {
			throw new IllegalArgumentException("to can not be null");
		}

		// Handlers are grouped by the version their group brings the data to. Groups run in this
		// map's iteration order.
		this.handlers = UpgradeHandlerFactory.createHandlers(from);

		// An empty map means there is nothing to upgrade from this version. requiresUpgrade
		// returns false in the same case, using the same factory call.
		if (handlers.size() <= 0) {
			throw new IllegalArgumentException("can not run upgrade without handlers ");
		}

		int totalWork = 0;
		// Sums units over every handler of every version. For example, handlers reporting 10, 5
		// and 0 give a monitor total of 15.
		for (IUpgradeHandler h : UpgradeUtil.getAllHandlers(handlers)) {
			totalWork += h.getTotalWorkUnits();
		}

		monitor = new UpgradeMonitor(totalWork);

		this.provider = provider;
		this.props = props;
		this.to = to;
	}

	/**
	 * Waits until migration is allowed, then sequentially runs the upgrade handlers, storing each version
	 * reached. Errors are recorded in the monitor and the store readers' caches are refreshed at the end.
	 */
	public void run() {
		try {
			AtomicBoolean start = provider.getReadyToMigrate();
			// Waits in 1-second steps. An interrupt here ends the run through the catch-all as an
			// error.
			while (!start.get()) {
				Thread.sleep(1000);
			}
			IKeyValueStore<ConfigStoreId> store = provider.findStore(StoreIdFactory.Config);
			KeyValuePair kvp = null;
			for (IVersion version : handlers.keySet()) {
				for (IUpgradeHandler handler : handlers.get(version)) {
					handler.doUpgrade(props, provider, monitor);
				}
				// store.get throws KeyNotFoundException when no version is stored, so the version
				// entry must exist before the run.
				kvp = store.get(IVersion.KEY);
				// Records each version as soon as its handlers finish. A later failure leaves the
				// stored version at the last group fully applied.
				store.set(IVersion.KEY, version.toBytes(), kvp.version);
			}

			kvp = store.get(IVersion.KEY);
			// The application version is written last. It may be newer than the version of the
			// last handler group.
			store.set(IVersion.KEY, to.toBytes(), kvp.version);
			// Reached only when every handler and every write succeeded. Any Throwable skips this
			// line and is stored with monitor.error instead.
			monitor.setDone(true);
		}
		catch (Throwable e) {
			// catch all errors
			logger.error(Messages.getServerString("UpgradeTask.error"), e);
			monitor.error(e);
		} finally {
			try {
				// Runs on success and on failure, so readers drop cached values that handlers may
				// have changed. A refresh failure is only logged at debug level.
				for (IKVStoreReader<?> reader : provider.getReaders()) {
					reader.refreshCache();
				}
			} catch (KeyValueStoreException e) {
				logger.debug("", e);
			}
		}
	}

	/**
	 * Return the status of the running upgrade task
	 */
	public final IMonitor getMonitor() {
		return monitor;
	}
}
