/*
 * Turns a pgsMaintenance health metric JSON into localized notification titles and bodies, as HTML
 * or plain text. The status field picks the layout. "INPROGRESS" goes to running, which measures
 * elapsed time against the current clock, and any other status goes to completed, which uses
 * endTime minus startTime. Both layouts render the details array entry by entry, with each entry's
 * propNames indented one per line. Both fill a pattern from the client message bundle.
 */
package com.ibm.team.jis.lqe.pgs.maintenance;

import com.ibm.team.integration.lqe.lib.health.AbstractHealthMetricFormatter;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.util.HealthMetricsUtil;
import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class PgsMaintenanceHealthMetricsFormatter extends AbstractHealthMetricFormatter {

	public PgsMaintenanceHealthMetricsFormatter(final JSONObject metricJson, final Locale locale) {
		super(HealthMetricType.pgsMaintenance, metricJson, locale);
	}

	@Override
	protected String getStatusKeyName() {
		return "status";
	}

	@Override
	public String detailsAsHtml() {
		final String status = getStatus();
		// The match is case-sensitive, so only the exact upper-case value selects the running
		// layout.
		if (status.equals("INPROGRESS")) {
			return running(true);
		}
		return completed(true);
	}

	@Override
	public String detailsAsText() {
		final String status = getStatus();
		if (status.equals("INPROGRESS")) {
			return running(false);
		}
		return completed(false);
	}

	@Override
	public String metricTypeAsText() {
		return Messages.getClientString("feed.category.type.term.label.pgs-maintenance", getLocale());
	}

	@Override
	public String titleAsText() {
		final String status = getStatus();
		// Statuses are compared with exact strings, and any other value, including a different
		// case, gets the unknown title.
		if (status.equals("success")) {
			return Messages.getClientString("notification.title.pgs.success", getLocale());
		}
		if (status.equals("warnings")) {
			return Messages.getClientString("notification.title.pgs.warnings", getLocale());
		}
		if (status.equals("failed")) {
			return Messages.getClientString("notification.title.pgs.failed", getLocale());
		}
		if (status.equals("INPROGRESS")) {
			return Messages.getClientString("notification.title.pgs.inprogress", getLocale());
		}
		return Messages.getClientString("notification.title.pgs.unknown", getLocale());
	}

	private String completed(final boolean html) {
		final JSONObject metricJson = getMetricJson();
		String elapsedTime;
		final String key;
		try {
			// elapsedTime stays null when startTime is absent. Otherwise, for example, startTime
			// 1000 and endTime 61000 give a duration of 60000 ms.
			elapsedTime  = !metricJson.containsKey("startTime") ? null : HealthMetricsUtil.getDurationDisplay(
							metricJson.optLong("endTime") - metricJson.optLong("startTime"), getLocale());
			key = html ? "notification.body.html.pgs.complete" : "notification.body.pgs.complete.v2";
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		final String error = metricJson.optString("error", "");
		JSONArray details;
		try {
			// A missing or non-array details field is treated as empty, so the body still renders.
			details = metricJson.getJSONArray("details");
		} catch (JSONException e) {
			details = new JSONArray();
		}

		// Fills placeholders {0} to {5} with the title, duration, start, end, rendered details and
		// error. HTML passes the raw millisecond values, and text converts them with
		// DateUtil.formatLocalTimeISO8601.
		final Object[] params = new Object[] {
				titleAsText(),
				elapsedTime,
				html ? metricJson.opt("startTime") : DateUtil.formatLocalTimeISO8601((Long) metricJson.opt("startTime")),
				html ? metricJson.opt("endTime") : DateUtil.formatLocalTimeISO8601((Long) metricJson.opt("endTime")),
				details(details, html),
				error
		};
		return MessageFormat.format(Messages.getClientString(key, getLocale()), params);
	}

	private String details(final JSONArray array, final boolean html) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length(); i++) {
			try {
				// Entries that are not JSON objects are skipped, and the rendered entries are
				// appended with no separator between them.
				final JSONObject json = array.getJSONObject(i);
				sb.append(details(json, html));
			} catch (JSONException e) { } // ignore
		}
		return sb.toString();
	}

	private String details(final JSONObject details, final boolean html) {
		final String status = details.optString("status", "");
		final String message = details.optString("message", "");

		JSONArray props = new JSONArray();
		try {
			props = details.getJSONArray("propNames");
		} catch (JSONException e) { 
			// An entry without a propNames array contributes nothing, whatever its status.
			return "";
		}
		if (status.equals("success")) {
			final String key = html ? "notification.body.html.pgs.detail.success" : "notification.body.pgs.detail.success";
			return MessageFormat.format(Messages.getClientString(key, getLocale()), properties(props, html));
		}
		if (status.equals("warnings")) {
			final String key = html ? "notification.body.html.pgs.detail.warn" : "notification.body.pgs.detail.warn";
			return MessageFormat.format(Messages.getClientString(key, getLocale()), properties(props, html));
		}
		if (status.equals("failed")) {
			final String key = html ? "notification.body.html.pgs.detail.failed" : "notification.body.pgs.detail.failed";
			// Only the failed pattern also receives the entry's message. Entries with any status
			// outside these three render as empty text.
			return MessageFormat.format(Messages.getClientString(key, getLocale()), properties(props, html), message);
		}
		return "";
	}

	private String properties(final JSONArray props, final boolean html) {
		// For props ["a", "b"], text mode yields four spaces and a, a CRLF, then four spaces and
		// b. HTML uses four &nbsp; entities and <br> instead.
		final String delim = html ? "<br>" : "\r\n";
		final List<String> list = new ArrayList<String>(props.size());
		final String indent = html ? "&nbsp;&nbsp;&nbsp;&nbsp;" : "    ";
		for (int i = 0; i < props.size(); i++) {
			list.add(indent + props.optString(i, ""));
		}
		return StringUtils.join(list, delim);
	}

	private String running(final boolean html) {
		final JSONObject metricJson = getMetricJson();
		// No endTime exists yet for a run in progress, so elapsed time is measured up to the
		// current clock.
		final long endTime = System.currentTimeMillis();
		String elapsedTime;
		final String key;
		try {
			elapsedTime  = !metricJson.containsKey("startTime") ? null : HealthMetricsUtil.getDurationDisplay(
							endTime - metricJson.optLong("startTime"), getLocale());
			key = html ? "notification.body.html.pgs.running" : "notification.body.pgs.running.v2";
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		// The preparing flag chooses between the preparing and indexing phase labels, and an
		// absent flag gives indexing.
		final boolean preparing = metricJson.optBoolean("preparing", false);
		final String running = Messages.getClientString(
				preparing ? "notification.title.pgs.preparing" : "notification.title.pgs.indexing", getLocale());
		JSONArray details;
		try {
			details = metricJson.getJSONArray("details");
		} catch (JSONException e) {
			details = new JSONArray();
		}
		// The running pattern takes five arguments, with no end time or error, and the phase label
		// comes last.
		final Object[] params = new Object[] {
				titleAsText(),
				elapsedTime,
				html ? metricJson.opt("startTime") : DateUtil.formatLocalTimeISO8601((Long) metricJson.opt("startTime")),
				details(details, html),
				running
		};
		return MessageFormat.format(Messages.getClientString(key, getLocale()), params);
	}

}
