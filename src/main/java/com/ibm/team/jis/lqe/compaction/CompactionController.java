/*
 * Gives compaction access to the running server through the ServletContext. It shuts down and
 * restarts the indexer stored under "lqe.indexer" and closes the index dataset providers. It also
 * checks disk space, running backups and running indexing, reads the heap limit from app config,
 * and records compaction state in the config store. prepareForCompaction and compactionDone
 * bracket a run: compactionDone requires the indexer to be shut down already, and isPrepared
 * reports when that shutdown has finished. The indexer, provider and backup methods are
 * synchronized on this controller, so they cannot interleave with one another.
 */
package com.ibm.team.jis.lqe.compaction;

import com.ibm.icu.text.MessageFormat;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.indexer.IIndexer;
import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus;
import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus.OpStatus;
import com.ibm.team.integration.lqe.lib.indexer.ITrsIndexingState;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateErrorStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation.OpType;
import com.ibm.team.integration.lqe.lib.utils.service.IBackgroundService;
import com.ibm.team.jis.lqe.compaction.CompactionException.Reason;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.indexer.DataSources;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.NodeUtil;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.BackupUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class CompactionController implements ICompactionController {

	private static final Log logger = LogFactory.getLog(CompactionController.class);
	
	private final ServletContext sc;
	public boolean compaction_state=false;
	static List<IBackgroundService> services=new ArrayList<IBackgroundService>(10);
	
	public CompactionController(ServletContext sc) {
		this.sc=sc;
	}

	@Override
	public synchronized boolean isBackupRunning(String nodeId) throws IOException, InterruptedException {
		IKeyValueStore<ConfigStoreId> lqeConfigStore=SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		return BackupUtil.isBackupRunningOnNode(lqeConfigStore,nodeId,true);
	}
	
	@Override
	public synchronized void prepareForCompaction(IKeyValueStore<ConfigStoreId> lqeConfigStore, String nodeId)
			throws CompactionException, IOException {
		// The backup check comes before the indexer is touched, so a refused run leaves indexing
		// as it was.
		if (BackupUtil.isBackupRunningOnNode(lqeConfigStore, nodeId, true)) {
			throw new CompactionException(Reason.BACKUP, Messages.getServerString("CompactionController.backupRunning")); //$NON-NLS-1$
		}
		IIndexer indexer = (IIndexer) sc.getAttribute("lqe.indexer"); //$NON-NLS-1$
		if (indexer == null) {
			throw new IllegalStateException("Indexer was not found in the servlet context"); //$NON-NLS-1$
		}
		// An indexer that is already shut down is left alone, so a repeated call requests nothing
		// new; isPrepared tells when the shutdown has completed.
		if (!indexer.isShutdown()) {
			indexer.shutdownGracefully();
		}
	}

	/**
	 * Requires free space equal to the total size of all index directories, measured only on the
	 * parent of the first one. Example: directories of 3 GB and 2 GB need 5 GB, so if that parent
	 * has 4 GB usable, NO_SPACE is thrown naming 5 GB. An empty list passes with no check, and a
	 * null list throws IllegalStateException.
	 */
	@Override
	public void doSizeCheck(List<File> indexLocs) throws CompactionException {
		if (indexLocs == null) {
			throw new IllegalStateException("indexTdbs cannot be null"); //$NON-NLS-1$
		}
		if (indexLocs.isEmpty()) {
			return;
		}

		long sizeNeeded = 0;
		for (File indexLoc : indexLocs) {
			sizeNeeded += FileUtils.sizeOfDirectory(indexLoc);
		}
		long sizeAvailable = indexLocs.get(0).getParentFile().getUsableSpace();
		if (sizeAvailable < sizeNeeded) {
			throw new CompactionException(Reason.NO_SPACE,MessageFormat.format(Messages.getServerString("CompactionController.noSpace"),FileUtils.byteCountToDisplaySize(sizeNeeded)));
		}
	}
	
	@Override
	public synchronized boolean isPrepared() {
		IIndexer indexer=(IIndexer) sc.getAttribute("lqe.indexer");	
		if(indexer==null){
			throw new IllegalStateException("Indexer was not found in the servlet context");
		}
		// Ready only once the shutdown has fully completed; an indexer that is still terminating
		// reports false.
		if(!indexer.isTerminating() && indexer.isShutdown()){
			return true;
		}
		return false;
	}
	
	@Override
	public synchronized void closeDatasetProviders() throws DatasetProviderException {
		// Unchecked cast of the servlet attribute. Providers that are already closed are skipped,
		// so a second call closes nothing more.
		Map<String,IDatasetProvider> indexDatasetProviders = (Map<String,IDatasetProvider>) sc.getAttribute("lqe.indexDatasetProviders"); //$NON-NLS-1$
		if(indexDatasetProviders==null){
			throw new IllegalStateException("Dataset provider was not found in the servlet context"); //$NON-NLS-1$		
		}
		for(IDatasetProvider indexDatasetProvider:indexDatasetProviders.values()){
			if (indexDatasetProvider.isOpen()) {
				indexDatasetProvider.close();
			}
		}
	}

	/**
	 * Not synchronized. Each call overwrites this node's state entry with forceSet, and a JSON
	 * failure while serializing the state comes out as IOException.
	 */
	@Override
	public void statusChanged(boolean running, boolean waiting, long startTime, String nodeId) throws IOException {
		IKeyValueStore<ConfigStoreId>lqeStore=SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		// Store status under lqe store
		CompactionState state=new CompactionState(running, waiting, startTime, nodeId,null);
		try {
			lqeStore.forceSet(new CompactionStateKey(nodeId).toString(),state.toBytes());
		} catch (JSONException e) {
			throw new IOException("An internal error occured while deserializing metadata.",e);
		}
	}

	@Override
	public synchronized void compactionDone() {
		// The node id here comes from the servlet context, not from a parameter.
		String nodeId=(String)sc.getAttribute("lqe.node.id");
		IKeyValueStore<ConfigStoreId> configStore=SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		// Restarting is the default. If the node record is missing or cannot be read, the indexer
		// is still started; only a node that reports it is not indexing keeps it stopped.
		boolean enableTdb=true;
		try {
			INode node=NodeUtil.getNode(configStore, nodeId);
			if(node!=null){
				enableTdb=node.isIndexing();
			}
		} catch (KeyValueStoreException | JSONException e) {
			logger.error(e);
		}
		IIndexer indexer= (IIndexer)sc.getAttribute("lqe.indexer");
		if(indexer==null){
			throw new IllegalStateException("Indexer was not found in the servlet context");
		}
		// A running indexer at this point means compaction ran without the indexer being shut
		// down, so this throws instead of starting it again.
		if(!indexer.isShutdown()){
			throw new IllegalStateException("Indexer was not shut down properly for compaction"); //$NON-NLS-1$
		}
		if(enableTdb){
			indexer.start();
		}
	}
	
	@Override
	public int getMaxHeapMB() {
		// Falls back to the property's built-in default when the app config cannot be parsed.
		IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
		try{
			IAppConfig appConfig=ConfigUtil.getAppConfig(lqeConfigReader);
			return appConfig.get(IAppConfig.LQE_COMPACTION_MAX_HEAP_MB).intValue();
		}catch(JSONException e){
			return IAppConfig.LQE_COMPACTION_MAX_HEAP_MB.getDefaultValue().intValue();
		}
	}
	
	/**
	 * Returns true when any unpaused data source's latest operation is an initial indexing,
	 * reindex or validation that is still IN_PROGRESS. Other operation types and finished
	 * operations do not count. States come from a DataSources view built for the node id held in
	 * the servlet context.
	 */
	@Override
	public boolean isIndexingProcessRunning(String nodeId) throws IOException {
		IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
		IKVStoreReader<StateStoreId>lqeStateReader=SCUtil.lookupReaderByName(sc, StoreIdFactory.State);
		IKeyValueStore<StateErrorStoreId> lqeStateErrorStore=SCUtil.lookupStoreByName(sc, StoreIdFactory.StateError);
		DataSources datasources=new DataSources((String)sc.getAttribute("lqe.node.id"), lqeConfigReader, lqeStateReader,lqeStateErrorStore);
		Map<String,? extends ITrsIndexingState> trsStateMap=datasources.getTrsStates();
		for(ITrsIndexingState state:trsStateMap.values()){
			if(state.isPaused()){
				continue;
			}
			IOperationStatus latestOp=state.getLatestOperation();
			if(latestOp==null){
				// No ops so not running
				continue;
			}
			OpType type = latestOp.getType();
			
			if (type==OpType.INITIAL_INDEXING || type==OpType.REINDEX || type==OpType.VALIDATION){
				OpStatus status=latestOp.getStatus();
				if(status==OpStatus.IN_PROGRESS){
					return true;
				}
			}
		}
		return false;
	}
}
