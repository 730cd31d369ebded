/*
 * Turns a stored compaction metric JSON into localized notification text, both plain and HTML. The
 * status selects the title: success, warnings, or failed for anything else. A "failed" status
 * switches the detail methods to failure bodies, which add a reason message and, when present,
 * details. Elapsed time is end time minus start time, and it is null when the JSON has no
 * startTime.
 */
package com.ibm.team.jis.lqe.compaction;

import com.ibm.team.integration.lqe.lib.health.AbstractHealthMetricFormatter;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.util.HealthMetricsUtil;
import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Health metric formatter for compaction task
 * 
 */
public class CompactionTaskHealthMetricsFormatter extends AbstractHealthMetricFormatter {

	public CompactionTaskHealthMetricsFormatter(JSONObject metricJson, Locale locale) {
		super(HealthMetricType.compaction, metricJson, locale);
	}

	@Override
	public String metricTypeAsText() {
		return Messages.getClientString("feed.category.type.term.label.compaction", getLocale()); //$NON-NLS-1$
	}

	@Override
	public String titleAsText() {
		final String status = getStatus();
		// Any status other than "success" or "warnings", including an empty one, yields the failed
		// title.
		if(status.equals("success")) {
			return Messages.getClientString("notification.title.compaction.success", getLocale()); //$NON-NLS-1$ 
		} else if(status.equals("warnings")) {
			return Messages.getClientString("notification.title.compaction.warnings", getLocale()); //$NON-NLS-1$
		}
		return Messages.getClientString("notification.title.compaction.failed", getLocale()); //$NON-NLS-1$
	}
	
	private String getNodeName(String nodeId) {
		if(nodeId == null) return "";
		return nodeId;
	}
	
	private String failedAsText() {
		final JSONObject metricJson = getMetricJson();
		String elapsedTime;
		try {
			// Elapsed time is derived from the stored millisecond values: a start of 1000 and an
			// end of 61000 pass 60000 to getDurationDisplay.
			elapsedTime = !metricJson.containsKey("startTime") ? null :
				HealthMetricsUtil.getDurationDisplay(metricJson.optLong("endTime") - metricJson.optLong("startTime"), getLocale());
		} catch (JSONException e) {throw new IllegalStateException(e);}
		
		final String node = getNodeName(metricJson.optString("nodeId"));
		final String details = metricJson.optString("details");
		// The order of entries here must match placeholders {0} to {8} of the message. The reason
		// text is looked up from the server bundle under a key built from the stored reason, so
		// "TDB" gives "notification.detail.compaction.failed.TDB".
		final Object[] params = new Object[] {
			titleAsText(),
			elapsedTime,
			DateUtil.formatLocalTimeISO8601((Long)metricJson.opt("startTime")),
			DateUtil.formatLocalTimeISO8601((Long)metricJson.opt("endTime")),
			metricJson.opt("sizeOld"),
			metricJson.opt("sizeNew"),
			Messages.getServerString("notification.detail.compaction.failed." + metricJson.opt("reason")),
			node,
			details
		};
		// The ".detailed" variant is chosen only for non-empty details, so a failure written with
		// "" details uses the plain key.
		String expression = "notification.body.compaction.failed";
		if(details != null && !details.isEmpty())
			expression += ".detailed";
		return MessageFormat.format(Messages.getClientString(expression, getLocale()), params);
	}
	
	private String failedAsHtml() {
		final JSONObject metricJson = getMetricJson();
		String elapsedTime;
		try {
			elapsedTime = !metricJson.containsKey("startTime") ? null :
				HealthMetricsUtil.getDurationDisplay(metricJson.optLong("endTime") - metricJson.optLong("startTime"), getLocale());
		} catch (JSONException e) {throw new IllegalStateException(e);}
		
		final String node = getNodeName(metricJson.optString("nodeId"));
		final String details = (String) metricJson.opt("details");
		// The HTML variant omits the start and end timestamps, so its placeholders run {0} to {6}
		// in a different order from the text variant.
		final Object[] params = new Object[] {
			titleAsText(),
			elapsedTime,
			metricJson.opt("sizeOld"),
			metricJson.opt("sizeNew"),
			Messages.getServerString("notification.detail.compaction.failed." + metricJson.opt("reason")),
			node,
			details
		};
		String expression = "notification.body.html.compaction.failed";
		if(details != null && !details.isEmpty())
			expression += ".detailed";
		return MessageFormat.format(Messages.getClientString(expression, getLocale()), params);
	}

	@Override
	public String detailsAsText() {
		final String status = getStatus();
		// Only "failed" takes the failure body, so "success" and "warnings" share the normal body
		// and differ only in title.
		if(status.equals("failed")) {
			return failedAsText();
		}
		final JSONObject metricJson = getMetricJson();
		String elapsedTime;
		try {
			elapsedTime = !metricJson.containsKey("startTime") ? null :
				HealthMetricsUtil.getDurationDisplay(metricJson.optLong("endTime") - metricJson.optLong("startTime"), getLocale());
		} catch (JSONException e) {throw new IllegalStateException(e);}
		
		final String node = getNodeName(metricJson.optString("nodeId"));
		final Object[] params = new Object[] {
			titleAsText(),
			elapsedTime,
			DateUtil.formatLocalTimeISO8601((Long)metricJson.opt("startTime")),
			DateUtil.formatLocalTimeISO8601((Long)metricJson.opt("endTime")),
			metricJson.opt("sizeOld"),
			metricJson.opt("sizeNew"),
			node
		};
		return MessageFormat.format(Messages.getClientString("notification.body.compaction", getLocale()), params); //$NON-NLS-1$
	}

	@Override
	public String detailsAsHtml() {
		final String status = getStatus();
		if(status.equals("failed")) {
			return failedAsHtml();
		}
		final JSONObject metricJson = getMetricJson();
		
		String elapsedTime;
		try {
			elapsedTime = !metricJson.containsKey("startTime") ? null :
				HealthMetricsUtil.getDurationDisplay((Long)metricJson.get("endTime") - (Long)metricJson.get("startTime"), getLocale());
		} catch (JSONException e) {throw new IllegalStateException(e);}

		final String nodeId = getNodeName(metricJson.optString("nodeId"));
		final Object[] params = new Object[] {
			titleAsText(),
			elapsedTime,
			metricJson.opt("sizeOld"),
			metricJson.opt("sizeNew"),
			nodeId
		};
		return MessageFormat.format(Messages.getClientString("notification.body.html.compaction", getLocale()), params); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.health.AbstractHealthMetricFormatter#getStatusKeyName()
	 */
	@Override
	protected String getStatusKeyName() {
		// Points the base class at the same "status" key that CompactionTaskMetrics writes.
		return CompactionTaskMetrics.STATUS;
	}

}
