package com.ibm.team.integration.lqe.lib.history;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.sparql.resultset.ResultSetException;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.IPgsGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.pgs.query.GremlinExchange;
import com.ibm.team.integration.lqe.lib.dataset.pgs.query.IPgsQueryProvider;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.history.nls.Messages;
import com.ibm.team.integration.lqe.lib.history.util.ExecutionPreconditionFailedException;
import com.ibm.team.integration.lqe.lib.utils.service.ISynchronousDispatcher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link HistoryMetricJob} that executes a gremlin script against the
 * property graph store
 * 
 *
 */
class PgsHistoryMetricJob extends HistoryMetricJob {

    private static final String PROPERTY_GRAPH = "Property Graph"; //$NON-NLS-1$

    PgsHistoryMetricJob(IHistoryAdvisor advisor, String configId, IHistoryMetricExecutionConfig executionConfig,
            String gc) {
        super(advisor, configId, executionConfig, gc);
    }

    @Override
    public HistoryJobHealthMetric call() {
        // Only run when gremlin execution is enabled
        if (!advisor.shouldExecuteGremlin()) {
            // Returns null rather than a health metric, before startTime is set, so callers must
            // accept a null result.
            return null;
        }

        startTime = System.currentTimeMillis();
        final IHistoryMetricConfig config = advisor.getMetricConfig(configId);

        // Do not proceed while the indexer is not running
        if (!advisor.isPgsIndexerRunning()) {
            // This failure passes true, as the dispatch failure further down does. The store and
            // dispatcher lookups below pass false.
            return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.ds.open"), config.getName(), //$NON-NLS-1$
                    PROPERTY_GRAPH), true, null);
        }
        final IGraphStoreProvider gs = advisor.getGraphStoreProvider();

        if (gs == null) {
            return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.ds"), config.getName(), //$NON-NLS-1$
                    PROPERTY_GRAPH), false, null);
        }
        IPgsQueryProvider qp = null;
        // Only a store implementing IPgsGraphStoreProvider can supply a query provider. Any other
        // store leaves qp null and fails the job.
        if (gs instanceof IPgsGraphStoreProvider) {
            qp = ((IPgsGraphStoreProvider) gs).getQueryProvider();
        }
        if (qp == null) {
            return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.ds"), config.getName(), //$NON-NLS-1$
                    PROPERTY_GRAPH), false, null);
        }
        // The dispatcher for receiving the results, if any
        final ISynchronousDispatcher<HistoryMetric> dispatcher = advisor.getPgsDispatcher();
        if (dispatcher == null) {
            return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.save"), config.getName(), //$NON-NLS-1$
                    PROPERTY_GRAPH), false, null);
        }
        // get the exchange set up
        GremlinExchange exchange = new GremlinExchange();

        // the date for this metric
        String dateString = MetricVocab.formatDate(advisor.getApplicableDateTime(configId));

        // get the date URI
        String dateUri = advisor.getHistoryRootUrl() + dateString;

        // replace the variables in the gremlin script
        exchange.setScript(substituteVariables(config.getGremlin(), dateUri, gc));

        // disable limit
        exchange.setLimitOverride(-1L);

        // Adjust the timeout on the exchange if a timeout property has been set
        final Object timeout = advisor.getConfigurationPropertyValue("lqe.history.queryTimeout"); //$NON-NLS-1$
        if (timeout instanceof Integer) {
            // The property is in seconds and is scaled to milliseconds here: 300 becomes 300000.
            // Only an Integer value is honored; any other type keeps the exchange's own timeout.
            exchange.setTimeoutOverride(((Number) timeout).longValue() * 1000L);
        }

        // keep read-only mode enabled
        exchange.setReadonlyDisabled(false);

        // should disable access control
        exchange.setAccessControlDisabled(true);

        // scope to configuration context unless no-configuration or null
        exchange.setConfigScopingDisabled(false);
        // This literal equals MetricVocab.GENSYM_NS + "no-configuration". For that value or a null
        // gc no config URL is set.
        if (gc != null && !gc.equals("http://jazz.net/ns/lqe/metrics/gensym/no-configuration")) { //$NON-NLS-1$
            exchange.setConfigUrl(gc);
        }
        exchange.setUser(DatasetConstants.INTERNAL_USER);

        String graphUri = null;
        try {
            // The URI has the shape root + config id + "/" + date + "/" + encoded configuration.
            // URLEncoder turns '/' into %2F and a space into '+', so the last part stays a single
            // path segment.
            graphUri = advisor.getHistoryRootUrl() + config.getId() + "/" + dateString + '/' //$NON-NLS-1$
                    + URLEncoder.encode(StringUtils.defaultString(gc), "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            // this should really never happen -- UTF-8 is an IANA standard.
            throw new RuntimeException(e);
        }

        // create a model to hold the results
        MetricData writer = new MetricData(graphUri);

        // set up the exchange with the model
        exchange.setWriter(writer);

        try {
            // Preconditions are checked only after the exchange is fully built, and before
            // anything is evaluated. A failure returns an error without running the script.
            advisor.checkPreconditionsForExecution(config, executionConfig);
        } catch (ExecutionPreconditionFailedException e) {
            return error(e.getMessage(), false, null);
        }

        HistoryJobHealthMetric metric = runMetric(config, qp, dispatcher, exchange, writer, graphUri, dateString);
        // call() stores only results that came from runMetric. The early error returns above are
        // not stored by this method.
        _metricsReference.set(metric);

        return metric;
    }

    /**
     * Substitutes the variables in the Gremlin script.
     * 
     * @param script
     *            the Gremlin script
     * @param dateUri
     *            the value for %dateUri%
     * @param configUri
     *            the value for %configUri%
     * @return the script with the variables replaced
     */
    private String substituteVariables(String script, String dateUri, String configUri) {
        // Both replacements are literal and apply to every occurrence. Values are inserted without
        // any escaping for the script language.
        return script.replace("%dateUri%", dateUri).replace("%configUri%", StringUtils.defaultString(configUri)); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private HistoryJobHealthMetric runMetric(final IHistoryMetricConfig config, IPgsQueryProvider qp,
            final ISynchronousDispatcher<HistoryMetric> dispatcher, GremlinExchange exchange, MetricData writer,
            String graphUri, String dateString) {
        try {
            qp.eval(exchange);
        } catch (DatasetProviderException e) {
            return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.exe"), config.getName()), false, //$NON-NLS-1$
                    e);
        }
        // endTime covers only script evaluation. It is taken before the model is read and
        // dispatched.
        endTime = System.currentTimeMillis();

        // if an error occurred, report it
        String error = exchange.getErrorInfo();
        // Any non-null error info fails the job. The message carries the config name and id, not
        // the error text itself.
        if (error != null) {
            return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.gremlin"), config.getName(), //$NON-NLS-1$
                    PROPERTY_GRAPH, config.getId()), false, null);
        }

        try {
            // get the constructed model from the writer
            Model model = writer.getModel();
            traceModel("Construced Model", model); //$NON-NLS-1$

            // Send results to the dispatcher
            List<String> failedDestinations = dispatcher.push(new HistoryMetric(graphUri, model, config,
                    executionConfig));

            // The metrics were not saved to all dispatch destinations
            if (!failedDestinations.isEmpty()) {
                // A failure at any single destination fails the whole job, even if other
                // destinations saved the model.
                return error(MessageFormat.format(Messages
                        .getServerString("PgsHistoryDispatcher.err.save"), config.getName()), true, null); //$NON-NLS-1$
            }
        } catch (ResultSetException e) {
            // This is a hard error. Will not retry
            return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.sparql"), config.getName(), //$NON-NLS-1$
                    PROPERTY_GRAPH, config.getId()), false, e);
        }
        // Warnings collected during the run are joined with single spaces into one detail string.
        if (!warnings.isEmpty()) {
            return new HistoryJobHealthMetric(configId, gc, "warnings", startTime, endTime, //$NON-NLS-1$
                    Messages.getServerString("HistoryJob.warn"), StringUtils.join(warnings, " "), false, graphUri, //$NON-NLS-1$ //$NON-NLS-2$
                    dateString);
        }
        return new HistoryJobHealthMetric(configId, gc, //
                "success", startTime, endTime, //$NON-NLS-1$
                null, null, false, graphUri, dateString);
    }
}
