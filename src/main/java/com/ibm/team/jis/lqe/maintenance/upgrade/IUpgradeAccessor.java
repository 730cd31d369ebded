package com.ibm.team.jis.lqe.maintenance.upgrade;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProviderConfig;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.indexer.IIndexerConfig;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.config.props.TableNames;
import com.ibm.team.jis.lqe.discovery.IDiscoveryHelper;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

/**
 * Interface providing access to objects needed during the upgrade process
 */
public interface IUpgradeAccessor
{
    /**
     * Retrieves the reader for a store
     * @param <S>
     * @param storeId
     * @return
     */
    public <S extends IKeyValueStoreId> IKVStoreReader<S> findReader ( S storeId );

    /**
     * Retrieves a key-value store
     * @param <S>
     * @param storeId
     * @return
     */
    public <S extends IKeyValueStoreId> IKeyValueStore<S> findStore ( S storeId );

    /**
     * UpgradeTask refreshes the cache of each reader returned here after every run, whether the
     * run succeeded or failed.
     */
    public Collection<IKVStoreReader<?>> getReaders ();

    public TableNames getTableNames();

    public IIndexerConfig getIndexerConfig();

    /**
     * Retrieves the unique node id
     * @return
     */
    public String getNodeId();

    /**
     * Retrieves the application config
     * @return
     */
    public IAppConfig getAppConfig();

    public IInboundAuthConfig getInboundAuthConfig();

    public IQueryConfig getQueryConfig();

    public IDatasetProviderConfig getDatasetProviderConfig();

    /**
     * Retrieves the http context factories
     * @return
     */
    public Map<String, IHttpContextFactory> getHttpContextFactoryMap();

    /**
     * Retrieves the location of the application's data directory
     * @return
     */
    public File getAppDataDirectory();

    /**
     * Retrieves the JDBC data source
     * @return
     */
    public DataSource getJDBCDataSource();

    public IDiscoveryHelper getDiscoveryHelper();

    public boolean isLinkIndexProvider();

    /**
     * Called by UpgradeListener, from its own thread, once the monitor reports done without an
     * error. It is only called when the controller was created in startup mode.
     */
    void upgradeCompleted();

    String getContextPath();

    ILqeFileConfiguration getDbConfig();

    /**
     * UpgradeTask polls this flag once a second and runs no handler until it reads true. Leaving
     * it false keeps the task waiting until it is interrupted.
     */
    AtomicBoolean getReadyToMigrate();
}
