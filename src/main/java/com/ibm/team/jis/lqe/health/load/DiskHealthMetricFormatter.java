package com.ibm.team.jis.lqe.health.load;

import com.ibm.team.integration.lqe.lib.health.AbstractHealthMetricFormatter;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class DiskHealthMetricFormatter extends AbstractHealthMetricFormatter {

	/**
	 * Generates a new formatter with the specified metric.
	 *
	 * @param metricJson JSON event
	 * @param locale the locale for the notification
	 */
	public DiskHealthMetricFormatter(JSONObject metricJson, Locale locale) {
		super(HealthMetricType.diskEvt, metricJson, locale);
	}

	@Override
	public String metricTypeAsText() {
		return Messages.getClientString("feed.category.type.term.label.disk", getLocale()); //$NON-NLS-1$
	}

	@Override
	public String titleAsText() {
		try {
			JSONObject metricJson = getMetricJson();
			// diskLoad picks the message key suffix. A missing value raises JSONException, which
			// is rethrown unchecked.
			String load = metricJson.getString("diskLoad"); //$NON-NLS-1$
			return Messages.getClientString("notification.title.disk." + load, getLocale()); //$NON-NLS-1$
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected String getStatusKeyName() {
		return "status"; //$NON-NLS-1$
	}
	
	/**
	 * Generate a string that represents "Unknown" if the {@code jsonValue}
	 * is negative. Otherwise, format the value as a percentage with two decimals.
	 *
	 * @param jsonValue the percentage value
	 * @return the text to display
	 */
	private Object displayValue(double jsonValue) {
		// Negative inputs are the unavailable markers, so they show as unknown rather than as a
		// number.
		if (jsonValue < 0) {
			return Messages.getClientString("monitoring.unknown", getLocale()); //$NON-NLS-1$
		}
		// Always two decimals and no forced leading digit. For example, 75.5 gives "75.50%" and
		// 0.5 gives ".50%".
		return new DecimalFormat("#.00'%'").format(jsonValue); //$NON-NLS-1$
	}
	
	private Object displayValue(long jsonValue) {
		// Negative byte counts are unavailable markers, shown as unknown.
		if (jsonValue < 0) {
			return Messages.getClientString("monitoring.unknown", getLocale()); //$NON-NLS-1$
		}
		return FileUtils.byteCountToDisplaySize(jsonValue);
	}

	@Override
	public String detailsAsText() {
		
		JSONObject metricJson = getMetricJson();
		
		try {
			String load = metricJson.getString("diskLoad"); //$NON-NLS-1$

			// The order must match placeholders {0} to {7} in the notification.body.disk.v2
			// template.
			Object[] params = {
				Messages.getClientString("notification.title.disk." + load, getLocale()), //$NON-NLS-1$
				Messages.getClientString("notification.detail.disk." + load, getLocale()), //$NON-NLS-1$
				displayValue(metricJson.getDouble("disk")), //$NON-NLS-1$
				metricJson.getInt("diskLo"), //$NON-NLS-1$
				metricJson.getInt("diskHi"), //$NON-NLS-1$
				displayValue(metricJson.getLong("diskTotal")), //$NON-NLS-1$
				displayValue(metricJson.getLong("diskFree")), //$NON-NLS-1$
				DateUtil.formatLocalTimeISO8601(metricJson.getLong("endTime")) //$NON-NLS-1$
				};
			return MessageFormat.format(Messages.getClientString("notification.body.disk.v2", getLocale()), params); //$NON-NLS-1$
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String detailsAsHtml() {
		JSONObject metricJson = getMetricJson();
		
		try {
			String load = metricJson.getString("diskLoad"); //$NON-NLS-1$

			// The order must match the placeholders in notification.body.html.disk. The last
			// element is the unformatted endTime.
			Object[] params = {
				Messages.getClientString("notification.title.disk." + load, getLocale()), //$NON-NLS-1$
				Messages.getClientString("notification.detail.disk." + load, getLocale()), //$NON-NLS-1$
				displayValue(metricJson.getDouble("disk")), //$NON-NLS-1$
				metricJson.getInt("diskLo"), //$NON-NLS-1$
				metricJson.getInt("diskHi"), //$NON-NLS-1$
				displayValue(metricJson.getLong("diskTotal")), //$NON-NLS-1$
				displayValue(metricJson.getLong("diskFree")), //$NON-NLS-1$
				metricJson.get("endTime") //$NON-NLS-1$
			};
			return MessageFormat.format(Messages.getClientString("notification.body.html.disk", getLocale()), params); //$NON-NLS-1$
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
