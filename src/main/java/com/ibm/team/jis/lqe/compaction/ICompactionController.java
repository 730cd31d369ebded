/*
 * Services a compaction run calls on its host: closing dataset providers, publishing status
 * (running, preparing, last start time, location), preparing with a config store and node id,
 * reporting prepared and done, checking whether a backup or indexing is running on a node,
 * checking directory sizes, and reading the maximum heap in MB.
 */
package com.ibm.team.jis.lqe.compaction;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface ICompactionController {

	void closeDatasetProviders() throws DatasetProviderException;

	void statusChanged(boolean running, boolean preparing, long lastStartTime, String location) throws IOException;

	void prepareForCompaction(IKeyValueStore<ConfigStoreId> configStore, String nodeId) throws CompactionException, IOException;

	boolean isPrepared();

	void compactionDone();

	boolean isBackupRunning(String nodeId) throws IOException, InterruptedException;

	boolean isIndexingProcessRunning(String nodeId) throws IOException;

	void doSizeCheck(List<File> fileDirs) throws CompactionException;

	/**
	 * @return the maximum heap size in this JVM in MBs
	 */
	int getMaxHeapMB();

}
