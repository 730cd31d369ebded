package com.ibm.team.integration.lqe.lib.dataset.configurations;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Internal cache of configuration data.
 */
public interface IConfigurationsCache {

    /**
     * A resource has been deleted from the dataset.
     * @param resourceUrl
     *          The resource
     */
    void resourceRemoved(String resourceUrl);

    /**
     * A resource has been updated.
     * @param resourceUrl
     *          The resource
     * @param versioned
     *          Whether or not the resource is versioned
     * @param nodeId 
     *          The nodeId of the resource
     */
    void resourceUpdated(String resourceUrl, boolean versioned, Object nodeId);

    /**
     * A configuration resource has been updated.
     * @param resourceUrl
     *          The configuration
     * @param component
     *          Its component URI
     * @param selections
     *          The set of selections URIs
     * @param subConfigs
     *          The ordered list of sub-configurations
     * @param title
     *          The title of the configuration
     */
    void configurationUpdated(String resourceUrl, String component, Set<String> selections,
        List<String> subConfigs, String title);

    /**
     * A selections resource has been updated.
     * @param resourceUrl
     *          The selections URI
     * @param selectionsEtag
     *          The selections etag
     */
    void selectionsUpdated(String resourceUrl, String selectionsEtag);

    /**
     * A selections resource has been patched.
     * @param resourceUrl
     *          The selections URI
     * @param selectionsEtag
     *          The etag of the selections after this patch has been applied
     * @param inserts
     *          The set of selects URIs to insert
     * @param removes
     *          The set of selects URIs to remove
     */
    void selectionsPatched(String resourceUrl, String selectionsEtag, Collection<String> inserts,
        Collection<String> removes);

    /**
     * Start this cache.
     */
    void open();

    /**
     * Stop this cache.
     */
    void close();

    /**
     * Return the set of selections resources for the specified configuration resource.
     * @param configUrl
     *          The configuration URI
     * @return
     *          The set of selections URIs
     * @throws InterruptedException
     * @throws ExecutionException
     */
    Collection<String> getSelections(String configUrl) throws InterruptedException,
        ExecutionException;

    /**
     * Returns whether or not this cache contains any configuration resource.
     * @return
     *          <code>true</code> if a configuration resource is stored
     */
    boolean containsAnyConfiguration();

    /**
     * Returns whether or not this cache contains the specified configuration resource.
     * @param configUrl
     *          The configuration resource
     * @return
     *          <code>true</code> if the configuration resource is stored
     */
    boolean containsConfiguration(String configUrl);

    /**
     * Returns the set of configuration URIs and their corresponding titles.
     * @return
     *          The configuration URIs and their titles
     */
    Map<String, String> getConfigurationNames();

    /**
     * Given a configuration resource, return the set of selected artifacts
     * @param configUrl
     *          The configuration
     * @param update
     *          Whether or not the cache is to be updated before by waiting for all
     *          updating threads to finish
     * @return
     *          The set of selected artifacts
     */
    ISelectedArtifacts getSelectedResources(String configUrl, boolean update);

    /**
     * Returns whether or not the specified artifact resource is versioned.
     * @param resourceUrl
     *          The artifact resource
     * @return
    *          <code>true</code> if this artifact is versioned
     */
    boolean isVersionedResource(String resourceUrl);

    /**
     * Sets expiration value for internal selections cache entries.
     * @param expiration
     *          Expiration value, in seconds
     */
    void setSelCacheExpiration(int expiration);
}
