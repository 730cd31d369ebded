/*
 * Drives one data source's validation schedule on a private single-thread executor. start creates
 * the executor and schedules the first run. Each run writes a validation request into the data
 * source's config store entry and then schedules the following run, so at most one task is pending
 * at a time. The schedule is re-read from the description before every run. A shut-down instance
 * cannot be started again; callers must build a new one.
 */
package com.ibm.team.jis.lqe.validation;

import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus;
import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus.OpStatus;
import com.ibm.team.integration.lqe.lib.indexer.Operation;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.trsparser.IValidationSchedule;
import com.ibm.team.integration.lqe.lib.utils.service.IBackgroundService;
import com.ibm.team.integration.lqe.lib.utils.service.SchedulerUtils;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCore;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCoreKey;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

/**
 * Runs the validation schedule of one data source: at each scheduled time it requests a
 * VALIDATION operation in the data source's stored TRS config, the same request the index
 * manager makes for a manual validation. A request already pending is left as it is.
 */
public class ValidationScheduler implements IBackgroundService {

	private static final Log logger = LogFactory.getLog(ValidationScheduler.class);

	/**
	 * Used in the executor thread name and in the state key that isFinished reads to see whether a
	 * requested operation has finished on this node.
	 */
	private final String nodeId;
	private final ITrsDescription desc;
	private final IKeyValueStore<ConfigStoreId> lqeConfigStore;
	/**
	 * Read only in isFinished, to look up this node's latest operation status.
	 */
	private final IKeyValueStore<StateStoreId> lqeStateStore;
	/**
	 * Set once and never reset; start, scheduleNext and shutdown check it to refuse work after
	 * shutdown.
	 */
	private final AtomicBoolean shutdown = new AtomicBoolean(false);

	/**
	 * Null until start; like future, it is accessed under the instance lock.
	 */
	private ScheduledThreadPoolExecutor executor;
	/**
	 * Handle of the next pending run, replaced on each reschedule so shutdown can cancel it.
	 */
	private ScheduledFuture<?> future;

	public ValidationScheduler(String nodeId, ITrsDescription desc, IKeyValueStore<ConfigStoreId> lqeConfigStore,
			IKeyValueStore<StateStoreId> lqeStateStore) {
		if (nodeId == null) {
			throw new IllegalArgumentException("nodeId can not be null"); //$NON-NLS-1$
		}
		if (desc == null) {
			throw new IllegalArgumentException("desc can not be null"); //$NON-NLS-1$
		}
		if (lqeConfigStore == null) {
			throw new IllegalArgumentException("lqeConfigStore can not be null"); //$NON-NLS-1$
		}
		this.nodeId = nodeId;
		this.desc = desc;
		this.lqeConfigStore = lqeConfigStore;
		this.lqeStateStore = lqeStateStore;
	}

	public String getTrsUrl() {
		return desc.getUrl();
	}

	public IKeyValueStore<StateStoreId> getStateStore() {
		return lqeStateStore;
	}

	/**
	 * A second start throws, and so does a start after shutdown, so each instance starts once at
	 * most.
	 */
	public synchronized void start() {
		if (isShutdown()) {
			throw new IllegalStateException("This scheduler was previously shutdown. A new instance must be used."); //$NON-NLS-1$
		}
		if (executor != null) {
			throw new IllegalStateException("This scheduler is already started."); //$NON-NLS-1$
		}
		executor = ThreadUtil.createScheduledThreadPoolExecutor(ValidationScheduler.class.getSimpleName() + "-" + nodeId, 1); //$NON-NLS-1$
		// With this policy, a run still waiting when the executor shuts down is dropped instead of
		// firing.
		executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		scheduleNext(System.currentTimeMillis());
	}

	/**
	 * Synchronized with shutdown, so nothing can be scheduled after the flag has been set. It
	 * returns without scheduling when the schedule is missing or disabled, or when computeNextRun
	 * returns -1. The chain of runs then stops for this instance.
	 */
	private synchronized void scheduleNext(long from) {
		if (isShutdown()) {
			return;
		}
		IValidationSchedule schedule = desc.getValidationSchedule();
		if (schedule == null || !schedule.isEnabled()) {
			return;
		}
		long next = SchedulerUtils.computeNextRun(from, schedule);
		if (next == -1) {
			return;
		}
		final long runAt = next;
		// The delay is clamped at zero, so a time already past runs at once. Example: a next that
		// is 5000 ms after now waits 5000 ms, and a next 200 ms before now runs with delay 0.
		future = executor.schedule(new Runnable() {
			@Override
			public void run() {
				// The boolean result is ignored; the next run is scheduled either way.
				requestValidation(runAt);
				// one minute later, so the same slot is not taken twice
				scheduleNext(runAt + 60000L);
			}
		}, Math.max(0L, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
	}

	/**
	 * Requests a TRS-wide validation in the stored config, raising its version as a manual
	 * validation does. Returns false when nothing was requested. A requested operation stays in the
	 * config after it ran, so it counts as pending until this node's state shows it finished.
	 */
	boolean requestValidation(long scheduledTime) {
		// Key of this data source's TRS config entry in the config store, built from the
		// description URL.
		String key = new TrsConfigKey(desc.getUrl()).toString();
		try {
			KeyValuePair kvp = lqeConfigStore.get(key);
			TrsConfig config = new TrsConfig(kvp.value);
			IOperation pending = config.getRequestedOperation();
			// A pending request blocks a new one only while it is neither cancelled nor finished
			// on this node; otherwise it is overwritten.
			if (pending != null && !pending.isCancelled() && !isFinished(pending)) {
				return false;
			}
			config.setVersion(config.getVersion() + 1);
			config.setRequestedOperation(new Operation(IOperation.OpType.VALIDATION, Long.valueOf(scheduledTime)));
			// Conditional write against the version read above. If the entry changed in between,
			// the store rejects the write and nothing is requested, so another writer's change is
			// not overwritten.
			lqeConfigStore.set(key, config.toBytes(), kvp.version);
			return true;
		} catch (KeyNotFoundException e) {
			// the data source was removed
			return false;
		} catch (VersionMismatchException e) {
			// changed meanwhile, e.g. another node requested it
			logger.debug(e);
			return false;
		} catch (Exception e) {
			// Any other failure is logged and reported as no request; because it is caught here,
			// the run task always goes on to schedule the next run.
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Finished means this node's latest operation has the same unique id and has moved past
	 * SCHEDULED and IN_PROGRESS. A latest operation with a different id counts as not finished, so
	 * the pending request keeps blocking.
	 */
	private boolean isFinished(IOperation op) throws KeyValueStoreException, JSONException {
		try {
			IOperationStatus latest = new TrsStateCore(
					lqeStateStore.get(new TrsStateCoreKey(nodeId, desc.getUrl()).toString()).value).getLatestOperation();
			return latest != null && latest.getUniqueId().equals(op.getUniqueId())
					&& latest.getStatus() != OpStatus.SCHEDULED && latest.getStatus() != OpStatus.IN_PROGRESS;
		} catch (KeyNotFoundException e) {
			// not indexed on this node yet
			return false;
		}
	}

	@Override
	public synchronized void shutdown() {
		if (isShutdown()) {
			throw new IllegalStateException("The scheduler is already shutdown"); //$NON-NLS-1$
		}
		shutdown.set(true);
		if (future != null) {
			future.cancel(false);
		}
		if (executor != null) {
			executor.shutdown();
		}
	}

	@Override
	public boolean isShutdown() {
		// Read without the lock, since the flag is atomic.
		return shutdown.get();
	}
}
