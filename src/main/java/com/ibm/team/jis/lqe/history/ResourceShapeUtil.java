package com.ibm.team.jis.lqe.history;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.team.integration.lqe.lib.history.HistoryMetric;
import com.ibm.team.integration.lqe.lib.history.IHistoryAdvisor;
import com.ibm.team.integration.lqe.lib.history.IHistoryMetricConfig;
import com.ibm.team.integration.lqe.lib.history.IHistoryMetricExecutionConfig;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.integration.lqe.lib.utils.service.ISynchronousDispatcher;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricConfig;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricConfigKey;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricExecutionConfig;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.StringReader;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jena.riot.Lang;
import org.apache.wink.json4j.JSONException;

/**
 * Copies the resource shape of each history metric config into the history stores as a named graph
 * readable by all authenticated users.
 */
public class ResourceShapeUtil {

    private static final Log logger = LogFactory.getLog(ResourceShapeUtil.class);

    /**
     * Subject is the graph's history URI and object is AUTHENTICATED_USERS, so the stored shape is
     * visible to any authenticated user.
     */
    private static final Property ACCESS_CONTEXT_PROPERTY =
        ResourceFactory.createProperty("http://open-services.net/ns/core/acc#", "accessContext"); //$NON-NLS-1$ //$NON-NLS-2$

    private static final Resource AUTHENTICATED_USERS =
        ResourceFactory.createResource("http://jazz.net/ns/jrs#AuthenticatedUsers"); //$NON-NLS-1$

    /**
     * Iterates over the HistoryMetricConfigs in the config store,
     * and calls {@link #update(IHistoryAdvisor, IHistoryMetricConfig)} on each
     * of them.
     *
     * @param lqeConfigStore
     * @param advisor
     * @return true if there are no execution configs or if any update returned false,
     * false otherwise, including when the store could not be read
     */
    public static boolean sync(final IKeyValueStore<ConfigStoreId> lqeConfigStore, final IHistoryAdvisor advisor) {
        // Both arguments are checked before anything else, so a null fails fast even when there
        // are no execution configs.
        if (lqeConfigStore == null) {
            throw new IllegalArgumentException("store can not be null"); //$NON-NLS-1$
        }
        if (advisor == null) {
            throw new IllegalArgumentException("advisor can not be null"); //$NON-NLS-1$
        }

        // The config store is read only when at least one execution config exists; otherwise
        // nothing is read and true is returned.
        if (!advisor.getAllExecutionConfigs().isEmpty()) {
            boolean shapesFailed = false;
            try {
                // Looks up every entry whose key matches a HistoryMetricConfigKey built with "%"
                // as its id; both extra arguments are passed as null.
                final List<KeyValuePair> all = lqeConfigStore.find(
                    new HistoryMetricConfigKey("%").toString(), //$NON-NLS-1$
                    null,
                    null);
                // One entry with bad JSON is logged and skipped; the remaining entries are still
                // processed.
                for (KeyValuePair kvp : all) {
                    try {
                        final HistoryMetricConfig hmc = new HistoryMetricConfig(kvp.value);

                        // The flag only ever goes from false to true, so every config is still
                        // updated after an earlier one returns false.
                        if (!update(advisor, hmc)) {
                            shapesFailed = true;
                        }
                    } catch (JSONException e) {
                        logger.warn(Messages.getServerString("ResourceShapeUtil.warn.json"), e); //$NON-NLS-1$
                    }
                }
                // Entries skipped for bad JSON never set the flag.
                return shapesFailed;
            } catch (KeyValueStoreException e) {
                logger.warn(Messages.getServerString("ResourceShapeUtil.warn.net"), e); //$NON-NLS-1$
                // A store read failure returns false, the same value as a run where every update
                // returned true.
                return false;
            }
        }
        return true; //no execs.
    }

    /**
     * Takes a single HistoryMetricConfig, parses its resource shape as Turtle, grants access to all
     * authenticated users, then pushes it into the enabled dispatchers.
     *
     * @param advisor - required, for the dispatchers.
     * @param config - required, to generate content.
     * @return true if a destination failed, or if the shape is missing or could not be parsed;
     * false otherwise
     */
    public static boolean update(final IHistoryAdvisor advisor, final IHistoryMetricConfig config) {
        if (advisor == null) {
            throw new IllegalArgumentException("advisor can not be null"); //$NON-NLS-1$
        }
        if (config == null) {
            throw new IllegalArgumentException("config can not be null"); //$NON-NLS-1$
        }
        // A null or empty shape skips parsing and dispatch entirely and falls through to the
        // branches at the end.
        final String shape = config.getResourceShape();
        //if shape is empty and the config is a metric query, warn: metrics should have shapes.
        if (shape != null && !shape.isEmpty()) {
            //convert shape to quad
            final Model model = ModelUtil.createDefaultModel();
            // Throwable is caught, Errors included, so one unparsable shape cannot stop the other
            // configs in sync.
            try {
                // Parsed as Turtle with a null base URI.
                model.read(new StringReader(shape), null, Lang.TTL.getName());
            } catch (Throwable th) {
                //don't allow a bad shape to interfere with anything else
                logger.error("", th); //$NON-NLS-1$
                // Reported the same way as a failed destination.
                return true;
            }

            //set graph name to the config's history uri (history root url + its id)
            final String uri = new StringBuilder(String.valueOf(advisor.getHistoryRootUrl())).append(config.getId()).toString();

            //provide access to all authenticated users
            model.add(model.createResource(uri), ACCESS_CONTEXT_PROPERTY, AUTHENTICATED_USERS);

            //dispatch quad
            ISynchronousDispatcher<HistoryMetric> tdbDispatcher = advisor.getTdbDispatcher();
            // TDB is used only when it exists and SPARQL execution is on; otherwise it is nulled
            // so the push below is skipped.
            if (tdbDispatcher == null || !advisor.shouldExecuteSparql()) {
                logger.debug(
                    MessageFormat.format(
                        "The resource shape for the history job with id, {0}, could not be saved because there are no storage destinations.", //$NON-NLS-1$
                        config.getId()));
                if (tdbDispatcher != null) {
                    //should not expect the dispatcher to run, if history storage off.
                    tdbDispatcher = null;
                }
            }
            // PGS is used only when it exists and Gremlin execution is on; otherwise it is nulled
            // so the push below is skipped.
            ISynchronousDispatcher<HistoryMetric> pgsDispatcher = advisor.getPgsDispatcher();
            if (pgsDispatcher == null || !advisor.shouldExecuteGremlin()) {
                //should not expect the dispatcher to run, if history storage off.
                logger.debug(
                    MessageFormat.format(
                        "The resource shape for the history job with id, {0}, could not be saved because there are no storage destinations.", //$NON-NLS-1$
                        config.getId()));
                if (pgsDispatcher != null) {
                    pgsDispatcher = null;
                }
            }
            // Only the partition name, HISTORY_KEY, is set; every other field is null.
            final IHistoryMetricExecutionConfig executionConfig =
                new HistoryMetricExecutionConfig(null, null, null, DataPartitionConfigKey.HISTORY_KEY.getName(), null, null);
            boolean destinationsFailed = false;
            if (tdbDispatcher != null) {
                // Both pushes get separate HistoryMetric objects that share the same uri, model,
                // config and execution config.
                final List<String> failedDests = tdbDispatcher.push(new HistoryMetric(uri, model, config, executionConfig));
                // A failure here does not stop the PGS push from running.
                if (!failedDests.isEmpty()) {
                    destinationsFailed = true;
                }
            }
            if (pgsDispatcher != null) {
                final List<String> failedDests = pgsDispatcher.push(new HistoryMetric(uri, model, config, executionConfig));
                if (!failedDests.isEmpty()) {
                    destinationsFailed = true;
                }
            }
            // Also false when neither dispatcher was enabled, because nothing was pushed.
            return destinationsFailed; // might be some failed dests
        } else if (config.getType() == IHistoryMetricConfig.MetricConfigType.METRIC_QUERY) {
            logger.warn(MessageFormat.format(Messages.getServerString("ResourceShapeUtil.warn.shape"), config.getId())); //$NON-NLS-1$
            // Metric queries without a shape log a warning; other types return the same value
            // without one.
            return true; //this is more of a warn than a fail.
        }
        return true;
    }
}
