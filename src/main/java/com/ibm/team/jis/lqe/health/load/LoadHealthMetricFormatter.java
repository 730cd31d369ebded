/*
 * Turns the JSON of a load-health metric into localized notification strings. Each text method
 * pulls values by the LoadHealthMetric key constants, builds message keys from a prefix plus the
 * stored level string, and fills a localized template with MessageFormat. Percent readings pass
 * through displayValue and per-resource levels through displayLoad before becoming template
 * arguments. A missing or mistyped key ends as IllegalStateException.
 */
package com.ibm.team.jis.lqe.health.load;

import com.ibm.team.integration.lqe.lib.health.AbstractHealthMetricFormatter;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.load.LoadLevel;
import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Locale;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class LoadHealthMetricFormatter extends AbstractHealthMetricFormatter {

	/**
	 * Tags the formatter as the loadEvt type and passes the JSON and locale to the base class;
	 * getMetricJson and getLocale read them back here.
	 */
	public LoadHealthMetricFormatter(JSONObject metricJson, Locale locale) {
		super(HealthMetricType.loadEvt, metricJson, locale);
	}

	@Override
	public String metricTypeAsText() {
		return Messages.getClientString("feed.category.type.term.label.load", getLocale()); //$NON-NLS-1$
	}

	@Override
	public String titleAsText() {
		try {
			JSONObject metricJson = getMetricJson();
			// The stored load string, e.g. "HIGH", is appended to form the key
			// notification.title.load.HIGH; getString throws if the key is missing.
			String loadVal = metricJson.getString(LoadHealthMetric.LOAD);
			return Messages.getClientString("notification.title.load." + loadVal, getLocale()); //$NON-NLS-1$
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Names the key that LoadHealthMetric fills with failed, warnings, success or unknown.
	 */
	@Override
	protected String getStatusKeyName() {
		return LoadHealthMetric.STATUS;
	}

	private Object displayValue(double val) {
		if (val < 0)
			// a negative value means the measurement is not available
			return Messages.getClientString("monitoring.unknown", getLocale()); //$NON-NLS-1$
		// The quoted '%' is a literal suffix, so the value is not scaled by 100: 42.5 prints as
		// 42.50%, and 0.5 prints as .50% because # drops a zero integer digit.
		DecimalFormat df = new DecimalFormat("#.00'%'"); //$NON-NLS-1$
		return df.format(val);
	}

	/**
	 * Builds the key from the prefix plus the level, e.g. notification.detail.load.cpu.MEDIUM, and
	 * fills argument 0 with the threshold for that level: hi for HIGH, lo for any other level.
	 * With lo 70 and hi 90, MEDIUM shows 70 and HIGH shows 90.
	 */
	private Object displayLoad(String message, String level, int lo, int hi) {
		String str = Messages.getClientString(message + level, getLocale());
		if (level.equals(LoadLevel.HIGH.name())) {
			return MessageFormat.format(str, hi);
		}
		return MessageFormat.format(str, lo);
	}

	@Override
	public String detailsAsText() {
		JSONObject metricJson = getMetricJson();
		try {
			String loadVal = metricJson.getString(LoadHealthMetric.LOAD);
			// Argument positions must match the placeholders in notification.body.load.v2: 0 is
			// the overall level text, 1 the gc value, 2 the memory level, then value and level for
			// cpu, phy and sys, and 9 the end time formatted as local ISO 8601.
			Object[] args = new Object[] { Messages.getClientString("notification.detail.load." + loadVal, getLocale()), //$NON-NLS-1$
					displayValue(metricJson.getDouble(LoadHealthMetric.GC)),
					displayLoad("notification.detail.load.mem.", metricJson.getString(LoadHealthMetric.MEMLOAD), //$NON-NLS-1$
							metricJson.getInt(LoadHealthMetric.MEMLO),
							metricJson.getInt(LoadHealthMetric.MEMHI)),
					displayValue(metricJson.getDouble(LoadHealthMetric.CPU)),
					displayLoad("notification.detail.load.cpu.", metricJson.getString(LoadHealthMetric.CPULOAD), //$NON-NLS-1$
							metricJson.getInt(LoadHealthMetric.CPULO),
							metricJson.getInt(LoadHealthMetric.CPUHI)),
					displayValue(metricJson.getDouble(LoadHealthMetric.PHY)),
					displayLoad("notification.detail.load.phy.", metricJson.getString(LoadHealthMetric.PHYLOAD), //$NON-NLS-1$
							metricJson.getInt(LoadHealthMetric.PHYLO),
							metricJson.getInt(LoadHealthMetric.PHYHI)),
					displayValue(metricJson.getDouble(LoadHealthMetric.SYS)),
					displayLoad("notification.detail.load.sys.", metricJson.getString(LoadHealthMetric.SYSLOAD), //$NON-NLS-1$
							metricJson.getInt(LoadHealthMetric.SYSLO),
							metricJson.getInt(LoadHealthMetric.SYSHI)),
					DateUtil.formatLocalTimeISO8601(metricJson.getLong(LoadHealthMetric.END_TIME)), };
			return MessageFormat.format(Messages.getClientString("notification.body.load.v2", getLocale()), args); //$NON-NLS-1$
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String detailsAsHtml() {
		JSONObject metricJson = getMetricJson();
		try {
			String loadVal = metricJson.getString(LoadHealthMetric.LOAD);
			// Same arguments in the same order as detailsAsText, except position 9 is the raw
			// stored end time rather than a formatted date; positions must match
			// notification.body.html.load.
			Object[] args = new Object[] { Messages.getClientString("notification.detail.load." + loadVal, getLocale()), //$NON-NLS-1$
					displayValue(metricJson.getDouble(LoadHealthMetric.GC)),
					displayLoad("notification.detail.load.mem.", metricJson.getString(LoadHealthMetric.MEMLOAD), //$NON-NLS-1$
							metricJson.getInt(LoadHealthMetric.MEMLO),
							metricJson.getInt(LoadHealthMetric.MEMHI)),
					displayValue(metricJson.getDouble(LoadHealthMetric.CPU)),
					displayLoad("notification.detail.load.cpu.", metricJson.getString(LoadHealthMetric.CPULOAD), //$NON-NLS-1$
							metricJson.getInt(LoadHealthMetric.CPULO),
							metricJson.getInt(LoadHealthMetric.CPUHI)),
					displayValue(metricJson.getDouble(LoadHealthMetric.PHY)),
					displayLoad("notification.detail.load.phy.", metricJson.getString(LoadHealthMetric.PHYLOAD), //$NON-NLS-1$
							metricJson.getInt(LoadHealthMetric.PHYLO),
							metricJson.getInt(LoadHealthMetric.PHYHI)),
					displayValue(metricJson.getDouble(LoadHealthMetric.SYS)),
					displayLoad("notification.detail.load.sys.", metricJson.getString(LoadHealthMetric.SYSLOAD), //$NON-NLS-1$
							metricJson.getInt(LoadHealthMetric.SYSLO),
							metricJson.getInt(LoadHealthMetric.SYSHI)),
					metricJson.get(LoadHealthMetric.END_TIME) };
			return MessageFormat.format(Messages.getClientString("notification.body.html.load", getLocale()), args); //$NON-NLS-1$
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
