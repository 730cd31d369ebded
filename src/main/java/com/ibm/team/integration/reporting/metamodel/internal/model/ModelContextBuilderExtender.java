/*
 * Prepares the web application's model context. buildContext picks a database directory and a
 * metadata directory: each is the configured path when usable, otherwise a default under the
 * configuration directory, and missing directories are created. When the app URL is known and no
 * server rename is running, it then opens the triple store into the servlet attribute "model2" and
 * publishes the metamodel manager under "metamodel". cleanupContext undoes both. The dbLocation
 * and metadataLocation fields are filled by buildContext and read by setupDB and the getters.
 * setupDB does nothing while dbLocation is null, so buildContext has to run before it. Other
 * methods read the stored endpoints to build rootservices URLs or to strip a message string from
 * endpoint titles and descriptions.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.ibm.team.integration.reporting.common.beans.ListBean;
import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.configs.BaseContextBuilder;
import com.ibm.team.integration.reporting.common.configs.ThreadSafeServletContextHandler;
import com.ibm.team.integration.reporting.common.exceptions.ConfigurationException;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.extensions.IBaseContextBuilderExtender;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager;
import com.ibm.team.integration.reporting.common.serverrename.ServerRenameConfig;
import com.ibm.team.integration.reporting.common.serverrename.ServerRenameStatus;
import com.ibm.team.integration.reporting.data.cache.ExportDataCache;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.rename.ServerRenameUtil;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBResourceStore;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class ModelContextBuilderExtender implements IBaseContextBuilderExtender {

    private final static Logger logger = Logger.getLogger(ModelContextBuilderExtender.class.getName());

    /**
     * Null until buildContext runs. A later buildContext call keeps the old value unless a
     * configured path is usable.
     */
    private String dbLocation = null;

    private String metadataLocation = null;

    @Override
    public void buildContext(String customizedConfigDir, String appName, ServletContext servletContext) throws ConfigurationException,
            ModelHandleException {

        //locate the configuration directory
        File configLocation = BaseContextBuilder.getConfigurationLocation(customizedConfigDir, appName);

        //use the admin configured db location if it is not empty
        String userProvidedDBLoc = AppConfiguration.getInstance().getDBLocation();
        // This is the last character of the configured path, or null when the path is null or
        // empty. The next statement removes one trailing slash or backslash. For example,
        // "/var/db/" becomes "/var/db" and "/var/db//" becomes "/var/db/".
        String lastCharDBLoc = userProvidedDBLoc != null && userProvidedDBLoc.length() > 0 ? userProvidedDBLoc.substring(userProvidedDBLoc.length() - 1) : null;

        // remove the ending \ or / if needed
        String configeredDBLocation = lastCharDBLoc == null ? lastCharDBLoc : lastCharDBLoc.equals("/") || lastCharDBLoc.equals("\\") ? userProvidedDBLoc
                .substring(0, userProvidedDBLoc.length() - 1)
                : userProvidedDBLoc;

        if ((configeredDBLocation != null) && (configeredDBLocation.length() > 0)) {
            File dbFile = new File(configeredDBLocation);
            if (dbFile.exists()) {
                dbLocation = configeredDBLocation;
            } else { // user provided path does not exist, try to create it
                // mkdirs also creates parent directories. If it fails, the error is logged and
                // dbLocation stays null, so the default below is used.
                if (dbFile.mkdirs()) {
                    logger.info(SGSMessages.getString("BaseContextBuilder_createDBDir", new String[] { configeredDBLocation })); //$NON-NLS-1$
                    dbLocation = configeredDBLocation;
                } else {
                    logger.error(ErrorMsgWithCode.getExceptionMsg("BaseContextBuilder_dbDirCreationErr", new String[] { configeredDBLocation }));
                }
            }
        }

        if (dbLocation == null) { //use default db location if user provided path is empty or invalid
            File dbDefaultDir = new File(configLocation, "db"); //$NON-NLS-1$
            String defaultDBLocation = dbDefaultDir.getAbsolutePath();
            // The default is the absolute path of "db" under the configuration directory. It is
            // assigned even when the directory cannot be created, so dbLocation is never null
            // after this block.
            dbLocation = defaultDBLocation;
            File dbFile = new File(dbLocation);
            if (!dbFile.exists()) {
                if (dbFile.mkdirs()) {
                    logger.info(SGSMessages.getString("BaseContextBuilder_createDBDir", new String[] { dbLocation })); //$NON-NLS-1$
                } else {
                    logger.error(ErrorMsgWithCode.getExceptionMsg("BaseContextBuilder_dbDirCreationErr", new String[] { dbLocation }));
                }
            }
        }

        //use the admin configured metadata location if it is not empty
        String configeredMetadataLocation = AppConfiguration.getInstance().getMetadataLocation();

        // Same flow as the database path, except that no trailing separator is removed here.
        if ((configeredMetadataLocation != null) && (configeredMetadataLocation.length() > 0)) {
            File metadataFile = new File(configeredMetadataLocation);
            if (metadataFile.exists()) {
                metadataLocation = configeredMetadataLocation;
            } else { // user provided path does not exist, try to create it
                if (metadataFile.mkdirs()) {
                    logger.info(SGSMessages.getString("BaseContextBuilder_createMetadataDir", new String[] { configeredMetadataLocation }));
                    metadataLocation = configeredMetadataLocation;
                } else {
                    logger.error(ErrorMsgWithCode.getExceptionMsg("BaseContextBuilder_metadataDirCreationErr",
                            new String[] { configeredMetadataLocation }));
                }
            }
        }

        if (metadataLocation == null) { //use default metadata location if user provided path is empty or invalid
            File metadataDefaultDir = new File(configLocation, "metadata"); //$NON-NLS-1$
            String defaultMetadataLocation = metadataDefaultDir.getAbsolutePath();
            // Assigned before the directory is checked, so metadataLocation is never null after
            // this block, even when the directory cannot be created.
            metadataLocation = defaultMetadataLocation;
            File metadataFile = new File(defaultMetadataLocation);
            if (!metadataFile.exists()) {
                if (metadataFile.mkdirs()) {
                    logger.info(SGSMessages.getString("BaseContextBuilder_createMetadataDir", new String[] { defaultMetadataLocation }));
                } else {
                    logger.error(ErrorMsgWithCode
                            .getExceptionMsg("BaseContextBuilder_metadataDirCreationErr", new String[] { defaultMetadataLocation }));
                }
            }
        }

        //only set up when the app URL is known and no server rename is in progress
        if (AppConfiguration.getInstance().getAppURL() != null && !ServerRenameStatus.getInstance().isInProgress()) {
            // The store is opened before the metamodels load, in the same order as
            // updateServletContextByJTSRegistration.
            setupDB(servletContext);
            initializeMetaModel(servletContext);
        }

        //clear the data export cache
        ExportDataCache.INSTANCE.clear();
    }

    @Override
    public void updateServletContextByJTSRegistration(ServletContext servletContext) throws ModelHandleException {
        // Unlike buildContext, this runs without checking the app URL or the server-rename state.
        setupDB(servletContext);
        initializeMetaModel(servletContext);
    }

    private void initializeMetaModel(ServletContext servletContext) {
        //intialize metamodel and load all meta models
        IMetaModelManager metaModelManager = MetaModelManager.getInstance();
        metaModelManager.loadMetaModels();
        // cleanupContext reads this attribute back to stop the auto-refresh task.
        servletContext.setAttribute("metamodel", metaModelManager);
    }

    @Override
    public void cleanupContext(ServletContext servletContext) {
        // The store is closed before its attribute is removed. Without a stored store, only the
        // removal happens.
        ITDBResourceStore resourceStore = (ITDBResourceStore) ThreadSafeServletContextHandler.getAttribute(servletContext,
                "model2");
        logger.info(SGSMessages.getString("BaseContextBuilder_shuttingModel")); //$NON-NLS-1$
        if (resourceStore != null) {
            resourceStore.close();
        }
        ThreadSafeServletContextHandler.removeAttribute(servletContext, "model2");

        // This is read straight from the servlet context, not through
        // ThreadSafeServletContextHandler.
        IMetaModelManager metamodelManager = (IMetaModelManager) servletContext.getAttribute("metamodel");
        if (metamodelManager != null) {
            metamodelManager.shutdownAutoRefreshTask();
        }
    }

    @Override
    public void processServerRename(ServletContext context, ServerRenameConfig renameConfig) throws IOException {
        // Only the triple store is updated for the rename.
        ServerRenameUtil.updateTDB(renameConfig);
    }

    private void setupDB(ServletContext servletContext) throws ModelHandleException {
        // Nothing is opened until buildContext has chosen a database directory.
        if (dbLocation == null) {
            return;
        }

        // The store is opened only once. While "model2" exists, repeat calls from buildContext and
        // from registration do nothing.
        if (ThreadSafeServletContextHandler.getAttribute(servletContext, "model2") == null) {
            // open the RDF based data store
            logger.info(SGSMessages.getString("BaseContextBuilder_setupDBAt", new String[] { dbLocation })); //$NON-NLS-1$
            String queryStorepath = servletContext.getRealPath("WEB-INF/queryStore");
            logger.info(SGSMessages.getString("BaseContextBuilder_obtainQueryStoreDir", new String[] { queryStorepath })); //$NON-NLS-1$
            // The query store directory is WEB-INF/queryStore inside the deployed application.
            TDBResourceStore store = new TDBResourceStore(dbLocation, queryStorepath);
            logger.trace("created tdb at " + dbLocation + " with query store " + queryStorepath); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            ThreadSafeServletContextHandler.setAttribute(servletContext, "model2", store);
        }
    }

    @Override
    public void addDataSourceApplicationURLs(List<String> applicationURLs, ServletContext servletContext) {
        try{
        // Only ModelHandleException is caught below; any other exception reaches the caller.
        ITDBResourceStore resourceStore = (ITDBResourceStore) servletContext.getAttribute("model2");
        for (ResourceBean resource : resourceStore.getEndpointList(null).getMembers()) {
            if (resource instanceof EndpointBean) {
                EndpointBean dataSource = (EndpointBean) resource;
                // Each listed endpoint is read again by its index. Its type is checked on that
                // re-read bean, and a null result is skipped.
                dataSource = resourceStore.getEndpoint(dataSource.getIndex());
                if (dataSource != null
                        && ("ds.sparql.lqe".equals(dataSource.getDataSourceType()) || "ds.gremlin.lqe".equals(dataSource.getDataSourceType()))) {
                    addRootservicesUrlToList(dataSource.getEndpointURL(), applicationURLs);
                    addRootservicesUrlToList(dataSource.getJts_discovery(), applicationURLs);
                }
            }
        }
        } catch (ModelHandleException e) {
            // will not happen
        }
    }

    /**
     * Keeps the scheme, the authority and the first path segment, then appends "rootservices". For
     * example, path "/lqe/web" gives sep 4 and "/lqe/rootservices"; path "/lqe" gives sep -1 and
     * "/lqe/rootservices"; an empty path gives "/rootservices". Empty or null input adds nothing,
     * a URL already in the list is not added again, and bad syntax makes URI.create throw
     * IllegalArgumentException.
     */
    private void addRootservicesUrlToList(String url, List<String> friendServiceURLs) {
        if (url != null && url.length() > 0) {
            //add the rootservices url into the list
            final URI uri = URI.create(url);
            String path = uri.getPath();
            int sep = path.indexOf('/', 1);
            path = (sep < 0 ? (path.endsWith("/") ? path : path + "/") : path.substring(0, sep + 1)) + "rootservices"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            String rootservicesUrl = uri.getScheme() + "://" + uri.getAuthority() + path; //$NON-NLS-1$

            if (!friendServiceURLs.contains(rootservicesUrl)) {
                friendServiceURLs.add(rootservicesUrl);
            }
        }
    }

    @Override
    public String getDbLocation() {
        return dbLocation;
    }

    @Override
    public String getMetadataLocation() {
        return metadataLocation;
    }

    @Override
    public void updateEndpointStrings(ServletContext servletContext) {
        logger.debug("Called updateEndpointStrings"); //$NON-NLS-1$

        ITDBResourceStore resourceStore = (ITDBResourceStore) ThreadSafeServletContextHandler.getAttribute(servletContext, "model2");

        try {
            ListBean endPoints = null;
            endPoints = resourceStore.getEndpointList(null);

            // This localized message text is cut out of each endpoint title and description.
            String toBeRemoved = SGSMessages.getString(SGSMessages.System_DW_SQL_Endpoint_Name_Rational);
            for (ResourceBean endPoint : endPoints.getMembers()) {

                if (endPoint instanceof EndpointBean) {
                    boolean isChangeRequired = false;
                    EndpointBean dataSource = (EndpointBean) endPoint;
                    // Any exception, such as a null re-read bean, ends the whole loop, and later
                    // endpoints are not processed.
                    dataSource = resourceStore.getEndpoint(dataSource.getIndex());

                    String changeString = dataSource.getTitle();
                    logger.debug("updateEndpointStrings Endpoint - " + changeString); //$NON-NLS-1$
                    // replace removes every occurrence. For example, with "A" removed, "A-B-A"
                    // becomes "-B-".
                    if (changeString.contains(toBeRemoved)) {
                        dataSource.setTitle(changeString.replace(toBeRemoved,
                                "")); //$NON-NLS-1$
                        isChangeRequired = true;
                    }

                    changeString = dataSource.getDescription();
                    logger.debug("updateEndpointStrings Endpoint Desc - " + changeString); //$NON-NLS-1$
                    if (changeString.contains(toBeRemoved)) {
                        dataSource.setDescription(changeString.replace(toBeRemoved,
                                "")); //$NON-NLS-1$
                        isChangeRequired = true;
                    }

                    if (isChangeRequired) {
                        // The store is written only when the title or the description actually
                        // changed.
                        resourceStore.replaceEndpoint(dataSource);
                    }

                    // The flag is set for each endpoint bean reached, even one that needed no
                    // change. It is never set if the list holds no endpoint beans.
                    AppConfiguration.getInstance().setEndPointNameChangeStatus("true"); //$NON-NLS-1$
                }
            }

        } catch (Exception e) {
            // Failures are logged and not rethrown, so the caller does not see them.
            logger.error("Exception in updateEndpointStrings " + e.getMessage()); //$NON-NLS-1$
            logger.error(e);
        }

    }

}
