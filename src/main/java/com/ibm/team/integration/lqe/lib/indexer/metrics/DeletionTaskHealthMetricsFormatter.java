/*
 * Turns a stored remove or cleanup metric into localized titles and detail texts for health
 * reporting. The constructor parses the metric JSON into DeletionTaskHealthMetrics and picks
 * failed, in-progress or success from its status. It then fills the inherited FormattedContent
 * with a title, a status headline, plain-text and HTML details, and short status lines with and
 * without a link. Message keys are built from a clean or remove prefix, and every duration shown
 * comes from getDurationMessage.
 */
package com.ibm.team.integration.lqe.lib.indexer.metrics;

import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.util.HealthMetricsUtil;
import com.ibm.team.integration.lqe.lib.httpclient.util.UriUtil;
import com.ibm.team.integration.lqe.lib.indexer.nls.Messages;
import com.ibm.team.integration.lqe.lib.utils.DateUtil;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.wink.json4j.JSONObject;

public final class DeletionTaskHealthMetricsFormatter extends AbstractDataSourceHealthMetricFormatter {

	private static final Log logger = LogFactory.getLog(DeletionTaskHealthMetricsFormatter.class);
	private static final String EMPTY = ""; //$NON-NLS-1$
	private final boolean isCleanup;

	public DeletionTaskHealthMetricsFormatter(String dataSource, String dataSourceLabel, JSONObject metricJson, String rootUrl, Locale locale, Integer timezoneOffset, String nodeId, boolean isCleanup, String appName) {
		// isCleanup selects the metric type passed to the base class, and below it also selects
		// the message key prefix and the type label.
		super(isCleanup ? HealthMetricType.clean : HealthMetricType.remove, dataSource, dataSourceLabel, metricJson, rootUrl, locale, timezoneOffset, nodeId, appName);

		this.isCleanup = isCleanup;

		if (logger.isDebugEnabled()) {
			logger.debug("metrics=" + metricJson); //$NON-NLS-1$
		}
		content = new FormattedContent();

		DeletionTaskHealthMetrics deletion = new DeletionTaskHealthMetrics(metricJson);

		boolean statusFailed = false;
		boolean statusInProgress = false;
		boolean statusSuccess = false;

		// Only the exact strings failed and INPROGRESS are singled out; any other value, including
		// a missing status, is treated as success.
		if ("failed".equals(deletion.getStatus())) { //$NON-NLS-1$
			statusFailed = true;
		} else if ("INPROGRESS".equals(deletion.getStatus())) { //$NON-NLS-1$
			statusInProgress = true;
		} else {
			statusSuccess = true;
		}

		// For example, a failed cleanup reads the key metrics.formatter.datasource.clean.failed
		// and fills in the data source label.
		String partialNlsKey = isCleanup ? "clean" : "remove"; //$NON-NLS-1$ //$NON-NLS-2$

		if (statusFailed) {
			content.titleAsText = MessageFormat.format(
					Messages.getClientString(String.format("metrics.formatter.datasource.%s.failed", partialNlsKey), locale),  //$NON-NLS-1$
					getDataSourceLabel());
			content.titleAsTextForStatus = Messages.getClientString(String.format("metrics.formatter.datasource.%s.failed.html.status", partialNlsKey), locale);
			content.detailsAsHtml = getDetailsAsHtml(deletion, content.titleAsText);
			content.detailsAsText = getDetailsAsText(deletion, content.titleAsText);
			// Only the failed case builds a separate linked variant; the in-progress and success
			// cases put the same text in both status fields.
			content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusFailed(deletion, false);
			content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusFailed(deletion, true);
		} else if (statusInProgress) {
			content.titleAsText = MessageFormat.format(
					Messages.getClientString(String.format("metrics.formatter.datasource.%s.inprogress", partialNlsKey), locale),  //$NON-NLS-1$
					getDataSourceLabel());
			content.titleAsTextForStatus = Messages.getClientString(String.format("metrics.formatter.datasource.%s.inprogress.html.status", partialNlsKey), locale);
			content.detailsAsHtml = getDetailsAsHtml(deletion, content.titleAsText);
			content.detailsAsText = getDetailsAsText(deletion, content.titleAsText);
			content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusInProgress(deletion);
			content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusInProgress(deletion);
		} else if (statusSuccess) {
			content.titleAsText = MessageFormat.format(
					Messages.getClientString(String.format("metrics.formatter.datasource.%s.success", partialNlsKey), locale),  //$NON-NLS-1$
					getDataSourceLabel());
			content.titleAsTextForStatus = Messages.getClientString(String.format("metrics.formatter.datasource.%s.success.html.status", partialNlsKey), locale);
			content.detailsAsHtml = getDetailsAsHtml(deletion, content.titleAsText);
			content.detailsAsText = getDetailsAsText(deletion, content.titleAsText);
			content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusSuccess(deletion);
			content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusSuccess(deletion);
		}
	}

	/**
	 * The deleted count is shown here even when zero, formatted with the locale's grouping, so
	 * 1234 becomes 1,234 in a US English locale. The duration follows it, and each non-empty part
	 * ends in a space.
	 */
	private String getDetailsAsHtmlForStatusSuccess(DeletionTaskHealthMetrics deletion) {
		String durationMsg = getDurationMessage(deletion);
		String deletionMsg = EMPTY;

		Locale locale = getLocale();
		NumberFormat nf = locale != null ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();

		if (deletion != null) {
			deletionMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.removed.html.status", locale), nf.format(deletion.getDeletedCount())); //$NON-NLS-1$
		}

		if (deletionMsg.length() < 1) {
			durationMsg = EMPTY;
		}
		if (durationMsg.length() > 0) {
			durationMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.duration.html.status", locale), durationMsg); //$NON-NLS-1$
		}
		if (deletionMsg.length() > 0) {
			deletionMsg += " "; //$NON-NLS-1$
		}
		if (durationMsg.length() > 0) {
			durationMsg += " "; //$NON-NLS-1$
		}

		return deletionMsg + durationMsg;
	}

	/**
	 * Unlike the success case, the count appears only once something has been deleted; with a
	 * count of zero the duration is dropped too and the result is an empty string.
	 */
	private String getDetailsAsHtmlForStatusInProgress(DeletionTaskHealthMetrics deletion) {
		String deletionMsg = EMPTY;

		String durationMsg = getDurationMessage(deletion);

		Locale locale = getLocale();
		NumberFormat nf = locale != null ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();

		if (deletion != null && deletion.getDeletedCount() > 0) {
			deletionMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.removed.html.status", locale), nf.format(deletion.getDeletedCount())); //$NON-NLS-1$
		}

		if (deletionMsg.length() < 1) {
			durationMsg = EMPTY;
		}
		if (durationMsg.length() > 0) {
			durationMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.duration.html.status", locale), durationMsg); //$NON-NLS-1$
		}
		if (deletionMsg.length() > 0) {
			deletionMsg += " "; //$NON-NLS-1$
		}
		if (durationMsg.length() > 0) {
			durationMsg += " "; //$NON-NLS-1$
		}

		return deletionMsg + durationMsg;
	}

	/**
	 * Parts are joined in the order deleted count, last attempt time, duration, error message,
	 * required action, each followed by a space when non-empty. The action message is always
	 * included.
	 */
	private String getDetailsAsHtmlForStatusFailed(DeletionTaskHealthMetrics deletion, boolean createLinks) {
		Locale locale = getLocale();
		NumberFormat nf = locale != null ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();

		String deletionMsg = EMPTY;
		String lastAttemptedMsg = EMPTY;
		String durationMsg = getDurationMessage(deletion);
		String errorMsg = EMPTY;
		// the action required message is always included
		String actionMsg = Messages.getClientString("metrics.formatter.actionRequired.html.status", locale); //$NON-NLS-1$

		if (deletion != null) {

			// An end time of zero or less gives no last-attempt text; otherwise the end time is
			// rendered with the locale and the formatter's timezone offset.
			if (deletion.getEndTime() > 0) {
				lastAttemptedMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.lastAttemped.html.status", locale), DateUtil.getDisplayDateTime(deletion.getEndTime(), locale, timezoneOffset)); //$NON-NLS-1$
			}

			errorMsg = getErrorMessage(1L, locale);

			if (deletion.getDeletedCount() > 0) {
				deletionMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.removed.html.status", locale), nf.format(deletion.getDeletedCount())); //$NON-NLS-1$
			}
		}

		// Hide the duration if there is neither a removed message nor an error
		if (deletionMsg.length() < 1 && errorMsg.length() < 1) {
			durationMsg = EMPTY;
		}

		if (durationMsg.length() > 0) {
			durationMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.duration.html.status", locale), durationMsg); //$NON-NLS-1$
		}

		if (lastAttemptedMsg.length() > 0) {
			lastAttemptedMsg += " "; //$NON-NLS-1$
		}

		if (durationMsg.length() > 0) {
			durationMsg += " "; //$NON-NLS-1$
		}

		if (errorMsg.length() > 0) {
			errorMsg += " "; //$NON-NLS-1$
		}

		if (deletionMsg.length() > 0) {
			deletionMsg += " "; //$NON-NLS-1$
		}
		if (actionMsg.length() > 0) {
			actionMsg += " "; //$NON-NLS-1$
		}

		// When links are wanted and a root URL is known, the anchor opens before the error message
		// and closes after the action message. Both texts thus form one link to the data source
		// details page, with the data source URI-encoded as the url parameter.
		if (createLinks && getRootUrl() != null) {
			errorMsg = "<a class='important-link' href='" + getRootUrl() + "/web/admin/data-source-details?url=" + UriUtil.encode(getDataSource()) + "&nodeId=" + nodeId + "'>" +errorMsg; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			actionMsg += "</a>";//$NON-NLS-1$
		}

		return deletionMsg + lastAttemptedMsg + durationMsg + errorMsg + actionMsg;
	}

	
	/**
	 * The plain text holds the bracketed title and a blank line, then the deleted count and any
	 * error info added by the base class. A blank line follows, then the duration only when a
	 * start time was recorded; lines end in CRLF.
	 */
	private String getDetailsAsText(DeletionTaskHealthMetrics deletion, String title) {
		StringBuffer sb = new StringBuffer();

		sb.append(MessageFormat.format("[{0}]\r\n\r\n", title)); //$NON-NLS-1$
		
		Locale locale = getLocale();
		NumberFormat nf = locale != null ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();

		if (deletion != null) {
			sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.removed.text", locale), nf.format(deletion.getDeletedCount()))); //$NON-NLS-1$
			sb.append("\r\n"); //$NON-NLS-1$

			addErrorInfoAsText(sb, deletion.getErrorInfo());	
		}

		sb.append("\r\n"); //$NON-NLS-1$
		
		if (deletion != null && deletion.getStartTime() > 0) {
			String durationMsg = getDurationMessage(deletion);
			sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.duration.text", locale), durationMsg)); //$NON-NLS-1$
		}
		return sb.toString();
	}
	
	/**
	 * Mirrors getDetailsAsText in HTML, using <br> for line breaks; the title, which includes the
	 * data source label, is HTML-escaped, while the localized message templates are inserted as
	 * they are.
	 */
	private String getDetailsAsHtml(DeletionTaskHealthMetrics deletion, String title) {
		StringBuffer sb = new StringBuffer();
		
		sb.append(MessageFormat.format("<div class=\"title\">{0}</div>", StringEscapeUtils.escapeHtml4(title))); //$NON-NLS-1$

		Locale locale = getLocale();
		NumberFormat nf = locale != null ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();

		if (deletion != null) {
			sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.removed.html", locale), nf.format(deletion.getDeletedCount()))); //$NON-NLS-1$
			sb.append("<br>"); //$NON-NLS-1$

			addErrorInfoAsHtml(sb, deletion.getErrorInfo());	
		}

		sb.append("<br>"); //$NON-NLS-1$
		
		if (deletion != null && deletion.getStartTime() > 0) {
			String durationMsg = getDurationMessage(deletion);
			sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.duration.html", locale), durationMsg)); //$NON-NLS-1$
		}
		return sb.toString();
	}

	/**
	 * Passes the elapsed milliseconds to HealthMetricsUtil for localized display; with no positive
	 * start time the result is empty.
	 */
	private String getDurationMessage(DeletionTaskHealthMetrics deletion) {
		String msg = EMPTY;
		// if no metrics then OP has not run so just return basic message
		if (deletion != null && deletion.getStartTime() > 0) {
			// duration is end - start
			// if still running then duration is currenttime - start
			long endTime = deletion.getEndTime() > deletion.getStartTime() ? deletion.getEndTime() : System.currentTimeMillis();

			// For example, start 1000 and end 61000 give 60000 ms; an end of 0, or any end not
			// after the start, falls back to the current time, and a span of zero or less leaves
			// the message empty.
			long duration = endTime - deletion.getStartTime();
			if (duration > 0) {
				msg = HealthMetricsUtil.getDurationDisplay(duration, getLocale());
			}
		}
		return msg;
	}

	@Override
	public String metricTypeAsText() {
		// The type label follows the same clean or remove choice made in the constructor.
		if (isCleanup) {
			return Messages.getClientString("feed.category.type.term.label.clean", getLocale()); //$NON-NLS-1$
		}

		return Messages.getClientString("feed.category.type.term.label.remove", getLocale()); //$NON-NLS-1$
	}

	@Override
	protected String getStatusKeyName() {
		// Gives the JSON key, status, under which a deletion metric stores its state.
		return DeletionTaskHealthMetrics.STATUS;
	}
	
}
