/*
 * Moves resource shape graphs from the default TDB partition into the shapes partition and leaves
 * non-reified data behind in the default partition. doUpgrade reads the partition and TRS configs
 * from the config key-value store and opens both TDB datasets. It then calls getGraphsToMigrate,
 * which runs the subclass's getShapeSelectSparql query to group graph URIs by TRS URL, and
 * migrateGraphs rewrites each of those graphs; vocabularies are recovered last. The fields
 * trsConfigMap, defaultDataset, shapeDataset and graphCount are filled by doUpgrade and read by
 * both private helpers, so the helpers only work after doUpgrade has set them.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.tdb.TDB;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.dataset.tdb.TdbInitializer;
import com.ibm.team.integration.lqe.lib.dataset.util.ConstructUtils;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.trsparser.vocabulary.ILQEVocabulary;
import com.ibm.team.integration.lqe.lib.utils.TimeDiff;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.Constants;
import com.ibm.team.jis.lqe.util.DataPartitionUtil;
import com.ibm.team.jis.lqe.vocab.VocabularyUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

/**
 * Abstract migration of reified resource shape named graphs from the 'default' partition to the 'shapes' partition.
 */
@SuppressWarnings("nls")
public abstract class AbstractResourceShapeHandler implements IUpgradeHandler {

    // Make sure TDB is initialized before any static setup
    static {
        TdbInitializer.init();
    }

    private static final Log logger = LogFactory.getLog(AbstractResourceShapeHandler.class);
    /**
     * Threshold counted in triples, not graphs, and checked before each graph. With graphs of 2000
     * and 1000 triples the count reaches 3000 after the second graph, so the commit happens just
     * before the third. One large graph can therefore push a batch well past 2500.
     */
    private static final int BATCH_SIZE = 2500;
    /**
     * Predicate stripped from every migrated graph in the default partition, after its shape has
     * been copied to the shapes partition.
     */
    private static final Property MERGE_SHAPE_PROP = ResourceFactory
            .createProperty("http://jazz.net/ns/lqe/merge/mergeShape");

    /**
     * Keyed by TRS URL. It supplies the type and title that migrateGraphs adds to a graph's TRS
     * resource when the graph lacks them.
     */
    private Map<String, TrsConfig> trsConfigMap;
    private Dataset defaultDataset;
    private Dataset shapeDataset;
    /**
     * Number of result rows found by getGraphsToMigrate, not counting the vocabulary provider. It
     * is used as the total in progress messages and the final log.
     */
    private final AtomicLong graphCount = new AtomicLong(0);

    @Override
    public int getTotalWorkUnits() {
        // Matches the four monitor.worked() calls made on each path that returns normally,
        // including the link index short circuit.
        return 4;
    }

    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor)
            throws UpgradeException {
        monitor.setTitle(Messages.getServerString("MinorResourceShapeHandler.title")); //$NON-NLS-1$
        monitor.setMessage(Messages.getServerString("MinorResourceShapeHandler.messageMetadata")); //$NON-NLS-1$

        // Skip if this a link index provider
        if (provider.isLinkIndexProvider()) {
            // A link index provider gets no migration, but all four units are still reported so
            // the monitor reaches its total.
            monitor.worked(); // Get partitions
            monitor.worked(); // Get states
            monitor.worked(); // Migrate shapes
            monitor.worked(); // Recover Vocabularies
            return;
        }
        long start = System.currentTimeMillis();
        logger.info(Messages.getServerString("MinorResourceShapeHandler.starting")); //$NON-NLS-1$

        // Get the partition info
        IKeyValueStore<ConfigStoreId> lqeConfigStore = provider.findStore(StoreIdFactory.Config);
        String defaultLocation = null;
        String shapeLocation = null;
        try {
            // The "%" key is used as a pattern so that every stored data partition config is
            // returned; the configs are then indexed by partition name.
            List<KeyValuePair> dataPartitionConfigKvps = lqeConfigStore.find(new DataPartitionConfigKey("%") //$NON-NLS-1$
                    .toString(), null, null);
            Map<String, IDataPartitionConfig> dataPartitionConfigs = new HashMap<>();
            File appDataDir = provider.getAppDataDirectory();
            for (KeyValuePair kvp : dataPartitionConfigKvps) {
                // Each config is normalized against the app data directory before its TDB location
                // is read.
                IDataPartitionConfig dataPartitionConfig = DataPartitionUtil.normalizeDataPartitionConfig(appDataDir,
                        new DataPartitionConfig(kvp.value));
                dataPartitionConfigs.put(dataPartitionConfig.getName(), dataPartitionConfig);
            }
            // Both a "default" and a "shapes" partition config must be present in the store for
            // the locations to be read.
            defaultLocation = dataPartitionConfigs.get("default").getTdbLocation(); //$NON-NLS-1$
            shapeLocation = dataPartitionConfigs.get("shapes").getTdbLocation(); //$NON-NLS-1$
        } catch (KeyValueStoreException e) {
            throw new UpgradeException(Messages.getServerString("MinorResourceShapeHandler.errorReadingPartitions"), e); //$NON-NLS-1$
        } catch (IOException e) {
            throw new UpgradeException(Messages.getServerString("MinorResourceShapeHandler.errorReadingPartitions"), e); //$NON-NLS-1$
        } catch (JSONException e) {
            throw new UpgradeException(Messages.getServerString("MinorResourceShapeHandler.errorReadingPartitions"), e); //$NON-NLS-1$
        }
        monitor.worked();

        // Get the LQE configuration states.
        try {
            // The TRS URL is parsed from each key. Lookups in migrateGraphs therefore use the same
            // URL that the shape query binds to ?trs. Any failure here is wrapped as a
            // state-reading error.
            List<KeyValuePair> kvps = lqeConfigStore.find(new TrsConfigKey("%") // $NON-NLS-1$
                    .toString(), null, null);
            trsConfigMap = new HashMap<>(kvps.size());
            for (KeyValuePair kvp : kvps) {
                TrsConfigKey key = TrsConfigKey.fromKey(kvp.key);
                trsConfigMap.put(key.getTrsUrl(), new TrsConfig(kvp.value));
            }
        } catch (Exception e) {
            throw new UpgradeException(Messages.getServerString("MinorResourceShapeHandler.errorReadingStates"), e); //$NON-NLS-1$
        }

        // Make data sets
        try {
            // Both datasets are closed in the finally block even if discovery or migration throws;
            // close waits until no transaction is active.
            defaultDataset = TDBFactory.createDataset(defaultLocation);
            shapeDataset = TDBFactory.createDataset(shapeLocation);

            // Discover graphs with the 'merge shape'
            monitor.setMessage(Messages.getServerString("MinorResourceShapeHandler.messageLocatingShapes")); //$NON-NLS-1$
            Map<String, Set<String>> graphUris = getGraphsToMigrate();

            monitor.worked(); // Discover metadata
            migrateGraphs(graphUris, monitor);
            monitor.worked(); // Migrate shapes
        } finally {
            close(defaultDataset);
            close(shapeDataset);
        }

        // Recover the Vocabularies
        monitor.setMessage(Messages.getServerString("MinorResourceShapeHandler.recoverVocabs")); //$NON-NLS-1$
        try {
            // Runs after both datasets are closed. It handles the vocabulary provider graphs that
            // getGraphsToMigrate skips.
            VocabularyUtil.recoverVocabularies(provider.findReader(StoreIdFactory.Vocab));
        } catch (KeyValueStoreException e) {
            throw new UpgradeException(Messages.getServerString("MinorResourceShapeHandler.vocabError"), e); //$NON-NLS-1$
        }
        monitor.worked(); // Recover vocabulary

        NumberFormat nf = NumberFormat.getInstance();
        long end = System.currentTimeMillis();
        logger.warn(MessageFormat.format(Messages.getServerString("MinorResourceShapeHandler.done"), //$NON-NLS-1$
                TimeDiff.computeDiff(start, end), nf.format(graphCount.get())));
        System.gc();
    }

    /*
     * Organize the merge shape graphs to migrate by TRS provider Id.
     */
    private Map<String, Set<String>> getGraphsToMigrate() throws UpgradeException {
        // Runs the subclass query in a read transaction on the default dataset. Each row must bind
        // ?trs and ?graph to resources. graphCount grows once per row, so a graph returned in two
        // rows is counted twice while its set holds it once.
        Map<String, Set<String>> graphsByTrs = new HashMap<>();
        String sparql = getShapeSelectSparql();
        QueryExecution qexec = null;
        try {
            defaultDataset.begin(ReadWrite.READ);
            Query query = QueryFactory.create(sparql);
            qexec = QueryExecutionFactory.create(query, defaultDataset);
            // With the union default graph on, the query's default graph covers every named graph
            // in the dataset.
            qexec.getContext().set(TDB.symUnionDefaultGraph, true);
            ResultSet results = qexec.execSelect();
            QuerySolution soln = null;
            while (results.hasNext()) {
                soln = results.next();
                String trsUrl = soln.get("?trs").asResource().getURI(); //$NON-NLS-1$
                // Rows for the vocabulary provider are dropped before they are counted.
                if (trsUrl.equals(Constants.LQE_VOCAB_PROVIDER.getURI())) {
                    // Vocabularies are recovered separately
                    continue;
                }
                Set<String> graphs = graphsByTrs.get(trsUrl);
                if (graphs == null) {
                    graphs = new HashSet<>();
                    graphsByTrs.put(trsUrl, graphs);
                }
                graphs.add(soln.get("?graph").asResource().getURI()); //$NON-NLS-1$
                graphCount.incrementAndGet();
            }
            return graphsByTrs;
        } finally {
            // The query execution is closed before the read transaction is ended, on both success
            // and failure.
            if (qexec != null) {
                qexec.close();
            }
            defaultDataset.end();
        }
    }

    /*
     * Migrate the graphs in batches - commit every BATCH_SIZE triples - writing the new shape to a 'shape' named graph
     * and replacing the reified data in the 'default' graph with non-reified.
     */
    private void migrateGraphs(Map<String, Set<String>> graphsByTrs, IMonitor monitor) throws UpgradeException {
        // Keeps one write transaction open on each dataset and commits both together once a batch
        // is full. For each graph, it adds any missing TRS type and title and builds the shape
        // from that enriched model. It then removes the mergeShape statements, rebuilds the
        // default-partition view with a CONSTRUCT, and writes the results back to both datasets.
        NumberFormat nf = NumberFormat.getInstance();
        long graphsProcessed = 0;
        long tripleCount = 0;

        // Message
        monitor.setMessage(MessageFormat.format(Messages.getServerString("MinorResourceShapeHandler.messageMigrating"), //$NON-NLS-1$
                nf.format(0), nf.format(graphCount.get())));
        long lastStatus = System.currentTimeMillis();

        try {
            defaultDataset.begin(ReadWrite.WRITE);
            shapeDataset.begin(ReadWrite.WRITE);

            for (Map.Entry<String, Set<String>> entry : graphsByTrs.entrySet()) {
                String trsType = null;
                String trsTitle = null;
                // A TRS with no stored config leaves type and title null, so nothing is added to
                // its graphs.
                TrsConfig config = trsConfigMap.get(entry.getKey());
                if (config != null) {
                    trsType = config.getType();
                    trsTitle = config.getTitle();
                }

                for (String graphUri : entry.getValue()) {

                    // Check batch size
                    if (tripleCount >= BATCH_SIZE) {
                        // Both datasets are committed and reopened as a pair, so their batches
                        // cover the same graphs.
                        defaultDataset.commit();
                        shapeDataset.commit();
                        logger.info(MessageFormat.format(Messages.getServerString("MinorResourceShapeHandler.commit"), //$NON-NLS-1$
                                graphsProcessed, graphCount.get()));
                        defaultDataset.begin(ReadWrite.WRITE);
                        shapeDataset.begin(ReadWrite.WRITE);
                        tripleCount = 0;
                    }

                    Model model = defaultDataset.getNamedModel(graphUri);

                    // Check if this merge shape contains the TRS Resource restriction
                    Resource trsResource = null;

                    // Only the first statement with this predicate is used, and its object must be
                    // a resource for getResource to succeed.
                    StmtIterator iter = model.listStatements(null,
                            model.createProperty("http://jazz.net/ns/trs#TrackedResourceSetProvider"), (RDFNode) null); //$NON-NLS-1$
                    boolean hasType = false;
                    boolean hasTitle = false;
                    if (iter.hasNext()) {
                        trsResource = iter.next().getResource();
                        // The cursor is closed before the model is modified. The second close
                        // below covers the path where nothing matched.
                        iter.close(); // Cursor
                        hasType = model.contains(trsResource, ILQEVocabulary.TYPE_PROPERTY);
                        hasTitle = model.contains(trsResource, ILQEVocabulary.TITLE_PROPERTY);

                        // Add the missing title and type to the restriction and shape
                        if (!hasType && trsType != null && !trsType.isEmpty()) {
                            model.add(trsResource, ILQEVocabulary.TYPE_PROPERTY, model.createResource(trsType));
                        }
                        if (!hasTitle && trsTitle != null && !trsTitle.isEmpty()) {
                            model.add(trsResource, ILQEVocabulary.TITLE_PROPERTY, model.createLiteral(trsTitle));
                        }
                    }
                    iter.close();

                    // Put non reified data in shape graph
                    Model result = ConstructUtils.createMergeShape(model, graphUri);
                    // The shape graph replaces any graph of the same URI already in the shapes
                    // partition.
                    shapeDataset.replaceNamedModel(graphUri, result);

                    // Remove the reification from the default graph
                    model.removeAll(null, MERGE_SHAPE_PROP, null);
                    Query query = QueryFactory.create(DatasetConstants.DEFAULT_PARTITION_CONSTRUCTOR);
                    // The CONSTRUCT runs over this single graph's model, not the whole dataset,
                    // and writes into a fresh model.
                    QueryExecution qExec = QueryExecutionFactory.create(query, model);
                    result = qExec.execConstruct(ModelFactory.createDefaultModel());
                    qExec.close();

                    // Remove restriction title and type if there were none
                    if (trsResource != null) {
                        // Removes only what was added above. A type or title that the graph
                        // already had stays in the default partition.
                        if (!hasType) {
                            model.removeAll(trsResource, ILQEVocabulary.TYPE_PROPERTY, null);
                        }
                        if (!hasTitle) {
                            model.removeAll(trsResource, ILQEVocabulary.TITLE_PROPERTY, null);
                        }
                    }

                    // preserve other add'l information
                    result.add(model);
                    defaultDataset.replaceNamedModel(graphUri, result);

                    graphsProcessed++;
                    // Uses the size of the model after the removals, not the size of the rewritten
                    // graph.
                    tripleCount += model.size();

                    // Message status every minute
                    if (System.currentTimeMillis() > lastStatus + 60000) {
                        monitor.setMessage(MessageFormat.format(
                                Messages.getServerString("MinorResourceShapeHandler.messageMigrating"), //$NON-NLS-1$
                                nf.format(graphsProcessed), nf.format(graphCount.get())));
                        lastStatus = System.currentTimeMillis();
                    }
                }
            }

            // Commit the last batch
            defaultDataset.commit();
            shapeDataset.commit();
            logger.info(MessageFormat.format(Messages.getServerString("MinorResourceShapeHandler.commit"), //$NON-NLS-1$
                    graphsProcessed, graphCount.get()));
        } catch (Throwable e) {
            // Any Throwable, including errors, is rethrown as an UpgradeException after the
            // finally block ends both transactions.
            throw new UpgradeException(e);
        } finally {
            try {
                // If either end call throws, the error goes to the monitor and the new
                // UpgradeException replaces any exception already propagating.
                defaultDataset.end();
                shapeDataset.end();
            } catch (Exception t) {
                monitor.error(t);
                throw new UpgradeException(t);
            }
        }
    }

    /**
     * Returns the SPARQL to discover all graphs that match a particular resource shape.
     * 
     * @throws UpgradeException
     */
    protected abstract String getShapeSelectSparql() throws UpgradeException;

    /*
     * Close a data set. Wait for any transactions to complete before closing.
     */
    private static void close(Dataset ds) {
        // Polls every 500 ms while the dataset reports an active transaction. An interrupt is
        // swallowed and polling continues.
        if (ds != null) {
            while (ds.isInTransaction()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
            ds.close();
        }
    }
}
