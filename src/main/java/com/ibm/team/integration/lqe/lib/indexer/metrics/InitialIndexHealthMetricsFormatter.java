/*
 * Builds localized health-report text for the initial indexing of one data source from a JSON
 * object with optional "basemetric" (indexing) and "deletionmetric" (deletion) sub-objects. The
 * constructor parses both sub-objects and picks a single status: busy, failed, warnings, in
 * progress, success, or unknown. It then fills every field of a FormattedContent with a title,
 * HTML and plain-text details, and short HTML status lines with and without a details link. The
 * indexing metrics decide the status whenever they exist; the detail builders still merge both
 * phases. All work runs once in the constructor, so status and content are fixed after
 * construction, and getStatus returns that status.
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
 * Health metrics formatter for initial indexing operations. 
 */
public final class InitialIndexHealthMetricsFormatter extends AbstractDataSourceHealthMetricFormatter {
    
    /** Message logger */
    private static final Log logger = LogFactory.getLog(InitialIndexHealthMetricsFormatter.class);
    
    /** 
     * Empty string 
     */
    private static final String EMPTY = "";
    
    /** formatted status */
    private final String status;
       
    /**
     * Constructor.
     * @param dataSource            data source
     * @param dataSourceLabel       data source label
     * @param metricJson            JSON object for the individual metrics
     * @param rootUrl               server root URL
     * @param locale                client's locale
     * @param timezoneOffset        client's timezone offset (if set)
     * @param nodeId                node identifier
     * @param scheduledTime         time of next retry
     * @param appName               application name 
     */
    public InitialIndexHealthMetricsFormatter(String dataSource, String dataSourceLabel, JSONObject metricJson, String rootUrl,
                                              Locale locale, Integer timezoneOffset,String nodeId, Long scheduledTime, String appName) {
        // Passes the fixed initial-index metric type. The helpers below read locale, root URL,
        // data source, node id and timezone offset from superclass state, which is set up by this
        // call.
        super(HealthMetricType.initialindex, dataSource, dataSourceLabel, metricJson, rootUrl, locale, timezoneOffset, nodeId,appName);
        
        // The guard avoids building the concatenated JSON string when debug logging is off.
        if(logger.isDebugEnabled()) {
            logger.debug("metrics=" + metricJson);
        }
        
        // prepare formatted content
        content = new FormattedContent();
        
        // get the metrics objects from the JSON object
        JSONObject baseObject = metricJson.optJSONObject("basemetric");
        // optJSONObject yields null when a key is absent, so either phase, or both, may be
        // missing. Every helper below checks both objects for null.
        JSONObject deletionObject = metricJson.optJSONObject("deletionmetric");
        // Holds null when no indexing metrics were reported. The status choice and every detail
        // builder treat that as "indexing not started".
        BaseIndexHealthMetrics base = null;
        if (baseObject != null) {
            base = new BaseIndexHealthMetrics(baseObject);
        }
        // Holds null when no deletion metrics were reported. The durations computed below then
        // stay empty, because they are measured from the deletion start time.
        DeletionTaskHealthMetrics deletion = null;
        if (deletionObject != null) {
            deletion = new DeletionTaskHealthMetrics(deletionObject);
        }
        
        // determine which status to use
        //  - status indicates phase of indexing (including deletion prior to indexing)
        //  - detail text includes ALL metrics (deletion and indexing)
        boolean statusFailed = false;
        // At most one flag ends up true. If both metric objects are null, none is set and the
        // final else branch produces the "unknown" status.
        boolean statusInProgress = false;
        boolean statusSuccess = false;
        boolean statusFailedDueToSkipped = false;
        boolean statusBusy = false;
        // Indexing metrics take precedence over deletion metrics. Busy is tested before the status
        // string, so a busy data source never reports failed, even if its status says so.
        if (base != null) {
            if (base.isDataSourceBusy()) {
                statusBusy = true;
            } else if ("failed".equals(base.getStatus())) {
                // A failure with skipped resources but no errors becomes a warning. Example:
                // status "failed", skipped 3, errors 0 gives warnings; skipped 3, errors 1 gives
                // failed; skipped 0, errors 0 gives failed.
                if (base.getSkippedCount() > 0 && base.getErrorCount() < 1) {
                    statusFailedDueToSkipped = true;
                } else {
                    statusFailed = true;
                }
            } else if ("INPROGRESS".equals(base.getStatus())) {
                statusInProgress = true;
            } else {
               statusSuccess = true;
            }
        } else if (deletion != null) {
            // With only deletion metrics, anything other than "failed" counts as in progress,
            // including statuses that would mean success for indexing.
            if ("failed".equals(deletion.getStatus())) {
                statusFailed = true;
            } else if ("INPROGRESS".equals(deletion.getStatus())) {
                statusInProgress = true;
            } else {
                statusInProgress = true;
            }
        }
        
        // determine status text
        if(statusFailed) {
            // The title embeds the data source label, while the status title is a fixed localized
            // string. The details use the failure builder, which adds the action text and the
            // optional retry time.
            status = "failed";
            content.titleAsText = MessageFormat.format(Messages.getClientString("metrics.formatter.datasource.add.failed", locale), getDataSourceLabel());
            content.titleAsTextForStatus = Messages.getClientString("metrics.formatter.datasource.add.failed.html.status", locale);
            content.detailsAsHtml = getDetailsAsHtml(deletion, base, content.titleAsText);
            content.detailsAsText = getDetailsAsText(deletion, base, content.titleAsText);
            // The same builder is called twice: once without the details-page link and once with
            // it.
            content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusFailed(deletion, base, false, scheduledTime);
            content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusFailed(deletion, base, true, scheduledTime);
        } else if (statusFailedDueToSkipped) {            
            // Skipped-only failures are reported with the status "warnings", and the "added with
            // warnings" texts replace the failure texts.
            status = "warnings";
            content.titleAsText = MessageFormat.format(Messages.getClientString("metrics.formatter.datasource.addedWithWarn", locale), getDataSourceLabel());
            content.titleAsTextForStatus = Messages.getClientString("metrics.formatter.datasource.addedWithWarn.html.status", locale);
            content.detailsAsHtml = getDetailsAsHtml(deletion, base, content.titleAsText);
            content.detailsAsText = getDetailsAsText(deletion, base, content.titleAsText);
            // The link and non-link variants differ only in the anchor wrapped around the error
            // and action text.
            content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusFailedDueToSkipped(deletion, base, false);
            content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusFailedDueToSkipped(deletion, base, true);
        } else if(statusInProgress) {
            // The in-progress builder creates no links, so both status-detail fields receive
            // identical text.
            status = "INPROGRESS";
            content.titleAsText = MessageFormat.format(Messages.getClientString("metrics.formatter.datasource.adding", locale), getDataSourceLabel());
            content.titleAsTextForStatus = Messages.getClientString("metrics.formatter.datasource.adding.html.status", locale);
            content.detailsAsHtml = getDetailsAsHtml(deletion, base, content.titleAsText);
            content.detailsAsText = getDetailsAsText(deletion, base, content.titleAsText);
            content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusInProgress(deletion, base);
            content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusInProgress(deletion, base);
        } else if (statusSuccess) {        
            // Success also creates no links, so both status-detail fields get the same output.
            status = "success";
            content.titleAsText = MessageFormat.format(Messages.getClientString("metrics.formatter.datasource.added", locale), getDataSourceLabel());
            content.titleAsTextForStatus = Messages.getClientString("metrics.formatter.datasource.added.html.status", locale);
            content.detailsAsHtml = getDetailsAsHtml(deletion, base, content.titleAsText);
            content.detailsAsText = getDetailsAsText(deletion, base, content.titleAsText);
            content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusSuccess(deletion, base);
            content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusSuccess(deletion, base);
        } else if (statusBusy) {
            // Busy reports the status "INPROGRESS", but uses busy-specific titles and a builder
            // that can include the next retry time.
            status = "INPROGRESS";
            content.titleAsText = MessageFormat.format(Messages.getClientString("metrics.formatter.datasource.add.busy", locale), getDataSourceLabel());
            content.titleAsTextForStatus = Messages.getClientString("metrics.formatter.datasource.add.busy.html.status", locale);
            content.detailsAsHtml = getDetailsAsHtml(deletion, base, content.titleAsText);
            content.detailsAsText = getDetailsAsText(deletion, base, content.titleAsText);
            content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusBusy(base, false, scheduledTime);
            content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusBusy(base, true, scheduledTime);
        } else {
            // just assign a default value
            status = "unknown";
            // Reached only when both metric objects are null. The success texts are reused with
            // null metrics, so the details contain little more than the title.
            content.titleAsText = MessageFormat.format(Messages.getClientString("metrics.formatter.datasource.added", locale), getDataSourceLabel());
            content.titleAsTextForStatus = Messages.getClientString("metrics.formatter.datasource.added.html.status", locale);
            content.detailsAsHtml = getDetailsAsHtml(deletion, base, content.titleAsText);
            content.detailsAsText = getDetailsAsText(deletion, base, content.titleAsText);
            content.detailsAsHtmlForStatus = getDetailsAsHtmlForStatusSuccess(deletion, base);
            content.detailsAsHtmlForStatusWithLinks = getDetailsAsHtmlForStatusSuccess(deletion, base);
        }
           
    }
    
    /**
     * Get details about data source preparation that failed only because of skipped resources, with an optional
     * link to the data source details page.  
     * @param deletion deletion metrics
     * @param base indexing metrics
     * @param createLinks create links in the message
     * @return formatted status text
     */
    private String getDetailsAsHtmlForStatusFailedDueToSkipped(DeletionTaskHealthMetrics deletion, BaseIndexHealthMetrics base, boolean createLinks) {
        // get the formatted details
        String lastAttemptedMsg = EMPTY;
        // Every part starts empty and stays empty when its data is missing. The separator step
        // below only adds a space to non-empty parts, so an absent part leaves no gap.
        String processedMsg = EMPTY;
        // The duration is measured from the deletion start time. It is computed before deciding
        // whether to keep it.
        String durationMsg = getDurationMessage(deletion, base);
        String errorMsg = EMPTY;
        String warnMsg = EMPTY;
        String fetchMsg = EMPTY;
        Locale locale = getLocale();
        // Unlike the other parts, the action-required text is always present in this builder.
        String actionMsg = Messages.getClientString("metrics.formatter.actionRequired.html.status", locale);
        if (base != null) {
            // An end time of zero or less counts as not set, so no "last attempted" text appears.
            if (base.getEndTime() > 0) {
                lastAttemptedMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.lastAttemped.html.status", locale),
                                                        DateUtil.getDisplayDateTime(base.getEndTime(), getLocale(), timezoneOffset));
            }
            // Processed counts committed plus ignored resources. Example: committed 90, ignored
            // 10, total 120 passes 100 of 120 to the processed message.
            if (base.getCommitted() > 0 || base.getIgnoredCount() > 0) {
                processedMsg = getProcessedMessage(base.getCommitted() + base.getIgnoredCount(), base.getTotalResources(), false, locale);
            }
            if (base.getErrorCount() > 0) {
                errorMsg = getErrorMessage(base.getErrorCount(), locale);
            }
            if (base.getSkippedCount() > 0) {
                warnMsg = getSkippedMessage(base.getSkippedCount(), locale);
            }
            // get average fetch time for this indexing session
            if (base.getFetchTimeAvg() > 0) {
                // The average fetch time is shown only when positive, formatted by the shared
                // duration display.
                fetchMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.averageFetchTime.html", locale), HealthMetricsUtil.getDurationDisplay(base.getFetchTimeAvg(), locale));
            }
        }

        // ... discard duration if no processing was done (leftover from deletion phase)
        if ((processedMsg.length() < 1) && (warnMsg.length() < 1) && (errorMsg.length() < 1)) {
            durationMsg = EMPTY;
        }
        
        // ... format duration and add separators
        if (durationMsg.length() > 0) {
            // The duration is wrapped in its template only after the emptiness test above, so an
            // empty duration never yields template text.
            durationMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.duration.html.status", locale), durationMsg);
        }
        // Each non-empty part gets a trailing space, so joining them produces single spaces
        // between parts and one trailing space.
        if (lastAttemptedMsg.length() > 0) {
            lastAttemptedMsg = lastAttemptedMsg + " ";
        }
        if (processedMsg.length() > 0) {
            processedMsg = processedMsg + " ";
        }
        if (durationMsg.length() > 0) {
            durationMsg = durationMsg + " ";
        }
        if (errorMsg.length() > 0) {
            errorMsg = errorMsg + " ";
        }
        if (warnMsg.length() > 0) {
            warnMsg = warnMsg + " ";
        }
        if (actionMsg.length() > 0) {
            actionMsg = actionMsg + " ";
        }
        if (fetchMsg.length() > 0) {
            fetchMsg = fetchMsg + " ";
        }
        
        // create links (optional)
        if (createLinks && getRootUrl() != null) {            
            // The anchor opens before the error text and is closed after the action text. The link
            // therefore spans errors, warnings and action required. The data source URL is encoded
            // into the query string.
            errorMsg = "<a class='important-link' href='" +
            		   getRootUrl() +
                       "/web/admin/data-source-details?url=" +
                       UriUtil.encode(getDataSource())+ "&nodeId=" +nodeId+
                       "'>" + errorMsg;
            actionMsg = actionMsg + "</a>";
        }
        
        // return combined details
        return lastAttemptedMsg + processedMsg + durationMsg + fetchMsg + errorMsg + warnMsg + actionMsg;
    }
    
    /**
     * Get details about successful data source preparation.
     * @param deletion deletion metrics
     * @param base indexing metrics
     * @return formatted status text
     */
    private String getDetailsAsHtmlForStatusSuccess(DeletionTaskHealthMetrics deletion, BaseIndexHealthMetrics base) {
        // get the formatted details
        String lastAttemptedMsg = EMPTY;
        // Mirrors the skipped-only builder, but has no action text and no links.
        String processedMsg = EMPTY;
        String durationMsg = getDurationMessage(deletion, base);
        String errorMsg = EMPTY;
        String warnMsg = EMPTY;
        String fetchMsg = EMPTY;
        Locale locale = getLocale();
        if (base != null) {
            if (base.getEndTime() > 0) {
                // Success uses the "last updated" wording instead of "last attempted".
                lastAttemptedMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.lastUpdated.html.status", locale),
                                                        DateUtil.getDisplayDateTime(base.getEndTime(), locale, timezoneOffset));
            }
            // Unlike the other builders, the processed message is requested even when committed
            // and ignored are both zero. The flag passed is true here.
            processedMsg = getProcessedMessage(base.getCommitted() + base.getIgnoredCount(), base.getTotalResources(), true, locale);
            if (base.getErrorCount() > 0) {
                errorMsg = getErrorMessage(base.getErrorCount(), locale);
            }
            if (base.getSkippedCount() > 0) {
                warnMsg = getSkippedMessage(base.getSkippedCount(), locale);
            }
            // get average fetch time for this indexing session
            if (base.getFetchTimeAvg() > 0) {
                fetchMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.averageFetchTime.html", locale), HealthMetricsUtil.getDurationDisplay(base.getFetchTimeAvg(), locale));
            }
        }

        // ... discard duration if no processing was done (leftover from deletion phase)
        if ((processedMsg.length() < 1) && (warnMsg.length() < 1) && (errorMsg.length() < 1)) {
            durationMsg = EMPTY;
        }

        // ... format duration and add separators
        if (durationMsg.length() > 0) {
            durationMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.duration.html.status", locale), durationMsg);
        }
        if (lastAttemptedMsg.length() > 0) {
            lastAttemptedMsg = lastAttemptedMsg + " ";
        }
        if (processedMsg.length() > 0) {
            processedMsg = processedMsg + " ";
        }
        if (durationMsg.length() > 0) {
            durationMsg = durationMsg + " ";
        }
        if (errorMsg.length() > 0) {
            errorMsg = errorMsg + " ";
        }
        if (warnMsg.length() > 0) {
            warnMsg = warnMsg + " ";
        }
        if (fetchMsg.length() > 0) {
            fetchMsg = fetchMsg + " ";
        }
        
        // return combined details
        return lastAttemptedMsg + processedMsg + durationMsg + fetchMsg + errorMsg + warnMsg;
    }
    
    /**
     * Get details about in-progress data source preparation.
     * @param deletion deletion metrics
     * @param base indexing metrics
     * @return formatted status text
     */
    private String getDetailsAsHtmlForStatusInProgress(DeletionTaskHealthMetrics deletion, BaseIndexHealthMetrics base) {
        // get the formatted details
        String deletionMsg = EMPTY;
        // Holds deletion progress. It is filled only when indexing metrics are absent.
        String processedMsg = EMPTY;
        String durationMsg = getDurationMessage(deletion, base);
        String warnMsg = EMPTY;
        String fetchMsg = EMPTY;
        Locale locale = getLocale();
        // Falls back to the default-locale formatter when no locale is set. It is used only to
        // format the deleted count.
        NumberFormat nf = locale != null ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
        if (base != null) {
            // Before any resource is committed or ignored, progress is shown as the number of
            // fetched pages instead.
            if (base.getCommitted() > 0 || base.getIgnoredCount() > 0) {
                processedMsg = getProcessedMessage(base.getCommitted() + base.getIgnoredCount(), base.getTotalResources(), false, locale);
            } else {
                processedMsg = getProcessedPagesMessage(base.getTrsFetchCount(), locale);
            }
            if (base.getSkippedCount() > 0) {
                warnMsg = getSkippedMessage(base.getSkippedCount(), locale);
            }
            // get average fetch time for this indexing session
            if (base.getFetchTimeAvg() > 0) {
                fetchMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.averageFetchTime.html", locale), HealthMetricsUtil.getDurationDisplay(base.getFetchTimeAvg(), locale));
            }
        } else if (deletion != null) {
            if (deletion.getDeletedCount() > 0) {
                deletionMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.removed.html.status", locale), nf.format(deletion.getDeletedCount()));
            } else {
                // A deletion count of zero still yields a "removing previous" message, so the
                // deletion phase always shows some text here.
                deletionMsg = Messages.getClientString("metrics.formatter.removingPrevious.html.status", locale);
            }
        }

        // ... discard duration if no processing was done (leftover from deletion phase)
        if ((processedMsg.length() < 1) && (warnMsg.length() < 1) && (deletionMsg.length() < 1)) {
            durationMsg = EMPTY;
        }

        // ... format duration and add separators
        if (durationMsg.length() > 0) {
            durationMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.duration.html.status", locale), durationMsg);
        }
        if (processedMsg.length() > 0) {
            processedMsg = processedMsg + " ";
        }
        if (durationMsg.length() > 0) {
            durationMsg = durationMsg + " ";
        }
        if (deletionMsg.length() > 0) {
            deletionMsg = deletionMsg + " ";
        }
        if (warnMsg.length() > 0) {
            warnMsg = warnMsg + " ";
        }
        if (fetchMsg.length() > 0) {
            fetchMsg = fetchMsg + " ";
        }
        
        // return combined details
        return deletionMsg + processedMsg + durationMsg + fetchMsg + warnMsg;
    }
    
    /**
     * Get details about data source preparation failure, including a link to the
     * data source details page (if requested) and the next retry time (if available).
     * @param deletion deletion metrics
     * @param base indexing metrics
     * @param createLinks create links in the message
     * @param scheduledTime target time for next retry
     * @return formatted status text
     */
    private String getDetailsAsHtmlForStatusFailed(DeletionTaskHealthMetrics deletion, BaseIndexHealthMetrics base, boolean createLinks, Long scheduledTime) {
        // get the formatted details
        String deletionMsg = EMPTY;
        // Holds the deleted count. It is used only when indexing metrics are absent.
        String lastAttemptedMsg = EMPTY;
        String processedMsg = EMPTY;
        String durationMsg = getDurationMessage(deletion, base);
        String errorMsg = EMPTY;
        String warnMsg = EMPTY;
        String retryMsg = EMPTY;
        String fetchMsg = EMPTY;
        Locale locale = getLocale();
        // The action-required text is always included and, with links, closes the anchor.
        String actionMsg = Messages.getClientString("metrics.formatter.actionRequired.html.status", locale);
        NumberFormat nf = locale != null ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
        if (base != null) {
            // The retry time is shown only when both a positive end time and a scheduled time
            // exist. Without a last attempt, no retry line appears.
            if (base.getEndTime() > 0) {
                lastAttemptedMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.lastAttemped.html.status", locale),
                                                        DateUtil.getDisplayDateTime(base.getEndTime(), getLocale(), timezoneOffset));
                if (scheduledTime != null) {
                    retryMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.retrySeconds.html.status", locale),
                                                    DateUtil.getDisplayDateTime(scheduledTime.longValue(), getLocale(), timezoneOffset));
                }
            }
            // The processed message appears only when something was committed or ignored, so a
            // failure before any progress omits it.
            if (base.getCommitted() > 0 || base.getIgnoredCount() > 0) {
                processedMsg = getProcessedMessage(base.getCommitted() + base.getIgnoredCount(), base.getTotalResources(), false, locale);
            }
            if (base.getErrorCount() > 0) {
                errorMsg = getErrorMessage(base.getErrorCount(), locale);
            }
            if (base.getSkippedCount() > 0) {
                warnMsg = getSkippedMessage(base.getSkippedCount(), locale);
            }
            // get average fetch time for this indexing session
            if (base.getFetchTimeAvg() > 0) {
                fetchMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.averageFetchTime.html", locale), HealthMetricsUtil.getDurationDisplay(base.getFetchTimeAvg(), locale));
            }
        } else if (deletion != null) {
            if (deletion.getDeletedCount() > 0) {
                deletionMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.removed.html.status", locale), nf.format(deletion.getDeletedCount()));
            }
        }
        
        // ... discard duration if no processing was done (leftover from deletion phase)
        if ((processedMsg.length() < 1) && (warnMsg.length() < 1) && (deletionMsg.length() < 1) && (errorMsg.length() < 1)) {
            durationMsg = EMPTY;
        }
        
        // ... format duration and add separators
        if (durationMsg.length() > 0) {
            durationMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.duration.html.status", locale), durationMsg);
        }
        if (lastAttemptedMsg.length() > 0) {
            lastAttemptedMsg = lastAttemptedMsg + " ";
        }
        if (processedMsg.length() > 0) {
            processedMsg = processedMsg + " ";
        }
        if (durationMsg.length() > 0) {
            durationMsg = durationMsg + " ";
        }
        if (errorMsg.length() > 0) {
            errorMsg = errorMsg + " ";
        }
        if (warnMsg.length() > 0) {
            warnMsg = warnMsg + " ";
        }
        if (deletionMsg.length() > 0) {
            deletionMsg = deletionMsg + " ";
        }
        if (fetchMsg.length() > 0) {
            fetchMsg = fetchMsg + " ";
        }
        
        
        // create links (optional)
        if (createLinks && getRootUrl() != null) {
            // The link wraps error, warning and action text. It is built the same way as in the
            // skipped-only builder.
            errorMsg = "<a class='important-link' href='" +
                        getRootUrl() +
                        "/web/admin/data-source-details?url=" +
                        UriUtil.encode(getDataSource())+ "&nodeId=" +nodeId+
                        "'>" + errorMsg;
            actionMsg = actionMsg + "</a>";
        }
        
        // return combined details
        if ( retryMsg.length()>0){
        	retryMsg = " "+retryMsg;
        }
        return deletionMsg + lastAttemptedMsg + processedMsg + durationMsg + fetchMsg + errorMsg + warnMsg + actionMsg + retryMsg;
    }
    /**
     * Get details about busy data source.
     * @param base indexing metrics
     * @param createLinks create links in the message
     * @param scheduledTime target time for next retry
     * @return formatted status text
     */
    private String getDetailsAsHtmlForStatusBusy(BaseIndexHealthMetrics base, boolean createLinks, Long scheduledTime) {
        // Busy details contain only the busy text, the last attempt, and an optional retry time.
        // No counts are included.
        Locale locale = getLocale();
        String busyMsg = Messages.getClientString("metrics.formatter.busy.html", locale);
        String lastAttemptedMsg = EMPTY;
        String retryMsg = EMPTY;
        
        // get last attempted status
        if (base != null && base.getEndTime() > 0) {
            lastAttemptedMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.lastAttemped.html.status", locale),
                                                    DateUtil.getDisplayDateTime(base.getEndTime(), getLocale(), timezoneOffset));
            if (scheduledTime != null) {
                retryMsg = MessageFormat.format(Messages.getClientString("metrics.formatter.retrySeconds.html.status", locale),
                                                DateUtil.getDisplayDateTime(scheduledTime.longValue(), getLocale(), timezoneOffset));
            }
        }
        
        if (lastAttemptedMsg.length() > 0) {
            lastAttemptedMsg = lastAttemptedMsg + " ";
        }
        if (busyMsg.length() > 0) {
            busyMsg = busyMsg + " ";
        }
                
        // create links (optional)
        if (createLinks && getRootUrl() != null) { 
            // With links, the whole busy text becomes the anchor, with the tag opened and closed
            // around it.
            busyMsg = "<a class='important-link' href='" +
                       getRootUrl() +
                       "/web/admin/data-source-details?url=" +
                       UriUtil.encode(getDataSource())+ "&nodeId=" +nodeId+
                       "'>" +
                       busyMsg +
                       "</a>";
        }
        
        // return combined details
        if ( retryMsg.length()>0){
        	// A leading space separates the retry text from the closing anchor or the busy text's
        	// trailing space.
        	retryMsg = " "+retryMsg;
        }
        return lastAttemptedMsg + busyMsg + retryMsg;
    }
    
    /**
     * Build current duration message for indexing in progress 
     * @param deletion deletion metrics
     * @param base initial indexing metrics
     * @return duration message, or an empty string if duration cannot be determined
     */
    private String getDurationMessage(DeletionTaskHealthMetrics deletion, BaseIndexHealthMetrics base) {
        
        // Returns an empty string unless a deletion start time exists. Indexing metrics alone
        // never yield a duration.
        String msg = EMPTY;
        // The duration spans from the deletion start to the end of indexing when indexing metrics
        // exist, so it covers both phases.
        if (deletion != null && deletion.getStartTime() > 0) {
            
            // ... get an end time to use for calculating duration
            long endTime = base == null ? deletion.getEndTime() : base.getEndTime();            
            
            // ... if endTime is earlier than the start time (e.g. not set yet), use
            //     the current time instead so the duration is likely not zero.
            if (endTime < deletion.getStartTime()) {
                // Example: deletion start 1000 with base end 0 uses the current time; deletion
                // start 1000 with base end 61000 gives 60000 ms.
                endTime = System.currentTimeMillis();
            }
            long duration = endTime - deletion.getStartTime();
            // A zero or negative span, for example when the end time equals the start, yields an
            // empty message.
            if (duration > 0) {
                msg = HealthMetricsUtil.getDurationDisplay(duration, getLocale());
            }
        }
        return msg;
    }

    @Override
    public String metricTypeAsText() {
    	// Returns the localized label for the initial-index metric type.
    	return Messages.getClientString("feed.category.type.term.label.initialindex", getLocale());
    }

    /**
     * Generate plain text details about the indexing operation.
     * @param deletion current deletion metrics (may be null)
     * @param base current indexing metrics (may be null)
     * @param title title of the details
     * @return plain text details
     */
    private String getDetailsAsText(DeletionTaskHealthMetrics deletion,BaseIndexHealthMetrics base, String title) {
    	
    	// Plain-text details use CRLF line breaks and mirror the HTML builder below, section by
    	// section.
    	StringBuffer sb = new StringBuffer();

        // The title is wrapped in brackets and followed by a blank line.
        sb.append(MessageFormat.format("[{0}]\r\n\r\n", title));

        Locale locale = getLocale();
        NumberFormat nf = locale != null ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
        
        // Removed resources are listed only when the deleted count is positive.
        if (deletion != null && deletion.getDeletedCount() > 0) {
            sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.removed.text", locale), nf.format(deletion.getDeletedCount())));
        }
        
        
        if (base != null) {
            // A busy data source shows the busy text in place of all counts.
            if (base.isDataSourceBusy()) {
                sb.append(Messages.getClientString("metrics.formatter.busy.text", locale));
            } else {
                // The processed count, committed plus ignored, is always written when not busy,
                // even when it is zero.
                sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.processed.text", locale), nf.format(base.getCommitted() + base.getIgnoredCount())));
            	
            	if (base.getSkippedCount() > 0) {
                    sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.skipped.text", locale), nf.format(base.getSkippedCount())));
                }
                if (base.getFetchTimeAvg() > 0) {
                    sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.averageFetchTime.text", locale), HealthMetricsUtil.getDurationDisplay(base.getFetchTimeAvg(), locale)));
                }
                // Page fetch count and page fetch time each appear only when positive.
                if (base.getTrsFetchCount() > 0) {
                    sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.page.text", locale), nf.format(base.getTrsFetchCount())));
                }
                if (base.getTrsFetchTimeAvg() > 0) {
                    sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.page.averageFetchTime.text", locale), HealthMetricsUtil.getDurationDisplay(base.getTrsFetchTimeAvg(), locale)));
                }
            }

            // This line break closes the indexing section and is written only when indexing
            // metrics exist.
            sb.append("\r\n");
        }

        // Error information from deletion is appended before indexing errors, so the text follows
        // the phase order.
        if (deletion != null) {
            addErrorInfoAsText(sb, deletion.getErrorInfo());
        }
        if (base != null) {
            addErrorInfoAsText(sb, base.getErrorInfo());
        }

        sb.append("\r\n");

        // The duration line is added whenever deletion started. If getDurationMessage returns
        // empty because the span is zero, the template gets an empty value.
        if (deletion != null && deletion.getStartTime() > 0) {
            String durationMsg = getDurationMessage(deletion, base);
            sb.append( MessageFormat.format(Messages.getClientString("metrics.formatter.duration.text", locale), durationMsg));
        }

        return sb.toString();
    	
    }    
    /**
     * Generate details about the indexing operation.
     * @param deletion current deletion metrics (may be null)
     * @param base current indexing metrics (may be null)
     * @param title title of the details
     * @return information about this data source preparation phase (deletion and/or indexing) 
     */
    private String getDetailsAsHtml(DeletionTaskHealthMetrics deletion, BaseIndexHealthMetrics base, String title) {

        // Details will combine results for both deletion and indexing phases of the initial index.
        StringBuffer sb = new StringBuffer();
        // Only the title is HTML-escaped, since it embeds the data source label. The localized
        // templates appended after it are used as HTML unchanged.
        sb.append(MessageFormat.format("<div class=\"title\">{0}</div>", StringEscapeUtils.escapeHtml4(title)));
        Locale locale = getLocale();
        // Falls back to the default-locale number format when no locale is set.
        NumberFormat nf = locale != null ? NumberFormat.getInstance(locale) : NumberFormat.getInstance();
        
        if (deletion != null && deletion.getDeletedCount() > 0) {
            sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.removed.html", locale), nf.format(deletion.getDeletedCount())));
        }
              
        if (base != null) {
            if (base.isDataSourceBusy()) {
                // Busy replaces all indexing counts, matching the plain-text builder.
                sb.append(Messages.getClientString("metrics.formatter.busy.html", locale));
            } else {
                // Processed is the sum of committed and ignored. Example: 90 committed and 10
                // ignored displays 100.
                sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.processed.html", locale), nf.format(base.getCommitted() + base.getIgnoredCount())));
            	
            	if (base.getSkippedCount() > 0) {
                    sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.skipped.html", locale), nf.format(base.getSkippedCount())));
                }
                if (base.getFetchTimeAvg() > 0) {
                    sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.averageFetchTime.html", locale), HealthMetricsUtil.getDurationDisplay(base.getFetchTimeAvg(), locale)));
                }
                if (base.getTrsFetchCount() > 0) {
                    sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.page.html", locale), nf.format(base.getTrsFetchCount())));
                }
                if (base.getTrsFetchTimeAvg() > 0) {
                    sb.append(MessageFormat.format(Messages.getClientString("metrics.formatter.page.averageFetchTime.html", locale), HealthMetricsUtil.getDurationDisplay(base.getTrsFetchTimeAvg(), locale)));
                }
            }

            // Closes the indexing section and is written only when indexing metrics exist.
            sb.append("<br>");
        }

        if (deletion != null) {
            // Deletion error information comes first, then indexing errors.
            addErrorInfoAsHtml(sb, deletion.getErrorInfo());
        }
        if (base != null) {
            addErrorInfoAsHtml(sb, base.getErrorInfo());
        }

        sb.append("<br>");

        // The duration is shown only when deletion reported a start time, as in the plain-text
        // version.
        if (deletion != null && deletion.getStartTime() > 0) {
            String durationMsg = getDurationMessage(deletion, base);
            sb.append( MessageFormat.format(Messages.getClientString("metrics.formatter.duration.html", locale), durationMsg));
        }

        return sb.toString();
    }
    
    
	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.indexer.metrics.AbstractDataSourceHealthMetricFormatter#getStatusKeyName()
	 */
	@Override
	protected String getStatusKeyName() {
		// Supplies "status" as the status key name for the superclass.
		return "status";
	}
	/* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.indexer.metrics.AbstractDataSourceHealthMetricFormatter#getStatus()
     */
    @Override
    public String getStatus() {
        // Every constructor branch assigns status, so after construction this returns the chosen
        // value. The superclass value is used only while status is still unset.
        if ((status != null)) {
            return status;
        }
        return super.getStatus();
    }
    
}
