/*
 * Contract for the service that loads metamodels per endpoint and answers type, user, project and
 * default-column lookups against them. Endpoints are identified by URL strings, either a list of
 * LQE URLs or a single JTS URL. Many calls take a BaseRestService and declare
 * ModelHandleException, so callers must handle that checked failure. The manager also exposes an
 * ExecutorService and an auto-refresh task with separate start and stop calls, and nests a
 * register interface through which other components get or set the manager instance.
 */
package com.ibm.team.integration.reporting.common.metamodel;

import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletResponse;

public interface IMetaModelManager
{
    boolean shouldInitialize();

    void loadMetaModels();

    /**
     * Unlike initialize, this variant also takes an InitializeEndpointAction and a cache directory
     * name along with the URL array.
     */
    void initializeForEndpoint(String[] listOfLQEUrls, BaseRestService baseRestService, InitializeEndpointAction action, String cacheDirName) throws ModelHandleException;

    void statusForEndpoint(String[] listOfLQEUrls, BaseRestService baseRestService) throws ModelHandleException;

    void initialize(BaseRestService baseRestService, List<String> listOfLQEUrls) throws ModelHandleException;

    IMetaModel getMetaModel(String name, String url) throws ModelHandleException;

    IMetaModel getMetaModel(ResourceBean resource, String url) throws ModelHandleException;

    Map<String, IMetaModel> getMetaModelsForEndpointURL(String endpointUrl);

    int getEndpointLoadingErrors(String endpointUrl);

    Map<String, List<IUIGroup>> getEndpointGroups();

    String getURLForPrefix(String prefix, String jtsUrl);

    /**
     * Get the IMetaType by ID for the given model
     */
    IMetaType getType(String typeName, String endpointUrl);

    IMetaType getType(ResourceBean resource, String endpointUrl);

    String getOntologyURI(String jtsUrl);

    /**
     * Get the current LQE endpoint data version.
     */
    String getLQEEndpointVersion(String jtsUrl);

    IMetaType getTypeForShortId(ResourceBean rb, String jtsUrl) throws ModelHandleException;

    List<IUser> getEndpointUsers(String currentJTSURL, String filter, boolean exactMatch, BaseRestService baseRestService) throws ModelHandleException;

    List<IUser> resolveEndpointUsers(String jtsUrl, String[] userIdentifiers, BaseRestService baseRestService) throws ModelHandleException;

    /**
     * The caller supplies the set of metamodels to work on and a justRefresh flag; the result is a
     * list of IProject.
     */
    List<IProject> getEndpointUserProjects(String jtsUrl, UserAccountBean user, boolean isWindows, Set<IMetaModel> metaModelsToManipulate, boolean justRefresh, BaseRestService baseRestService)
            throws ModelHandleException;

    void cacheEndpointUserAccessContextDigest(String jtsUrl, UserAccountBean user, BaseRestService baseRestService) throws ModelHandleException;

    IMetamodelServletResponse createMetamodelServletResponse(HttpServletResponse okResponse);

    /**
     * Returns a boolean and adds String array entries to the caller's defaultColumns list, so that
     * list must be mutable.
     */
    boolean getDefaultColumns(String jtsUrl, String typeName, List<IMetaProperty> ancestorProperties, List<String[]> defaultColumns, Locale locale, String typeUri) throws ModelHandleException;

    /**
     * Start and shutdown are separate calls, so a caller that starts the task must also shut it
     * down.
     */
    void startupAutoRefreshTask();

    void shutdownAutoRefreshTask();

    void refreshMetamodelInBackground(List<String> jtsUrls);

    public ExecutorService getExecutorService();

    /**
     * Takes a pool size rather than an executor instance, unlike the getter above.
     */
    public void setExecutorService(int poolSize);

    /**
     * Lets a holder get and set the shared manager instance.
     */
    public interface IMetaModelManagerRegister
    {
        void setMetaModelManager(IMetaModelManager metaModelManager);

        IMetaModelManager getMetaModelManager();
    }
}
