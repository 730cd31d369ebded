/*
 * Turns a restore health metric, held as JSON with a status, start and end times and details, into
 * localized titles and message bodies for plain-text and HTML notifications. The base class is
 * built with the restore metric type and supplies the metric JSON, the locale and the status,
 * which it reads under the key from getStatusKeyName. The title depends only on the status. Each
 * body picks a message template by status and fills it by position with the title, a formatted
 * elapsed duration and either the two timestamps or the details.
 */
package com.ibm.team.jis.lqe.backup;

import com.ibm.team.integration.lqe.lib.health.AbstractHealthMetricFormatter;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.util.HealthMetricsUtil;
import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class RestoreTaskHealthMetricsFormatter extends AbstractHealthMetricFormatter {

	public RestoreTaskHealthMetricsFormatter(JSONObject metricJson, Locale locale) {
		super(HealthMetricType.restore, metricJson, locale);
	}

	@Override
	public String metricTypeAsText() {
		return Messages.getClientString("feed.category.type.term.label.restore", getLocale()); //$NON-NLS-1$ 
	}

	@Override
	public String titleAsText() {
		String status = getStatus();
		// Only "success" gets the success title. It comes from the server string table with no
		// locale passed; every other status uses the localized warnings title.
		if (status.equals("success")) { //$NON-NLS-1$
			return Messages.getServerString("notification.title.restore.success"); //$NON-NLS-1$
		}
		return Messages.getClientString("notification.title.restore.warnings", getLocale()); //$NON-NLS-1$ 
	}

	private String warnAsText() {
		JSONObject metricJson = getMetricJson();
		String elapsed = null;
		try {
			if (!metricJson.containsKey("startTime")) {
				elapsed = null;
			} else {
				// Elapsed is endTime minus startTime, passed to getDurationDisplay; for example,
				// start 1000 and end 4000 pass 3000. When startTime is absent, elapsed stays null
				// and the template gets null for that argument.
				elapsed = HealthMetricsUtil.getDurationDisplay(((Long)metricJson.get("endTime")) - ((Long)metricJson.get("startTime")), getLocale());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		// Order matters for MessageFormat: {0} title, {1} elapsed, {2} start, {3} end, {4}
		// details. opt gives null for any missing key.
		Object[] params = new Object[]{titleAsText(), elapsed, DateUtil.formatLocalTimeISO8601((Long)metricJson.opt("startTime")), DateUtil.formatLocalTimeISO8601((Long)metricJson.opt("endTime")), metricJson.opt("details")};
		return MessageFormat.format(Messages.getClientString("notification.body.restore.warnings.v2", getLocale()), params); //$NON-NLS-1$ 
	}

	private String warnAsHtml() {
		JSONObject metricJson = getMetricJson();
		String elapsed = null;
		try {
			if (!metricJson.containsKey("startTime")) {
				elapsed = null;
			} else {
				elapsed = HealthMetricsUtil.getDurationDisplay(metricJson.optLong("endTime") - metricJson.optLong("startTime"), getLocale());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		// The HTML warnings body carries only the title, the elapsed time and the details, with no
		// timestamps.
		Object[] params = new Object[]{titleAsText(), elapsed, metricJson.opt("details")};
		return MessageFormat.format(Messages.getClientString("notification.body.html.restore.warnings", getLocale()), params); //$NON-NLS-1$ 
	}

	@Override
	public String detailsAsText() {
		String status = getStatus();
		// A restore that finished with warnings gets the warnings body, which tells them. Any
		// other status uses the plain restore body.
		if (status.equals("warnings")) { //$NON-NLS-1$
			return warnAsText();
		}
		JSONObject metricJson = getMetricJson();
		String elapsed = null;
		try {
			if (!metricJson.containsKey("startTime")) {
				elapsed = null;
			} else {
				elapsed = HealthMetricsUtil.getDurationDisplay(metricJson.optLong("endTime") - metricJson.optLong("startTime"), getLocale()); //$NON-NLS-1$
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}		
		// The plain body has four arguments, {0} to {3}, and no details.
		Object[] params = new Object[]{titleAsText(), elapsed, DateUtil.formatLocalTimeISO8601((Long)metricJson.opt("startTime")), DateUtil.formatLocalTimeISO8601((Long)metricJson.opt("endTime"))};
		return MessageFormat.format(Messages.getClientString("notification.body.restore.v2", getLocale()), params); 
	}

	@Override
	public String detailsAsHtml() {
		String status = getStatus();
		// Only "failed" goes to warnAsHtml. Other statuses fill the same HTML template with the
		// same three arguments below.
		if (status.equals("failed")) { //$NON-NLS-1$
			return warnAsHtml();
		}
		JSONObject metricJson = getMetricJson();
		String elapsed = null;
		try {
			if (!metricJson.containsKey("startTime")) {
				elapsed = null;
			} else {
				elapsed = HealthMetricsUtil.getDurationDisplay(metricJson.optLong("endTime") - metricJson.optLong("startTime"), getLocale()); //$NON-NLS-1$
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Object[] params = new Object[]{titleAsText(), elapsed, metricJson.opt("details")};
		return MessageFormat.format(Messages.getClientString("notification.body.html.restore.warnings", getLocale()), params); //$NON-NLS-1$ 
	}
	
	@Override
	protected String getStatusKeyName() {
		// The base class reads the metric's status under this JSON key, so titles and bodies
		// branch on the "status" field.
		return "status"; //$NON-NLS-1$
		
	} 
}
