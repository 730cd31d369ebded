package com.ibm.team.integration.lqe.lib.dataset;

import com.hp.hpl.jena.rdf.model.Model;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

/**
 * Provides the graph dataset for LQE's core. This interface must be extended by the repository-specific implementation to expose
 * operations such as indexing.
 */
public interface IDatasetProvider extends IGraphStoreProvider {

    /**
     * Redeclared from IGraphStoreProvider with the same contract: it never returns null. Apart
     * from open and isOpen, the methods below assume the dataset is already open.
     */
    @Override
    String getProviderName();

    /**
     * Return the provider version string.
     *
     * @return a string representing the provider version number.
     */
    String getProviderVersion();
    
    /**
     * Open the dataset and caches for usage. This method should remain idempotent. The dataset must be open before any of the other
     * methods may be called.
     *
     * @throws DatasetProviderException if the dataset and caches could not be opened.
     */
    void open() throws DatasetProviderException;

    /**
     * Close the dataset and caches. This method should remain idempotent.
     *
     *
     * @throws DatasetProviderException if the dataset and caches could not be closed.
     */
    void close() throws DatasetProviderException;

    /**
     * Return true of the dataset and caches are open. If the dataset and caches have not been opened or have been closed, this
     * method returns false. Since both methods are idempotent, it should be possible to call {@link #open()} even if this method
     * returns true, but this is not required behavior.
     *
     * @return true if the dataset and caches are open.
     */
    boolean isOpen();

    /**
     * Return an unmodifiable Jena SPI store graph for the specific <code>name</code>. The returned graph instance cannot be
     * modified in any way, but changes to the graph made by external clients should be reflected in the graph instance.
     *
     * @param name an URI identifying the graph to return. Cannot be wildcard or <code>null</code>.
     *
     * @return a Jena Graph instance.
     *
     * @throws DatasetProviderException if the Jena graph cannot be constructed.
     */
    Model getNamedModel(String name) throws DatasetProviderException;

    /**
     * Fully invalidates the specific TDB dataset, any associated text indices, and any associated caches.
     *
     * @throws DatasetProviderException
     */
    void invalidate() throws DatasetProviderException;

    /**
     * Set the maximum number of terms to consider in a full-text search query.
     *
     * @param maxClauses
     */
    void setFtsMaxClauses(final int maxClauses);

    /**
     * Set the maximum allowable pending writebacks for the persistent store.
     * @param maxPendingWritebacks
     */
    void setMaxPendingWritebacks(final int maxPendingWritebacks);

    /**
     * Set the suspend timeout value, in seconds.
     *
     * @param suspendTimeout
     */
    void setSuspendTimeout(final int suspendTimeout);

    /**
     * Set the heap usage threshold.
     *
     * @param threshold
     */
    void setHeapUsageThreshold(final float threshold);

    /**
     * Set the metrics graph count period.
     *
     * @param period
     */
    void setMetricsGraphCountPeriod(final long period);

    /**
     * Set the flag that indicates if "temp." properties should be filtered from query results.
     *
     * @param state
     */
    void setRemoveTempProperties(final boolean state);

    /**
     * Set the flag that indicates if "private-" properties should be filtered from query results.
     *
     * @param state
     */
    void setFilterInternalProperties(final boolean state);

    /**
     * Sets whether heap suspension is enabled.
     *
     * @param state
     */
    void setHeapSuspensionEnabled(boolean state);

    /**
     * Sets whether stack suspension is enabled.
     *
     * @param state
     */
    void setStackSuspensionEnabled(boolean state);

    /**
     * Removes the TRS configuration data from the central graph store.
     *
     * @param trsProviderUri The URI of the TRS provider
     */
    void removeTrsConfigurationData(final String trsProviderUri);

    /**
     * Iterate through all named models with the provided biconsumer. (The first argument to accept is the graph name, the second
     * one is the model.) The consumer should logically throw a {@link DatasetProviderException}, but this exception cannot be
     * thrown properly through the {@link BiConsumer} interface, so it should be wrapped by {@link RuntimeException}. The count
     * argument is filled if provided.
     *
     * @param consumer The consumer to which each named model should be passed.
     * @param count A count of models which have been consumed.
     * @throws DatasetProviderException
     */
    void consumeModels(BiConsumer<String, Model> consumer, AtomicLong count) throws DatasetProviderException;

}
