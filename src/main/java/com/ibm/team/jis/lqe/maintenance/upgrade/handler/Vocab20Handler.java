/*
 * Opens the default partition, meaning the TDB and text index under the app data directory, as a
 * dataset provider, after checking that the accessor supplies an app config, HTTP context
 * factories and a data directory. It then deletes the RQM vocabulary named graph and loads a
 * replacement from a bundled Turtle resource. It adds a triple naming the LQE vocabulary provider
 * as that graph's TRS provider and stores the model under the same URI. The provider is closed in
 * a finally block, and the single work unit is reported only after success.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.dataset.tdb.LQETripleStoreBuilder;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.Constants;
import com.ibm.team.jis.lqe.util.LQEErrorIdProvider;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;

/**
 * Replaces the RQM vocabulary graph in the default partition with the bundled vocabulary.
 */
public class Vocab20Handler implements IUpgradeHandler {

   @Override
   public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
      IDatasetProvider index = null;
      monitor.setTitle(Messages.getServerString("Vocab20Handler.title"));
      // The opening and closing progress messages reuse the Lucene20Handler message keys.
      monitor.setMessage(Messages.getServerString("Lucene20Handler.opening"));
      try {
         try {
            
            IAppConfig appConfig = provider.getAppConfig();
            // Each missing prerequisite fails before anything is opened, so the finally block
            // finds index still null and has nothing to close.
            if (appConfig == null) {
               throw new UpgradeException(Messages.getServerString("Vocab20Handler.errorConfig"));
            }
            Map<String, IHttpContextFactory> httpContextFactoryMap = provider.getHttpContextFactoryMap();
            if (httpContextFactoryMap == null) {
               throw new UpgradeException(Messages.getServerString("Vocab20Handler.errorHttpContext"));
            }
            File dir = provider.getAppDataDirectory();
            if (dir == null) {
               throw new UpgradeException(Messages.getServerString("Vocab20Handler.errorDir"));
            }
            
            // The partition config is named "default" and uses the canonical paths of the indexTdb
            // and textIndex directories under the app data directory.
            index = LQETripleStoreBuilder.loadDataset(
               new DataPartitionConfig("default", 
                  new File(dir, "indexTdb").getCanonicalPath(),
                  new File(dir, "textIndex").getCanonicalPath(), null, null, true, false), 
               provider.getDatasetProviderConfig(),
               provider.getQueryConfig(), httpContextFactoryMap, provider.findReader(StoreIdFactory.UserPrefs), 
               null, null,  new LQEErrorIdProvider(), null, null, null, null, null, null, null, null, null);
            index.open();
         }
         catch (DatasetProviderException e) {
            // Only the cause of the dataset failure is attached, not the wrapping exception.
            throw new UpgradeException(Messages.getServerString("Vocab20Handler.errorConnect"), e.getCause());
         }
         catch (IOException e) {
            // Raised by getCanonicalPath when the partition paths cannot be resolved.
            throw new UpgradeException(e);
         }
         
         monitor.setMessage(MessageFormat.format(
            Messages.getServerString("Vocab20Handler.rqm"), 1, 1));
         String uri = "http://jazz.net/ns/qm/rqm#";
         try {
            // Deleting first makes the stored graph the bundled vocabulary alone rather than a
            // merge with old triples.
            index.deleteNamedModel(uri);             
            Model model = ModelUtil.getLocalModel("/vocab/rqm-qm.ttl", uri);
            // Marks the vocabulary graph with the LQE vocabulary constant as its TRS provider.
            model.add(
               model.createResource(uri),
               model.createProperty("http://jazz.net/ns/trs#TrackedResourceSetProvider"), Constants.LQE_VOCAB_PROVIDER);
            index.setNamedModel(uri, model);
         } 
         catch (DatasetProviderException e) {
            throw new UpgradeException(Messages.getServerString("Vocab20Handler.errorUpdate"), e.getCause());
         }
      }
      finally {
         monitor.setMessage(Messages.getServerString("Lucene20Handler.closing"));
         if (index != null) {
            try {
               // An exception thrown while closing escapes from the finally block and replaces any
               // exception already in flight.
               index.close();
            }
            catch (DatasetProviderException e) {
               throw new UpgradeException(Messages.getServerString("Vocab20Handler.errorClose"), e.getCause());
            }
         }
      }
      // Reached only when opening, updating and closing all succeeded.
      monitor.worked();
   }

   @Override
   public int getTotalWorkUnits() {
      return 1;
   }

}
