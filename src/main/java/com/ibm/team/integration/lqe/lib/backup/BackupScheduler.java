/*
 * Schedules backup runs on two single-thread executors: the maintenance executor runs BackupTask
 * instances, and the monitor executor runs Monitor once at start and then every minute. Callers
 * feed input through setConfig and setState, which only record values and flags. Monitor reads
 * those values under the scheduler's lock. It clears finished tasks, cancels and reschedules a
 * pending run when the configuration changed, and submits "Backup Now" requests. The future,
 * controller and task fields are set and cleared together and guarded by this. start must be
 * called exactly once before scheduling can happen, and a shut-down instance cannot be started
 * again.
 */
package com.ibm.team.integration.lqe.lib.backup;

import com.ibm.team.integration.lqe.lib.backup.impl.BackupTask;
import com.ibm.team.integration.lqe.lib.backup.nls.Messages;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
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

/**
 * Manages the scheduling of backup tasks. The responsibility of the scheduler
 * is to schedule tasks at the correct time and provide task controllers
 * allowing the backup task to be cancelled. The scheduler itself is implemented
 * using a ScheduledThreadPoolExecutor.
 */
public final class BackupScheduler implements IBackgroundService {
    /**
     * The counter is shared by all instances to give executor threads distinct names. start takes
     * getAndIncrement for the task executor and then get for the monitor, so the first instance
     * normally yields BackupScheduler0-task and BackupScheduler1.
     */
    static final AtomicInteger _id = new AtomicInteger(0);

    private static final Log logger = LogFactory.getLog(BackupScheduler.class);

    private final IBackupListener listener;

    private final IBackupAdvisor advisor;

    /**
     * Handed unchanged to every BackupTask this scheduler creates.
     */
    private final IAsynchronousDispatcher<HealthMetric> metrics;

    // synchronized by this

    private ScheduledThreadPoolExecutor maintenanceExecutor;

    private ScheduledThreadPoolExecutor monitorExecutor;

    /**
     * This is the one-shot future of the next scheduled run. It is null when nothing is scheduled
     * or when the schedule has no selected days.
     */
    private ScheduledFuture<?> backupFuture = null;

    /**
     * The controller given to the scheduled task; abortBackupTask calls abort on it to ask the
     * task to stop.
     */
    private ITaskController backupController = null;

    /**
     * The scheduled task itself, kept so it can be asked whether it is running and removed from
     * the executor queue.
     */
    private BackupTask backupTask = null;

    private IBackupConfig config;

    private IBackupState state;

    /**
     * Set by setConfig and cleared in scheduleBackupTask once a configuration for this node is
     * read. While it is true, Monitor cancels and reschedules a pending run.
     */
    private boolean dirtyConfig;

    private Monitor monitor;

    /**
     * True only when the state holds a non-empty backup-now path and the state's node id equals
     * this scheduler's node id.
     */
    private boolean backupNowRequested;

    // values never changed after construction

    private final String nodeId;

    /**
     * Atomic so that Monitor and isShutdown can read it without taking the scheduler lock.
     */
    private final AtomicBoolean shutdown;

    public BackupScheduler(String nodeId, IBackupListener listener, IBackupAdvisor advisor,
            final IAsynchronousDispatcher<HealthMetric> metrics) {
        // An empty node id is rejected as well as null, because node ids are compared with equals
        // against configs and states.
        if (nodeId == null || nodeId.isEmpty()) {
            throw new IllegalArgumentException("nodeId can not be null");
        }
        if (advisor == null) {
            throw new IllegalArgumentException("Advisor can not be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Maintainable can not be null");
        }
        if (metrics == null) {
            throw new IllegalArgumentException("Metrics Store can not be null");
        }
        this.nodeId = nodeId;
        this.listener = listener;
        this.advisor = advisor;
        this.metrics = metrics;
        this.config = null;
        this.state = null;
        this.shutdown = new AtomicBoolean(false);
        this.dirtyConfig = false;
        this.backupNowRequested = false;
    }

    /**
     * Starts this scheduler. Spawns the monitor thread.
     */
    public synchronized void start() {
        if (isShutdown()) {
            throw new IllegalStateException(
                    "This scheduler was previously shutdown. A new instance must be used.");
        }

        // build maintenance executor
        if (this.maintenanceExecutor == null) {
            // There is a single thread, so at most one backup task runs on this executor at a
            // time. The -task suffix sets its thread name apart from the monitor's.
            this.maintenanceExecutor = ThreadUtil.createScheduledThreadPoolExecutor(
                    BackupScheduler.class.getSimpleName() + BackupScheduler._id.getAndIncrement()
                            + "-task", 1);
            // With both policies false, delayed and periodic tasks still queued are dropped on
            // shutdown instead of run.
            this.maintenanceExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            this.maintenanceExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        } else {
            // This branch is how a second start call is rejected, since the first call already
            // created the executor.
            throw new IllegalStateException("This scheduler is already started.");
        }

        // build timer task
        if (this.monitorExecutor == null) {
            this.monitorExecutor = ThreadUtil.createScheduledThreadPoolExecutor(
                    BackupScheduler.class.getSimpleName() + BackupScheduler._id.get(), 1);
            this.monitorExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            this.monitorExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        } else {
            throw new IllegalStateException("This scheduler is already started.");
        }

        this.monitor = new Monitor(this);
        // Fixed rate with zero initial delay: the first check runs at once and later ones run
        // every minute.
        this.monitorExecutor.scheduleAtFixedRate(this.monitor, 0L, 1L, TimeUnit.MINUTES);

        BackupScheduler.logger.info(Messages.getServerString("BackupScheduler.start"));
    }

    @Override
    public synchronized void shutdown() {
        // do not allow multiple shutdowns
        if (isShutdown()) {
            throw new IllegalStateException("The scheduler is already shutdown");
        }

        // abort the running backup
        abortBackupTask();

        this.maintenanceExecutor.shutdown();
        this.monitorExecutor.shutdown();
        this.shutdown.compareAndSet(false, true);

        BackupScheduler.logger.info(Messages.getServerString("BackupScheduler.shutdown"));
    }

    @Override
    public boolean isShutdown() {
        return this.shutdown.get();
    }

    /**
     * Stops only the backup tracked in the three task fields. First the controller is asked to
     * abort, then the future is cancelled with interruption, and if cancelling fails the call
     * waits for the task to end. Last, the task is taken off the executor queue, and all three
     * fields end up null.
     */
    public synchronized void abortBackupTask() {
        // Try to get the task to stop nicely
        BackupScheduler.logger.trace("Removing backup task");

        if (this.backupController != null) {
            this.backupController.abort();
            this.backupController = null;
        }

        if (this.backupFuture != null) {
            // cancel the task and wait
            if (!this.backupFuture.cancel(true)) {
                // wait for the task to complete
                BackupScheduler.logger
                        .debug("Canceling backup task failed. Waiting for it to complete.");
                try {
                    // get blocks while this lock is held, so Monitor, setConfig and setState wait
                    // until the backup finishes.
                    this.backupFuture.get();
                } catch (Exception e) {
                    BackupScheduler.logger.debug(e);
                }
            }
            this.backupFuture = null;
        }

        if (this.backupTask != null) {
            this.maintenanceExecutor.remove(this.backupTask);
            this.backupTask = null;
        }
    }

    /**
     * Defines the backup configuration. The configuration includes the backup
     * schedule.
     * 
     * This must be callable even when the scheduler is shutdown.
     * 
     * @param config
     *            the backup configuration or null if backups are not currently
     *            scheduled
     */
    public synchronized void setConfig(final IBackupConfig config) {
        // Only records the value; the next Monitor run sees the dirty flag and reschedules. With a
        // null config, a pending run is cancelled and nothing new is scheduled.
        this.dirtyConfig = true;
        this.config = config;
    }

    /**
     * Sets the backup state. If "Backup Now" is pending or a backup is running,
     * the NodeId must match.
     * 
     * This must be callable even when the scheduler is shutdown.
     * 
     * @param state
     *            the backup state or null
     */
    public synchronized void setState(final IBackupState state) {
        this.state = state;

        if (state != null) {
            final String now = this.state.getBackupNowDirectoryPath();
            // Example: a path of "/backups/now" with the state's node id equal to this node gives
            // true. The same path with another node's id gives false, so that node's request is
            // ignored here.
            this.backupNowRequested = now != null && !now.isEmpty()
                    && this.state.getNodeId().equals(this.nodeId);
        } else {
            this.backupNowRequested = false;
        }
    }

    // below methods are protected by "this" and called from Monitor

    synchronized boolean isMaintenanceScheduled() {
        // All three fields must be set. When scheduleNextRun returned null, this stays false, and
        // Monitor calls scheduleBackupTask again every minute.
        if (this.backupFuture == null || this.backupController == null || this.backupTask == null) {
            return false;
        }
        return true;
    }

    private final BackupTask createBackupTask(ITaskController taskController, String location,
            boolean compress) {
        return new BackupTask(taskController, this.nodeId, location, compress, this.listener,
                this.advisor, this.metrics);
    }

    /**
     * Runs under the lock Monitor holds. The task gets its own TaskController and is not stored in
     * the tracked fields. It returns false while the tracked task runs, which leaves the request
     * pending for the next minute.
     */
    private final boolean backupNow(String backupDirectory, boolean compress) {
        if (backupDirectory == null) {
            throw new IllegalArgumentException("Backup directory can not be null");
        }
        if (this.maintenanceExecutor == null || this.monitorExecutor == null) {
            throw new IllegalStateException("The scheduler has not been started.");
        }

        // Only the tracked scheduled task is checked; an earlier backup-now task is not stored and
        // so is not seen here.
        if (this.isMaintenanceTaskRunning()) {
            // can not schedule a task, re-try this later
            return false;
        }

        BackupScheduler.logger.debug("Running backup now from manual request");
        this.maintenanceExecutor.schedule(
                this.createBackupTask(new TaskController(), backupDirectory, compress), 0L,
                TimeUnit.MILLISECONDS);
        return true;
    }

    private synchronized boolean isMaintenanceTaskRunning() {
        if (this.backupTask != null && this.backupTask.isRunning()) {
            return true;
        }
        return false;
    }

    private synchronized boolean isMaintenanceComplete() {
        if (this.backupFuture == null || this.backupController == null || this.backupTask == null) {
            return false;
        }
        // isDone is true whether the run completed, failed or was cancelled.
        if (this.backupFuture.isDone()) {
            return true;
        }
        return false;
    }

    private boolean isConfigUpToDate() {
        // A pending backup-now request counts as out of date so that Monitor reaches the
        // reschedule branch, where scheduleBackupTask handles the request. Example: after
        // setConfig(null) a pending run is cancelled within about a minute.
        if (this.config == null  || this.backupNowRequested) {
            return false;
        }
        return !this.dirtyConfig;
    }

    private void scheduleBackupTask() {
        // A backup-now request comes first and returns without building the regular schedule; the
        // request flag is cleared only once the task was submitted.
        if (this.backupNowRequested) {
            final boolean backupStarted = this.backupNow(this.state.getBackupNowDirectoryPath(),
                    this.state.isBackupNowCompressed());
            if (backupStarted) {
                this.backupNowRequested = false;
            }
            return;
        }

        // A config for another node returns before dirtyConfig is cleared, so the flag stays set
        // for that config.
        if (this.config == null) {
            // no schedule for backup
            return;
        } else if (!this.config.getNodeId().equals(this.nodeId)) {
            // configuration is not for this node
            return;
        }

        // The flag is cleared before the enabled and directory checks, so a disabled config counts
        // as handled and is not re-examined each minute.
        this.dirtyConfig = false;
        final IBackupConfig currentBackupConfig = this.config;

        if (!currentBackupConfig.isEnabled()) {
            // backup disabled in config
            return;
        } else if (currentBackupConfig.getBackupDirectoryPath() == null) {
            // backup directory is undefined
            return;
        }

        BackupScheduler.logger.debug("Scheduling backup task");

        this.backupController = new TaskController();
        this.backupTask = createBackupTask(this.backupController,
                currentBackupConfig.getBackupDirectoryPath(), currentBackupConfig.isCompressed());
        // The three fields are assigned together here. The future may be null when no day is
        // selected, and isMaintenanceScheduled then reports nothing scheduled.
        this.backupFuture = scheduleNextRun(this.backupTask, currentBackupConfig);
    }

    private ScheduledFuture<?> scheduleNextRun(final Runnable task, final IBackupConfig config) {
        // Schedule the task
        BackupScheduler.logger.trace("scheduling BackupConfig = hour:" + config.getHour() + " min:"
                + config.getMinute());
        // computeNextRun returns an absolute time in epoch milliseconds, or -1 when no day is
        // selected. The delay is that time minus the current clock. Example: next run at 02:00 and
        // now 01:30 gives 1,800,000 ms. A negative delay makes the executor run the task at once.
        final long nextTime = SchedulerUtils.computeNextRun(System.currentTimeMillis(), config);
        if (nextTime == -1) {
            BackupScheduler.logger.debug("Schedule does not have any days selected.");
            return null;
        }
        BackupScheduler.logger.debug("Next backup is scheduled for: "
                + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(nextTime));
        return this.maintenanceExecutor.schedule(task,
                nextTime - System.currentTimeMillis(),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Runs every minute on the monitor executor. As a nested class it reads and writes the
     * scheduler's private fields directly, but only inside the synchronized block.
     */
    private static final class Monitor implements Runnable {
        private final BackupScheduler scheduler;

        private Monitor(BackupScheduler scheduler) {
            this.scheduler = scheduler;
        }

        @Override
        public void run() {
            // monitor thread

            BackupScheduler.logger.trace("Running monitor");

            // The shutdown check needs no lock because the flag is atomic; skipping the run avoids
            // scheduling on executors that are shutting down.
            if (this.scheduler.isShutdown()) {
                // don't do scheduling if we're shutting down
                return;
            }

            // Locking the scheduler stops setConfig, setState and abortBackupTask from changing
            // the fields between the checks below.
            synchronized (this.scheduler) {
                if (this.scheduler.isMaintenanceScheduled()) {
                    BackupScheduler.logger.trace("a task is scheduled");

                    if (this.scheduler.isMaintenanceTaskRunning()) {
                        BackupScheduler.logger.trace("task is running");

                        // wait for the running task to finish

                        if (this.scheduler.backupFuture.isDone()) {
                            BackupScheduler.logger.trace("cleanup and schedule next");

                            // cleanup resources
                            this.scheduler.backupController = null;
                            this.scheduler.backupFuture = null;

                            if (this.scheduler.backupTask != null) {
                                this.scheduler.maintenanceExecutor
                                        .remove(this.scheduler.backupTask);
                                this.scheduler.backupTask = null;
                            }

                            // start the next task
                            this.scheduler.scheduleBackupTask();
                        }
                    } else {
                        BackupScheduler.logger.trace("task is not running, maybe reschedule");
                        // A finished run whose task no longer reports running is cleared so the
                        // next daily run can be scheduled.
                        if (this.scheduler.isMaintenanceComplete()) {
                            BackupScheduler.logger.trace("task is complete, schedule next task");
                            // schedule the next backup
                            this.scheduler.backupController = null;
                            this.scheduler.backupFuture = null;
                            this.scheduler.backupTask = null;
                            this.scheduler.scheduleBackupTask();
                        } else if (!this.scheduler.isConfigUpToDate()) {
                            BackupScheduler.logger.trace("reschedule task because config changed");
                            // reschedule the task for the new configuration
                            if (this.scheduler.backupFuture != null
                                    && !this.scheduler.backupFuture.cancel(false)) {
                                // backup task is not running right now but just
                                // started so it should be cancelled at the next
                                // run
                                BackupScheduler.logger
                                        .trace("can't reschedule, task just started, we'll do it next time");
                            } else {
                                // attempt to reschedule the backup task
                                this.scheduler.maintenanceExecutor.remove(this.scheduler.backupTask);
                                this.scheduler.backupController = null;
                                this.scheduler.backupFuture = null;
                                this.scheduler.backupTask = null;
                                this.scheduler.scheduleBackupTask();
                            }

                        } // otherwise nothing to do, the scheduled task is
                          // still valid
                    }
                } else {
                    // Nothing is tracked, so this branch is where the first run, retries after an
                    // empty schedule, and backup-now requests get scheduled.
                    BackupScheduler.logger.trace("task is not scheduled, maybe start a task");

                    // there is no backup task scheduled so schedule one
                    this.scheduler.scheduleBackupTask();
                }
            } // synchronized this

        }
    }

}
