/*
 * Seeds and supervises the history metric configuration held in the config key-value store.
 * createOOTBHistoricalMetricArtifacts writes the default metric jobs and then four execution
 * configs (default, date, dimension, shapes) with add-if-absent calls, so stored values are never
 * overwritten. checkDateJobStatus reads the stored date execution config and, if its schedule is
 * disabled, forces it back to the one built by createDateExecutionConfig. It then asks the
 * scheduler to run the date execution at once when either the TDB or the PGS metric history lacks
 * a success or shows a missed slot. getLastTimeRun and getNewestDateResourceTimestamp read the
 * newest metric entry and return -1 when it gives no usable value.
 */
package com.ibm.team.jis.lqe.history;

import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.history.IHistoryMetricConfig;
import com.ibm.team.integration.lqe.lib.history.IHistoryMetricExecutionConfig;
import com.ibm.team.integration.lqe.lib.history.IHistoryMetricExecutionScheduler;
import com.ibm.team.integration.lqe.lib.history.MetricVocab;
import com.ibm.team.integration.lqe.lib.history.schedule.DailySchedule;
import com.ibm.team.integration.lqe.lib.history.schedule.ISchedule;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricConfig;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricConfigKey;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricExecutionConfig;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricExecutionConfigKey;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.history.jobs.MetricConfigFactory;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.LinkedHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

@SuppressWarnings("nls")
public class HistoryJobUtils {

	/**
	 * Execution config ids. Each one becomes a HistoryMetricExecutionConfigKey in the config
	 * store. DATE_EXECUTION_ID is also the executionId searched in the metrics and the id passed
	 * to scheduleNow.
	 */
	public static final String DATE_EXECUTION_ID = "date_execution";
	public static final String ENUM_JOBS_EXECUTION_ID = "dimension_execution";
	public static final String RESOURCE_TYPE_ENUM_DETAILS_ID = "ResourceTypeEnumDetails";
	public static final String SHAPES_JOBS_EXECUTION_ID = "shapes_execution";
	public static final String RESOURCE_SHAPE_ENUM_DETAILS_ID = "ResourceShapeEnumDetails";
	private static final Log logger = LogFactory
			.getLog(HistoryJobUtils.class);
	public static final String EXTRA_RESOURCE_TYPE_ENUM_DETAILS_ID = "ExtraResourceShapeEnumDetails";

	/**
	 * Returns the endTime of the first metric entry that getMetrics returns (count 1) for the
	 * given filters, but only if that entry's status is "success". For example,
	 * {"status":"success","endTime":1000} gives 1000. A status of "failed", a value that is not a
	 * String, unparsable JSON or a missing endTime all give -1.
	 */
	public static long getLastTimeRun(IHealthMetricsKV metricsKV,
			HealthMetricType metricType, final String jobId, final String gc,
			final String executionId) {

		// Null arguments are replaced by "%". LinkedHashMap keeps the parameters in insertion
		// order: jobId, gc, executionId.
		LinkedHashMap<String, String> historyMetricParams = new LinkedHashMap<String, String>();
		historyMetricParams.put("jobId",
				jobId == null ? "%" : jobId);
		historyMetricParams.put("gc",
				gc == null ? "%" : gc);
		historyMetricParams.put("executionId",
				executionId == null ? "%" : executionId);

		// gather latest metrics
		LinkedHashMap<String, Object> historyMetrics = null;
		historyMetrics = metricsKV.getMetrics(metricType, historyMetricParams,
				1);
		long lastRun = -1;
		if (historyMetrics.size() > 0) {
			Object obj = historyMetrics.values().iterator().next();
			if (obj instanceof String) {
				JSONObject metricJson = null;
				try {
					metricJson = new JSONObject((String) obj);
					String status = metricJson.getString("status");
					if ("success".equals(status)) {
						lastRun = metricJson.getLong("endTime");
					}
				} catch (JSONException e) {
					// Do nothing -- default to -1;
				}
			}
		}
		return lastRun;
	}
	
	/**
	 * Works like getLastTimeRun, but it is fixed to jobId "Date" with "%" for the other filters,
	 * and it returns MetricVocab.parse of the entry's dateString instead of endTime. The catch is
	 * for Exception rather than JSONException, so a parse failure inside MetricVocab also yields
	 * -1.
	 */
	public static long getNewestDateResourceTimestamp(IHealthMetricsKV metricsKV,
			final HealthMetricType metricType) {

		// get the latest Date Resource's time stamp
		final LinkedHashMap<String, String> dateMetricParams = new LinkedHashMap<String, String>();
		dateMetricParams.put("jobId", "Date");
		dateMetricParams.put("gc", "%");
		dateMetricParams.put("executionId",
				"%");

		LinkedHashMap<String, Object> dateMetrics = null;
		dateMetrics = metricsKV.getMetrics(metricType, dateMetricParams, 1);
		long lastRun = -1;
		// Unlike getLastTimeRun, a null result map is tolerated here and yields -1.
		if (dateMetrics != null && !dateMetrics.isEmpty()) {
			Object obj = dateMetrics.values().iterator().next();
			if (obj instanceof String) {
				try {
					final JSONObject metricJson = new JSONObject((String) obj);
					String status = metricJson.getString("status");
					if ("success".equals(status)) {
						final String dateString = metricJson
								.optString("dateString");
						if (dateString != null) {
							lastRun = MetricVocab.parse(dateString);
						}
					}
				} catch (Exception e) {
					// Do nothing -- default to -1;
				}

			}
		}
		return lastRun;
	}

	/**
	 * Decides whether the date execution must run now. If its config is missing or unreadable,
	 * dateConfig stays null and nothing is scheduled.
	 */
	public static void checkDateJobStatus(
			final IKeyValueStore<ConfigStoreId> lqeConfigStore,
			final IHistoryMetricExecutionScheduler jobScheduler,
			IHealthMetricsKV metricsKV) {

		IHistoryMetricExecutionConfig dateConfig = null;

		try {
			KeyValuePair kvp = lqeConfigStore
					.get((new HistoryMetricExecutionConfigKey(
							DATE_EXECUTION_ID)).toString());
			dateConfig = new HistoryMetricExecutionConfig(kvp.value);
		} catch (KeyNotFoundException e) {
			logger.debug("Date execution config not found; metrics have not been configured on this system.");
		} catch (KeyValueStoreException e) {
			logger.debug(
					"An error has occurred while fetching the date execution config.",
					e);
		} catch (JSONException e) {
			logger.debug(
					"An error has occurred while fetching the date execution config.",
					e);
		}

		if (dateConfig != null) {
			ISchedule schedule = dateConfig.getSchedule();
			// A null schedule is not upgraded. Only a present but disabled schedule is overwritten
			// with forceSet and then re-read, so that schedule reflects what the store now holds.
			if (schedule != null && !schedule.enabled()) {
				// fix to upgrade an config to enabled
				try {
					HistoryMetricExecutionConfig dateExecutionConfig = createDateExecutionConfig();
					updateExecutionConfig(lqeConfigStore, dateExecutionConfig);
					KeyValuePair kvp = lqeConfigStore
							.get((new HistoryMetricExecutionConfigKey(
									DATE_EXECUTION_ID)).toString());
					dateConfig = new HistoryMetricExecutionConfig(kvp.value);
					schedule = dateConfig.getSchedule();
				} catch (KeyNotFoundException e) {
					logger.debug("Date execution config not found; metrics have not been configured on this system.");
				} catch (KeyValueStoreException e) {
					logger.debug(
							"An error has occurred while updating the date execution config.",
							e);
				} catch (JSONException e) {
					logger.debug(
							"An error has occurred while updating the date execution config.",
							e);
				}
			}

			boolean runNow = false;
			long tdbLastRun = getLastTimeRun(metricsKV, HealthMetricType.history,
					null, null, DATE_EXECUTION_ID); //TDB
			logger.trace(MessageFormat.format(
					"Last successful TDB date job ran at {0}", tdbLastRun));
			// The else branch runs both when no success is recorded and when the schedule is null,
			// so a stored config without a schedule always triggers an immediate run. Example: the
			// last success ended at T and schedule.nextTime(T) returns the following slot; if that
			// slot is already in the past, a run was missed. If nextTime returns -1, no run is
			// forced.
			if (tdbLastRun != -1 && schedule != null) {
				long nextTime = schedule.nextTime(tdbLastRun);
				logger.trace(MessageFormat.format(
						"Date job is next scheduled to run at {0}", nextTime));
				if (nextTime != -1 && nextTime < System.currentTimeMillis()) {
					// if the earliest possible next run time since the last
					// successful run is not in the future, we missed a run.
					logger.trace("Date job missed a scheduled execution");
					runNow = true;
				}
			} else {
				// did not find a history of previous success, run date job now
				runNow = true;
				logger.trace("Could not find a previous success status for the TDB Date job.");
			}

			// The PGS history is checked independently of the TDB history. runNow is only ever set
			// to true, so one scheduleNow call covers a need found in either store.
			long pgsLastRun = getLastTimeRun(metricsKV, HealthMetricType.pgsHistory,
					null, null, DATE_EXECUTION_ID); //PGS
			logger.trace(MessageFormat.format(
					"Last successful PGS date job ran at {0}", pgsLastRun));
			if (pgsLastRun != -1 && schedule != null) {
				long nextTime = schedule.nextTime(pgsLastRun);
				logger.trace(MessageFormat.format(
						"Date job is next scheduled to run at {0}", nextTime));
				if (nextTime != -1 && nextTime < System.currentTimeMillis()) {
					// if the earliest possible next run time since the last
					// successful run is not in the future, we missed a run.
					logger.trace("Date job missed a scheduled execution");
					runNow = true;
				}
			} else {
				// did not find a history of previous success, run date job now
				runNow = true;
				logger.trace("Could not find a previous success status for the PGS Date job.");
			}

			if (runNow) {
				jobScheduler.scheduleNow(DATE_EXECUTION_ID);
			}

		}
	}

	/**
	 * Jobs are written before the execution configs that list their ids. Every write uses add and
	 * ignores keys that already exist, so repeated calls leave stored values unchanged. The
	 * dimension and shapes configs are built with a null schedule.
	 */
	public static void createOOTBHistoricalMetricArtifacts(
			final IKeyValueStore<ConfigStoreId> lqeConfigStore)
			throws JSONException, IOException {

		HistoryMetricExecutionConfig dateExecutionConfig = createDateExecutionConfig();

		final String name = DataPartitionConfigKey.HISTORY_KEY.getName();
		final String query = DataPartitionConfigKey.DEFAULT_KEY.getName();
		final String shapesQuery = DataPartitionConfigKey.SHAPE_KEY.getName();

		HistoryMetricExecutionConfig dimensionExecutionConfig = new HistoryMetricExecutionConfig(
				ENUM_JOBS_EXECUTION_ID, null, query, name, null,
				Messages.getServerString("SetupHistoryServlet.enumConfigName")); //$NON-NLS-1$

		dimensionExecutionConfig.getEnabledJobIds().add(
				RESOURCE_SHAPE_ENUM_DETAILS_ID);
		dimensionExecutionConfig.getEnabledJobIds().add(
				RESOURCE_TYPE_ENUM_DETAILS_ID);

		dimensionExecutionConfig.getGlobalConfigurations().add(
				"http://jazz.net/ns/lqe/metrics/gensym/no-configuration");

		HistoryMetricExecutionConfig shapesExecutionConfig = new HistoryMetricExecutionConfig(
				SHAPES_JOBS_EXECUTION_ID, null, shapesQuery, name, null,
				Messages.getServerString("SetupHistoryServlet.enumConfigName")); //$NON-NLS-1$

		shapesExecutionConfig.getEnabledJobIds().add(
				EXTRA_RESOURCE_TYPE_ENUM_DETAILS_ID);
		shapesExecutionConfig.getGlobalConfigurations().add(
				"http://jazz.net/ns/lqe/metrics/gensym/no-configuration");

		// Built with the same arguments as the date schedule except false as the first one.
		DailySchedule disabledMidnightSchedule = new DailySchedule(false, 0, 0,
				EnumSet.allOf(DailySchedule.WeekDay.class));

		HistoryMetricExecutionConfig defaultExecutionConfig;
		try {
			// The default execution id is the UTF-8 URL-encoded no-configuration URI, so, for
			// example, ':' becomes %3A and '/' becomes %2F in its key.
			defaultExecutionConfig = new HistoryMetricExecutionConfig(
					URLEncoder.encode("http://jazz.net/ns/lqe/metrics/gensym/no-configuration",
							"UTF-8"), disabledMidnightSchedule, query, name,
					null, Messages
							.getServerString("SetupHistoryServlet.defaultConfigName")); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset that every Java platform must support, so this branch is not
			// expected to run.
			throw new IllegalStateException(); // very unlikely, we should always
												// have UTF-8
		}
		defaultExecutionConfig.getGlobalConfigurations().add(
				"http://jazz.net/ns/lqe/metrics/gensym/no-configuration");

		// The Date job is handled by the date execution config instead. HistoryStats and non-query
		// jobs are still stored but are not enabled in any execution config built here.
		for (HistoryMetricConfig job : MetricConfigFactory
				.getDefaultMetricConfigs()) {
			createJob(lqeConfigStore, job);
			// Only metric queries other than Date and HistoryStats go to the default job set
			if (!"Date".equals(job.getId())
					&& !"HistoryStats".equals(job
							.getId())
					&& job.getType() == IHistoryMetricConfig.MetricConfigType.METRIC_QUERY) {
				defaultExecutionConfig.getEnabledJobIds().add(job.getId());
			}
		}
		
		createExecutionConfig(lqeConfigStore, defaultExecutionConfig);
		createExecutionConfig(lqeConfigStore, dateExecutionConfig);
		createExecutionConfig(lqeConfigStore, dimensionExecutionConfig);
		createExecutionConfig(lqeConfigStore, shapesExecutionConfig);

	}

	/**
	 * Builds the date execution config with an enabled DailySchedule (0, 0, every WeekDay) that
	 * runs only the "Date" job. It is used both for the first setup and for the disabled-schedule
	 * repair in checkDateJobStatus.
	 */
	private static HistoryMetricExecutionConfig createDateExecutionConfig() {
		final String name = DataPartitionConfigKey.HISTORY_KEY.getName();
		final String query = DataPartitionConfigKey.DEFAULT_KEY.getName();

		DailySchedule enabledMidnightSchedule = new DailySchedule(true, 0, 0,
				EnumSet.allOf(DailySchedule.WeekDay.class));

		HistoryMetricExecutionConfig dateExecutionConfig = new HistoryMetricExecutionConfig(
				DATE_EXECUTION_ID, enabledMidnightSchedule, query, name, null,
				Messages.getServerString("SetupHistoryServlet.dateConfigName")); //$NON-NLS-1$

		dateExecutionConfig.getEnabledJobIds().add(
				"Date");

		dateExecutionConfig.getGlobalConfigurations().add(
				"http://jazz.net/ns/lqe/metrics/gensym/no-configuration");
		return dateExecutionConfig;
	}

	/**
	 * Stores a config only when its key is absent; KeyAlreadyExistsException keeps the existing
	 * value. Despite the parameter name, this is used for all four execution configs.
	 */
	private static void createExecutionConfig(
			IKeyValueStore<ConfigStoreId> lqeConfigStore,
			HistoryMetricExecutionConfig dateExecutionConfig)
			throws KeyValueStoreException, JSONException {
		try {
			final String key = (new HistoryMetricExecutionConfigKey(
					dateExecutionConfig.getId())).toString();
			lqeConfigStore.add(key.toString(), dateExecutionConfig.toBytes());
		} catch (KeyAlreadyExistsException e) {
			// expected
		}
	}

	/**
	 * Overwrites the key with forceSet. Any KeyValueStoreException is swallowed, so a failed write
	 * shows up only when the caller re-reads the key and still finds the old config.
	 */
	private static void updateExecutionConfig(
			IKeyValueStore<ConfigStoreId> lqeConfigStore,
			HistoryMetricExecutionConfig executionConfig)
			throws KeyValueStoreException, JSONException {
		try {
			final String key = (new HistoryMetricExecutionConfigKey(
					executionConfig.getId())).toString();
			lqeConfigStore.forceSet(key.toString(),
					executionConfig.toBytes());
		} catch (KeyValueStoreException e) {
		}
	}

	/**
	 * Same add-if-absent pattern as createExecutionConfig, keyed by HistoryMetricConfigKey on the
	 * job id.
	 */
	private static void createJob(
			IKeyValueStore<ConfigStoreId> lqeConfigStore, HistoryMetricConfig job)
			throws KeyValueStoreException, JSONException {
		try {
			final String key = (new HistoryMetricConfigKey(job.getId()))
					.toString();
			lqeConfigStore.add(key.toString(), job.toBytes());
		} catch (KeyAlreadyExistsException e) {
			// expected
		}
	}

}
