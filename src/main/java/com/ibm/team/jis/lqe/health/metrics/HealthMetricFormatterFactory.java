/*
 * Maps a stored health-metric key to the formatter that renders its JSON payload.
 * StorageKeyFactory extracts the type name from the key, and that name is turned into a
 * HealthMetricType. The five-argument getFormatter then reads the datasource, datasource_label and
 * nodeId parameters from the key and picks a formatter class by type. It passes the constructor's
 * appName to the indexing-task formatters. The shorter overloads all end in that method, filling
 * in a null timezone offset, a null root URL or the JVM default locale. isEnabled uses the same
 * key-to-type parsing and checks the result against a fixed set of types.
 */
package com.ibm.team.jis.lqe.health.metrics;

import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.IHealthMetricFormatter;
import com.ibm.team.integration.lqe.lib.health.IHealthMetricFormatterFactory;
import com.ibm.team.integration.lqe.lib.indexer.metrics.ChangeLogTaskHealthMetricsFormatter;
import com.ibm.team.integration.lqe.lib.indexer.metrics.DeletionTaskHealthMetricsFormatter;
import com.ibm.team.integration.lqe.lib.indexer.metrics.InitialIndexHealthMetricsFormatter;
import com.ibm.team.integration.lqe.lib.indexer.metrics.ReIndexHealthMetricsFormatter;
import com.ibm.team.integration.lqe.lib.indexer.metrics.RetryTaskHealthMetricsFormatter;
import com.ibm.team.integration.lqe.lib.indexer.metrics.ValidationHealthMetricsFormatter;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.jis.lqe.backup.BackupTaskHealthMetricsFormatter;
import com.ibm.team.jis.lqe.backup.RestoreTaskHealthMetricsFormatter;
import com.ibm.team.jis.lqe.compaction.CompactionTaskHealthMetricsFormatter;
import com.ibm.team.jis.lqe.dataset.tdb.DiagnosticHealthMetricFormatter;
import com.ibm.team.jis.lqe.health.load.DiskHealthMetricFormatter;
import com.ibm.team.jis.lqe.health.load.LoadHealthMetricFormatter;
import com.ibm.team.jis.lqe.health.load.QueryLoadHealthMetricFormatter;
import com.ibm.team.jis.lqe.health.load.RogueHealthMetricFormatter;
import com.ibm.team.jis.lqe.health.ntp.ClockHealthMetricFormatter;
import com.ibm.team.jis.lqe.permissions.AccessContextMetricsFormatter;
import com.ibm.team.jis.lqe.pgs.maintenance.PgsMaintenanceHealthMetricsFormatter;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.wink.json4j.JSONObject;

public final class HealthMetricFormatterFactory implements IHealthMetricFormatterFactory {
	
	private final String appName;
	
	public HealthMetricFormatterFactory(String appName) {
		// appName is passed to several formatter constructors, so a null value is refused when the
		// factory is built.
		if (appName == null)
			throw new IllegalArgumentException("appName can not be null");
		this.appName = appName;
	}
	
	//Metric types reported as enabled by isEnabled
	protected static final Set<HealthMetricType> ENABLED_METRICS = new HashSet<HealthMetricType>();
	static{
		// retrytask and compaction have branches in getFormatter but are not added here, so
		// isEnabled reports them as false even though a formatter exists for them.
		ENABLED_METRICS.add(HealthMetricType.changelog);
		ENABLED_METRICS.add(HealthMetricType.initialindex);
		ENABLED_METRICS.add(HealthMetricType.reindex);
		ENABLED_METRICS.add(HealthMetricType.remove);
		ENABLED_METRICS.add(HealthMetricType.clean);
		ENABLED_METRICS.add(HealthMetricType.backup);
		ENABLED_METRICS.add(HealthMetricType.restore);
		ENABLED_METRICS.add(HealthMetricType.diagnostic);
		ENABLED_METRICS.add(HealthMetricType.loadEvt);
		ENABLED_METRICS.add(HealthMetricType.queryEvt);
		ENABLED_METRICS.add(HealthMetricType.diskEvt);
		ENABLED_METRICS.add(HealthMetricType.rogueEvt);
		ENABLED_METRICS.add(HealthMetricType.clockEvt);
		ENABLED_METRICS.add(HealthMetricType.pgsMaintenance);
		ENABLED_METRICS.add(HealthMetricType.validation);
		ENABLED_METRICS.add(HealthMetricType.accessContextEvt);
	}

	@Override
	public IHealthMetricFormatter getFormatter(String key, JSONObject metricJson,
			Locale locale, Integer timezoneOffset, String lqeUrl) {
		if (key == null || key.isEmpty())
			throw new IllegalArgumentException("key can not be null or empty");
		if (metricJson == null)
			throw new IllegalArgumentException("metricJson can not be null");
		HealthMetricType type;
		try {
			// Enum.valueOf throws IllegalArgumentException for a name that matches no constant;
			// the catch below turns that into a null result instead of an error.
			type = HealthMetricType.valueOf(StorageKeyFactory.getTypeFromKey(key));
			if (type == null) return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
		// Only one trailing slash is stripped, for example "/lqe/" becomes "/lqe" and "/lqe//"
		// becomes "/lqe/"; a null URL stays null and is passed on as null.
		final String rootUrl = lqeUrl != null && lqeUrl.endsWith("/")? lqeUrl.substring(0, lqeUrl.length()-1) : lqeUrl; //remove trailing slash
		final String dataSourceURI = StorageKeyFactory.getParamFromKey(key, "datasource");
		final String nodeId = StorageKeyFactory.getParamFromKey(key, "nodeId");
		// A missing datasource or datasource_label becomes an empty string, but a missing nodeId
		// is passed to the formatters as null.
		String dataSource = dataSourceURI == null ? "" : dataSourceURI;
		String dataSourceLabel = StorageKeyFactory.getParamFromKey(key, "datasource_label");
		dataSourceLabel = dataSourceLabel == null ? "" : dataSourceLabel;
		// Only the indexing-task formatters receive the data source, label, root URL, node and app
		// name. remove and clean share DeletionTaskHealthMetricsFormatter and differ only in the
		// boolean flag, false for remove and true for clean. The other formatters get the JSON and
		// locale. Clock also gets the timezone offset, query gets the root URL, and access-context
		// gets the type itself.
		if (type.equals(HealthMetricType.changelog))
			return new ChangeLogTaskHealthMetricsFormatter(dataSource, dataSourceLabel, metricJson, rootUrl, true, locale, timezoneOffset, nodeId, appName);
		else if (type.equals(HealthMetricType.initialindex))
			return new InitialIndexHealthMetricsFormatter(dataSource, dataSourceLabel, metricJson, rootUrl, locale, timezoneOffset, nodeId, null, appName);
		else if (type.equals(HealthMetricType.reindex))
			return new ReIndexHealthMetricsFormatter(dataSource, dataSourceLabel, metricJson, rootUrl, locale, timezoneOffset, nodeId, null, false, appName);
		else if (type.equals(HealthMetricType.validation))
			return new ValidationHealthMetricsFormatter(dataSource, dataSourceLabel, metricJson, rootUrl, locale, timezoneOffset, nodeId, null, false, appName);
		else if (type.equals(HealthMetricType.remove))
			return new DeletionTaskHealthMetricsFormatter(dataSource, dataSourceLabel, metricJson, rootUrl, locale, timezoneOffset, nodeId, false, appName);
		else if (type.equals(HealthMetricType.clean))
			return new DeletionTaskHealthMetricsFormatter(dataSource, dataSourceLabel, metricJson, rootUrl, locale, timezoneOffset, nodeId, true, appName);
		else if (type.equals(HealthMetricType.retrytask))
			return new RetryTaskHealthMetricsFormatter(dataSource, dataSourceLabel, metricJson, rootUrl, locale, timezoneOffset, nodeId, appName);
		else if (type.equals(HealthMetricType.backup))
			return new BackupTaskHealthMetricsFormatter(metricJson, locale);
		else if (type.equals(HealthMetricType.compaction))
			return new CompactionTaskHealthMetricsFormatter(metricJson, locale);
		else if (type.equals(HealthMetricType.restore))
			return new RestoreTaskHealthMetricsFormatter(metricJson, locale);
		else if (type.equals(HealthMetricType.diagnostic))
			return new DiagnosticHealthMetricFormatter(metricJson, locale);
		else if (type.equals(HealthMetricType.loadEvt))
			return new LoadHealthMetricFormatter(metricJson, locale);
		else if (type.equals(HealthMetricType.diskEvt))
			return new DiskHealthMetricFormatter(metricJson, locale);
		else if (type.equals(HealthMetricType.rogueEvt))
			return new RogueHealthMetricFormatter(metricJson, locale);
		else if (type.equals(HealthMetricType.clockEvt))
			return new ClockHealthMetricFormatter(metricJson, locale, timezoneOffset);
		else if (type.equals(HealthMetricType.pgsMaintenance))
			return new PgsMaintenanceHealthMetricsFormatter(metricJson, locale);
		else if (type.equals(HealthMetricType.accessContextEvt))
			return new AccessContextMetricsFormatter(type, metricJson, locale);
		else if (type.equals(HealthMetricType.queryEvt)){
			return new QueryLoadHealthMetricFormatter(metricJson, rootUrl, locale);
		}
		// Valid types without a branch, such as memusage and datasetstats, fall through to null,
		// just as unknown types do.
		return null;
	}

	@Override
	public IHealthMetricFormatter getFormatter(String key, JSONObject metricJson, Locale locale, Integer timezoneOffset){
		return getFormatter(key, metricJson, locale, timezoneOffset, null);
	}

	@Override
	public IHealthMetricFormatter getFormatter(String key, JSONObject metricJson, Locale locale){
		return getFormatter(key, metricJson, locale, null);
	}

	@Override
	public IHealthMetricFormatter getFormatter(String key, JSONObject metricJson, String rootUrl){
		// When a caller supplies only a root URL, the JVM default locale is used and the timezone
		// offset is left null.
		Locale locale = Locale.getDefault();
		return getFormatter(key, metricJson, locale, null, rootUrl);
	}

	@Override
	public IHealthMetricFormatter getFormatter(String key, JSONObject metricJson){
		Locale locale = Locale.getDefault();
		return getFormatter(key, metricJson, locale, null);
	}

	@Override
	public String getFormatterName(String key) {
		if (key == null || key.isEmpty())
			throw new IllegalArgumentException("key can not be null or empty");
		// The raw type segment is returned without checking that it names a HealthMetricType.
		return StorageKeyFactory.getTypeFromKey(key);
	}

	@Override
	public boolean isEnabled(String key) {
		try {
			// A null or empty key makes getFormatterName throw IllegalArgumentException, and an
			// unknown type name makes valueOf throw the same exception; both are caught, so either
			// case returns false.
			return ENABLED_METRICS.contains(HealthMetricType.valueOf(getFormatterName(key)));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

}
