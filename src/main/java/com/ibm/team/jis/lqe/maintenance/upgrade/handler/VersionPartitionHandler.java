/*
 * Builds the version partition, which records the TRS provider and version of each graph. It makes
 * sure the default and version partition configurations exist in the config key-value store and
 * reads their TDB locations. It deletes any existing version TDB directory and loads each TRS
 * URL's version from the config store. Each default-TDB named graph whose TRS provider has a known
 * version, and each selection URL listed for a TRS, gets a small model written to the version TDB
 * in write transactions. The monitor advances once after each of five stages, and both datasets
 * are closed in a finally block on every outcome.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.sparql.core.DatasetGraph;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.dataset.configurations.rdb.ISqlProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.rdb.RDBConfigDataProvider;
import com.ibm.team.integration.lqe.lib.dataset.tdb.TdbInitializer;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.model.util.ModelConstants;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.integration.lqe.lib.utils.TimeDiff;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.config.props.TableNames;
import com.ibm.team.jis.lqe.health.metrics.HealthMetricsKV;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.DataPartitionUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Creates the version partition and fills it with the TRS provider and version of every graph.
 */
public class VersionPartitionHandler implements IUpgradeHandler {
   static {
      // Runs once when the class is loaded, so TDB is set up before any dataset below is created
      // through TDBFactory.
      TdbInitializer.init();
   }
   private final static Log logger = LogFactory.getLog(VersionPartitionHandler.class);

   /**
    * Batch size for writing the models out
    */
   private static final int COMMIT_SIZE = Integer.parseInt(System.getProperty("lqe.versionMigration.BatchSize", "1250"));

   @Override
   public int getTotalWorkUnits() {
      // Matches the five monitor.worked() calls made by doUpgrade, one after each stage.
      return 5;
   }

   @Override
   public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
      monitor.setTitle(Messages.getServerString("VersionPartitionHandler.title"));
      
      long start = System.currentTimeMillis();
      logger.info(Messages.getServerString("VersionPartitionHandler.starting"));

      DataSource dataSource = provider.getJDBCDataSource();
      TableNames tableNames = provider.getTableNames();
      IKeyValueStore<ConfigStoreId> lqeConfigStore = new KeyValueStore<>(dataSource, tableNames.getConfigTable(), StoreIdFactory.Config);
      IKeyValueStore<MetricsStoreId> metricStore = new KeyValueStore<>(dataSource, tableNames.getMetricsTable(), StoreIdFactory.Metrics);
      boolean isLinkIndexProvider = provider.isLinkIndexProvider();
      
      // create the version partition configuration
      try {
         // The get is only a probe: its value is unused, and a KeyNotFoundException means the
         // default partition configuration must be created before the version partition is added.
         try {
            lqeConfigStore.get(DataPartitionConfigKey.DEFAULT_KEY.toString());
         }
         catch (KeyNotFoundException ex) {
            // partition was never created
            DataPartitionUtil.createDefaultPartition(lqeConfigStore, isLinkIndexProvider);
         }
         // When the version partition configuration is already stored, the
         // KeyAlreadyExistsException is logged and the upgrade carries on, so a rerun reuses the
         // existing configuration.
         DataPartitionUtil.createVersionPartition(lqeConfigStore);
      }
      catch (KeyValueStoreException e) {
         throw new UpgradeException(Messages.getServerString("VersionPartitionHandler.errorCreating"), e);
      }
      catch (JSONException e) {
         throw new UpgradeException(Messages.getServerString("VersionPartitionHandler.errorCreating"), e);
      }
      catch (KeyAlreadyExistsException e) {
         // the version partition configuration already exists
         logger.info(Messages.getServerString("VersionPartitionHandler.exists"));
      }
      
      monitor.worked();

      // Provider over the selections tables, used later by consumeSelections to list the selection
      // URLs of each TRS.
      ISqlProvider rdb = RDBConfigDataProvider.createProvider(tableNames.getConfigSelectionsTable(), tableNames.getConfigSelectsTable(), dataSource);
      
      String defaultLocation = null;
      String versionLocation = null;
      try {
         // get default and version partition locations from the configuration
         List<KeyValuePair> dataPartitionConfigKvps = lqeConfigStore.find(new DataPartitionConfigKey("%").toString(), null, null);
         // Keyed by partition name so the "default" and "version" entries can be looked up below;
         // each stored config is normalized against the app data directory before its TDB location
         // is read.
         Map<String, IDataPartitionConfig> dataPartitionConfigs = new HashMap<>();
         File appDataDir = provider.getAppDataDirectory();
         for (KeyValuePair kvp : dataPartitionConfigKvps) {
            IDataPartitionConfig dataPartitionConfig = DataPartitionUtil.normalizeDataPartitionConfig(appDataDir, new DataPartitionConfig(kvp.value));
            dataPartitionConfigs.put(dataPartitionConfig.getName(), dataPartitionConfig);
         }
         defaultLocation = dataPartitionConfigs.get("default").getTdbLocation();
         versionLocation = dataPartitionConfigs.get("version").getTdbLocation();
      }
      catch (KeyValueStoreException e) {
         throw new UpgradeException(Messages.getServerString("VersionPartitionHandler.errorReading"), e);
      }
      catch (IOException e) {
         throw new UpgradeException(Messages.getServerString("VersionPartitionHandler.errorReading"), e);
      }
      catch (JSONException e) {
         throw new UpgradeException(Messages.getServerString("VersionPartitionHandler.errorReading"), e);
      }
      
      // remove the version partition directory, if it exists
      File versionFolder = new File(versionLocation);
      // Removing the old directory means the version TDB is rebuilt from empty rather than added
      // onto earlier contents.
      if (versionFolder.isDirectory() == true) {
         try {
            FileUtils.deleteDirectory(versionFolder);
         }
         catch (IOException e) {
            throw new UpgradeException(Messages.getServerString("VersionPartitionHandler.errorDeleting"), e);
         }
      }

      monitor.worked();
      
      // Maps each TRS URL to the version from its TRS configuration; a graph or selection whose
      // TRS is absent here gets no version model.
      Map<String, Integer> trsConfigs = new HashMap<>(15);
      try {
         // get TRS configurations for all integrations
         List<KeyValuePair> trsConfigKvps = lqeConfigStore.find(new TrsConfigKey("%").toString(), null, null);
         for (KeyValuePair kvp : trsConfigKvps) {
            // The TRS URL is parsed from the store key, while the version comes from the JSON
            // value.
            trsConfigs.put(TrsConfigKey.fromKey(kvp.key).getTrsUrl(), new TrsConfig(kvp.value).getVersion());
         }
      }
      catch (KeyValueStoreException e) {
         throw new UpgradeException(Messages.getServerString("VersionPartitionHandler.errorTrs"), e);
      }
      catch (JSONException e) {
         throw new UpgradeException(Messages.getServerString("VersionPartitionHandler.errorTrs"), e);
      }
      
      monitor.worked();

      Dataset defaultDataset = null;
      Dataset versionDataset = null;
      
      long modelCount = 0;
      long selectionsCount = 0;
      try {
         // The default dataset is opened and fully scanned for graph URIs, with the set presized
         // from the metrics estimate, before the version dataset is opened.
         defaultDataset = TDBFactory.createDataset(defaultLocation);
         
         long numberNamedGraphs = estimateNamedGraphCount(metricStore, provider.getNodeId());
         Collection<String> allNamedGraphUris = getAllGraphUris(defaultDataset, numberNamedGraphs);

         versionDataset = TDBFactory.createDataset(versionLocation);
         
         
         // Graph-derived models are written before selection-derived ones; both calls write into
         // the same version dataset.
         modelCount = consumeModels(monitor, defaultDataset, versionDataset, trsConfigs, allNamedGraphUris);
         
         monitor.worked();
         
         // consume the selections database
         selectionsCount = consumeSelections(monitor, rdb, dataSource, versionDataset, trsConfigs);
         
         monitor.worked();
      }
      catch (DatasetProviderException e) {
         throw new UpgradeException(Messages.getServerString("VersionPartitionHandler.errorWriting"), e);
      }
      finally {
         // close waits for any transaction still open on the dataset before closing it.
         close(defaultDataset);
         close(versionDataset);
      }

      NumberFormat nf = NumberFormat.getInstance();
      long end = System.currentTimeMillis();
      // The reported total is the sum of graph models and selection models written.
      logger.info(MessageFormat.format(Messages.getServerString("VersionPartitionHandler.done"),
         TimeDiff.computeDiff(start, end), nf.format(modelCount + selectionsCount)));
      
      // release any resources still held by the closed datasets
      System.gc();
   }
   
   /**
    * Writes a version model for every TRS selection from the selections database into the version partition
    */
   private static long consumeSelections(IMonitor monitor, ISqlProvider rdb, DataSource dataSource, Dataset versionDataset, Map<String, Integer> trsVersions) throws DatasetProviderException {
      NumberFormat nf = NumberFormat.getInstance();
      long count = 0;
      int trsCount = 0;
      int total = trsVersions.size();
      
      long start = System.currentTimeMillis();
      
      for (Map.Entry<String, Integer> e : trsVersions.entrySet()) {
         trsCount++;
         String trsUrl = e.getKey();
         Integer lqeVersion = e.getValue();
         
         // An empty selection set skips the TRS without opening a write transaction.
         Set<String> selections = RDBConfigDataProvider.getTrsSelections(trsUrl, rdb, dataSource);
         if (selections.isEmpty()) {
            continue;
         }
         
         // One write transaction per TRS, so a failure aborts only that TRS's batch, and batches
         // already committed stay in the version partition.
         versionDataset.begin(ReadWrite.WRITE);
         try {
            for (String selectionsUrl : selections) {
               versionDataset.addNamedModel(selectionsUrl, 
                  createVersionModel(selectionsUrl, trsUrl, lqeVersion));
            }
            versionDataset.commit();
            String message = MessageFormat.format(Messages.getServerString("VersionPartitionHandler.countTrs"),
               trsUrl, nf.format(selections.size()), trsCount, total);
            monitor.setMessage(message);
            logger.debug(message);
            count += selections.size();
         }
         catch (Throwable t) {
            versionDataset.abort();
            throw new DatasetProviderException(t);
         }
         finally {
            try {
               // end() always runs; if it fails, its exception is reported to the monitor and
               // replaces any exception from the try block.
               versionDataset.end();
            }
            catch (Exception d) {
               monitor.error(d);
               throw new DatasetProviderException(d);
            }
         }
      }
      
      long end = System.currentTimeMillis();
      
      logger.debug(MessageFormat.format("Finished migration of {1} models from selections database into version partition in {0}.", TimeDiff.computeDiff(start, end), nf.format(total)));

      return count;
   }
   /**
    * Scans every default-partition graph URI, skips graphs with no TRS provider or whose TRS has
    * no configured version, buffers one version model per remaining graph and flushes the buffer
    * every COMMIT_SIZE models. With COMMIT_SIZE 1250 and 3000 matching graphs, it flushes at 1250
    * and 2500 inside the loop and writes the last 500 after it.
    */
   private static long consumeModels(IMonitor monitor, 
      Dataset defaultDataset, Dataset versionDataset, 
      Map<String, Integer> trsVersions, Collection<String> allUris) throws DatasetProviderException {
      NumberFormat nf = NumberFormat.getInstance();

      long start = System.currentTimeMillis();
      long count = 0;
      // writeModels clears the buffer after each successful commit, so because the URIs are
      // distinct it holds at most COMMIT_SIZE models between flushes.
      Map<String, Model> modelUpdates = new HashMap<>(COMMIT_SIZE);
      long total = allUris.size();
      Iterator<String> itr = allUris.iterator();
      while (itr.hasNext()) {
         String graphUri = itr.next();
         // Each lookup opens and ends its own read transaction on the default dataset.
         String trsUrl = getTrsUrlFromNamedModel(defaultDataset, graphUri);
         if (trsUrl == null) {
            continue;
         }
         Integer version = trsVersions.get(trsUrl);
         if (version == null) {
            continue;
         }
         
         modelUpdates.put(graphUri, 
            createVersionModel(graphUri, trsUrl, version));
         ++count;
         
         // count includes only graphs that got a version model, so the progress message compares
         // matched graphs with all scanned URIs.
         if (count % COMMIT_SIZE == 0) {
            writeModels(monitor, versionDataset, modelUpdates);
            String message = MessageFormat.format(Messages.getServerString("VersionPartitionHandler.count"), nf.format(count), nf.format(total));
            monitor.setMessage(message);
            logger.trace(message);
         }
      }
      // Writes the remainder that did not fill a whole batch.
      if (!modelUpdates.isEmpty()) {
         writeModels(monitor, versionDataset, modelUpdates);
      }
      
      long end = System.currentTimeMillis();
      String message = MessageFormat.format(Messages.getServerString("VersionPartitionHandler.count"), nf.format(count), nf.format(total));
      monitor.setMessage(message);
      logger.trace(message);
      logger.debug(MessageFormat.format("Finished migration of {1} models from default parition into version partition in {0}.", TimeDiff.computeDiff(start, end), nf.format(total)));

      return count;
   }

   private static void writeModels(IMonitor monitor,
      Dataset versionDataset, Map<String, Model> models) throws DatasetProviderException {
      // All buffered models go in one write transaction; the map is cleared only after a
      // successful commit.
      versionDataset.begin(ReadWrite.WRITE);
      try {
         for (Map.Entry<String, Model> e : models.entrySet()) {
            versionDataset.addNamedModel(e.getKey(), e.getValue());
         }
         versionDataset.commit();
         models.clear();
      }
      catch (final Throwable t) {
         // Rolls back the partial batch, and the error is rethrown so the upgrade stops.
         versionDataset.abort();
         throw new DatasetProviderException(t);
      }
      finally {
         try {
            // Releases the transaction in every case; a failure here is reported to the monitor
            // and rethrown.
            versionDataset.end();
         }
         catch (final Exception d) {
            monitor.error(d);
            throw new DatasetProviderException(d);
         }
      }
   }
   
   /**
    * Polls every 500 ms while the dataset reports an open transaction, then closes it; an
    * interrupt is ignored and the waiting continues.
    */
   private static void close(Dataset ds) {
      if (ds != null) {
         while (ds.isInTransaction()) {
            try {
               Thread.sleep(500);
            }
            catch (InterruptedException ex) {
               continue;  // keep waiting
            }
         }
         ds.close();
      }
   }
   
   /**
    * Peeks into a named graph of the default partition and extracts its TRS URL.  
    */
   private static String getTrsUrlFromNamedModel(Dataset ds, String graphUri) {
      // Read transaction, ended in the finally block even on the early null return.
      ds.begin(ReadWrite.READ);
      try {
         Model m = ds.getNamedModel(graphUri);
         // Looks for the TRS provider property on the resource whose URI equals the graph URI;
         // only the first object is used.
         NodeIterator ni = m.listObjectsOfProperty(m.getResource(graphUri), DatasetConstants.TRS_PROVIDER_PROPERTY);
         if (!ni.hasNext()) {
            return null;
         }
         RDFNode n = ni.next();
         ni.close();
         return n.asResource().getURI();
      }
      finally {
         ds.end();
      }
   }
   
   /**
    * Builds two triples about the graph URI: its TRS provider resource and its version as a typed
    * integer literal. For graph G, TRS T and version 3 it yields (G, provider, T) and (G, version,
    * 3).
    */
   private static Model createVersionModel(String graphUri, String trsUrl, int lqeVersion) {
      Model model = ModelUtil.createDefaultModel();
      Resource newRes = model.createResource(graphUri);
      model.add(newRes, ModelConstants.TRS_PROVIDER_PROPERTY, model.createResource(trsUrl));
      model.add(newRes, ModelConstants.LQE_VERSION_PROPERTY, model.createTypedLiteral(lqeVersion));
      return model;
   }
   
   /**
    * Gets the complete set of graph URIs of all named models from the TDB.
    */
   private static Collection<String> getAllGraphUris(Dataset ds, long numberNamedGraphs) {
      logger.debug("Migrating with an ArrayList size of " + numberNamedGraphs);
   
      // The estimate is cast to int to presize the set; a set also collapses any repeated graph
      // node.
      Set<String> allUris = new HashSet<>((int) numberNamedGraphs);
      ds.begin(ReadWrite.READ);
      try {
         DatasetGraph dsGraph = ds.asDatasetGraph();
         // listGraphNodes yields the named graphs only, not the default graph.
         Iterator<Node> itr = dsGraph.listGraphNodes();
         while (itr.hasNext()) {
            Node node = itr.next();
            String uri = node.getURI();
            allUris.add(uri);
         }
         return allUris;
      }
      finally {
         ds.end();
      }
   }
   
   /**
    * Returns a rough estimate how many models there are in the default graph, based on
    * information from the graphupdates metric.  It is used to size internal sets to avoid
    * expensive re-hashing later.  Without a usable metric a fixed default is returned.
    */
   private static long estimateNamedGraphCount(IKeyValueStore<MetricsStoreId> metricStore, String nodeId) {
      // Reads one graphupdates metric entry for this node and takes its graphCount as the
      // estimate.
      try {
         IHealthMetricsKV metricskv = new HealthMetricsKV(nodeId, metricStore);
         LinkedHashMap<String, Object> queryMetrics = 
            metricskv.getMetrics(HealthMetricType.graphupdates, null, 1);
         if (queryMetrics.isEmpty()) {
            // 60000000 is the fallback size when no metric entry exists.
            return 60000000;
         }
         String deserialized = (String)queryMetrics.values().iterator().next();
         JSONObject metric = new JSONObject(deserialized);
         return metric.getLong("graphCount");
      }
      catch (Throwable e) {
    	  logger.warn(Messages.getServerString("VersionPartitionHandler.estimateError"), e);
         return 60000000;
      }
   }
}
