/*
 * Turns a serialized access-context health metric into a localized plain-text title and details
 * message. The constructor rebuilds an AccessContextMetrics from the JSON, picks the title from
 * the stored status, then builds the details text, which embeds that title. Data sources are
 * sorted into two groups: those whose ACL synchronization failed, and those with only failed
 * contexts. HTML output is not supported.
 */
package com.ibm.team.jis.lqe.permissions;

import com.ibm.team.integration.lqe.lib.health.AbstractHealthMetricFormatter;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.wink.json4j.JSONObject;

/**
 * A formatter for {@code AccessContextMetrics}.
 */
public class AccessContextMetricsFormatter extends AbstractHealthMetricFormatter {
	private final String titleAsText;
	private final String detailsAsText;

	/**
	 * Create a formatter for an {@code AccessContextMetrics}.
	 *
	 * @param type
	 *            The metric type.
	 * @param metricJson
	 *            The metric.
	 * @param acceptedLocale
	 *            The locale to use for rendered strings.
	 */
	public AccessContextMetricsFormatter(HealthMetricType type, JSONObject metricJson, Locale acceptedLocale) {
		// The superclass keeps the locale that getLocale returns to every message lookup below.
		super(type, metricJson, acceptedLocale);

		AccessContextMetrics metrics = new AccessContextMetrics(metricJson);

		// The title must be set before the details are built, because createDetailsAsText puts
		// titleAsText in its bracketed header; in the other order the header would read "[null]".
		titleAsText = createTitleAsText(metricJson);
		detailsAsText = createDetailsAsText(metrics);
	}

	private String createTitleAsText(JSONObject metricJSON) {
		// Only the exact value "failed" gives the error title, so "success", "unknown" or a
		// missing status all get the success title.
		String status = metricJSON.optString(getStatusKeyName());

		if ("failed".equals(status)) {
			return Messages.getClientString(
					"AccessContextMetricsFormatter.title.error", //$NON-NLS-1$
					getLocale());
		} else {
			return Messages.getClientString(
					"AccessContextMetricsFormatter.title.success", //$NON-NLS-1$
					getLocale());
		}
	}

	private String createDetailsAsText(AccessContextMetrics metrics) {
		StringBuffer sb = new StringBuffer();

		sb.append(MessageFormat.format("[{0}]\r\n\r\n", titleAsText));

		Locale locale = getLocale();

		// A null locale falls back to the JVM default number format. Warning counts are shown in
		// that locale's style, for example 1234 as "1,234" in a US locale.
		NumberFormat nf =
				(locale != null) ? NumberFormat.getInstance(locale) :
								   NumberFormat.getInstance();

		List<String> failedDataSources = new ArrayList<>();
		// Keyed by label, so two data sources with the same label collapse to the last one seen.
		// HashMap order means warning lines have no fixed order.
		Map<String,Integer> warningDataSources = new HashMap<>();
		for (AccessContextMetrics.DataSourceAccessMetrics dataSource : metrics.getDataSourceStatuses().values()) {
			// ACL failure takes precedence: a source with aclFailed true and 3 failed contexts is
			// listed only under the failed heading, never as a warning.
			if (dataSource.getAclFailed()) {
				failedDataSources.add(dataSource.getLabel());
			} else if (dataSource.getFailedContextCount() > 0) {
				warningDataSources.put(dataSource.getLabel(), dataSource.getFailedContextCount());
			}
		}

		// The plain success text is written only when no data source has an ACL failure or a
		// positive failed-context count; otherwise the headings, the see-details text and the
		// troubleshooting text follow.
		if (failedDataSources.isEmpty() && warningDataSources.isEmpty()) {
			sb.append(Messages.getClientString(
					"AccessContextMetricsFormatter.success", //$NON-NLS-1$
					locale));
		} else {
			if (!failedDataSources.isEmpty()) {
				sb.append(Messages.getClientString(
						"AccessContextMetricsFormatter.failedHeading", //$NON-NLS-1$
						locale));

				sb.append("\r\n"); //$NON-NLS-1$

				for (String label : failedDataSources) {
					sb.append(label);
					sb.append("\r\n"); //$NON-NLS-1$
				}

				// Adds a blank line between the failed block and the warning block.
				sb.append("\r\n"); //$NON-NLS-1$
			}

			if (!warningDataSources.isEmpty()) {
				sb.append(Messages.getClientString(
						"AccessContextMetricsFormatter.warningHeading", //$NON-NLS-1$
						locale));

				sb.append("\r\n"); //$NON-NLS-1$

				for (Map.Entry<String, Integer> entry : warningDataSources.entrySet()) {
					appendWarningDataSourceEntry(sb, entry.getKey(), entry.getValue(), nf);
				}
			}

			sb.append("\r\n"); //$NON-NLS-1$
			sb.append(Messages.getClientString(
					"AccessContextMetricsFormatter.seeDetails", //$NON-NLS-1$
					locale));

			sb.append("\r\n\r\n"); //$NON-NLS-1$
			sb.append(Messages.getClientString(
					"AccessContextMetricsFormatter.troubleshoot", //$NON-NLS-1$
					locale));
		}

		return sb.toString();
	}

	private void appendWarningDataSourceEntry(StringBuffer sb, String label, int failedContexts, NumberFormat nf) {
		sb.append(label);
		sb.append(": "); //$NON-NLS-1$

		// Chooses the singular or plural message. A count of 0 never gets here, because only
		// counts above 0 are stored as warnings.
		if (failedContexts == 1) {
			sb.append(
					MessageFormat.format(
							Messages.getClientString(
									"AccessContextMetricsFormatter.warningCount.single", //$NON-NLS-1$
									getLocale()),
							nf.format(failedContexts)));
		} else {
			sb.append(
					MessageFormat.format(
							Messages.getClientString(
									"AccessContextMetricsFormatter.warningCount", //$NON-NLS-1$
									getLocale()),
							nf.format(failedContexts)));
		}

		sb.append("\r\n"); //$NON-NLS-1$
	}

	@Override
	public String metricTypeAsText() {
		return Messages.getClientString(
				"feed.category.type.term.label.accessContext", //$NON-NLS-1$
				getLocale());
	}

	@Override
	public String titleAsText() {
		return titleAsText;
	}

	@Override
	public String detailsAsText() {
		return detailsAsText;
	}

	@Override
	public String detailsAsHtml() {
		// There is no HTML rendering, so callers must use detailsAsText.
		throw new UnsupportedOperationException(
				"An HTML template for this metric is not defined"); //$NON-NLS-1$
	}

	@Override
	protected String getStatusKeyName() {
		// Points the base class at the same "status" key that AccessContextMetrics writes.
		return AccessContextMetrics.STATUS;
	}
}
