/*
 * Keeps a configurations cache and a set of change listeners in step with dataset events. Each
 * updated graph is sorted by RDF type: configurations are read with SPARQL queries over the
 * graph's complete model, selections yield their etag, and any other resource yields a versioned
 * flag. Each result is pushed into the IConfigurationsCache, and only then are the listeners
 * notified. Subclasses must call setCache before any dataset event arrives, because the event
 * handlers use configCache without a null check. Only setSelCacheExpiration checks it. The
 * listener set is shared state, guarded by listenersLock for registration and delivery alike.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations;

import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetListener;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.model.INamedModel;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for {@link IConfigurationsProvider} implementations.
 */
public abstract class ConfigDataProvider implements IConfigurationsProvider, IDatasetListener {

    /**
     * Each query template has a single %s that String.format replaces with a resource URI inside
     * angle brackets, so the URI is inserted as is into the SPARQL text.
     */
    protected static final String QUERY_IS_VERSIONED = "ASK { <%s> a <http://open-services.net/ns/config#VersionResource> }"; //$NON-NLS-1$
    protected static final String QUERY_GET_COMPONENT_FOR_CONFIGURATION = "SELECT ?component WHERE { <%s> <http://open-services.net/ns/config#component> ?component }"; //$NON-NLS-1$
    protected static final String QUERY_GET_SELECTIONS_FOR_CONFIGURATION = "SELECT ?selections WHERE { <%s> <http://open-services.net/ns/config#selections> ?selections }"; //$NON-NLS-1$
    protected static final String QUERY_GET_NAME_FOR_CONFIGURATION = "SELECT ?name WHERE { <%s> <http://purl.org/dc/terms/title> ?name }"; //$NON-NLS-1$
    /**
     * Joins each contribution node to its configuration and sorts by contributionOrder, so results
     * come back in contribution order; a contribution with no contributionOrder triple matches no
     * row.
     */
    protected static final String QUERY_GET_SUBCONFIGS_FOR_CONFIGURATION = "SELECT ?subconfig WHERE {" //$NON-NLS-1$
        + " <%s> <http://open-services.net/ns/config#contribution> ?contrib . " //$NON-NLS-1$
        + "?contrib <http://open-services.net/ns/config#configuration> ?subconfig . " //$NON-NLS-1$
        + "?contrib <http://open-services.net/ns/config#contributionOrder> ?order " //$NON-NLS-1$
        + "} ORDER BY ASC(?order)"; //$NON-NLS-1$
    protected static final String QUERY_GET_SELECTED_FROM_SELECTIONS = "SELECT ?selected WHERE { " //$NON-NLS-1$
        + "<%s> <http://open-services.net/ns/config#selects> ?selected }"; //$NON-NLS-1$

    /**
     * Used by isSelection as a plain substring test on the raw patch text, not as an RDF lookup.
     */
    protected static final String PRED_OSLC_CONFIG_SELECTS = "http://open-services.net/ns/config#selects"; //$NON-NLS-1$

    protected static final String QUERY_RESOURCE_TYPES = "SELECT DISTINCT ?type WHERE { <%s> a ?type }"; //$NON-NLS-1$

    /**
     * Null until setCache runs; among the methods here, only setSelCacheExpiration tolerates that.
     */
    private IConfigurationsCache configCache;
    /**
     * A HashSet, so registering the same listener twice keeps one entry and it is notified once
     * per event.
     */
    private final Set<IArtifactChangeListener> listeners = new HashSet<IArtifactChangeListener>();
    private final Object listenersLock = new Object();

    /**
     * Default constructor.
     */
    protected ConfigDataProvider() {
    }

    /**
     * Set the {@link IConfigurationsCache} implementation to use.
     * @param cache
     *          The implementation
     */
    protected void setCache(IConfigurationsCache cache) {
        this.configCache = cache;
    }

    /**
     * Set the cache expiration value, in seconds.
     * @param expiration
     *          The expiration value
     */
    @Override
    public void setSelCacheExpiration(int expiration) {
        // Lets the expiration be set before a cache exists; in that case the value is dropped, not
        // stored for later.
        if (configCache != null) {
            configCache.setSelCacheExpiration(expiration);
        }
    }

    /** (inheritDoc)
     * @see com.ibm.team.integration.lqe.lib.dataset.IDatasetListener#datasetOpened()
     */
    @Override
    public void datasetOpened() {
        configCache.open();
    }

    /** (inheritDoc)
     * @see com.ibm.team.integration.lqe.lib.dataset.IDatasetListener#datasetClosed()
     */
    @Override
    public void datasetClosed() {
        configCache.close();
    }

    /** (inheritDoc)
     * @see com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider#getCache()
     */
    @Override
    public IConfigurationsCache getCache() {
        return configCache;
    }

    /**
     * Handles an update of the named graph, without a node id.
     */
    public void graphUpdated(String graphUri, INamedModel model) {
        // Passes a null node id, which reaches configCache.resourceUpdated when the graph is
        // neither a configuration nor a bound selections resource.
        graphUpdated(graphUri, model, null);
    }

    /** (inheritDoc)
     * @see com.ibm.team.integration.lqe.lib.dataset.IDatasetListener#graphUpdated(java.lang.String,
     *  com.ibm.team.integration.lqe.lib.model.INamedModel, java.lang.Object)
     */
    @Override
    public void graphUpdated(String graphUri, INamedModel model, Object nodeId) {
        // The tests run in order, so a graph typed both Configuration and Selections is handled as
        // a configuration. A Selections graph that is also UnboundSelections falls through to
        // handleOtherUpdated.
        if (model.isRdfType("http://open-services.net/ns/config#Configuration")) { //$NON-NLS-1$
            handleConfigurationUpdated(graphUri, model.getCompleteModel());
        } else if (model.isRdfType("http://open-services.net/ns/config#Selections") //$NON-NLS-1$
                && !model.isRdfType("http://open-services.net/ns/config#UnboundSelections")) //$NON-NLS-1$
        {
            handleSelectionsUpdated(model);
        } else {
            handleOtherUpdated(graphUri, model, nodeId);
        }
        // Runs after every branch, so a listener that reads the cache in its callback already sees
        // the update.
        notifyResourceUpdated(graphUri);
    }

    /** (inheritDoc)
     * @see com.ibm.team.integration.lqe.lib.dataset.IDatasetListener#graphDeleted(java.lang.String)
     */
    @Override
    public void graphDeleted(String graphUri) {
        // The cache is cleared before listeners hear of the removal, in the same order
        // graphUpdated uses.
        configCache.resourceRemoved(graphUri);
        notifyResourceRemoved(graphUri);
    }

    /** (inheritDoc)
     * @see com.ibm.team.integration.lqe.lib.dataset.IDatasetListener#patchRejected(com.ibm.team.integration.lqe.lib.model.ITrsNamedModel,
     *  java.lang.String)
     */
    @Override
    public void patchRejected(ITrsNamedModel patch, String selectionsEtag) {
        // No cache change here; the rejected patch is only reported, with the server-side etag
        // first.
        notifyResourcePatchRejected(selectionsEtag, patch);
    }

    /**
     * Returns true only when the patch text contains the selects predicate URI. A null patch, or
     * null or empty patch text, gives false.
     */
    protected boolean isSelection(ITrsNamedModel patch) {
        if (patch == null) {
            return false;
        }
        String patchString = patch.getPatchString();
        if (patchString == null || patchString.isEmpty()) {
            return false;
        }
        return patchString.contains(PRED_OSLC_CONFIG_SELECTS);
    }

    /**
     * A null model returns without touching the cache. Of the four queries, title and component
     * keep only the first row. Selections and subconfigs stay null when their query returns no
     * rows, so the cache can get null instead of an empty collection.
     */
    protected void handleConfigurationUpdated(String resourceUrl, Model model) {
        if (model == null) {
            return;
        }
        String component = null;
        Set<String> selections = null;
        List<String> subconfigs = null;
        String title = null;
        // title
        QueryExecution qe = QueryExecutionFactory.create(String.format(QUERY_GET_NAME_FOR_CONFIGURATION,
            resourceUrl), model);
        ResultSet results = qe.execSelect();
        // If a configuration has several titles, the one in the first returned row wins.
        if (results.hasNext()) {
            QuerySolution qs = results.next();
            Literal lit = qs.getLiteral("name"); //$NON-NLS-1$
            if (lit != null) {
                title = lit.getString();
            }
        }
        // component
        qe = QueryExecutionFactory.create(
            String.format(QUERY_GET_COMPONENT_FOR_CONFIGURATION, resourceUrl), model);
        results = qe.execSelect();
        if (results.hasNext()) {
            QuerySolution qs = results.next();
            Resource res = qs.getResource("component"); //$NON-NLS-1$
            if (res != null) {
                component = res.getURI();
            }
        }
        // selections
        qe = QueryExecutionFactory.create(
            String.format(QUERY_GET_SELECTIONS_FOR_CONFIGURATION, resourceUrl), model);
        results = qe.execSelect();
        if (results.hasNext()) {
            // A set, so a selections URI repeated across rows is kept once.
            selections = new HashSet<String>(5);
            for (; results.hasNext();) {
                QuerySolution qs = results.next();
                Resource res = qs.getResource("selections"); //$NON-NLS-1$
                if (res != null) {
                    selections.add(res.getURI());
                }
            }
        }
        // sub configs
        qe = QueryExecutionFactory.create(
            String.format(QUERY_GET_SUBCONFIGS_FOR_CONFIGURATION, resourceUrl), model);
        results = qe.execSelect();
        if (results.hasNext()) {
            // A list, keeping the ORDER BY order and any repeated sub-configuration.
            subconfigs = new ArrayList<String>();
            for (; results.hasNext();) {
                QuerySolution qs = results.next();
                Resource res = qs.getResource("subconfig"); //$NON-NLS-1$
                if (res != null) {
                    subconfigs.add(res.getURI());
                }
            }
        }
        configCache.configurationUpdated(resourceUrl, component, selections, subconfigs, title);
    }

    /**
     * Reads the etag from getModel rather than getCompleteModel. The first TRS etag object found
     * is used, and the etag stays null when there is none.
     */
    protected void handleSelectionsUpdated(INamedModel namedModel) {
        String resourceUrl = namedModel.getName();
        Model model = namedModel.getModel();
        String etag = null;
        NodeIterator nodes = model.listObjectsOfProperty(DatasetConstants.TRS_ETAG_PROPERTY);
        RDFNode resourceETag = null;
        if (nodes.hasNext()) {
            resourceETag = nodes.next();
        }
        if (resourceETag != null) {
            // asLiteral expects the etag object to be a literal.
            etag = resourceETag.asLiteral().toString();
        }
        // Closes the Jena iterator whether or not an etag was found.
        nodes.close();
        configCache.selectionsUpdated(resourceUrl, etag);
    }

    /**
     * Records the after-etag, so the cache holds the state that follows the patch.
     */
    protected void handleSelectionsPatched(ITrsNamedModel patch, Set<String> inserts, Set<String> deletes) {
        configCache.selectionsPatched(patch.getName(), patch.getAfterEtag(), inserts, deletes);
    }

    protected void handleOtherUpdated(String resourceUrl, INamedModel namedModel, Object nodeId) {
        // The versioned flag comes only from the named model's VersionResource type test.
        configCache.resourceUpdated(resourceUrl,
            namedModel.isRdfType("http://open-services.net/ns/config#VersionResource"), //$NON-NLS-1$
            nodeId);
    }

    /**
     * Listener callbacks run while listenersLock is held. Registration from another thread waits
     * until delivery ends, and a slow listener delays every other notification.
     */
    protected void notifyResourceRemoved(String resource) {
        DevDump.debug("ConfigDataProvider.handleResourceRemoved() " + resource); //$NON-NLS-1$
        synchronized (listenersLock) {
            for (IArtifactChangeListener listener : listeners) {
                listener.resourceRemoved(resource);
            }
        }
    }

    protected void notifyResourcePatched(ITrsNamedModel patch) {
        DevDump.debug("ConfigDataProvider.handleSelectionsPatched() " + patch.getName()); //$NON-NLS-1$
        synchronized (listenersLock) {
            for (IArtifactChangeListener listener : listeners) {
                listener.resourcePatched(patch.getName(), patch.getAfterEtag());
            }
        }
    }

    protected void notifyResourcePatchRejected(String selectionsEtag, ITrsNamedModel patch) {
        DevDump.debug("ConfigDataProvider.handleSelectionsPatchRejected() " + patch.getName()); //$NON-NLS-1$
        synchronized (listenersLock) {
            for (IArtifactChangeListener listener : listeners) {
                // Maps the arguments to remoteEtag, localEtag and newEtag: the selections etag
                // from the server, the patch's before-etag and its after-etag.
                listener.resourcePatchRejected(patch.getName(), selectionsEtag, patch.getBeforeEtag(), patch.getAfterEtag());
            }
        }
    }

    protected void notifyResourceUpdated(String resource) {
        DevDump.debug("ConfigDataProvider.handleResourceUpdated() " + resource); //$NON-NLS-1$
        synchronized (listenersLock) {
            for (IArtifactChangeListener listener : listeners) {
                listener.resourceUpdated(resource);
            }
        }
    }

    /** (inheritDoc)
     * @see com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider#registerListener(
     *  com.ibm.team.integration.lqe.lib.dataset.configurations.IArtifactChangeListener)
     */
    @Override
    public void registerListener(IArtifactChangeListener listener) {
        synchronized (listenersLock) {
            listeners.add(listener);
        }
    }

    /** (inheritDoc)
     * @see com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider#unregisterListener(
     *  com.ibm.team.integration.lqe.lib.dataset.configurations.IArtifactChangeListener)
     */
    @Override
    public void unregisterListener(IArtifactChangeListener listener) {
        synchronized (listenersLock) {
            listeners.remove(listener);
        }
    }

    /**
     * Logs to a logger named after IConfigurationsProvider plus ".Selections", so this debug
     * output can be turned on apart from other logging.
     */
    protected static final class DevDump {

        private DevDump() {
        }

        private static final Log log2 = LogFactory.getLog(IConfigurationsProvider.class.getName()
            + ".Selections"); //$NON-NLS-1$

        public static void debug(String m) {
            // Callers still build the message string before calling; only the write is skipped
            // when debug is off.
            if (!log2.isDebugEnabled()) {
                return;
            }
            log2.debug(m);
        }
    }
}
