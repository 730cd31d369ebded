/*
 * Drives scheduled and on-demand graph store maintenance on two single-thread executors: one runs
 * MaintenanceTask instances, the other runs a Monitor every minute from start. setConfig only
 * records the new configuration. The Monitor, holding the scheduler's lock, notices a dirty config
 * or a manual-run request, cancels a pending run that has not started, and plans the next run from
 * the daily schedule. The future, controller and task fields together describe the planned run,
 * and the Monitor clears them once it ends so another can be planned. start must be called before
 * shutdown, and a shut-down instance cannot be started again.
 */
package com.ibm.team.integration.lqe.lib.pgs.maintenance;

import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.pgs.nls.Messages;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.service.IBackgroundService;
import com.ibm.team.integration.lqe.lib.utils.service.SchedulerUtils;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskController;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;

import java.text.DateFormat;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MaintenanceScheduler implements IBackgroundService {
	 /**
	  * Counter for executor thread names, shared by all instances.
	  */
	 final static AtomicInteger _id = new AtomicInteger(0);
	private final static Log logger = LogFactory.getLog(MaintenanceScheduler.class);

	private final IAsynchronousDispatcher<HealthMetric> metrics;
	private ScheduledThreadPoolExecutor maintenanceExecutor;
	private ScheduledThreadPoolExecutor monitorExecutor;
	private final AtomicBoolean shutdown;
	private ScheduledFuture<?> future = null;
	private ITaskController controller = null;
	private MaintenanceTask task = null;
	private IMaintenanceConfig config;
	private IMaintenanceAdvisor advisor;
	/**
	 * Set by setConfig and cleared only when scheduleTask takes the regular path, so a pending
	 * change makes the Monitor replace the planned run.
	 */
	private boolean dirtyConfig;
	private Monitor monitor;
	/**
	 * Copied from the config in setConfig and cleared once runNow submits a task; while it is
	 * true, scheduleTask skips regular scheduling.
	 */
	private boolean runNowRequested;


	public MaintenanceScheduler(IMaintenanceAdvisor advisor, IAsynchronousDispatcher<HealthMetric> metrics) {
		if (metrics == null) {
			throw new IllegalArgumentException("Metrics Store can not be null");
		}
		if (advisor == null) {
			throw new IllegalArgumentException("advisor Store can not be null");
		}

		this.advisor = advisor;
		this.metrics = metrics;
		this.config = null;
		this.shutdown = new AtomicBoolean(false);
		this.dirtyConfig = false;
		this.runNowRequested = false;
	}

	public synchronized void start() {
		if (this.isShutdown()) {
			throw new IllegalStateException("This scheduler was previously shutdown. A new instance must be used.");
		}
		if (this.maintenanceExecutor != null) {
			throw new IllegalStateException("This scheduler is already started.");
		}
		// The task executor takes the counter value and advances it, and the monitor executor
		// reads the advanced value: with a fresh counter the names are MaintenanceScheduler0-task
		// and MaintenanceScheduler1.
		this.maintenanceExecutor = ThreadUtil.createScheduledThreadPoolExecutor(MaintenanceScheduler.class.getSimpleName() +  _id.getAndIncrement() + "-task", 1);
		// Neither executor runs queued delayed or periodic work after shutdown.
		this.maintenanceExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		this.maintenanceExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

		if (this.monitorExecutor != null) {
			throw new IllegalStateException("This scheduler is already started.");
		}
		this.monitorExecutor = ThreadUtil.createScheduledThreadPoolExecutor(MaintenanceScheduler.class.getSimpleName() +  _id.get(), 1);
		this.monitorExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		this.monitorExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

		this.monitor = new Monitor(this);
		// The first tick runs immediately, then once a minute; the Monitor schedules nothing until
		// setConfig supplies a config.
		this.monitorExecutor.scheduleAtFixedRate(this.monitor, 0, 1, TimeUnit.MINUTES);
		logger.info(Messages.getServerString("MaintenanceScheduler.start"));

	}

	@Override
	public synchronized void shutdown() {
		if (this.isShutdown()) {
			throw new IllegalStateException("The scheduler is already shutdown");
		}
		abortTask();
		this.maintenanceExecutor.shutdown();
		this.monitorExecutor.shutdown();
		this.shutdown.compareAndSet(false, true);
		logger.info(Messages.getServerString("MaintenanceScheduler.shutdown"));
	}

	@Override
	public boolean isShutdown() {
		return this.shutdown.get();
	}

	/**
	 * Cancelling with interrupt fails when the run has already finished or been cancelled; the
	 * code then waits on get, so abortTask returns only after the run has ended, and it logs any
	 * exception at debug.
	 */
	public synchronized void abortTask() {
		logger.trace("Removing index task");
		if (this.controller != null) {
			this.controller.abort();
			this.controller = null;
		}
		if (this.future != null) {
			if (!this.future.cancel(true)) {
				logger.debug("Canceling task failed. Waiting for it to complete.");
				try {
					this.future.get();
				} catch (Exception e) {
					logger.debug(e);
				}
			}
			this.future = null;
		}
		if (this.task != null) {
			this.maintenanceExecutor.remove(this.task);
			this.task = null;

		}
	}

	/**
	 * config must not be null. Nothing is rescheduled here; the next Monitor tick acts on the
	 * dirty flag or the run-now request.
	 */
	public synchronized void setConfig(IMaintenanceConfig config) {
		this.dirtyConfig = true;
		this.config = config;
		this.runNowRequested = config.runNowRequested();
	}

	/**
	 * True only for a regular planned run; runNow sets just the controller, so a manual run does
	 * not count.
	 */
	synchronized boolean isMaintenanceScheduled() {
		if (this.future == null || this.controller == null || this.task == null) {
			return false;
		}
		return true;
	}

	private final MaintenanceTask createTask(ITaskController controller, boolean isManualRun) {
		return new MaintenanceTask(controller, this.advisor, this.metrics, this.config.getPropertiesToCreateIndexes(), isManualRun);
	}

	private synchronized boolean isMaintenanceTaskRunning() {
		if (this.task == null || !this.task.isRunning()) {
			return false;
		}
		return true;
	}

	/**
	 * Complete means the planned run's future is done, whether it finished, failed or was
	 * cancelled.
	 */
	private synchronized boolean isMaintenanceComplete() {
		if (this.future != null && this.controller != null && this.task != null && this.future.isDone()) {
			return true;
		}
		return false;
	}

	/**
	 * Up to date requires a config, no pending manual run, and no change since the last regular
	 * scheduling.
	 */
	private boolean isConfigUpToDate() {
		if (this.config == null || this.runNowRequested) {
			return false;
		}
		return !this.dirtyConfig;
	}

	/**
	 * Called only by the Monitor under the scheduler's lock. A manual request comes first: if a
	 * task is running, runNow declines and the request stays pending for a later tick. dirtyConfig
	 * is cleared before the enabled check, so with a disabled config each later tick reaches this
	 * method again and returns without scheduling.
	 */
	private void scheduleTask() {
		if (this.config == null) {
			return;
		}
		if (this.runNowRequested) {
			if (runNow()) {
				this.runNowRequested=false;
			}
			return;
		}
		this.dirtyConfig = false;
		final IMaintenanceConfig currentConfig = this.config;
		if (!currentConfig.isEnabled()) {
			return;
		}
		logger.debug("Scheduling pgs maintenance task");
		this.controller = new TaskController();
		this.task = createTask(this.controller, false);
		this.future = scheduleNextRun(this.task, currentConfig);
	}

	/**
	 * The manual task's future is discarded and only its controller is kept, so abortTask can
	 * still stop it through the controller.
	 */
	private final boolean runNow() {
		if (this.maintenanceExecutor == null || this.monitorExecutor == null) {
			throw new IllegalStateException("The scheduler has not been started.");
		}
		if (isMaintenanceTaskRunning()) {
			return false;
		}
		logger.debug("Running maintenance now from manual request");
		this.controller = new TaskController();
		this.maintenanceExecutor.schedule(createTask(this.controller, true), 0, TimeUnit.MILLISECONDS);
		return true;
	}

	/**
	 * The delay is the next run minus the current time: if the next run is 02:00 and it is now
	 * 01:30, the task is scheduled 1,800,000 ms ahead. A null result leaves nothing planned, so
	 * the Monitor tries again on its next tick.
	 */
	private ScheduledFuture<?> scheduleNextRun(final Runnable task, IMaintenanceConfig config) {
		logger.trace("scheduling MaintenanceConfig = hour:" + config.getHour() + " min:" + config.getMinute());
		long nextTime = SchedulerUtils.computeNextRun(System.currentTimeMillis(), config);
		if (nextTime == -1) {
			// there are no schedules days selected, no scheduling needed
			logger.debug("Schedule does not have any days selected.");
			return null;
		}
		logger.debug("Next maintenance is scheduled for: "+ DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(nextTime));
		return this.maintenanceExecutor.schedule(task, nextTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	private static final class Monitor implements Runnable {

		private final MaintenanceScheduler scheduler;

		private Monitor(MaintenanceScheduler scheduler) {
			this.scheduler = scheduler;
		}

		@Override
		public void run() {
			logger.trace("Running monitor");
			if (this.scheduler.isShutdown()) {
				return;
			}

			// All state checks and field resets happen under the scheduler's own lock, the same
			// one its synchronized methods use, so setConfig and abortTask cannot interleave with
			// them.
			synchronized (this.scheduler) {
				if (this.scheduler.isMaintenanceScheduled()) {
					logger.trace("a task is scheduled");
					if (this.scheduler.isMaintenanceTaskRunning()) {
						logger.trace("task is running");
						// The run has finished, so the fields are cleared before scheduleTask
						// plans the next one from an empty state.
						if (this.scheduler.future.isDone()) {
							logger.trace("cleanup and schedule next");
							this.scheduler.controller = null;
							this.scheduler.future = null;
							if (this.scheduler.task != null) {
								this.scheduler.maintenanceExecutor.remove(this.scheduler.task);
								this.scheduler.task = null;
							}
							this.scheduler.scheduleTask();
						}
					} else {
						logger.trace("task is not running, maybe reschedule");
						// Not running with a done future means the run ended or was cancelled.
						if (this.scheduler.isMaintenanceComplete()) {
							logger.trace("task is complete, schedule next task");
							this.scheduler.controller = null;
							this.scheduler.future = null;
							this.scheduler.task = null;
							this.scheduler.scheduleTask();
						} else if (!this.scheduler.isConfigUpToDate()) {
							logger.trace("reschedule task because config changed");
							// cancel(false) fails once the run has started or finished; the fields
							// are then left alone and a later tick retries, by which time the run
							// may show as complete.
							if (this.scheduler.future != null && !this.scheduler.future.cancel(false)) {
								logger.trace("can't reschedule, task just started, we'll do it next time");
							} else {
								this.scheduler.maintenanceExecutor.remove(this.scheduler.task);
								this.scheduler.controller = null;
								this.scheduler.future = null;
								this.scheduler.task = null;
								this.scheduler.scheduleTask();
							}
						}
					}
				} else {
					// Covers the first tick after setConfig, a manual run in progress, and a
					// schedule with no days selected.
					logger.trace("task is not scheduled, maybe start a task");
					this.scheduler.scheduleTask();
				}

			}
		}

	}

}
