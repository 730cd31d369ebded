/*
 * Turns a reindex health metric JSON object into localized titles and detail strings: plain text,
 * HTML, and short status HTML with and without admin links. The constructor reads the optional
 * basemetric and deletionmetric objects, sorts the run into one status, and fills the content
 * field by calling the builder that matches that status. Each builder joins space-separated
 * fragments taken from message templates. getDurationMessage supplies the elapsed time that every
 * builder shares. The derived status is kept in a field, and getStatus returns it ahead of the
 * superclass value.
 */
package com.ibm.team.integration.lqe.lib.indexer.metrics;

import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.util.HealthMetricsUtil;
import com.ibm.team.integration.lqe.lib.indexer.nls.Messages;
import com.ibm.team.integration.lqe.lib.utils.DateUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.wink.json4j.JSONObject;

public final class ReIndexHealthMetricsFormatter extends AbstractDataSourceHealthMetricFormatter {
    private static final Log logger = LogFactory.getLog(ReIndexHealthMetricsFormatter.class);
    /**
     * Starting value for every optional fragment, so that a later length check decides whether the
     * fragment appears in the output at all.
     */
    private static final String EMPTY = ""; //$NON-NLS-1$

    /**
     * Assigned exactly once by the constructor, in every branch, to one of "failed", "warnings",
     * "INPROGRESS", "success" or "unknown"; getStatus returns it in place of the superclass value.
     */
    private final String status;

    public ReIndexHealthMetricsFormatter(String dataSource, String dataSourceLabel, JSONObject metricJson,
            String rootUrl, Locale locale, Integer timezoneOffset, String nodeId, Long scheduledTime, boolean knownFailure,
            String appName) {
        super(HealthMetricType.reindex, dataSource, dataSourceLabel, metricJson, rootUrl, locale,
                timezoneOffset, nodeId, appName);

        // The whole metric JSON is only stringified when debug logging is on, which keeps the
        // concatenation off the normal path.
        if (logger.isDebugEnabled())
            logger.debug("metrics=" + metricJson); //$NON-NLS-1$

        // A fresh content object is created before any branch below writes its title and detail
        // fields into it.
        content = new FormattedContent();
        // optJSONObject yields null when the key is absent or is not an object, so either metric
        // may be missing and both wrappers stay null in that case.
        JSONObject baseObject = metricJson.optJSONObject("basemetric"); //$NON-NLS-1$
        JSONObject deletionObject = metricJson.optJSONObject("deletionmetric"); //$NON-NLS-1$

        BaseIndexHealthMetrics base = null;
        if (baseObject != null) {
            base = new BaseIndexHealthMetrics(baseObject);
        }
        DeletionTaskHealthMetrics deletion = null;
        if (deletionObject != null) {
            deletion = new DeletionTaskHealthMetrics(deletionObject);
        }

        // At most one of these flags is set by the classification below, except that knownFailure
        // can add statusFailed on top; the dispatch chain further down then picks the first true
        // flag.
        boolean statusFailed = false;
        boolean statusInProgress = false;
        boolean statusSuccess = false;
        boolean statusFailedDueToSkipped = false;
        boolean statusBusy = false;
        // A deletion metric, when present, decides alone: "failed" means failed, "INPROGRESS"
        // means in progress, and any other value, including a null status, counts as success; the
        // base metric is not consulted for status then.
        if (deletion != null) {
            if ("failed".equals(deletion.getStatus())) {
                statusFailed = true;
            } else if ("INPROGRESS".equals(deletion.getStatus())) {
                statusInProgress = true;
            } else {
                statusSuccess = true;
            }
        } else if (base != null) {
            // Busy is checked before the base status string, so a busy data source is reported as
            // busy even if its status reads "failed".
            if (base.isDataSourceBusy()) {
                statusBusy = true;
            } else if ("failed".equals(base.getStatus())) {
                // A failure caused only by skipped resources is downgraded to warnings. For
                // example, 3 skipped and 0 errors gives warnings; 3 skipped and 1 error gives
                // failed; 0 skipped and 0 errors also gives failed.
                if (base.getSkippedCount() > 0L && base.getErrorCount() < 1L) {
                    statusFailedDueToSkipped = true;
                } else {
                    statusFailed = true;
                }

            } else if ("INPROGRESS".equals(base.getStatus())) {
                statusInProgress = true;
            } else {
                // without a deletion metric the reindex is still treated as in progress
                statusInProgress = true;
            }

        }

        // knownFailure is applied after classification, and statusFailed is tested first below, so
        // it overrides every other outcome, busy included.
        if (knownFailure) {
            statusFailed = true;
        }

        // The order of these tests sets precedence: failed, then warnings, then in progress, then
        // success, then busy, then unknown when no flag is set (no metric present and no known
        // failure).
        if (statusFailed) {
            this.status = "failed"; //$NON-NLS-1$
            content.titleAsText = MessageFormat.format(
                    Messages.getClientString("metrics.formatter.datasource.reindex.failed", locale), //$NON-NLS-1$
                    getDataSourceLabel());
            content.titleAsTextForStatus = Messages
                    .getClientString("metrics.formatter.datasource.reindex.failed.html.status", locale); //$NON-NLS-1$

            // Both full detail builders receive the just-built title, so the title is repeated at
            // the top of the long text and HTML forms.
            content.detailsAsHtml = getDetailsAsHtml(deletion, base, content.titleAsText);
            content.detailsAsText = getDetailsAsText(deletion, base, content.titleAsText);

            // The same builder runs twice, once without and once with the admin link, giving the
            // two status HTML variants.
            content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusFailed(deletion, base, false);
            content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusFailed(deletion, base, true);
        } else if (statusFailedDueToSkipped) {
            this.status = "warnings"; //$NON-NLS-1$
            content.titleAsText = MessageFormat.format(
                    Messages.getClientString("metrics.formatter.datasource.reindexedWithWarn", locale), //$NON-NLS-1$
                    getDataSourceLabel());
            content.titleAsTextForStatus = Messages
                    .getClientString("metrics.formatter.datasource.reindexedWithWarn.html.status", locale); //$NON-NLS-1$

            content.detailsAsHtml = getDetailsAsHtml(deletion, base, content.titleAsText);
            content.detailsAsText = getDetailsAsText(deletion, base, content.titleAsText);

            // As with the failed branch, the false and true calls differ only in whether the
            // error-through-action span is wrapped in an admin link.
            content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusFailedDueToSkipped(deletion, base, false);
            content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusFailedDueToSkipped(deletion, base, true);
        } else if (statusInProgress) {
            this.status = "INPROGRESS"; //$NON-NLS-1$
            content.titleAsText = MessageFormat
                    .format(
                            Messages.getClientString("metrics.formatter.datasource.reindexing", locale), //$NON-NLS-1$
                            getDataSourceLabel());
            content.titleAsTextForStatus = Messages
                    .getClientString("metrics.formatter.datasource.reindexing.html.status", locale); //$NON-NLS-1$

            content.detailsAsHtml = getDetailsAsHtml(deletion, base, content.titleAsText);
            content.detailsAsText = getDetailsAsText(deletion, base, content.titleAsText);

            // The in-progress builder takes no link flag, so both status fields receive the same
            // string.
            content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusInProgress(deletion, base);
            content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusInProgress(deletion, base);
        } else if (statusSuccess) {
            this.status = "success"; //$NON-NLS-1$
            content.titleAsText = MessageFormat
                    .format(
                            Messages.getClientString("metrics.formatter.datasource.reindexed", locale), //$NON-NLS-1$
                            getDataSourceLabel());
            content.titleAsTextForStatus = Messages
                    .getClientString("metrics.formatter.datasource.reindexed.html.status", locale); //$NON-NLS-1$

            content.detailsAsHtml = getDetailsAsHtml(deletion, base, content.titleAsText);
            content.detailsAsText = getDetailsAsText(deletion, base, content.titleAsText);

            content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusSuccess(deletion, base);
            // The success builder has no link flag either, so the plain and linked status HTML are
            // identical.
            content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusSuccess(deletion, base);
        } else if (statusBusy) {
            // Busy is reported with the same "INPROGRESS" status as a running reindex; only the
            // titles and details differ.
            this.status = "INPROGRESS"; //$NON-NLS-1$
            content.titleAsText = MessageFormat.format(
                    Messages.getClientString("metrics.formatter.datasource.add.busy", locale), //$NON-NLS-1$
                    getDataSourceLabel());
            content.titleAsTextForStatus = Messages
                    .getClientString("metrics.formatter.datasource.add.busy.html.status", locale); //$NON-NLS-1$

            content.detailsAsHtml = getDetailsAsHtml(deletion, base, content.titleAsText);
            content.detailsAsText = getDetailsAsText(deletion, base, content.titleAsText);

            // Only the busy builder receives scheduledTime, which it uses to show when the next
            // attempt is planned.
            content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusBusy(base, false, scheduledTime);
            content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusBusy(base, true, scheduledTime);
        } else {
            // neither a base nor a deletion metric is present
            this.status = "unknown"; //$NON-NLS-1$
            // The unknown case reuses the "reindexed" titles and the success builder, so it reads
            // like a success while getStatus reports "unknown".
            content.titleAsText = MessageFormat
                    .format(
                            Messages.getClientString("metrics.formatter.datasource.reindexed", locale), //$NON-NLS-1$
                            getDataSourceLabel());
            content.titleAsTextForStatus = Messages
                    .getClientString("metrics.formatter.datasource.reindexed.html.status", locale); //$NON-NLS-1$

            content.detailsAsHtml = getDetailsAsHtml(deletion, base, content.titleAsText);
            content.detailsAsText = getDetailsAsText(deletion, base, content.titleAsText);

            content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusSuccess(deletion, base);
            content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusSuccess(deletion, base);
        }
    }

    /**
     * Builds the status line for a run that failed only through skipped resources, in the order
     * last attempt, processed, duration, errors, warnings, action required. Fragments for zero
     * counts stay empty. With links, an anchor opens at the error fragment and closes after the
     * action fragment.
     */
    private String getDetailsAsHtmlForStatusFailedDueToSkipped(DeletionTaskHealthMetrics deletion,
            BaseIndexHealthMetrics base, boolean createLinks) {
        String lastAttemptedMsg = EMPTY;
        String processedMsg = EMPTY;
        String durationMsg = getDurationMessage(deletion, base);
        String errorMsg = EMPTY;
        String warnMsg = EMPTY;
        Locale locale = getLocale();
        String actionMsg = Messages.getClientString("metrics.formatter.actionRequired.html.status", locale); //$NON-NLS-1$
        if (base != null) {
            if (base.getEndTime() > 0L) {
                lastAttemptedMsg = MessageFormat.format(
                        Messages.getClientString("metrics.formatter.lastAttemped.html.status", locale), //$NON-NLS-1$
                        DateUtil.getDisplayDateTime(base.getEndTime(), locale, timezoneOffset));
            }
            // The processed count is committed plus ignored, shown against the total. For example,
            // 40 committed and 10 ignored of 60 gives 50 of 60. When both are 0 the fragment is
            // left out.
            if (base.getCommitted() > 0 || base.getIgnoredCount() > 0) {
                processedMsg = getProcessedMessage(base.getCommitted() + base.getIgnoredCount(),
                        base.getTotalResources(), false, locale);
            }
            if (base.getErrorCount() > 0) {
                errorMsg = getErrorMessage(base.getErrorCount(), locale);
            }
            if (base.getSkippedCount() > 0) {
                warnMsg = getSkippedMessage(base.getSkippedCount(), locale);
            }
        }
        // When there is nothing processed, nothing skipped and no errors, the duration is dropped
        // as well, so the line does not show a bare time.
        if (processedMsg.length() < 1 && warnMsg.length() < 1 && errorMsg.length() < 1) {
            durationMsg = EMPTY;
        }

        // The template is applied only after the check above, so an empty duration never turns
        // into a label with no value.
        if (durationMsg.length() > 0) {
            durationMsg = MessageFormat.format(
                    Messages.getClientString("metrics.formatter.duration.html.status", locale), //$NON-NLS-1$
                    durationMsg);
        }

        // A trailing space is added to each non-empty fragment, so the concatenation below needs
        // no separators and empty fragments add nothing.
        if (lastAttemptedMsg.length() > 0) {
            lastAttemptedMsg += " "; //$NON-NLS-1$
        }
        if (processedMsg.length() > 0) {
            processedMsg += " "; //$NON-NLS-1$
        }
        if (durationMsg.length() > 0) {
            durationMsg += " "; //$NON-NLS-1$
        }
        if (errorMsg.length() > 0) {
            errorMsg += " "; //$NON-NLS-1$
        }
        if (warnMsg.length() > 0) {
            warnMsg += " "; //$NON-NLS-1$
        }
        if (actionMsg.length() > 0) {
            actionMsg += " "; //$NON-NLS-1$
        }

        // The anchor starts where the error fragment starts and closes after the action fragment,
        // so the warnings text also falls inside the link. The data source and node id are
        // URL-encoded into the query. Without a root URL, no link is made.
        if (createLinks && getRootUrl() != null) {
            errorMsg = "<a class='important-link' href='" + getRootUrl() + "/web/admin/data-source-details?url=" //$NON-NLS-1$ //$NON-NLS-2$
                    + encodeQueryValue(getDataSource()) + "&nodeId=" + encodeQueryValue(nodeId) + "'>" + errorMsg; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            actionMsg = actionMsg + "</a>"; //$NON-NLS-1$
        }

        return lastAttemptedMsg + processedMsg + durationMsg + errorMsg + warnMsg + actionMsg;
    }

    /**
     * Builds the success status line: last update time, processed count, duration, errors and
     * skipped. It has no action-required text and no link.
     */
    private String getDetailsAsHtmlForStatusSuccess(DeletionTaskHealthMetrics deletion, BaseIndexHealthMetrics base) {
        String lastAttemptedMsg = EMPTY;
        String processedMsg = EMPTY;
        String durationMsg = getDurationMessage(deletion, base);
        String errorMsg = EMPTY;
        String warnMsg = EMPTY;
        Locale locale = getLocale();
        if (base != null) {
            if (base.getEndTime() > 0L) {
                lastAttemptedMsg = MessageFormat.format(
                        Messages.getClientString("metrics.formatter.lastUpdated.html.status", locale), //$NON-NLS-1$
                        DateUtil.getDisplayDateTime(base.getEndTime(), getLocale(), timezoneOffset));
            }
            // Unlike the failure builders, the processed fragment is requested even when both
            // counts are 0. This passes true as the third argument to getProcessedMessage.
            processedMsg = getProcessedMessage(base.getCommitted() + base.getIgnoredCount(), base.getTotalResources(),
                    true, locale);
            if (base.getErrorCount() > 0) {
                errorMsg = getErrorMessage(base.getErrorCount(), locale);
            }
            if (base.getSkippedCount() > 0) {
                warnMsg = getSkippedMessage(base.getSkippedCount(), locale);
            }
        }
        // With no base metric every fragment stays empty, so the duration is cleared here too.
        // getDurationMessage already returns empty for a null base.
        if (processedMsg.length() < 1 && warnMsg.length() < 1 && errorMsg.length() < 1) {
            durationMsg = EMPTY;
        }

        if (durationMsg.length() > 0) {
            durationMsg = MessageFormat.format(
                    Messages.getClientString("metrics.formatter.duration.html.status", locale), //$NON-NLS-1$
                    durationMsg);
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
        if (errorMsg.length() > 0) {
            errorMsg += " "; //$NON-NLS-1$
        }
        if (warnMsg.length() > 0) {
            warnMsg += " "; //$NON-NLS-1$
        }

        return lastAttemptedMsg + processedMsg + durationMsg + errorMsg + warnMsg;
    }

    /**
     * Builds the in-progress status line in the order deletion, processed, duration, skipped. It
     * shows no last-attempt time and no error count.
     */
    private String getDetailsAsHtmlForStatusInProgress(DeletionTaskHealthMetrics deletion, BaseIndexHealthMetrics base) {
        String deletionMsg = EMPTY;
        String processedMsg = EMPTY;
        String durationMsg = getDurationMessage(deletion, base);
        String warnMsg = EMPTY;
        Locale locale = getLocale();
        // Falls back to the default-locale number format when no locale is set, so counts are
        // always grouped in some locale's style.
        NumberFormat nf = (locale != null) ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();

        if (base != null) {
            // Before anything is committed or ignored, progress is shown as the number of fetched
            // pages instead.
            if (base.getCommitted() > 0L || base.getIgnoredCount() > 0L) {
                processedMsg = getProcessedMessage(base.getCommitted() + base.getIgnoredCount(),
                        base.getTotalResources(), false, locale);
            } else {
                processedMsg = getProcessedPagesMessage(base.getTrsFetchCount(), locale);
            }
            if (base.getSkippedCount() > 0L) {
                warnMsg = getSkippedMessage(base.getSkippedCount(), locale);
            }
        }
        if (deletion != null) {
            // While the deletion phase runs, a zero deleted count still produces the "removing
            // previous" text rather than an empty fragment.
            if (deletion.getDeletedCount() > 0L) {
                deletionMsg = MessageFormat.format(Messages
                        .getClientString("metrics.formatter.removed.html.status", locale), //$NON-NLS-1$
                        nf.format(deletion.getDeletedCount()));
            } else {
                deletionMsg = Messages.getClientString("metrics.formatter.removingPrevious.html.status", locale); //$NON-NLS-1$
            }
        }
        // The deletion fragment joins the emptiness test here, so the duration also shows while
        // only the deletion is under way.
        if (processedMsg.length() < 1 && warnMsg.length() < 1 && deletionMsg.length() < 1) {
            durationMsg = EMPTY;
        }

        if (durationMsg.length() > 0) {
            durationMsg = MessageFormat.format(
                    Messages.getClientString("metrics.formatter.duration.html.status", locale), //$NON-NLS-1$
                    durationMsg);
        }

        if (processedMsg.length() > 0) {
            processedMsg += " "; //$NON-NLS-1$
        }
        if (durationMsg.length() > 0) {
            durationMsg += " "; //$NON-NLS-1$
        }
        if (deletionMsg.length() > 0) {
            deletionMsg += " "; //$NON-NLS-1$
        }
        if (warnMsg.length() > 0) {
            warnMsg += " "; //$NON-NLS-1$
        }

        return deletionMsg + processedMsg + durationMsg + warnMsg;
    }

    /**
     * Builds the failed status line: deleted count, last attempt, processed, duration, errors,
     * skipped and action required. The error-through-action span is wrapped in the admin link when
     * createLinks is true and a root URL is known.
     */
    private String getDetailsAsHtmlForStatusFailed(DeletionTaskHealthMetrics deletion, BaseIndexHealthMetrics base,
            boolean createLinks) {
        String deletionMsg = EMPTY;
        String lastAttemptedMsg = EMPTY;
        String processedMsg = EMPTY;
        String durationMsg = getDurationMessage(deletion, base);
        String errorMsg = EMPTY;
        String warnMsg = EMPTY;
        Locale locale = getLocale();
        String actionMsg = Messages.getClientString("metrics.formatter.actionRequired.html.status", locale); //$NON-NLS-1$
        NumberFormat nf = (locale != null) ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
        if (base != null) {
            if (base.getEndTime() > 0L) {
                lastAttemptedMsg = MessageFormat.format(
                        Messages.getClientString("metrics.formatter.lastAttemped.html.status", locale), //$NON-NLS-1$
                        DateUtil.getDisplayDateTime(base.getEndTime(), getLocale(), timezoneOffset));
            }
            if (base.getCommitted() > 0 || base.getIgnoredCount() > 0) {
                processedMsg = getProcessedMessage(base.getCommitted() + base.getIgnoredCount(),
                        base.getTotalResources(), false, locale);
            }
            if (base.getErrorCount() > 0) {
                errorMsg = getErrorMessage(base.getErrorCount(), locale);
            }
            if (base.getSkippedCount() > 0) {
                warnMsg = getSkippedMessage(base.getSkippedCount(), locale);
            }
        }
        if (deletion != null) {
            // In a failed run the deletion fragment appears only for a positive count, unlike the
            // in-progress builder's "removing previous" fallback.
            if (0 < deletion.getDeletedCount()) {
                deletionMsg = MessageFormat.format(Messages
                        .getClientString("metrics.formatter.removed.html.status", locale), nf.format(deletion //$NON-NLS-1$
                        .getDeletedCount()));
            }
        }
        // Four fragments are checked here. The duration stays if any of processed, skipped,
        // deletion or errors is present.
        if (processedMsg.length() < 1 && warnMsg.length() < 1 && deletionMsg.length() < 1 && errorMsg.length() < 1) {
            durationMsg = EMPTY;
        }

        if (durationMsg.length() > 0) {
            durationMsg = MessageFormat.format(
                    Messages.getClientString("metrics.formatter.duration.html.status", locale), //$NON-NLS-1$
                    durationMsg);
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
        if (errorMsg.length() > 0) {
            errorMsg += " "; //$NON-NLS-1$
        }
        if (warnMsg.length() > 0) {
            warnMsg += " "; //$NON-NLS-1$
        }
        if (deletionMsg.length() > 0) {
            deletionMsg += " "; //$NON-NLS-1$
        }

        // This anchor has the same shape as in the skipped-only builder. It opens before the error
        // text and closes after the action text.
        if (createLinks && getRootUrl() != null) {
            errorMsg = "<a class='important-link' href='" + getRootUrl() + "/web/admin/data-source-details?url=" //$NON-NLS-1$ //$NON-NLS-2$
                    + encodeQueryValue(getDataSource()) + "&nodeId=" + encodeQueryValue(nodeId) + "'>" + errorMsg; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            actionMsg = actionMsg + "</a>"; //$NON-NLS-1$
        }

        // The deletion fragment leads the line here, ahead of the last-attempt time.
        return deletionMsg + lastAttemptedMsg + processedMsg + durationMsg + errorMsg + warnMsg + actionMsg;
    }

    /**
     * Builds the busy status line from the last attempt time, the busy notice and an optional
     * retry time. The last attempt and retry are shown only when the base metric has a positive
     * end time. The retry also needs a non-null scheduledTime.
     */
    private String getDetailsAsHtmlForStatusBusy(BaseIndexHealthMetrics base, boolean createLinks, Long scheduledTime) {
        Locale locale = getLocale();
        String busyMsg = Messages.getClientString("metrics.formatter.busy.html", locale); //$NON-NLS-1$

        String lastAttemptedMsg = EMPTY;
        String retryMsg = EMPTY;

        if (base != null && base.getEndTime() > 0L) {
            lastAttemptedMsg = MessageFormat.format(
                    Messages.getClientString("metrics.formatter.lastAttemped.html.status", locale), //$NON-NLS-1$
                    DateUtil.getDisplayDateTime(base.getEndTime(), getLocale(), timezoneOffset));
            if (scheduledTime != null) {
                retryMsg = MessageFormat.format(Messages
                        .getClientString("metrics.formatter.retrySeconds.html.status", locale), //$NON-NLS-1$
                        DateUtil.getDisplayDateTime(scheduledTime, getLocale(), timezoneOffset));
            }

        }

        if (lastAttemptedMsg.length() > 0) {
            lastAttemptedMsg += " "; //$NON-NLS-1$
        }
        if (busyMsg.length() > 0) {
            busyMsg += " "; //$NON-NLS-1$
        }
        // With links, only the busy notice (including its trailing space) becomes the anchor text;
        // the last attempt and retry fragments stay outside it.
        if (createLinks && getRootUrl() != null) {
            busyMsg = "<a class='important-link' href='" + getRootUrl() + "/web/admin/data-source-details?url=" //$NON-NLS-1$ //$NON-NLS-2$
                    + encodeQueryValue(getDataSource()) + "&nodeId=" + encodeQueryValue(nodeId) + "'>" + busyMsg + "</a>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        // The retry fragment takes a leading space rather than a trailing one, so the result does
        // not end in a space when a retry time is present.
        if (retryMsg.length() > 0) {
            retryMsg = " " + retryMsg; //$NON-NLS-1$
        }

        return lastAttemptedMsg + busyMsg + retryMsg;
    }

    /**
     * String.valueOf turns a null value into the text "null" before encoding. URLEncoder uses form
     * encoding, so a space becomes '+'. Every JVM is required to support UTF-8, so the checked
     * exception is only rewrapped as an unchecked one.
     */
    private static String encodeQueryValue(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the raw display duration, or empty; callers wrap it in their own templates. Timing
     * starts at the base start time and ends at the deletion end time when a deletion metric
     * exists, otherwise at the base end time. Without a base metric or with a non-positive start
     * time, the result is empty.
     */
    private String getDurationMessage(DeletionTaskHealthMetrics deletion, BaseIndexHealthMetrics base) {
        String msg = EMPTY;
        if (base != null) {
            if (base.getStartTime() > 0L) {
                long endTime;
                if (deletion == null) {
                    endTime = base.getEndTime();
                } else {
                    endTime = deletion.getEndTime();
                }

                // An end time earlier than the start time, for example 0 while still running, is
                // replaced by the current clock. For example, start 1,000 and end 0 measures from
                // 1,000 to now.
                if (endTime < base.getStartTime()) {
                    endTime = System.currentTimeMillis();
                }

                long duration = (endTime - base.getStartTime());
                // A zero or negative span, such as an end time equal to the start, gives an empty
                // message instead of "0".
                if (duration > 0L) {
                    msg = HealthMetricsUtil.getDurationDisplay(duration, getLocale());
                }

            }
        }
        return msg;
    }

    /**
     * Localized label for the reindex metric category.
     */
    @Override
    public String metricTypeAsText() {
        return Messages.getClientString("feed.category.type.term.label.reindex", getLocale()); //$NON-NLS-1$
    }

    /**
     * Builds the full plain-text details with CRLF line breaks. The bracketed title and a blank
     * line come first, then the deleted count, then either the busy notice or the processed,
     * skipped, fetch-time and page figures. Error info follows, deletion before base, and the
     * duration comes last.
     */
    private String getDetailsAsText(DeletionTaskHealthMetrics deletion, BaseIndexHealthMetrics base, String title) {
        StringBuffer sb = new StringBuffer();
        sb.append(MessageFormat.format("[{0}]\r\n\r\n", title)); //$NON-NLS-1$
        Locale locale = getLocale();
        NumberFormat nf = (locale != null) ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
        if (deletion != null) {
            if (0 < deletion.getDeletedCount()) {
                sb.append(MessageFormat
                        .format(Messages.getClientString("metrics.formatter.removed.text", locale), nf //$NON-NLS-1$
                                .format(deletion.getDeletedCount())));
            }
        }
        if (base != null) {
            if (base.isDataSourceBusy()) {
                sb.append(Messages.getClientString("metrics.formatter.busy.text", locale)); //$NON-NLS-1$
            } else {
                // The processed figure is always written for a non-busy base, even when it is 0.
                // The figures that follow appear only when positive.
                sb.append(MessageFormat.format(
                        Messages.getClientString("metrics.formatter.processed.text", locale), //$NON-NLS-1$
                        nf.format(base.getCommitted() + base.getIgnoredCount())));
                if (base.getSkippedCount() > 0L) {
                    sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.skipped.text", locale), //$NON-NLS-1$
                            nf.format(base.getSkippedCount())));
                }
                if (base.getFetchTimeAvg() > 0L) {
                    sb.append(MessageFormat.format(
                            Messages.getClientString("metrics.formatter.averageFetchTime.text", locale), //$NON-NLS-1$
                            HealthMetricsUtil.getDurationDisplay(base.getFetchTimeAvg(), locale)));
                }
                if (base.getTrsFetchCount() > 0L) {
                    sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.page.text", locale), //$NON-NLS-1$
                            nf.format(base.getTrsFetchCount())));
                }
                if (base.getTrsFetchTimeAvg() > 0L) {
                    sb.append(MessageFormat.format(
                            Messages.getClientString("metrics.formatter.page.averageFetchTime.text", locale), //$NON-NLS-1$
                            HealthMetricsUtil.getDurationDisplay(base.getTrsFetchTimeAvg(), locale)));
                }
            }
            // This line break is written only when a base metric exists, so a deletion-only report
            // goes straight from the removed count to the error info.
            sb.append("\r\n"); //$NON-NLS-1$
        }
        if (deletion != null) {
            addErrorInfoAsText(sb, deletion.getErrorInfo());
        }
        if (base != null) {
            addErrorInfoAsText(sb, base.getErrorInfo());
        }
        // This break always separates the body from the duration line, even when the duration ends
        // up empty.
        sb.append("\r\n"); //$NON-NLS-1$

        String durationMsg = getDurationMessage(deletion, base);
        if (!durationMsg.isEmpty()) {
            sb.append(MessageFormat.format(
                    Messages.getClientString("metrics.formatter.duration.text", locale), durationMsg)); //$NON-NLS-1$
        }

        return sb.toString();
    }

    /**
     * HTML counterpart of getDetailsAsText with the same order and conditions. Only the title is
     * HTML-escaped here. Counts and durations are placed into the message templates as formatted
     * strings, and <br> stands in for the CRLF breaks.
     */
    private String getDetailsAsHtml(DeletionTaskHealthMetrics deletion, BaseIndexHealthMetrics base, String title) {
        StringBuffer sb = new StringBuffer();
        sb.append(MessageFormat.format("<div class=\"title\">{0}</div>", //$NON-NLS-1$
                StringEscapeUtils.escapeHtml4(title)));
        Locale locale = getLocale();
        NumberFormat nf = (locale != null) ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
        if (deletion != null) {
            if (0 < deletion.getDeletedCount()) {
                sb.append(MessageFormat
                        .format(Messages.getClientString("metrics.formatter.removed.html", locale), nf //$NON-NLS-1$
                                .format(deletion.getDeletedCount())));
            }
        }
        if (base != null) {
            if (base.isDataSourceBusy()) {
                // The busy notice uses the same message key here as in the plain-text builder.
                sb.append(Messages.getClientString("metrics.formatter.busy.text", locale)); //$NON-NLS-1$
            } else {
                sb.append(MessageFormat.format(
                        Messages.getClientString("metrics.formatter.processed.html", locale), //$NON-NLS-1$
                        nf.format(base.getCommitted() + base.getIgnoredCount())));
                if (base.getSkippedCount() > 0L) {
                    sb.append(MessageFormat
                            .format(Messages.getClientString("metrics.formatter.skipped.html", locale), //$NON-NLS-1$
                                    nf.format(base.getSkippedCount())));
                }
                if (base.getFetchTimeAvg() > 0L) {
                    sb.append(MessageFormat.format(
                            Messages.getClientString("metrics.formatter.averageFetchTime.html", locale), //$NON-NLS-1$
                            HealthMetricsUtil.getDurationDisplay(base.getFetchTimeAvg(), locale)));
                }
                if (base.getTrsFetchCount() > 0L) {
                    sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.page.html", locale), //$NON-NLS-1$
                            nf.format(base.getTrsFetchCount())));
                }
                if (base.getTrsFetchTimeAvg() > 0L) {
                    sb.append(MessageFormat.format(
                            Messages.getClientString("metrics.formatter.page.averageFetchTime.html", locale), //$NON-NLS-1$
                            HealthMetricsUtil.getDurationDisplay(base.getTrsFetchTimeAvg(), locale)));
                }
            }
            // This break is written only when a base metric exists, matching the CRLF break in the
            // plain-text builder.
            sb.append("<br>"); //$NON-NLS-1$
        }
        if (deletion != null) {
            addErrorInfoAsHtml(sb, deletion.getErrorInfo());
        }
        if (base != null) {
            addErrorInfoAsHtml(sb, base.getErrorInfo());
        }
        sb.append("<br>"); //$NON-NLS-1$

        String durationMsg = getDurationMessage(deletion, base);
        if (!durationMsg.isEmpty()) {
            sb.append(MessageFormat
                    .format(Messages.getClientString("metrics.formatter.duration.html", locale), durationMsg)); //$NON-NLS-1$
        }

        return sb.toString();
    }

    /**
     * Names the JSON key "status" for the superclass.
     */
    @Override
    protected String getStatusKeyName() {
        return "status"; //$NON-NLS-1$
    }

    /**
     * Returns the status derived in the constructor, and falls back to the superclass value only
     * while the field is still null.
     */
    @Override
    public String getStatus() {
        if (this.status != null) {
            return this.status;
        }
        return super.getStatus();
    }
}
