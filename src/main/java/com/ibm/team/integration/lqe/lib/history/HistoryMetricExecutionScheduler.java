/*
 * Runs history metric jobs on the schedules of execution configurations and turns their results
 * into health metrics. After start, a single-thread monitor runs every minute. On each pass it
 * asks the advisor for all execution configurations and schedules any not yet tracked. For a
 * configuration whose jobs are all done, it dispatches one health metric per job result, runs the
 * configuration's follow-ups at once and schedules its next run. Futures are tracked per execution
 * configuration id, keyed by job id, job type and global configuration. The monitor pass,
 * scheduleNow, cancelExecution, start and shutdown all lock the scheduler, so these steps never
 * interleave.
 */
package com.ibm.team.integration.lqe.lib.history;

import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.history.nls.Messages;
import com.ibm.team.integration.lqe.lib.history.schedule.ISchedule;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.service.IBackgroundService;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * 1) schedule history metric job
 * 2) save history metric job execution status and gather metrics 
 *
 */
public class HistoryMetricExecutionScheduler implements IBackgroundService,
		IHistoryMetricExecutionScheduler {

	private static final Log logger = LogFactory
			.getLog(HistoryMetricExecutionScheduler.class);
    
    private static final String DEFAULT = "default";
    private static final String PGS = "pgs";

	/**
	 * Shared by all instances, so each started scheduler gets a distinct number in the names
	 * passed to its executors.
	 */
	private final static AtomicInteger _id = new AtomicInteger(0);
	private final AtomicBoolean shutdown;
	private final IHistoryJobFactory factory;
	private final IHistoryAdvisor advisor;
	private final IAsynchronousDispatcher<HealthMetric> metricsDispatcher;
	/**
	 * Null until start runs; scheduleNow, shutdown and setThreadPoolSize use it, so start must
	 * come first.
	 */
	private ScheduledThreadPoolExecutor jobExecutor;
	private ScheduledThreadPoolExecutor monitorExecutor;
	private final Integer poolSize;
	/**
	 * Maps an execution config id to the futures of its current run. An entry exists from
	 * scheduling until the run is handled or cancelled, and the monitor reads its presence as
	 * "scheduled".
	 */
	private final Map<String, Map<String, ScheduledFuture<HistoryJobHealthMetric>>> scheduledExecutions;

	public HistoryMetricExecutionScheduler(IHistoryJobFactory factory,
			IHistoryAdvisor advisor,
			IAsynchronousDispatcher<HealthMetric> metricsDispatcher,
			Integer maxThreads) {

		if (factory == null) {
			throw new IllegalArgumentException("factory cannot be null");
		}

		if (advisor == null) {
			throw new IllegalArgumentException("advisor cannot be null");
		}

		if (metricsDispatcher == null) {
			throw new IllegalArgumentException(
					"metricsdispatcher cannot be null");
		}

		if (maxThreads == null || maxThreads < 1) {
			throw new IllegalArgumentException(
					"maxThreads must be a number greater than 0");
		}

		this.factory = factory;
		this.advisor = advisor;
		this.metricsDispatcher = metricsDispatcher;
		this.scheduledExecutions = new ConcurrentHashMap<String, Map<String, ScheduledFuture<HistoryJobHealthMetric>>>();
		this.shutdown = new AtomicBoolean(false);
		this.poolSize = maxThreads;
	}

	public synchronized void start() {
		if (isShutdown()) {
			throw new IllegalStateException(
					"This scheduler was previously shutdown. A new instance must be used.");
		}

		if (this.jobExecutor != null) {
			throw new IllegalStateException(
					"This scheduler is already started.");
		}

		this.jobExecutor = ThreadUtil.createScheduledThreadPoolExecutor(
				HistoryMetricExecutionScheduler.class.getSimpleName() + _id.getAndIncrement() + "-task", poolSize);
		// With both policies false, delayed jobs still queued when shutdown is called are dropped
		// rather than run.
		this.jobExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		this.jobExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

		if (this.monitorExecutor != null) {
			throw new IllegalStateException(
					"This scheduler is already started.");
		}

		// One thread is enough because the monitor is the only task given to this executor.
		this.monitorExecutor = ThreadUtil.createScheduledThreadPoolExecutor(
				HistoryMetricExecutionScheduler.class.getSimpleName() + _id.get(), 1);
		this.monitorExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		this.monitorExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

		Monitor monitor = new Monitor(this);
		// An initial delay of 0 makes the first pass schedule every enabled configuration right
		// after start; later passes follow every minute.
		this.monitorExecutor.scheduleAtFixedRate(monitor, 0, 1,
				TimeUnit.MINUTES);

		logger.info(Messages.getServerString("HistoryJobScheduler.info.started"));
	}

	@Override
	public boolean isShutdown() {
		return shutdown.get();
	}

	@Override
	public synchronized void shutdown() {
		if (isShutdown()) {
			throw new IllegalStateException(
					"The scheduler is already shutdown");
		}

		// Cancels the waiting jobs before the executors stop. A running job is left to finish for a while: an
		// interrupt during its store I/O closes the store's file channels, and the stores close after the services.
		abortScheduledTasks();

		this.jobExecutor.shutdown();
		this.monitorExecutor.shutdown();
		try {
			// Running jobs get up to 60 seconds to finish; after that shutdownNow interrupts them.
			if (!this.jobExecutor.awaitTermination(60, TimeUnit.SECONDS)) {
				this.jobExecutor.shutdownNow();
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the scheduler is still marked shut down below.
			Thread.currentThread().interrupt();
		}
		// The flag is set only after the wait, so isShutdown stays false while jobs drain. From
		// here on, start and a second shutdown throw.
		shutdown.compareAndSet(false, true);

		logger.info(Messages.getServerString("HistoryJobScheduler.info.shutdown"));
	}

	/**
	 * Changes only the core thread count of the job pool, and needs start to have run.
	 */
	public void setThreadPoolSize(int size){
		this.jobExecutor.setCorePoolSize(size);
	}
	
	private void abortScheduledTasks() {
		// The ConcurrentHashMap key set is weakly consistent, so cancelExecution can remove
		// entries during this loop without a ConcurrentModificationException.
		for (String id : this.scheduledExecutions.keySet()) {
			cancelExecution(id, false);
		}
	}

	/**
	 * Indicates that a {@link IHistoryMetricExecutionConfig} should be executed now
	 * 
	 * @param executionConfigId
	 */
	@Override
	public synchronized void scheduleNow(String executionConfigId) {
		// An unknown id yields null, and the call then does nothing.
		IHistoryMetricExecutionConfig executionConfig = this.advisor
				.getExecutionConfig(executionConfigId);

		if (executionConfig != null) {
			scheduleExecution(executionConfig, 0L);
			logger.trace(MessageFormat.format(
					"Execution configuration {0} is scheduled to run now.",
					executionConfigId));
		}
	}

	/**
	 * A configuration without an enabled schedule is never put in the registry, so the monitor
	 * tries it again on every pass.
	 */
	private void scheduleExecution(IHistoryMetricExecutionConfig executionConfig) {

		ISchedule schedule = executionConfig.getSchedule();
		if (schedule != null && schedule.enabled()) {
			final long now = System.currentTimeMillis();
			final long nextTime = schedule.nextTime(now);

			// A next time already past gives a negative delay, which the executor treats as zero.
			// For example, now=1000 and next=900 give -100, and the jobs run at once.
			final long delay = nextTime - now;
			scheduleExecution(executionConfig, delay);
			logger.trace(MessageFormat
					.format("Execution configuration {0} is scheduled to run at {1}.",
							executionConfig.getId(), new Date(nextTime)));
		} else {
			logger.trace(MessageFormat
					.format("Execution configuration {0} is not scheduled because it has no scheduled, or the scheduled is not enabled.",
							executionConfig.getId()));
		}
	}

	private void scheduleExecution(
			IHistoryMetricExecutionConfig executionConfig, long delay) {
		// Cancelling first drops any earlier futures for this id, without interrupting running
		// ones, so one id never has two tracked runs.
		cancelExecution(executionConfig.getId(), false);
		Map<String, ScheduledFuture<HistoryJobHealthMetric>> scheduledJobs = new HashMap<String, ScheduledFuture<HistoryJobHealthMetric>>();
		// The empty map goes into the registry before it is filled. Every caller holds the
		// scheduler lock, so the monitor never sees it half filled.
		this.scheduledExecutions.put(executionConfig.getId(), scheduledJobs);

		// One future is made per runner, for every enabled job times every global configuration.
		// With no jobs or no global configurations the map stays empty, and the run counts as
		// finished on the next pass.
		for (String jobId : executionConfig.getEnabledJobIds()) {
			for (String gc : executionConfig.getGlobalConfigurations()) {
				List<Callable<HistoryJobHealthMetric>> jobRunners = this.factory
						.createNew(this.advisor, jobId, executionConfig, gc);

				for (Callable<HistoryJobHealthMetric> jobRunner : jobRunners) {

					ScheduledFuture<HistoryJobHealthMetric> job = this.jobExecutor
							.schedule(jobRunner, delay, TimeUnit.MILLISECONDS);
					logger.trace(MessageFormat.format(
							"Scheduling job {0} to run in {1} ms.", jobId,
							delay));
					// The key is JSON text with jobId, jobType (pgs for PgsHistoryMetricJob
					// runners, default otherwise) and gc. Runners that share all three get the
					// same key, so only the last future is kept.
					JSONObject key = new JSONObject();
					try {
						key.put("jobId", jobId);
						if (jobRunner instanceof PgsHistoryMetricJob) {
							key.put("jobType", PGS);
						} else {
							key.put("jobType", DEFAULT);
						}
						key.put("gc", gc);
						scheduledJobs.put(key.toString(), job);
					} catch (JSONException e) {
						logger.debug(e);
					}
				}
			}
		}
	}

	boolean isScheduled(IHistoryMetricExecutionConfig executionConfig) {
		return this.scheduledExecutions.containsKey(executionConfig.getId());
	}

	boolean isFinished(IHistoryMetricExecutionConfig executionConfig) {
		// No entry, or an entry with no futures, counts as finished; a cancelled future also
		// counts as done.
		if (this.scheduledExecutions.containsKey(executionConfig.getId())) {
			Map<String, ScheduledFuture<HistoryJobHealthMetric>> configJobs = this.scheduledExecutions
					.get(executionConfig.getId());

			for (ScheduledFuture<HistoryJobHealthMetric> job : configJobs
					.values()) {
				if (!job.isDone()) {
					return false;
				}
			}

			return true;
		}

		return true;
	}

	/**
	 * Call only when isFinished is true, so that get returns without blocking. Removes the run,
	 * pushes one health metric per future with a non-null result, then starts the follow-ups.
	 */
	private void handleFinishedJobs(IHistoryMetricExecutionConfig executionConfig) {
		Map<String, ScheduledFuture<HistoryJobHealthMetric>> jobs = this.scheduledExecutions
				.remove(executionConfig.getId());

		if (jobs == null) {
			logger.trace(MessageFormat.format(
					"cannot finish {0} no scheduled jobs are found",
					executionConfig.getId()));
			return;
		}

		for (Map.Entry<String, ScheduledFuture<HistoryJobHealthMetric>> entry : jobs.entrySet()) {
			try {
				JSONObject key = new JSONObject(entry.getKey());
				String jobId = key.getString("jobId");
				// A key without jobType falls back to default, which maps to the history metric
				// type.
				String jobType = key.optString("jobType", DEFAULT);
				String gc = key.getString("gc");
				// A cancelled future, or a job that threw, makes get throw; the catch logs it and
				// moves on to the next entry.
				HistoryJobHealthMetric metric = entry.getValue().get();

				if (metric != null) {
					// LinkedHashMap keeps the parameters in the order jobId, gc, executionId.
					LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
					params.put("jobId", jobId);
					params.put("gc", gc);
					params.put("executionId", executionConfig.getId());

					HealthMetricType type = null;
					if (PGS.equals(jobType)){
						type = HealthMetricType.pgsHistory;
					} else {
						type = HealthMetricType.history;
					}
					
					this.metricsDispatcher.push(new HealthMetric(type,metric.toString(false), metric.getEndTime(),
							params));
				}
			} catch (Exception e) {
				logger.error(MessageFormat.format(Messages.getServerString("HistoryJobScheulder.error.metric"), entry.getKey()), e);
			}
		}

		Set<IHistoryMetricExecutionConfig> followup = this.advisor
				.getFollowup(executionConfig);
		for (IHistoryMetricExecutionConfig followupConfig : followup) {
			logger.trace(MessageFormat.format(
					"Execution config {0} is finished; to be followed up {1}",
					executionConfig.getId(), followupConfig.getId()));
			// This call is re-entrant, since the monitor already holds the scheduler lock. The
			// follow-up runs with zero delay and replaces any run it had tracked.
			scheduleNow(followupConfig.getId());
		}
	}

	@Override
	public synchronized void cancelExecution(String executionConfigId,
			boolean mayInterruptIfRunning) {
		logger.trace(MessageFormat.format(
				"Attempting to cancel execution {0}", executionConfigId));
		Map<String, ScheduledFuture<HistoryJobHealthMetric>> jobFuture = this.scheduledExecutions
				.get(executionConfigId);

		// The entry is removed before cancelling, so the next monitor pass finds it unscheduled
		// and schedules it again from its schedule.
		this.scheduledExecutions.remove(executionConfigId);

		if (jobFuture != null) {
			for (Map.Entry<String, ScheduledFuture<HistoryJobHealthMetric>> entry : jobFuture
					.entrySet()) {
				// cancel returns false for a future already done or cancelled; with
				// mayInterruptIfRunning false, a running job is left to finish.
				boolean cancelled = entry.getValue().cancel(
						mayInterruptIfRunning);

				if (cancelled) {
					logger.trace(MessageFormat.format(
							"Successfully cancelled execution {0}",
							entry.getKey()));
				} else {
					logger.trace(MessageFormat
							.format("Attempted to cancel execution {0}, but execution could not be cancelled",
									entry.getKey()));
				}

			}
		} else {
			logger.trace(MessageFormat.format(
					"Attempted to cancel execution {0}, but it is not scheduled.",
					executionConfigId));
		}
	}

	private static final class Monitor implements Runnable {

		private final HistoryMetricExecutionScheduler scheduler;

		private Monitor(HistoryMetricExecutionScheduler scheduler) {
			this.scheduler = scheduler;
		}

		@Override
		public void run() {
			try {
				logger.trace("Running monitor for history job scheduler");

				// Skips the pass once shutdown has completed.
				if (this.scheduler.isShutdown()) {
					return;
				}

				// Holding the scheduler lock keeps scheduleNow and cancelExecution from changing
				// the registry mid-pass.
				synchronized (this.scheduler) {
					Collection<IHistoryMetricExecutionConfig> configs = this.scheduler.advisor
							.getAllExecutionConfigs();

					for (IHistoryMetricExecutionConfig config : configs) {
						logger.trace(MessageFormat.format(
								"Processing execution configuration {0}",
								config.getId()));

						if (this.scheduler.isScheduled(config)) {
							if (this.scheduler.isFinished(config)) {
								logger.trace(MessageFormat.format(
										"Jobs for execution {0} have completed",
										config.getId()));

								this.scheduler.handleFinishedJobs(config);

								logger.trace(MessageFormat.format(
										"Execution {0} is being rescheduled",
										config.getId()));
								// Rescheduling is needed here because handleFinishedJobs removed
								// the entry.
								this.scheduler.scheduleExecution(config);
							}
						} else {
							logger.trace(MessageFormat.format(
									"Execution {0} is being scheduled",
									config.getId()));
							this.scheduler.scheduleExecution(config);
						}
					}
				}
				logger.trace("Finished monitor for history job scheduler");
			} catch (Exception e) {
				logger.error("", e);
			}
		}
	}
}
