package com.ibm.team.integration.lqe.lib.backup;

import com.ibm.team.integration.lqe.lib.backup.impl.BackupException;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Represents an interface that a backup task can query in order to backup the
 * service.
 *
 */
public interface IBackupAdvisor {

    /**
     * @return a Map of the key value stores to back up, each with its list of
     *         names
     * @throws BackupException
     */
    public Map<IKeyValueStore, List<String>> getStoresToBackup() throws BackupException;
   
    /**
     * Returns the dataset providers the backup task includes, along with the key value stores,
     * tables and data source named by this advisor's other methods.
     */
    public Collection<IDatasetProvider> getDatasetsToBackup();

    /**
     * @return a Map of tablename -&gt; column names
     */
    public Map<String, String[]> getTablesToBackup();

    /**
     * @return a Map of tablename -&gt; primary key names
     */
    public Map<String, String[]> getTablePrimaryKeys();

    /**
     * @return the backup data source to use, or null to prevent backing up the
     *         RDBMS database
     */
    public DataSource getDataSource();

}
