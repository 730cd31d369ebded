/*
 * Runs one history metric as a SPARQL query against the dataset named by the execution config's
 * query partition, and hands the resulting model to the advisor's TDB dispatcher. call checks, in
 * order, that the TDB indexer is running, that the partition's dataset exists and can answer
 * queries, and that it is open, waiting for it if needed. It then gets the dispatcher, builds the
 * query exchange with the metric date and an optional configuration scope, and checks the
 * advisor's preconditions before calling runMetric. runMetric executes the query, copies the model
 * result, pushes it, and turns the outcome into a HistoryJobHealthMetric that call also stores in
 * the inherited metrics reference. The failures caught here come back as the value of error(...)
 * rather than being rethrown.
 */
package com.ibm.team.integration.lqe.lib.history;

import com.hp.hpl.jena.query.QueryCancelledException;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.sparql.resultset.ResultSetException;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.ITdbQueryProvider;
import com.ibm.team.integration.lqe.lib.dataset.QueryProviderException;
import com.ibm.team.integration.lqe.lib.dataset.query.MissingQueryStringException;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryExchange;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryParseException;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.history.nls.Messages;
import com.ibm.team.integration.lqe.lib.history.util.ExecutionPreconditionFailedException;
import com.ibm.team.integration.lqe.lib.utils.service.ISynchronousDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link HistoryMetricJob} that executes a SPARQL construct query against
 * the triple data store. It is an error for the query to be anything but a
 * SPARQL construct.
 * 
 * This job requires a queryPartition to target.
 * 
 *
 */
class TdbHistoryMetricJob extends HistoryMetricJob {

    /**
     * This query-kind label is passed into the missing-query, parse, non-model and result-set
     * error messages.
     */
    private static final String SPARQL_CONSTRUCT = "SPARQL CONSTRUCT"; //$NON-NLS-1$

    TdbHistoryMetricJob(IHistoryAdvisor advisor, String configId, IHistoryMetricExecutionConfig executionConfig,
            String gc) {
        super(advisor, configId, executionConfig, gc);
    }

    @Override
    public HistoryJobHealthMetric call() {
        // startTime is taken before any check, so the recorded span includes setup and any wait
        // for the dataset to open. endTime is set later in runMetric.
        startTime = System.currentTimeMillis();
        final IHistoryMetricConfig config = advisor.getMetricConfig(configId);
        // The query partition names both the dataset that is queried and the partition shown in
        // the error messages of call.
        final String name = executionConfig.getQueryPartition();
        // Do not proceed while the indexer is not running
        if (!advisor.IsTdbIndexerRunning()) {
            return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.ds.open"), config.getName(), //$NON-NLS-1$
                    name), true, null);
        }
        final IDatasetProvider ds = advisor.getDatasetProvider(name);
        if (ds == null) {
            return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.ds"), config.getName(), name), //$NON-NLS-1$
                    false, null);
        }
        // The dataset provider must itself implement ITdbQueryProvider. A provider that does not
        // is reported with the same message as a missing dataset.
        ITdbQueryProvider qp = null;
        if (ds instanceof ITdbQueryProvider) {
            qp = (ITdbQueryProvider) ds;
        }
        if (qp == null) {
            return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.ds"), config.getName(), name), //$NON-NLS-1$
                    false, null);
        }
        // Blocks the job's thread, polling every 5 s with no upper limit, until the dataset opens.
        while (!ds.isOpen()) {
            try {
                logger.trace(MessageFormat.format("Dataset {0} is not open yet, " //$NON-NLS-1$
                        + " waiting to run metric {1}", name, config.getName())); //$NON-NLS-1$
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and is reported with the same dataset-not-open
                // message as a stopped indexer.
                return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.ds.open"), config.getName(), //$NON-NLS-1$
                        name), true, null);
            }
        }
        // The dispatcher for receiving the results, if any
        final ISynchronousDispatcher<HistoryMetric> dispatcher = advisor.getTdbDispatcher();
        // The dispatcher is looked up only after the dataset is open, so a missing dispatcher is
        // reported after any wait.
        if (dispatcher == null) {
            return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.save"), config.getName(), name), //$NON-NLS-1$
                    false, null);
        }
        // get the exchange set up
        QueryExchange exchange = qp.createQueryExchange();
        // The configured SPARQL text is used as it is. Full-text search and the result cache are
        // turned off, so the result is not served from the query result cache.
        exchange.setQueryString(config.getSparql());
        exchange.setFTS(false);
        exchange.setUseResultCache(false);
        // disable limit
        exchange.setLimitOverride(-1L);
        // Adjust the timeout on the exchange if a timeout property has been set
        final Object timeout = advisor.getConfigurationPropertyValue("lqe.history.queryTimeout"); //$NON-NLS-1$
        // Only an Integer value is applied, and it is passed on unchanged. Any other type, and
        // null, leaves the exchange's default timeout.
        if (timeout instanceof Integer) {
            exchange.setTimeoutOverride(((Number) timeout).longValue());
        }
        // scope to configuration context unless no-configuration or null
        if (gc != null && !gc.equals("http://jazz.net/ns/lqe/metrics/gensym/no-configuration")) { //$NON-NLS-1$
            // Although the no-configuration marker is excluded from scoping, runMetric still
            // URL-encodes the same gc value into the graph URI.
            exchange.setGlobalConfigScope(gc);
        }
        // the date for this metric
        String dateString = MetricVocab.formatDate(advisor.getApplicableDateTime(configId));
        // get the date URI
        String dateUri = advisor.getHistoryRootUrl() + dateString;
        // The date is formatted in GMT with the yyyy-MM-ddZ pattern, so every run whose applicable
        // time falls on the same GMT day gets the same date URI and the same graph URI.
        exchange.setMetricDateUri(dateUri);
        exchange.setUser(DatasetConstants.INTERNAL_USER);
        try {
            // Preconditions are checked last, after the exchange is built and before anything
            // runs. A failure returns its own message with the flag false.
            advisor.checkPreconditionsForExecution(config, executionConfig);
        } catch (ExecutionPreconditionFailedException e) {
            return error(e.getMessage(), false, null);
        }
        // Only the result of runMetric is stored in the inherited reference here. The early error
        // returns above skip this step.
        HistoryJobHealthMetric metric = runMetric(config, qp, dispatcher, exchange, gc, dateString);
        _metricsReference.set(metric);
        return metric;
    }

    /**
     * Builds the graph URI, executes the exchange and always closes it, then parses the copied
     * model and pushes it. The result is an error status, a warnings status when the inherited
     * warnings list is non-empty, or a success status.
     */
    protected HistoryJobHealthMetric runMetric(final IHistoryMetricConfig config, ITdbQueryProvider qp,
            final ISynchronousDispatcher<HistoryMetric> dispatcher, QueryExchange exchange, String globalConfiguration,
            String dateString) {
        String graphUri = null;
        try {
            // For example, with config id m1 and a configuration value of a/b c, the URI ends in
            // m1/<date>/a%2Fb+c. A null configuration gives an empty last segment, so the URI ends
            // in '/'.
            graphUri = advisor.getHistoryRootUrl() + config.getId() + '/' + dateString + '/'
                    + URLEncoder.encode(StringUtils.defaultString(globalConfiguration), "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            // this should really never happen -- UTF-8 is an IANA standard.
            throw new RuntimeException(e);
        }
        exchange.setMetricUri(graphUri);
        ByteArrayOutputStream outBuffer;
        try {
            qp.execute(exchange);
            // A result that is not a model is a hard error. The finally block still closes the
            // exchange on this return.
            if (!exchange.isModel()) {
                return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.model"), config.getName(), //$NON-NLS-1$
                        SPARQL_CONSTRUCT), false, null);
            }
            Model model = exchange.getModel();
            outBuffer = new ByteArrayOutputStream();
            // The model is serialized into a byte buffer inside the try, so the job later works
            // from a copy that does not depend on the exchange closed in finally.
            model.write(outBuffer);
        } catch (MissingQueryStringException e) {
            return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.miss"), config.getName(), //$NON-NLS-1$
                    SPARQL_CONSTRUCT), false, e);
        } catch (QueryParseException e) {
            return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.parse"), config.getName(), //$NON-NLS-1$
                    SPARQL_CONSTRUCT), false, e);
        } catch (QueryCancelledException e) {
            // Query timeouts are a non-recoverable error.
            return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.timeout"), config.getName()), //$NON-NLS-1$
                    false, e);
        } catch (QueryProviderException e) {
            // A query timeout may also arrive wrapped in a provider exception
            if (e.getCause() instanceof QueryCancelledException) {
                // A wrapped timeout gets the same message and flag as a direct
                // QueryCancelledException. Other provider exceptions fall through to the general
                // execution error.
                return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.timeout"), config.getName()), //$NON-NLS-1$
                        false, e);
            }
            return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.exe"), config.getName()), false, //$NON-NLS-1$
                    e);
        } catch (DatasetProviderException e) {
            return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.exe"), config.getName()), false, //$NON-NLS-1$
                    e);
        } finally {
            // Runs on every path, including each error return above, so the exchange is closed
            // before the copied model is read.
            exchange.close();
        }
        // endTime marks the end of query execution and copying, before parsing and dispatch. The
        // error returns above leave it unset by this method.
        endTime = System.currentTimeMillis();
        try {
            Model model = ModelFactory.createDefaultModel();
            ByteArrayInputStream contentBuffer = new ByteArrayInputStream(outBuffer.toByteArray());
            // No base URI is given. Both write and read use Jena's default RDF/XML syntax, so the
            // buffer is read back in the syntax it was written in.
            model.read(contentBuffer, null);
            traceModel("Construced Model", model); //$NON-NLS-1$
            // Send results to the dispatcher
            List<String> failedDestinations = dispatcher.push(new HistoryMetric(graphUri, model, config,
                    executionConfig));

            // The metrics were not saved to all dispatch destinations
            if (!failedDestinations.isEmpty()) {
                // The message names the storage partition and is returned with the flag set to
                // true, the same flag used for a stopped indexer.
                String name = executionConfig.getStoragePartition();
                return error(MessageFormat.format(Messages
                        .getServerString("TdbHistoryDispatcher.err.save"), config.getName(), name), true, null); //$NON-NLS-1$
            }
            // warnings is inherited. Its entries are joined with single spaces into the detail
            // text of a status named warnings.
            if (!warnings.isEmpty()) {
                return new HistoryJobHealthMetric(configId, globalConfiguration, "warnings", startTime, endTime, //$NON-NLS-1$
                        Messages.getServerString("HistoryJob.warn"), StringUtils.join(warnings, " "), false, graphUri, //$NON-NLS-1$ //$NON-NLS-2$
                        dateString);
            }
            // A plain success carries no message or detail, only the timing, graph URI and date.
            return new HistoryJobHealthMetric(configId, globalConfiguration, //
                    "success", startTime, endTime, //$NON-NLS-1$
                    null, null, false, graphUri, dateString);
        } catch (ResultSetException e) {
            // A ResultSetException raised while reading or pushing the model is returned as a
            // SPARQL error with the flag false.
            return error(MessageFormat.format(Messages.getServerString("HistoryJob.err.sparql"), config.getName(), //$NON-NLS-1$
                    SPARQL_CONSTRUCT, config.getId()), false, e);
        }
    }
}
