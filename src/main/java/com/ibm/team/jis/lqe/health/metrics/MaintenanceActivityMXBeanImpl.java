/*
 * Caches the most recent compaction, backup and clock-verification metrics for this node and
 * exposes them through synchronized getters. The cache is filled in two ways. processMetric parses
 * an incoming health metric's JSON payload by its type. The fixed-interval service also
 * periodically runs run(), which re-reads the latest values from the metrics store.
 * createNewRunnable must be called before run(), because that is where the task controller is
 * stored; the Monitor it returns calls back into run(). Each value is replaced only when a new one
 * is obtained, so a failed read keeps the previous value.
 */
package com.ibm.team.jis.lqe.health.metrics;

import com.ibm.team.integration.lqe.lib.backup.BackupTaskHealthMetrics;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.IHealthMetricsMBean;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.utils.service.FixedIntervalService;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.jis.lqe.compaction.CompactionTaskMetrics;
import com.ibm.team.jis.lqe.compaction.CompactionUtils;
import com.ibm.team.jis.lqe.health.ntp.ClockVerificationResult;
import com.ibm.team.jis.lqe.health.ntp.ClockVerificationResultKey;
import com.ibm.team.jis.lqe.web.DataSourceUtil;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class MaintenanceActivityMXBeanImpl extends FixedIntervalService
		implements MaintenanceActivityMXBean, IHealthMetricsMBean {

	private static final Log log = LogFactory.getLog(MaintenanceActivityMXBean.class);

	/**
	 * Last known compaction metrics; null until the first successful parse or store read, and
	 * touched only through the synchronized accessors.
	 */
	private CompactionTaskMetrics compactionMetrics = null;

	private BackupTaskHealthMetrics backupMetrics = null;

	private ClockVerificationResult clockMetrics = null;

	/**
	 * Set by createNewRunnable; run() refuses to proceed while it is still null.
	 */
	private ITaskController taskController = null;

	private final IKeyValueStore<MetricsStoreId> metricsStore;

	/**
	 * Selects which node's compaction and clock entries are read from the shared store.
	 */
	private final String nodeId;

	public MaintenanceActivityMXBeanImpl(IKeyValueStore<MetricsStoreId> metricsStore, String nodeId,
			int updateInterval, TimeUnit updateUnit) {
		super(MaintenanceActivityMXBean.class.getSimpleName(), updateInterval, updateUnit);
		if (metricsStore == null) {
			throw new IllegalArgumentException("Argument 'metricsStore' must not be null");
		}
		if (nodeId == null) {
			throw new IllegalArgumentException("Argument 'nodeId' must not be null");
		}
		this.metricsStore = metricsStore;
		this.nodeId = nodeId;
	}

	@Override
	public synchronized CompactionTaskMetrics getPreviousCompactionMetrics() {
		return compactionMetrics;
	}

	@Override
	public synchronized BackupTaskHealthMetrics getPreviousBackupMetrics() {
		return backupMetrics;
	}

	@Override
	public synchronized ClockVerificationResult getPreviousSystemClockMetrics() {
		return clockMetrics;
	}

	/**
	 * Setters lock on this, the same monitor as the getters, so values written by the service
	 * thread or by processMetric are visible to JMX readers.
	 */
	private synchronized void setCompactionMetrics(CompactionTaskMetrics newMetrics) {
		this.compactionMetrics = newMetrics;
	}

	private synchronized void setBackupMetrics(BackupTaskHealthMetrics newMetrics) {
		this.backupMetrics = newMetrics;
	}

	private synchronized void setClockMetrics(ClockVerificationResult newMetrics) {
		this.clockMetrics = newMetrics;
	}

	@Override
	public boolean processMetric(HealthMetric metric) {
		try {
			switch (metric.getType()) {
			case backup:
				BackupTaskHealthMetrics newBackupMetrics = new BackupTaskHealthMetrics(
						new JSONObject((String) metric.getPayload()));
				this.setBackupMetrics(newBackupMetrics);
				return true;
			case compaction:
				CompactionTaskMetrics newCompactionMetrics = new CompactionTaskMetrics(
						new JSONObject((String) metric.getPayload()));
				this.setCompactionMetrics(newCompactionMetrics);
				return true;
			case clock:
				ClockVerificationResult newClockMetrics = new ClockVerificationResult(
						new JSONObject((String) metric.getPayload()));
				this.setClockMetrics(newClockMetrics);
				return true;
			default:
				return false;
			}
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * A class implementing <code>Runnable</code> to be used with the Fixed
	 * Interval Service.
	 *
	 */
	private static class Monitor implements Runnable {

		private final MaintenanceActivityMXBeanImpl maintenanceBean;

		/**
		 * Constructor
		 *
		 * @param maintenanceBean
		 *            the Maintenance Activity MX Bean
		 */
		public Monitor(MaintenanceActivityMXBeanImpl maintenanceBean) {
			this.maintenanceBean = maintenanceBean;
		}

		@Override
		public void run() {
			// Delegates to the outer run(), so the periodic work and the state it updates live on
			// one object.
			maintenanceBean.run();
		}
	}

	public void run() {
		// createNewRunnable stores the controller, so calling run() before that call is an error.
		if (taskController == null) {
			throw new IllegalStateException();
		}
		try {
			// Lets the service abort or interrupt the task before any store reads; both outcomes
			// end the run silently in the catch below.
			taskController.checkpoint();

			// One view of the store, keyed by this node, is shared by the backup and compaction
			// lookups.
			IHealthMetricsKV healthMetricsKV = new HealthMetricsKV(nodeId, metricsStore);

			// latest Backup metrics
			JSONObject backupJson = DataSourceUtil.getLatestBackupMetrics(healthMetricsKV);
			// An empty object means no backup data was found, so the previous value is kept.
			if (!backupJson.isEmpty()) {
				this.setBackupMetrics(new BackupTaskHealthMetrics(backupJson));
			}

			// latest Compaction metrics
			Map<String, JSONObject> compactionMetricMap = CompactionUtils.getLatestCompactionMetrics(healthMetricsKV);
			// The compaction lookup returns a map keyed by node id; only this node's entry is
			// used, and a missing or empty entry keeps the previous value.
			JSONObject compactionJson = compactionMetricMap.get(nodeId);
			if (compactionJson != null && !compactionJson.isEmpty()) {
				this.setCompactionMetrics(new CompactionTaskMetrics(compactionJson));
			}

			// latest Clock metrics
			ClockVerificationResult newClockMetrics = null;
			try {
				// Any failure here, including a missing key that leaves kvp null, is swallowed
				// locally. A node without a clock entry therefore keeps its previous clock value
				// and produces no error log from the outer catch.
				KeyValuePair kvp = metricsStore.get(new ClockVerificationResultKey(nodeId).toString());
				newClockMetrics = new ClockVerificationResult(kvp.value);
			} catch (Exception e) {
				// do nothing
			}
			if (newClockMetrics != null) {
				this.setClockMetrics(newClockMetrics);
			}

		} catch (TaskAbortedException | InterruptedException e) {
			return;
		} catch (Throwable th) {
			// Other failures are logged and end the run. Updates applied earlier in this run
			// remain, so the three cached values can come from different runs.
			log.error(th);
		}
	}

	/*
	 * Implementation for FixedIntervalService class
	 */
	@Override
	protected Runnable createNewRunnable(ITaskController taskController) {
		// The controller is kept on the outer object because run() reads it; each call replaces
		// the previous controller.
		this.taskController = taskController;
		return new Monitor(this);
	}

}
