package com.ibm.team.integration.lqe.lib.dataset;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;

import java.util.List;
import java.util.Set;

/**
 * Provides access to an named-model graph store. This includes both adding and deleting named models. It also includes listening
 * to changes on the graphs.
 */
public interface IGraphStoreProvider extends IGraphMetricsProvider {

    /**
     * Gets the name of the provider. It should be a reasonable identifier that can be at least printed in log messages and the
     * like.
     *
     * @return the name of the provider. May not return {@code null}.
     */
    String getProviderName();

    /**
     * If true, load artifact vocabularies.
     *
     * @return True if artifact vocabularies should be loaded, false otherwise.
     */
    boolean includeVocabularies();

    /**
     * Checks if the named model already exists.
     *
     * @param modelName
     * @return true if the model exists
     * @throws DatasetProviderException
     */
    boolean containsNamedModel(String modelName) throws DatasetProviderException;

    /**
     * Set the named model in the store. The model cannot be wildcard or <code>null</code>. It may be empty.
     *
     * @param name an URI identifying the graph. Cannot be wildcard or <code>null</code>.
     * @param model A non-null Jena Model.
     *
     * @throws DatasetProviderException
     */
    void setNamedModel(String name, Model model) throws DatasetProviderException;

    /**
     * Delete the named model from the store. The model cannot be wildcard or <code>null</code>.
     *
     * @param name an URI identifying the graph. Cannot be wildcard or <code>null</code>.
     *
     * @throws DatasetProviderException
     */
    void deleteNamedModel(String name) throws DatasetProviderException;

    /**
     * Delete the named models from the store. The model names cannot be <code>null</code> nor may the set of model names be <code>
     * null</code>. However, it may be empty.
     *
     * @param names A non-null set of names identifying the graph. Cannot be <code>null</code>. May be empty.
     *
     * @throws DatasetProviderException
     */
    void deleteNamedModels(Set<String> names) throws DatasetProviderException;

    /**
     * Updates each named model in the store. The model may not be <code>null</code>. It may be empty, i.e., contain no statements.
     *
     * @param namedModels A non-null list of INamedModel instances.
     * @throws DatasetProviderException
     */
    void updateNamedModels(List<ITrsNamedModel> namedModels) throws DatasetProviderException;

    /**
     * Updates each named model in the store. The model may not be <code>null</code>. It may be empty, i.e., contain no statements.
     * Running metrics can be passed in the taskMetrics argument, if the caller wishes to use a mutable structure of aggregated
     * metrics.
     *
     * @param namedModels A non-null list of INamedModel instances.
     * @param taskMetrics aggregated metrics for the given update, to be filled in the given instance.
     * @throws DatasetProviderException
     */
    void updateNamedModels(List<ITrsNamedModel> namedModels, TaskMetrics taskMetrics) throws DatasetProviderException;

    /**
     * Register an {@link IDatasetListener} listener with the dataset.
     *
     * @param listener The dataset listener to register.
     */
    void registerListener(IDatasetListener listener);

    /**
     * Unregister an {@link IDatasetListener} listener with the dataset.
     *
     * @param listener The dataset listener to unregister.
     */
    void unregisterListener(IDatasetListener listener);

    /**
     * If the provider provides access to TRS configuration data, then this method should return a non-null reference to the
     * {@link IConfigurationsProvider} instance.
     *
     * @return The TRS configuration data store or null.
     */
    IConfigurationsProvider getConfigurationDataProvider();

    /**
     * Get the eTag for the named resource id (uri)
     *
     * @param resourceUri The resource for which the eTag is desired, never null.
     * @return The eTag.
     */
    String getETag(String resourceUri) throws DatasetProviderException;

    /**
     * Determines if a given URI identifies a graph that is a shared selections (i.e., opaque) artifact.
     *
     * @param uri An URI. Cannot be <code>null</code>.
     * @return If {@code uri} is some type of shared selections artifact, then true. Otherwise false.
     *
     */
    boolean isSelectionsArtifact(String uri) throws DatasetProviderException;
}
