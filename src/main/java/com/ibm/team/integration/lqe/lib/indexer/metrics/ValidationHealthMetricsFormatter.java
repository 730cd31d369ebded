/*
 * Turns one data source's validation and deletion-task metrics JSON into localized plain-text and
 * HTML health summaries plus a status string. The constructor wraps the optional "basemetric" and
 * "deletionmetric" objects, chooses a single outcome (failed, warnings, in progress, success, busy
 * or unknown), and fills the inherited content holder with a title and four detail renderings for
 * that outcome. The status-area builders assemble space-separated segments that are left empty
 * when there is nothing to say. They share getDurationMessage and, for failures and busy sources,
 * wrap part of the text in a link to the data-source details page. getStatus then reports the
 * outcome chosen in the constructor.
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

public final class ValidationHealthMetricsFormatter extends AbstractDataSourceHealthMetricFormatter
{
    /**
     * Shared by all instances; used only for the debug dump of the incoming metrics.
     */
    private static final Log logger = LogFactory.getLog(ValidationHealthMetricsFormatter.class);
    
    /**
     * Marker for an absent segment; the builders test segment lengths against it to decide on
     * spacing and on whether to show a duration.
     */
    private static final String EMPTY = "";
    
    /**
     * Outcome chosen once in the constructor; every branch there assigns it, and getStatus returns
     * it.
     */
    private final String status;
    
    /**
     * Classifies the metrics and renders all content eagerly, so the finished object only hands
     * out prepared strings. isBroken forces the failed outcome, and scheduledTime is used only by
     * the busy rendering.
     */
    public ValidationHealthMetricsFormatter(String ds, String dsLabel, JSONObject dsMetricsObject, String contextUrl, Locale locale, Integer timezoneOffset, String nodeId, Long scheduledTime, boolean isBroken, String appName)
    {
        super(HealthMetricType.validation, ds, dsLabel, dsMetricsObject, contextUrl, locale, timezoneOffset, nodeId, appName);
        // The guard avoids building the JSON string when debug logging is off.
        if( logger.isDebugEnabled() ) logger.debug("metrics=" + dsMetricsObject); //$NON-NLS-1$
        // The content field is inherited; it must exist before the branches below write titles and
        // details into it.
        this.content = new FormattedContent();
        // Either sub-object may be absent, so each wrapper is built only when its JSON object
        // exists, and the helpers accept null for either one.
        JSONObject base = dsMetricsObject.optJSONObject("basemetric"); //$NON-NLS-1$
        JSONObject deletionMetrics = dsMetricsObject.optJSONObject("deletionmetric"); //$NON-NLS-1$
        ValidationHealthMetrics bm = null;
        if( base != null ) {
            bm = new ValidationHealthMetrics(base);
        }
        DeletionTaskHealthMetrics dm = null;
        if( deletionMetrics != null ) {
            dm = new DeletionTaskHealthMetrics(deletionMetrics);
        }
        boolean actionRequired = false;
        boolean valInProgress = false;
        boolean valSuccessful = false;
        boolean actionRequiredBySkipped = false;
        boolean valBusy = false;
        // Deletion-task metrics win over validation metrics: when both exist, the deletion status
        // alone picks the flag.
        if (dm != null)
        {
            // Any deletion status other than "failed" or "INPROGRESS" counts as success.
            if ( "failed".equals(dm.getStatus()) ) //$NON-NLS-1$
            {
                actionRequired = true;
            } else if ( "INPROGRESS".equals(dm.getStatus()) ) //$NON-NLS-1$
            {
                valInProgress = true;
            } else
            {
                valSuccessful = true;
            }
        } else if ( bm != null )
        {
            // A busy data source is reported as busy before its validation status is looked at.
            if (bm.isDataSourceBusy())
            {
                valBusy = true;
            } else if ( "failed".equals(bm.getStatus()) ) //$NON-NLS-1$
            {
                // A failure is downgraded to a warning only when resources were skipped and no
                // errors were counted. For example, skipped 3 with errors 0 gives warnings, while
                // skipped 3 with errors 1 gives failed.
                if ( bm.getSkippedCount() > 0 && bm.getErrorCount() < 1)
                {
                    actionRequiredBySkipped = true;
                } else
                {
                    actionRequired = true;
                }
            } else if ( "INPROGRESS".equals(bm.getStatus()) ) //$NON-NLS-1$
            {
                valInProgress = true;
            }else{
                // Every non-failed validation status lands here, so without deletion metrics the
                // success outcome is never reached.
                valInProgress = true;
            }
        }
        // A broken data source overrides whatever the metrics say. Because the branches below test
        // actionRequired first, a broken source whose deletion is INPROGRESS still renders as
        // failed.
        if (isBroken)
        {
            actionRequired = true;
        }
        // The branch order sets precedence: failed, then warnings, in progress, success, busy, and
        // finally unknown.
        if (actionRequired) {
            this.status = "failed"; //$NON-NLS-1$
            //plain text
            this.content.titleAsText = MessageFormat.format(Messages.getClientString("metrics.formatter.datasource.validation.failed", locale), getDataSourceLabel()); //$NON-NLS-1$ 
            //html for status area 
            this.content.titleAsTextForStatus = Messages.getClientString("metrics.formatter.datasource.validation.failed.html.status", locale); //$NON-NLS-1$ 
            //html for details area
            this.content.detailsAsHtml = getDetailsAsHtml(dm, bm, this.content.titleAsText);
            
            // The status-area details are rendered twice, once plain and once with the details
            // link, so callers can choose either form.
            this.content.detailsAsText = getDetailsAsText(dm, bm, this.content.titleAsText);
            this.content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusFailed(dm, bm, false);
            this.content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusFailed(dm, bm, true);
        } else if (actionRequiredBySkipped) {
            this.status = "warnings"; //$NON-NLS-1$
            //plain text
            this.content.titleAsText = MessageFormat.format(Messages.getClientString("metrics.formatter.datasource.validationWithWarn", locale), getDataSourceLabel()); //$NON-NLS-1$ 
            //html for status area 
            this.content.titleAsTextForStatus = Messages.getClientString("metrics.formatter.datasource.validationWithWarn.html.status", locale); //$NON-NLS-1$ 
            //html for details area
            this.content.detailsAsHtml = getDetailsAsHtml(dm, bm, this.content.titleAsText);
            
            this.content.detailsAsText = getDetailsAsText(dm, bm, this.content.titleAsText);
            this.content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusFailedDueToSkipped(dm, bm, false);
            this.content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusFailedDueToSkipped(dm, bm, true);
        } else if(valInProgress) {
            this.status = "INPROGRESS"; //$NON-NLS-1$
            //plain text
            this.content.titleAsText = MessageFormat.format(Messages.getClientString("metrics.formatter.datasource.validating", locale), getDataSourceLabel()); //$NON-NLS-1$ 
            //html for status area 
            this.content.titleAsTextForStatus = Messages.getClientString("metrics.formatter.datasource.validating.html.status", locale); //$NON-NLS-1$ 
            //html for details area
            this.content.detailsAsHtml = getDetailsAsHtml(dm, bm, this.content.titleAsText);
            
            this.content.detailsAsText = getDetailsAsText(dm, bm, this.content.titleAsText);
            // In-progress details carry no link, so the plain and the linked variants get the same
            // string.
            this.content.detailsAsHtmlForStatus = this.getDetailsAsHtmlForStatusInProgress(dm, bm);
            this.content.detailsAsHtmlForStatusWithLinks = this.getDetailsAsHtmlForStatusInProgress(dm, bm);
        }else if (valSuccessful)
        {
			this.status = "success"; //$NON-NLS-1$
            // plain text
            this.content.titleAsText = MessageFormat.format(Messages.getClientString("metrics.formatter.datasource.validated", locale), //$NON-NLS-1$
                getDataSourceLabel());
            // html for status area
            this.content.titleAsTextForStatus = Messages.getClientString("metrics.formatter.datasource.validated.html.status", locale); //$NON-NLS-1$
            // html for details area
            this.content.detailsAsHtml = getDetailsAsHtml(dm, bm, this.content.titleAsText);
            
            this.content.detailsAsText = getDetailsAsText(dm, bm, this.content.titleAsText);
            this.content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusSuccess(dm, bm);
            this.content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusSuccess(dm, bm);
        }else if (valBusy)
        {
			// Busy shares the INPROGRESS status value but uses the busy title and the busy
			// details, which can include a retry time.
			this.status = "INPROGRESS"; //$NON-NLS-1$
            // plain text
            this.content.titleAsText = MessageFormat.format(Messages.getClientString("metrics.formatter.datasource.add.busy", locale), getDataSourceLabel());  //$NON-NLS-1$
            // html for status area
            this.content.titleAsTextForStatus = Messages.getClientString("metrics.formatter.datasource.add.busy.html.status", locale); //$NON-NLS-1$
            // html for details area
            this.content.detailsAsHtml = getDetailsAsHtml(dm, bm, this.content.titleAsText);
            
            this.content.detailsAsText = getDetailsAsText(dm, bm, this.content.titleAsText);
            this.content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusBusy(bm, false, scheduledTime);
            this.content.detailsAsHtmlForStatusWithLinks= getDetailsAsHtmlForStatusBusy(bm, true, scheduledTime);
        }
        else // unknown
        {
			// Reached only when neither metrics object was present and the source is not broken;
			// it reuses the validated title and the success details.
			this.status = "unknown"; //$NON-NLS-1$
            //plain text
            this.content.titleAsText = MessageFormat.format(Messages.getClientString("metrics.formatter.datasource.validated", locale), getDataSourceLabel()); //$NON-NLS-1$ 
            //html for status area 
            this.content.titleAsTextForStatus = Messages.getClientString("metrics.formatter.datasource.validated.html.status", locale); //$NON-NLS-1$ 
            //html for details area
            this.content.detailsAsHtml = getDetailsAsHtml(dm, bm, this.content.titleAsText);
            
            this.content.detailsAsText = getDetailsAsText(dm, bm, this.content.titleAsText);
            this.content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusSuccess(dm, bm);
            this.content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusSuccess(dm, bm);
        }
    }
    
    // Warning case: validation failed with skipped resources but no errors.
    private String getDetailsAsHtmlForStatusFailedDueToSkipped(DeletionTaskHealthMetrics dmetrics, ValidationHealthMetrics vmetrics, boolean includeLinks)
    {
        // Every segment starts empty and is filled only when its count is positive, so missing
        // metrics produce no stray words.
        String attempted = EMPTY;
        String processed = EMPTY;
        // The duration is computed first but kept below only if at least one count segment ends up
        // non-empty.
        String duration = getDurationMessage(dmetrics, vmetrics);
        String error = EMPTY;
        String warn = EMPTY;
        
        Locale locale = getLocale();
        String action = Messages.getClientString("metrics.formatter.actionRequired.html.status", locale); //$NON-NLS-1$
        
        if (vmetrics != null) {
            if (vmetrics.getEndTime() > 0) {
                // The timestamp comes from the validation end time, shown in the formatter's
                // locale and time-zone offset.
                attempted = MessageFormat.format(Messages.getClientString("metrics.formatter.lastAttemped.html.status", locale), 
                        DateUtil.getDisplayDateTime(vmetrics.getEndTime(), getLocale(), timezoneOffset));
            }
            
            if (vmetrics.getCommitted() > 0 || vmetrics.getIgnoredCount() > 0) {
                // Ignored resources count as processed. For example, committed 90, ignored 10 and
                // total 120 pass 100 and 120 to the processed message.
                processed = getProcessedMessage(vmetrics.getCommitted() + vmetrics.getIgnoredCount(), vmetrics.getTotalResources(), false, locale);
            }
            if (vmetrics.getErrorCount() > 0 ) {
                error = getErrorMessage(vmetrics.getErrorCount(), locale);
            }

            if (vmetrics.getSkippedCount() > 0 ) {
                warn = getSkippedMessage(vmetrics.getSkippedCount(), locale);
            }
        }
        
        // Without processed, warning or error text, a bare duration would have no context, so it
        // is dropped.
        if (processed.length() < 1 && warn.length() < 1 && error.length() < 1) duration = EMPTY;
        if (duration.length() > 0) {
            duration = MessageFormat.format(Messages.getClientString("metrics.formatter.duration.html.status", locale), duration); //$NON-NLS-1$
        }

        // Each non-empty segment gets a trailing space so the concatenation below reads as
        // separate phrases, and empty segments add nothing.
        if (attempted.length() > 0) attempted = attempted + " "; //$NON-NLS-1$
        if (processed.length() > 0) processed = processed + " "; //$NON-NLS-1$
        if (duration.length() > 0) duration = duration + " "; //$NON-NLS-1$
        if (error.length() > 0) error = error + " "; //$NON-NLS-1$
        if (warn.length() > 0) warn = warn + " "; //$NON-NLS-1$
        if (action.length() > 0) action = action + " "; //$NON-NLS-1$
        
        // The anchor opens before the error segment and closes after the action text, so the
        // error, warning and action phrases all become one link. Both query values are
        // URL-encoded.
        if ( includeLinks && getRootUrl() != null) {
            error = "<a class='important-link' href='" + getRootUrl() //$NON-NLS-1$
            + "/web/admin/data-source-details?url=" //$NON-NLS-1$
            + encodeQueryValue(getDataSource())
            + "&nodeId=" //$NON-NLS-1$
            + encodeQueryValue(nodeId) + "'>" //$NON-NLS-1$
            + error;
            action = action + "</a>"; //$NON-NLS-1$
        }
        
        // The segment order is fixed: when, how much, how long, errors, skipped, then the action
        // prompt.
        return attempted + processed + duration + error + warn + action;
    }
    
    private String getDetailsAsHtmlForStatusSuccess(DeletionTaskHealthMetrics dmetrics, ValidationHealthMetrics vmetrics)
    {
        String attempted = EMPTY;
        String processed = EMPTY;
        // Same duration rule as the other status builders: validation start time against the
        // deletion or validation end time.
        String duration = getDurationMessage(dmetrics, vmetrics);
        String error = EMPTY;
        String warn = EMPTY;
        
        Locale locale = getLocale();
        
        if (vmetrics != null) {
            if (vmetrics.getEndTime() > 0) {
                // Success uses the "last updated" wording instead of "last attempted".
                attempted = MessageFormat.format(Messages.getClientString("metrics.formatter.lastUpdated.html.status", locale), 
                        DateUtil.getDisplayDateTime(vmetrics.getEndTime(), getLocale(), timezoneOffset));
            }
            // Unlike the failure builders, processed is always computed here, even for zero
            // counts, and true is passed as the third argument.
            processed = getProcessedMessage(vmetrics.getCommitted() + vmetrics.getIgnoredCount(), vmetrics.getTotalResources(), true, locale);
            if (vmetrics.getErrorCount() > 0 ) {
                error = getErrorMessage(vmetrics.getErrorCount(), locale);
            }
            if (vmetrics.getSkippedCount() > 0 ) {
                warn = getSkippedMessage(vmetrics.getSkippedCount(), locale);
            }
        }
        
        // The duration is dropped when every count segment is empty.
        if (processed.length() < 1 && warn.length() < 1 && error.length() < 1) duration = EMPTY;
        if (duration.length() > 0) {
            duration = MessageFormat.format(Messages.getClientString("metrics.formatter.duration.html.status", locale), duration); //$NON-NLS-1$
        }

        if (attempted.length() > 0) attempted += " "; //$NON-NLS-1$
        if (processed.length() > 0) processed += " "; //$NON-NLS-1$
        if (duration.length() > 0) duration += " "; //$NON-NLS-1$
        if (error.length() > 0) error += " "; //$NON-NLS-1$
        if (warn.length() > 0) warn += " "; //$NON-NLS-1$
        
        // There is no action prompt and no link, so the same string serves both content variants.
        return attempted + processed + duration + error + warn;
    }
    
    private String getDetailsAsHtmlForStatusInProgress(DeletionTaskHealthMetrics dmetrics, ValidationHealthMetrics vmetrics)
    {
        String deleting = EMPTY;
        String processed = EMPTY;
        // The duration may run up to the current time when the end time is still before the start.
        String duration = getDurationMessage(dmetrics, vmetrics);
        String warn = EMPTY;
              
        Locale locale = getLocale();
        // Falls back to the JVM default locale for number formatting when the formatter has none.
        NumberFormat nf = locale != null ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
        if(vmetrics != null)
        {
            // Before anything is committed or ignored, progress is shown as the number of pages
            // fetched so far.
            if (vmetrics.getCommitted() > 0 || vmetrics.getIgnoredCount() > 0)
                processed = getProcessedMessage(vmetrics.getCommitted() + vmetrics.getIgnoredCount(), vmetrics.getTotalResources(), false, locale); 
            else
                processed = getProcessedPagesMessage(vmetrics.getTrsFetchCount(), locale);
            if (vmetrics.getSkippedCount() > 0) warn = getSkippedMessage(vmetrics.getSkippedCount(), locale);
        }
        else if (dmetrics != null)
        {
            // Deletion progress is shown only when validation metrics are absent. A positive
            // deleted count gives a "removed N" message, and zero gives the generic "removing
            // previous" message.
            if (dmetrics.getDeletedCount() > 0)
            {
                deleting = MessageFormat.format(Messages.getClientString("metrics.formatter.removed.html.status", locale), nf.format(dmetrics.getDeletedCount())); //$NON-NLS-1$ 
            }
            else
            {
                deleting = Messages.getClientString("metrics.formatter.removingPrevious.html.status", locale); //$NON-NLS-1$ 
            }
        }
        // The duration is shown only alongside some progress text.
        if (processed.length() < 1 && warn.length() < 1 && deleting.length() < 1) duration = EMPTY;
        if (duration.length() > 0)
        {
            duration = MessageFormat.format(Messages.getClientString("metrics.formatter.duration.html.status", locale), duration); //$NON-NLS-1$  
        }

        if (processed.length() > 0)
            processed += " "; //$NON-NLS-1$ 
        if (duration.length() > 0) duration += " "; //$NON-NLS-1$ 
        if (deleting.length() > 0) deleting += " "; //$NON-NLS-1$
        if (warn.length() > 0) warn += " "; //$NON-NLS-1$

        // The deletion phrase, when present, comes first.
        return deleting + processed + duration + warn;
    }
    
	private String getDetailsAsHtmlForStatusFailed(DeletionTaskHealthMetrics dmetrics, ValidationHealthMetrics vmetrics, boolean includeLinks)
    {
        String deleting = EMPTY;
        String attempted = EMPTY;
        String processed = EMPTY;
        String duration = getDurationMessage(dmetrics, vmetrics);
        String error = EMPTY;
        String warn = EMPTY;
        
        Locale locale = getLocale();
        // Every failed rendering ends with the localized action-required prompt, whether or not a
        // link is added.
        String action = Messages.getClientString("metrics.formatter.actionRequired.html.status", locale); //$NON-NLS-1$
        NumberFormat nf = locale != null ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();

        if (vmetrics != null) {
            if (vmetrics.getEndTime() > 0) {
                attempted = MessageFormat.format(Messages.getClientString("metrics.formatter.lastAttemped.html.status", locale), 
                        DateUtil.getDisplayDateTime(vmetrics.getEndTime(), getLocale(), timezoneOffset));
            }
            
            if (vmetrics.getCommitted() > 0 || vmetrics.getIgnoredCount() > 0) {
                processed = getProcessedMessage(vmetrics.getCommitted() + vmetrics.getIgnoredCount(), vmetrics.getTotalResources(), false, locale);
            }
            if (vmetrics.getErrorCount() > 0 ) {
                error = getErrorMessage(vmetrics.getErrorCount(), locale);
            }

            if (vmetrics.getSkippedCount() > 0 ) {
                warn = getSkippedMessage(vmetrics.getSkippedCount(), locale);
            }
        } else if (dmetrics != null)
        {
            // Unlike the in-progress builder, a zero deleted count adds nothing here.
            if ( dmetrics.getDeletedCount() > 0 ) {
                deleting = MessageFormat.format(Messages.getClientString("metrics.formatter.removed.html.status", locale), nf.format(dmetrics.getDeletedCount())); //$NON-NLS-1$
            } 
        }
        
        // All four count segments must be empty for the duration to be dropped.
        if (processed.length() < 1 && warn.length() < 1 && deleting.length() < 1 && error.length() < 1) duration = EMPTY;
        if (duration.length() > 0) {
            duration = MessageFormat.format(Messages.getClientString("metrics.formatter.duration.html.status", locale), duration); //$NON-NLS-1$
        }

        if (attempted.length() > 0) attempted += " "; //$NON-NLS-1$
        if (processed.length() > 0) processed += " "; //$NON-NLS-1$
        if (duration.length() > 0) duration += " "; //$NON-NLS-1$
        if (error.length() > 0) error += " "; //$NON-NLS-1$
        if (warn.length() > 0) warn += " "; //$NON-NLS-1$
        if (deleting.length() > 0) deleting += " "; //$NON-NLS-1$
        // As in the warning builder, the link spans the error, warning and action segments; the
        // deletion and timestamp phrases stay outside it.
        if (includeLinks && getRootUrl() != null) {
            error = "<a class='important-link' href='" + getRootUrl() //$NON-NLS-1$
            + "/web/admin/data-source-details?url=" //$NON-NLS-1$
            + encodeQueryValue(getDataSource())
            + "&nodeId=" //$NON-NLS-1$
            + encodeQueryValue(nodeId) + "'>" //$NON-NLS-1$
            + error;
            action += "</a>"; //$NON-NLS-1$
        }
        
        // The deletion phrase leads, followed by the same order as the warning builder.
        return deleting + attempted + processed + duration + error + warn + action;
    }
    
    /**
     * Takes only the validation metrics, since busy is chosen only when deletion metrics are
     * absent.
     */
    private String getDetailsAsHtmlForStatusBusy(ValidationHealthMetrics base, boolean includeLinks, Long scheduledTime)
    {
        Locale locale = getLocale();
        String busyMsg = Messages.getClientString("metrics.formatter.busy.html", locale); //$NON-NLS-1$
        String attempted = EMPTY;
        String retry = EMPTY;
        
        if (base != null) {
            if (base.getEndTime() > 0) {
                attempted = MessageFormat.format(Messages.getClientString("metrics.formatter.lastAttemped.html.status", locale), 
                        DateUtil.getDisplayDateTime(base.getEndTime(), getLocale(), timezoneOffset));
                // A retry time is shown only when an earlier attempt has an end time and the
                // caller supplied a scheduled time.
                if (scheduledTime != null) {
                    retry = MessageFormat.format(Messages.getClientString("metrics.formatter.retrySeconds.html.status", locale), 
                            DateUtil.getDisplayDateTime(scheduledTime.longValue(), getLocale(), timezoneOffset));
                }
            }
        }

        if (attempted.length() > 0) attempted += " "; //$NON-NLS-1$
        // The trailing space is added before any link wrapping, so it ends up inside the anchor.
        if (busyMsg.length() > 0) busyMsg += " "; //$NON-NLS-1$
        
        // Only the busy message becomes the link; the timestamp and retry text stay outside it.
        if ( includeLinks && getRootUrl() != null) {
            busyMsg = "<a class='important-link' href='" + getRootUrl() //$NON-NLS-1$
            + "/web/admin/data-source-details?url=" //$NON-NLS-1$
            + encodeQueryValue(getDataSource())
            + "&nodeId=" //$NON-NLS-1$
            + encodeQueryValue(nodeId) + "'>" //$NON-NLS-1$
            + busyMsg + "</a>"; //$NON-NLS-1$
        }
        
        // A leading space separates the retry text from the busy message or its closing anchor.
        if (retry.length() > 0) retry = " " + retry; //$NON-NLS-1$
        
        return attempted + busyMsg + retry;
    }
    
    /**
     * Encodes a query-string value for the details link. String.valueOf turns null into the text
     * "null" rather than failing.
     */
    private static String encodeQueryValue(Object value)
    {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this path signals an unexpected
            // environment rather than bad input.
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Returns a localized duration, or empty when there is no validation start time or the
     * interval is not positive.
     */
    private String getDurationMessage(DeletionTaskHealthMetrics dmetrics, ValidationHealthMetrics vmetrics)
    {
        String duration = EMPTY;
        if (vmetrics != null && vmetrics.getStartTime() > 0)
        {
            // Deletion metrics, when present, supply the end time, so the duration covers
            // validation plus deletion.
            long endTime = dmetrics == null ? vmetrics.getEndTime() : dmetrics.getEndTime();
            // An end time before the start means the run is still going. For example, start 1000
            // with end 0 measures up to the current time.
            if (endTime < vmetrics.getStartTime())
            {
                endTime = System.currentTimeMillis();
            }
            long diff = endTime - vmetrics.getStartTime();
            if (diff > 0){
                duration = HealthMetricsUtil.getDurationDisplay(diff, getLocale());
            }
        }
        return duration;
    }

    @Override
    public String metricTypeAsText() 
    {
        // Localized label for the validation category.
        return Messages.getClientString("feed.category.type.term.label.validation", getLocale()); //$NON-NLS-1$ 
    }
    
    private String getDetailsAsText(DeletionTaskHealthMetrics dmetrics, ValidationHealthMetrics vmetrics, String title)
    {
        // StringBuffer is used only locally; it accumulates a CRLF-separated report.
        StringBuffer htmlContent = new StringBuffer();
                
        // title
        htmlContent.append(MessageFormat.format("[{0}]\r\n\r\n", title)); //$NON-NLS-1$
        Locale locale = getLocale();
        NumberFormat nf = locale != null ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
        if (vmetrics != null)
        {
            // A busy source shows only the busy text, with no counts or performance figures.
            if (vmetrics.isDataSourceBusy())
            {
                // Busy message.
                htmlContent.append(Messages.getClientString("metrics.formatter.busy.text", locale)); //$NON-NLS-1$
            } else
            {
                // Committed resources after validation.
                htmlContent.append(MessageFormat.format(Messages.getClientString("metrics.formatter.validation.after.text", locale), //$NON-NLS-1$
                    nf.format(vmetrics.getCommitted())));
                htmlContent.append("\r\n"); //$NON-NLS-1$

                // Missing and outdated resources, excluding skipped and ignored ones.
                htmlContent.append(MessageFormat.format(Messages.getClientString("metrics.formatter.validation.updated.text", locale), //$NON-NLS-1$ 
                    nf.format(vmetrics.getMissingResourcesCount() + vmetrics.getOutdatedResourcesCount() - vmetrics.getSkippedCount() - vmetrics.getIgnoredCount())));

                // Skipped count.
                if (vmetrics.getSkippedCount() > 0)
                {
                    htmlContent.append(MessageFormat
                        .format(Messages.getClientString("metrics.formatter.skipped.text", locale), //$NON-NLS-1$ 
                            nf.format(vmetrics.getSkippedCount())));
                }

                // Resources removed by the deletion task.
                htmlContent.append(MessageFormat.format(Messages.getClientString("metrics.formatter.validation.removed.text", locale), nf.format((dmetrics == null) ? 0 : dmetrics.getDeletedCount()))); //$NON-NLS-1$ 
                htmlContent.append("\r\n"); //$NON-NLS-1$

                // performance
                if (vmetrics.getTrsFetchCount() > 0 || vmetrics.getFetchTimeAvg() > 0 || vmetrics.getTrsFetchTimeAvg() > 0) {
                    htmlContent.append(Messages.getClientString("metrics.formatter.performance.text", locale)); //$NON-NLS-1$ 
                    if (vmetrics.getTrsFetchCount() > 0) {
                        htmlContent.append(MessageFormat.format(Messages.getClientString("metrics.formatter.page.text", locale), nf.format(vmetrics.getTrsFetchCount()))); //$NON-NLS-1$ 
                    }
                    if (vmetrics.getFetchTimeAvg() > 0) {
                        htmlContent.append(MessageFormat.format(Messages.getClientString("metrics.formatter.averageFetchTime.text",  //$NON-NLS-1$
                            locale), HealthMetricsUtil.getDurationDisplay(vmetrics.getFetchTimeAvg(), locale)));
                    }
                    if (vmetrics.getTrsFetchTimeAvg() > 0) {
                        htmlContent.append(MessageFormat.format(Messages.getClientString("metrics.formatter.page.averageFetchTime.text", //$NON-NLS-1$
                            locale), HealthMetricsUtil.getDurationDisplay(vmetrics.getTrsFetchTimeAvg(), locale)));
                    }
                }
            }
        } 
        // Separates the counts from the error details even when no validation metrics were
        // printed.
        htmlContent.append("\r\n"); //$NON-NLS-1$
        
        if (dmetrics != null)
        {
            // Deletion errors are listed before validation errors, using the inherited helper.
            addErrorInfoAsText(htmlContent, dmetrics.getErrorInfo());
        }

        if (vmetrics != null)
        {
            addErrorInfoAsText(htmlContent, vmetrics.getErrorInfo());
        }

        htmlContent.append("\r\n"); //$NON-NLS-1$
        
        // Duration, only when deletion metrics are present.
        if (dmetrics != null && dmetrics.getStartTime() > 0) {
            String duration = getDurationMessage(dmetrics, vmetrics);
            htmlContent.append(MessageFormat.format(Messages.getClientString("metrics.formatter.duration.text", locale), duration)); //$NON-NLS-1$ 
        }

        return htmlContent.toString();
    }
    
    private String getDetailsAsHtml(DeletionTaskHealthMetrics dmetrics, ValidationHealthMetrics vmetrics, String title)
    {
        // HTML twin of getDetailsAsText: same sections and conditions, with <br> in place of CRLF
        // and the .html message keys.
        StringBuffer htmlContent = new StringBuffer();

        // title
        htmlContent.append(MessageFormat.format("<div class=\"title\">{0}</div>", StringEscapeUtils.escapeHtml4(title))); //$NON-NLS-1$
        Locale locale = getLocale();
        NumberFormat nf = locale != null ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
        if (vmetrics != null)
        {
            // As in the text version, the busy message replaces all counts.
            if (vmetrics.isDataSourceBusy())
            {
                // Busy message.
                htmlContent.append(Messages.getClientString("metrics.formatter.busy.html", locale)); //$NON-NLS-1$
            } else
            {
                // Committed resources after validation.
                htmlContent.append(MessageFormat.format(Messages.getClientString("metrics.formatter.validation.after.html", locale), //$NON-NLS-1$
                    nf.format(vmetrics.getCommitted())));
                htmlContent.append("<br>"); //$NON-NLS-1$

                // Missing and outdated resources, excluding skipped and ignored ones.
                htmlContent.append(MessageFormat.format(Messages.getClientString("metrics.formatter.validation.updated.html", locale), //$NON-NLS-1$
                    nf.format(vmetrics.getMissingResourcesCount() + vmetrics.getOutdatedResourcesCount() - vmetrics.getSkippedCount() - vmetrics.getIgnoredCount())));

                // Skipped count.
                if (vmetrics.getSkippedCount() > 0)
                {
                    htmlContent.append(MessageFormat.format(Messages.getClientString("metrics.formatter.skipped.html", locale), //$NON-NLS-1$
                        nf.format(vmetrics.getSkippedCount())));
                }

                // Resources removed by the deletion task.
                htmlContent.append(MessageFormat.format(Messages.getClientString("metrics.formatter.validation.removed.html", locale), nf.format((dmetrics == null) ? 0 : dmetrics.getDeletedCount()))); //$NON-NLS-1$ 
                htmlContent.append("<br>"); //$NON-NLS-1$

                // performance,  trsFetch
                if (vmetrics.getTrsFetchCount() > 0 || vmetrics.getFetchTimeAvg() > 0 || vmetrics.getTrsFetchTimeAvg() > 0) {
                    htmlContent.append(Messages.getClientString("metrics.formatter.performance.html", locale)); //$NON-NLS-1$
                    if (vmetrics.getTrsFetchCount() > 0) {
                        htmlContent.append(MessageFormat.format(Messages.getClientString("metrics.formatter.page.html", locale), 
                                                                  nf.format(vmetrics.getTrsFetchCount()))); 
                    }
                    if (vmetrics.getFetchTimeAvg() > 0) {
                        htmlContent.append(MessageFormat.format(Messages.getClientString("metrics.formatter.averageFetchTime.html", locale),  //$NON-NLS-1$
                                                                  HealthMetricsUtil.getDurationDisplay(vmetrics.getFetchTimeAvg(), locale)));
                    }
                    if (vmetrics.getTrsFetchTimeAvg() > 0) {
                        htmlContent.append(MessageFormat.format(Messages.getClientString("metrics.formatter.page.averageFetchTime.html", locale), //$NON-NLS-1$
                                                                  HealthMetricsUtil.getDurationDisplay(vmetrics.getTrsFetchTimeAvg(), locale)));
                    }
                }
            }
        } 
        // Separator before the error sections, written whether or not any counts were shown.
        htmlContent.append("<br>"); //$NON-NLS-1$
        
        if (dmetrics != null)
        {
            // Deletion errors first, then validation errors, matching the text report.
            addErrorInfoAsHtml(htmlContent, dmetrics.getErrorInfo());
        }

        if (vmetrics != null)
        {
            addErrorInfoAsHtml(htmlContent, vmetrics.getErrorInfo());
        }

        htmlContent.append("<br>"); //$NON-NLS-1$
        
        // Same gate as the text report: only a deletion with a start time adds the duration line.
        if (dmetrics != null && dmetrics.getStartTime() > 0) {
            String duration = getDurationMessage(dmetrics, vmetrics);
            htmlContent.append(MessageFormat.format(Messages.getClientString("metrics.formatter.duration.html", getLocale()), duration)); //$NON-NLS-1$  
        }

        return htmlContent.toString();
    }

    @Override
    protected String getStatusKeyName() 
    {
        // Supplies the key name "status" through the base-class hook.
        return "status"; //$NON-NLS-1$
    }
    
    @Override
    public String getStatus()
    {
        // Falls back to the superclass value only while the field is still null; every branch of
        // the constructor assigns it.
        if (this.status != null) return this.status;
        return super.getStatus();
    }
}
