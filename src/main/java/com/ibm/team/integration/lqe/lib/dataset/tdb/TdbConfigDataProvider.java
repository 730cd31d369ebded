/*
 * Answers configuration questions from a TDB dataset with SPARQL. It lists versioned resources,
 * maps configurations to subconfigurations, components, selections and titles, and tests single
 * URIs for top-level configuration or versioned resource. Selection tables and storage come from
 * the RDB superclass, and an LRUConfigCache over this provider is installed at construction. Every
 * query runs between beginRead and endRead, which pair a shared read lock with a TDB read
 * transaction. datasetClosed takes the write lock, so closing waits for running queries.
 * datasetOpened must come before any query, or verifyOpen throws IllegalStateException.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.ibm.team.integration.lqe.lib.dataset.configurations.LRUConfigCache;
import com.ibm.team.integration.lqe.lib.dataset.configurations.rdb.RDBConfigDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TdbConfigDataProvider extends RDBConfigDataProvider {

    static {
        // Make sure the TDB system is initialized before it is used.
        TdbInitializer.init();
    }

    private static final Log logger = LogFactory.getLog(TdbConfigDataProvider.class);

    /**
     * Selects titled configurations that are not the configuration of any other configuration's
     * contribution, sorted by title. For example, if C has a contribution whose configuration is
     * D, then D is left out and C is kept if it is itself uncontributed.
     */
    private static final String QUERY_ALL_CONFIGS =
            "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
                    "PREFIX dcterms: <http://purl.org/dc/terms/>\n" +
                    "PREFIX oslc_config: <http://open-services.net/ns/config#>\n" +
                    "SELECT DISTINCT ?name ?uri WHERE {\n" +
                    "  ?uri a oslc_config:Configuration .\n" +
                    "    FILTER NOT EXISTS {\n" +
                    "      ?contrib oslc_config:configuration ?uri .\n" +
                    "      ?parentconfig oslc_config:contribution ?contrib\n" +
                    "    }\n" +
                    "  ?uri dcterms:title ?name\n" +
                    "} ORDER BY ASC(?name)";

    /**
     * The top-level test from QUERY_ALL_CONFIGS as an ASK for one URI, which String.format inserts
     * at %s inside the angle brackets.
     */
    private static final String QUERY_IS_TOP_LEVEL_CONFIGURATION =
            "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
                    "PREFIX dcterms: <http://purl.org/dc/terms/>\n" +
                    "PREFIX oslc_config: <http://open-services.net/ns/config#>\n" +
                    "ASK WHERE {\n" +
                    " BIND (<%s> as ?uri)\n" +
                    "  ?uri a oslc_config:Configuration .\n" +
                    "    FILTER NOT EXISTS {\n" +
                    "      ?contrib oslc_config:configuration ?uri .\n" +
                    "      ?parentconfig oslc_config:contribution ?contrib\n" +
                    "    }\n" +
                    "  ?uri dcterms:title ?name\n" +
                    "} ORDER BY ASC(?name)";

    private static final String QUERY_GET_VERSIONED_RESOURCES = "SELECT ?versioned WHERE { ?versioned a <http://open-services.net/ns/config#VersionResource> }";
    /**
     * Ordering by configuration and then contributionOrder lets callers append rows in sequence
     * and get each subconfiguration list in contribution order.
     */
    private static final String QUERY_GET_ALL_CONFIGS_SUBCONFIGS =
            "SELECT ?config ?subconfig ?order WHERE { " +
                    "?config a <http://open-services.net/ns/config#Configuration> . " +
                    "?config <http://open-services.net/ns/config#contribution> ?contrib . " +
                    "?contrib <http://open-services.net/ns/config#configuration> ?subconfig . " +
                    "?contrib <http://open-services.net/ns/config#contributionOrder> ?order } " +
                    "ORDER BY ASC(?config) ASC(?order)";
    private static final String QUERY_GET_ALL_CONFIGS_COMPONENT = "SELECT ?config ?component WHERE { ?config a <http://open-services.net/ns/config#Configuration> . ?config <http://open-services.net/ns/config#component> ?component }";
    private static final String QUERY_GET_ALL_CONFIGS_SELECTIONS = "SELECT ?config ?selections WHERE { ?config a <http://open-services.net/ns/config#Configuration> . ?config <http://open-services.net/ns/config#selections> ?selections }";

    /**
     * Volatile so verifyOpen on any thread sees the latest open or close without taking the lock.
     */
    private volatile Dataset ds;
    private final String tdbLocation;
    /**
     * The read lock is held for the life of each query's transaction; the write lock is taken only
     * by datasetClosed.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    public TdbConfigDataProvider(String selectionsTableName, String selectsTableName, String tdbLocation, DataSource datasource, boolean batchEnabled,
            int batchSize, int maxRetries, int selCacheExpiration) {
        super(selectionsTableName, selectsTableName, datasource, batchEnabled, batchSize, maxRetries);

        if (tdbLocation == null)
            throw new IllegalArgumentException("tdbLocation can not be null");

        this.tdbLocation = tdbLocation;
        // The cache is given this provider, so its misses come back to the queries below.
        this.setCache(new LRUConfigCache(this, "TDB Configurations Cache", selCacheExpiration));
    }

    @Override
    public Set<String> getVersionedResources() {
        // A fast early check; beginRead checks again under the lock because a close can happen in
        // between.
        this.verifyOpen();

        long start = 0;

        final Set<String> versioned = new HashSet<String>();

        this.beginRead();
        try {
            // Timing starts after the lock and transaction are obtained, so the logged time
            // excludes waiting. If beginRead throws, nothing is logged.
            start = System.nanoTime();
            QueryExecution getVersionedResources = QueryExecutionFactory.create(QUERY_GET_VERSIONED_RESOURCES, this.ds);
            ResultSet rs = getVersionedResources.execSelect();
            while (rs.hasNext()) {
                versioned.add(rs.next().getResource("versioned").getURI());
            }
        } finally {
            this.endRead();
        }

        if (logger.isDebugEnabled()) {
            // Nanoseconds are divided by 1,000,000 with integer division, so 2,500,000 ns logs as
            // 2ms.
            logger.debug(String.format("Fetched all versioned resources in %dms", (System.nanoTime() - start) / 1000000l));
        }

        return versioned;
    }

    @Override
    public Map<String, List<String>> getConfigurationToSubconfigMap() {
        this.verifyOpen();
        final Map<String, List<String>> configToSubconfigs = new HashMap<String, List<String>>();
        long start = 0;

        this.beginRead();
        try {
            start = System.nanoTime();

            QueryExecution getConfigurationToSubconfigs = QueryExecutionFactory.create(QUERY_GET_ALL_CONFIGS_SUBCONFIGS, this.ds);
            ResultSet rs = getConfigurationToSubconfigs.execSelect();
            while (rs.hasNext()) {
                final QuerySolution qs = rs.next();
                final String config = qs.getResource("config").getURI();
                final String subconfig = qs.getResource("subconfig").getURI();
                // A list is created on a configuration's first row. For example, rows (A,X,1) and
                // (A,Y,2) give A mapped to [X, Y], following the query's ORDER BY.
                if (!configToSubconfigs.containsKey(config)) {
                    configToSubconfigs.put(config, new ArrayList<String>());
                }
                configToSubconfigs.get(config).add(subconfig);
            }
        } finally {
            this.endRead();
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Fetched all configurations and subconfigurations in %dms", (System.nanoTime() - start) / 1000000l));
        }
        return configToSubconfigs;
    }

    @Override
    public Map<String, String> getConfigurationToComponentMap() {
        this.verifyOpen();
        long start = 0;
        final Map<String, String> configToComponent = new HashMap<String, String>();

        this.beginRead();
        try {
            start = System.nanoTime();

            QueryExecution getConfigurationToComponent = QueryExecutionFactory.create(QUERY_GET_ALL_CONFIGS_COMPONENT, this.ds);
            ResultSet rs = getConfigurationToComponent.execSelect();
            while (rs.hasNext()) {
                final QuerySolution qs = rs.next();
                final String config = qs.getResource("config").getURI();
                final String component = qs.getResource("component").getURI();
                // A plain put, so if one configuration has several components the last row read
                // wins.
                configToComponent.put(config, component);
            }

        } finally {
            this.endRead();
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Fetched the configurations to contributions map in %dms", (System.nanoTime() - start) / 1000000l));
        }
        return configToComponent;
    }

    @Override
    public Map<String, Set<String>> getConfigurationToSelectionsMap() {
        this.verifyOpen();
        long start = 0;
        final Map<String, Set<String>> configToSelections = new HashMap<String, Set<String>>();

        this.beginRead();
        try {
            start = System.nanoTime();

            QueryExecution getConfigurationToSelections = QueryExecutionFactory.create(QUERY_GET_ALL_CONFIGS_SELECTIONS, this.ds);
            ResultSet rs = getConfigurationToSelections.execSelect();
            while (rs.hasNext()) {
                final QuerySolution qs = rs.next();
                final String config = qs.getResource("config").getURI();
                final String selection = qs.getResource("selections").getURI();
                // Selections are kept in a set, so a repeated selection URI for the same
                // configuration is stored once.
                Set<String> selections = configToSelections.get(config);
                if (selections == null) {
                    selections = new HashSet<String>();
                    configToSelections.put(config, selections);
                }
                selections.add(selection);
            }

        } finally {
            this.endRead();
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Fetched the configurations to selections map in %dms", (System.nanoTime() - start) / 1000000l));
        }
        return configToSelections;
    }

    protected void verifyOpen() {
        if (this.ds == null) {
            throw new IllegalStateException("TdbConfigDataProvider is closed.");
        }
    }

    /**
     * Takes the read lock before checking open state, so datasetClosed cannot close the dataset
     * between the check and begin(). If either step throws, the lock is released here; otherwise
     * it stays held until endRead.
     */
    private void beginRead() {
        this.lock.readLock().lock();
        boolean begun = false;
        try {
            this.verifyOpen();
            this.ds.begin(ReadWrite.READ);
            begun = true;
        } finally {
            if (!begun) {
                this.lock.readLock().unlock();
            }
        }
    }

    /**
     * The transaction ends first, and the lock is released in the finally even if end() throws.
     */
    private void endRead() {
        try {
            this.ds.end();
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public void datasetOpened() {
        // Creates the dataset only when none is open, so repeated calls reuse it; the superclass
        // is notified after the dataset exists.
        if (this.ds == null) {
            this.ds = TDBFactory.createDataset(this.tdbLocation);
        }
        super.datasetOpened();
    }

    @Override
    public void datasetClosed() {
        // The write lock waits until read transactions on other threads have ended
        this.lock.writeLock().lock();
        try {
            if (this.ds != null) {
                // Wait until all open transactions have ended before closing the dataset
                while (this.ds.isInTransaction()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        /* NOTHING */
                    }
                }
                // The superclass shuts down while the dataset is still open and the write lock is
                // held.
                super.datasetClosed();
                try {
                    this.ds.close();
                } finally {
                    // Nulled in the finally, so the provider counts as closed even if close()
                    // throws.
                    this.ds = null;
                }
            }
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public Map<String, String> getConfigurationToNamesMap() {
        this.verifyOpen();
        final Map<String, String> map = new HashMap<String, String>();

        long start = 0;

        this.beginRead();
        try {
            start = System.nanoTime();

            final QueryExecution qe = QueryExecutionFactory.create(QUERY_ALL_CONFIGS, this.ds);
            ResultSet rs = qe.execSelect();
            while (rs.hasNext()) {
                final QuerySolution qs = rs.next();
                // Keyed by configuration URI with the title's string value; if a configuration has
                // several titles, the last row read wins.
                map.put(qs.getResource("uri").getURI(), qs.getLiteral("name").getString());
            }
        } finally {
            this.endRead();
        }

        if (logger.isTraceEnabled()) {
            // This timing goes to trace level, unlike the debug timing of the other queries.
            logger.trace(String.format("Fetched all configurations in %dms", (System.nanoTime() - start) / 1000000l));
        }
        return map;
    }

    @Override
    public boolean isTopLevelConfig(String configUri) {
        // Null or empty input returns false before the open check, so this answer holds even when
        // closed.
        if ((configUri == null) || configUri.isEmpty()) {
            return false;
        }

        this.verifyOpen();

        // A URI that could close the IRI reference would alter the query
        if (configUri.indexOf('>') >= 0 || configUri.indexOf('\\') >= 0) {
            return false;
        }

        this.beginRead();
        try {
            // The URI is inserted as an IRI reference, which is why the characters checked above
            // make it return false.
            final QueryExecution qe = QueryExecutionFactory.create(String.format(QUERY_IS_TOP_LEVEL_CONFIGURATION, configUri), this.ds);
            return qe.execAsk();
        } finally {
            this.endRead();
        }
    }

    @Override
    public boolean isVersionedResource(String graphUrl) {
        this.verifyOpen();

        // A URI that could close the IRI reference would alter the query
        if (graphUrl != null && (graphUrl.indexOf('>') >= 0 || graphUrl.indexOf('\\') >= 0)) {
            return false;
        }

        this.beginRead();
        try {
            // True when the graph URL is typed as an oslc_config VersionResource in the dataset.
            QueryExecution isVersionedQuery = QueryExecutionFactory.create(String.format("ASK { <%s> a <http://open-services.net/ns/config#VersionResource> }", graphUrl), this.ds);
            return isVersionedQuery.execAsk();
        } finally {
            this.endRead();
        }
    }

}
