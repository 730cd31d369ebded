package com.ibm.team.integration.lqe.lib.dataset.configurations;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * API for retrieving optimized configuration data from the underlying dataset.
 * Calls to this interface are backed by a cache that is updated by its
 * {@link IConfigurationsCache} implementation.
 */
public interface IConfigurationsProvider {

    /**
     * Searches storage for a VersionResource that matches the given URI.
     *
     * @param uri A URI that may be for a VersionResource.
     * @return true if a VersionResource is found for the given URI; false
     *         otherwise.
     */
    boolean isVersionedResource(String uri);

    /**
     * Get the set of all versioned resource URIs provided by this provider.
     * @return
     *          The set of versioned resources
     */
    Set<String> getVersionedResources();

    /**
     * Get the map of configuration URIs to their titles provided by this provider.
     * @return
     *          The map of configuration URIs to their names
     */
    Map<String, String> getConfigurationToNamesMap();

    /**
     * Get the map of configurations to their sub-configurations provided by this provider.
     * @return
     *          The map of configuration URIs to their sub-configurations
     */
    Map<String, List<String>> getConfigurationToSubconfigMap();

    /**
     * Get the map of configurations to their component provided by this provider.
     * @return
     *          The map of configuration URIs to their components
     */
    Map<String, String> getConfigurationToComponentMap();

    /**
     * Get the map of configurations and their selections provided by this provider.
     * @return
     *          The map of configurations URIs to their Selections
     */
    Map<String, Set<String>> getConfigurationToSelectionsMap();

    /**
     * Given the URI of a Selections resource. return the set of selected artifacts.
     * @param selectionsUri
     *          The Selection URI
     * @return
     *          The set of selected artifacts
     */
    Set<String> getSelectsFromSelections(String selectionsUri);

    /**
     * Delete the specified TRS selections resource.
     * @param selectionsUri
     *          The selections URI
     */
    void deleteTrsSelections(String selectionsUri);

    /**
     * Get the optimized cache used by this provider.
     * @return
     *          The cache
     */
    IConfigurationsCache getCache();

    /**
     * Get the current eTag of the selections resource.
     * @param selectionsUrl
     *          The selections resource
     * @return
     *          The stored eTag of the specified selections resource
     */
    String getSelectionsETag(String selectionsUrl);

    /**
     * Given the selected artifact URI, return the Selections resource it belongs to.
     * @param artifactUri
     *          The selected artifact
     * @return
     *          The Selections resource
     */
    Set<String> getSelectionsForSelect(String artifactUri);

    /**
     * Enable or disable batch processing for query execution.
     * @param batchEnabled
     *          Whether or not to enable batch processing
     */
    void setBatchEnabled(boolean batchEnabled);

    /**
     * Set the batch size to be used internally for long-running queries.
     * @param batchSize
     *          The batch size
     */
    void setBatchSize(int batchSize);

    /**
     * Set the maximum number of retry attempts to perform on failed queries.
     * @param maximumRetries
     *          The maximum number of retries
     */
    void setMaximumRetries(int maximumRetries);

    /**
     * Set <code>selCacheExpiration</code> value.
     * This controls the expiration time of entries added to the internal selCache,
     * which affects the expiration time of entries in its sub-cache, the
     * selectionsForSelectsCache.
     * @param selCacheExpiration
     *          Expiration value, in seconds
     */
    void setSelCacheExpiration(int selCacheExpiration);

    /**
     * Register a listener to notify when an artifact is changed.
     * @param listener
     *          The listener to register
     */
    void registerListener(IArtifactChangeListener listener);

    /**
     * Unregister a listener.
     * @param listener
     *          The listener to unregister
     */
    void unregisterListener(IArtifactChangeListener listener);

    /**
     * Whether or not the specified config URI is a top-level config.
     * @param uri
     *          The URI to check
     * @return
     *          <code>true</code> if it is a top-level config
     */
    boolean isTopLevelConfig(String uri);
}
