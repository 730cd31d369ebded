package com.ibm.team.integration.lqe.lib.indexer.metrics;

import com.ibm.team.integration.lqe.lib.health.AbstractHealthMetricFormatter;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.indexer.nls.Messages;
import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.integration.lqe.lib.utils.error.ErrorMessageHelper;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Base for formatters that render a data source health metric. Subclasses must assign content
 * before any title or details accessor is called, because those accessors dereference it without a
 * null check.
 */
public abstract class AbstractDataSourceHealthMetricFormatter extends AbstractHealthMetricFormatter {
	
	private final String appName;
	/**
	 * The root data source URL
	 */
	private final String dataSource;
	
	/**
	 * The root data source label
	 */
	private final String dataSourceLabel;
		
	private static final String EMPTY = "";

	/**
	 * May be null. It is passed unchanged to DateUtil when the HTML error timestamp is rendered.
	 */
	protected Integer timezoneOffset = null;

	protected static class FormattedContent {
		public String titleAsText;
		public String detailsAsHtml;
		public String detailsAsText;
		public String titleAsTextForStatus;
		public String detailsAsHtmlForStatus;
		public String detailsAsHtmlForStatusWithLinks;
	}
	
	protected String getAppName() {
		return this.appName;
	}
	
	/**
	 * Returns the (localized) message describing errors of the given amount, which is empty if there have been no errors.
	 * @param errorCount The number of errors
	 * @param locale The locale to use
	 * @return The localized message
	 */
	public static String getErrorMessage(long errorCount, Locale locale) {
		// A zero or negative count yields the empty string, so callers can append the result
		// without checking the count first.
		if (errorCount < 1L) {
			/* Check for 0 or negative amount */
			return EMPTY;
		} else if (errorCount == 1L) {
			/* Check for 1 error */
			return MessageFormat.format(Messages.getClientString("metrics.formatter.errors.single.html.status", locale), errorCount); //$NON-NLS-1$
		} else {
			/* At least two errors */
			return MessageFormat.format(Messages.getClientString("metrics.formatter.errors.html.status", locale), errorCount); //$NON-NLS-1$
		}
	}
	
	/**
	 * Returns the (localized) message describing skipped items of the given amount, which is empty if there have been none.
	 * @param skippedCount the number of skipped items
	 * @param locale the locale to use
	 * @return The localized message
	 */
	public static String getSkippedMessage(long skippedCount, Locale locale) {
		// With a null locale, number grouping falls back to the JVM default locale.
		NumberFormat nf = (locale != null) ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
		
		if (skippedCount < 1L) {
			return EMPTY;
		} else if (skippedCount == 1L) {
			return MessageFormat.format(Messages.getClientString("metrics.formatter.skipped.single.html.status", locale), nf.format(skippedCount)); //$NON-NLS-1$
		} else {
			return MessageFormat.format(Messages.getClientString("metrics.formatter.skipped.html.status", locale), nf.format(skippedCount)); //$NON-NLS-1$
		}
	}
	
	public static String getRejectedMessage(long rejectedCount, Locale locale) {
		NumberFormat nf = (locale != null) ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
		
		if (rejectedCount < 1L) {
			return EMPTY;
		} else if (rejectedCount == 1L) {
			return MessageFormat.format(Messages.getClientString("metrics.formatter.rejected.single.html.status", locale), rejectedCount); //$NON-NLS-1$
		} else {
			return MessageFormat.format(Messages.getClientString("metrics.formatter.rejected.html.status", locale), nf.format(rejectedCount)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Returns the (localized) message giving information about processed and total items. The message will be empty if no items have been processed yet, unless showZeroCount is true.
	 * @param processedCount the number of items which have been processed so far
	 * @param totalCount the total number of items
	 * @param showZeroCount whether to show the message also when no items have been processed yet
	 * @param locale the locale to use
	 * @return The localized message
	 */
	public static String getProcessedMessage(long processedCount, long totalCount, boolean showZeroCount, Locale locale) {
		NumberFormat nf = (locale != null) ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
		// showZeroCount only bypasses the zero check. The singular or plural wording follows
		// totalCount, not processedCount; for example, 0 processed of 1 total uses the single
		// message.
		if (!showZeroCount && processedCount < 1L) {
			//Don't show this message
			return EMPTY;
		} else if (totalCount == 1L) {
			return MessageFormat.format(Messages.getClientString("metrics.formatter.processed.single.html.status", locale), //$NON-NLS-1$
					nf.format(processedCount), nf.format(totalCount));
		} else {
			return MessageFormat.format(Messages.getClientString("metrics.formatter.processed.html.status", locale), //$NON-NLS-1$ 
					nf.format(processedCount), nf.format(totalCount));
		}
	}
	
	/**
	 * Returns the (localized) message showing how many pages have been processed so far. Appropriate grammar is used if the given page count is exactly one and a different message is used when no pages have been processed so far. 
	 * @param processedCount the number of processed pages
	 * @param locale the locale to use
	 * @return The localized message
	 */
	public static String getProcessedPagesMessage(long processedCount, Locale locale) {
		NumberFormat nf = (locale != null) ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
		// Unlike the other helpers, a zero or negative count returns a waiting message instead of
		// the empty string.
		if (processedCount < 1L) {
			/* Special case if nothing has been processed yet */
			return Messages.getClientString("metrics.formatter.trs.wait.html.status", locale); //$NON-NLS-1$
		} else if (processedCount == 1L) {
			/* Check for 1 page */
			return MessageFormat.format(Messages.getClientString("metrics.formatter.page.single.html.status", locale), nf.format(processedCount)); //$NON-NLS-1$
		} else {
			/* At least two pages */
			return MessageFormat.format(Messages.getClientString("metrics.formatter.page.html.status", locale), nf.format(processedCount)); //$NON-NLS-1$
		}
	}

	/**
	 * Stays null until a subclass fills it in.
	 */
	protected FormattedContent content = null;
	private final String rootUrl;

	
	protected final String nodeId;
	
	/**
	 * Only dataSource and dataSourceLabel are validated; both must be non-empty. rootUrl,
	 * timezoneOffset, nodeId and appName may be null.
	 */
	public AbstractDataSourceHealthMetricFormatter(HealthMetricType key, String dataSource, String dataSourceLabel, JSONObject metricJson, String rootUrl, Locale locale, Integer timezoneOffset, String nodeId, String appName) {
		super(key, metricJson, locale);

		this.rootUrl = rootUrl;
		this.timezoneOffset = timezoneOffset;
		if (dataSource == null || dataSource.isEmpty()) {
			throw new IllegalArgumentException("dataSource can not be null or empty"); //$NON-NLS-1$
		}
		if (dataSourceLabel == null || dataSourceLabel.isEmpty()) {
			throw new IllegalArgumentException("dataSourceLabel can not be null or empty"); //$NON-NLS-1$
		}
		this.dataSource = dataSource;
		this.dataSourceLabel = dataSourceLabel;
		this.nodeId = nodeId;
		this.appName = appName;
	}

	protected String getRootUrl() {
		return rootUrl;
	}
	/**
	 * errorInfo is a JSON string holding errorId and timestamp. A null or empty value appends
	 * nothing. Unparsable JSON raises IllegalArgumentException.
	 */
	protected void addErrorInfoAsText(StringBuffer sb, String errorInfo) {
		if (errorInfo == null || errorInfo.isEmpty()) {
			return;
		}
		JSONObject json;
		try {
			json = new JSONObject(errorInfo);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		Object error = json.opt("errorId"); //$NON-NLS-1$
		Integer errorId;
		// The parser may return errorId as a Long or an Integer. A Long is narrowed with intValue,
		// so values outside the int range wrap. A missing errorId reaches ErrorMessageHelper as
		// null.
		if (error instanceof Long) {
			Long eid = (Long) error;
			errorId = new Integer(eid.intValue());
		} else {
			errorId = (Integer) error;
		}
		Long ts;
		try {
			// optLong without a default gives 0 for a missing timestamp, and the ts > 0 check
			// below then leaves the timestamp line out.
			ts = json.optLong("timestamp"); //$NON-NLS-1$
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Locale locale = getLocale();
		String causeMsg = ErrorMessageHelper.getCauseMessage(errorId, locale, getDataSourceLabel(), getAppName());
		String errorMsg = ErrorMessageHelper.getErrorMessage(errorId, locale);
		sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.errorinfo.text", locale), getAppName())); //$NON-NLS-1$
		// Only the header line is followed by a line break. The resource, cause, error and time
		// lines are appended directly, so any separation must come from the message patterns.
		sb.append("\r\n"); //$NON-NLS-1$
		sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.resource.text", locale), getDataSource())); //$NON-NLS-1$
		// Cause and error lines are added only when ErrorMessageHelper returns non-empty text for
		// this errorId.
		if (causeMsg != null && !causeMsg.isEmpty()) {
			sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.cause.text", locale), causeMsg)); //$NON-NLS-1$
		}
		if (errorMsg != null && !errorMsg.isEmpty()) {
			sb.append(MessageFormat
					.format(Messages.getClientString("metrics.formatter.err.text", locale), errorMsg)); //$NON-NLS-1$
		}
		if (ts != null && ts > 0) {
			sb.append(MessageFormat
					.format(Messages.getClientString("metrics.formatter.ts.text", locale), DateUtil.formatLocalTimeISO8601(ts))); //$NON-NLS-1$
		}		
	}

	/**
	 * HTML counterpart of addErrorInfoAsText, with the same parsing rules and failure behaviour.
	 */
	protected void addErrorInfoAsHtml(StringBuffer sb, String errorInfo) {
		if (errorInfo == null || errorInfo.isEmpty()) {
			 return;
		}
		JSONObject json;
		try {
			json = new JSONObject(errorInfo);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		Object error = json.opt("errorId"); //$NON-NLS-1$
		Integer errorId;
		if (error instanceof Long) {
			Long eid = (Long) error;
			errorId = new Integer(eid.intValue());
		} else {
			errorId = (Integer) error;
		}
		Long ts;
		try {
			ts = json.optLong("timestamp"); //$NON-NLS-1$
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Locale locale = getLocale();
		// The label is HTML-escaped before it goes into the cause message, because the result is
		// inserted into HTML output.
		String causeMsg = ErrorMessageHelper.getCauseMessage(errorId, locale, StringEscapeUtils.escapeHtml4(getDataSourceLabel()), getAppName());
		String errorMsg = ErrorMessageHelper.getErrorMessage(errorId, locale);
		sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.errorinfo.html", locale), getAppName())); //$NON-NLS-1$
		sb.append("<br>"); //$NON-NLS-1$
		sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.resource.html", locale), getDataSource())); //$NON-NLS-1$
		if (causeMsg != null && !causeMsg.isEmpty()) {
			sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.cause.html", locale), causeMsg)); //$NON-NLS-1$
		}
		if (errorMsg != null && !errorMsg.isEmpty()) {
			sb.append(MessageFormat
					.format(Messages.getClientString("metrics.formatter.err.html", locale), errorMsg)); //$NON-NLS-1$
		}
		if (ts != null && ts > 0) {
			sb.append(MessageFormat
					.format(Messages.getClientString("metrics.formatter.ts.html", locale), DateUtil.getDisplayDateTime(ts, getLocale(), timezoneOffset))); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the data source URI associated with the metric for which the instance
	 * holds information.
	 * @return the data source URI associated with the metric for which the instance
	 * holds information.
	 */
	public final String getDataSource() {
		return dataSource;
	}
	
	/**
	 * Returns the data source label associated with the metric for which the instance
	 * holds information.
	 * @return the data source label associated with the metric for which the instance
	 * holds information.
	 */
	public final String getDataSourceLabel() {
		return dataSourceLabel;
	}
	
	@Override
	public String titleAsText() {
		return content.titleAsText;
	}

	@Override
	public String detailsAsHtml() {
		return content.detailsAsHtml;
	}

	@Override
	public String detailsAsText() {
		return content.detailsAsText;
	}

	/**
	 * Selects the status HTML variant with or without links. Both come from content, which must
	 * already be set.
	 */
	public String detailsAsHtmlForStatus(boolean createLinks) {
		if (createLinks) {
			return content.detailsAsHtmlForStatusWithLinks;
		} else {
			return content.detailsAsHtmlForStatus;
		}		
	}

	public String titleAsTextForStatus() {
		return content.titleAsTextForStatus;
	}
}
