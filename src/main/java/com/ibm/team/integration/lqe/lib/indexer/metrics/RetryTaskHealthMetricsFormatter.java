/*
 * Turns one retry-task metric JSON into display text for a health view. The constructor wraps the
 * JSON in RetryTaskHealthMetrics and chooses one of three outcomes from the status string. It then
 * fills the inherited content with a localized title, full details as text and HTML, and a short
 * status summary. The summary builders join optional fragments (time of last run, processed count,
 * duration, average fetch time, skipped warning), each followed by a space, and drop the duration
 * when nothing was processed or skipped. Durations run from start to end time, or to the current
 * time when the end is earlier than the start.
 */
package com.ibm.team.integration.lqe.lib.indexer.metrics;

import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.util.HealthMetricsUtil;
import com.ibm.team.integration.lqe.lib.indexer.nls.Messages;
import com.ibm.team.integration.lqe.lib.utils.DateUtil;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.wink.json4j.JSONObject;

/**
 * Formats the health metrics for the retry task
 *
 */
public final class RetryTaskHealthMetricsFormatter extends AbstractDataSourceHealthMetricFormatter {
	private static final Log logger = LogFactory.getLog(RetryTaskHealthMetricsFormatter.class);
	/**
	 * The "no fragment" marker; builders include a piece only when its length is above zero.
	 */
	private static final String EMPTY = ""; //$NON-NLS-1$

	
	public RetryTaskHealthMetricsFormatter(String dataSource, String dataSourceLabel, JSONObject metricJson, String rootUrl, Locale locale, Integer timezoneOffset, String nodeId, String appName) {
		// Registers this formatter under HealthMetricType.retrytask with the base class, along
		// with the display context: locale, timezone offset, node and app.
		super(HealthMetricType.retrytask, dataSource, dataSourceLabel, metricJson, rootUrl, locale, timezoneOffset, nodeId, appName);
		if (logger.isDebugEnabled()) logger.debug("metrics=" + metricJson); //$NON-NLS-1$
		// The content object must exist before the branches below assign its fields.
		content = new FormattedContent();
		RetryTaskHealthMetrics retryMetrics = new RetryTaskHealthMetrics(metricJson);
		boolean statusFailed = false;
		boolean statusInProgress = false;
		boolean statusSuccess = false;
		
		// Matching is exact and case-sensitive: only "failed" and "INPROGRESS" are special. Any
		// other value, including a missing status, is shown as success.
		if ("failed".equals(retryMetrics.getStatus())) { //$NON-NLS-1$
			statusFailed = true;
		} else if ("INPROGRESS".equals(retryMetrics.getStatus())) { //$NON-NLS-1$
			statusInProgress = true;
		} else {
			statusSuccess = true;
		}
		
		// Each branch sets the same six fields, with a title that takes the data source label as
		// {0}. The "WithLinks" field is filled by a second call to the same builder, so it holds
		// the same text as the plain status field.
		if (statusFailed) {
			content.titleAsText = MessageFormat.format(Messages.getClientString("metrics.formatter.datasource.retrySkip.failed", locale), getDataSourceLabel()); //$NON-NLS-1$
			content.titleAsTextForStatus = Messages.getClientString("metrics.formatter.datasource.retrySkip.failed.html.status", locale); //$NON-NLS-1$
			// The title must be assigned first, because both detail builders embed it.
			content.detailsAsHtml = getDetailsAsHtml(retryMetrics, content.titleAsText);
			content.detailsAsText = getDetailsAsText(retryMetrics, content.titleAsText);
			content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusFailed(retryMetrics);
			content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusFailed(retryMetrics);
		} else if (statusInProgress){
			content.titleAsText = MessageFormat.format(Messages.getClientString("metrics.formatter.datasource.retrySkip.inprogress", locale), getDataSourceLabel()); //$NON-NLS-1$
			content.titleAsTextForStatus = Messages.getClientString("metrics.formatter.datasource.retrySkip.inprogress.html.status", locale); //$NON-NLS-1$
			content.detailsAsHtml = getDetailsAsHtml(retryMetrics, content.titleAsText);
			content.detailsAsText = getDetailsAsText(retryMetrics, content.titleAsText);
			content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusInProgress(retryMetrics);
			content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusInProgress(retryMetrics);
		} else if (statusSuccess){
			content.titleAsText = MessageFormat.format(Messages.getClientString("metrics.formatter.datasource.retrySkip.success", locale), getDataSourceLabel()); //$NON-NLS-1$
			content.titleAsTextForStatus = Messages.getClientString("metrics.formatter.datasource.retrySkip.success.html.status", locale); //$NON-NLS-1$
			content.detailsAsHtml = getDetailsAsHtml(retryMetrics, content.titleAsText);
			content.detailsAsText = getDetailsAsText(retryMetrics, content.titleAsText);
			content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusSuccess(retryMetrics);
			content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusSuccess(retryMetrics);
		}
	}

	/**
	 * Builds the status line for a failed run. Processed means committed plus ignored, checked
	 * against totalResources; skipped resources appear only as a warning. Example: committed 3,
	 * ignored 1, skipped 2 and total 10 give getProcessedMessage(4, 10, …) and a skipped warning
	 * for 2.
	 */
	private String getDetailsAsHtmlForStatusFailed(RetryTaskHealthMetrics retryMetrics) {
		String lastAttemptedMsg = EMPTY;
		String processedMsg = EMPTY;
		String durationMsg = getDurationMessage(retryMetrics);
		String warnMsg = EMPTY;
		String fetchMsg = EMPTY;
		Locale locale = getLocale();

		if (retryMetrics != null) {
			// A zero end time leaves out the "last attempted" fragment instead of showing a date
			// at the epoch.
			if (retryMetrics.getEndTime() > 0) {
				lastAttemptedMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.lastAttemped.html.status", locale), DateUtil.getDisplayDateTime(retryMetrics.getEndTime(), getLocale(), timezoneOffset)); //$NON-NLS-1$
			}
			if ((retryMetrics.getCommitted() > 0) || (retryMetrics.getIgnoredCount() > 0)) {
				processedMsg = getProcessedMessage(retryMetrics.getCommitted() + retryMetrics.getIgnoredCount(), retryMetrics.getTotalResources(), false, locale);
			}
			if (retryMetrics.getSkippedCount() > 0) {
				warnMsg = getSkippedMessage(retryMetrics.getSkippedCount(), locale);
			}
			if (retryMetrics.getFetchTimeAvg() > 0) {
				fetchMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.averageFetchTime.html", locale), HealthMetricsUtil.getDurationDisplay(retryMetrics.getFetchTimeAvg(), locale)); //$NON-NLS-1$
			}
		}
		// When there is neither a processed nor a skipped fragment, the duration is hidden even if
		// a start time exists. For example, committed, ignored and skipped all at 0 produce no
		// duration.
		if ((processedMsg.length() < 1) && (warnMsg.length() < 1)) {
			// we didn't process anything this time around.
			// Don't display the duration
			durationMsg = EMPTY;
		}
		// The raw duration is wrapped in its template only after deciding to keep it, so an empty
		// duration never yields an empty template.
		if (durationMsg.length() > 0) {
			durationMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.duration.html.status", locale), durationMsg); //$NON-NLS-1$
		}
		// Each kept fragment gets a trailing space. A non-empty result therefore ends with a
		// space, and a run with nothing to report returns an empty string.
		if (lastAttemptedMsg.length() > 0) {
			lastAttemptedMsg += " "; //$NON-NLS-1$
		}
		if (processedMsg.length() > 0) {
			processedMsg += " "; //$NON-NLS-1$
		}
		if (durationMsg.length() > 0) {
			durationMsg += " "; //$NON-NLS-1$
		}
		if (warnMsg.length() > 0) {
			warnMsg += " "; //$NON-NLS-1$
		}
		if (fetchMsg.length() > 0) {
			fetchMsg += " "; //$NON-NLS-1$
		}
		// The fetch-time fragment comes before the skipped warning, whatever order they were built
		// in.
		return lastAttemptedMsg + processedMsg + durationMsg + fetchMsg + warnMsg;
	}


	/**
	 * Builds the status line for a run still in progress. It has no time-of-run fragment, and here
	 * the processed total includes skipped resources. Example: committed 2, ignored 0, skipped 3
	 * give a processed count of 5 plus a warning for 3. Because no end time is set yet, the
	 * duration usually runs up to the current time.
	 */
	private String getDetailsAsHtmlForStatusInProgress(RetryTaskHealthMetrics retryMetrics) {
		String processedMsg = EMPTY;
		String durationMsg = getDurationMessage(retryMetrics);
		String warnMsg = EMPTY;
		String fetchMsg = EMPTY;

		if (retryMetrics != null) {
			if ((retryMetrics.getCommitted() > 0) || (retryMetrics.getIgnoredCount() > 0) || (retryMetrics.getSkippedCount() > 0)) {
				processedMsg = getProcessedMessage(retryMetrics.getCommitted() + retryMetrics.getIgnoredCount() + retryMetrics.getSkippedCount(), retryMetrics.getTotalResources(), false, getLocale());
			}
			if (retryMetrics.getSkippedCount() > 0) {
				warnMsg = getSkippedMessage(retryMetrics.getSkippedCount(), getLocale());
			}
			if (retryMetrics.getFetchTimeAvg() > 0) {
				fetchMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.averageFetchTime.html", getLocale()), HealthMetricsUtil.getDurationDisplay(retryMetrics.getFetchTimeAvg(), getLocale())); //$NON-NLS-1$
			}
		}
		if ((processedMsg.length() < 1) && (warnMsg.length() < 1)) {
			// we didn't process anything this time around.
			// Don't display the duration
			durationMsg = EMPTY;
		}
		if (durationMsg.length() > 0) {
			durationMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.duration.html.status", getLocale()), durationMsg); //$NON-NLS-1$
		}

		if (processedMsg.length() > 0) {
			processedMsg += " "; //$NON-NLS-1$
		}
		if (durationMsg.length() > 0) {
			durationMsg += " "; //$NON-NLS-1$
		}
		if (warnMsg.length() > 0) {
			warnMsg += " "; //$NON-NLS-1$
		}
		if (fetchMsg.length() > 0) {
			fetchMsg += " "; //$NON-NLS-1$
		}
		return processedMsg + durationMsg + fetchMsg + warnMsg;
	}	
	
	/**
	 * Same layout and rules as the failed case, but the time fragment uses the "last updated"
	 * message instead of "last attempted".
	 */
	private String getDetailsAsHtmlForStatusSuccess(RetryTaskHealthMetrics retryMetrics) {
		String lastAttemptedMsg = EMPTY;
		String processedMsg = EMPTY;
		String durationMsg = getDurationMessage(retryMetrics);
		String warnMsg = EMPTY;
		String fetchMsg = EMPTY;
		Locale locale = getLocale();

		if (retryMetrics != null) {
			if (retryMetrics.getEndTime() > 0) {
				lastAttemptedMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.lastUpdated.html.status", locale), DateUtil.getDisplayDateTime(retryMetrics.getEndTime(), getLocale(), timezoneOffset)); //$NON-NLS-1$
			}
			if ((retryMetrics.getCommitted() > 0) || (retryMetrics.getIgnoredCount() > 0)) {
				processedMsg = getProcessedMessage(retryMetrics.getCommitted() + retryMetrics.getIgnoredCount(), retryMetrics.getTotalResources(), false, locale);
			}
			if (retryMetrics.getSkippedCount() > 0) {
				warnMsg = getSkippedMessage(retryMetrics.getSkippedCount(), locale);
			}
			if (retryMetrics.getFetchTimeAvg() > 0) {
				fetchMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.averageFetchTime.html", locale), HealthMetricsUtil.getDurationDisplay(retryMetrics.getFetchTimeAvg(), locale)); //$NON-NLS-1$
			}
		}
		if ((processedMsg.length() < 1) && (warnMsg.length() < 1)) {
			// we didn't process anything this time around.
			// Don't display the duration
			durationMsg = EMPTY;
		}
		if (durationMsg.length() > 0) {
			durationMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.duration.html.status", locale), durationMsg); //$NON-NLS-1$
		}
		if (lastAttemptedMsg.length() > 0) {
			lastAttemptedMsg += " "; //$NON-NLS-1$
		}
		if (processedMsg.length() > 0) {
			processedMsg += " "; //$NON-NLS-1$
		}
		if (durationMsg.length() > 0) {
			durationMsg += " "; //$NON-NLS-1$
		}
		if (warnMsg.length() > 0) {
			warnMsg += " "; //$NON-NLS-1$
		}
		if (fetchMsg.length() > 0) {
			fetchMsg += " "; //$NON-NLS-1$
		}
		return lastAttemptedMsg + processedMsg + durationMsg + fetchMsg + warnMsg;
	}


	
	/**
	 * Plain-text details: the title in brackets, then optional processed, skipped and
	 * average-fetch lines, a blank line, any error text unescaped, and a duration line. Counts go
	 * through NumberFormat so they get locale grouping, e.g. 12345 becomes "12,345" in a US
	 * English locale.
	 */
	private String getDetailsAsText(RetryTaskHealthMetrics retryMetrics, String title) {
		StringBuffer sb = new StringBuffer();
		// General
		sb.append(MessageFormat.format("[{0}]\r\n\r\n", title));
		Locale locale = getLocale();
		// Falls back to the JVM default locale when none was given.
		NumberFormat nf = (locale != null) ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
		if (retryMetrics != null) {
			if ((retryMetrics.getCommitted() > 0) || (retryMetrics.getIgnoredCount() > 0)) {
				sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.processed.text", locale), nf.format(retryMetrics.getCommitted() + retryMetrics.getIgnoredCount()))); //$NON-NLS-1$
			}
			if (retryMetrics.getSkippedCount() > 0) {
				sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.skipped.text", locale), nf.format(retryMetrics.getSkippedCount()))); //$NON-NLS-1$
			}
			if (retryMetrics.getFetchTimeAvg() > 0L) {
				sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.averageFetchTime.text", locale), HealthMetricsUtil.getDurationDisplay(retryMetrics.getFetchTimeAvg(), getLocale()))); //$NON-NLS-1$
			}
		}
		sb.append("\r\n");
		String error = retryMetrics.getErrorInfo();
		if (error != null) {
			sb.append(error);
			sb.append("\r\n");
		}
		// The guard matches the one in getDurationMessage. That method can still return an empty
		// string when the duration is not positive, and the template is then filled with "".
		if ((retryMetrics != null) && (retryMetrics.getStartTime() > 0)) {
			// we have a start time, display the duration
			String durationMsg = getDurationMessage(retryMetrics);
			sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.duration.text", locale), durationMsg)); //$NON-NLS-1$
		}
		return sb.toString();
	}
	
	/**
	 * HTML details in the same order as the text version. The title and error text are passed
	 * through escapeHtml4 because they are inserted into markup. The localized templates are
	 * appended as they are.
	 */
	private String getDetailsAsHtml(RetryTaskHealthMetrics retryMetrics, String title) {
		StringBuffer sb = new StringBuffer();
		// General
		sb.append(MessageFormat.format("<div class=\"title\">{0}</div>", StringEscapeUtils.escapeHtml4(title)));
		Locale locale = getLocale();
		NumberFormat nf = (locale != null) ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
		if (retryMetrics != null) {
			if ((retryMetrics.getCommitted() > 0) || (retryMetrics.getIgnoredCount() > 0)) {
				sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.processed.html", locale), nf.format(retryMetrics.getCommitted() + retryMetrics.getIgnoredCount()))); //$NON-NLS-1$
			}
			if (retryMetrics.getSkippedCount() > 0) {
				sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.skipped.html", locale), nf.format(retryMetrics.getSkippedCount()))); //$NON-NLS-1$
			}
			if (retryMetrics.getFetchTimeAvg() > 0L) {
				sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.averageFetchTime.html", locale), HealthMetricsUtil.getDurationDisplay(retryMetrics.getFetchTimeAvg(), getLocale()))); //$NON-NLS-1$
			}
		}
		sb.append("<br>");
		String error = retryMetrics.getErrorInfo();
		if (error != null) {
			sb.append(StringEscapeUtils.escapeHtml4(error));
			sb.append("<br>");
		}
		if ((retryMetrics != null) && (retryMetrics.getStartTime() > 0)) {
			// we have a start time, display the duration
			String durationMsg = getDurationMessage(retryMetrics);
			sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.duration.html", getLocale()), durationMsg)); //$NON-NLS-1$
		}
		return sb.toString();
	}
	
	/**
	 * Returns the elapsed time as display text, or empty when there is no start time or the
	 * elapsed time is not positive. Times are in milliseconds, since the fallback end is
	 * System.currentTimeMillis. Example: start 1000 and end 4000 give 3000; start 1000 and end 0
	 * give the current time minus 1000; equal start and end give an empty string.
	 */
	private String getDurationMessage(RetryTaskHealthMetrics retryMetrics) {
		String msg = EMPTY;
		if ((retryMetrics != null) && (retryMetrics.getStartTime() > 0)) {
			// we have a start time, display the duration
			long endTime = ((retryMetrics.getEndTime() >= retryMetrics.getStartTime()) ? retryMetrics.getEndTime() : System.currentTimeMillis());
			long duration = endTime - retryMetrics.getStartTime();
			if (duration > 0) {
				msg = HealthMetricsUtil.getDurationDisplay(duration, getLocale());
			}
		}
		return msg;
	}

	@Override
	public String metricTypeAsText() {
		return Messages.getClientString("feed.category.type.term.label.changelog", getLocale()); //$NON-NLS-1$
	}

	/**
	 * Returns the same key that RetryTaskHealthMetrics stores its status under, so the two classes
	 * agree on where the status is kept.
	 */
	@Override
	protected String getStatusKeyName() {
		return RetryTaskHealthMetrics.STATUS;
	}

}
