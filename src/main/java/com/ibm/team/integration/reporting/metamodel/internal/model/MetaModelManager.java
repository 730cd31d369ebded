/*
 * Builds, caches and publishes metamodels for each configured reporting data source, that is, its
 * ontologies, types, properties, prefixes and UI groups, and answers lookups against them. A build
 * runs in initialize, or in constructMetaModelManagerState for a caller-supplied list. It picks
 * data sources, creates one MetamodelType per reachable source, then fills ontologies from the
 * disk cache or by querying the source. It then applies extension definitions and groups the
 * metamodels for the UI, all inside a separate working state. Only when a build finishes is that
 * state merged into the long-lived current state, after which the disk cache, the per-endpoint
 * status JSON files and a bounded history of computation statuses are written. Lookups read the
 * current state first and fall back to the working state while a build is running, and an optional
 * fixed thread pool loads type properties in parallel for LQE metamodels.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.rdf.model.impl.PropertyImpl;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.ibm.team.integration.reporting.common.auth.HttpContextFactory;
import com.ibm.team.integration.reporting.common.beans.ListBean;
import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.cache.UserAccountCache;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.metamodel.IAccessContext;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.IMetamodelServletResponse;
import com.ibm.team.integration.reporting.common.metamodel.IProject;
import com.ibm.team.integration.reporting.common.metamodel.IUIGroup;
import com.ibm.team.integration.reporting.common.metamodel.IUser;
import com.ibm.team.integration.reporting.common.metamodel.InitializeEndpointAction;
import com.ibm.team.integration.reporting.common.metamodel.MetaModelManagerAccessor;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.data.cache.QueryResultsCache;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.data.restservices.TestLQEConnectService;
import com.ibm.team.integration.reporting.metamodel.internal.MetamodelService;
import com.ibm.team.integration.reporting.metamodel.internal.MetamodelServletResponse;
import com.ibm.team.integration.reporting.metamodel.internal.extension.IMetamodelExtensionDefinition;
import com.ibm.team.integration.reporting.metamodel.internal.extension.MetaDataExt;
import com.ibm.team.integration.reporting.metamodel.internal.extension.MetaModelExt;
import com.ibm.team.integration.reporting.metamodel.internal.extension.MetaPropertyExt;
import com.ibm.team.integration.reporting.metamodel.internal.extension.MetaTypeExt;
import com.ibm.team.integration.reporting.metamodel.internal.extension.UIGroup;
import com.ibm.team.integration.reporting.metamodel.internal.extension.dw.AbstractSQLExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.dw.DWEnumerationExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.dw.DWMetricsExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.dw.DWUIGroups;
import com.ibm.team.integration.reporting.metamodel.internal.extension.dw.Rational_DWExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.AbstractLQEExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.Jazz_CommonExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.Jazz_ProcessExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.LQEEnumerationExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.LQEUIGroup;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.LQEUIGroups;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.LinkValidityExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.LqeMetricsExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.MetricResourceShapesExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.OSLC_AMExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.OSLC_CMExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.OSLC_ConfigExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.OSLC_CoreExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.OSLC_PLExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.OSLC_RMExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.OSLC_RQMExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.Rational_CMExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.Rational_RMExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.Rational_RQMExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.Rational_RQMProcessExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.RdfOntologyExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.ResourceShapesExtension;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetricsMetamodel;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaManager;
import com.ibm.team.integration.reporting.metamodel.internal.queries.MetamodelQueryStore;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.EndpointComputationStatus;
import com.ibm.team.integration.reporting.model.beans.QueryError;
import com.ibm.team.integration.reporting.model.exceptions.InvalidEndpointException;
import com.ibm.team.integration.reporting.model.qb.QueryBuilderParser_QB;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderParser_SPARQL;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderParser_SQL;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.ConfigurationUtil;
import com.ibm.team.integration.reporting.model.utils.DataSourceTypeRegistry;
import com.ibm.team.integration.reporting.model.utils.DbUtils;
import com.ibm.team.integration.reporting.model.utils.EndpointUtil;
import com.ibm.team.integration.reporting.model.utils.FileUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.jena.riot.Lang;
import org.apache.log4j.Logger;

/**
 * Singleton implementation of the manager interface; the constructor is private, so the one
 * instance comes from getInstance, and most mutable data lives in the two state objects below.
 */
public class MetaModelManager implements IMetaModelManager {

    private static final Logger logger = Logger.getLogger(MetaModelManager.class.getName());
    /**
     * Configuration key for the size of the property-loading thread pool; its value is read once
     * in the static block below.
     */
    private static final String NUMBER_OF_THREADS_PROPERTY = "metaModelManager.numberOfThreads"; //$NON-NLS-1$
    /**
     * Pool size after clamping into 0..100; 0 and 1 both mean no pool, since only values above 1
     * create one. The same value is recorded on each LQE endpoint's computation status.
     */
    private static int numberOfThreads = 0;
    /**
     * Null whenever work must run on the calling thread; applyExtensions and determineDomainUris
     * check it before submitting tasks.
     */
    private ExecutorService executorService = null;

    /**
     * Configuration key for how many past computation statuses are kept in the history file.
     */
    private static final String NUMBER_OF_COMPUTATION_STATUSES = "metaModelManager.numberOfComputationStatuses"; //$NON-NLS-1$
    /**
     * Upper bound on the history list; defaults to 100 and is never below 1 after the static block
     * runs.
     */
    private static int numberOfComputationStatuses;

    static {
        // A missing property leaves the count at 0. A parsed value is clamped, so "250" becomes
        // 100 and "-3" becomes 0, while "abc" fails to parse, is logged, and leaves the count at
        // 0.
        String numberOfThreadsPropertyValue = AppConfiguration.getInstance().getRawProperty(NUMBER_OF_THREADS_PROPERTY);
        if (numberOfThreadsPropertyValue != null) {
            try {
                numberOfThreads = Integer.parseInt(numberOfThreadsPropertyValue);
                if (numberOfThreads < 0) {
                    numberOfThreads = 0;
                } else if (numberOfThreads > 100) {
                    numberOfThreads = 100;
                }
            } catch (Throwable e) {
                // On a parse failure numberOfThreads keeps the value it had before the assignment,
                // which is 0 here.
                logger.error("Invalid value for " + NUMBER_OF_THREADS_PROPERTY); //$NON-NLS-1$
            }
        }

        // The default is set before the property is read, so a missing or unparsable value keeps
        // 100 entries of history.
        numberOfComputationStatuses = 100;
        String propertyValue = AppConfiguration.getInstance().getRawProperty(NUMBER_OF_COMPUTATION_STATUSES);
        if (propertyValue != null) {
            try {
                numberOfComputationStatuses = Integer.parseInt(propertyValue);
                // Zero or negative values become 1, so the history always retains at least the
                // newest status; for example "0" gives 1 and "-5" gives 1.
                if (numberOfComputationStatuses <= 0) {
                    numberOfComputationStatuses = 1;
                }
            } catch (Throwable e) {
                logger.error("Invalid value for " + NUMBER_OF_COMPUTATION_STATUSES); //$NON-NLS-1$
            }

        }
    }

    /**
     * Becomes true only after a full initialize or setCurrentState completes.
     * waitForInitialization blocks on it, it picks the load or refresh log messages, and while it
     * is false the metamodel disk cache may be read.
     */
    private static boolean initialized = false;

    /**
     * Lazily created by getInstance and never reset.
     */
    private static IMetaModelManager instance = null;

    /**
     * Set by loadMetaModels so the auto-refresh task is scheduled at most once.
     */
    private static boolean autoRefreshScheduled;

    /**
     * Static query store replaced at the start of every build; getQueryStore hands it to code
     * outside this class.
     */
    private static MetamodelQueryStore queryStore;

    /**
     * Enumeration result limit read once from configuration during class initialization.
     */
    private final static int maxNumOfResultsReturned;

    /**
     * Holder passed to MetaModelManagerAccessor so code elsewhere can reach the singleton through
     * the accessor.
     */
    private static MetaModelManagerRegister metaModelManagerRegister;

    static {
        maxNumOfResultsReturned = AppConfiguration.getInstance().getEnumerationResultsLimit();
        metaModelManagerRegister = new MetaModelManagerRegister();
    }

    /**
     * Published state that lookups read; it is merged into by update and pruned by
     * removeDataForEndpoint, but the object itself is never replaced.
     */
    private MetaModelManagerState currentState = new MetaModelManagerState();
    /**
     * Non-null only while a build runs. It acts as the "refresh in progress" signal for
     * initializeForEndpoint and statusForEndpoint, and as the fallback source in getMetaModel.
     */
    private WorkingMetaModelManagerState underConstructionState = null;
    /**
     * Endpoint URL to the most recently built MetamodelType, filled by
     * saveMetaModelTypesForDataSources. Error counts, LQE versions and status-file writing read
     * it.
     */
    private Map<String, MetamodelType> endpointMetaModelType = new HashMap<String, MetamodelType>();

    /**
     * Synchronized history of computation statuses. The extra slot exists because
     * updateComputationStatuses appends before trimming back to the limit.
     */
    private List<MetaModelComputationStatus> metaModelComputationStatuses = Collections.synchronizedList(new ArrayList<MetaModelComputationStatus>(numberOfComputationStatuses + 1));

    /**
     * Static accessor for whichever store the last build installed; it stays null until the first
     * build.
     */
    public static MetamodelQueryStore getQueryStore() {
        return queryStore;
    }

    /**
     * Instance method that writes the static field, so every caller sees the store installed by
     * the most recent build.
     */
    public void setQueryStore(MetamodelQueryStore aQueryStore) {
        if (aQueryStore == null)
            throw new NullPointerException("null aQueryStore");
        queryStore = aQueryStore;
    }

    public static int getMaximumNumberOfQueryResults() {
        return maxNumOfResultsReturned;
    }

    /**
     * The first call creates the manager, stores it in the register and registers the register
     * with the accessor; later calls return the same instance.
     */
    public static IMetaModelManager getInstance() {
        if (instance == null) {
            instance = new MetaModelManager();
            metaModelManagerRegister.setMetaModelManager(instance);
            MetaModelManagerAccessor.registerMetaModelManager(metaModelManagerRegister);
        }
        return instance;
    }

    /**
     * A pool is created only when more than one thread is configured. The constructor then reloads
     * the persisted status history from the MetaModelCache folder.
     */
    private MetaModelManager() {
        if (numberOfThreads > 1) {
            executorService = Executors.newFixedThreadPool(numberOfThreads, new MetaModelManagerThreadFactory());
            logger.info("MetaModelManager threadpool size=" + numberOfThreads);
        } else {
            logger.info("MetaModelManager will use a single thread.");
        }
        initializeComputationStatuses();
    }

    /**
     * True only before the first completed build and before the auto-refresh task has been
     * scheduled.
     */
    public boolean shouldInitialize() {
        if (!initialized && !autoRefreshScheduled) {
            return true;
        }
        return false;
    }

    /**
     * Does not build anything itself. It schedules the auto-refresh task on the first call that
     * finds no completed build, and the flag turns every later call into a no-op.
     */
    @Override
    public synchronized void loadMetaModels() {
        if (!initialized && !autoRefreshScheduled) {
            autoRefreshScheduled = true;
            startupAutoRefreshTask();
        }
    }

    /**
     * Handles an endpoint add, update, restore, archive or delete after first waiting for the
     * initial build. Archive and delete drop the endpoint's data immediately. Every other action
     * queues the URLs for a background refresh, which is refused with a 400 response while another
     * build is running.
     */
    @Override
    public synchronized void initializeForEndpoint(String[] endpointURLs, BaseRestService service, InitializeEndpointAction action, String removeMetaModelEndpointUri)
            throws ModelHandleException {
        // The action is checked before waiting, so a null action fails fast instead of blocking.
        if (action == null) {
            throw new NullPointerException("null action");
        }
        // Blocks until initialized is true, and the monitor of this synchronized method is held
        // while waiting.
        waitForInitialization();

        // The servlet request is stored as an HTTP parameter under this key and is used only to
        // localize the response messages.
        HttpServletRequest request = (HttpServletRequest) service.getHttpRequest().getParams().getParameter("com.ibm.team.jfs.servlet.request"); //$NON-NLS-1$
        HttpResponse response = service.getHttpResponse();
        // A separately named endpoint is removed first, whatever the action is.
        if (removeMetaModelEndpointUri != null) {
            removeDataForEndpoint(removeMetaModelEndpointUri);
        }
        List<String> endpointURLsToUpdate = new ArrayList<String>();
        if (currentState.metaModelsForEndpointUrl != null) {
            // Archive and delete clear the metamodels, prefixes, UI groups and status files of
            // each URL; only archive adds a success header.
            if (action == InitializeEndpointAction.ARCHIVE || action == InitializeEndpointAction.DELETE) {
                for (int i = 0; i < endpointURLs.length; i++) {
                    String endpointUrl = endpointURLs[i];
                    removeDataForEndpoint(endpointUrl);
                }
                if (action == InitializeEndpointAction.ARCHIVE) {
                    addSuccessMessage("WebUI_SuccessfullyArchiveEndpoint", request, response); //$NON-NLS-1$
                }
            } else {
                // Endpoints to refresh
                for (int i = 0; i < endpointURLs.length; i++) {
                    // Every action other than archive and delete falls through to here and
                    // schedules its URLs for a refresh.
                    endpointURLsToUpdate.add(endpointURLs[i]);
                }
            }
        }

        // After an archive or delete the list stays empty, so no refresh starts and no refresh
        // message is sent.
        if (endpointURLsToUpdate.size() > 0) {
            // A refresh starts only when no working state exists. It runs on its own thread, so
            // this call returns at once with a "loading" message.
            if (underConstructionState == null) {
                refreshMetamodelInBackground(endpointURLsToUpdate);

                if (action == InitializeEndpointAction.ADD || action == InitializeEndpointAction.UPDATE) {
                    addSuccessMessage("WebUI_MetamodelLoading", request, response); //$NON-NLS-1$
                } else if (action == InitializeEndpointAction.RESTORE) {
                    addSuccessMessage("WebUI_SuccessfullyRestoreEndpoint", request, response); //$NON-NLS-1$
                }
            } else {
                try {
                    String msg = SGSMessages.getClientString("WebUI_RefreshDataSourceFailedRefreshInProgress", request); //$NON-NLS-1$
                    response.addHeader("errMsg", Utils.encodeURIComponent(msg));
                    // Status 400, the encoded errMsg header and a fresh CSRF nonce tell the client
                    // that a refresh is already in progress; header failures are ignored.
                    response.setStatusLine(HttpVersion.HTTP_1_1, 400, msg);
                    response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Removes an endpoint from the current state, then deletes up to four status files. Their
     * names depend on the EndpointBean, which is recovered from the MetamodelType of any removed
     * metamodel.
     */
    private void removeDataForEndpoint(String endpointUrl) {
        Map<String, IMetaModel> metamodelsMap = currentState.metaModelsForEndpointUrl.remove(endpointUrl);
        currentState.prefixMapsForEndpointUrl.remove(endpointUrl);
        currentState.uiGroupsForEndpointUrl.remove(endpointUrl);
        try {
            EndpointBean dataSource = null;
            try {
                if(metamodelsMap != null) {
                    // Takes the first metamodel of the removed map. An empty map makes next()
                    // throw NoSuchElementException, which is logged and leaves dataSource null, so
                    // no files are deleted.
                    MetaModel metamodel = (MetaModel) metamodelsMap.values().iterator().next();
                    dataSource = metamodel.getMetamodelType().getDataSource();
                }
            } catch (Exception e) {
                logger.error(e);
            }

            if(dataSource != null) {
                // Deletes the current-status file named by the endpoint's file-name suffix;
                // deleteIfExists makes a missing file harmless.
                String jsonFilePath = getStatusJSONFileForEndpoint(dataSource, false);
                File file = new File(jsonFilePath);
                if (Files.deleteIfExists(file.toPath())) {
                    logger.info("Deleted status file. " + jsonFilePath);
                }

                // Attempt to delete pre-701 status file.
                jsonFilePath = getJsonFileForEndpointUrl(endpointUrl, false);
                // Also deletes the current-status file named from the URL-encoded endpoint URL.
                file = new File(jsonFilePath);
                if (Files.deleteIfExists(file.toPath())) {
                    logger.info("Deleted pre-701 status file. " + jsonFilePath);
                }


                // The last-successful-status file is removed in both naming forms as well.
                jsonFilePath = getStatusJSONFileForEndpoint(dataSource, true);
                file = new File(jsonFilePath);
                if (Files.deleteIfExists(file.toPath())) {
                    logger.info("Deleted last status file. " + jsonFilePath);
                }
                // Attempt to delete pre-701 last-status file.
                jsonFilePath = getJsonFileForEndpointUrl(endpointUrl, true);
                file = new File(jsonFilePath);
                if(Files.deleteIfExists(file.toPath())) {
                    logger.info("Deleted pre-701 status file. " + jsonFilePath);
                }
            } else {
                // Without a data source the file names cannot be built, so only an error is logged
                // and the metamodel data stays removed.
                logger.error("Unable to delete endpoint status file's for endpoint query URL. " + endpointUrl);
            }
        } catch (IOException e) {
            logger.error("Could not delete endpoint computation status file", e);
        }
    }


    /*
	 * get the JSON file path within the App Configuration Manage data directory to 
	 * persist the endpoint computation status in the past
	 * **/
    @Deprecated
    private String getJsonFileForEndpointUrl(String endpointUrl, boolean lastSuccessful) throws UnsupportedEncodingException {
        String folder = getMetaModelComputationFolder();
        String encodedEndpointUrl = URLEncoder.encode(endpointUrl, "UTF-8");
        String prefix = lastSuccessful ? "/lastSuccessfulEndpointComputationStatus_" : "/endpointComputationStatus_";
        return folder + prefix + encodedEndpointUrl + ".json";
    }

    /**
     * Builds the status file path from the endpoint's file-name suffix; for a suffix s and
     * isForLastSuccessful true the result is folder + "/lastSuccessfulEndpointComputationStatus_"
     * + s + ".json".
     */
    private String getStatusJSONFileForEndpoint(EndpointBean endpoint, boolean isForLastSuccessful) {
        String folder = getMetaModelComputationFolder();
        String prefix = isForLastSuccessful ? "/lastSuccessfulEndpointComputationStatus_" : "/endpointComputationStatus_";
        return folder + prefix + endpoint.getFileNameSuffix() + ".json";
    }

    /**
     * Looks up the localized message for the key and adds it URL-encoded in the succMsg header; an
     * encoding failure silently leaves the header out.
     */
    private void addSuccessMessage(String messageKey, HttpServletRequest request, HttpResponse response) {
        try {
            String message = SGSMessages.getClientString(messageKey, request);
            response.addHeader("succMsg", Utils.encodeURIComponent(message)); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Reports the outcome of a data-source refresh. While a build runs it answers with a loading
     * message and the entity "continue". Otherwise it counts errors and sends a success header, or
     * a 400 with errMsg and a new CSRF nonce.
     */
    @Override
    public void statusForEndpoint(String[] endpointURL, BaseRestService service) throws ModelHandleException {

        HttpServletRequest request = (HttpServletRequest) service.getHttpRequest().getParams().getParameter("com.ibm.team.jfs.servlet.request"); //$NON-NLS-1$
        HttpResponse response = service.getHttpResponse();
        if (underConstructionState == null) {
            try {
                int errors = 0;
                if (endpointURL != null) {
                    // With several URLs the counts come from each URL's MetamodelType; with
                    // exactly one URL they come from the current state's computation-status map,
                    // so the two paths read different sources.
                    if (endpointURL.length != 1) {
                        for (String url : endpointURL) {
                            if (url != null) {
                                errors += getEndpointLoadingErrors(url);
                            }
                        }
                    } else {
                        EndpointComputationStatus statusFromLastRefresh = this.currentState.endpointComputationStatusForEndpointUrl.get(endpointURL[0]);
                        // An unknown single URL counts as zero errors and therefore reports
                        // success; a null array does the same.
                        errors = (statusFromLastRefresh == null) ? 0 : statusFromLastRefresh.getQueryErrorsCount();
                    }
                }
                if (errors == 0) {
                    String msg = SGSMessages.getClientString("WebUI_RefreshDataSourceComplete", request); //$NON-NLS-1$
                    response.addHeader("succMsg", Utils.encodeURIComponent(msg));
                } else {
                    String msg = SGSMessages.getClientString("WebUI_RefreshDataSourceFailed", request); //$NON-NLS-1$
                    response.addHeader("errMsg", Utils.encodeURIComponent(msg));
                    response.setStatusLine(HttpVersion.HTTP_1_1, 400, msg);
                    response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
                }
            } catch (Exception e) {
                // ignore
            }
        } else {
            // Refresh is still in progress.
            try {
                // The loading message and the "continue" body are sent whenever
                // underConstructionState is non-null.
                String msg = SGSMessages.getClientString("WebUI_MetamodelLoading", request); //$NON-NLS-1$
                response.addHeader("succMsg", Utils.encodeURIComponent(msg));
                response.setEntity(new StringEntity("continue"));
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Runs a full load, or a refresh of the given URLs, under LOCK_OBJ. The stages are: select
     * data sources, build metamodel types, ontologies, extensions and UI groups in a working
     * state, save types, sort groups, write caches, merge into the current state and persist
     * statuses. Any failure before the merge leaves the current state unchanged.
     */
    @Override
    public void initialize(BaseRestService service, List<String> endpointURLs) throws ModelHandleException {
        // Any value other than mergedShapes, resourceShapes or bothShapes (case-insensitive)
        // becomes mergedShapes; "BOTHSHAPES" is kept, while null or "none" becomes mergedShapes.
        String shapeSupport = AppConfiguration.getInstance().getRawProperty("lqe.resource.shape.support");
        if (shapeSupport == null || (!shapeSupport.equalsIgnoreCase("mergedShapes") && !shapeSupport.equalsIgnoreCase("resourceShapes") && !shapeSupport
                .equalsIgnoreCase("bothShapes"))) {
            shapeSupport = "mergedShapes";
        }
        logger.debug("initialize starting, endpointURLs=" + endpointURLs); //$NON-NLS-1$

        ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
        // Without a servlet context or the "model2" resource store the method returns silently and
        // builds nothing.
        if (servletContext == null) {
            return;
        }
        ITDBResourceStore resourceStore = (ITDBResourceStore) servletContext.getAttribute("model2");
        if (resourceStore == null) {
            return;
        }

        // Query counters are reset so the timing summary logged at the end covers this run only.
        MetamodelType.resetQueryCounters();
        long loadingStartMillis = System.currentTimeMillis();

        // LOCK_OBJ serializes builds; initializeForEndpoint and loadMetaModels synchronize on the
        // instance monitor instead.
        synchronized (LOCK_OBJ) {
            // initialized is still false on the first run, so the first build logs load messages
            // and later builds log refresh messages.
            String startMessageKey = initialized ? SGSMessages.MetamodelRefresh_start : SGSMessages.MetamodelLoad_start;
            logger.info(SGSMessages.getClientString(startMessageKey, Locale.getDefault(), new Object[0]));

            // Move the MetaModelManager state under construction...
            underConstructionState = new WorkingMetaModelManagerState();

            // The user read from the wrapper request is overwritten by the one from the servlet
            // request; that second user is the one restored in finally.
            UserAccountBean origUser = HttpUtil.getUserAccountFromRequest(service.getHttpRequest());
            HttpServletRequest request = (HttpServletRequest) service.getHttpRequest().getParams().getParameter("com.ibm.team.jfs.servlet.request"); //$NON-NLS-1$
            HttpContext originalContext = ThreadContext.get();
            origUser = HttpUtil.getUserAccountFromRequest(request);
            try {
                Locale locale = null;
                UserAccountBean functionalUser = null;
                // Switches the request and thread to the functional user's HTTP context. If that
                // fails the error is logged and the build continues with the original context and
                // a null locale.
                try {
                    HttpContext httpContext = HttpContextFactory.createFunctionalHttpContext(request, AppConfiguration.getInstance());
                    functionalUser = AuthenticationUtil.getFunctionalUserAccount(request);
                    HttpUtil.addUserAccountToRequest(request, functionalUser);
                    locale = request.getLocale();
                    ThreadContext.set(httpContext);
                } catch (Exception e) {
                    logger.error(e);
                }
                // The query store is rebuilt from WEB-INF/metamodelQueries on every build.
                String queryStorePath = servletContext.getRealPath("WEB-INF/metamodelQueries"); //$NON-NLS-1$
                setQueryStore(new MetamodelQueryStore(queryStorePath));
                // The XSD metamodel is added to the current state under the null key, not to the
                // working state.
                currentState.addXsdMetaModel();

                ListBean endpointList = resourceStore.getEndpointList(null);
                EndpointBean[] endpoints = (EndpointBean[]) endpointList.getMembers();
                // Passing false means a full build skips configuration-scoped data sources that
                // already have metamodels in the current state.
                constructDataSources(endpointURLs, resourceStore, endpoints, underConstructionState,false);

                buildMetaModelTypes(service, endpointURLs, shapeSupport, request, locale, servletContext, underConstructionState, false);
            } catch (ModelHandleException | RuntimeException e) {
                // Clearing the working state ends the "in progress" signal before the exception
                // propagates; the current state is left untouched.
                underConstructionState = null;
                throw e;
            } finally {
                // Runs on success and failure: DW managers are cleaned up and the original user
                // and thread context are restored.
                DwMetaManager.cleanupAllInstances();

                if (origUser != null && request != null) {
                    HttpUtil.addUserAccountToRequest(request, origUser);
                }
                ThreadContext.set(originalContext);
            }

            // Update the HTTP response if we are doing a refresh rather that a full load.
            if (endpointURLs != null && endpointURLs.size() == 1) {
                // Only a single-URL refresh reports success or failure on the HTTP response,
                // judged by whether that URL got any metamodels.
                String endpointUrl = endpointURLs.get(0);
                updateDataSourceRrefreshHttpResponse(service, request, underConstructionState.metaModelsForEndpointUrl.get(endpointUrl));
            }

            // The remaining steps must run in this order and before underConstructionState is
            // reset, because the cache writer and updateComputationStatuses both read the working
            // state through that field.
            saveMetaModelTypesForDataSources(underConstructionState);

            sortTypesInLqeUiGroups(underConstructionState);

            // Returns whole seconds spent writing cache files.
            long cacheWritingSeconds = writeMetaModelCacheToDisk(underConstructionState.metaModelTypeCache.values());

            // Whole seconds spent reading caches, accumulated by processOntologies.
            long cacheReadingSeconds = underConstructionState.cacheReadTimeSeconds;
            // The end time is recorded before the merge and before the status files are written,
            // so each file carries an endTimeMillis.
            underConstructionState.recordCompletion();

            // Only active endpoints with non-empty data overwrite current entries; endpoints not
            // built in this run keep their previous metamodels.
            currentState.update(underConstructionState);
            // Persists per-endpoint status files and appends this run to the bounded history.
            updateComputationStatuses();

            // Lookups stop consulting the working state once its data has been merged.
            underConstructionState = null;

            logger.debug("initialize completed, endpointURLs=" + endpointURLs); //$NON-NLS-1$
            long loadingElapsedSeconds = (System.currentTimeMillis() - loadingStartMillis) / 1000;
            String endMessageKey = initialized ? SGSMessages.MetamodelRefresh_end : SGSMessages.MetamodelLoad_end;
            logger.info(SGSMessages.getClientString(endMessageKey, Locale.getDefault(), new Object[] { loadingElapsedSeconds, cacheReadingSeconds, cacheWritingSeconds }));
            // Set last, so callers spinning in waitForInitialization resume only after the merged
            // state is visible.
            initialized = true;

        }
        // Logged outside the lock once the build has finished.
        logger.info(MetamodelType.getQueryTimeResults());
    }

    /**
     * Runs the four build stages in a fixed order, because each reads what the previous one stored
     * in the state: the type list, then the per-endpoint metamodel maps, then the extended types,
     * and finally the UI groups.
     */
    private void buildMetaModelTypes(BaseRestService service, List<String> endpointURLs, String shapeSupport, HttpServletRequest request, Locale locale, ServletContext servletContext,
            WorkingMetaModelManagerState state, boolean doNotUseMetaModelCache) {

        buildMetaModelTypesForDataSources(service, endpointURLs, request, servletContext, state);

        processOntologies(service, shapeSupport, state, doNotUseMetaModelCache);

        applyMetaModelExtensions(service, locale, state);

        createUiGroupsForMetaModelTypes(state);
    }


    /**
     * Builds a metamodel manager state for the given data sources without using the metamodel cache.
     */
    public WorkingMetaModelManagerState constructMetaModelManagerState(BaseRestService service, List<EndpointBean> dataSources,
            Map<EndpointBean, EndpointBean> nonConfigurationAwareDataSourceForConfigurationAwareDataSource, String shapeSupport, Locale locale, String queryStoreDirectory) {

        // Builds a state for caller-supplied data sources with no request and no servlet context.
        // The LQE connection test is therefore skipped, and the result is not merged; the caller
        // passes it to setCurrentState.
        WorkingMetaModelManagerState state = new WorkingMetaModelManagerState();
        state.addXsdMetaModel();
        // The caller's list order matters: a config-aware source's non-config pair must come
        // before it, because processOntologies reads the pair's maps.
        state.dataSources.addAll(dataSources);
        state.configDataSources.putAll(nonConfigurationAwareDataSourceForConfigurationAwareDataSource);
        // The state is exposed as underConstructionState during the build because
        // processOntologies' error path and lookups refer to that field.
        underConstructionState = state;
        setQueryStore(new MetamodelQueryStore(queryStoreDirectory));

        List<String> endpointUrls = new ArrayList<String>(dataSources.size());
        for (EndpointBean dataSource : dataSources) {
            endpointUrls.add(dataSource.getEndpointURL());
        }
        // True disables reading the metamodel disk cache, so every ontology is queried from its
        // source.
        buildMetaModelTypes(service, endpointUrls, shapeSupport, null, locale, null, state, true);

        // Registers the types in endpointMetaModelType and clears their cached query results even
        // though this state is not merged yet.
        saveMetaModelTypesForDataSources(underConstructionState);

        sortTypesInLqeUiGroups(underConstructionState);

        underConstructionState = null;
        return state;
    }

    /**
     * Merges the given working state into the current state and marks the manager as initialized.
     */
    public void setCurrentState(WorkingMetaModelManagerState workingState) throws ModelHandleException {
        // Merges without writing caches or computation statuses; initialized becomes true even if
        // the manager never ran initialize.
        currentState.update(workingState);
        initialized = true;
    }

    /**
     * Fills the state's data-source list and its config-aware to non-config pairing, filtering by
     * the requested URLs. The includeConfigScopedDataSources flag controls whether a full build
     * reloads configuration-scoped sources that are already present.
     */
    private void constructDataSources(List<String> endpointURLs, ITDBResourceStore resourceStore, EndpointBean[] endpoints, WorkingMetaModelManagerState metaModelManagerState, boolean includeConfigScopedDataSources)
            throws ModelHandleException {
        // A null or empty list means every data source is processed.
        boolean processAllDataSources = endpointURLs == null || endpointURLs.isEmpty();
        // If endpointURLs is null, we are re-initializing all endpoints
        for (EndpointBean listentry : endpoints) {

            // Each list entry is re-read by index from the resource store, so the full bean is
            // used.
            EndpointBean dataSource = resourceStore.getEndpoint(listentry.getIndex());
            // Skips missing beans and, when specific URLs were requested, any source whose URL is
            // not among them.
            if (dataSource == null || (endpointURLs != null && endpointURLs.size() != 0 && !endpointURLs.contains(dataSource.getEndpointURL()) && !processAllDataSources)) {
                continue;
            }

            // An archived source aborts a targeted refresh with WebUI_DataSourceIsArchived and its
            // title; in a full build it is skipped silently.
            if (dataSource.isArchived()) {
                if (!processAllDataSources) {
                    throw new ModelHandleException(SGSMessages.WebUI_DataSourceIsArchived, new String[] { dataSource.getTitle() });
                }
                continue;
            }

            boolean isScopedForConfiguration = dataSource.getConfigurationUri() != null;
            // A configuration-scoped source already present in the current state is kept as is
            // during a full build unless the flag asks for it to be rebuilt.
            if(isScopedForConfiguration && processAllDataSources && !includeConfigScopedDataSources && this.currentState.metaModelsForEndpointUrl.containsKey(dataSource.getEndpointURL())) {
                continue; // Skip config-scoped data sources that already have metamodels.
            }


            // Only sources without a configuration URI take part in pairing.
            if (dataSource.getConfigurationUri() == null) {
                EndpointBean pairedDataSource = ConfigurationUtil.getPairedDataSource(dataSource);

                // A config-aware source with no non-config partner is logged and dropped.
                if (dataSource.isConfigurationAware() && pairedDataSource == null) {
                    String msg = "No corresponding non-config data source. Ignoring data source: " + dataSource.getEndpointURL();//$NON-NLS-1$
                    logger.info(msg);
                    continue;
                }

                // The pairing map always uses the config-aware bean as key and the non-config bean
                // as value. The non-config bean is added first, so it precedes the config-aware
                // one in dataSources.
                if (pairedDataSource != null) {
                    if (dataSource.isConfigurationAware()) {
                        metaModelManagerState.configDataSources.put(dataSource, pairedDataSource);
                        if (!metaModelManagerState.dataSources.contains(pairedDataSource)) {
                            metaModelManagerState.dataSources.add(pairedDataSource);
                        }
                    } else {
                        metaModelManagerState.configDataSources.put(pairedDataSource, dataSource);
                        if (!metaModelManagerState.dataSources.contains(dataSource)) {
                            metaModelManagerState.dataSources.add(dataSource);
                        }
                        dataSource = pairedDataSource;
                    }
                }
            }

            // The contains check keeps each source once even when both sides of a pair appear in
            // the endpoint list.
            if (!metaModelManagerState.dataSources.contains(dataSource)) {
                metaModelManagerState.dataSources.add(dataSource);
            }
        }
    }

    /**
     * Creates one MetamodelType per usable data source. SPARQL or Gremlin LQE sources need OAuth
     * enabled and a passing connection test; DW sources need a passing SQL connection test. An LQE
     * source without OAuth gets no type and records no error.
     */
    private void buildMetaModelTypesForDataSources(BaseRestService service, List<String> endpointURLs, HttpServletRequest request, ServletContext servletContext,
            WorkingMetaModelManagerState metaModelManagerState) {
        for (EndpointBean dataSource : metaModelManagerState.dataSources) {
            try {
                // Cached user projects for this source are discarded so they are re-enumerated
                // against the rebuilt metamodel.
                UserAccountCache.INSTANCE.clearProjectsForDataSource(dataSource.getIndex());
                String connectionError = null;
                if ((DataSourceTypeRegistry.isSparqlLqeDataSource(dataSource) || DataSourceTypeRegistry.isGremlinLqeDataSource(dataSource)) && dataSource.isOauth_enabled()) {
                    if (request != null) {
                        // The connection test runs only when a request exists; in
                        // constructMetaModelManagerState it is skipped and the source is treated
                        // as reachable.
                        connectionError = TestLQEConnectService.testConnection(service, dataSource, true, request);
                    }
                    if (connectionError == null) {
                        MetamodelType lqeType = new MetamodelType(dataSource);
                        // The configured thread count is recorded on the endpoint's computation
                        // status.
                        metaModelManagerState.addMetaModelType(lqeType, numberOfThreads);
                        // Only sources that hold their own ontologies get a disk cache entry; a
                        // config-aware source without a configuration URI borrows its pair's
                        // metamodels and gets none.
                        if (!dataSource.isConfigurationAware() || dataSource.getConfigurationUri() != null) {
                            metaModelManagerState.metaModelTypeCache.put(lqeType, new MetaModelCache(lqeType));
                        }

                        EndpointBean nonConfigDataSource = dataSource;
                        // For an unscoped config-aware source the shape and history endpoints are
                        // discovered through its non-config pair.
                        if (dataSource.isConfigurationAware() && dataSource.getConfigurationUri() == null) {
                            nonConfigDataSource = metaModelManagerState.configDataSources.get(dataSource);
                        }
                        String lqeShapesEndpointURL = dataSource.getLqeShapesEndpointUrl();
                        // A stored shapes URL is preferred. A discovery failure is logged and
                        // leaves it null, which stops processOntologies from loading merged shapes
                        // for this type.
                        if(lqeShapesEndpointURL == null) {
                            try {
                                lqeShapesEndpointURL = EndpointUtil.findLQEShapeEndpointURL(nonConfigDataSource);
                            }catch(Exception e) {
                                logger.error(e);
                            }
                        }
                        lqeType.setLqeShapesEndpointURL(lqeShapesEndpointURL);

                        // Same rule for the history metrics endpoint; a null value means no metric
                        // shapes are queried later.
                        String lqeMetricsEndpointURL = dataSource.getLqeHistoryEndpointUrl();
                        if(lqeMetricsEndpointURL == null) {
                            try {
                                lqeMetricsEndpointURL = EndpointUtil.findLQEHistoryMetricEndpointURL(nonConfigDataSource);
                            }catch(Exception e) {
                                logger.error(e);
                            }
                        }
                        lqeType.setLqeMetricsEndpointURL(lqeMetricsEndpointURL);

                        String version = dataSource.getLqeVersion();
                        // Version discovery is not wrapped, so a failure here reaches the outer
                        // catch and aborts the build.
                        if(version == null) {
                            version = EndpointUtil.findLQEVersion(request, dataSource);
                        }
                        lqeType.setLqeVersion(version);
                    }
                } else if (DataSourceTypeRegistry.isSqlDwDataSource(dataSource)) {
                    try {
                        // testSQLConnection signals an unusable source with
                        // InvalidEndpointException, caught below and turned into a connection
                        // error.
                        DbUtils.testSQLConnection(dataSource);
                        FileUtils.getInstance().setContext(servletContext);
                        MetamodelType sqlType = new MetamodelType(dataSource);
                        // DW types always record one thread, since the pool is used only for LQE
                        // metamodels.
                        metaModelManagerState.addMetaModelType(sqlType, 1);
                        metaModelManagerState.metaModelTypeCache.put(sqlType, new MetaModelCache(sqlType));
                    } catch (InvalidEndpointException e) {
                        connectionError = e.getLocalizedMessage();
                    }
                }
                // A connection error is logged and recorded as a "Test connection" query error.
                // For a single-URL refresh the response also gets a 400 status and the message.
                if (connectionError != null) {
                    String msg = "Bad connection. Ignoring data source: " + dataSource.getEndpointURL() + "  " + connectionError;//$NON-NLS-1$

                    logger.error(msg);
                    metaModelManagerState.addErrorToEndpointComputationStatus(dataSource, "Test connection", connectionError);
                    if (endpointURLs != null && endpointURLs.size() == 1 && service != null) {
                        try {
                            HttpResponse response = service.getHttpResponse();
                            response.addHeader("errMsg", Utils.encodeURIComponent(connectionError));
                            response.setStatusCode(400);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            } catch (Exception e) {
                // Any other exception is recorded as a "buildMetaModelTypes" error and rethrown,
                // which aborts initialize.
                metaModelManagerState.addErrorToEndpointComputationStatus(dataSource, "buildMetaModelTypes", e.getMessage());
                throw e;
            }
        }
    }

    /**
     * Fills each type's metamodel and prefix maps. Unscoped config-aware types share their pair's
     * maps; on the first load a valid disk cache is used. Otherwise DW ontologies come from a
     * fixed list, and LQE ontologies come from RDF, merged-shape, resource-shape and metric-shape
     * queries.
     */
    private void processOntologies(BaseRestService service, String shapeSupport, WorkingMetaModelManagerState metaModelManagerState, boolean doNotUseMetaModelCache) {
        for (MetamodelType metamodelType : metaModelManagerState.getMetamodelTypes()) {
            logger.trace("Processing ontologies for metaModelType " + metamodelType);
            try {
                List<QueryResultsEntry> queryResults = null;
                Map<String, IMetaModel> dsMetaModels = null;
                PrefixMaps dsPrefixes = null;
                EndpointBean dataSource = metamodelType.getDataSource();
                // The maps are shared by reference. In lists built by constructDataSources the
                // non-config pair precedes this type, so its maps already exist here.
                if (dataSource.isConfigurationAware() && dataSource.getConfigurationUri() == null) {
                    EndpointBean nonConfigDataSource = metaModelManagerState.configDataSources.get(metamodelType.getDataSource());
                    dsMetaModels = metaModelManagerState.metaModelsForEndpointUrl.get(nonConfigDataSource.getEndpointURL());
                    metaModelManagerState.metaModelsForEndpointUrl.put(metamodelType.getDataSource().getEndpointURL(), dsMetaModels);
                    dsPrefixes = metaModelManagerState.prefixMapsForEndpointUrl.get(nonConfigDataSource.getEndpointURL());
                    metaModelManagerState.prefixMapsForEndpointUrl.put(metamodelType.getDataSource().getEndpointURL(), dsPrefixes);
                    continue;
                }

                String endpointUrlForType = metamodelType.getDataSource().getEndpointURL();
                // The cache is read only on the first load, when it holds data and the read
                // succeeds; cached types later skip the extension stage as well.
                if (!doNotUseMetaModelCache) {
                    MetaModelCache cache = metaModelManagerState.metaModelTypeCache.get(metamodelType);
                    if (!initialized && cache != null && cache.hasCachedData()) {
                        long cacheStart = System.currentTimeMillis();
                        if (cache.readFromDisk()) {
                            long cacheReadTimeMillis = System.currentTimeMillis() - cacheStart;
                            // Read time is added per source in whole seconds, so 1500 ms adds 1
                            // and 900 ms adds 0.
                            metaModelManagerState.cacheReadTimeSeconds += (cacheReadTimeMillis / 1000);

                            dsMetaModels = metamodelType.getMetaModels();
                            dsPrefixes = metamodelType.getPrefixes();
                            metaModelManagerState.metaModelsForEndpointUrl.put(endpointUrlForType, dsMetaModels);
                            metaModelManagerState.prefixMapsForEndpointUrl.put(endpointUrlForType, dsPrefixes);
                            // Marks the endpoint as loaded from cache, which makes
                            // writeEndpointMetaDataStatuses skip its status files.
                            metamodelType.getEndpointComputationStatus().setLoadedFromCache(cacheReadTimeMillis);
                            continue;
                        }
                    }
                }

                // Retrieve all ontologies and resource shapes from the LQE or DW service.
                dsMetaModels = new LinkedHashMap<String, IMetaModel>();
                // Fresh maps are registered in the state and on the type before any query, so
                // later stages find them even if a query fails.
                dsPrefixes = new PrefixMaps();
                metaModelManagerState.metaModelsForEndpointUrl.put(endpointUrlForType, dsMetaModels);
                metaModelManagerState.prefixMapsForEndpointUrl.put(endpointUrlForType, dsPrefixes);
                metamodelType.setMetaModels(dsMetaModels, dsPrefixes);
                // DW metamodels come from the fixed ontology URI list, minus hidden ones, with no
                // query to the source.
                if (DataSourceTypeRegistry.isSqlDwDataSource(metamodelType.getDataSource())) {
                    for (String uri : Rational_DWExtension.getOntologyUris()) {
                        if (!AbstractSQLExtension.isMetamodelHidden(uri)) {
                            final String name = Rational_DWExtension.getOntologyName(uri, null);
                            IMetaModel metamodel = MetaDataFactory.newMetaModel(metamodelType, uri, name, null, null, service);
                            dsMetaModels.put(metamodel.getURI(), metamodel);
                        }
                    }
                } else if (DataSourceTypeRegistry.isLqeDataSource(metamodelType.getDataSource())) {

                    logger.trace("Querying for RDF vocabularies...");
                    // Each result row supplies "uri" and "name". Hidden ontologies are skipped,
                    // and rows missing either value are ignored.
                    queryResults = metamodelType.queryOntologies(IMetaModel.MetaModelKind.LQE_RDF, service);

                    if (queryResults == null || queryResults.isEmpty()) {
                        logger.trace("No results.");
                    } else {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Results (" + queryResults.size() + "):\n" + QueryResultsEntry.formatQueryResultsEntries(queryResults, "")); //$NON-NLS-1$
                        }
                        for (QueryResultsEntry oneResult : queryResults) {
                            String ontologyUri = oneResult.get("uri");
                            if (!AbstractLQEExtension.isMetamodelHidden(ontologyUri)) {
                                logger.trace("Ontology " + ontologyUri + " is not hidden");
                                String ontologyName = oneResult.get("name");
                                // The first row for a URI wins, because later duplicates find the
                                // key already present.
                                if (ontologyUri != null && ontologyName != null && !dsMetaModels.containsKey(ontologyUri)) {
                                    if (logger.isTraceEnabled()) {
                                        logger.trace("Creating new LqeMetaModel \"" + ontologyName + "\" for " + ontologyUri);
                                    }
                                    IMetaModel metamodel = new LqeMetaModel(metamodelType, ontologyUri, ontologyName, IMetaModel.MetaModelKind.LQE_RDF, null, null, null, service);

                                    dsMetaModels.put(metamodel.getURI(), metamodel);
                                }
                            } else {
                                logger.trace("Ontology " + ontologyUri + " is hidden");
                            }
                        }
                    }

                    // Merged shapes need a shapes endpoint and mode mergedShapes or bothShapes.
                    // Resource shapes load when merged shapes do not, or in resourceShapes or
                    // bothShapes mode, or (below) when the merged query returned nothing. For
                    // example mergedShapes with no shapes URL loads resource shapes only.
                    boolean loadMergedShapes = metamodelType.getLqeShapesEndpointURL() != null
                            && (shapeSupport.equalsIgnoreCase("mergedShapes") || shapeSupport.equalsIgnoreCase("bothShapes"));
                    boolean loadResourceShapes = !loadMergedShapes || shapeSupport.equalsIgnoreCase("resourceShapes")
                            || shapeSupport.equalsIgnoreCase("bothShapes");

                    // Prefixes are kept unique across merged, resource and metric shapes of this
                    // one source; the RDF vocabularies above do not take part.
                    Set<String> shapePrefixes = new HashSet<String>();

                    if (loadMergedShapes) {
                        logger.trace("Querying for LQE merged shape ontologies..."); //$NON-NLS-1$
                        queryResults = metamodelType.queryOntologies(IMetaModel.MetaModelKind.LQE_MergedShape, service);
                        if (queryResults == null || queryResults.isEmpty()) {
                            logger.trace("No results."); //$NON-NLS-1$
                        } else {
                            if (logger.isTraceEnabled()) {
                                logger.trace("Results:\n" + QueryResultsEntry.formatQueryResultsEntries(queryResults, "")); //$NON-NLS-1$
                            }
                        }
                    } else {
                        queryResults = null;
                    }

                    // A merged-shape query with no rows, or one that was never run, forces the
                    // resource-shape query as a fallback.
                    if (queryResults == null || queryResults.size() == 0) {
                        loadResourceShapes = true;
                    }

                    if (queryResults != null) {
                        logger.trace("Processing merged shape ontology query results..."); //$NON-NLS-1$
                        for (QueryResultsEntry oneResult : queryResults) {
                            String ontologyUri = oneResult.get("uri");
                            String ontologyName = oneResult.get("name");
                            String ontologyPrefix = oneResult.get("prefix");
                            // Merged-shape rows need a URI and name, a URI not seen yet, and a URI
                            // that is not hidden.
                            if (ontologyUri != null && ontologyName != null && !dsMetaModels.containsKey(ontologyUri) && !AbstractLQEExtension.isMetamodelHidden(ontologyUri)) {
                                // A missing or empty prefix is derived from the ontology URL by
                                // the MetamodelType.
                                if (ontologyPrefix == null || ontologyPrefix.length() == 0) {
                                    ontologyPrefix = metamodelType.computePrefixFromUrl(ontologyUri);
                                }
                                // Collisions get numeric suffixes: if "rm" and "rm1" are taken,
                                // the loop tries "rm1", then settles on "rm2".
                                int prefixNum = 1;
                                String origPrefix = ontologyPrefix;
                                while (shapePrefixes.contains(ontologyPrefix)) {
                                    ontologyPrefix = origPrefix + prefixNum++;
                                }
                                shapePrefixes.add(ontologyPrefix);
                                if (logger.isTraceEnabled()) {
                                    logger.trace("Creating new LqeMetaModel \"" + ontologyName + "\" for " + ontologyUri); //$NON-NLS-1$
                                }

                                MetaModel metamodel = new LqeMetaModel(metamodelType, ontologyUri, ontologyName, IMetaModel.MetaModelKind.LQE_MergedShape, null, null, ontologyPrefix, service);

                                dsMetaModels.put(metamodel.getURI(), metamodel);

                            }
                        }
                    }

                    if (loadResourceShapes) {
                        logger.trace("Querying for OSLC resource shape ontologies..."); //$NON-NLS-1$
                        queryResults = metamodelType.queryOntologies(IMetaModel.MetaModelKind.LQE_ResourceShape, service);

                        if (queryResults == null || queryResults.isEmpty()) {
                            logger.trace("No results."); //$NON-NLS-1$
                        } else {
                            if (logger.isTraceEnabled()) {
                                logger.trace("Results:\n" + QueryResultsEntry.formatQueryResultsEntries(queryResults, "")); //$NON-NLS-1$
                            }
                        }
                    } else {
                        queryResults = null;
                    }

                    if (queryResults != null) {
                        logger.trace("Processing OSLC resource shape ontology query results..."); //$NON-NLS-1$
                        for (QueryResultsEntry oneResult : queryResults) {
                            String ontologyUri = oneResult.get("uri");
                            String ontologyName = oneResult.get("name");
                            String ontologyPrefix = oneResult.get("prefix");
                            // Resource-shape rows whose URI was already created from RDF or merged
                            // shapes are skipped, so the earlier kind wins.
                            if (ontologyUri != null && ontologyName != null && !dsMetaModels.containsKey(ontologyUri)) {
                                if (ontologyPrefix == null || ontologyPrefix.length() == 0) {
                                    ontologyPrefix = metamodelType.computePrefixFromUrl(ontologyUri);
                                }
                                int prefixNum = 1;
                                String origPrefix = ontologyPrefix;
                                while (shapePrefixes.contains(ontologyPrefix)) {
                                    ontologyPrefix = origPrefix + prefixNum++;
                                }
                                shapePrefixes.add(ontologyPrefix);

                                if (logger.isTraceEnabled()) {
                                    logger.trace("Creating new LqeMetaModel \"" + ontologyName + "\" for " + ontologyUri); //$NON-NLS-1$
                                }
                                MetaModel metamodel = new LqeMetaModel(metamodelType, ontologyUri, ontologyName, IMetaModel.MetaModelKind.LQE_ResourceShape, null, null, ontologyPrefix, service);
                                dsMetaModels.put(metamodel.getURI(), metamodel);
                            }
                        }
                    }

                    // Save any 'metric shapes' that are part of the meta model.
                    if (metamodelType.getLqeMetricsEndpointURL() != null) {
                        // Metric shapes are queried only when a history metrics endpoint is known,
                        // and they become LqeMetricsMetamodel instances.
                        logger.trace("Querying for metric shapes...");
                        queryResults = metamodelType.queryOntologies(IMetaModel.MetaModelKind.LQE_MetricShape, service);

                        if (queryResults == null || queryResults.isEmpty()) {
                            logger.trace("No results."); //$NON-NLS-1$

                        } else {
                            if (logger.isTraceEnabled()) {
                                logger.trace("Results:\n" + QueryResultsEntry.formatQueryResultsEntries(queryResults, "")); //$NON-NLS-1$

                            }
                        }

                    } else {
                        queryResults = null;
                    }

                    if (queryResults != null) {
                        logger.trace("Processing metric shape query results...");
                        for (QueryResultsEntry oneResult : queryResults) {
                            String ontologyUri = oneResult.get("uri");
                            String ontologyName = oneResult.get("name");
                            String ontologyPrefix = oneResult.get("prefix");
                            if (ontologyUri != null && ontologyName != null && !dsMetaModels.containsKey(ontologyUri)) {
                                if (ontologyPrefix == null || ontologyPrefix.length() == 0) {
                                    ontologyPrefix = metamodelType.computePrefixFromUrl(ontologyUri);
                                }
                                int prefixNum = 1;
                                String origPrefix = ontologyPrefix;
                                while (shapePrefixes.contains(ontologyPrefix)) {
                                    ontologyPrefix = origPrefix + prefixNum++;
                                }
                                shapePrefixes.add(ontologyPrefix);

                                if (logger.isTraceEnabled()) {
                                    logger.trace("Creating new LqeMetricsMetaModel \"" + ontologyName + "\" for " + ontologyUri); //$NON-NLS-1$
                                }
                                MetaModel metamodel = new LqeMetricsMetamodel(metamodelType, ontologyUri, ontologyName, IMetaModel.MetaModelKind.LQE_MetricShape, null, null, ontologyPrefix, service);
                                dsMetaModels.put(metamodel.getURI(), metamodel);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure for one type clears every map in the whole state, records a
                // "processOntologies" error through underConstructionState, and the loop moves on
                // to the next type.
                metaModelManagerState.clear();
                String message = "Error creating default metamodels for data source: " + metamodelType.getDataSource().getEndpointURL(); //$NON-NLS-1$
                underConstructionState.addErrorToEndpointComputationStatus(metamodelType.getDataSource(), "processOntologies", e.getMessage());
                logger.error(message, e);
            }
        }
    }

    /**
     * Applies extension definitions to each type's metamodels. It skips types loaded from cache on
     * the first load, unscoped config-aware types and types without metamodels. After the
     * kind-specific work it hides relationships to secondary types and releases the type's cached
     * ontology data.
     */
    private void applyMetaModelExtensions(BaseRestService service, Locale locale, WorkingMetaModelManagerState metaModelManagerState) {
        Map<String, EndpointComputationStatus> endpointComputationStatusForEndpointUri = metaModelManagerState.computationStatus.getEndpointComputationStatuses();
        for (MetamodelType metamodelType : metaModelManagerState.getMetamodelTypes()) {
            try {
                logger.trace("Applying meta model extensions for " + metamodelType + "..."); //$NON-NLS-1$

                EndpointBean dataSource = metamodelType.getDataSource();
                MetaModelCache cache = metaModelManagerState.metaModelTypeCache.get(metamodelType);
                // Types and properties from the cache are already complete, so they are not
                // extended again.
                if (!initialized && cache != null && cache.usingCachedData()) {
                    // No processing necessary. Types and properties where loaded from the cache.
                    continue;
                }

                if (dataSource.isConfigurationAware() && dataSource.getConfigurationUri() == null) {
                    // Skip config-aware data sources that are not scoped to a configuration.
                    continue;
                }

                // Apply meta model extensions
                try {
                    EndpointBean endpoint = metamodelType.getDataSource();
                    String endpointURL = endpoint.getEndpointURL();
                    boolean isSparqlLqeEndpoint = DataSourceTypeRegistry.isSparqlLqeDataSource(endpoint);
                    boolean isGremlinEndpoint = DataSourceTypeRegistry.isGremlinLqeDataSource(endpoint);
                    boolean isSqlDwEndpoint = DataSourceTypeRegistry.isSqlDwDataSource(endpoint);
                    // A type left with no metamodels, for example after a processOntologies
                    // failure cleared the state, is skipped.
                    Map<String, IMetaModel> dsMetaModels = metaModelManagerState.metaModelsForEndpointUrl.get(endpointURL);
                    if (dsMetaModels == null || dsMetaModels.isEmpty()) {
                        continue;
                    }
                    PrefixMaps dsPrefixes = metaModelManagerState.prefixMapsForEndpointUrl.get(endpointURL);
                    if (isSqlDwEndpoint) {
                        // Each DW ontology URI gets both a Rational_DW extension and a metrics
                        // extension.
                        List<IMetamodelExtensionDefinition> extensions = new ArrayList<IMetamodelExtensionDefinition>();
                        for (String uri : Rational_DWExtension.getOntologyUris()) {
                            final String name = Rational_DWExtension.getOntologyName(uri, locale);
                            extensions.add(new Rational_DWExtension(uri, name));
                            extensions.add(new DWMetricsExtension(uri, name));
                        }

                        // Pass in the endpoint computation status map while the extensions are applied
                        Rational_DWExtension.setEndpointComputationStatusMap(endpointComputationStatusForEndpointUri);
                        // The static status map is set just for this block and reset to null in
                        // finally, so a failure does not leave it installed.
                        try {
                            applyExtensions(dsMetaModels, extensions, service);
                            // These DW post-processing steps run after applyExtensions, so they
                            // operate on types whose properties are already loaded and extended.
                            Rational_DWExtension.addManyToManyPropertiesToBothEnds(dsMetaModels);
                            Rational_DWExtension.addInversePropertiesToBothEnds(dsMetaModels);
                            Rational_DWExtension.addLinkToSameTypeProperties(dsMetaModels, service, endpoint);
                            Rational_DWExtension.addLinkToCrossResourceProperties(dsMetaModels, service, endpoint);
                            Rational_DWExtension.updateMultivalueStringProperties(service, dsMetaModels);
                            Rational_DWExtension.addRenamedProperties(dsMetaModels);
                            DWMetricsExtension.handleMetrics(dsMetaModels, endpoint);
                            Rational_DWExtension.setEnumerations(dsMetaModels);
                            Rational_DWExtension.detectPropertyConflicts(dsMetaModels);
                        } finally {
                            Rational_DWExtension.setEndpointComputationStatusMap(null);
                        }
                    } else if (isSparqlLqeEndpoint || isGremlinEndpoint) {
                        // Builds one extension per known LQE vocabulary plus generic ones for the
                        // remaining metamodels.
                        List<IMetamodelExtensionDefinition> extensions = getLqeMetaModelExtensions(dsMetaModels);
                        for(IMetamodelExtensionDefinition extension : extensions) {
                            // Every extension registers its prefixes into this source's maps
                            // before the common prefixes are added and before any extension is
                            // applied.
                            extension.setUpPrefix(dsPrefixes.resourceURLToPrefix, dsPrefixes.prefixToResourceURL);
                        }
                        AbstractLQEExtension.addCommonPrefixes(dsPrefixes.resourceURLToPrefix, dsPrefixes.prefixToResourceURL);
                        applyExtensions(dsMetaModels, extensions, service);
                        AbstractLQEExtension.processBidirectionalLinks(dsMetaModels, service);
                        LQEEnumerationExtension.getInstance().registerEnumsForResults(endpoint, metamodelType, service);
                        // Look up the prefix of every metamodel URI
                        for (IMetaModel metaModel : dsMetaModels.values()) {
                            // The returned prefix is discarded; the call matters only for what it
                            // does inside the MetamodelType.
                            metamodelType.getPrefixForURL(metaModel.getURI());
                        }
                    }

                    // Runs for both DW and LQE after their extensions.
                    hideSecondaryTypesFromRelationships(dsMetaModels);
                } catch (Exception e) {
                    // An extension failure clears every map in the state and is logged but not
                    // rethrown; the cached ontology data is still released below.
                    metaModelManagerState.clear();
                    String message = "Error applying metamodel extensions for data source: " + metamodelType.getDataSource().getEndpointURL(); //$NON-NLS-1$
                    logger.error(message, e);
                }
                metamodelType.releaseCachedOntologyData();
            } catch (Exception e) {
                // Only failures outside the inner try reach here; they are recorded under
                // "applyMetaModelExtensions" and rethrown.
                metaModelManagerState.addErrorToEndpointComputationStatus(metamodelType.getDataSource(), "applyMetaModelExtensions", e.getMessage());
                throw e;
            }
        }
    }

    /**
     * Success means the refreshed endpoint ended up with at least one metamodel. Failure adds
     * errMsg, a 400 status line and a new CSRF nonce; header errors are ignored.
     */
    private void updateDataSourceRrefreshHttpResponse(BaseRestService service, HttpServletRequest request, Map<String, IMetaModel> dsMetaModels) {
        if (dsMetaModels != null && dsMetaModels.size() > 0) {
            try {
                HttpResponse response = service.getHttpResponse();
                response.addHeader("succMsg", Utils.encodeURIComponent(SGSMessages.getClientString("WebUI_RefreshDataSourceComplete", request))); //$NON-NLS-1$
            } catch (Exception e) {
                // ignore
            }
        } else {
            try {
                HttpResponse response = service.getHttpResponse();
                String msg = SGSMessages.getClientString("WebUI_RefreshDataSourceFailed", request); //$NON-NLS-1$
                response.addHeader("errMsg", Utils.encodeURIComponent(msg));
                response.setStatusLine(HttpVersion.HTTP_1_1, 400, msg);
                response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Publishes every built type into endpointMetaModelType, replacing the previous entry for its
     * URL, and clears cached query results for that URL. An unscoped config-aware type copies its
     * status from its paired type.
     */
    private void saveMetaModelTypesForDataSources(WorkingMetaModelManagerState metaModelManagerState) {
        for (MetamodelType metamodelType : metaModelManagerState.getMetamodelTypes()) {
            EndpointBean endpoint = metamodelType.getDataSource();
            String endpointURL = endpoint.getEndpointURL();
            endpointMetaModelType.put(endpointURL, metamodelType);
            QueryResultsCache.INSTANCE.clear(endpointURL);
            if (endpoint.isConfigurationAware() && endpoint.getConfigurationUri() == null) {
                EndpointBean nonConfigDataSource = metaModelManagerState.configDataSources.get(endpoint);

                // Scans all types for the one whose data source equals the pair; a missing pair
                // leaves the status uncopied.
                for (MetamodelType nonConfigMetamodelType : metaModelManagerState.metamodelTypes) {
                    // Copy the status of the paired data source's metamodel type.
                    if (nonConfigDataSource != null && nonConfigDataSource.equals(nonConfigMetamodelType.getDataSource())) {
                        metamodelType.copyStatus(nonConfigMetamodelType);
                    }
                }
            }
        }
    }

    /**
     * Applies only to LQE sources that have both metamodels and groups.
     */
    private void sortTypesInLqeUiGroups(WorkingMetaModelManagerState metaModelManagerState) {
        // Sort the types in each UI group. This only applies to LQE model groups
        for (MetamodelType metamodelType : metaModelManagerState.getMetamodelTypes()) {
            EndpointBean dataSource = metamodelType.getDataSource();
            if (DataSourceTypeRegistry.isLqeDataSource(dataSource)) {
                String dsUri = dataSource.getEndpointURL();
                Map<String, IMetaModel> dsMetaModels = metaModelManagerState.metaModelsForEndpointUrl.get(dsUri);
                List<IUIGroup> dsGroups = metaModelManagerState.uiGroupsForEndpointUrl.get(dsUri);
                if (dsMetaModels != null && dsGroups != null) {
                    for (IUIGroup group : dsGroups) {
                        // Sorted with Locale.ENGLISH; the returned list is discarded.
                        group.getSortedTypes(dsMetaModels, Locale.ENGLISH);
                    }
                }
            }
        }
    }

    /**
     * Writes each cache that was neither loaded from disk nor marked uncacheable, and records its
     * write time on the endpoint status. Returns whole seconds overall, so 2999 ms gives 2.
     */
    private long writeMetaModelCacheToDisk(Collection<MetaModelCache> metaModelTypeCaches) {
        long cacheWritingStartMillis = System.currentTimeMillis();

        for (MetaModelCache cache : metaModelTypeCaches) {
            EndpointBean dataSource = cache.getMetaModelType().getDataSource();
            String dsTitle = dataSource.getTitle();
            if (cache.usingCachedData()) {
                logger.info(SGSMessages.getClientString("MetamodelCacheUsed", Locale.getDefault(), new Object[] { dsTitle }));
            } else if (!cache.canCacheData()) {
                logger.info(SGSMessages.getClientString("MetamodelCacheIgnored", Locale.getDefault(), new Object[] { dsTitle }));
            } else {
                // The status is read from underConstructionState, so this method must run before
                // that field is reset.
                EndpointComputationStatus endpointStatus = underConstructionState.computationStatus.getEndpointComputationStatuses().get(dataSource.getEndpointURL());
                long startWriteOneCacheFileMillis = System.currentTimeMillis();
                cache.writeToDisk();
                long writeOneCacheFileDurationMillis = System.currentTimeMillis() - startWriteOneCacheFileMillis;
                if (endpointStatus != null) {
                    endpointStatus.setCacheWriteTimeMillis(writeOneCacheFileDurationMillis);
                }
                logger.info(SGSMessages.getClientString("MetamodelCacheWritten", Locale.getDefault(), new Object[] { dsTitle }));
            }
        }

        long cacheWritingSeconds = (System.currentTimeMillis() - cacheWritingStartMillis) / 1000;
        return cacheWritingSeconds;
    }

    /**
     * Creates UI groups per endpoint: a fixed DWUIGroups list for DW sources, and groups from
     * LQEUIGroups for LQE sources. Configuration-scoped and non-config LQE sources also get a
     * "More" group of otherwise ungrouped, non-hidden metamodels.
     */
    private void createUiGroupsForMetaModelTypes(WorkingMetaModelManagerState metaModelManagerState) {
        for (MetamodelType metamodelType : metaModelManagerState.getMetamodelTypes()) {
            try {
                EndpointBean dataSource = metamodelType.getDataSource();
                String endpointURL = dataSource.getEndpointURL();
                boolean isSparqlLqeEndpoint = DataSourceTypeRegistry.isSparqlLqeDataSource(dataSource);
                boolean isGremlinEndpoint = DataSourceTypeRegistry.isGremlinLqeDataSource(dataSource);
                boolean isSqlDwEndpoint = DataSourceTypeRegistry.isSqlDwDataSource(dataSource);
                Map<String, IMetaModel> dsMetaModels = metaModelManagerState.metaModelsForEndpointUrl.get(endpointURL);
                // Sources without metamodels get no group entry, so update keeps their previous
                // groups.
                if (dsMetaModels == null || dsMetaModels.size() == 0) {
                    continue;
                }

                if (isSqlDwEndpoint) {
                    DWUIGroups dwGroups = new DWUIGroups();
                    List<IUIGroup> uiGroups = dwGroups.getGroups();
                    metaModelManagerState.uiGroupsForEndpointUrl.put(endpointURL, uiGroups);
                } else if (isSparqlLqeEndpoint || isGremlinEndpoint) {
                    List<IUIGroup> uiGroups = LQEUIGroups.getGroups(dsMetaModels, dataSource);
                    metaModelManagerState.uiGroupsForEndpointUrl.put(endpointURL, uiGroups);
                    // An unscoped config-aware source keeps only the standard LQE groups.
                    if (dataSource.isConfigurationAware() && dataSource.getConfigurationUri() == null) {
                        continue; // No "More" group for config-aware data sources not scoped to a configuration
                    }

                    // Add in any additional metamodels left over into a generic "More" group
                    UIGroup uiGroup_rest = new LQEUIGroup("Metamodelgroup_More");
                    // URIs already placed in some group; the "More" group takes every other
                    // visible metamodel.
                    List<String> groupedMetaModelURIs = new ArrayList<String>();
                    for (IUIGroup uiGroup : uiGroups) {
                        groupedMetaModelURIs.addAll(uiGroup.getMetaModelURIs());
                    }

                    for (String metaModelURI : dsMetaModels.keySet()) {
                        if (!groupedMetaModelURIs.contains(metaModelURI) && !dsMetaModels.get(metaModelURI).isHidden())
                            uiGroup_rest.addMetaModelURI(metaModelURI);
                    }
                    // "More" is added only when it collected at least one metamodel.
                    if (!uiGroup_rest.getMetaModelURIs().isEmpty())
                        uiGroups.add(uiGroup_rest);
                }
            } catch (Exception e) {
                // Failures are recorded under "createUiGroupsForMetaModelTypes" and rethrown.
                metaModelManagerState.addErrorToEndpointComputationStatus(metamodelType.getDataSource(), "createUiGroupsForMetaModelTypes", e.getMessage());
                throw e;
            }
        }

    }

    /**
     * Returns the 15 fixed vocabulary extensions, then a metric-shapes extension if that metamodel
     * exists, then one generic extension per metamodel whose URI no earlier extension covers.
     */
    private List<IMetamodelExtensionDefinition> getLqeMetaModelExtensions(Map<String, IMetaModel> metaModelForOntologyUri) {
        List<IMetamodelExtensionDefinition> extensions = new ArrayList<IMetamodelExtensionDefinition>();

        // List order is the order in which applyExtensions applies and later post-processes them.
        extensions.add(new OSLC_CoreExtension());
        extensions.add(new OSLC_ConfigExtension());
        extensions.add(new OSLC_CMExtension());
        extensions.add(new OSLC_PLExtension());
        extensions.add(new Rational_CMExtension());
        extensions.add(new OSLC_RMExtension());
        extensions.add(new Rational_RMExtension());
        extensions.add(new OSLC_RQMExtension());
        extensions.add(new Rational_RQMExtension());
        extensions.add(new Rational_RQMProcessExtension());
        extensions.add(new Jazz_ProcessExtension());
        extensions.add(new Jazz_CommonExtension());
        extensions.add(new LqeMetricsExtension());
        extensions.add(new LinkValidityExtension());
        extensions.add(new OSLC_AMExtension());

        // Add the metric shapes extension...
        IMetaModel lqeMetricShapesMetaModel = metaModelForOntologyUri.get("http://jazz.net/ns/lqe/metrics/shapes/");
        // The metric-shapes extension is chosen by the metamodel's kind through getLqeExtension.
        if (lqeMetricShapesMetaModel != null) {
            extensions.add(getLqeExtension((MetaModel) lqeMetricShapesMetaModel));
        }

        // Add extensions for the metamodels that do not have one yet
        Set<String> metaModelUrisWithExtensions = new HashSet<String>();
        // URIs covered by the extensions so far, including the metric-shapes one, so no metamodel
        // receives a second generic extension.
        for (IMetamodelExtensionDefinition extension : extensions) {
            metaModelUrisWithExtensions.add(extension.getOntologyURI());
        }
        // A metamodel of a kind without a generic extension gets none, because null results are
        // skipped.
        for (IMetaModel iMetaModel : metaModelForOntologyUri.values()) {
            String metaModelUri = iMetaModel.getURI();
            if (!metaModelUrisWithExtensions.contains(metaModelUri)) {
                metaModelUrisWithExtensions.add(metaModelUri);
                IMetamodelExtensionDefinition extension = getLqeExtension((MetaModel) iMetaModel);
                if (extension != null) {
                    extensions.add(extension);
                }
            }
        }

        return extensions;
    }

    /**
     * RDF vocabularies map to RdfOntologyExtension, merged and resource shapes to
     * ResourceShapesExtension, and metric shapes to MetricResourceShapesExtension; any other kind
     * gives null.
     */
    private IMetamodelExtensionDefinition getLqeExtension(MetaModel metaModel) {
        switch (metaModel.getMetaModelKind()) {
        case LQE_RDF:
            return new RdfOntologyExtension(metaModel);

        case LQE_MergedShape:
        case LQE_ResourceShape:
            return new ResourceShapesExtension(metaModel);

        case LQE_MetricShape:
            return new MetricResourceShapesExtension(metaModel);

        default:
        }
        return null;
    }

    private void waitForInitialization() {
        // Polls every 500 ms until a build completes; interrupts are swallowed, so a caller cannot
        // be released early.
        while (!initialized) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
    }


    /**
     * Looks up a metamodel without waiting for initialization. A null data source searches every
     * endpoint, including the null-key XSD map, first in the current state and then in the working
     * state. A given source is looked up by URL in the current state, then in the working state.
     */
    @Override
    public IMetaModel getMetaModel(ResourceBean dataSource, String ontologyUri) throws ModelHandleException {
        // The field is read once into a local, so the working state cannot become null between the
        // check and its use.
        WorkingMetaModelManagerState workingState = underConstructionState;
        Map<String, Map<String, IMetaModel>> updatedCopy = (workingState == null) ? null : workingState.metaModelsForEndpointUrl;

        if (dataSource == null) {
            // No data source was specified, so look for the ontology URI in all data sources
            IMetaModel metaModel;
            for (Map<String, IMetaModel> dsMetaModels : currentState.metaModelsForEndpointUrl.values()) {
                metaModel = dsMetaModels.get(ontologyUri);
                if (metaModel != null)
                    return metaModel;
            }
            if (updatedCopy != null) {
                for (Map<String, IMetaModel> dsMetaModels : updatedCopy.values()) {
                    metaModel = dsMetaModels.get(ontologyUri);
                    if (metaModel != null)
                        return metaModel;
                }
            }
            return null;
        }
        // The bean is cast to EndpointBean to obtain the key; a finding in the current state takes
        // precedence over the working state.
        String endpointURL = ((EndpointBean) dataSource).getEndpointURL();
        Map<String, IMetaModel> dsMetaModels = currentState.metaModelsForEndpointUrl.get(endpointURL);
        if (dsMetaModels != null) {
            IMetaModel metaModel = dsMetaModels.get(ontologyUri);
            if (metaModel != null) {
                return metaModel;
            }
        }
        if (updatedCopy != null) {
            dsMetaModels = updatedCopy.get(endpointURL);
            if (dsMetaModels != null) {
                return dsMetaModels.get(ontologyUri);
            }
        }

        return null;
    }

    /**
     * Resolves the URL to a bean through the resource store index; a null URL searches every
     * endpoint.
     */
    @Override
    public IMetaModel getMetaModel(String dataSourceURL, String ontologyUri) throws ModelHandleException {
        EndpointBean dataSource = null;
        if (dataSourceURL != null) {
            ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
            ITDBResourceStore resourceStore = (ITDBResourceStore) servletContext.getAttribute("model2");
            dataSource = resourceStore.getEndpoint(Utils.urlToIndex(dataSourceURL));
        }
        return getMetaModel(dataSource, ontologyUri);
    }

    /**
     * Waits for the first build and returns only current-state data, or null for an unknown URL.
     */
    @Override
    public Map<String, IMetaModel> getMetaModelsForEndpointURL(String endpointURL) {
        waitForInitialization();
        return currentState.metaModelsForEndpointUrl.get(endpointURL);
    }

    /**
     * Returns zero when no type has been built for the URL.
     */
    public int getEndpointLoadingErrors(String endpointURL) {
        int errorCount = 0;
        MetamodelType metaModeltype = endpointMetaModelType.get(endpointURL);
        if (metaModeltype != null) {
            errorCount = metaModeltype.getEndpointErrorCount();
        }
        return errorCount;
    }

    /**
     * Returns null when no type has been built for the URL.
     */
    @Override
    public String getLQEEndpointVersion(String endpointURL) {
        String version = null;
        MetamodelType metaModeltype = endpointMetaModelType.get(endpointURL);
        if (metaModeltype != null) {
            version = metaModeltype.getLqeVersion();
        }
        return version;
    }

    /**
     * Returns the live current-state map, not a copy, after waiting for the first build.
     */
    public Map<String, List<IUIGroup>> getEndpointGroups() {
        waitForInitialization();
        return currentState.uiGroupsForEndpointUrl;
    }

    /**
     * Resolves a prefix in the endpoint's current prefix table; an unknown endpoint or prefix
     * gives null.
     */
    @Override
    public String getURLForPrefix(String endpointURL, String prefix) {
        waitForInitialization();

        PrefixMaps dsPrefixes = currentState.prefixMapsForEndpointUrl.get(endpointURL);
        return (dsPrefixes == null) ? null : dsPrefixes.prefixToResourceURL.get(prefix);
    }

    /**
     * Finds the owning metamodel from the type URI. If that fails and the namespace ends with '#',
     * it retries without the '#' and then with that string's own namespace. For "x/y#T" it tries
     * "x/y#", then "x/y", then "x/". A ModelHandleException gives null.
     */
    @Override
    public IMetaType getType(ResourceBean endpoint, String typeUri) {
        IMetaType type = null;
        String ontologyUri = getOntologyURI(typeUri);
        try {
            IMetaModel metaModel = getMetaModel(endpoint, ontologyUri);
            int lastCharIndex = ontologyUri.length() - 1;
            if (metaModel == null && ontologyUri.charAt(lastCharIndex) == '#') {
                ontologyUri = ontologyUri.substring(0, lastCharIndex);
                metaModel = getMetaModel(endpoint, ontologyUri);
                if (metaModel == null) {
                    ontologyUri = getOntologyURI(ontologyUri);
                    metaModel = getMetaModel(endpoint, ontologyUri);
                }
            }
            if (metaModel != null) {
                type = metaModel.getTypeByURI(typeUri);
            }
        } catch (ModelHandleException e) {
            type = null;
        }
        return type;
    }

    @Override
    public IMetaType getType(String dataSourceURL, String typeUri) {
        EndpointBean endpoint = null;
        if (dataSourceURL != null) {
            ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
            ITDBResourceStore resourceStore = (ITDBResourceStore) servletContext.getAttribute("model2");
            try {
                endpoint = resourceStore.getEndpoint(Utils.urlToIndex(dataSourceURL));
            } catch (Exception e) {
                endpoint = null;
            }
        }
        return getType(endpoint, typeUri);
    }

    /**
     * Keeps everything up to and including the last '/' or '#'. If none is found beyond index 0,
     * the XSD namespace is returned. So "x/y#T" gives "x/y#", "Task" and "/T" give the XSD
     * namespace, and an empty string throws StringIndexOutOfBoundsException.
     */
    @Override
    public String getOntologyURI(String resourceUri) {
        // The default matches the namespace under which addXsdMetaModel registers the XSD
        // metamodel.
        String ontologyURI = "http://www.w3.org/2001/XMLSchema#";
        int index = resourceUri.length() - 1;
        int lastChar = resourceUri.codePointAt(index);
        while (index > 0 && lastChar != '/' && lastChar != '#') {
            index--;
            lastChar = resourceUri.codePointAt(index);
        }
        if (index > 0) {
            index++;
            ontologyURI = resourceUri.substring(0, index);
        }
        return ontologyURI;
    }

    /**
     * Resolves a short id "prefix:local". For non-SPARQL, non-Gremlin sources every ':' becomes
     * '/' and the result is used as a type URI, so "a:b" becomes "a/b". Otherwise the prefix is
     * resolved to a namespace and joined with the rest, so "rm:Req" with rm mapped to "N#" gives
     * "N#Req".
     */
    public IMetaType getTypeForShortId(ResourceBean dataSource, String typeId) throws ModelHandleException {
        EndpointBean endpointBean = (EndpointBean) dataSource;
        if (!endpointBean.getIsDataSourceSPARQL() && !endpointBean.getIsDataSourceGREMLIN()) {
            return getType(dataSource, typeId.replace(":", "/")); //$NON-NLS-1$
        }
        String endpointURL = endpointBean.getEndpointURL();

        // An id with no ':' makes indexOf return -1 and substring throw; an unknown prefix raises
        // MetaModelManager_MissingTypeForShortId.
        String metamodelURI = getURLForPrefix(endpointURL, typeId.substring(0, typeId.indexOf(":"))); //$NON-NLS-1$
        if (metamodelURI == null) {
            throw new ModelHandleException("MetaModelManager_MissingTypeForShortId", new String[] { typeId }); //$NON-NLS-1$
        }
        IMetaModel metaModel = getMetaModel(dataSource, metamodelURI);
        return metaModel.getTypeByURI(metamodelURI + typeId.substring(typeId.indexOf(":") + 1)); //$NON-NLS-1$
    }

    /**
     * Construct a meta-model from the meta-type, meta-property and restriction data contained in the metamodelExtension.
     * 
     * @param metaModels
     *            the meta models of interest
     * @param extensions
     *            contains additional information to add to classes and properties or to correct the state of the existing model
     * @param service
     *            the base service for the REST request
     */
    private void applyExtensions(Map<String, IMetaModel> metaModels, List<IMetamodelExtensionDefinition> extensions, BaseRestService service) {
        // Works in three passes: build and apply each extension's types and properties, then load
        // every type's properties, then run programmatic updates and hide properties. The Jena
        // model is reused across extensions and closed at the end.
        Model model = null;
        for (IMetamodelExtensionDefinition extension : extensions) {
            logger.trace("Applying extension for " + extension.toString());
            IMetaModel metaModel = metaModels.get(extension.getOntologyURI());
            logger.trace("MetaModel for this extension is " + metaModel);
            // A missing metamodel for a non-hidden extension URI is created from the first
            // metamodel's type, which requires a non-empty map; applyMetaModelExtensions only
            // calls with non-empty maps.
            if (!AbstractSQLExtension.isMetamodelHidden(extension.getOntologyURI()) && metaModel == null) {
                IMetaModel someMetamodel = metaModels.values().iterator().next();
                MetamodelType metamodelType = ((MetaModel) someMetamodel).getMetamodelType();
                logger.trace("Creating new meta model since it does not yet exist...");
                metaModel = MetaDataFactory.newMetaModel(metamodelType, extension.getOntologyURI(), extension.getOntologyName(), null, null, service);
                logger.trace("Created " + metaModel);
                metaModels.put(metaModel.getURI(), metaModel);
            }
            // Holds the extension's types and properties in memory until applyExtension merges
            // them into the metamodel.
            MetaModelExt metaModelExt = new MetaModelExt(extension.getOntologyURI(), extension.getOntologyName(), null, null);

            if (extension.getMetaTypes() != null) {
                model = ModelFactory.createDefaultModel();
                InputStream is = new ByteArrayInputStream(extension.getMetaTypes().getBytes());
                // Each subject in the N-Triples text becomes a public type extension named by its
                // rdfs:label, or with a null name when there is none.
                model.read(is, null, Lang.NTRIPLES.getName());

                if (logger.isTraceEnabled()) {
                    ByteArrayOutputStream rdfModelStream = new ByteArrayOutputStream();
                    model.write(rdfModelStream, "TURTLE"); //$NON-NLS-1$
                    logger.trace("RDF model from extension.getMetaTypes() is:\n" + rdfModelStream.toString());
                }

                ResIterator propertyResourcesIter = model.listSubjects();
                while (propertyResourcesIter.hasNext()) {
                    Resource propertyRes = propertyResourcesIter.next();
                    Statement stmt = propertyRes.getProperty(RDFS.label);
                    String typeName = (stmt != null) ? stmt.getObject().asLiteral().getString() : null;
                    MetaTypeExt typeExt = new MetaTypeExt(propertyRes.getURI(), typeName, null, MetaDataExt.Visibility.PUBLIC);
                    metaModelExt.addTypeExt(typeExt);
                }
            }

            if (extension.getMetaProperties() != null) {
                if (model == null) {
                    model = ModelFactory.createDefaultModel();
                } else {
                    // Clearing the types' triples ensures the subject list below contains only
                    // property subjects.
                    model.removeAll();
                }
                InputStream is = new ByteArrayInputStream(extension.getMetaProperties().getBytes());
                model.read(is, null, Lang.NTRIPLES.getName());

                ResIterator propertyResourcesIter = model.listSubjects();
                // A statement with this predicate, whatever its object, sets the property's
                // mayNeedRefresh flag.
                PropertyImpl impl = new PropertyImpl("", "mayNeedRefresh"); //$NON-NLS-1$
                while (propertyResourcesIter.hasNext()) {
                    Resource propertyRes = propertyResourcesIter.next();
                    Statement stmt = propertyRes.getProperty(RDFS.label);
                    String propName = (stmt != null) ? stmt.getObject().asLiteral().getString() : null;
                    // With one range only rangeUri is set. With ranges A, B and C the list becomes
                    // [A,B,C] and rangeUri ends as C, because the list is started on the second
                    // range with the first one.
                    StmtIterator stmtIt = propertyRes.listProperties(RDFS.range);
                    int rangeNr = 0;
                    String rangeUri = null;
                    List<String> possibleRanges = null;
                    while (stmtIt.hasNext()) {
                        rangeNr++;
                        stmt = stmtIt.next();
                        if (rangeNr == 2) {
                            possibleRanges = new ArrayList<String>();
                            possibleRanges.add(rangeUri);
                        }
                        rangeUri = (stmt != null) ? stmt.getObject().asResource().getURI() : null;
                        if (rangeNr > 1) {
                            possibleRanges.add(rangeUri);
                        }
                    }
                    MetaPropertyExt propertyExt = new MetaPropertyExt(propertyRes.getURI(), propName, rangeUri);
                    if (possibleRanges != null) {
                        propertyExt.setPossibleTypes(possibleRanges);
                    }

                    stmt = propertyRes.getProperty((Property) impl);
                    propertyExt.setMayNeedRefresh((stmt != null) ? true : false);
                    propertyExt.setLowerBound(null);
                    propertyExt.setUpperBound(null);

                    // Look for "extra triples" in the property resource definition.
                    stmtIt = propertyRes.listProperties();
                    // Every predicate other than label, domain, range and mayNeedRefresh is kept
                    // as an extra triple, with the object in its toString form.
                    while (stmtIt.hasNext()) {
                        stmt = stmtIt.next();
                        String predicate = stmt.getPredicate().toString();
                        String object = stmt.getObject().toString();
                        if (!predicate.equals(RDFS.label.getURI()) && !predicate.equals(RDFS.domain.getURI()) && !predicate.equals(RDFS.range.getURI()) && !predicate.equals(impl.getURI())) {
                            propertyExt.addExtraTriple(propertyRes.getURI(), predicate, object);
                        }
                    }

                    stmtIt = propertyRes.listProperties(RDFS.domain);
                    List<String> domainUris = new ArrayList<String>();
                    while (stmtIt.hasNext()) {
                        domainUris.add(stmtIt.next().getObject().asResource().getURI());
                    }
                    // With no declared domain, the domains are the metamodel's types that already
                    // report this property.
                    if (domainUris.isEmpty()) {
                        determineDomainUris(service, metaModel, propertyExt, domainUris);
                    }

                    if (!domainUris.isEmpty()) {
                        // The property extension is attached to every domain type, creating a
                        // public type extension for a domain not declared above.
                        propertyExt.setMultiDomains(domainUris.size() > 1);
                        for (String domainUri : domainUris) {
                            MetaTypeExt typeExt = metaModelExt.getTypeExt(domainUri);
                            if (typeExt == null) {
                                typeExt = new MetaTypeExt(domainUri, null, null, MetaDataExt.Visibility.PUBLIC);
                                metaModelExt.addTypeExt(typeExt);
                            }
                            typeExt.addPropertyExt(propertyExt);
                        }
                    }

                }

            }

            // Hidden extension URIs without a metamodel collect data but apply nothing.
            if (metaModel != null) {
                ((MetaModel) metaModel).applyExtension(metaModelExt, service);
            }
        }

        // Retrieve all the properties of each meta-type, using the thread pool for LQE metamodels when one is available.
        for (IMetaModel metaModel : metaModels.values()) {
            // With a pool, each LQE type's getAllProperties runs as its own task; other
            // metamodels, or no pool, load sequentially.
            if (executorService != null && metaModel instanceof LqeMetaModel) {
                // Every future is awaited before the first failure is rethrown. get reports task
                // failures as ExecutionException, so the rethrown exception is a RuntimeException
                // wrapping it.
                RuntimeException futureException = null;
                List<Future<Void>> futures = new ArrayList<Future<Void>>();
                for (IMetaType metaType : metaModel.getTypes()) {
                    futures.add(executorService.submit(new GetAllPropertiesCallable(service, metaType)));
                }
                for (Future<Void> future : futures) {
                    try {
                        future.get();
                    } catch (Throwable throwable) {
                        logger.error("Could not get future", throwable); //$NON-NLS-1$
                        if (futureException == null) {
                            futureException = (throwable instanceof RuntimeException) ? (RuntimeException) throwable : new RuntimeException(throwable);
                        }
                    }
                }
                if (futureException != null) {
                    throw futureException;
                }
            } else {
                for (IMetaType metaType : metaModel.getTypes()) {
                    metaType.getAllProperties(service);
                }
            }
        }

        for (IMetamodelExtensionDefinition extension : extensions) {
            // Programmatic updates see all metamodels after every property has been loaded.
            extension.updateProgrammatically(metaModels, service);

            IMetaModel metaModel = metaModels.get(extension.getOntologyURI());
            if (metaModel != null) {
                for (IMetaType metaType : metaModel.getTypes()) {
                    List<String> hiddenProperties = extension.getHiddenProperties(metaType);
                    if (hiddenProperties != null) {
                        for (String propUrl : hiddenProperties) {
                            // A listed property is hidden only if the type actually has it.
                            if (metaType.getProperty(propUrl, service) != null) {
                                if (logger.isTraceEnabled()) {
                                    logger.trace("Hiding property " + propUrl + " because extension " + extension + " has hiddenProperties=" + hiddenProperties);//$NON-NLS-1$ //$NON-NLS-2$
                                }
                                metaType.hideProperty(propUrl);
                            }
                        }
                    }
                }
            }
        }

        // Only the last model created is closed here.
        if (model != null) {
            model.close();
        }
    }

    /**
     * Collects into domainUris the URIs of the metamodel's types that have the given property. The
     * parallel path for LQE metamodels keeps the same order as getTypes, because futures are read
     * in submission order; the first task failure is rethrown after all complete.
     */
    private void determineDomainUris(BaseRestService service, IMetaModel metaModel, MetaPropertyExt propertyExt, List<String> domainUris) {
        if (service == null)
            throw new NullPointerException("null service");
        if (metaModel == null)
            throw new NullPointerException("null metaModel");
        if (propertyExt == null)
            throw new NullPointerException("null propertyExt");
        if (domainUris == null)
            throw new NullPointerException("null domainUris");

        if (executorService != null && metaModel instanceof LqeMetaModel) {
            String propertyUri = propertyExt.getURI();
            List<Future<MetaTypeAndProperty>> futures = new ArrayList<Future<MetaTypeAndProperty>>();
            for (IMetaType metaType : metaModel.getTypes()) {
                futures.add(executorService.submit(new GetPropertyCallable(service, metaType, propertyUri)));
            }
            RuntimeException futureException = null;
            for (Future<MetaTypeAndProperty> future : futures) {
                try {
                    MetaTypeAndProperty metaTypeAndProperty = future.get();
                    // A null result means the type lacks the property.
                    if (metaTypeAndProperty != null && metaTypeAndProperty.getMetaProperty() != null) {
                        domainUris.add(metaTypeAndProperty.getMetaType().getURI());
                    }
                } catch (Throwable throwable) {
                    logger.error("Could not get future", throwable); //$NON-NLS-1$
                    if (futureException == null) {
                        futureException = (throwable instanceof RuntimeException) ? (RuntimeException) throwable : new RuntimeException(throwable);
                    }
                }
            }
            if (futureException != null) {
                throw futureException;
            }
        } else {
            for (IMetaType metaType : metaModel.getTypes()) {
                IMetaProperty metaProp = metaType.getProperty(propertyExt.getURI(), service);
                if (metaProp != null) {
                    domainUris.add(metaType.getURI());
                }
            }
        }
    }

    /**
     * Task that fetches one property of one type on a pool thread; it returns null when the type
     * lacks the property.
     */
    private static class GetPropertyCallable implements Callable<MetaTypeAndProperty> {
        private static final Logger callableLogger = Logger.getLogger(GetPropertyCallable.class);
        private BaseRestService service;
        private IMetaType metaType;
        private String propertyUri;
        private HttpContext httpContext;

        private GetPropertyCallable(BaseRestService service, IMetaType metaType, String propertyUri) {
            this.service = service;
            this.metaType = metaType;
            this.propertyUri = propertyUri;
            // Captures the submitting thread's HTTP context at construction so the pool thread
            // runs with the caller's credentials.
            this.httpContext = ThreadContext.get();
        }

        /* (non-Javadoc)
		 * @see java.util.concurrent.Callable#call()
		 */
        @Override
        public MetaTypeAndProperty call() throws Exception {
            try {
                // The captured context is installed before the lookup and cleared in finally, so
                // pool threads do not keep it between tasks.
                ThreadContext.set(httpContext);
                if (callableLogger.isTraceEnabled()) {
                    callableLogger.trace("Thread " + Thread.currentThread().getName() + ", " + toString() + " started.");//$NON-NLS-1$
                }
                IMetaProperty property = this.metaType.getProperty(this.propertyUri, this.service);
                if (callableLogger.isTraceEnabled()) {
                    callableLogger.trace("Thread " + Thread.currentThread().getName() + ", " + toString() + " completed, property=" + property);//$NON-NLS-1$
                }
                return (property == null) ? null : new MetaTypeAndProperty(this.metaType, property);
            } catch (Throwable throwable) {
                logger.error("Thread " + Thread.currentThread().getName() + ", Could not get property " + propertyUri, throwable); //$NON-NLS-1$
                throw throwable;
            } finally {
                ThreadContext.set(null);
            }
        }

        /* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
        @Override
        public String toString() {
            return getClass().getSimpleName() + "(type=" + this.metaType + ", propertyUri=" + this.propertyUri + ")";
        }

    }

    /**
     * Task that loads all properties of one type on a pool thread, using the same context capture
     * and reset as GetPropertyCallable.
     */
    private static class GetAllPropertiesCallable implements Callable<Void> {
        private static final Logger callableLogger = Logger.getLogger(GetAllPropertiesCallable.class);
        private BaseRestService service;
        private IMetaType metaType;
        private HttpContext httpContext;

        GetAllPropertiesCallable(BaseRestService service, IMetaType metaType) {
            this.service = service;
            this.metaType = metaType;
            // Context is captured when the task is created, on the submitting thread.
            this.httpContext = ThreadContext.get();
        }

        /* (non-Javadoc)
		 * @see java.util.concurrent.Callable#call()
		 */
        @Override
        public Void call() throws Exception {
            try {
                ThreadContext.set(httpContext);
                if (callableLogger.isTraceEnabled()) {
                    callableLogger.trace("Thread " + Thread.currentThread().getName() + ", " + toString() + " started.");//$NON-NLS-1$
                }
                this.metaType.getAllProperties(this.service);
                if (callableLogger.isTraceEnabled()) {
                    callableLogger.trace("Thread " + Thread.currentThread().getName() + ", " + toString() + " completed.");//$NON-NLS-1$
                }
            } catch (Throwable throwable) {
                logger.error("Thread " + Thread.currentThread().getName() + ", Could not get all properties of " + this.metaType, throwable); //$NON-NLS-1$
                throw throwable;
            } finally {
                ThreadContext.set(null);
            }
            return null;
        }

        /* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
        @Override
        public String toString() {
            return getClass().getSimpleName() + "(" + this.metaType + ")";
        }
    }

    /**
     * Immutable pair returned by GetPropertyCallable so determineDomainUris can tell which type
     * matched.
     */
    private static class MetaTypeAndProperty {
        private final IMetaType metaType;
        private final IMetaProperty metaProperty;

        private MetaTypeAndProperty(IMetaType metaType, IMetaProperty metaProperty) {
            this.metaType = metaType;
            this.metaProperty = metaProperty;
        }

        private IMetaType getMetaType() {
            return metaType;
        }

        private IMetaProperty getMetaProperty() {
            return metaProperty;
        }

    }

    /**
     * Hides every relationship property, meaning any non-attribute, whose target type is not
     * primary, on the type that owns it.
     */
    private void hideSecondaryTypesFromRelationships(Map<String, IMetaModel> metaModels) {

        for (IMetaModel metaModel : metaModels.values()) {
            for (IMetaType metaType : metaModel.getTypes()) {
                // Properties are listed with a null service.
                for (IMetaProperty metaProp : metaType.getProperties(null)) {
                    if (!metaProp.isAttribute()) {
                        IMetaType propType = metaProp.getType();
                        if (propType != null) {
                            if (!propType.isPrimary()) {
                                metaType.hideProperty(metaProp.getURI());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches users through the LQE enumeration extension for any LQE source, or the DW one for
     * DW sources; any other source gives an empty list.
     */
    @Override
    public List<IUser> getEndpointUsers(String endpointRSResourceURL, String searchString, boolean showArchived, BaseRestService service) throws ModelHandleException {
        ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
        ITDBResourceStore resourceStore = (ITDBResourceStore) servletContext.getAttribute("model2");
        EndpointBean endpoint = resourceStore.getEndpoint(Utils.urlToIndex(endpointRSResourceURL));
        if (DataSourceTypeRegistry.isLqeDataSource(endpoint)) {
            return LQEEnumerationExtension.getInstance().getUsers(endpoint, searchString, showArchived, service);
        } else if (DataSourceTypeRegistry.isSqlDwDataSource(endpoint)) {
            return DWEnumerationExtension.getInstance().getUsers(endpoint, searchString, showArchived, service);
        }
        return new ArrayList<IUser>();
    }

    /**
     * Only SPARQL LQE sources use the LQE resolver, so Gremlin sources fall through to an empty
     * list along with unknown kinds.
     */
    @Override
    public List<IUser> resolveEndpointUsers(String endpointRSResourceURL, String[] userIds, BaseRestService service) throws ModelHandleException {
        ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
        ITDBResourceStore resourceStore = (ITDBResourceStore) servletContext.getAttribute("model2");
        EndpointBean endpoint = resourceStore.getEndpoint(Utils.urlToIndex(endpointRSResourceURL));
        if (DataSourceTypeRegistry.isSparqlLqeDataSource(endpoint)) {
            return LQEEnumerationExtension.getInstance().resolveUsers(endpoint, userIds, service);
        } else if (DataSourceTypeRegistry.isSqlDwDataSource(endpoint)) {
            return DWEnumerationExtension.getInstance().resolveUsers(endpoint, userIds, service);
        }
        return new ArrayList<IUser>();
    }

    /**
     * Returns the user's projects for a data source, sorted by display name. It reuses projects
     * cached on the user or fetches them, selects by required project types and GC rules,
     * optionally filters by configuration support, and always writes the list back to the user's
     * cache.
     */
    @Override
    public List<IProject> getEndpointUserProjects(String dataSourceURL, UserAccountBean user, boolean includeGcProjectAreas, Set<IMetaModel> metaModels, boolean filterProjects,
            BaseRestService service) throws ModelHandleException {

        if (getEndpointUserProjectsLogger.isTraceEnabled()) {
            getEndpointUserProjectsLogger.trace("getEndpointUserProjects(dataSourceURL=" + dataSourceURL + ", user.getName=" + user.getName() + ", includeGcProjectAreas="
                    + includeGcProjectAreas + ", metaModels=" + metaModels + ", filterProjects=" + filterProjects + ')');
        }
        // A null URL returns null, not an empty list.
        if (dataSourceURL == null) {
            getEndpointUserProjectsLogger.trace("dataSourceURL is null");
            return null;
        }

        ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
        ITDBResourceStore resourceStore = (ITDBResourceStore) servletContext.getAttribute("model2");
        EndpointBean dataSource = resourceStore.getEndpoint(Utils.urlToIndex(dataSourceURL));
        boolean dwDataSource = DataSourceTypeRegistry.isSqlDwDataSource(dataSource);
        boolean dsIsConfigAware = dataSource.isConfigurationAware();

        // Required project types are the union of those declared by every given metamodel.
        Set<String> desiredProjectTypes = new HashSet<String>();
        if (metaModels != null) {
            for (IMetaModel metaModel : metaModels) {
                Set<String> desiredProjectTypesFromModel = metaModel.getRequiredProjectTypes();
                if (getEndpointUserProjectsLogger.isTraceEnabled()) {
                    getEndpointUserProjectsLogger.trace("Model " + metaModel + ", desiredProjectTypesFromModel=" + desiredProjectTypesFromModel);
                }
                desiredProjectTypes.addAll(desiredProjectTypesFromModel);
            }
        }
        if (getEndpointUserProjectsLogger.isTraceEnabled()) {
            getEndpointUserProjectsLogger.trace("desiredProjectTypes=" + desiredProjectTypes);
        }

        Set<IProject> projectSet = new LinkedHashSet<IProject>();
        List<IProject> allProjects = user.getUserProjects(dataSource.getIndex());
        if (getEndpointUserProjectsLogger.isTraceEnabled()) {
            traceProjects("user.getUserProjects", allProjects);
        }
        try {
            if (allProjects == null || allProjects.isEmpty()) {
                // Marks the user's project cache for this source as being filled before fetching;
                // the finally block stores the result and clears the flag even on failure.
                user.setUserEndpointProjects(dataSource.getIndex(), null, true);
                allProjects = (dwDataSource) ? DWEnumerationExtension.getInstance().getUserProjects(dataSource, user, service)
                        : LQEEnumerationExtension.getInstance().getUserProjects(dataSource, user, service);
                if (getEndpointUserProjectsLogger.isTraceEnabled()) {
                    traceProjects((dwDataSource) ? "DWEnumerationExtension.getInstance().getUserProjects" : "LQEEnumerationExtension.getInstance().getUserProjects",
                            allProjects);
                }
            }
            if (allProjects != null && !allProjects.isEmpty()) {
                // A project qualifies for a desired type if it lists that type or lists no types
                // at all. For the GC type, a Config project also qualifies. So desired {"rm"}
                // keeps a project typed [] but not one typed ["qm"].
                if (!desiredProjectTypes.isEmpty()) {
                    for (String desiredProjectType : desiredProjectTypes) {
                        for (IProject project : allProjects) {
                            List<String> projectTypes = project.getProjectTypes();
                            if (projectTypes.contains(desiredProjectType) || projectTypes.isEmpty() || (desiredProjectType.equals(QueryBuilderConstants.PROJECT_TYPE_GC) && project.getConfigSupport() == IProject.ConfigSupport.Config)) {
                                projectSet.add(project);
                            }
                        }
                    }
                }
                // With includeGcProjectAreas, projects typed exactly GC are added. When no types
                // are desired, this means the result holds only GC projects rather than all of
                // them.
                if (includeGcProjectAreas) {
                    Set<IProject> gcProjects = getGcProjectAreas(allProjects);
                    if (getEndpointUserProjectsLogger.isTraceEnabled()) {
                        if (desiredProjectTypes.isEmpty()) {
                            traceProjects("desiredProjectTypes is empty, includeGcProjectAreas=true, GC projects to add to projectSet", gcProjects);
                        } else {
                            traceProjects("desiredProjectTypes is not empty, includeGcProjectAreas=true, GC projects to add to projectSet", gcProjects);
                        }
                    }
                    projectSet.addAll(gcProjects);
                } else if (desiredProjectTypes.isEmpty()) {
                    if (getEndpointUserProjectsLogger.isTraceEnabled()) {
                        traceProjects("desiredProjectTypes is empty, adding all projects", allProjects);
                    }
                    // Without GC inclusion and without desired types, every project qualifies.
                    projectSet.addAll(allProjects);
                }
            }
            List<IProject> projects = new ArrayList<IProject>();
            // A config-aware source keeps Compatible and Config projects; any other source keeps
            // Compatible and NonConfig projects. Anything else is dropped.
            if (filterProjects) {
                getEndpointUserProjectsLogger.trace("filterProjects=true");
                for (IProject project : projectSet) {
                    if (getEndpointUserProjectsLogger.isTraceEnabled()) {
                        getEndpointUserProjectsLogger.trace("Processing project " + project + "...");
                    }
                    IProject.ConfigSupport configSupport = project.getConfigSupport();
                    if (dsIsConfigAware && (configSupport == IProject.ConfigSupport.Compatible || configSupport == IProject.ConfigSupport.Config)) {
                        if (getEndpointUserProjectsLogger.isTraceEnabled()) {
                            getEndpointUserProjectsLogger.trace("Data source is config aware, configSupport=" + configSupport + ", adding project " + project);
                        }
                        projects.add(project);
                    } else if (!dsIsConfigAware && (configSupport == IProject.ConfigSupport.Compatible || configSupport == IProject.ConfigSupport.NonConfig)) {
                        if (getEndpointUserProjectsLogger.isTraceEnabled()) {
                            getEndpointUserProjectsLogger.trace("Data source is not config aware, configSupport=" + configSupport + ", adding project " + project);
                        }
                        projects.add(project);
                    }
                }
            } else {
                getEndpointUserProjectsLogger.trace("filterProjects=false");
                projects.addAll(projectSet);
            }
            if (getEndpointUserProjectsLogger.isTraceEnabled()) {
                traceProjects("projects before sorting", projects);
            }

            Locale sortLocale;
            try {
                // Any failure to get the current request's locale, for example with no request on
                // this thread, falls back to English.
                sortLocale = ServletThreadContext.getCurrent().getServletRequest().getLocale();
            } catch (Exception e) {
                sortLocale = Locale.ENGLISH;
            }
            final Locale locale = sortLocale;
            Collections.sort(projects, new Comparator<IProject>() {

                /* (non-Javadoc)
				 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
				 */
                @Override
                public int compare(IProject p1, IProject p2) {
                    // Uses String.compareTo, so ordering is case-sensitive by code unit.
                    return p1.getDisplayName(locale).compareTo(p2.getDisplayName(locale));
                }
            });
            if (getEndpointUserProjectsLogger.isTraceEnabled()) {
                traceProjects("projects after sorting to be returned", projects);
            }

            return projects;
        } finally {
            // The possibly fetched list is stored back with the in-progress flag cleared.
            user.setUserEndpointProjects(dataSource.getIndex(), allProjects, false);
        }
    }

    /**
     * Separate logger name so tracing can be switched on for this method alone.
     */
    private static final Logger getEndpointUserProjectsLogger = Logger.getLogger(MetaModelManager.class.getName() + ".getEndpointUserProjects");

    /**
     * Writes one trace entry listing each project on its own indented line, or " null" when the
     * collection is null.
     */
    private void traceProjects(String message, Collection<IProject> projects) {
        StringBuilder builder = new StringBuilder();
        builder.append(message).append(":");
        if (projects != null) {
            for (IProject project : projects) {
                builder.append("\n    ").append(project);
            }
        } else {
            builder.append(" null");
        }
        getEndpointUserProjectsLogger.trace(builder.toString());
    }

    private Set<IProject> getGcProjectAreas(Collection<IProject> projectAreas) {
        Set<IProject> gcProjectAreas = new HashSet<IProject>();
        for (IProject projectArea : projectAreas) {
            // Matches only projects whose type set is exactly GC, so ["gc","gc"] matches while
            // ["gc","rm"] does not.
            if (Collections.singleton(QueryBuilderConstants.PROJECT_TYPE_GC).equals(new HashSet<String>(projectArea.getProjectTypes()))) {
                gcProjectAreas.add(projectArea);
            }
        }
        return gcProjectAreas;
    }

    /**
     * Fills the user's access-context cache for a data source when no digest is stored yet;
     * nothing is returned.
     */
    public void cacheEndpointUserAccessContextDigest(String dataSourceURL, UserAccountBean user, BaseRestService service) throws ModelHandleException {
        if (dataSourceURL == null) {
            return;
        }

        ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
        ITDBResourceStore resourceStore = (ITDBResourceStore) servletContext.getAttribute("model2");
        EndpointBean dataSource = resourceStore.getEndpoint(Utils.urlToIndex(dataSourceURL));
        boolean dwDataSource = DataSourceTypeRegistry.isSqlDwDataSource(dataSource);

        String accessContextDigest = user.getUserAccessContextDigest(dataSource.getIndex());
        List<IAccessContext> allAccessContexts = null;
        // A null or empty digest counts as missing; the in-progress flag is set before fetching
        // and cleared in finally.
        if (accessContextDigest == null || accessContextDigest.length() == 0) {
            user.setUserEndpointAccessContextDigest(dataSource.getIndex(), null, true);
            try {
                allAccessContexts = (dwDataSource) ? DWEnumerationExtension.getInstance().getUserAccessContexts(dataSource, user, service)
                        : LQEEnumerationExtension.getInstance().getUserAccessContexts(dataSource, user, service);
            } finally {
                user.setUserEndpointAccessContextDigest(dataSource.getIndex(), allAccessContexts, false);
            }
        }
    }

    public IMetamodelServletResponse createMetamodelServletResponse(HttpServletResponse response) {
        return new MetamodelServletResponse(response);
    }

    /**
     * Delegates default result columns to the query builder parser for the source's kind, which
     * fills defaultProperties and resourceTypes. An unmatched kind returns true and adds nothing.
     */
    @Override
    public boolean getDefaultColumns(String queryJson, String endpointRSResourceURL, List<IMetaProperty> defaultProperties, List<String[]> resourceTypes, Locale locale, String domainKey)
            throws ModelHandleException {
        ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
        ITDBResourceStore resourceStore = (ITDBResourceStore) servletContext.getAttribute("model2");
        EndpointBean endpoint = resourceStore.getEndpoint(Utils.urlToIndex(endpointRSResourceURL));
        boolean isAllProperties = true;
        if (DataSourceTypeRegistry.isSqlDwDataSource(endpoint)) {
            QueryBuilderParser_SQL parser = new QueryBuilderParser_SQL(endpoint, locale);
            isAllProperties = parser.getDefaultResultColumns(queryJson, this, defaultProperties, resourceTypes, domainKey);
        } else if (DataSourceTypeRegistry.isSparqlLqeDataSource(endpoint)) {
            QueryBuilderParser_SPARQL parser = new QueryBuilderParser_SPARQL(endpoint, locale);
            isAllProperties = parser.getDefaultResultColumns(queryJson, this, defaultProperties, resourceTypes, domainKey);
        } else if (DataSourceTypeRegistry.isGremlinLqeDataSource(endpoint)) {
            QueryBuilderParser_QB parser = new QueryBuilderParser_QB(endpoint, locale);
            isAllProperties = parser.getDefaultResultColumns(queryJson, this, defaultProperties, resourceTypes, domainKey);
        }
        return isAllProperties;
    }

    /**
     * Scheduling failures are logged, not thrown; autoRefreshScheduled stays true, so
     * loadMetaModels will not try again.
     */
    public void startupAutoRefreshTask() {
        try {
            MetamodelAutoRefresh autoRefresh = new MetamodelAutoRefresh();
            autoRefresh.scheduleMetamodelRefreshTask();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void shutdownAutoRefreshTask() {
        MetamodelAutoRefresh.shutdown();
    }

    /**
     * Runs the refresh on a new thread named "Refresh Metamodel" through MetamodelService;
     * exceptions are only logged.
     */
    public void refreshMetamodelInBackground(final List<String> endpointURLs) {
        Thread metamodelRefreshThread = new Thread("Refresh Metamodel") {
            @Override
            public void run() {
                try {
                    // Refresh metamodel
                    MetamodelService service = new MetamodelService();
                    service.refreshMetamodelInBackground(endpointURLs);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        };
        metamodelRefreshThread.start();
    }

    @Override
    public ExecutorService getExecutorService() {
        return this.executorService;
    }

    /**
     * Replaces the pool. The old one is interrupted and given up to 5 seconds to stop, then a new
     * pool is created only for more than one thread. The static numberOfThreads is unchanged, so
     * statuses keep recording the configured value.
     */
    public void setExecutorService(int numberOfThreads) {
        if (this.executorService != null) {
            this.executorService.shutdownNow();
            try {
                this.executorService.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.executorService = null;

        if (numberOfThreads > 1) {
            this.executorService = Executors.newFixedThreadPool(numberOfThreads, new MetaModelManagerThreadFactory());
            logger.info("MetaModelManager threadpool size=" + numberOfThreads);
        } else {
            logger.info("MetaModelManager will use a single thread.");
        }
    }

    /**
     * Restores the status history from disk at construction. A missing or empty file leaves the
     * list empty, and any read or parse error is logged.
     */
    private void initializeComputationStatuses() {
        File computationStatusesFile = new File(getMetaModelComputationJsonFile());
        if (!computationStatusesFile.exists()) {
            return;
        }
        try {
            String contents = new String(Files.readAllBytes(Paths.get(computationStatusesFile.getAbsolutePath())));
            if (contents.isEmpty()) {
                return;
            }
            JSONArray json = JSONArray.parse(new StringReader(contents));
            // The list is cleared only after the JSON parsed.
            metaModelComputationStatuses.clear();
            for (int index = 0; index < json.size(); index++) {
                JSONObject jsonStatus = (JSONObject) json.get(index);
                metaModelComputationStatuses.add(new MetaModelComputationStatus(jsonStatus));
            }
        } catch (Throwable e) {
            logger.error(new StringBuilder("Could not read ").append(computationStatusesFile.getAbsolutePath()).toString(), e); //$NON-NLS-1$
        }
    }

    /**
     * Persists this run's statuses: per-endpoint status files, then the history list trimmed from
     * the oldest end, then the whole history rewritten. With a limit of 100 and 100 entries, the
     * append makes 101 and entry 0 is removed.
     */
    private void updateComputationStatuses() {
        // A run that built no types leaves the history and status files untouched.
        if (underConstructionState.getMetamodelTypes().isEmpty()) {
            logger.debug("No metamodel built during metamodel refresh. Computation status wont be tracked.");
            return;
        }

        writeEndpointMetaDataStatuses(underConstructionState.computationStatus);
        metaModelComputationStatuses.add(underConstructionState.computationStatus);
        while (metaModelComputationStatuses.size() > numberOfComputationStatuses) {
            metaModelComputationStatuses.remove(0);
        }
        String jsonPath = getMetaModelComputationJsonFile();
        // The file is overwritten with a single-line JSON array in oldest-first order.
        try (PrintStream outputStream = new PrintStream(new FileOutputStream(jsonPath))) {
            JSONArray json = new JSONArray();
            for (MetaModelComputationStatus status : metaModelComputationStatuses) {
                json.add(status.getJson());
            }
            outputStream.println(json.toString());
        } catch (IOException exception) {
            logger.error(new StringBuilder("Could not write to ").append(jsonPath).toString(), exception); //$NON-NLS-1$
        }
    }

    /**
     * Writes each non-cached endpoint's status JSON with the run's end time. It also writes a
     * last-successful copy when the run had no query errors, and deletes the URL-encoded file
     * variant. Failures for one endpoint are logged and the loop continues.
     */
    private void writeEndpointMetaDataStatuses(MetaModelComputationStatus metaModelComputationStatus) {
        long endTimeMillis = metaModelComputationStatus.getEndTimeMillis();
        MetamodelType iMetaModelType = null;
        EndpointBean iDataSource = null;
        for(EndpointComputationStatus endpointStatus : metaModelComputationStatus.getEndpointComputationStatuses().values()) {
            try {
                if(endpointStatus.isLoadedFromCache()) {
                    continue; // no need to update data source status
                }

                // The data source comes from the built type, or from the working state when no
                // type was built, for example after a failed connection test.
                iMetaModelType = endpointMetaModelType.get(endpointStatus.getEndpointURL());
                if(iMetaModelType == null) {
                    logger.error("No metamodelType constructed for data source. Fetching dataSource from " + 
                            "metamodel manager state." + " Computation status :\n" + endpointStatus.getJson().toString());
                    iDataSource = underConstructionState.getDataSource(endpointStatus.getEndpointURL());
                }else {
                    iDataSource = iMetaModelType.getDataSource();
                }

                String jsonFilePath = getStatusJSONFileForEndpoint(iDataSource, false);
                JSONObject json = endpointStatus.getJson();
                // The shared end time is added to each endpoint JSON;
                // getEndpointComputationStatusJson later reports it from the last-successful file.
                json.put("endTimeMillis", endTimeMillis);

                try (PrintStream outputStream = new PrintStream(new FileOutputStream(jsonFilePath))) {
                    outputStream.println(json.toString());

                    // Deleting the pre-701 status JSON (if exists), as we have recreated it in new path.
                    try {
                        // After writing the suffix-named file, the URL-encoded duplicate is
                        // removed so readers find only one.
                        String pre701jsonFilePath = getJsonFileForEndpointUrl(endpointStatus.getEndpointURL(), false);
                        if (Files.deleteIfExists(new File(pre701jsonFilePath).toPath())) {
                            logger.info(String.format("Removed old status file for data source '%s'.\n%s", 
                                    iDataSource.getTitle(), pre701jsonFilePath));
                        }
                    } catch(IOException ioException) {
                        logger.error(ioException);
                    }
                } catch (IOException exception) {
                    logger.error(new StringBuilder("Could not write to ").append(jsonFilePath).toString(), exception); //$NON-NLS-1$

                }
                // Save last successful status
                if (endpointStatus.getQueryErrors().isEmpty()) {
                    // Only an error-free run refreshes the last-successful file, so that file
                    // keeps the latest good result.
                    jsonFilePath = getStatusJSONFileForEndpoint(iDataSource, true);
                    try (PrintStream outputStream = new PrintStream(new FileOutputStream(jsonFilePath))) {
                        outputStream.println(json.toString());

                        // Deleting the pre-701 last-status JSON (if exists), as we have recreated it in new path.
                        try {
                            String pre701jsonFilePath = getJsonFileForEndpointUrl(endpointStatus.getEndpointURL(), true);
                            if (Files.deleteIfExists(new File(pre701jsonFilePath).toPath())) {
                                logger.info(String.format("Removed old last status file for data source '%s'.\n%s", 
                                        iDataSource.getTitle(), pre701jsonFilePath));
                            }
                        } catch(IOException ioException) {
                            logger.error(ioException);
                        }
                    } catch (IOException exception) {
                        logger.error(new StringBuilder("Could not write to ").append(jsonFilePath).toString(), exception); //$NON-NLS-1$
                    }
                }
            } catch(Exception e) {
                // Catches any failure for this endpoint, such as a null data source, so the other
                // endpoints are still written.
                logger.error("Error writing computation status.\n" + endpointStatus.getJson().toString(), e);
            }
        }
    }

    /**
     * Single JSON file holding the status history.
     */
    private String getMetaModelComputationJsonFile() {
        return getMetaModelComputationFolder() + "/metaModelComputationStatuses.json"; 
    }

    private String getMetaModelComputationFolder() {
        // The MetaModelCache folder under the app config folder is created on first use; a failed
        // mkdirs is not detected here.
        File folder = new File(AppConfiguration.getInstance().getAppConfigFolder().getAbsolutePath() + "/MetaModelCache");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }

    /**
     * Returns a snapshot copy, with the running build's status appended when a build is in
     * progress and not yet in the history.
     */
    public List<MetaModelComputationStatus> getMetaModelComputationStatuses() {
        List<MetaModelComputationStatus> computationStatuses = new ArrayList<MetaModelComputationStatus>(metaModelComputationStatuses.size() + 1);
        computationStatuses.addAll(metaModelComputationStatuses);
        // The field is read once so a concurrent reset cannot cause a null dereference.
        WorkingMetaModelManagerState state = this.underConstructionState;
        if (state != null) {
            MetaModelComputationStatus workingStatus = state.computationStatus;
            if (!computationStatuses.contains(workingStatus)) {
                computationStatuses.add(workingStatus);
            }
        }
        return computationStatuses;
    }

    public MetaModelComputationStatus getMetaModelComputationStatus(String id) {
        List<MetaModelComputationStatus> computationStatuses = getMetaModelComputationStatuses();
        for (MetaModelComputationStatus status : computationStatuses) {
            // Linear search by id over the snapshot; returns null when nothing matches.
            if (status.getId().equals(id)) {
                return status;
            }
        }
        return null;
    }

    /**
     * Returns the JSON object from the last metamodel refresh/load computation. 
     * 
     * @param endpoint
     * @return the status JSON, or null if it could not be read
     */
    public JSONObject getEndpointComputationStatusJson(EndpointBean endpoint) {
        // Reads the suffix-named status file, or the URL-encoded variant if only that exists. It
        // then copies endTimeMillis from the last-successful file, in either naming form, into the
        // result as lastSuccessfulEndTimeMillis. An IOException gives null.
        try {
            String jsonFilePath = getStatusJSONFileForEndpoint(endpoint, false);
            if(!new File(jsonFilePath).exists()) {
                // If the JSON file path does not exist, try getting the pre-701 computation status file.
                String pre701jsonFilePath = getJsonFileForEndpointUrl(endpoint.getEndpointURL(), false);
                if(!new File(pre701jsonFilePath).exists()) {
                    logger.debug("Status file does not exist.\n" + jsonFilePath);
                    return null;
                }
                jsonFilePath = pre701jsonFilePath;
                logger.debug("Reading status from pre 701 status file. \n" + jsonFilePath);
            }
            JSONObject json = null;
            // Null when neither current-status file exists.
            try (FileReader localReader = new FileReader(jsonFilePath)) {
                json = JSONObject.parse(localReader);
            }
            jsonFilePath = getStatusJSONFileForEndpoint(endpoint, true);
            if(!new File(jsonFilePath).exists()) {
                String pre701jsonFilePath = getJsonFileForEndpointUrl(endpoint.getEndpointURL(), true);
                if(new File(pre701jsonFilePath).exists()) {
                    jsonFilePath = pre701jsonFilePath;
                    logger.debug("Reading from pre 701 last-status file. \n" + jsonFilePath);
                }
            }
            JSONObject lastSuccessfulJson = null;
            // A missing last-successful file leaves the status without
            // lastSuccessfulEndTimeMillis.
            if (new File(jsonFilePath).exists()) {
                try (FileReader localReader = new FileReader(jsonFilePath)) {
                    // Add the end time of the last successful computation
                    lastSuccessfulJson = JSONObject.parse(localReader);
                    Object lastSuccessfulEndTimeMillis = lastSuccessfulJson.get("endTimeMillis");
                    if(lastSuccessfulEndTimeMillis != null) {
                        json.put("lastSuccessfulEndTimeMillis", lastSuccessfulEndTimeMillis);
                    }
                }
            }
            return json;
        } catch(IOException exception) {
            logger.error("Could not get endpoint computation status", exception);
            return null;
        }
    }

    /**
     * Per-endpoint maps that lookups read, all keyed by endpoint URL.
     */
    private static class MetaModelManagerState {
        /**
         * A synchronized LinkedHashMap rather than ConcurrentHashMap, because the XSD metamodels
         * are stored under a null key, which ConcurrentHashMap rejects.
         */
        Map<String, Map<String, IMetaModel>> metaModelsForEndpointUrl = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, IMetaModel>>());
        /**
         * Never holds the null key, so a ConcurrentHashMap works here.
         */
        Map<String, PrefixMaps> prefixMapsForEndpointUrl = new ConcurrentHashMap<String, MetaModelManager.PrefixMaps>();
        Map<String, List<IUIGroup>> uiGroupsForEndpointUrl = new ConcurrentHashMap<String, List<IUIGroup>>();
        /**
         * Status of each endpoint's last build, merged in by update and read by statusForEndpoint.
         */
        Map<String, EndpointComputationStatus> endpointComputationStatusForEndpointUrl = new HashMap<String, EndpointComputationStatus>();

        /**
         * Removes the XSD entry too but keeps the computation statuses.
         */
        void clear() {
            metaModelsForEndpointUrl.clear();
            prefixMapsForEndpointUrl.clear();
            uiGroupsForEndpointUrl.clear();
        }

        /**
         * Adds the XSD metamodel at most once per state, under the null key and marked non-public.
         */
        void addXsdMetaModel() {
            if (metaModelsForEndpointUrl.get(null) == null) {
                MetamodelType xsdType = new MetamodelType(null);
                MetaModel xsdModel = new XsdMetaModel(xsdType, "http://www.w3.org/2001/XMLSchema#");
                xsdModel.setPublic(false);
                Map<String, IMetaModel> xsdMetaModels = new HashMap<String, IMetaModel>();
                xsdMetaModels.put(xsdModel.getURI(), xsdModel);
                metaModelsForEndpointUrl.put(null, xsdMetaModels);
            }
        }

        /**
         * Merges a finished build. Entries under the null key, archived endpoints and empty maps
         * are skipped, and everything else overwrites by URL along with its prefix map. Endpoints
         * not in the build stay as they were, while computation statuses are overwritten by URL.
         */
        void update(WorkingMetaModelManagerState fromState) throws ModelHandleException {
            // Add any active endpoints and any associated metamodels to the current state
            for (Map.Entry<String, Map<String, IMetaModel>> entry : fromState.metaModelsForEndpointUrl.entrySet()) {
                String endpointUrl = entry.getKey();
                // Archival is checked against the resource store at merge time, so a source
                // archived during the build is not published.
                if (endpointUrl == null /* xsd metamodel */|| !fromState.isActiveEndpoint(endpointUrl)) {
                    continue;
                }
                Map<String, IMetaModel> dsMetaModels = entry.getValue();
                if (dsMetaModels == null || dsMetaModels.isEmpty()) {
                    continue;
                }
                metaModelsForEndpointUrl.put(endpointUrl, dsMetaModels);
                prefixMapsForEndpointUrl.put(endpointUrl, fromState.prefixMapsForEndpointUrl.get(endpointUrl));
            }

            // Add any active endpoints and any associated ui groups to the current state
            for (Map.Entry<String, List<IUIGroup>> entry : fromState.uiGroupsForEndpointUrl.entrySet()) {
                String endpointUrl = entry.getKey();
                if (endpointUrl == null /* xsd metamodel */|| !fromState.isActiveEndpoint(endpointUrl)) {
                    continue;
                }
                List<IUIGroup> dsGroups = entry.getValue();
                if (dsGroups == null || dsGroups.isEmpty()) {
                    continue;
                }
                uiGroupsForEndpointUrl.put(endpointUrl, dsGroups);
            }

            // Statuses are copied for every endpoint the build touched, including those whose
            // metamodels were skipped above.
            endpointComputationStatusForEndpointUrl.putAll(fromState.computationStatus.getEndpointComputationStatuses());
        }
    }

    /**
     * State used during a build, adding the inputs and results that the published state does not
     * need; it is public so callers of constructMetaModelManagerState can hold one.
     */
    public static class WorkingMetaModelManagerState extends MetaModelManagerState {

        /**
         * Order matters: a config-aware source's non-config pair comes before it.
         */
        List<EndpointBean> dataSources = new ArrayList<EndpointBean>();
        /**
         * Key is the unscoped config-aware source and the value is its non-config pair.
         */
        Map<EndpointBean, EndpointBean> configDataSources = new HashMap<EndpointBean, EndpointBean>();
        private List<MetamodelType> metamodelTypes = new ArrayList<MetamodelType>();
        /**
         * Disk cache per type, present only for types that own their ontologies.
         */
        Map<MetamodelType, MetaModelCache> metaModelTypeCache = new HashMap<MetamodelType, MetaModelCache>();
        /**
         * Whole seconds accumulated from each cache read.
         */
        long cacheReadTimeSeconds = 0;
        /**
         * Created with the state, so each build has its own status entry and id.
         */
        private MetaModelComputationStatus computationStatus = new MetaModelComputationStatus();

        public WorkingMetaModelManagerState() {
        }

        /**
         * Registers the type, adds it to the computation status, and records the thread count on
         * its endpoint status.
         */
        void addMetaModelType(MetamodelType metamodelType, int numberOfThreads) {
            metamodelTypes.add(metamodelType);
            computationStatus.addMetamodelType(metamodelType);
            EndpointComputationStatus endpointStatus = metamodelType.getEndpointComputationStatus();
            if (endpointStatus != null) {
                endpointStatus.setNumberOfThreads(numberOfThreads);
            }
        }

        /**
         * Read-only view; types are added only through addMetaModelType.
         */
        public List<MetamodelType> getMetamodelTypes() {
            return Collections.unmodifiableList(metamodelTypes);
        }

        /**
         * Stamps the status's end time; initialize calls it before merging.
         */
        public void recordCompletion() {
            computationStatus.recordEnd();
        }

        /**
         * Creates the endpoint status on demand, so failures before a type exists are still
         * recorded; null title or message become "".
         */
        public void addErrorToEndpointComputationStatus(EndpointBean dataSource, String errorTitle, String errorMsg) {
            EndpointComputationStatus endPointCompStatus = computationStatus.getEndpointComputationStatus(dataSource.getEndpointURL());
            if (endPointCompStatus == null) {
                endPointCompStatus = new EndpointComputationStatus(dataSource);
                computationStatus.addEndPointComputationStatus(dataSource.getEndpointURL(), endPointCompStatus);
            }
            if (errorTitle == null) {
                errorTitle = ""; //$NON-NLS-1$
            }
            if (errorMsg == null) {
                errorMsg = ""; //$NON-NLS-1$
            }
            endPointCompStatus.addQueryError(new QueryError(errorTitle, errorMsg));
        }

        /**
         * True when no servlet context or store is available, or when the URL is not among this
         * build's sources; otherwise true unless the store now marks the source archived. URL
         * comparison is exact.
         */
        public boolean isActiveEndpoint(String endpointUrl) throws ModelHandleException {
            ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
            if (servletContext == null) {
                return true;
            }

            ITDBResourceStore resourceStore = (ITDBResourceStore) servletContext.getAttribute("model2");
            if (resourceStore == null) {
                return true;
            }

            for (EndpointBean dataSource : dataSources) {
                if (dataSource.getEndpointURL().equals(endpointUrl)) {
                    EndpointBean dataSourceCurrentState = resourceStore.getEndpoint(dataSource.getIndex());
                    return !dataSourceCurrentState.isArchived();
                }
            }

            return true;
        }

        /**
         * Case-insensitive search through the source list, then through the config-aware pairing
         * keys; returns null if neither holds the URL.
         */
        public EndpointBean getDataSource(String endpointURL) {
            EndpointBean dataSource = null;
            Iterator<EndpointBean> dsItr = dataSources.iterator();
            while(dsItr.hasNext()) {
                dataSource = dsItr.next();
                if(dataSource.getEndpointURL().equalsIgnoreCase(endpointURL)) {
                    return dataSource;
                }
            }
            dsItr = configDataSources.keySet().iterator();
            while(dsItr.hasNext()) {
                dataSource = dsItr.next();
                if(dataSource.getEndpointURL().equalsIgnoreCase(endpointURL)) {
                    return dataSource;
                }
            }
            return null;
        }
    }

    /**
     * Holds the manager for MetaModelManagerAccessor; the private constructor limits creation to
     * this class.
     */
    public static class MetaModelManagerRegister implements IMetaModelManager.IMetaModelManagerRegister {
        private IMetaModelManager metaModelManager;

        private MetaModelManagerRegister() {
        }

        public void setMetaModelManager(IMetaModelManager metaModelManager) {
            this.metaModelManager = metaModelManager;
        }

        public IMetaModelManager getMetaModelManager() {
            return this.metaModelManager;
        }
    }

    /**
     * Two-way prefix tables for one endpoint; the public maps are filled by extensions and common
     * prefixes, and read by getURLForPrefix.
     */
    public static class PrefixMaps {
        public Map<String, String> resourceURLToPrefix = new ConcurrentHashMap<String, String>();
        public Map<String, String> prefixToResourceURL = new ConcurrentHashMap<String, String>();
    }
    /**
     * Names pool threads MetaModelManager-Thread1, -Thread2 and so on, and marks them as daemons
     * so the pool does not keep the JVM running.
     */
    private static class MetaModelManagerThreadFactory implements ThreadFactory {
        int threadNumber = 1;

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setName(new StringBuilder(MetaModelManager.class.getSimpleName()).append("-Thread").append(threadNumber++).toString());
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * Assigned during class initialization, before any instance exists, so it is set before any
     * build can take it.
     */
    private static Object LOCK_OBJ = new Object();
}
