/*
 * Runs one compaction pass over the TDB index directory of every configured partition except
 * history. It builds three parallel lists (live index, compacted copy and old copy), so entry i of
 * each list refers to the same partition. Through the controller it waits until neither indexing
 * nor backup is running and the controller reports prepared. It then compacts every index into a
 * new directory, closes the dataset providers, and swaps each compacted directory into place. On
 * any failure, failureCleanup restores moved indexes and deletes compacted copies; in every case
 * the finally block releases the controller, pushes a compaction health metric and clears the
 * running flag.
 */
package com.ibm.team.jis.lqe.compaction;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Compacts the TDB indexes of the configured data partitions (except the history partition)
 * and replaces the old indexes with the compacted ones.
 */
public class CompactionTask implements Runnable {

	private static final Log logger = LogFactory.getLog(CompactionTask.class);

	/**
	 * Formats the run's start time once, and that text becomes the shared suffix of every
	 * compacted and old directory name created in the same run.
	 */
	private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssS");//$NON-NLS-1$

	private final String nodeId;
	private final ICompactionController compactionController;
	private final IAsynchronousDispatcher<HealthMetric> metrics;

	private final ITaskController taskController;
	private final Collection<IDataPartitionConfig> dataPartitionConfigs;
	private final IKeyValueStore<ConfigStoreId> lqeConfigStore; 
	private final File dataDir;

	/**
	 * Set at the start of run and cleared as the last step of its finally block; isRunning reads
	 * it from other threads.
	 */
	private final AtomicBoolean running = new AtomicBoolean(false);

	/**
	 * Every argument is required, and a null for any of them throws IllegalArgumentException
	 * before a field is assigned.
	 */
	public CompactionTask(ITaskController taskController, String nodeId, Collection<IDataPartitionConfig> dataPartitionConfigs, IKeyValueStore<ConfigStoreId> lqeConfigStore,
			File dataDir, ICompactionController compactionController, IAsynchronousDispatcher<HealthMetric> metrics)  {
		if(nodeId == null)
			throw new IllegalArgumentException("nodeId can not be null"); //$NON-NLS-1$
		if(taskController == null)
			throw new IllegalArgumentException("TaskController can not be null"); //$NON-NLS-1$
		if(dataPartitionConfigs == null) 
			throw new IllegalArgumentException("dataPartitionConfigs can not be null"); //$NON-NLS-1$
		if(lqeConfigStore == null)
			throw new IllegalArgumentException("store can not be null"); //$NON-NLS-1$
		if(dataDir == null)
			throw new IllegalArgumentException("App data directory cannot be null"); //$NON-NLS-1$
		if(metrics == null)
			throw new IllegalArgumentException("Metrics Store can not be null"); //$NON-NLS-1$
		if(compactionController == null)
			throw new IllegalArgumentException("Maintainable can not be null"); //$NON-NLS-1$
		this.compactionController = compactionController;
		this.dataPartitionConfigs = dataPartitionConfigs;
		this.lqeConfigStore = lqeConfigStore;
		this.nodeId = nodeId;
		this.metrics = metrics;
		this.taskController = taskController;
		this.dataDir = dataDir;
	}

	@Override
	public void run() {
		running.set(true);
		final long startTime = System.currentTimeMillis();
		// status and details end up in the pushed metric; each catch branch and the success path
		// overwrite them.
		String status = "";
		String details = "";
		long sizeNew = 0;
		long sizeOld = 0;
		// Stays OTHER unless a security, dataset provider or compaction exception supplies a more
		// specific reason.
		CompactionException.Reason reason = CompactionException.Reason.OTHER;
		// Collects whatever performCompaction returns per partition; these files are deleted in
		// finally, and null entries are skipped there.
		final List<File> dumpFiles = new ArrayList<File>();
		final List<File> indexLocs = new ArrayList<File>();
		final List<File> compactDirs = new ArrayList<File>();
		final List<File> oldIndexTdbs = new ArrayList<File>();
		try {
			//prepare the directories for compaction
			final String now = sdf.format(new Date());
			for(final IDataPartitionConfig dpconfig: dataPartitionConfigs) {
					//the history partition is not compacted
					if (!dpconfig.getName().equals(DataPartitionConfigKey.HISTORY_KEY.getName())) {
						indexLocs.add(new File(dpconfig.getTdbLocation()));
						compactDirs.add(new File(dataDir, String.format("_%s_compacted_%s", dpconfig.getName(), now)));//$NON-NLS-1$
						oldIndexTdbs.add(new File(dataDir, String.format("_%s_old_%s", dpconfig.getName(), now)));//$NON-NLS-1$
					}
			}
			compactionController.statusChanged(true, false, startTime, nodeId);
			// The first size check runs on the live indexes before any directory exists, so a
			// throw here gives failureCleanup nothing to do, since it skips absent compacted
			// directories.
			compactionController.doSizeCheck(indexLocs);
			compactionController.statusChanged(true, true, startTime, nodeId);
			
			
			//wait until no indexing or backup is running
			while (compactionController.isIndexingProcessRunning(nodeId) || compactionController.isBackupRunning(nodeId)) {
				taskController.checkpoint();
				Thread.sleep(1000);
			}

			//check the sizes again and prepare the controller for compaction
			compactionController.doSizeCheck(indexLocs);
			compactionController.prepareForCompaction(lqeConfigStore, nodeId);
			while(!compactionController.isPrepared()) {
				taskController.checkpoint();
				Thread.sleep(1000);
			}
				
			compactionController.statusChanged(true, false, startTime, nodeId);
			// Every partition is compacted into its new directory while the live index stays in
			// place, so a failure in this loop leaves all live indexes untouched. sizeOld and
			// sizeNew sum across partitions: live indexes of 300 and 200 bytes give sizeOld 500.
			for(int i = 0; i < indexLocs.size(); i++) {
				taskController.checkpoint();
				File indexLoc = indexLocs.get(i);
				File compactDir = compactDirs.get(i);
				sizeOld = sizeOld + FileUtils.sizeOfDirectory(indexLoc);
				logger.info(MessageFormat.format(Messages.getServerString("CompactionTask.start"), compactDir)); //$NON-NLS-1$
				dumpFiles.add(CompactionUtils.performCompaction(this.dataDir, indexLoc, compactDir, compactionController.getMaxHeapMB()));
				sizeNew = sizeNew + FileUtils.sizeOfDirectory(compactDir);
			}
			//now we rename old and compacted dirs and remove old ones
			taskController.checkpoint();
			// Providers are closed only after every compaction has succeeded and before any
			// directory is renamed.
			compactionController.closeDatasetProviders();
			for(int i = 0; i < indexLocs.size(); i++) {
				taskController.checkpoint();
				File indexLoc = indexLocs.get(i);
				File compactDir = compactDirs.get(i);
				File oldIndexTdb = oldIndexTdbs.get(i);
				// Each partition's live, compacted and old paths go to CompactionRename, and
				// deleteOldIndexTdb then removes the old copy for that partition.
				CompactionRename writer = new CompactionRename(indexLoc, compactDir, oldIndexTdb);
				writer.run();
				CompactionUtils.deleteOldIndexTdb(oldIndexTdb, indexLoc);
			}
			// The strings "success", "warnings" and "failed" are the values the formatter's
			// titleAsText and detailsAs methods compare against.
			status = "success";
			logger.info(Messages.getServerString("CompactionTask.complete"));//$NON-NLS-1$
		} catch(KeyValueStoreException ioe) {
			logger.error(Messages.getServerString("CompactionTask.io")); //$NON-NLS-1$
			logger.debug(ioe);
			status = "failed";
			details = ioe.getMessage();
			failureCleanup(compactDirs, oldIndexTdbs, indexLocs);
		} catch(InterruptedException tce) {
			status = "failed";
			details = tce.getMessage();
			failureCleanup(compactDirs, oldIndexTdbs, indexLocs);
		} catch(TaskAbortedException ape) {
			logger.info(Messages.getServerString("CompactionTask.aborted"), ape);//$NON-NLS-1$
			status = "warnings";
			failureCleanup(compactDirs, oldIndexTdbs, indexLocs);
		} catch(SecurityException se) {
			logger.error("", se); //$NON-NLS-1$
			status = "failed";
			details = se.getMessage();
			reason = CompactionException.Reason.SECURITY;
			failureCleanup(compactDirs, oldIndexTdbs, indexLocs);
		} catch(DatasetProviderException dpex) {
			status = "failed";
			details = dpex.getMessage();
			reason = CompactionException.Reason.TDB;
			failureCleanup(compactDirs, oldIndexTdbs, indexLocs);
		} catch(CompactionException cpe) {
			logger.error(Messages.getServerString("CompactionTask.fatal"), cpe); //$NON-NLS-1$
			status = "failed";
			details = cpe.getMessage();
			reason = cpe.getReason();
			failureCleanup(compactDirs, oldIndexTdbs, indexLocs);
		} catch (Throwable e) {
			logger.error(Messages.getServerString("CompactionTask.fatal"), e); //$NON-NLS-1$
			status = "failed";
			// Any other throwable gets its message plus a localized pointer text as details.
			details = e.getMessage() + " " + Messages.getServerString("CompactionTask.log");
			failureCleanup(compactDirs, oldIndexTdbs, indexLocs);
		} finally {
			// compactionDone runs on success and failure alike; an IllegalStateException from it
			// is only logged at debug level.
			try {
				//always called, also on failure
				compactionController.compactionDone();
			} catch(IllegalStateException ise) {
				if(logger.isDebugEnabled())
					logger.debug(ise);
			} catch(Throwable t) {
				logger.error("", t); //$NON-NLS-1$
			}
			// Dump files are removed only after the controller has been released.
			for(File f : dumpFiles)
				if(f != null && f.exists()) f.delete();
			final long end = System.currentTimeMillis();
			// partitionCount is the number of non-history partitions planned for this run, not the
			// number actually compacted.
			writeMetric(startTime, end, status, compactDirs.size(), sizeNew, sizeOld, details, reason);
			try {
				compactionController.statusChanged(false, false, startTime, nodeId);
			} catch (IOException e) {
				logger.error(e);
			}
			running.set(false);
		}
	}
	
	public boolean isRunning() {
		return this.running.get();
	}
	
	/**
	 * A size of 0 becomes an empty string, and other sizes become the commons-io display form, so
	 * 2048 becomes "2 KB". A null details value is stored as "", and the metric is serialized with
	 * toString(false) and stamped with the end time.
	 */
	private void writeMetric(long start, long end, String status, int partitionCount, long sizeNew, long sizeOld, String details, CompactionException.Reason reason) {
		final CompactionTaskMetrics metric = new CompactionTaskMetrics(status, start, end, partitionCount, 
				sizeNew > 0 ? FileUtils.byteCountToDisplaySize(sizeNew) : "",
				sizeOld > 0 ? FileUtils.byteCountToDisplaySize(sizeOld) : "",
						nodeId, details != null ? details : "", reason.name());
		final HealthMetric m = new HealthMetric(HealthMetricType.compaction, metric.toString(false), end);
		metrics.push(m);
	}
	
	/**
	 * Walks the partitions in order. A partition whose compacted directory is null or missing is
	 * skipped, since it was either never compacted or already swapped into place.
	 */
	private void failureCleanup(final List<File> compactDirs, final List<File> oldIndexTdbs, final List<File> indexLocs) {
		// Relies on the three lists having equal length and matching order, which run guarantees
		// by appending to all three together.
		for(int i = 0; i < indexLocs.size(); i++) {
			File compactDir = compactDirs.get(i);
			File oldIndexTdb = oldIndexTdbs.get(i);
			File indexLoc = indexLocs.get(i);
			if(compactDir == null || !compactDir.exists()) {
				continue;
			}
			//restore the old index if it was already moved away
			if(oldIndexTdb.exists()) {
				oldIndexTdb.renameTo(indexLoc);
			} 
			try {
				// A failed delete only logs a warning, and the loop goes on with the next
				// partition.
				FileUtils.deleteDirectory(compactDir);
			} catch(IOException ioe) {
				logger.warn(Messages.getServerString("CompactionTask.err.cleanup"), ioe); //$NON-NLS-1$
			}
		}
	}
}
