/*
 * Works out the status a user sees for one TRS data source. It also runs a consistency check and a
 * one-time reset at startup, and a one-time change to the retry settings in the config store.
 * getStatus picks the operation to report: the latest one, or else the requested one. It branches
 * on that operation's type and status, and pulls typed health metrics out of the state's latest
 * task metric through the private extractors. It then hands those metrics to a formatter, which
 * builds the title and HTML details. statusFromChangeLogMetrics and
 * createErrorActionRequiredMessage hold the status and message logic that several branches share.
 * The only shared static state is the logger and the marker key that makes the retry change run
 * once.
 */
package com.ibm.team.jis.lqe.indexer;

import com.ibm.team.integration.lqe.lib.httpclient.util.UriUtil;
import com.ibm.team.integration.lqe.lib.indexer.IDataSources;
import com.ibm.team.integration.lqe.lib.indexer.ILatestTaskMetric;
import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus;
import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus.OpStatus;
import com.ibm.team.integration.lqe.lib.indexer.ITrsIndexingState;
import com.ibm.team.integration.lqe.lib.indexer.metrics.AbstractDataSourceHealthMetricFormatter;
import com.ibm.team.integration.lqe.lib.indexer.metrics.ChangeLogTaskHealthMetrics;
import com.ibm.team.integration.lqe.lib.indexer.metrics.ChangeLogTaskHealthMetricsFormatter;
import com.ibm.team.integration.lqe.lib.indexer.metrics.DataSourceIndexingStatus;
import com.ibm.team.integration.lqe.lib.indexer.metrics.DeletionTaskHealthMetrics;
import com.ibm.team.integration.lqe.lib.indexer.metrics.DeletionTaskHealthMetricsFormatter;
import com.ibm.team.integration.lqe.lib.indexer.metrics.IDataSourceIndexingStatus;
import com.ibm.team.integration.lqe.lib.indexer.metrics.IDataSourceIndexingStatus.Action;
import com.ibm.team.integration.lqe.lib.indexer.metrics.InitialIndexHealthMetrics;
import com.ibm.team.integration.lqe.lib.indexer.metrics.InitialIndexHealthMetricsFormatter;
import com.ibm.team.integration.lqe.lib.indexer.metrics.ReIndexHealthMetricsFormatter;
import com.ibm.team.integration.lqe.lib.indexer.metrics.RetryTaskHealthMetrics;
import com.ibm.team.integration.lqe.lib.indexer.metrics.RetryTaskHealthMetricsFormatter;
import com.ibm.team.integration.lqe.lib.indexer.metrics.ValidationHealthMetricsFormatter;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.trsparser.ChangeLogEntry;
import com.ibm.team.integration.lqe.lib.trsparser.INodeOperation.NodeOpType;
import com.ibm.team.integration.lqe.lib.trsparser.INodeOperationStatus;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation.OpType;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Utility methods for use by the LQE indexer
 */
public class IndexerUtil {
    /**
     * Shared logger for errors this class catches and does not rethrow, such as a failed save of
     * the file configuration or a failed retry change.
     */
    public static final Log logger = LogFactory.getLog(IndexerUtil.class);
    private static final String EMPTY_STRING = ""; //$NON-NLS-1$

    /**
     * Data sources in lqeConfig should be taken into account in case of inconsistency between TRS states and description in later stage. <br>
     * Two possible inconsistency between lqeConfig and TRSStates:
     * <ul>
     * <li>All TRSStates are contained in lqeConfig - normal state;</li>
     * <li>Part of the TRSStates is contained in lqeConfig - state not consistent, this may happen during backup restore.</li>
     * </ul>
     * Here does a check to find out if the inconsistency occurs, if it is detected, an <code>IllegalArgumentException</code> will be thrown.
     * 
     * @param dataSources
     *            The data sources to check against.
     * @param fileConfig
     *            The configuration from which to read the "reset last processed to cut-off" TRS URL (if any). May be <code>null</code>.
     * 
     * 
     * @throws IllegalArgumentException
     *             if dataSources is <code>null</code> or an inconsistency is found.
     * @throws IOException
     *             declared for callers.
     */
    public static void checkDataSourceOnStartup(IDataSources dataSources, ILqeFileConfiguration fileConfig) throws IOException, IllegalArgumentException {
        // Checked before anything is read from dataSources, so a null argument fails with a clear
        // message instead of a NullPointerException.
        if (dataSources == null) {
            throw new IllegalArgumentException("Argument dataSources must not be null"); //$NON-NLS-1$
        }

        // First check for any internal inconsistency between TRS descriptions and TRS
        // states.
        if (!dataSources.getTrsDescriptions().keySet().containsAll(dataSources.getTrsStates().keySet())) {
            // The description of some TRS may be lost during backup & restore.
            throw new IllegalArgumentException(Messages.getServerString("IndexerUtil.restore")); //$NON-NLS-1$
        }

        /*
         * Now, reset any TRS state if properly configured.
         */
        String key = "lqe.resetLastProcessed"; //$NON-NLS-1$
        // The property's value is a TRS URL. The reset happens only when that URL has both a
        // description and a state. Otherwise nothing is changed and the property is kept, so the
        // same check runs again at the next startup.
        if (fileConfig != null && fileConfig.containsKey(key)) {
            String trsUrl = fileConfig.getString(key);
            Map<String, ? extends ITrsDescription> trsMap = dataSources.getTrsDescriptions();
            if (trsMap.containsKey(trsUrl)) {
                Map<String, ? extends ITrsIndexingState> states = dataSources.getTrsStates();
                if (states.containsKey(trsUrl)) {
                    // Only the last-processed marker of this one state is changed. Other TRS
                    // states and all other fields of this state are left as they are.
                    ITrsIndexingState state = states.get(trsUrl);
                    // Change the TRS last processed value to reset to the
                    // default (which is "cut-off" normally)
                    state.setLastProcessed(ChangeLogEntry.RESET_LAST_PROCESSED_TO_CUTOFF);
                    // The property is removed only after the state has been changed. If save
                    // throws, the error is logged and the saved file may still hold the key, so
                    // the reset could be applied again at the next startup.
                    try {
                        // One-time operation, cleanup the property.
                        fileConfig.clearProperty(key);
                        fileConfig.save();
                    } catch (ConfigurationException e) {
                        // A failure to persist the configuration is logged with an empty message
                        // and swallowed, so startup carries on with the state already reset.
                        logger.error("", e); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    /**
     * Builds the display status for one data source. The status string is one of "success",
     * "warnings", "failed", "SCHEDULED", "INPROGRESS" or "unknown", and it comes with a localized
     * title, optional HTML details and the actions to offer. trsDescription must not be null,
     * because it is read on every path. The method returns null when change-log processing is in
     * progress but the latest task metric is not a change-log metric, so callers must handle null.
     * Any type or status combination that no branch handles ends in the generic "unknown" status
     * at the bottom.
     */
    public static IDataSourceIndexingStatus getStatus(ITrsDescription trsDescription, ITrsIndexingState trsState, boolean createLinks, String rootUrl, Locale locale, Integer timezoneOffset, String nodeId, String appName) {
        // No indexing state yet. The data source is either being removed, which is reported as a
        // removal success, or has not started indexing. The requested operation is read here
        // without a null check.
        if (trsState == null) {
            IOperation requestedOp = trsDescription.getRequestedOperation();
            if (requestedOp.getType() == IOperation.OpType.REMOVE) {
                return new DataSourceIndexingStatus("success", //$NON-NLS-1$
                        com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("metrics.formatter.datasource.remove.success.html.status", locale), //$NON-NLS-1$ 
                        null, null);
            }
            // Any requested operation other than REMOVE, when there is no state, is reported as
            // "not started". No details and no actions are given.
            return new DataSourceIndexingStatus("SCHEDULED", com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("IndexingAgent.status.notstarted", locale), //$NON-NLS-1$ //$NON-NLS-2$
                    null, null);
        } else if (trsState.isPaused()) {
            // A paused state takes priority over all operation information, and RESUME is the only
            // action offered.
            return new DataSourceIndexingStatus("warnings", com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("IndexingAgent.status.paused", locale), //$NON-NLS-1$ //$NON-NLS-2$
                    null, new IDataSourceIndexingStatus.Action[] { Action.RESUME });
        }

        // else there is a valid trsState, continue:

        IOperationStatus latestOp = trsState.getLatestOperation();
        // Both operations are read up front because the latest operation takes priority and the
        // requested one is only a fallback.
        IOperation requestedOp = trsDescription.getRequestedOperation();
        // The node operation only tells apart an initial index from a node-level reindex inside
        // the INITIAL_INDEXING case.
        INodeOperationStatus latestNodeOp = trsState.getLatestNodeOperation();

        // With no operation information at all, a real status is given only when the state is
        // fully healthy and its latest task metric is a change-log metric. Every other case is
        // reported as "failed".
        if (latestOp == null && requestedOp == null) {
            // There is no operation information; this should not happen
            if (!trsState.isInitialIndexingRequired() && trsState.getChangeLogNonMemberError() == null && trsState.getBaseNonMemberError() == null && trsState.getDeleteProcessingError() == null
                    && trsState.getMemberErrorsCount() <= 0) {
                /*
                 * All is clear. No errors on this data source
                 */

                ChangeLogTaskHealthMetrics metrics = getChangeLogMetrics(trsState);
                // metrics is null whenever the latest task metric is missing or is not of the
                // CHANGE_LOG type, and that case falls through to "failed".
                if (metrics != null) {
                    return statusFromChangeLogMetrics(trsDescription, trsState, metrics, rootUrl, locale, createLinks, timezoneOffset, nodeId, appName);
                }
            }

            // "failed" here offers validate, reindex and remove, but not cleanup.
            return new DataSourceIndexingStatus("failed", com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("IndexingAgent.status.failed", locale), //$NON-NLS-1$ //$NON-NLS-2$
                    null, new IDataSourceIndexingStatus.Action[] { Action.VALIDATE, Action.REINDEX, Action.REMOVE });
        }

        // else one or both of latest and requestedOperations are known. Begin detailed status retrieval:

        IOperation globalOp = null;
        OpStatus status = null;
        // The latest operation is preferred. For example, if the latest operation is a completed
        // INITIAL_INDEXING and a VALIDATION is requested, the initial-indexing status is reported.
        if (latestOp != null) {
            globalOp = latestOp;
            status = latestOp.getStatus();
        } else {
            globalOp = requestedOp;
            // When only the requested operation is known, it has not run yet, so it is treated as
            // SCHEDULED whatever it is.
            status = OpStatus.SCHEDULED; // should never happen, but just in case..
        }

        OpType type = globalOp.getType();
        // nodeOpType stays null when there is no latest node operation, and then it never equals
        // REINDEX.
        NodeOpType nodeOpType = latestNodeOp == null ? null : latestNodeOp.getType();

        // Each case returns from inside an if/else chain on the status. A status with no matching
        // branch reaches break and then the generic "unknown" result after the switch, as does any
        // operation type not listed here.
        switch (type) {

            case REINDEX: // intended fall-through; we handle "re-index" and "initial indexing" almost identically
            case INITIAL_INDEXING:

                // True only for INITIAL_INDEXING whose node operation is not a REINDEX. For
                // example, INITIAL_INDEXING with a node REINDEX uses the reindex wording and
                // formatter, and a REINDEX type is never an initial index.
                boolean isInitialIndex = (type == OpType.INITIAL_INDEXING && nodeOpType != NodeOpType.REINDEX);

                // A scheduled time of null, 0 or 1 leaves timeMsg empty, so only a real timestamp
                // is shown. For example, a value of 0 gives no "scheduled at" text.
                if (status == OpStatus.SCHEDULED) {
                    String timeMsg = ""; //$NON-NLS-1$
                    if (globalOp.getScheduledTime() != null && globalOp.getScheduledTime() > 1) {
                        timeMsg = MessageFormat.format(com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("IndexingAgent.status.scheduledAt", locale), //$NON-NLS-1$
                                DateUtil.getDisplayDateTime(globalOp.getScheduledTime().longValue(), locale, timezoneOffset));

                    }
                    // The title depends on isInitialIndex, and timeMsg (possibly empty) is passed
                    // as the details.
                    return new DataSourceIndexingStatus("SCHEDULED", isInitialIndex ? com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("IndexingAgent.status.initialIndexScheduled", locale) : //$NON-NLS-1$ //$NON-NLS-2$
                            com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("IndexingAgent.status.reIndexScheduled", locale), //$NON-NLS-1$
                            timeMsg, null);
                } else if (status == OpStatus.IN_PROGRESS) {
                    // This default title is used only when no initial-index metrics exist.
                    // Otherwise the formatter's title replaces it.
                    String title;
                    if (isInitialIndex) {
                        title = com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("IndexingAgent.status.addingDataSource", locale); //$NON-NLS-1$
                    } else { // reindexing is in progress
                        title = com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("IndexingAgent.status.reindexingDataSource", locale); //$NON-NLS-1$
                    }
                    String details = ""; //$NON-NLS-1$
                    // getInitialIndexMetrics leaves the type check of the latest task metric to
                    // InitialIndexHealthMetrics.from, so this may be null.
                    InitialIndexHealthMetrics initialIndexMetrics = getInitialIndexMetrics(trsState);
                    if (initialIndexMetrics != null) {
                        final AbstractDataSourceHealthMetricFormatter dsFormatter;
                        // In-progress formatters get null for the scheduled time. The reindex
                        // formatter gets false for its extra flag, and only the aborted branch
                        // passes true.
                        if (isInitialIndex)
                            dsFormatter = new InitialIndexHealthMetricsFormatter(trsDescription.getUrl(), trsDescription.getLabel(), initialIndexMetrics.toJson(), rootUrl, locale, timezoneOffset, nodeId, null, appName);
                        else
                            dsFormatter = new ReIndexHealthMetricsFormatter(trsDescription.getUrl(), trsDescription.getLabel(), initialIndexMetrics.toJson(), rootUrl, locale, timezoneOffset, nodeId, null, false, appName);
                        title = dsFormatter.titleAsTextForStatus();
                        details = dsFormatter.detailsAsHtmlForStatus(createLinks);
                    }
                    // A running index offers no actions. It is reported as "INPROGRESS" with
                    // either the default title and empty details, or the formatter output.
                    return new DataSourceIndexingStatus("INPROGRESS", title, details, null); //$NON-NLS-1$
                } else if (status == OpStatus.BUSY) {
                    // BUSY has no matching status string, so it is reported as "unknown". The
                    // operation's scheduled time is passed to the formatter in this branch.
                    String title = com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("metrics.formatter.datasource.add.busy.html.status", locale); //$NON-NLS-1$
                    InitialIndexHealthMetrics initialIndexMetrics = getInitialIndexMetrics(trsState);
                    String details = ""; //$NON-NLS-1$
                    if (initialIndexMetrics != null) {
                        final AbstractDataSourceHealthMetricFormatter dsFormatter;
                        if (isInitialIndex)
                            dsFormatter = new InitialIndexHealthMetricsFormatter(trsDescription.getUrl(), trsDescription.getLabel(), initialIndexMetrics.toJson(), rootUrl, locale, timezoneOffset, nodeId, globalOp.getScheduledTime(), appName);
                        else
                            dsFormatter = new ReIndexHealthMetricsFormatter(trsDescription.getUrl(), trsDescription.getLabel(), initialIndexMetrics.toJson(), rootUrl, locale, timezoneOffset, nodeId, globalOp.getScheduledTime(), false, appName);
                        title = dsFormatter.titleAsTextForStatus();
                        details = dsFormatter.detailsAsHtmlForStatus(createLinks);
                    }
                    return new DataSourceIndexingStatus("unknown", title, details, null); //$NON-NLS-1$
                } else if (status == OpStatus.ABORTED || status == OpStatus.ABORTED_UNRECOVERABLE || status == OpStatus.ABORTED_RETRY) {
                    // The title says either "add failed" or "reindex failed", depending on
                    // isInitialIndex. The formatter overrides it when metrics exist.
                    String title;
                    if (isInitialIndex) {
                        title = com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("metrics.formatter.datasource.add.failed.html.status", locale); //$NON-NLS-1$
                    } else { // reindexing failed
                        title = com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("metrics.formatter.datasource.reindex.failed.html.status", locale); //$NON-NLS-1$
                    }

                    // Built from the state's error and skip counts, with actionIsRequired set to
                    // true. It is thrown away and replaced when initial-index metrics are present.
                    String details = createErrorActionRequiredMessage(trsState, locale, createLinks, true, trsDescription.getUrl(), rootUrl, nodeId);

                    InitialIndexHealthMetrics initialIndexMetrics = getInitialIndexMetrics(trsState);
                    if (initialIndexMetrics != null) {
                        final AbstractDataSourceHealthMetricFormatter dsFormatter;
                        // The initial-index formatter gets the scheduled time only for
                        // ABORTED_RETRY, so plain aborts show no retry time. The reindex formatter
                        // always gets null here, together with true for its extra flag.
                        if (isInitialIndex)
                            dsFormatter = new InitialIndexHealthMetricsFormatter(trsDescription.getUrl(), trsDescription.getLabel(), initialIndexMetrics.toJson(), rootUrl, locale, timezoneOffset, nodeId, status == OpStatus.ABORTED_RETRY ? globalOp.getScheduledTime() : null, appName);
                        else
                            dsFormatter = new ReIndexHealthMetricsFormatter(trsDescription.getUrl(), trsDescription.getLabel(), initialIndexMetrics.toJson(), rootUrl, locale, timezoneOffset, nodeId, null, true, appName);
                        // Once metrics are present, the formatter's title and details replace the
                        // error-count message built above.
                        title = dsFormatter.titleAsTextForStatus();
                        details = dsFormatter.detailsAsHtmlForStatus(createLinks);
                    }

                    // The aborted branches are the only place in the indexing cases that also
                    // offer CLEANUP, next to validate, reindex and remove.
                    return new DataSourceIndexingStatus("failed", title, details, new IDataSourceIndexingStatus.Action[] { Action.VALIDATE, Action.REINDEX, Action.REMOVE, Action.CLEANUP }); //$NON-NLS-1$

                } else if (status == OpStatus.COMPLETED_WITH_ERRORS) {
                    /*
                     * If we are retrying the skipped items or have just retried them, return a metrics for it unless completed without errors
                     */
                    RetryTaskHealthMetrics retrySkippedTaskMetrics = getRetrySkippedTaskMetrics(trsState);
                    // The retry view is used only when a retry of skipped items was requested and
                    // the latest task metric is of the RETRY_SKIPPED type. It is reported as
                    // "INPROGRESS" even though the operation finished with errors.
                    if (trsState.isRetrySkippedRequested() && retrySkippedTaskMetrics != null) {
                        RetryTaskHealthMetricsFormatter formatter = new RetryTaskHealthMetricsFormatter(trsDescription.getUrl(), trsDescription.getLabel(), retrySkippedTaskMetrics.toJSONObject(), rootUrl, locale, timezoneOffset, nodeId, appName);
                        return new DataSourceIndexingStatus("INPROGRESS", formatter.titleAsTextForStatus(), //$NON-NLS-1$
                                formatter.detailsAsHtmlForStatus(createLinks), null);
                    } else { // else handle the case as a very long process has just finished with errors:
                        // Without a pending retry, initial-index metrics are shown as "failed".
                        // The only actions offered are clearing or ignoring the warnings.
                        InitialIndexHealthMetrics initialIndexMetrics = getInitialIndexMetrics(trsState);
                        if (initialIndexMetrics != null) {
                            final AbstractDataSourceHealthMetricFormatter dsFormatter;
                            if (isInitialIndex)
                                dsFormatter = new InitialIndexHealthMetricsFormatter(trsDescription.getUrl(), trsDescription.getLabel(), initialIndexMetrics.toJson(), rootUrl, locale, timezoneOffset, nodeId, null, appName);
                            else
                                dsFormatter = new ReIndexHealthMetricsFormatter(trsDescription.getUrl(), trsDescription.getLabel(), initialIndexMetrics.toJson(), rootUrl, locale, timezoneOffset, nodeId, null, false, appName);
                            return new DataSourceIndexingStatus("failed", dsFormatter.titleAsTextForStatus(), dsFormatter.detailsAsHtmlForStatus(createLinks), //$NON-NLS-1$
                                    new IDataSourceIndexingStatus.Action[] { Action.CLEAR_WARNINGS, Action.IGNORE_WARNINGS });
                        } else {
                            // Used when there are no metrics. The title is chosen by
                            // isInitialIndex, and the details come from the state's counts with
                            // actionIsRequired true.
                            String title = isInitialIndex ? com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("metrics.formatter.datasource.addedWithWarn.html.status", locale) : //$NON-NLS-1$
                                    com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("metrics.formatter.datasource.reindexedWithWarn.html.status", locale); //$NON-NLS-1$

                            String details = createErrorActionRequiredMessage(trsState, locale, createLinks, true, trsDescription.getUrl(), rootUrl, nodeId);
                            return new DataSourceIndexingStatus("failed", title, details, new IDataSourceIndexingStatus.Action[] { Action.CLEAR_WARNINGS, Action.IGNORE_WARNINGS }); //$NON-NLS-1$
                        }
                    }

                } else if (status == OpStatus.COMPLETED) {
                    /*
                     * If we are retrying the skipped items rather than a reindex, return a metrics for it unless completed without errors
                     */

                    RetryTaskHealthMetrics retrySkippedTaskMetrics = getRetrySkippedTaskMetrics(trsState);
                    // As in the completed-with-errors branch, a requested retry whose
                    // RETRY_SKIPPED metric is present is shown as "INPROGRESS".
                    if (trsState.isRetrySkippedRequested() && retrySkippedTaskMetrics != null) {
                        RetryTaskHealthMetricsFormatter formatter = new RetryTaskHealthMetricsFormatter(trsDescription.getUrl(), trsDescription.getLabel(), retrySkippedTaskMetrics.toJSONObject(), rootUrl, locale, timezoneOffset, nodeId, appName);
                        return new DataSourceIndexingStatus("INPROGRESS", formatter.titleAsTextForStatus(), //$NON-NLS-1$
                                formatter.detailsAsHtmlForStatus(createLinks), null);
                    } else {

                        // Read before the in-progress check so the same value serves both the
                        // running case and the finished case.
                        ChangeLogTaskHealthMetrics metrics = getChangeLogMetrics(trsState);
                        // While change-log processing runs, only change-log metrics can describe
                        // it. Without them the method returns null, not a status.
                        if (trsState.isChangeLogProcessingInProgress()) {
                            if (metrics != null)
                                return statusFromChangeLogMetrics(trsDescription, trsState, metrics, rootUrl, locale, createLinks, timezoneOffset, nodeId, appName);

                            // no status is returned for this case
                            return null;
                        }
                        // A JSONException from the counts below only logs. Control then moves on
                        // to the initial-index metrics and after that to the plain success or
                        // failed result.
                        if (metrics != null) {
                            try {
                                // The state's totals are copied in only when the metric reports
                                // zero. For example, metric skipped 0 and state skipped 5 gives
                                // skippedCount 5, while metric skipped 2 and state 5 keeps 2.
                                if (metrics.getSkippedCount() == 0 && trsState.getSkippedResourcesCount() > 0) {
                                    metrics.put("skippedCount", new Long(trsState.getSkippedResourcesCount())); //$NON-NLS-1$
                                }
                                // Same rule for rejected patches: the state's rejected count is
                                // written as "rejectedCount" only when the metric's failed-patch
                                // count is zero.
                                if (metrics.getFailedPatchCount() == 0 && trsState.getRejectedPatchCount() > 0) {
                                    metrics.put("rejectedCount", new Long(trsState.getRejectedPatchCount())); //$NON-NLS-1$
                                }
                                return statusFromChangeLogMetrics(trsDescription, trsState, metrics, rootUrl, locale, createLinks, timezoneOffset, nodeId, appName);
                            } catch (JSONException e) {
                                logger.error("Unexpected error getting status from metrics", e); //$NON-NLS-1$
                            }
                        }
                        // Reached when there is no change-log metric or its JSON could not be
                        // updated.
                        InitialIndexHealthMetrics initialIndexMetrics = getInitialIndexMetrics(trsState);
                        if (initialIndexMetrics != null) {
                            try {

                                // Only the "status" field of the "basemetric" object is rewritten,
                                // and only when it equals "failed". The formatter then reads the
                                // edited JSON.
                                JSONObject metricsToBeReported = initialIndexMetrics.toJson();

                                JSONObject baseMetric = (JSONObject) metricsToBeReported.get("basemetric"); //$NON-NLS-1$
                                // Metrics with no "basemetric" entry are passed on unchanged.
                                if (baseMetric != null) {
                                    Object baseStatus = baseMetric.get("status"); //$NON-NLS-1$
                                    if ("failed".equals(baseStatus)) { //$NON-NLS-1$
                                        // Report a failed base metric as success
                                        baseMetric.put("status", "success"); //$NON-NLS-1$ //$NON-NLS-2$
                                    }
                                }
                                final AbstractDataSourceHealthMetricFormatter dsFormatter;
                                // The formatter is chosen as in the other branches, with no
                                // scheduled time and false for the reindex flag.
                                if (isInitialIndex)
                                    dsFormatter = new InitialIndexHealthMetricsFormatter(trsDescription.getUrl(), trsDescription.getLabel(), metricsToBeReported, rootUrl,
                                            locale, timezoneOffset, nodeId, null, appName);
                                else
                                    dsFormatter = new ReIndexHealthMetricsFormatter(trsDescription.getUrl(), trsDescription.getLabel(), metricsToBeReported, rootUrl,
                                            locale, timezoneOffset, nodeId, null, false, appName);

                                // A completed run with metrics is always "success", with no
                                // actions, after the base-status rewrite above.
                                return new DataSourceIndexingStatus("success", dsFormatter.titleAsTextForStatus(), dsFormatter.detailsAsHtmlForStatus(createLinks), null); //$NON-NLS-1$
                            } catch (JSONException e) {
                                logger.error(com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getServerString("error.formating.metrics"), e); //$NON-NLS-1$
                            }
                        }

                        // Success here only needs no change-log non-member error and no member
                        // errors. The base non-member, delete and indexing errors are not checked
                        // in this test.
                        if (trsState.getChangeLogNonMemberError() == null && trsState.getMemberErrorsCount() <= 0) {
                            // All of the errors that were previously reported in the health metrics have been cleared, so this is now a successful completion
                            String title = com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("metrics.formatter.datasource.changelog.success.html.status", locale); //$NON-NLS-1$
                            return new DataSourceIndexingStatus("success", title, null, null); //$NON-NLS-1$
                        } else {
                            String title = com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("metrics.formatter.datasource.changelog.failed.html.status", //$NON-NLS-1$
                                    locale);
                            // Whether the message says action is required or may be required
                            // follows the state's initial-indexing-required flag, not a fixed
                            // value.
                            String details = createErrorActionRequiredMessage(trsState, locale, createLinks, trsState.isInitialIndexingRequired(), trsDescription.getUrl(), rootUrl, nodeId);
                            // Completed with errors left in the state: "failed", offering
                            // validate, reindex and remove.
                            return new DataSourceIndexingStatus("failed", title, details, new IDataSourceIndexingStatus.Action[] { Action.VALIDATE, Action.REINDEX, Action.REMOVE }); //$NON-NLS-1$
                        }

                    }

                } // else intentionally left blank; falls down to unknown status

                break;

            // For validation, a running change-log task with metrics takes priority over the
            // operation's own status.
            case VALIDATION:

                ChangeLogTaskHealthMetrics metrics = getChangeLogMetrics(trsState);
                if (trsState.isChangeLogProcessingInProgress() && metrics != null) {
                    return statusFromChangeLogMetrics(trsDescription, trsState, metrics, rootUrl, locale, createLinks, timezoneOffset, nodeId, appName);
                }

                // Same scheduled-time rule as the indexing case: only a time greater than 1 is
                // shown.
                if (status == OpStatus.SCHEDULED) {
                    String timeMsg = ""; //$NON-NLS-1$
                    if (globalOp.getScheduledTime() != null && globalOp.getScheduledTime() > 1) {
                        timeMsg = MessageFormat.format(com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("IndexingAgent.status.scheduledAt", locale), //$NON-NLS-1$
                                DateUtil.getDisplayDateTime(globalOp.getScheduledTime().longValue(), locale, timezoneOffset));
                    }
                    return new DataSourceIndexingStatus("SCHEDULED", com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("IndexingAgent.status.validationScheduled", locale), //$NON-NLS-1$ //$NON-NLS-2$
                            timeMsg, null);

                } else if (status == OpStatus.IN_PROGRESS) {
                    // Default title for a running validation, replaced by the validation
                    // formatter's title when initial-index metrics exist.
                    String title = com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("IndexingAgent.status.validatingDataSource", locale); //$NON-NLS-1$
                    String details = ""; //$NON-NLS-1$
                    InitialIndexHealthMetrics initialIndexMetrics = getInitialIndexMetrics(trsState);
                    if (initialIndexMetrics != null) {

                        // The running validation gets null for the scheduled time and false for
                        // the trailing flag.
                        final ValidationHealthMetricsFormatter dsFormatter = new ValidationHealthMetricsFormatter(trsDescription.getUrl(), trsDescription.getLabel(), initialIndexMetrics.toJson(), rootUrl,
                                locale, timezoneOffset, nodeId, null, false, appName);
                        title = dsFormatter.titleAsTextForStatus();
                        details = dsFormatter.detailsAsHtmlForStatus(createLinks);
                    }
                    return new DataSourceIndexingStatus("INPROGRESS", title, details, null); //$NON-NLS-1$
                } else if (status == OpStatus.BUSY) {
                    // A busy validation shares the busy title key with indexing and is reported as
                    // "unknown". The scheduled time is passed to the formatter.
                    String title = com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("metrics.formatter.datasource.add.busy.html.status", locale); //$NON-NLS-1$
                    InitialIndexHealthMetrics initialIndexMetrics = getInitialIndexMetrics(trsState);
                    String details = ""; //$NON-NLS-1$
                    if (initialIndexMetrics != null) {

                        final ValidationHealthMetricsFormatter dsFormatter = new ValidationHealthMetricsFormatter(trsDescription.getUrl(), trsDescription.getLabel(), initialIndexMetrics.toJson(), rootUrl,
                                locale, timezoneOffset, nodeId, globalOp.getScheduledTime(), false, appName);

                        title = dsFormatter.titleAsTextForStatus();
                        details = dsFormatter.detailsAsHtmlForStatus(createLinks);
                    }
                    return new DataSourceIndexingStatus("unknown", title, details, null); //$NON-NLS-1$
                } else if (status == OpStatus.ABORTED || status == OpStatus.ABORTED_UNRECOVERABLE || status == OpStatus.ABORTED_RETRY) {

                    // Any of the three aborted states gives the validation-failed title and an
                    // error message with actionIsRequired true.
                    String title = com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("metrics.formatter.datasource.validation.failed.html.status", locale); //$NON-NLS-1$
                    String details = createErrorActionRequiredMessage(trsState, locale, createLinks, true, trsDescription.getUrl(), rootUrl, nodeId);

                    InitialIndexHealthMetrics initialIndexMetrics = getInitialIndexMetrics(trsState);
                    if (initialIndexMetrics != null) {

                        // The aborted formatter gets true for the flag. The running and completed
                        // validation formatters pass false.
                        final ValidationHealthMetricsFormatter dsFormatter = new ValidationHealthMetricsFormatter(trsDescription.getUrl(), trsDescription.getLabel(), initialIndexMetrics.toJson(), rootUrl,
                                locale, timezoneOffset, nodeId, null, true, appName);
                        title = dsFormatter.titleAsTextForStatus();
                        details = dsFormatter.detailsAsHtmlForStatus(createLinks);
                    }
                    // Same actions as a failed index: validate, reindex, remove and cleanup.
                    return new DataSourceIndexingStatus("failed", title, details, new IDataSourceIndexingStatus.Action[] { Action.VALIDATE, Action.REINDEX, Action.REMOVE, Action.CLEANUP }); //$NON-NLS-1$

                } else if (status == OpStatus.COMPLETED) {
                    /*
                     * If we are retrying the skipped items or have just retried them, return a metrics for it unless completed without errors
                     */
                    RetryTaskHealthMetrics retrySkippedTaskMetrics = getRetrySkippedTaskMetrics(trsState);
                    // A pending skipped-item retry with RETRY_SKIPPED metrics takes priority over
                    // the validation result.
                    if (trsState.isRetrySkippedRequested() && retrySkippedTaskMetrics != null) {
                        RetryTaskHealthMetricsFormatter formatter = new RetryTaskHealthMetricsFormatter(trsDescription.getUrl(), trsDescription.getLabel(), retrySkippedTaskMetrics.toJSONObject(), rootUrl, locale, timezoneOffset, nodeId, appName);

                        return new DataSourceIndexingStatus("INPROGRESS", formatter.titleAsTextForStatus(), //$NON-NLS-1$
                                formatter.detailsAsHtmlForStatus(createLinks), null);
                    } else {

                        // metrics is read again from the state into the variable declared for this
                        // case. The null return for running change-log processing without
                        // change-log metrics applies here too.
                        metrics = getChangeLogMetrics(trsState);
                        if (trsState.isChangeLogProcessingInProgress()) {
                            if (metrics != null)
                                return statusFromChangeLogMetrics(trsDescription, trsState, metrics, rootUrl, locale, createLinks, timezoneOffset, nodeId, appName);

                            // no status is returned for this case
                            return null;
                        }
                        // As in the indexing case, the state's skipped and rejected totals are
                        // copied in only over zero counts in the metric, and a JSONException falls
                        // through to the next source.
                        if (metrics != null) {
                            try {
                                if (metrics.getSkippedCount() == 0 && trsState.getSkippedResourcesCount() > 0) {
                                    metrics.put("skippedCount", new Long(trsState.getSkippedResourcesCount())); //$NON-NLS-1$
                                }
                                if (metrics.getFailedPatchCount() == 0 && trsState.getRejectedPatchCount() > 0) {
                                    metrics.put("rejectedCount", new Long(trsState.getRejectedPatchCount())); //$NON-NLS-1$
                                }
                                return statusFromChangeLogMetrics(trsDescription, trsState, metrics, rootUrl, locale, createLinks, timezoneOffset, nodeId, appName);
                            } catch (JSONException e) {
                                logger.error("Unexpected error getting status from metrics", e); //$NON-NLS-1$
                            }
                        }
                        InitialIndexHealthMetrics initialIndexMetrics = getInitialIndexMetrics(trsState);
                        if (initialIndexMetrics != null) {
                            try {

                                // The base-metric status is rewritten from "failed" to "success"
                                // in the same way as in the indexing case before formatting.
                                JSONObject metricsToBeReported = initialIndexMetrics.toJson();

                                JSONObject baseMetric = (JSONObject) metricsToBeReported.get("basemetric"); //$NON-NLS-1$
                                if (baseMetric != null) {
                                    Object baseStatus = baseMetric.get("status"); //$NON-NLS-1$
                                    if ("failed".equals(baseStatus)) { //$NON-NLS-1$
                                        // Report a failed base metric as success
                                        baseMetric.put("status", "success"); //$NON-NLS-1$ //$NON-NLS-2$
                                    }
                                }

                                final AbstractDataSourceHealthMetricFormatter dsFormatter;
                                // A completed validation is always formatted with
                                // ValidationHealthMetricsFormatter, whatever the node operation
                                // type.
                                dsFormatter = new ValidationHealthMetricsFormatter(trsDescription.getUrl(), trsDescription.getLabel(), metricsToBeReported, rootUrl,
                                        locale, timezoneOffset, nodeId, null, false, appName);
                                return new DataSourceIndexingStatus("success", dsFormatter.titleAsTextForStatus(), dsFormatter.detailsAsHtmlForStatus(createLinks), null); //$NON-NLS-1$
                            } catch (JSONException e) {
                                logger.error(com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getServerString("error.formating.metrics"), e); //$NON-NLS-1$
                            }
                        }

                        // The final validation fallback reports plain success without checking any
                        // error fields of the state.
                        String title = com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("metrics.formatter.datasource.validated.html.status", locale); //$NON-NLS-1$

                        return new DataSourceIndexingStatus("success", title, null, null); //$NON-NLS-1$
                    }

                }

                // Validation statuses without a branch, such as COMPLETED_WITH_ERRORS, end in the
                // "unknown" result.
                break;

            case REMOVE: // intended fall-through; we handle "removal" and "cleanup" almost identically

            case CLEANUP:

                // Builds message keys by substitution. For example, CLEANUP with SCHEDULED reads
                // "IndexingAgent.status.cleanScheduled", and REMOVE with COMPLETED reads
                // "metrics.formatter.datasource.remove.success.html.status".
                String partialNlsKey = type == OpType.CLEANUP ? "clean" : "remove"; //$NON-NLS-1$ //$NON-NLS-2$

                if (status == OpStatus.SCHEDULED) {
                    String timeMsg = ""; //$NON-NLS-1$

                    // Same rule as above: a scheduled time of null, 0 or 1 shows no time.
                    if (globalOp.getScheduledTime() != null && globalOp.getScheduledTime() > 1) {
                        String time = DateUtil.getDisplayDateTime(globalOp.getScheduledTime(), locale, timezoneOffset);
                        timeMsg = MessageFormat.format(com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("IndexingAgent.status.scheduledAt", locale), time); //$NON-NLS-1$
                    }

                    return new DataSourceIndexingStatus("SCHEDULED", com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString(String.format("IndexingAgent.status.%sScheduled", partialNlsKey), locale), //$NON-NLS-1$ //$NON-NLS-2$
                            timeMsg, null);
                } else if (status == OpStatus.IN_PROGRESS) {
                    // The deletion metrics exist only when the latest task metric is of the REMOVE
                    // type. Otherwise a plain in-progress title is used.
                    DeletionTaskHealthMetrics removeMetrics = getRemoveMetrics(trsState);
                    if (removeMetrics != null) {
                        // The cleanup flag passed to the formatter is true only for CLEANUP
                        // operations.
                        DeletionTaskHealthMetricsFormatter formatter = new DeletionTaskHealthMetricsFormatter(trsDescription.getUrl(), trsDescription.getLabel(), removeMetrics.toJSONObject(), rootUrl, locale,
                                timezoneOffset, nodeId, type == OpType.CLEANUP, appName);
                        // Details are built with true for links here, not with the createLinks
                        // argument.
                        return new DataSourceIndexingStatus("INPROGRESS", formatter.titleAsTextForStatus(), formatter.detailsAsHtmlForStatus(true), null); //$NON-NLS-1$

                    } else {
                        String title = com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString(String.format("metrics.formatter.datasource.%s.inprogress.html.status", partialNlsKey), locale); //$NON-NLS-1$ 
                        return new DataSourceIndexingStatus("INPROGRESS", title, null, null); //$NON-NLS-1$
                    }

                } else if (status == OpStatus.ABORTED || status == OpStatus.ABORTED_UNRECOVERABLE) {
                    // Only ABORTED and ABORTED_UNRECOVERABLE are handled. ABORTED_RETRY for a
                    // removal or cleanup ends in the "unknown" result.
                    String title = com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString(String.format("metrics.formatter.datasource.%s.failed.html.status", partialNlsKey), locale); //$NON-NLS-1$
                    String details = createErrorActionRequiredMessage(trsState, locale, createLinks, true, trsDescription.getUrl(), rootUrl, nodeId);
                    // A failed cleanup offers remove or another cleanup. A failed removal offers
                    // only remove.
                    return new DataSourceIndexingStatus("failed", title, details, //$NON-NLS-1$
                            type == OpType.CLEANUP ? new IDataSourceIndexingStatus.Action[] { Action.REMOVE, Action.CLEANUP } : //
                                    new IDataSourceIndexingStatus.Action[] { Action.REMOVE });

                } else if (status == OpStatus.COMPLETED) {
                    // Only a completed cleanup looks at change-log metrics. A completed removal
                    // goes straight to the success title below.
                    if (type == OpType.CLEANUP) {
                        ChangeLogTaskHealthMetrics lastChangeLogMetrics = getChangeLogMetrics(trsState);
                        // As in the other cases, running change-log processing without change-log
                        // metrics yields null.
                        if (trsState.isChangeLogProcessingInProgress()) {
                            if (lastChangeLogMetrics != null)
                                return statusFromChangeLogMetrics(trsDescription, trsState, lastChangeLogMetrics, rootUrl, locale, createLinks, timezoneOffset, nodeId, appName);

                            // no status is returned for this case
                            return null;

                        } else if (lastChangeLogMetrics != null) {
                            try {
                                // The state's skipped and rejected totals are copied in only over
                                // zero counts in the metric. If this fails, the JSONException is
                                // logged and the plain cleanup success below is returned.
                                if (lastChangeLogMetrics.getSkippedCount() == 0 && trsState.getSkippedResourcesCount() > 0) {
                                    lastChangeLogMetrics.put("skippedCount", new Long(trsState.getSkippedResourcesCount())); //$NON-NLS-1$
                                }
                                if (lastChangeLogMetrics.getFailedPatchCount() == 0 && trsState.getRejectedPatchCount() > 0) {
                                    lastChangeLogMetrics.put("rejectedCount", new Long(trsState.getRejectedPatchCount())); //$NON-NLS-1$
                                }
                                return statusFromChangeLogMetrics(trsDescription, trsState, lastChangeLogMetrics, rootUrl, locale, createLinks, timezoneOffset, nodeId, appName);
                            } catch (JSONException e) {
                                logger.error("Unexpected error getting status from metrics", e); //$NON-NLS-1$
                            }
                        }

                    }
                    // The title key is built from partialNlsKey, so it reads "clean" or "remove"
                    // for the two operation types.
                    String title = com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString(String.format("metrics.formatter.datasource.%s.success.html.status", partialNlsKey), locale); //$NON-NLS-1$
                    return new DataSourceIndexingStatus("success", title, null, null); //$NON-NLS-1$
                } // else intentionally left blank; falls down to unknown status

                // Removal or cleanup statuses with no branch, such as BUSY, end in the "unknown"
                // result.
                break;

        } // end switch(OpType)

        /*
         * If no match, then return unknown status for all other cases
         */
        String title = com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("metrics.formatter.datasource.unknown.html", locale); //$NON-NLS-1$
        // The catch-all result offers validate, reindex and remove so the user can get the data
        // source moving again.
        return new DataSourceIndexingStatus("unknown", title, null, new IDataSourceIndexingStatus.Action[] { Action.VALIDATE, Action.REINDEX, Action.REMOVE }); //$NON-NLS-1$

    } // end getStatus

    /**
     * @return the ChanglogTaskHealthMetrics object from the ITrsIndexingState if it contains one
     */
    private static ChangeLogTaskHealthMetrics getChangeLogMetrics(ITrsIndexingState trsState) {
        // Wraps the latest task metric only when its type is CHANGE_LOG. A null state, a missing
        // metric or any other type gives null.
        if (trsState != null) {
            ILatestTaskMetric metric = trsState.getLatestTaskMetric();
            if (metric != null && metric.getType() == ILatestTaskMetric.Type.CHANGE_LOG) {
                return new ChangeLogTaskHealthMetrics(metric.getMetric());
            }

        }
        return null;
    }

    /**
     * @return the InitialIndexHealthMetrics object from the ITrsIndexingState if it contains one
     */
    private static InitialIndexHealthMetrics getInitialIndexMetrics(ITrsIndexingState trsState) {
        // Only null states are handled here. Any type filtering of the latest task metric is left
        // to InitialIndexHealthMetrics.from.
        if (trsState != null) {
            return InitialIndexHealthMetrics.from(trsState.getLatestTaskMetric());
        }
        return null;
    }

    /**
     * @return the RetryTaskHealthMetrics object from the ITrsIndexingState if it contains the task metrics from the retry skipped task, otherwise null
     */
    private static RetryTaskHealthMetrics getRetrySkippedTaskMetrics(ITrsIndexingState trsState) {
        // Returns metrics only for a RETRY_SKIPPED metric. The change-log, retry and removal
        // extractors test different types, so at most one of them is non-null for the same state.
        if (trsState != null) {
            ILatestTaskMetric metric = trsState.getLatestTaskMetric();
            if (metric != null && metric.getType() == ILatestTaskMetric.Type.RETRY_SKIPPED) {
                return new RetryTaskHealthMetrics(metric.getMetric());
            }

        }
        return null;
    }

    /**
     * @return the DeletionTaskHealthMetrics object from the ITrsIndexingState if it contains one
     */
    private static DeletionTaskHealthMetrics getRemoveMetrics(ITrsIndexingState trsState) {
        // Returns metrics only when the latest task metric is of the REMOVE type, and null in
        // every other case.
        if (trsState != null) {
            ILatestTaskMetric metric = trsState.getLatestTaskMetric();
            if (metric != null && metric.getType() == ILatestTaskMetric.Type.REMOVE) {
                return new DeletionTaskHealthMetrics(metric.getMetric());
            }

        }
        return null;
    }

    /**
     * Shared by every change-log path in getStatus. It formats the change-log metrics and takes
     * the status string from the metrics, not from the operation.
     */
    private static IDataSourceIndexingStatus statusFromChangeLogMetrics(ITrsDescription trsDescription, ITrsIndexingState trsState, ChangeLogTaskHealthMetrics metrics, String rootUrl, Locale locale,
            boolean createLinks, Integer timezoneOffset, String nodeId, String appName) {

        // The formatter also gets the state's initial-indexing-required flag, along with the URL,
        // label and metrics JSON.
        ChangeLogTaskHealthMetricsFormatter formatter = new ChangeLogTaskHealthMetricsFormatter(trsDescription.getUrl(),
                trsDescription.getLabel(), metrics.toJSONObject(), rootUrl, trsState.isInitialIndexingRequired(), locale, timezoneOffset, nodeId, appName);
        IDataSourceIndexingStatus.Action[] actions = null;

        // Actions are offered only for a finished task with errors. A running task (end time 0) or
        // a clean task gets null actions.
        if (metrics.getErrorCount() > 0 && metrics.getEndTime() > 0) {
            // We have a completed task with errors
            actions = new IDataSourceIndexingStatus.Action[] { Action.REINDEX, Action.REMOVE };
        }

        // For example, a metric status of "success" while the state holds 3 skipped resources
        // becomes "warnings". Any other metric status is passed on unchanged.
        String status = metrics.getStatus();
        // Report warnings when the TRS state has skipped resources or rejected
        // patches that do not show up in the metrics for this task.
        if ("success".equals(status) //$NON-NLS-1$
                && (trsState.getSkippedResourcesCount() != 0 || trsState.getRejectedPatchCount() != 0)) {
            status = "warnings"; //$NON-NLS-1$
        }

        return new DataSourceIndexingStatus(status, formatter.titleAsTextForStatus(), formatter.detailsAsHtmlForStatus(createLinks),
                actions);
    }

    /**
     * Builds an error summary from the state's counts. Each of the base, change-log,
     * delete-processing and indexing errors that is set counts as one, and the member error count
     * is added on top. For example, a base error plus an indexing error plus 2 member errors gives
     * errorCount 4. The parts are joined in the order error, skipped, action.
     */
    private static String createErrorActionRequiredMessage(ITrsIndexingState trsState, Locale locale, boolean createLinks, boolean actionIsRequired, String dataSourceUrl, String rootUrl, String nodeId) {

        // Skipped resources are reported as warnings, separately from errors.
        long warnCount = trsState.getSkippedResourcesCount();
        int errorCount = 0;

        if (trsState.getBaseNonMemberError() != null)
            errorCount++;
        if (trsState.getChangeLogNonMemberError() != null)
            errorCount++;
        if (trsState.getDeleteProcessingError() != null)
            errorCount++;
        if (trsState.getIndexingError() != null)
            errorCount++;

        errorCount += trsState.getMemberErrorsCount();

        // The texts for the counts come from the shared formatter helpers so they match the
        // wording in the metrics details.
        String warnMsg = AbstractDataSourceHealthMetricFormatter.getSkippedMessage(warnCount, locale);
        String errorMsg = AbstractDataSourceHealthMetricFormatter.getErrorMessage(errorCount, locale);
        // actionIsRequired picks the stronger "action required" wording over the "action may be
        // required" one.
        String actionMsg = actionIsRequired ? com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("metrics.formatter.actionRequired.html.status", locale) : //$NON-NLS-1$ 
                com.ibm.team.integration.lqe.lib.indexer.nls.Messages.getClientString("metrics.formatter.actionMaybeRequired.html.status", locale); //$NON-NLS-1$ 

        // The ". " separator is added only to non-empty pieces, so an empty piece leaves no stray
        // punctuation.
        if (warnMsg.length() > 0)
            warnMsg += ". "; //$NON-NLS-1$
        if (errorMsg.length() > 0)
            errorMsg += ". "; //$NON-NLS-1$
        if (actionMsg.length() > 0)
            actionMsg += ". "; //$NON-NLS-1$

        // The link is added only when there is something to report, links are wanted and rootUrl
        // is known. The anchor opens before errorMsg and closes after actionMsg, so the error,
        // skipped and action text all sit inside one link. The data source URL is encoded with
        // UriUtil.
        if ((warnCount > 0 || errorCount > 0) && createLinks && rootUrl != null) {
            errorMsg = new StringBuilder().append("<a class='important-link' href='").append(rootUrl).append("/web/admin/data-source-details?url=").append(UriUtil.encode(dataSourceUrl)).append("&nodeId=").append(nodeId).append("'>").append(errorMsg).toString(); //$NON-NLS-1$
            actionMsg = actionMsg + "</a>"; //$NON-NLS-1$
        }
        // For example, with errors and skips but no link this gives "<errors>. <skipped>.
        // <action>. ".
        return errorMsg + warnMsg + actionMsg;
    }

    /**
     * Marker key: its presence in the config store means the retry change has already run.
     */
    private static final String ONE_TIME_RESET_RETRY_KEY = StorageKeyFactory.createStorageKey("changeRetryConfigComplete", null);

    /**
     * Modifies all the TrsConfigs to set number of retries to 0, once
     * 
     * @param lqeConfigStore
     *            The store to modify
     */
    public static void reconfigureTrsRetriesIfNecessary(IKeyValueStore<ConfigStoreId> lqeConfigStore) {
        // Fails fast before the store is used.
        if (lqeConfigStore == null)
            throw new IllegalArgumentException("lqeConfigStore can not be null"); //$NON-NLS-1$
        // The outer catch takes any Throwable from the lookup, the loop or the marker write, logs
        // it and does not rethrow. If a write fails partway, the marker is not stored, so the
        // whole change runs again on the next call.
        try {
            // A successful get means the marker exists, and nothing more is done.
            try {
                /*
                 * Check to see if the modification has already be run
                 */
                lqeConfigStore.get(ONE_TIME_RESET_RETRY_KEY);

            } catch (KeyNotFoundException e) {

                /*
                 * We need to reset the retries to 0 on all the TRS configs
                 */
                for (KeyValuePair kvp : lqeConfigStore.find(new TrsConfigKey("%").toString(), null, null)) { //$NON-NLS-1$
                    // Each pair that find returns for the key built from "%" is read as a
                    // TrsConfig.
                    TrsConfig trs = new TrsConfig(kvp.value);
                    // Only numberOfRetries is set to "0". All other retry parameters are kept and
                    // written back.
                    Map<String, String> params = trs.getRetryParams();
                    params.put("numberOfRetries", "0"); //$NON-NLS-1$ //$NON-NLS-2$
                    trs.setRetryParams(params);
                    // The config is written back under a key rebuilt from its own URL, using
                    // forceSet.
                    lqeConfigStore.forceSet(new TrsConfigKey(trs.getUrl()).toString(), trs.toBytes());
                }
                // Update the key to signal that this has been done so it isn't redone at the next startup
                lqeConfigStore.forceSet(ONE_TIME_RESET_RETRY_KEY, Boolean.TRUE.toString().getBytes());

            }
        } catch (Throwable th) {
            // Errors are logged with an empty message.
            logger.error("", th); //$NON-NLS-1$
        }

    }

}
