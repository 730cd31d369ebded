/*
 * Keeps at most one compaction task per node planned or running on a single-thread task executor.
 * A second single-thread monitor executor calls monitor once a minute. setConfig and setState only
 * record the latest config and a compact-now flag under the object lock. monitor reads them, drops
 * finished runs, and either starts a task at once or schedules one for the next run time from
 * SchedulerUtils. Each instance is one-shot: start may be called once, and after shutdown a new
 * scheduler is needed.
 */
package com.ibm.team.jis.lqe.compaction;

import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.service.IBackgroundService;
import com.ibm.team.integration.lqe.lib.utils.service.SchedulerUtils;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskController;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.util.DataPartitionUtil;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Schedules compaction tasks on this node: at the time of the daily schedule of the node's
 * compaction config, or at once when the node's compaction state carries a "compact now" request
 * (a non-empty progress while not running). A monitor thread re-plans every minute.
 */
public final class CompactionScheduler implements IBackgroundService {

	private static final Log logger = LogFactory.getLog(CompactionScheduler.class);

	/**
	 * Shared by all instances, so each scheduler's thread names get a distinct number.
	 */
	private static final AtomicInteger _id = new AtomicInteger(0);

	private final String nodeId;
	private final ICompactionController controller;
	private final ServletContext sc;
	private final IAsynchronousDispatcher<HealthMetric> metrics;
	/**
	 * Atomic so that isShutdown can be read without the object lock.
	 */
	private final AtomicBoolean shutdown = new AtomicBoolean(false);

	// synchronized by this
	private ScheduledThreadPoolExecutor taskExecutor;
	/**
	 * Both executors are created in start and stay null before it, which setState and shutdown
	 * check.
	 */
	private ScheduledThreadPoolExecutor monitorExecutor;
	private ICompactionConfig config;
	/**
	 * Set by setConfig and cleared by monitor when it re-plans. While set, an already scheduled
	 * run is replaced.
	 */
	private boolean dirtyConfig;
	private boolean compactNowRequested;
	private ScheduledFuture<?> future;
	private ITaskController taskController;
	private CompactionTask task;

	public CompactionScheduler(String nodeId, ICompactionController controller, ServletContext sc,
			IAsynchronousDispatcher<HealthMetric> metrics) {
		if (nodeId == null || nodeId.isEmpty()) {
			throw new IllegalArgumentException("nodeId can not be null"); //$NON-NLS-1$
		}
		if (controller == null) {
			throw new IllegalArgumentException("controller can not be null"); //$NON-NLS-1$
		}
		if (sc == null) {
			throw new IllegalArgumentException("sc can not be null"); //$NON-NLS-1$
		}
		if (metrics == null) {
			throw new IllegalArgumentException("Metrics Store can not be null"); //$NON-NLS-1$
		}
		this.nodeId = nodeId;
		this.controller = controller;
		this.sc = sc;
		this.metrics = metrics;
	}

	public synchronized void start() {
		if (isShutdown()) {
			throw new IllegalStateException("This scheduler was previously shutdown. A new instance must be used."); //$NON-NLS-1$
		}
		if (taskExecutor != null) {
			throw new IllegalStateException("This scheduler is already started."); //$NON-NLS-1$
		}
		int id = _id.getAndIncrement();
		taskExecutor = ThreadUtil.createScheduledThreadPoolExecutor(CompactionScheduler.class.getSimpleName() + id + "-task", 1); //$NON-NLS-1$
		// With these policies, queued delayed or periodic tasks are dropped at shutdown instead of
		// still running.
		taskExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		taskExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		monitorExecutor = ThreadUtil.createScheduledThreadPoolExecutor(CompactionScheduler.class.getSimpleName() + id, 1);
		monitorExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		monitorExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		// Runs first with no delay, then every minute. monitor catches and logs its own
		// exceptions, so an error never cancels this periodic task.
		monitorExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				monitor();
			}
		}, 0L, 1L, TimeUnit.MINUTES);
	}

	@Override
	public synchronized void shutdown() {
		if (isShutdown()) {
			throw new IllegalStateException("The scheduler is already shutdown"); //$NON-NLS-1$
		}
		// Aborts the controller and cancels with interrupt, so a run in progress is asked to stop
		// before the executors shut down.
		cancelTask(true);
		if (taskExecutor != null) {
			taskExecutor.shutdown();
			monitorExecutor.shutdown();
		}
		shutdown.set(true);
	}

	@Override
	public boolean isShutdown() {
		return shutdown.get();
	}

	/**
	 * Sets the compaction config; null stops scheduled compactions. Callable after shutdown.
	 */
	public synchronized void setConfig(ICompactionConfig config) {
		this.config = config;
		this.dirtyConfig = true;
	}

	/**
	 * Sets the compaction state of this node; a pending "compact now" request is taken from it.
	 */
	public synchronized void setState(ICompactionState state) {
		if (state == null) {
			compactNowRequested = false;
			return;
		}
		String progress = state.getProgress();
		// Example: a non-empty progress, running false and this node's id set the flag. A running
		// state, or one for another node, clears it.
		compactNowRequested = progress != null && !progress.isEmpty() && !state.isRunning()
				&& nodeId.equals(state.getNodeId());
		if (compactNowRequested && monitorExecutor != null && !isShutdown()) {
			// do not wait for the next minute
			monitorExecutor.execute(new Runnable() {
				@Override
				public void run() {
					monitor();
				}
			});
		}
	}

	/**
	 * Resets all three run fields even when they are already null, so a second call has no further
	 * effect.
	 */
	private synchronized void cancelTask(boolean interrupt) {
		if (taskController != null) {
			taskController.abort();
		}
		if (future != null) {
			future.cancel(interrupt);
		}
		if (task != null && taskExecutor != null) {
			taskExecutor.remove(task);
		}
		future = null;
		task = null;
		taskController = null;
	}

	private boolean isTaskRunning() {
		return task != null && task.isRunning();
	}

	/**
	 * Package-private so it can be called directly. The lock keeps it from interleaving with
	 * setConfig, setState and shutdown.
	 */
	synchronized void monitor() {
		if (isShutdown()) {
			return;
		}
		try {
			// A finished or cancelled future is dropped here, so the checks below treat the node
			// as idle.
			if (future != null && future.isDone()) {
				// a run has ended
				future = null;
				task = null;
				taskController = null;
			}
			if (isTaskRunning()) {
				return;
			}
			// A compact-now request wins over the config schedule, but only when no task is
			// running. Otherwise the flag stays set for a later pass.
			if (compactNowRequested) {
				cancelTask(false);
				compactNowRequested = false;
				taskController = new TaskController();
				task = createTask(taskController);
				future = taskExecutor.schedule(task, 0L, TimeUnit.MILLISECONDS);
				return;
			}
			if (future != null && !dirtyConfig) {
				return; // the scheduled run is still valid
			}
			cancelTask(false);
			dirtyConfig = false;
			ICompactionConfig current = config;
			// For a disabled config or one for another node, nothing is scheduled. With no future,
			// every later pass comes back through here.
			if (current == null || !current.isEnabled() || !nodeId.equals(current.getNodeId())) {
				return;
			}
			long next = SchedulerUtils.computeNextRun(System.currentTimeMillis(), current);
			if (next == -1) {
				return; // no days selected
			}
			taskController = new TaskController();
			task = createTask(taskController);
			// A run time already passed gives delay 0 through Math.max. Example: next lying 60000
			// ms ahead schedules the task one minute out.
			future = taskExecutor.schedule(task, Math.max(0L, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Reads every data partition config through the "%" wildcard key and normalizes each against
	 * the app data directory from the servlet context. The task gets the partition list as it
	 * stands at creation.
	 */
	private CompactionTask createTask(ITaskController taskController) throws Exception {
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		File dataDir = (File) sc.getAttribute("lqe.appDataDirectory"); //$NON-NLS-1$
		List<IDataPartitionConfig> configs = new ArrayList<IDataPartitionConfig>();
		for (KeyValuePair kvp : lqeConfigStore.find(new DataPartitionConfigKey("%").toString(), null, null)) { //$NON-NLS-1$
			configs.add(DataPartitionUtil.normalizeDataPartitionConfig(dataDir, new DataPartitionConfig(kvp.value)));
		}
		return new CompactionTask(taskController, nodeId, configs, lqeConfigStore, dataDir, controller, metrics);
	}
}
