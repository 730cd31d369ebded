package com.ibm.team.integration.lqe.lib.utils.service;

import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskController;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Scheduled service that runs a task according to a daily schedule
 */
public abstract class DailyScheduleService implements IBackgroundService {

	/**
	 * Shared across instances, so executor thread names differ between services.
	 */
	static final AtomicInteger _id = new AtomicInteger(0);
	private static final Log logger = LogFactory.getLog(DailyScheduleService.class);

	private ScheduledThreadPoolExecutor taskExecutor;
	private ScheduledThreadPoolExecutor monitorExecutor;

	private final AtomicBoolean shutdown;
	private ScheduledFuture<?> taskFuture = null;
	private ITaskController taskController = null;
	private Runnable task = null;

	private boolean dirtyConfig;
	private Monitor monitor;

	private boolean runNowRequested;
	private IDailySchedule config;
	private final String name;

	/**
	 * Constructor. Can only be shutdown once. Attempts to start or call other 
	 * methods after shutdown will throw exceptions. Create a new class
	 * if these operations are needed again.
	 * 
	 * @param name
	 * @param config
	 */
	public DailyScheduleService(String name, IDailySchedule config) {

		if ((name == null) || name.isEmpty()) { 
			throw new IllegalArgumentException("name must not be null or empty");
		}

		if (config == null) {
			throw new IllegalArgumentException("config can not be null");
		}

		this.name = name;
		this.config = config;

		shutdown = new AtomicBoolean(false);
		dirtyConfig = false;
		runNowRequested = false;
	}

	/**
	 * Starts the scheduled service
	 */
	public synchronized void start() {

		if (isShutdown()) {
			throw new IllegalStateException("This scheduler was previously shutdown. A new instance must be used.");
		}

		if (taskExecutor != null) {
			throw new IllegalStateException("This scheduler is already started.");
		}

		taskExecutor = ThreadUtil.createScheduledThreadPoolExecutor(
				DailyScheduleService.class.getSimpleName() + _id.getAndIncrement() + "-task", 1);
		// Both policies are false, so shutdown drops pending delayed or periodic runs instead of
		// letting them fire.
		taskExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		taskExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

		if (monitorExecutor != null) {
			throw new IllegalStateException("This scheduler is already started.");
		}

		monitorExecutor = ThreadUtil.createScheduledThreadPoolExecutor(
				DailyScheduleService.class.getSimpleName() + _id.get(), 1);
		monitorExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		monitorExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

		monitor = new Monitor(this);
		// The monitor does all scheduling. It starts at once and then runs every minute, and start
		// itself schedules no task.
		monitorExecutor.scheduleAtFixedRate(monitor, 0, 1, TimeUnit.MINUTES);
		logger.debug(MessageFormat.format("Starting background service for {0}.", name));
	}

	@Override
	public synchronized void shutdown() {

		if (isShutdown()) {
			throw new IllegalStateException("The scheduler is already shutdown");
		}		

		// Abort before shutting the executors down, so the task is cancelled and removed while the
		// executor still accepts remove calls.
		abortTask();
		taskExecutor.shutdown();
		monitorExecutor.shutdown();
		shutdown.compareAndSet(false, true);

		logger.debug(MessageFormat.format("Stopping background service for {0}.", name));
	}

	@Override
	public boolean isShutdown() {
		return shutdown.get();
	}

	/**
	 * Cancels execution of the task and removes it from the scheduler leaving the scheduler running
	 */
	public synchronized void abortTask() {

		logger.trace("Removing task");

		if (taskController != null) {
			taskController.abort();
			taskController = null;
		}

		if (taskFuture != null) {

			// cancel(true) interrupts a running task. If cancel fails, the task has already
			// completed or been cancelled, so get returns or throws at once, and any exception is
			// only logged.
			if (!taskFuture.cancel(true)) {
				logger.debug("Canceling task failed. Waiting for it to complete.");
				try {
					taskFuture.get();
				} catch (Exception e) {
					logger.debug(e);
				}
			}

			taskFuture = null;
		}

		if (task != null) {
			taskExecutor.remove(task);
			task = null;
		}
	}

	/**
	 * Sets configuration that will be used on the next scheduled run
	 * 
	 * @param config
	 */
	public synchronized void setConfig(IDailySchedule config) {

		// Takes effect on the next monitor pass. That pass cancels a pending run that has not
		// started yet and reschedules from this config.
		dirtyConfig = true;
		this.config = config;
	}

	/**
	 * Cause the service to run the task immediately.
	 * 
	 * The request to run now will be delayed until the task completes if the task is already running. The task will not be canceled.
	 */
	public synchronized void setRunNow() {

		// Acted on by the monitor within about a minute.
		runNowRequested = true;
	}

	/**
	 * All three must be set. A run-now task sets none of them, so the monitor does not track it.
	 */
	synchronized boolean isTaskScheduled() {

		return taskFuture != null && taskController != null && task != null;
	}

	/**
	 * Real background scheduled runnable
	 * 
	 * @return
	 */
	protected abstract Runnable createNewRunnable(ITaskController aTaskController);

	/**
	 * 
	 * Schedules the task to run immediately unless it is already running
	 * 
	 * @return true if a task was actually scheduled or false if the task is already running
	 */
	private final boolean scheduleNow() {

		if (taskExecutor == null || monitorExecutor == null) {
			throw new IllegalStateException("The scheduler has not been started.");
		}

		if (isTaskRunning()) {
			return false;
		}

		logger.debug("Running task now from manual request");
		// Neither task nor taskFuture is stored here, so only the executor's active count shows
		// that this run is in progress.
		taskExecutor.schedule(createNewRunnable(new TaskController()), 0, TimeUnit.MILLISECONDS);
		return true;
	}

	private synchronized boolean isTaskRunning() {

		// The task executor has one thread, so an active count above zero means some task is
		// executing now.
		return task != null && taskFuture != null && taskExecutor.getActiveCount() > 0;
	}

	private synchronized boolean isTaskComplete() {

		return taskFuture != null && taskController != null && task != null && taskFuture.isDone();
	}

	/**
	 * A false result makes the monitor cancel the pending run and call scheduleTask.
	 */
	private boolean isConfigUpToDate() {

		if (config == null || runNowRequested) {
			return false;
		}
		return !dirtyConfig;
	}

	/**
	 * Run the task now if requested, otherwise schedule the next run from the current config
	 */

	private void scheduleTask() {

		// If a task is running, the flag stays set and is retried on the next pass. The daily
		// schedule is skipped for this pass and picked up on a later one.
		if (runNowRequested) {
			if (scheduleNow()) {
				runNowRequested = false;
			}
			return;
		}
		if (config == null) {
			return;
		}
		dirtyConfig = false;
		IDailySchedule currentConfig = config;

		logger.debug("Scheduling task for " + name);
		taskController = new TaskController();
		task = createNewRunnable(taskController);
		// A null future, when no days are selected, leaves isTaskScheduled false, so the monitor
		// retries every minute.
		taskFuture = scheduleNextRun(task, currentConfig);
	}

	private ScheduledFuture<?> scheduleNextRun(Runnable task, IDailySchedule config) {
		logger.trace("scheduling daily task = hour:" + config.getHour() + " min:" + config.getMinute());

		// -1 means the schedule has no day selected.
		long nextTime = SchedulerUtils.computeNextRun(System.currentTimeMillis(), config);
		
		if (nextTime == -1) {
			logger.debug("Schedule does not have any days selected.");
			return null;
		} else {
		logger.debug("Next task is scheduled for: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(nextTime));
		// The delay is taken against a fresh clock reading. A negative delay runs the task
		// immediately.
		return taskExecutor.schedule(task, nextTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * This runnable monitors the task execution. If, for whatever reason, the scheduled task completes or fails for any reason, then a new
	 * task will be scheduled.
	 * 
	 * 
	 */
	private static final class Monitor implements Runnable {

		private final DailyScheduleService scheduler;

		private Monitor(DailyScheduleService scheduler) {
			this.scheduler = scheduler;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void run() {
			logger.trace("Running monitor");
			if (scheduler.isShutdown()) {
				return;
			}
			synchronized (scheduler) {
				if (scheduler.isTaskScheduled()) {
					logger.trace("a task is scheduled");
					if (scheduler.isTaskRunning()) {
						logger.trace("task is running");
						
						if (scheduler.taskFuture.isDone()) {
							logger.trace("cleanup and schedule next");
							scheduler.taskController = null;
							scheduler.taskFuture = null;
							if (scheduler.task != null) {
								scheduler.taskExecutor.remove(scheduler.task);
								scheduler.task = null;
							}
							scheduler.scheduleTask();
						}
	
					} else {
						logger.trace("task is not running, maybe reschedule");
						if (scheduler.isTaskComplete()) {
							logger.trace("task is complete, schedule next task");
							scheduler.taskController = null;
							scheduler.taskFuture = null;
							scheduler.task = null;
							scheduler.scheduleTask();
						} else if (!(scheduler.isConfigUpToDate())) {
							logger.trace("reschedule task because config changed");
							// cancel(false) fails once the run has started. The config change is
							// then applied on a later pass.
							if (scheduler.taskFuture != null && !scheduler.taskFuture.cancel(false)) {
								logger.trace("can't reschedule, task just started, we'll do it next time");
							} else {
								scheduler.taskExecutor.remove(scheduler.task);
								scheduler.taskController = null;
								scheduler.taskFuture = null;
								scheduler.task = null;
								scheduler.scheduleTask();
							}
	
						}
					}
				} else {
					logger.trace("task is not scheduled, maybe start a task");
					scheduler.scheduleTask();
	
				}
			}
		}
	}
}
