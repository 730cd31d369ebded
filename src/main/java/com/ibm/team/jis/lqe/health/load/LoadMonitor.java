/*
 * Periodically samples JVM memory and CPU usage through JmxData and the free space of the
 * application directory through DiskData, rates each against warning and critical thresholds as a
 * LoadLevel, and pushes the results as health metrics. The fixed-interval base service gets its
 * task from createNewRunnable, which stores the task controller that run() needs; run waits once
 * on its first call, gathers the data and hands it to reportLoadMetrics. Thresholds come from the
 * node's watermarks, falling back to query or app config values when a watermark is zero, and are
 * rebuilt whenever the node or a config is replaced. The latest overall and disk levels sit in
 * atomic references, and five LoadCompositeData fields pair each last measured value with its
 * thresholds for the MXBean getters.
 */
package com.ibm.team.jis.lqe.health.load;

import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.load.ILoadProvider;
import com.ibm.team.integration.lqe.lib.health.load.LoadLevel;
import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.integration.lqe.lib.utils.service.FixedIntervalService;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;

import java.io.File;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

/**
 * The load (memory, cpu and disk usage) on a node is monitored.
 * 
 * This task is executed periodically using the {@link FixedIntervalService}.
 *
 */
public final class LoadMonitor extends FixedIntervalService implements ILoadProvider, SystemLoadMXBean {

	static final Log logger = LogFactory.getLog(LoadMonitor.class);

	/**
	 * Overall application level, UNKNOWN until the first report; atomic so getLoad can read it
	 * without the monitor lock, and getAndSet hands back the previous level for change detection.
	 */
	private final AtomicReference<LoadLevel> load = new AtomicReference<LoadLevel>(LoadLevel.UNKNOWN);

	/**
	 * Disk level is tracked apart from the overall level, so a disk change raises its own diskEvt
	 * metric.
	 */
	private final AtomicReference<LoadLevel> diskLoad = new AtomicReference<LoadLevel>(LoadLevel.UNKNOWN);

	/**
	 * Receives every metric built here: one load metric per run, plus loadEvt and diskEvt metrics
	 * when a level changes.
	 */
	private final IAsynchronousDispatcher<HealthMetric> metrics;

	private IAppConfig appConfig;

	private IQueryConfig queryConfig;

	private INode node;

	private final File appDir;

	/**
	 * Assigned in createNewRunnable; run throws IllegalStateException while this is still null.
	 */
	private ITaskController taskController;

	/**
	 * Stays true until one uninterrupted 10 second sleep has finished in firstTimeWait.
	 */
	private boolean firstTime;

	/**
	 * Each field holds a measured value with its warning and critical thresholds; the value is -1
	 * until the first report. They are replaced as whole objects, never modified, and the getters
	 * read them without locking.
	 */
	private LoadCompositeData heapData;
	private LoadCompositeData nativeData;
	private LoadCompositeData sysCpuData;
	private LoadCompositeData appCpuData;
	private LoadCompositeData diskUsageData;

	public LoadMonitor(
			final IAsynchronousDispatcher<HealthMetric> metrics,
			final int repeatInterval,
			final TimeUnit timeUnit,
			final IAppConfig appConfig,
			final IQueryConfig queryConfig,
			final INode node,
			final File appDir) {
		// repeatInterval and timeUnit only configure the base service's schedule.
		super(LoadMonitor.class.getSimpleName(), repeatInterval, timeUnit);

		if (metrics == null) {
			throw new IllegalArgumentException ("Argument metrics must not be null");
		}

		if (appConfig == null) {
			throw new IllegalArgumentException ("Argument appConfig must not be null");
		}

		if (queryConfig == null) {
			throw new IllegalArgumentException ("Argument queryConfig must not be null");
		}

		if (node == null) {
			throw new IllegalArgumentException ("Argument node must not be null");
		}

		// The directory must already exist, because DiskData measures the disk space of this
		// directory on each run.
		if (appDir == null || (!appDir.isDirectory())) {
			throw new IllegalArgumentException ("app dir must not be null and must be a directory");
		}
		this.metrics = metrics;
		this.appConfig = appConfig;
		this.queryConfig = queryConfig;
		this.node = node;
		this.appDir = appDir;
		this.firstTime = true;
		// Thresholds must exist before the first run, since reportLoadMetrics and updateLoadData
		// dereference all five data fields.
		updateThresholds();
	}

	/**
	 * @param node the node to set
	 */
	public synchronized void updateNode(final INode node) {
		// Synchronized like run, so new thresholds never replace the data fields in the middle of
		// a report.
		this.node = node;
		updateThresholds();
	}


	/**
	 * @param queryConfig the queryConfig to set
	 */
	public synchronized void updateQueryConfig(final IQueryConfig queryConfig) {
		this.queryConfig = queryConfig;
		updateThresholds();
	}

	/**
	 * @param appConfig the appConfig to set
	 */
	public synchronized void updateAppConfig(final IAppConfig appConfig) {
		this.appConfig = appConfig;
		updateThresholds();
	}

	/**
	 * Get the load based on the most recent memory and cpu usage.
	 * 
	 * @return the load based on the more recent memory and cpu usage, or
	 *         {@link LoadLevel#UNKNOWN} if the memory and cpu usage has not yet
	 *         been computed
	 */
	@Override
	public LoadLevel getLoad() {
		return load.get();
	}

	@Override
	public LoadCompositeData getHeapMemoryUsage() {
		return heapData;
	}

	@Override
	public LoadCompositeData getNativeMemoryUsage() {
		return nativeData;
	}

	@Override
	public LoadCompositeData getSystemCpuUsage() {
		return sysCpuData;
	}

	@Override
	public LoadCompositeData getApplicationCpuUsage() {
		return appCpuData;
	}

	@Override
	public LoadCompositeData getDiskUsage() {
		return diskUsageData;
	}

	/**
	 * Zero means the node sets no watermark: node 0 with config 80 gives 80, while node 70 gives
	 * 70 whatever the config holds.
	 */
	private static int getValue(final int nodeValue, final int defaultValue) {
		if (nodeValue == 0) {
			return defaultValue;
		}

		return nodeValue;
	}

	private void updateThresholds() {
		// The last measured value carries over into the rebuilt object; only the thresholds
		// change. It is -1 when called from the constructor.
		float value = (heapData == null) ? -1 : heapData.getValue();
		heapData = new LoadCompositeData(value,
				getValue(node.getMemoryLowWatermark(), queryConfig.get(IQueryConfig.LQE_MEMORY_LOW_THRESHOLD).intValue()),
				getValue(node.getMemoryHighWatermark(), queryConfig.get(IQueryConfig.LQE_MEMORY_HIGH_THRESHOLD).intValue()));

		value = (nativeData == null) ? -1 : nativeData.getValue();
		nativeData = new LoadCompositeData(value,
				getValue(node.getPhyLowWatermark(), queryConfig.get(IQueryConfig.LQE_PHY_LOW_THRESHOLD).intValue()),
				getValue(node.getPhyHighWatermark(), queryConfig.get(IQueryConfig.LQE_PHY_HIGH_THRESHOLD).intValue()));

		value = (sysCpuData == null) ? -1 : sysCpuData.getValue();
		sysCpuData = new LoadCompositeData(value,
				getValue(node.getSysLowWatermark(), queryConfig.get(IQueryConfig.LQE_SYS_LOW_THRESHOLD).intValue()),
				getValue(node.getSysHighWatermark(), queryConfig.get(IQueryConfig.LQE_SYS_HIGH_THRESHOLD).intValue()));

		value = (appCpuData == null) ? -1 : appCpuData.getValue();
		appCpuData = new LoadCompositeData(value,
				getValue(node.getCpuLowWatermark(), queryConfig.get(IQueryConfig.LQE_CPU_LOW_THRESHOLD).intValue()),
				getValue(node.getCpuHighWatermark(), queryConfig.get(IQueryConfig.LQE_CPU_HIGH_THRESHOLD).intValue()));

		value = (diskUsageData == null) ? -1 : diskUsageData.getValue();
		// Disk thresholds fall back to the app config, while the other four fall back to the query
		// config.
		diskUsageData = new LoadCompositeData(value,
				getValue(node.getDiskLowWatermark(), appConfig.get(IAppConfig.LQE_DISK_LOW_THRESHOLD).intValue()),
				getValue(node.getDiskHighWatermark(), appConfig.get(IAppConfig.LQE_DISK_HIGH_THRESHOLD).intValue()));
	}

	/**
	 * Delegates to the synchronized run of the monitor, so scheduled runs and config updates share
	 * one lock.
	 */
	private static class Monitor implements Runnable {
		private final LoadMonitor lm;

		private Monitor(final LoadMonitor lm) {
			this.lm = lm;
		}

		@Override
		public void run() {
			lm.run();
		}
	}
	@Override
	protected Runnable createNewRunnable(final ITaskController taskController) {
		// Keeps the controller that the base service passes in, so run can check it for aborts.
		this.taskController = taskController;
		return new Monitor(this);
	}

	/**
	 * Sleep for a brief period the first time we're called.
	 * 
	 * If interrupted, log it.  The wait is then repeated the next time
	 * the task runs.
	 */
	private void firstTimeWait() {
		if (!this.firstTime) {
			return;
		}

		try {
			Thread.sleep(10000);
			this.firstTime = false;
		} catch (InterruptedException e) {
			logger.error("", e);
			//
			// We stay in first time mode until we actually do a full
			// sleep.
			// 
		}
	}

	/**
	 * Gather the current JMX and disk data and report the resulting load metrics
	 */
	public synchronized void run() {
		// Without a controller the task was never created through createNewRunnable, so run
		// refuses to start.
		if (this.taskController == null) {
			throw new IllegalStateException ();
		}
		try {

			// Checkpoints between the slow steps let an abort raise TaskAbortedException so the
			// run stops before it reaches the next step.
			this.taskController.checkpoint();
			firstTimeWait();
			this.taskController.checkpoint();
			// App config flags decide whether JmxData also collects native memory and CPU usage.
			final JmxData jmxData = new JmxData(
					appConfig.get(IAppConfig.LQE_LOAD_MONITOR_NATIVE).booleanValue(),
					appConfig.get(IAppConfig.LQE_LOAD_MONITOR_CPU).booleanValue());
			logger.debug(jmxData.toString());
			taskController.checkpoint();
			taskController.checkpoint();
			final DiskData diskData = new DiskData(appDir);
			logger.trace(diskData.toString());
			taskController.checkpoint();
			reportLoadMetrics(jmxData, diskData);
		} catch (TaskAbortedException e) {
			//
			// exit this task as soon as possible.
			// 

		} catch (InterruptedException e) {
			//
			// exit
			// 

		} catch (Throwable e) {
			// Any other failure is logged and not rethrown.
			logger.error("", e);
		}
	}

	/**
	 * Rates four usages into one overall level and rates disk usage on its own. It pushes the load
	 * metric, stores the new values, and then pushes events for any level changes.
	 */
	private void reportLoadMetrics(
			final JmxData jmxData, 
			final DiskData diskData) throws TaskAbortedException, InterruptedException, JSONException {

		//
		// gather values
		//
		final float memUsed = jmxData.getUsedHeap();
		final float diskUsed = diskData.getUsed();
		final long total = diskData.getTotal();
		final long free = diskData.getFree();
		final float collected = jmxData.getCollectedHeap();
		final float cpuUsed = jmxData.getProcessCpu();
		final float sysUsed = jmxData.getSystemCpu();
		final float nativeUsed = jmxData.getUsedNative();

		//
		// gather high/low watermarks for each value
		//
		final int memLowWatermark = heapData.getWarningThreshold();
		final int memHighWatermark = heapData.getCriticalThreshold();
		final int cpuLowWatermark = appCpuData.getWarningThreshold();
		final int cpuHighWatermark = appCpuData.getCriticalThreshold();

		final int phyLowWatermark = nativeData.getWarningThreshold();
		final int phyHighWatermark = nativeData.getCriticalThreshold();
		final int sysLowWatermark = sysCpuData.getWarningThreshold();
		final int sysHighWatermark = sysCpuData.getCriticalThreshold();

		LoadLevel loadLevel = LoadLevel.UNKNOWN;
		// Heap load is rated on the heap used after garbage collection; the current used heap
		// (memUsed) is only reported.
		final LoadLevel memLoad = 
			LoadAnalyser.getUsageLoad(collected, memLowWatermark, memHighWatermark);
		logger.debug(MessageFormat.format("Mem Usage After GC: {0}, LowMark: {1}, HighMark: {2}, Load: {3}",
				collected, memLowWatermark, memHighWatermark, memLoad.name()));

		final LoadLevel cpuLoad = LoadAnalyser.getUsageLoad(cpuUsed, cpuLowWatermark, cpuHighWatermark);
		logger.trace(MessageFormat.format("Cpu Usage: {0}, LowMark: {1}, HighMark: {2}, Load: {3}",
				cpuUsed, cpuLowWatermark, cpuHighWatermark, cpuLoad.name()));

		final LoadLevel phyLoad = LoadAnalyser.getUsageLoad(nativeUsed, phyLowWatermark, phyHighWatermark);
		logger.trace(MessageFormat.format("Native Mem Usage: {0}, LowMark: {1}, HighMark: {2}, Load: {3}",
				nativeUsed, phyLowWatermark, phyHighWatermark, phyLoad.name()));

		final LoadLevel sysLoad = LoadAnalyser.getUsageLoad(sysUsed, sysLowWatermark, sysHighWatermark);
		logger.trace(MessageFormat.format("Sys Cpu Usage: {0}, LowMark: {1}, HighMark: {2}, Load: {3}",
				sysUsed, sysLowWatermark, sysHighWatermark, sysLoad.name()));

		// Disk level is left out of the overall level; it is handled separately below.
		loadLevel = LoadAnalyser.computeOverallLoad(memLoad, cpuLoad, phyLoad, sysLoad);

		// The previous level is needed later to decide whether a loadEvt metric is sent.
		final LoadLevel oldLevel = load.getAndSet(loadLevel);

		logger.debug(MessageFormat.format("New App Load: {0}, Old App Load: {1}",
				loadLevel.name(), oldLevel.name()));

		//
		// Gather the watermarks for disk usage
		//
		final int diskLowWatermark = diskUsageData.getWarningThreshold();
		final int diskHighWatermark = diskUsageData.getCriticalThreshold();

		final LoadLevel diskLevel = 
			LoadAnalyser.getUsageLoad(diskUsed, diskLowWatermark, diskHighWatermark);
		logger.trace(MessageFormat.format("Disk Usage: {0}, LowMark: {1}, HighMark: {2}, Load: {3}",
				diskUsed, diskLowWatermark, diskHighWatermark, diskLevel.name()));
		final LoadLevel oldDiskLevel = diskLoad.getAndSet(diskLevel);
		// One timestamp is shared by the load metric and any event metrics from this run.
		final long time = System.currentTimeMillis();

		//
		// Report the load metric, then send out notifications for any
		// change of level.
		// 

		LoadHealthMetric metric =
			new LoadHealthMetric(
					loadLevel.name(), 
					collected, memUsed, memLowWatermark, memHighWatermark, memLoad.name(),
					cpuUsed, cpuLowWatermark, cpuHighWatermark, cpuLoad.name(),
					nativeUsed, phyLowWatermark, phyHighWatermark, phyLoad.name(),
					sysUsed, sysLowWatermark, sysHighWatermark, sysLoad.name(),
					diskUsed, diskLowWatermark, diskHighWatermark, diskLevel.name(),
					total, free, time);

		taskController.checkpoint();
		// The load metric is pushed on every run; event metrics follow only on a level change.
		HealthMetric m = new HealthMetric(HealthMetricType.load, metric.toString(false), time);
		metrics.push(m);

		taskController.checkpoint();
		// Values are stored only after the metric is pushed; the heap entry stores the after-GC
		// figure, so getHeapMemoryUsage reports that.
		updateLoadData(collected, nativeUsed, sysUsed, cpuUsed, diskUsed);

		taskController.checkpoint();
		if(LoadAnalyser.notifyOfLoadChange(oldLevel, loadLevel)) {
			m = new HealthMetric(HealthMetricType.loadEvt, metric.toString(false), time);
			metrics.push(m);
		}
		taskController.checkpoint();
		if(LoadAnalyser.notifyOfLoadChange(oldDiskLevel, diskLevel)) {
			try {
				// A copy with its status set to the disk level, so the disk event carries
				// diskLevel and not the overall level.
				metric = new LoadHealthMetric(metric);
				metric.setStatus(diskLevel);
				m = new HealthMetric(HealthMetricType.diskEvt, metric.toString(false), time);
				metrics.push(m);
			} catch (JSONException e) {
				logger.error("", e);
			}
		}

	}

	/**
	 * Keeps each threshold and swaps in the new measured value; a later updateThresholds keeps
	 * these values in turn.
	 */
	private void updateLoadData(float heapUsed, float nativeUsed, 
			float sysCpuUsed, float appCpuUsed, float diskUsed) {

		heapData = new LoadCompositeData(
				heapUsed, heapData.getWarningThreshold(), heapData.getCriticalThreshold());
		nativeData = new LoadCompositeData(
				nativeUsed, nativeData.getWarningThreshold(), nativeData.getCriticalThreshold());
		sysCpuData = new LoadCompositeData(
				sysCpuUsed, sysCpuData.getWarningThreshold(), sysCpuData.getCriticalThreshold());
		appCpuData = new LoadCompositeData(
				appCpuUsed, appCpuData.getWarningThreshold(), appCpuData.getCriticalThreshold());
		diskUsageData = new LoadCompositeData(
				diskUsed, diskUsageData.getWarningThreshold(), diskUsageData.getCriticalThreshold());
		
	}
}
