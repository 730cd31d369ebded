/*
 * Reads and rewrites the maintenance configuration and run state held in a config key-value store,
 * and reports maintenance outcomes as health metrics. The writers follow one read-modify-write
 * pattern. Each reads the entry under MaintenanceConfig.KEY and parses it, or builds a new
 * instance from the default config's bytes when the key is absent. It then changes the config and
 * either sets it with the version it read or adds it when nothing was read. reviewStateAtStartup
 * combines getState, getLatestMetric and getConfig to report an interrupted run or a missed
 * schedule window through a metrics dispatcher. The JSON getConfig overload merges a config into a
 * state object for display.
 */
package com.ibm.team.jis.lqe.pgs.maintenance;

import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceConfig;
import com.ibm.team.integration.lqe.lib.pgs.maintenance.MaintenanceMetric;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.service.SchedulerUtils;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class MaintenanceUtils {

	public static final Log logger = LogFactory.getLog(MaintenanceUtils.class);

	/**
	 * Returns the shared DEFAULT_CONFIG instance, not a copy, when the key is missing. A stored
	 * value that fails to parse is rethrown as an IOException with the JSON error as its cause.
	 */
	public static IMaintenanceConfig getConfig(final IKeyValueStore<ConfigStoreId> store) throws IOException {
		if (store == null) {
			throw new IllegalArgumentException("store can not be null");
		}
		KeyValuePair kvp = null;
		try {
			kvp = store.get(MaintenanceConfig.KEY);
		} catch (KeyNotFoundException e) { } // ignore
		try {
			if (kvp == null) {
				return MaintenanceConfig.DEFAULT_CONFIG;
			}
			return new MaintenanceConfig(kvp.value);
		} catch (JSONException e) {
			throw new IOException("An internal error occured while deserializing metadata.", e);
		}
	}

	public static void addIndex(final IKeyValueStore<ConfigStoreId> store, final Set<String> properties)
			throws IOException, KeyNotFoundException, VersionMismatchException, JSONException, KeyAlreadyExistsException {
		if (store == null) {
			throw new IllegalArgumentException("store can not be null");
		}
		KeyValuePair kvp = null;
		// ver stays 0 when the key was missing, and that value later selects add instead of a
		// versioned set.
		long ver = 0;
		MaintenanceConfig config;
		try {
			kvp = store.get(MaintenanceConfig.KEY);
			ver = kvp.version;
			config = new MaintenanceConfig(kvp.value);
		} catch (KeyNotFoundException e) {
			// Parsing the default's bytes gives a fresh instance, so addIndex below changes this
			// copy rather than the shared DEFAULT_CONFIG.
			config = new MaintenanceConfig(MaintenanceConfig.DEFAULT_CONFIG.toBytes());
		}
		config.addIndex(properties);
		if (ver > 0) {
			store.set(MaintenanceConfig.KEY, config.toBytes(), ver);
		} else {
			store.add(MaintenanceConfig.KEY, config.toBytes());
		}
	}

	/**
	 * Unlike addIndex, this method has no fallback: if no config was ever stored, the
	 * KeyNotFoundException from get propagates to the caller.
	 */
	public static void markAsCreated(final IKeyValueStore<ConfigStoreId> store, final Set<Set<String>> created)
			throws IOException, KeyNotFoundException, VersionMismatchException, JSONException {
		if (store == null) {
			throw new IllegalArgumentException("store can not be null");
		}
		KeyValuePair kvp = null;
		kvp = store.get(MaintenanceConfig.KEY);
		MaintenanceConfig config = new MaintenanceConfig(kvp.value);
		config.markAsCreated(created);
		// The write passes the version that was just read, so it is tied to the entry this method
		// parsed.
		store.set(MaintenanceConfig.KEY, config.toBytes(), kvp.version);
	}

	/**
	 * This method also requires an existing entry, and it writes back with the version it read, in
	 * the same way as markAsCreated.
	 */
	public static void markRunNowProcessed(final IKeyValueStore<ConfigStoreId> store)
			throws IOException, KeyNotFoundException, VersionMismatchException, JSONException {
		if (store == null) {
			throw new IllegalArgumentException("store can not be null");
		}
		KeyValuePair kvp = null;
		kvp = store.get(MaintenanceConfig.KEY);
		MaintenanceConfig config = new MaintenanceConfig(kvp.value);
		config.markRunNowProcessed();
		store.set(MaintenanceConfig.KEY, config.toBytes(), kvp.version);
	}

	/**
	 * Can create the config entry: a run-now request made before any schedule exists is stored on
	 * top of a copy of the defaults.
	 */
	public static void markRunNowRequested(final IKeyValueStore<ConfigStoreId> store)
			throws IOException, VersionMismatchException, JSONException, KeyNotFoundException, KeyAlreadyExistsException {
		if (store == null) {
			throw new IllegalArgumentException("store can not be null");
		}
		KeyValuePair kvp = null;
		long ver = 0;
		MaintenanceConfig config;
		try {
			kvp = store.get(MaintenanceConfig.KEY);
			ver = kvp.version;
			config = new MaintenanceConfig(kvp.value);
		} catch (KeyNotFoundException e) {
			config = new MaintenanceConfig(MaintenanceConfig.DEFAULT_CONFIG.toBytes());
		}
		config.markRunNowRequested();
		if (ver > 0) {
			store.set(MaintenanceConfig.KEY, config.toBytes(), ver);
		} else {
			store.add(MaintenanceConfig.KEY, config.toBytes());
		}
	}

	/**
	 * Turns the schedule off and replaces the whole index set with the given indexes, not merging
	 * them with the stored ones.
	 */
	public static void disableSchedule(final IKeyValueStore<ConfigStoreId> store, final Set<Set<String>> indexes)
			throws IOException, VersionMismatchException, JSONException, KeyNotFoundException, KeyAlreadyExistsException {
		if (store == null) {
			throw new IllegalArgumentException("store can not be null");
		}
		MaintenanceConfig config;
		long ver = 0;
		try {
			final KeyValuePair kvp = store.get(MaintenanceConfig.KEY);
			config = new MaintenanceConfig(kvp.value);
			ver = kvp.version;
		} catch (KeyNotFoundException e) {
			config = new MaintenanceConfig(MaintenanceConfig.DEFAULT_CONFIG.toBytes());
		}
		config.disable();
		config.setIndexes(indexes);
		if (ver > 0) {
			store.set(MaintenanceConfig.KEY, config.toBytes(), ver);
		} else {
			store.add(MaintenanceConfig.KEY, config.toBytes());		
		}
	}

	/**
	 * A missing state key yields MaintenanceMetric.DEFAULT_STATE, so callers never receive null
	 * from this method.
	 */
	public static MaintenanceMetric getState(final IKeyValueStore<ConfigStoreId> lqeConfigStore) throws IOException {
		if (lqeConfigStore == null) {
			throw new IllegalArgumentException("store can not be null");
		}
		KeyValuePair kvp = null;
		try {
			kvp = lqeConfigStore.get(MaintenanceMetric.STATE_KEY);
		} catch (KeyNotFoundException e) { } // ignore
		if (kvp == null) {
			return MaintenanceMetric.DEFAULT_STATE;
		}
		return new MaintenanceMetric(kvp.value);
	}

	/**
	 * Requests at most one pgsMaintenance metric with no filter parameters. The first value in the
	 * returned map is taken as a serialized string and parsed from its UTF-8 bytes. Returns null
	 * when the map is empty.
	 */
	public static final MaintenanceMetric getLatestMetric(final IHealthMetricsKV metricskv) {
		final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		final LinkedHashMap<String, Object> backupMetrics = metricskv.getMetrics(HealthMetricType.pgsMaintenance, params, 1);
		if (backupMetrics.isEmpty()) {
			return null;
		}
		final String serialized = (String) backupMetrics.values().iterator().next();
		try {
			return new MaintenanceMetric(serialized.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logger.error("", e);
			return null;
		}
	}

	public static void reviewStateAtStartup(final IKeyValueStore<ConfigStoreId> lqeStore, 
			final IAsynchronousDispatcher<HealthMetric> metrics, final IHealthMetricsKV metricskv) {
		if (lqeStore == null) {
			throw new IllegalArgumentException("lqeStore can not be null");
		}
		if (metrics == null) {
			throw new IllegalArgumentException("metrics can not be null");
		}
		if (metricskv == null) {
			throw new IllegalArgumentException("metricskv can not be null");
		}
		try {
			MaintenanceMetric metric = getState(lqeStore);
			// A stored state with a start time but no positive end time means a run began and
			// never finished, for example startTime 1000 with endTime 0.
			if (metric.getStartTime() > 0 && metric.getEndTime() <= 0) {
				final String mes = Messages.getServerString("MaintenanceUtils.interruped");
				logger.warn(mes);
				metric.setError(mes);
				metric.setStatus("failed");
				final HealthMetric m = new HealthMetric(HealthMetricType.pgsMaintenance, metric.toString(false), Long.valueOf(System.currentTimeMillis()));
				metrics.push(m);
				// The stale state is deleted once a failed metric has been pushed, so a later
				// startup will not report the same interruption. The return skips the
				// missed-window check.
				lqeStore.forceDelete(MaintenanceMetric.STATE_KEY);
				return;
			}
			final MaintenanceMetric last = getLatestMetric(metricskv);
			if (last != null) {
				final long lastRun = last.getStartTime();
				if (lastRun > 0) {
					final IMaintenanceConfig config = MaintenanceUtils.getConfig(lqeStore);
					// Example: if the last recorded run started at 1000 and computeNextRun gives
					// 5000, a clock reading of 6000 reports a missed window, while 4000 reports
					// nothing. A result of -1 never counts as missed.
					final long nextRun = SchedulerUtils.computeNextRun(lastRun, config);
					if (nextRun != -1 && nextRun < System.currentTimeMillis()) {
						// a maintenance run was scheduled but we did not see it run, report missed window
						final DateFormat df = DateFormat.getDateTimeInstance();
						final String mes = MessageFormat.format(Messages.getServerString("MaintenanceUtils.missed"), df.format(nextRun));
						logger.warn(mes);
						// A new, empty metric carries the warning, so the missed window is
						// reported without copying any data from the last run.
						MaintenanceMetric newMetric = new MaintenanceMetric();
						newMetric.setError(mes);
						newMetric.setStatus("warnings");
						final HealthMetric m = new HealthMetric(HealthMetricType.pgsMaintenance, newMetric.toString(false), Long.valueOf(System.currentTimeMillis()));
						metrics.push(m);
						return;
					}
				}
			}
		} catch (IOException e) {
			logger.warn(Messages.getServerString("BackupUtils.io"), e);
		}
	}

	public static JSONObject getConfig(final IMaintenanceConfig config, final MaintenanceMetric state)
			throws JSONException {
		// When a state is given, that state object itself is changed and returned with the config
		// fields added; otherwise a new object is used.
		final JSONObject json = (state == null) ? new JSONObject() : state;
		json.put("enabled", Boolean.valueOf(config.isEnabled()));
		final JSONArray indexes = new JSONArray();
		for (final Set<String> index : config.getPropertiesToCreateIndexes()) {	
			// Each index, which is a set of property names, becomes a nested JSON array inside
			// "indexes".
			indexes.add(new JSONArray(index));
		}
		json.put("indexes", indexes);
		json.put("requested", Boolean.valueOf(config.runNowRequested()));

		json.put("hour", Integer.valueOf(config.getHour()));
		json.put("minute", Integer.valueOf(config.getMinute()));
		json.put("isSunday", Boolean.valueOf(config.isSunday()));
		json.put("isMonday", Boolean.valueOf(config.isMonday()));
		json.put("isTuesday", Boolean.valueOf(config.isTuesday()));
		json.put("isWednesday", Boolean.valueOf(config.isWednesday()));
		json.put("isThursday", Boolean.valueOf(config.isThursday()));
		json.put("isFriday", Boolean.valueOf(config.isFriday()));
		json.put("isSaturday", Boolean.valueOf(config.isSaturday()));
		return json;
	}

	/**
	 * Replaces the stored schedule and index sets with the arguments.
	 */
	public static void setSchedule(final IKeyValueStore<ConfigStoreId> store, final boolean enabled,
			final int hour, final int minute, final boolean sunday, final boolean monday, final boolean tuesday,
			final boolean wednesday, final boolean thursday, final boolean friday, final boolean saturday,
			final Set<Set<String>> indexes)
					throws KeyValueStoreException, KeyAlreadyExistsException, JSONException, KeyNotFoundException, VersionMismatchException {
		if (store == null) {
			throw new IllegalArgumentException("store can not be null");
		}
		MaintenanceConfig config;
		long ver = 0;
		try {
			final KeyValuePair kvp = store.get(MaintenanceConfig.KEY);
			config = new MaintenanceConfig(kvp.value);
			ver = kvp.version;
		} catch (KeyNotFoundException e) {
			config = MaintenanceConfig.DEFAULT_CONFIG;
		}
		final MaintenanceConfig newConfig = new MaintenanceConfig(enabled, hour, minute, sunday, monday, tuesday,
				wednesday, thursday, friday, saturday, indexes, config.runNowRequested());
		if (ver > 0) {
			store.set(MaintenanceConfig.KEY, newConfig.toBytes(), ver);
		} else {
			store.add(MaintenanceConfig.KEY, newConfig.toBytes());		
		}
	}

}
