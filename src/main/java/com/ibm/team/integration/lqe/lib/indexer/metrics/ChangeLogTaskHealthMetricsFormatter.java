/*
 * Turns one changelog task's health metrics JSON into the localized titles and detail strings
 * shown for a data source. The constructor wraps the JSON in ChangeLogTaskHealthMetrics, picks one
 * of three status branches (failed, in progress, or anything else as success), and fills the
 * inherited content holder from message-bundle keys chosen for that branch. Each branch produces a
 * title, a full HTML detail block, a plain-text detail block and two short status lines, built by
 * the private builders from the same counters and the shared duration helper. Locale and timezone
 * offset come from the base class and are used for numbers, dates and durations.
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

/**
 * Formatter for the changelog metric type; all output is computed in the constructor and stored in
 * the inherited content field, and nothing in this class recomputes it later.
 */
public final class ChangeLogTaskHealthMetricsFormatter extends AbstractDataSourceHealthMetricFormatter {
    
    @SuppressWarnings("unused")
	private static final String EMPTY = "";
    /**
     * Used only for the debug trace in the constructor.
     */
    private static final Log logger = LogFactory.getLog(ChangeLogTaskHealthMetricsFormatter.class);

    /**
     * Chooses between the 'action required' and 'action may be required' wording appended to the
     * failed status line; it has no effect on the in-progress or success output.
     */
    private final boolean initialIndexRequired;
    
    /**
     * Every parameter except initialIndexRequired goes straight to the base class; timezoneOffset
     * is boxed and is handed to date formatting unchanged.
     */
    public ChangeLogTaskHealthMetricsFormatter(String dataSource/*current datasource url*/, 
            String dataSourceLabel, JSONObject metricJson, String rootUrl, boolean initialIndexRequired,
            Locale locale, Integer timezoneOffset, 
            String nodeId/*current LQE node id*/, String appName /*current LQE app name*/) {
        // The base class receives the changelog metric type and the shared values that are read
        // back below through inherited getters and the timezoneOffset and nodeId fields.
        super(HealthMetricType.changelog, dataSource, dataSourceLabel, metricJson, rootUrl, locale, timezoneOffset, nodeId, appName);
        // The guard keeps the StringBuilder and the JSON's toString from running when debug
        // logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("initialIndexRequired?").append(initialIndexRequired).append(", metrics=").append(metricJson).toString());
        }
        this.initialIndexRequired = initialIndexRequired;
        // content is inherited and must exist before any branch below writes into it; each branch
        // sets all six of its fields.
        this.content = new AbstractDataSourceHealthMetricFormatter.FormattedContent();
        
        // The wrapper reads the counters from metricJson; every builder below receives this same
        // instance, so they all describe one snapshot.
        ChangeLogTaskHealthMetrics changeLog = new ChangeLogTaskHealthMetrics(metricJson);
        boolean statusFailed = false;
        boolean statusInProgress = false;
        boolean statusSuccess = false;
        // Status matching is exact and case-sensitive: only lowercase 'failed' and uppercase
        // 'INPROGRESS' select those branches, and any other value, including null, counts as
        // success because equals is called on the literal. For example 'FAILED' or 'completed'
        // both produce the success output.
        if ("failed".equals(changeLog.getStatus())) {
            statusFailed = true;
        } else if ("INPROGRESS".equals(changeLog.getStatus())) {
            statusInProgress = true;
        } else {
            statusSuccess = true;
        }
        // Exactly one of the three flags is true, so exactly one branch runs.
        if (statusFailed) {
            // The title is built first because both detail builders reuse it as their heading; the
            // bundle pattern takes the data source label as argument {0}.
            this.content.titleAsText =
                    MessageFormat.format(
                            Messages.getClientString(
                                    "metrics.formatter.datasource.changelog.failed", 
                                    locale
                            ),
                            getDataSourceLabel());
            this.content.titleAsTextForStatus = 
                    Messages.getClientString(
                            "metrics.formatter.datasource.changelog.failed.html.status", 
                            locale
                    );
            this.content.detailsAsHtml = getDetailsAsHtml(changeLog, this.content.titleAsText);
            this.content.detailsAsText = getDetailsAsText(changeLog, this.content.titleAsText);
            // Only the failed branch gives the two status variants different content: the second
            // call wraps the error and action wording in a link to the data source details page.
            this.content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusFailed(changeLog, false);
            this.content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusFailed(changeLog, true);
        } else if (statusInProgress) {
            this.content.titleAsText =
                    MessageFormat.format(
                            Messages.getClientString(
                                    "metrics.formatter.datasource.changelog.inprogress", 
                                    locale
                            ),
                            getDataSourceLabel());
            this.content.titleAsTextForStatus = 
                    Messages.getClientString(
                            "metrics.formatter.datasource.changelog.inprogress.html.status", 
                            locale
                    );
            this.content.detailsAsHtml = getDetailsAsHtml(changeLog, this.content.titleAsText);
            this.content.detailsAsText = getDetailsAsText(changeLog, this.content.titleAsText);
            // In-progress and success pass the same string to both status fields, since their
            // builders produce no links.
            this.content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusInProgress(changeLog);
            this.content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusInProgress(changeLog);
        } else if (statusSuccess) {
            this.content.titleAsText =
                    MessageFormat.format(
                            Messages.getClientString(
                                    "metrics.formatter.datasource.changelog.success", 
                                    locale
                            ),
                            getDataSourceLabel());
            this.content.titleAsTextForStatus = 
                    Messages.getClientString(
                            "metrics.formatter.datasource.changelog.success.html.status", 
                            locale
                    );
            this.content.detailsAsHtml = getDetailsAsHtml(changeLog, this.content.titleAsText);
            this.content.detailsAsText = getDetailsAsText(changeLog, this.content.titleAsText);
            this.content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusSuccess(changeLog);
            this.content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusSuccess(changeLog);
        }
    }
    
    /**
     * Builds the one-line HTML status for a failed run from optional segments: removed count, last
     * attempt time, processed and recovered, duration, average fetch time, errors, skipped,
     * rejected, and the action wording at the end. Each segment stays empty when its counter is
     * zero, and only non-empty segments get a trailing space, so no double spaces appear.
     */
    private String getDetailsAsHtmlForStatusFailed(ChangeLogTaskHealthMetrics changelog, boolean createLinks) {
        String deletionMsg = EMPTY;
        String lastAttemptedMsg = EMPTY;
        String processedMsg = EMPTY;
        // The raw duration is computed up front but may be discarded below when none of the
        // counters produced text.
        String durationMsg = getDurationMessage(changelog);
        String errorMsg = EMPTY;
        String warnMsg = EMPTY;
        String warnMsg2 = EMPTY;
        String fetchMsg = EMPTY;
        // The action message does not depend on the counters, so even a null changelog yields at
        // least this text.
        String actionMsg = getActionRequiredMessage();
        final Locale locale = getLocale();
        
        // Falls back to the JVM default locale's number format when the formatter has no locale.
        final NumberFormat nf =  locale != null ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
        if (changelog != null) {
            // An end time of zero or less means there is no attempt time to show.
            if (changelog.getEndTime() > 0) {
                lastAttemptedMsg = 
                        MessageFormat.format(
                                Messages.getClientString(
                                        "metrics.formatter.lastAttemped.html.status", 
                                        locale),
                                DateUtil.getDisplayDateTime(changelog.getEndTime(), getLocale(), this.timezoneOffset));
            }
            // Committed and ignored entries are reported together as processed against the total;
            // e.g. 40 committed, 2 ignored and a total of 50 give a processed count of 42 with a
            // total of 50.
            if (changelog.getCommitted() > 0 || changelog.getIgnoredCount() > 0) {
                processedMsg = 
                        getProcessedAndRecoveredMessage(
                                changelog.getCommitted() + changelog.getIgnoredCount(), 
                                changelog.getTotalEntries(), 
                                false,
                                locale,
                                changelog.getRecoveredCount());
            }
            if (changelog.getErrorCount() > 0 ) {
                errorMsg = getErrorMessage(changelog.getErrorCount(), locale);
            }
            if (changelog.getSkippedCount() > 0) {
                warnMsg = getSkippedMessage(changelog.getSkippedCount(), locale);
            }
            // Failed patches are reported with the rejected wording in a second warning slot, kept
            // apart from the skipped count.
            if (changelog.getFailedPatchCount() > 0) {
                warnMsg2 = getRejectedMessage(changelog.getFailedPatchCount(), locale);
            }
            
            // The count goes through nf so grouping follows the locale, e.g. 12345 becomes 12,345
            // in an English locale.
            if (changelog.getDeleteCount() > 0) {
                deletionMsg = 
                        MessageFormat.format(
                                Messages.getClientString(
                                        "metrics.formatter.removed.html.status", 
                                        locale),
                                nf.format(changelog.getDeleteCount()));
            }
            // Average fetch time is a duration, so it is rendered by the shared duration helper
            // rather than by nf.
            if (changelog.getFetchTimeAvg() > 0) {
                fetchMsg = 
                        MessageFormat.format(
                                Messages.getClientString(
                                        "metrics.formatter.averageFetchTime.html", 
                                        locale),
                                HealthMetricsUtil.getDurationDisplay(changelog.getFetchTimeAvg(), locale));
            }
        }

        // Duration is only shown alongside some activity: with processed, skipped, removed and
        // error text all empty it is dropped. Rejected and fetch-time text do not count here, so a
        // run with only rejected patches shows no duration.
        if (processedMsg.length() < 1 && warnMsg.length() < 1 && deletionMsg.length() < 1 && errorMsg.length() < 1) {
            durationMsg = EMPTY;
        }
        
        // Wrapping happens only for a non-empty duration, so a dropped duration leaves no label
        // behind.
        if (durationMsg.length() > 0) {
            durationMsg = 
                    MessageFormat.format(
                            Messages.getClientString(
                                    "metrics.formatter.duration.html.status", 
                                    locale),
                            durationMsg);
        }
        // Spaces are added per segment rather than as separators, so each present segment ends
        // with a space before whatever follows it.
        if (deletionMsg.length() > 0) {
            deletionMsg += " ";
        }
        if (lastAttemptedMsg.length() > 0) {
            lastAttemptedMsg += " ";
        }
        if (processedMsg.length() > 0) {
            processedMsg += " ";
        }
        if (durationMsg.length() > 0) {
            durationMsg += " ";
        }
        if (errorMsg.length() > 0) {
            errorMsg += " ";
        }
        if (warnMsg.length() > 0) {
            warnMsg += " ";
        }
        if (warnMsg2.length() > 0) {
            warnMsg2 += " ";
        }
        if (fetchMsg.length() > 0) {
            fetchMsg += " ";
        }
        // Links need both the flag and a root URL; with a null root URL the linked variant equals
        // the plain one. The href carries the encoded data source URL and the node id, and the
        // anchor opens in front of errorMsg and closes after actionMsg, so error, skipped,
        // rejected and action text all sit inside one link.
        if (createLinks && getRootUrl() != null) {
            errorMsg = new StringBuilder("<a class='important-link' href='")
                            .append(getRootUrl())
                            .append("/web/admin/data-source-details?url=")
                            .append(UriUtil.encode(getDataSource()))
                            .append("&nodeId=")
                            .append(this.nodeId)
                            .append("'>")
                            .append(errorMsg)
                            .toString();
            // The closing tag rides on the action text, which is always the last segment, so the
            // anchor is balanced even when errorMsg is empty.
            actionMsg += "</a>";
        }
        // Assembly order is fixed: removed, last attempted, processed, duration, fetch time,
        // error, skipped, rejected, action.
        final String finalMsg = 
                new StringBuilder(deletionMsg)
                        .append(lastAttemptedMsg)
                        .append(processedMsg)
                        .append(durationMsg)
                        .append(fetchMsg)
                        .append(errorMsg)
                        .append(warnMsg)
                        .append(warnMsg2)
                        .append(actionMsg)
                        .toString();
        return finalMsg;
    }
    
    /**
     * Builds the in-progress status line. Unlike the failed and success variants it shows no
     * timestamp, errors or action text, and when nothing has been committed or ignored it falls
     * back to the number of pages fetched so far.
     */
    private String getDetailsAsHtmlForStatusInProgress(ChangeLogTaskHealthMetrics changelog) {
        String deletionMsg = EMPTY;
        String processedMsg = EMPTY;
        String durationMsg = getDurationMessage(changelog);
        String warnMsg = EMPTY;
        String warnMsg2 = EMPTY;
        String fetchMsg = EMPTY;
        final Locale locale = getLocale();
        
        final NumberFormat nf =  locale != null ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
        if (changelog != null) {
            // Same combined processed figure as the failed line: committed plus ignored.
            if (changelog.getCommitted() > 0 || changelog.getIgnoredCount() > 0) {
                processedMsg = getProcessedAndRecoveredMessage(
                                    changelog.getCommitted() + changelog.getIgnoredCount(), 
                                    changelog.getTotalEntries(),
                                    false,
                                    locale,
                                    changelog.getRecoveredCount());
            } else {
                // The page count is passed even when it is zero; what the inherited helper returns
                // for zero decides whether processedMsg stays empty.
                processedMsg = getProcessedPagesMessage(changelog.getTrsFetchCount(), locale);
            }
            if (changelog.getSkippedCount() > 0) {
                warnMsg = getSkippedMessage(changelog.getSkippedCount(), locale);
            }
            if (changelog.getFailedPatchCount() > 0) {
                warnMsg2 = getRejectedMessage(changelog.getFailedPatchCount(), locale);
            }
            if (changelog.getDeleteCount() > 0) {
                deletionMsg = 
                        MessageFormat.format(
                                Messages.getClientString(
                                        "metrics.formatter.removed.html.status", 
                                        locale),
                                nf.format(changelog.getDeleteCount()));
            }
            if (changelog.getFetchTimeAvg() > 0) {
                fetchMsg = 
                        MessageFormat.format(
                                Messages.getClientString(
                                        "metrics.formatter.averageFetchTime.html", 
                                        locale),
                                HealthMetricsUtil.getDurationDisplay(changelog.getFetchTimeAvg(), locale));
            }
        }

        // Same rule as the failed line without the error segment: no processed, skipped or removed
        // text means no duration.
        if (processedMsg.length() < 1 && warnMsg.length() < 1 && deletionMsg.length() < 1) {
            durationMsg = EMPTY;
        }
        
        if (durationMsg.length() > 0) {
            durationMsg = 
                    MessageFormat.format(
                            Messages.getClientString(
                                    "metrics.formatter.duration.html.status", 
                                    locale),
                            durationMsg);
        }
        
        if (deletionMsg.length() > 0) {
            deletionMsg += " ";
        }
        if (processedMsg.length() > 0) {
            processedMsg += " ";
        }
        if (durationMsg.length() > 0) {
            durationMsg += " ";
        }
        if (warnMsg.length() > 0) {
            warnMsg += " ";
        }
        if (warnMsg2.length() > 0) {
            warnMsg2 += " ";
        }
        if (fetchMsg.length() > 0) {
            fetchMsg += " ";
        }

        // Order: removed, processed, duration, fetch time, skipped, rejected; with every segment
        // empty the result is an empty string.
        final String finalMsg = 
                new StringBuilder(deletionMsg)
                        .append(processedMsg)
                        .append(durationMsg)
                        .append(fetchMsg)
                        .append(warnMsg)
                        .append(warnMsg2)
                        .toString();
        return finalMsg;
    }

    /**
     * Builds the success status line: last updated time, processed and recovered, duration, fetch
     * time, errors, skipped and rejected counts. Removed counts are not part of this line, and no
     * action text or link is added.
     */
    private String getDetailsAsHtmlForStatusSuccess(ChangeLogTaskHealthMetrics changelog) {
        String lastAttemptedMsg = EMPTY;
        String processedMsg = EMPTY;
        String durationMsg = getDurationMessage(changelog);
        String errorMsg = EMPTY;
        String warnMsg = EMPTY;
        String warnMsg2 = EMPTY;
        String fetchMsg = EMPTY;
        final Locale locale = getLocale();
        
        if (changelog != null) {
            // Uses the last-updated key rather than the last-attempted one used for failures, with
            // the same timezone offset.
            if (changelog.getEndTime() > 0) {
                lastAttemptedMsg = 
                        MessageFormat.format(
                                Messages.getClientString(
                                        "metrics.formatter.lastUpdated.html.status", 
                                        locale),
                                DateUtil.getDisplayDateTime(changelog.getEndTime(), locale, this.timezoneOffset));
            }
            if (changelog.getCommitted() > 0 || changelog.getIgnoredCount() > 0) {
                processedMsg = 
                        getProcessedAndRecoveredMessage(
                                changelog.getCommitted() + changelog.getIgnoredCount(), 
                                changelog.getTotalEntries(),
                                false,
                                locale,
                                changelog.getRecoveredCount());
            }
            if (changelog.getErrorCount() > 0 ) {
                errorMsg = getErrorMessage(changelog.getErrorCount(), locale);
            }
            if (changelog.getSkippedCount() > 0) {
                warnMsg = getSkippedMessage(changelog.getSkippedCount(), locale);
            }
            if (changelog.getFailedPatchCount() > 0) {
                warnMsg2 = getRejectedMessage(changelog.getFailedPatchCount(), locale);
            }
            if (changelog.getFetchTimeAvg() > 0) {
                fetchMsg = 
                        MessageFormat.format(
                                Messages.getClientString(
                                        "metrics.formatter.averageFetchTime.html", 
                                        locale),
                                HealthMetricsUtil.getDurationDisplay(changelog.getFetchTimeAvg(), locale));
            }
        }

        // Removed counts are absent from this line, so here processed, skipped or error text keeps
        // the duration.
        if (processedMsg.length() < 1 && warnMsg.length() < 1 && errorMsg.length() < 1) {
            durationMsg = EMPTY;
        }
        
        if (durationMsg.length() > 0) {
            durationMsg = 
                    MessageFormat.format(
                            Messages.getClientString(
                                    "metrics.formatter.duration.html.status", 
                                    locale),
                            durationMsg);
        }
        
        if (lastAttemptedMsg.length() > 0) {
            lastAttemptedMsg += " ";
        }
        if (processedMsg.length() > 0) {
            processedMsg += " ";
        }
        if (durationMsg.length() > 0) {
            durationMsg += " ";
        }
        if (errorMsg.length() > 0) {
            errorMsg += " ";
        }
        if (warnMsg.length() > 0) {
            warnMsg += " ";
        }
        if (warnMsg2.length() > 0) {
            warnMsg2 += " ";
        }
        if (fetchMsg.length() > 0) {
            fetchMsg += " ";
        }
        
        // Order: last updated, processed, duration, fetch time, error, skipped, rejected.
        final String finalMsg = 
                new StringBuilder(lastAttemptedMsg)
                        .append(processedMsg)
                        .append(durationMsg)
                        .append(fetchMsg)
                        .append(errorMsg)
                        .append(warnMsg)
                        .append(warnMsg2)
                        .toString();
        return finalMsg;
    }

    /**
     * The label comes from the bundle in the formatter's locale and does not depend on the run's
     * status.
     */
    @Override
    public String metricTypeAsText() {
        return Messages.getClientString("feed.category.type.term.label.changelog", getLocale());
    }
    
    /**
     * Builds the plain-text details: a bracketed title and a blank line, one bundle line per
     * non-zero counter, then error info, a blank line and the duration. Breaks added by this
     * method are CRLF; any breaks inside the counter lines come from the bundle patterns.
     */
    private String getDetailsAsText(ChangeLogTaskHealthMetrics changelog, String title) {
        final Locale locale = getLocale();
        final NumberFormat nf =  locale != null ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
        
        // The buffer is later handed to addErrorInfoAsText, which writes its error info after the
        // counter lines.
        final StringBuffer sb = new StringBuffer();
        // The title is a format argument, not part of the pattern, so braces or apostrophes in a
        // label are printed as they are.
        sb.append(
                MessageFormat.format("[{0}]\r\n\r\n", 
                        title));
        
        if (changelog != null) {
            if(changelog.getDeleteCount() > 0) {
                sb.append(
                        MessageFormat.format(
                                Messages.getClientString("metrics.formatter.removed.text", locale), 
                                nf.format(changelog.getDeleteCount())));
            }
            // Unlike the status lines, the processed figure here excludes deletions: committed
            // minus deleted plus ignored. E.g. committed 40, deleted 5, ignored 2 gives 37; the
            // line appears if committed exceeds deleted or anything was ignored.
            if (changelog.getCommitted() - changelog.getDeleteCount() > 0 || changelog.getIgnoredCount() > 0) {
                sb.append(
                        MessageFormat.format(
                        Messages.getClientString("metrics.formatter.processed.text", locale),
                        nf.format(changelog.getCommitted() - changelog.getDeleteCount() +changelog.getIgnoredCount())));
            }
            // Recovered entries get their own line here, while the status lines fold them into the
            // processed message.
            if (changelog.getRecoveredCount() > 0) {
                sb.append(
                        MessageFormat.format(
                                Messages.getClientString("metrics.formatter.recovered.text", locale),
                                nf.format(changelog.getRecoveredCount())));
            }
            if (changelog.getSkippedCount() > 0) {
                sb.append(
                        MessageFormat.format(
                        Messages.getClientString("metrics.formatter.skipped.text", locale),
                        nf.format(changelog.getSkippedCount())));
            }
            if (changelog.getFailedPatchCount() > 0) {
                sb.append(
                        MessageFormat.format(
                                Messages.getClientString("metrics.formatter.rejected.text", locale),
                                nf.format(changelog.getFailedPatchCount())));
            }
            if (changelog.getFetchTimeAvg() > 0 ) {
                sb.append(
                        MessageFormat.format(
                                Messages.getClientString("metrics.formatter.averageFetchTime.text", locale),
                                HealthMetricsUtil.getDurationDisplay(changelog.getFetchTimeAvg(), locale)));
            }
            // Page count and page average fetch time come from the Trs fetch counters; among the
            // status lines only the in-progress one uses the page count, as a fallback.
            if(changelog.getTrsFetchCount() > 0) {
                sb.append(
                        MessageFormat.format(
                        Messages.getClientString("metrics.formatter.page.text", locale),
                        nf.format(changelog.getTrsFetchCount())));
            }
            if (changelog.getTrsFetchTimeAvg() > 0) {
                sb.append(
                        MessageFormat.format(
                                Messages.getClientString("metrics.formatter.page.averageFetchTime.text", locale),
                                HealthMetricsUtil.getDurationDisplay(changelog.getTrsFetchTimeAvg(), locale)));
            }
            // Separates the counter block from the error info; with all these counters at zero the
            // error info follows the title directly.
            if (changelog.getDeleteCount() > 0 || changelog.getCommitted() > 0 || changelog.getSkippedCount() > 0 || changelog.getFetchTimeAvg() > 0
                    || changelog.getFailedPatchCount() > 0 || changelog.getTrsFetchCount() > 0 || changelog.getTrsFetchTimeAvg() > 0 
                    || changelog.getRecoveredCount() > 0) {
                sb.append("\r\n");
            }
            
            addErrorInfoAsText(sb, changelog.getErrorInfo());
        }
        // This break is written even for a null changelog, so the output always holds the title, a
        // blank line and a final CRLF.
        sb.append("\r\n");
        // Duration only appears once a start time is known; getDurationMessage can still return an
        // empty value when the span is not positive, and the pattern is then filled with that
        // empty argument.
        if (changelog != null && changelog.getStartTime() > 0L) { 
            String durationMsg = getDurationMessage(changelog);
            sb.append(
                    MessageFormat.format(
                            Messages.getClientString("metrics.formatter.duration.text", locale), 
                            durationMsg));
        }
        return sb.toString();
    }
    
    /**
     * HTML counterpart of getDetailsAsText with the same counters, order and processed arithmetic,
     * using the .html bundle keys and <br> in place of CRLF breaks.
     */
    private String getDetailsAsHtml(ChangeLogTaskHealthMetrics changelog, String title) {
        final Locale locale = getLocale();
        final NumberFormat nf =  locale != null ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();

        final StringBuffer sb = new StringBuffer();
        // Only the title is HTML-escaped here, since it carries the data source label; the
        // counters are numbers formatted by nf or the duration helper.
        sb.append(
                MessageFormat.format("<div class=\"title\">{0}</div>", 
                        StringEscapeUtils.escapeHtml4(title)));

        if (changelog != null) {
            if (changelog.getDeleteCount() > 0) {
                sb.append(MessageFormat.format(
                        Messages.getClientString("metrics.formatter.removed.html", locale),
                        nf.format(changelog.getDeleteCount())));
            }
            if (changelog.getCommitted() - changelog.getDeleteCount() > 0 || changelog.getIgnoredCount() > 0) {
                sb.append(MessageFormat.format(
                        Messages.getClientString("metrics.formatter.processed.html", locale),
                        nf.format(changelog.getCommitted() - changelog.getDeleteCount() +changelog.getIgnoredCount())));
            }
            if (changelog.getRecoveredCount() > 0) {
                sb.append(
                        MessageFormat.format(
                            Messages.getClientString("metrics.formatter.recovered.html", locale),
                                nf.format(changelog.getRecoveredCount())));
            }
            if (changelog.getSkippedCount() > 0) {
                sb.append(MessageFormat.format(
                        Messages.getClientString("metrics.formatter.skipped.html", locale),
                        nf.format(changelog.getSkippedCount())));
            }
            if (changelog.getFailedPatchCount() > 0) {
                sb.append(
                        MessageFormat.format(
                                Messages.getClientString("metrics.formatter.rejected.html", locale),
                                nf.format(changelog.getFailedPatchCount())));
            }
            if (changelog.getFetchTimeAvg() > 0 ) {
                sb.append(
                        MessageFormat.format(
                                Messages.getClientString("metrics.formatter.averageFetchTime.html", locale),
                                HealthMetricsUtil.getDurationDisplay(changelog.getFetchTimeAvg(), locale)));
            }
            if (changelog.getTrsFetchCount() > 0) {
                sb.append(MessageFormat.format(
                        Messages.getClientString("metrics.formatter.page.html", locale),
                        nf.format(changelog.getTrsFetchCount())));
            }
            if (changelog.getTrsFetchTimeAvg() > 0) {
                sb.append(
                        MessageFormat.format(
                                Messages.getClientString("metrics.formatter.page.averageFetchTime.html", locale),
                                HealthMetricsUtil.getDurationDisplay(changelog.getTrsFetchTimeAvg(), locale)));
            }
            if (changelog.getDeleteCount() > 0 || changelog.getCommitted() > 0 || changelog.getFailedPatchCount() > 0 || changelog.getSkippedCount() > 0 || changelog.getFetchTimeAvg() > 0
                || changelog.getTrsFetchCount() > 0 || changelog.getTrsFetchTimeAvg() > 0 || changelog.getRecoveredCount() > 0) {
                sb.append("<br>");
            }
            
            // The same buffer is handed to addErrorInfoAsHtml, so error details land after the
            // counters and before the duration.
            addErrorInfoAsHtml(sb, changelog.getErrorInfo());
        }
        // Written even for a null changelog, so the title is always followed by at least one
        // break.
        sb.append("<br>");
        if (changelog != null && changelog.getStartTime() > 0L) {
            String durationMsg = getDurationMessage(changelog);
            sb.append(
                    MessageFormat.format(
                            Messages.getClientString("metrics.formatter.duration.html", locale), 
                            durationMsg));
        }
        return sb.toString();
    }

    /**
     * Returns the elapsed time of the run as a localized display string, or empty when no start
     * time is set or the span is not positive. With an end time after the start it uses the end
     * time, otherwise the current clock. E.g. start 1,000 and end 4,000 gives 3,000 ms; start
     * 1,000 with end 0 gives now minus 1,000.
     */
    private String getDurationMessage(ChangeLogTaskHealthMetrics changelog) {
        String msg = EMPTY;
        if (changelog != null && changelog.getStartTime() > 0L) {
            // An end time not after the start time, including an end time of 0, is treated as not
            // finished, so the span keeps growing with the clock.
            long endTime = changelog.getEndTime() > changelog.getStartTime() ?
                    changelog.getEndTime() : System.currentTimeMillis();
            final long duration = endTime - changelog.getStartTime();
            if (duration > 0) {
                msg = HealthMetricsUtil.getDurationDisplay(duration, getLocale());
            }
        }
        return msg;
    }

    /**
     * Returns one of two fixed bundle strings chosen by initialIndexRequired; the failed status
     * line appends it as its last segment.
     */
    public String getActionRequiredMessage() {
        if (this.initialIndexRequired) {
            return Messages.getClientString("metrics.formatter.actionRequired.html.status", getLocale());
        } else {
            return Messages.getClientString("metrics.formatter.actionMaybeRequired.html.status", getLocale());
        }
    }
    
    /**
     * Formats processed and total counts together with a recovered count; when nothing was
     * recovered it defers to the inherited getProcessedMessage with the same first four arguments.
     * Every call in this class passes showZeroCount as false.
     */
    private String getProcessedAndRecoveredMessage(long processedCount, long totalCount, boolean showZeroCount, Locale locale, long recoveredCount) {
        if (recoveredCount == 0) {
            return getProcessedMessage(processedCount, totalCount, showZeroCount, locale);
        }
        
        final NumberFormat nf =  locale != null ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();

        // With showZeroCount false, zero processed entries produce no text even if some were
        // recovered.
        if (!showZeroCount) {
            if (processedCount < 1 ) {
                return EMPTY;
            }
        }
        // Singular forms are checked in order: a total of exactly one wins first, then exactly one
        // recovered, otherwise the plural key. E.g. processed 1, total 1, recovered 1 uses
        // singleProcessed; processed 5, total 10, recovered 1 uses singleRecovered; recovered 3
        // uses the plain key. All three patterns receive processed, total and recovered as {0},
        // {1} and {2}.
        if (totalCount == 1) {
            return MessageFormat.format(
                    Messages.getClientString(
                            "metrics.formatter.processedAndRecovered.singleProcessed.html.status", 
                            locale),
                    nf.format(processedCount), nf.format(totalCount), nf.format(recoveredCount));
        }else if (recoveredCount == 1){
            return MessageFormat.format(
                    Messages.getClientString(
                            "metrics.formatter.processedAndRecovered.singleRecovered.html.status", 
                            locale),
                    nf.format(processedCount), nf.format(totalCount), nf.format(recoveredCount));
        }else{
               return MessageFormat.format(
                     Messages.getClientString(
                            "metrics.formatter.processedAndRecovered.html.status", 
                              locale),
                     nf.format(processedCount), nf.format(totalCount), nf.format(recoveredCount));
        }
    }
	/**
	 * Fixed key name, the same for every instance whatever the status, locale or JSON content.
	 */
	@Override
	protected String getStatusKeyName() {
		return "status";
	}
}
