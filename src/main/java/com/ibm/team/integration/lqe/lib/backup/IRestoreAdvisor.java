package com.ibm.team.integration.lqe.lib.backup;

import com.ibm.team.integration.lqe.lib.backup.impl.RestoreException;
import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Supplies what a restore needs: the stores and datasets to clear, the stores, datasets and tables
 * to restore, the node ids to substitute, and the data source. Clearing and restoring are asked
 * for separately, so the two sets can differ.
 */
public interface IRestoreAdvisor {

    /**
     * @return a Map of Key Value Stores to clear
     * @throws RestoreException
     *             Attempts to determine stores that need to be cleared failed
     */
    public Map<IKeyValueStore, List<String>> getStoresToClear() throws RestoreException;

    /**
     * @return a Map of Key Value Stores to restore
     * @throws RestoreException
     */
    public Map<IKeyValueStore, List<String>> getStoresToRestore() throws RestoreException;

    /**
     * @return a Map of node ids to substitute
     * @throws RestoreException
     */
    public Map<String, String> getNodeIdsToSubstitute() throws RestoreException;

    /**
     * @return a Collection of {@link IDataPartitionConfig} configs that need to
     *         be cleared
     * @throws RestoreException
     */
    public Collection<IDataPartitionConfig> getDatasetsToClear() throws RestoreException;

    /**
     * 
     * @param datasetName
     * @return An IDataPartitionConfig that is equivalent to the backed up
     *         partition. All properties other than the ids that can be changed
     *         in the resulting collection MUST be the same as the original.
     * @throws RestoreException
     */
    public IDataPartitionConfig getNormalizedDatasetToRestore(String datasetName)
            throws RestoreException;

    /**
     * @return a Collection of tables to restore in the database. Note: The
     *         restore may not restore tables that are not in this collection.
     */
    public Collection<RestoreTableData> getTablesToRestore();

    /**
     * @return the datasource on which the restore should be done
     */
    public DataSource getDataSource();

}
