/*
 * Provides enumeration values, users, projects, access contexts, components and configurations for
 * a query endpoint by filling parameter maps, running named queries from the metamodel query store
 * through runQuery, and turning the result rows into EnumerationValue, User, Project,
 * AccessContext, LqeComponent and LqeConfiguration objects. registerEnumsForResults walks a fixed
 * list of property URIs and sets the enumeration kind on each matching LqeMetaProperty of every
 * type. Team areas and iterations are queried up front, in parallel when an executor is available,
 * and pushed into the properties per project area. getEnumeration serves value lists on request
 * and picks a strategy from the property URI and the owner type. Most query methods swap the
 * thread's HttpContext through ThreadContext for the query and restore the earlier one in a
 * finally block; the static forceEnumParentNull flag is shared state read by
 * processEnumValueTriples.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.team.integration.reporting.common.auth.HttpContextFactory;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.constants.ServletConstants;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.metamodel.ConfigurationType;
import com.ibm.team.integration.reporting.common.metamodel.EnumerationValue;
import com.ibm.team.integration.reporting.common.metamodel.IAccessContext;
import com.ibm.team.integration.reporting.common.metamodel.IComponent;
import com.ibm.team.integration.reporting.common.metamodel.IConfiguration;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.IProject;
import com.ibm.team.integration.reporting.common.metamodel.IUser;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.vocabulary.JrsVocabulary;
import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.data.query.QueryRunner;
import com.ibm.team.integration.reporting.metamodel.internal.model.AccessContext;
import com.ibm.team.integration.reporting.metamodel.internal.model.LqeComponent;
import com.ibm.team.integration.reporting.metamodel.internal.model.LqeConfiguration;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelManager;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetamodelType;
import com.ibm.team.integration.reporting.metamodel.internal.model.Project;
import com.ibm.team.integration.reporting.metamodel.internal.model.User;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetricMetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.queries.MetamodelQueryStore;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.EndpointUtil;
import com.ibm.team.integration.reporting.model.utils.LQEVersionChecker;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class LQEEnumerationExtension {
    /**
     * Runs one registerEnumerationTypes call on an executor thread. The HttpContext of the
     * submitting thread is captured at construction and installed on the worker for the length of
     * the call, so the worker's queries use the submitting request's credentials.
     */
    private class RegisterEnumerationTypesCallable implements Callable<Void> {
        private final String propertyUri;
        private final String typeUri;
        private final boolean runQuery;
        private final EndpointBean endpoint;
        private final MetamodelType metaModelType;
        private final BaseRestService service;
        private final HttpContext httpContext;

        private RegisterEnumerationTypesCallable(String propertyUri, String typeUri, boolean runQuery,
                EndpointBean endpoint, MetamodelType metaModelType, BaseRestService service) {
            this.propertyUri = propertyUri;
            this.typeUri = typeUri;
            this.runQuery = runQuery;
            this.endpoint = endpoint;
            this.metaModelType = metaModelType;
            this.service = service;

            // The constructor runs on the submitting thread, so this reads that thread's context;
            // reading it inside call() would instead get whatever the pool thread holds.
            this.httpContext = ThreadContext.get();
        }

        @Override
        public Void call() throws Exception {
            try {
                // Must be set before registerEnumerationTypes, because the queries it runs read
                // their HttpContext from ThreadContext.
                ThreadContext.set(httpContext);
                if (logger.isTraceEnabled()) {
                    logger.trace(new StringBuilder("Thread ")
                            .append(Thread.currentThread().getName())
                            .append(", ").append(toString()).append(" started.").toString());
                }
                registerEnumerationTypes(propertyUri, typeUri, runQuery, endpoint, metaModelType, service);
                if (logger.isTraceEnabled()) {
                    logger.trace(new StringBuilder("Thread ")
                            .append(Thread.currentThread().getName())
                            .append(", ").append(toString()).append(" completed.").toString());
                }
            } catch (Throwable t) {
                logger.error(new StringBuilder("Thread ")
                        .append(Thread.currentThread().getName())
                        .append(", Could not get registerEnumerationTypes for ").append(propertyUri).toString(), t);
                // Rethrowing makes the failure reach Future.get in registerEnumsForResults, where
                // it arrives wrapped in an ExecutionException.
                throw t;
            } finally {
                // Clearing the context keeps the pooled thread from carrying this request's
                // credentials into the next task it runs.
                ThreadContext.set(null);
            }

            return null;
        }

        public String toString() {
            return new StringBuilder(String.valueOf(getClass().getSimpleName())).append("(propertyUri=")
                    .append(propertyUri).append(", typeUri=").append(typeUri).append(")").toString();
        }
    }

    private static final Logger logger = Logger.getLogger(LQEEnumerationExtension.class.getName());

    private static final String PROJECT_URI_VAR_NAME = "PROJECT_URI_VAR";
    private static final String PROJECT_NAME_VAR_NAME = "PROJECT_NAME_VAR";
    private static final String CONFIG_SUPPORT_VAR = "configSupport";
    private static final String COMPONENT_URI_VAR = "componentUri";
    private static final String COMPONENT_NAME_VAR = "componentName";
    /**
     * Property URIs of work item attributes. These fields are static but not final, and are used
     * both in the enumeration sets below and as dispatch keys in getEnumeration.
     */
    private static String WI_BusinessValue = "http://jazz.net/xmlns/prod/jazz/rtc/ext/1.0/businessvalue";
    private static String WI_FiledAgainst = "http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/filedAgainst";
    private static String WI_FoundIn = "http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/foundIn";
    private static String WI_Impact = "http://jazz.net/xmlns/prod/jazz/rtc/ext/1.0/com.ibm.team.rtc.attribute.impact";
    private static String WI_Priority = "http://open-services.net/ns/cm-x#priority";
    private static String WI_Resolution = "http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/resolution";
    private static String WI_Severity = "http://open-services.net/ns/cm-x#severity";
    private static String WI_State = "http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/state";
    private static String WI_Status = "http://open-services.net/ns/cm#status";
    private static String WI_StoryPoints = "http://jazz.net/xmlns/prod/jazz/rtc/ext/1.0/com.ibm.team.apt.attribute.complexity";
    private static String DCTerms_Type = DCTerms.type.getURI();
    private static String Process_Iteration = "http://jazz.net/ns/process#iteration";
    private static String Process_IterationType = "http://jazz.net/ns/process#Iteration";
    private static String Process_ProjectArea = "http://jazz.net/ns/process#projectArea";
    private static String Process_TeamArea = "http://jazz.net/ns/process#teamArea";
    private static String Process_TeamAreaType = "http://jazz.net/ns/process#TeamArea";
    private static String Process_Timeline = "http://jazz.net/ns/process#timeline";
    public static String RQM_Category = "http://jazz.net/ns/qm/rqm#category";
    private static final String RDF_TYPE_CONFIGURATION = "http://open-services.net/ns/config#Configuration";
    private static final String RDF_TYPE_STREAM = "http://open-services.net/ns/config#Stream";
    private static final String RDF_TYPE_BASELINE = "http://open-services.net/ns/config#Baseline";
    private static final String RDF_TYPE_CHANGE_SET = "http://open-services.net/ns/config#ChangeSet";
    private static final String RDF_TYPE_GLOBAL_SHARED_STREAM = "http://jazz.net/ns/config_ext#SharedStream";
    private static final String RDF_TYPE_GLOBAL_BASELINE_STAGING_STREAM = "http://jazz.net/ns/config_ext#BaselineStagingStream";
    private static final String RDF_TYPE_GLOBAL_PERSONAL_STREAM = "http://jazz.net/ns/config_ext#PersonalStream";

    /**
     * Characters that addSearchStringQueryParameter prefixes with an escape before the search
     * string is placed in a query. The backslash must stay first: it is replaced in the first
     * pass, so the backslashes added for later characters are not doubled again.
     */
    private static final String[] metaCharacters = { "\\", "^", "$", "{", "}", "[", "]", "(", ")", ".", "+", "?", "|",
            "<", ">", "-", "&", "%", "'" };

    /**
     * Marker project id for values that belong to no single project area. processEnumValueTriples
     * files project-less rows under it, and removeDuplicateEnumValues swaps it for the localized
     * cross-project name.
     */
    public static String ALL_PROJECTS = "ALL_PROJECTS";
    /**
     * Property URIs for which isEnumerationProperty answers true, apart from the component
     * property on configuration types, which it excludes.
     */
    private static Set<String> enumerationProperties = new HashSet(
            Arrays.asList(new String[] {
                    DCTerms_Type,
                    JrsVocabulary.type.getURI(),
                    WI_Status,
                    WI_Priority,
                    WI_Severity,
                    WI_FiledAgainst,
                    WI_FoundIn,
                    WI_Resolution,
                    WI_State,
                    WI_BusinessValue,
                    WI_Impact,
                    WI_StoryPoints,
                    RQM_Category,
                    Process_ProjectArea,
                    Process_TeamArea,
                    Process_Iteration,
                    Process_Timeline,
                    "http://open-services.net/ns/config#component"
            }));
    /**
     * The subset of properties whose values form hierarchies. Their names are built as parent
     * paths by formatEnumTreeName, and registerEnumerationTypes marks them hierarchical and
     * filtered by fully qualified name.
     */
    private static Set<String> enumTreeProperties = new HashSet(
            Arrays.asList(new String[] { WI_FiledAgainst, WI_FoundIn, RQM_Category, Process_TeamArea,
                    Process_Iteration }));

    public static boolean isEnumTreeProperty(String propertyUri) {
        return enumTreeProperties.contains(propertyUri);
    }

    /**
     * Process-wide flag with no synchronization; a change affects every later
     * processEnumValueTriples call on any thread.
     */
    private static boolean forceEnumParentNull = false;

    /**
     * Sets whether enumeration parents are dropped when enum value triples are
     * processed.
     * 
     * @param setting true to create enumeration values without a parent
     * @return the previous forceEnumParentNull setting
     */
    public static boolean setForceEnumParentNull(boolean setting) {
        // Returning the previous value lets a caller restore the setting after a temporary change.
        boolean oldSetting = forceEnumParentNull;
        forceEnumParentNull = setting;
        return oldSetting;
    }

    /**
     * Eagerly created singleton; the private constructor below stops any other instance from being
     * made.
     */
    private static LQEEnumerationExtension instance = new LQEEnumerationExtension();

    public static LQEEnumerationExtension getInstance() {
        return instance;
    }

    private LQEEnumerationExtension() {
    }

    /**
     * Registers properties one at a time in a fixed order. Only team area and iteration are
     * registered with runQuery true, so only they run queries here. The others only get their
     * enumeration kind and tree flags set on every type.
     */
    public void registerEnumsForResults(EndpointBean endpoint, MetamodelType metamodelType, BaseRestService service) {
        registerEnumerationTypes(WI_FiledAgainst, null, false, endpoint, metamodelType, service);
        registerEnumerationTypes(WI_FoundIn, null, false, endpoint, metamodelType, service);
        registerEnumerationTypes(WI_Resolution, null, false, endpoint, metamodelType, service);
        registerEnumerationTypes(WI_State, null, false, endpoint, metamodelType, service);
        registerEnumerationTypes(WI_Priority, null, false, endpoint, metamodelType, service);
        registerEnumerationTypes(WI_Severity, null, false, endpoint, metamodelType, service);
        registerEnumerationTypes(WI_BusinessValue, null, false, endpoint, metamodelType, service);
        registerEnumerationTypes(WI_Impact, null, false, endpoint, metamodelType, service);
        registerEnumerationTypes(WI_StoryPoints, null, false, endpoint, metamodelType, service);
        registerEnumerationTypes(RQM_Category, null, false, endpoint, metamodelType, service);
        registerEnumerationTypes(Process_ProjectArea, null, false, endpoint, metamodelType, service);

        // With an executor, the team area and iteration queries run at the same time. Both futures
        // are awaited before the remaining registrations, so the method returns only after both
        // have finished or one has failed.
        ExecutorService executorService = MetaModelManager.getInstance().getExecutorService();
        if (executorService != null) {
            Future<Void> futureTeamArea = executorService
                    .submit(new RegisterEnumerationTypesCallable(Process_TeamArea, Process_TeamAreaType, true,
                            endpoint, metamodelType, service));
            Future<Void> futureIteration = executorService
                    .submit(new RegisterEnumerationTypesCallable(Process_Iteration, Process_IterationType, true,
                            endpoint, metamodelType, service));
            try {
                // If the team area task fails, the exception propagates at once, without waiting
                // for the iteration task.
                futureTeamArea.get();
                futureIteration.get();
            } catch (Throwable t) {
                // Future.get throws the checked ExecutionException or InterruptedException, so
                // anything that is not already a RuntimeException is wrapped. A failure inside the
                // task reaches here as the cause of an ExecutionException.
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
                throw new RuntimeException(t);
            }
        } else {
            // Sequential fallback with the same arguments when the manager supplies no executor.
            registerEnumerationTypes(Process_TeamArea, Process_TeamAreaType, true, endpoint, metamodelType, service);
            registerEnumerationTypes(Process_Iteration, Process_IterationType, true, endpoint, metamodelType, service);
        }

        registerEnumerationTypes(Process_Timeline, null, false, endpoint, metamodelType, service);
        registerEnumerationTypes("http://open-services.net/ns/config#component", null, false, endpoint, metamodelType,
                service);
        registerEnumerationTypes(JrsVocabulary.type.getURI(), null, false, endpoint, metamodelType, service);
    }

    /**
     * The owner is cast to IMetaType, so it must be a type, or a ClassCastException follows. The
     * component property on configuration types is excluded, which matches the skip in
     * registerEnumerationTypes.
     */
    public boolean isEnumerationProperty(IMetaProperty property) {
        String propertyUri = property.getURI();
        if (propertyUri.equals("http://open-services.net/ns/config#component")
                && OSLC_ConfigExtension.isConfigurationType((IMetaType) property.getOwner())) {
            return false;
        }
        return enumerationProperties.contains(property.getURI());
    }

    /**
     * Retrieve the enumeration values of a property for a specific endpoint.
     * 
     * @param metaProperty the property enumeration values are being requested
     *            for.
     * @param projectIds - If null, values for all project areas are
     *            returned. Else, filter against the selected project areas.
     * @return list of enumeration values. The list is empty if there are no
     *         enumeration values.
     */
    public List<EnumerationValue> getEnumeration(IMetaProperty metaProperty, List<String> projectIds,
            EndpointBean endpoint, String ignoreSearchString, BaseRestService service) {
        // Needs a servlet request bound to the current thread through ServletThreadContext; its
        // locale selects the labels used when names are built below.
        HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
        Locale locale = servletRequest.getLocale();
        String typeUri = metaProperty.getOwner().getURI();
        String propertyUri = metaProperty.getURI();
        List<EnumerationValue> result = new ArrayList();

        // Status on the WorkItem type is built from the State values of each direct subtype. Each
        // value is cut down to its last path segment and deduplicated by that name, so a state
        // name shared by several subtypes shows once. Status on any other owner uses the plain
        // string values query.
        if (propertyUri.equals(WI_Status)) {
            if ("http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/WorkItem".equals(typeUri)) {
                IMetaType workItem = (IMetaType) metaProperty.getOwner();
                Set<String> enumNames = new HashSet();
                for (IMetaType subtype : workItem.getSubTypes()) {
                    List<EnumerationValue> stateValues = null;
                    IMetaProperty stateProperty = subtype.getProperty(WI_State, service, true);
                    if ((stateProperty instanceof LqeMetaProperty)) {
                        stateValues = ((LqeMetaProperty) stateProperty).getListOfPossibleValues(projectIds, null, false,
                                false, service);
                    }

                    if (stateValues != null) {
                        for (EnumerationValue stateValue : stateValues) {
                            String enumName = stateValue.getLabel(locale);
                            // Reduces a state label to its last path segment, after first dropping
                            // any project suffix. For example, "Workflow/Open/" + delimiter +
                            // project becomes "Workflow/Open" and then "Open". A delimiter at
                            // position 0 is not treated as one.
                            int index = enumName.indexOf(ServletConstants.PROJECT_AREA_DELIMITER);
                            if (index > 0) {
                                enumName = enumName.substring(0, index);
                                index = enumName.lastIndexOf('/');
                                if (index == enumName.length() - 1) {
                                    enumName = enumName.substring(0, index);
                                }
                            }
                            index = enumName.lastIndexOf('/');
                            if (index > 0) {
                                enumName = enumName.substring(index + 1);
                            }

                            // Deduplication is by the stripped name, so the first subtype's value
                            // decides the project area name. The name serves as both label and
                            // value.
                            if (!enumNames.contains(enumName)) {
                                enumNames.add(enumName);
                                result.add(new EnumerationValue(enumName, enumName, null, stateValue
                                        .getProjectAreaName()));
                            }
                        }
                    }
                }
            } else {
                result = getEnumStringValuesForType(propertyUri, typeUri, projectIds, endpoint, service);
            }
        } else if (!propertyUri.equals(WI_State)) {
            // These attributes get values only when the owner is the WorkItem type, where they are
            // gathered from its subtypes; on any other owner the result stays empty.
            if ((propertyUri.equals(WI_BusinessValue)) || (propertyUri.equals(WI_FiledAgainst))
                    || (propertyUri.equals(WI_FoundIn))
                    || (propertyUri.equals(WI_Impact))
                    || (propertyUri.equals(WI_Priority)) || (propertyUri.equals(WI_Resolution))
                    || (propertyUri.equals(WI_Severity))
                    || (propertyUri.equals(WI_StoryPoints))
                    || (propertyUri.equals(Process_Iteration)) || (propertyUri.equals(Process_TeamArea))) {
                if ("http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/WorkItem".equals(typeUri)) {
                    result = getWISubTypeEnums(metaProperty, projectIds, endpoint, locale, service);
                }
            } else if (propertyUri.equals(DCTerms_Type)) {
                // For WorkItem, each descendant subtype adds its display name once if it has at
                // least one project area that is in projectIds, or any project area when
                // projectIds is null. The break stops a subtype with several matching areas from
                // being added twice. A subtype with no project area URIs adds nothing.
                if ("http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/WorkItem".equals(typeUri)) {
                    IMetaType workItem = (IMetaType) metaProperty.getOwner();
                    for (IMetaType workItemSubType : workItem.getAllSubTypes()) {
                        for (String projectAreaUri : workItemSubType.getProjectAreaUris()) {
                            if ((projectIds != null) && (!projectIds.contains(projectAreaUri))) {
                                continue;
                            }
                            String typeName = workItemSubType.getDisplayName(null);
                            result.add(new EnumerationValue(typeName, typeName, null, null));
                            break;
                        }
                    }
                }
                // Falls back to the string values query when no subtype qualified, or when the
                // owner is not WorkItem.
                if (result.size() == 0) {
                    result = getEnumStringValuesForType(propertyUri, typeUri, projectIds, endpoint, service);
                }
            } else if (propertyUri.equals(JrsVocabulary.type.getURI())) {
                // A root owner, one with no supertypes, lists its primary, non-hidden descendants
                // that belong to a selected project, valued by type URI. Any other owner lists its
                // root supertypes that are primary and not hidden, in a metamodel that is not
                // hidden. That second branch applies no project filter.
                IMetaType ownerType = (IMetaType) metaProperty.getOwner();

                if (ownerType.getAllSuperTypes().size() == 0) {
                    for (IMetaType derivedType : ownerType.getAllSubTypes()) {
                        if ((derivedType.isPrimary()) && (!derivedType.isHidden())) {
                            for (String projectId : derivedType.getProjectAreaUris()) {
                                if ((projectIds != null) && (!projectIds.contains(projectId))) {
                                    continue;
                                }
                                String typeName = derivedType.getDisplayName(null);
                                result.add(new EnumerationValue(typeName, derivedType.getURI(), null, null));
                                break;
                            }

                        }

                    }

                } else
                    for (IMetaType superType : ownerType.getAllSuperTypes()) {
                        if ((superType.getAllSuperTypes().size() == 0) && (superType.isPrimary())
                                && (!superType.isHidden()) && (!superType.getMetaModel().isHidden())) {
                            String typeName = superType.getDisplayName(null);
                            result.add(new EnumerationValue(typeName, superType.getURI(), null, null));
                        }
                    }
            } else if (propertyUri.equals("http://open-services.net/ns/config#component")) {
                // Lists the components of the user's projects on this endpoint, labelled
                // "component/" plus the delimiter and the project's localized name, and valued by
                // component id. Any exception is swallowed, so a failure returns the components
                // added before it.
                try {
                    UserAccountBean user = HttpUtil.getUserAccountFromRequest(servletRequest);
                    // Without a user account on the request, the result stays empty.
                    if (user != null) {
                        String dataSourceURL = Utils.indexToEndpointUrl(endpoint.getIndex());
                        Set<IMetaModel> metaModels = null;
                        IMetaModel metaModel = metaProperty.getMetaModel();
                        // For a metamodel outside the configuration namespace, project lookup is
                        // limited to this property's metamodel. For the configuration metamodel,
                        // null is passed in place of a set.
                        if (!"http://open-services.net/ns/config#".equals(metaModel.getURI())) {
                            metaModels = new HashSet(1);
                            metaModels.add(metaModel);
                        }
                        List<IProject> projects = MetaModelManager.getInstance().getEndpointUserProjects(dataSourceURL,
                                user, false, metaModels, false, service);
                        for (IProject project : projects) {
                            if ((projectIds != null) && (!projectIds.contains(project.getId()))) {
                                continue;
                            }
                            List<IProject.Component> components = project.getComponents();
                            // Projects without a component list, and projects typed as GC, add
                            // nothing.
                            if ((components == null)
                                    || (project.getProjectTypes()
                                            .contains(QueryBuilderConstants.PROJECT_TYPE_GC))) {
                                continue;
                            }
                            for (IProject.Component component : components) {
                                String enumName = new StringBuilder(String.valueOf(component.name)).append('/')
                                        .append(ServletConstants.PROJECT_AREA_DELIMITER)
                                        .append(project.getDisplayName(locale)).toString();
                                result.add(new EnumerationValue(enumName, component.id, null, null));
                            }

                        }

                    }

                } catch (Exception e) {
                }
            } else if ((metaProperty instanceof LqeMetricMetaProperty)) {
                // A metric property whose range type is outside the XSD and FOAF namespaces lists
                // the resources of that type. Datatype or FOAF ranges give an empty list.
                String resourceTypeUri = metaProperty.getTypeURI();
                if ((!resourceTypeUri.startsWith(XSD.getURI())) && (!resourceTypeUri.startsWith(FOAF.getURI()))) {
                    result = getEnumResources(resourceTypeUri, projectIds, endpoint, service,
                            metaProperty.getMetaModel());
                }
            } else {
                // Any other property queries the values used for it on this type, with tree
                // naming, numeric sorting and duplicate merging done in getEnumTypeValues.
                result = getEnumTypeValues(propertyUri, typeUri, projectIds, endpoint, service, null, locale,
                        metaProperty.getMetaModel());
            }
        }

        return result;
    }

    /**
     * Merges a WorkItem property's values across the direct subtypes, deduplicating by value URI
     * so that the first subtype holding a value wins. For Resolution the label is prefixed with
     * the subtype's name, so "Fixed" on a subtype shown as "Defect" becomes "Defect/Fixed". Other
     * properties return the subtype's own EnumerationValue objects unchanged.
     */
    private List<EnumerationValue> getWISubTypeEnums(IMetaProperty metaProperty, List<String> projectIds,
            EndpointBean endpoint, Locale locale, BaseRestService service) {
        List<EnumerationValue> result = new ArrayList();
        String propertyUri = metaProperty.getURI();
        boolean addTypeName = propertyUri.equals(WI_Resolution);
        Set<String> enumValues = new HashSet();

        IMetaType workItem = (IMetaType) metaProperty.getOwner();
        for (IMetaType subtype : workItem.getSubTypes()) {
            List<EnumerationValue> subtypeEnumValues = null;
            IMetaProperty subtypeProperty = subtype.getProperty(propertyUri, service, true);
            if ((subtypeProperty instanceof LqeMetaProperty)) {
                subtypeEnumValues = ((LqeMetaProperty) subtypeProperty).getListOfPossibleValues(
                        projectIds, null, false, false, service);
            }

            if (subtypeEnumValues != null) {
                for (EnumerationValue enumeration : subtypeEnumValues) {
                    String enumName = enumeration.getLabel(locale);
                    String enumValue = enumeration.getValue();
                    if (!enumValues.contains(enumValue)) {
                        enumValues.add(enumValue);
                        if (addTypeName) {
                            enumName = new StringBuilder(String.valueOf(subtype.getDisplayName(locale)))
                                    .append('/').append(enumName).toString();
                            result.add(new EnumerationValue(enumName, enumValue, null, enumeration
                                    .getProjectAreaName()));
                        } else {
                            result.add(enumeration);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Merge enumeration values from query results into the per-project
     * enumeration values.
     * 
     * @param projectEnumPropertyValues enumeration values per project area
     *            URI; updated with the merged values
     * @param enumTriples query results holding enum value, name, parent and
     *            project
     * @param formatNamesForTree true if enum names should be formatted for tree
     *            enums
     * @return PropertyEnumNames if default labels of a project clash ignoring
     *         case, else null
     */
    public static IMetaProperty.PropertyConflict processEnumValueTriples(
            Map<String, List<EnumerationValue>> projectEnumPropertyValues,
            List<QueryResultsEntry> enumTriples, boolean formatNamesForTree, String propertyUri) {
        // Indexes the values already held for each project by getId, so that rows for a value
        // already present add labels to it instead of creating a duplicate.
        Map<String, Map<String, EnumerationValue>> projectEnums = new HashMap();

        for (String projectId : projectEnumPropertyValues.keySet()) {
            List<EnumerationValue> enumValues = (List) projectEnumPropertyValues.get(projectId);
            Map<String, EnumerationValue> enumValueMap = new HashMap();
            projectEnums.put(projectId, enumValueMap);
            if (enumValues != null) {
                for (EnumerationValue enumValue : enumValues) {
                    enumValueMap.put(enumValue.getId(), enumValue);
                }
            }
        }

        for (QueryResultsEntry enumResult : enumTriples) {
            String enumUri = enumResult.get("enumValue");
            String enumName = enumResult.get("enumName");
            String enumNameLang = enumResult.get("enumName_lang");
            String enumParent = enumResult.get("enumParent");
            String projectId = enumResult.get("projectUri");
            String projectName = enumResult.get("projectName");
            // A row without a name is skipped if its URI is null or starts with "http". Otherwise
            // the URI text itself becomes the name, so a literal value "High" with no name is
            // shown as "High".
            if ((enumName == null) || (enumName.isEmpty())) {
                if ((enumUri == null) || (enumUri.startsWith("http")))
                    continue;
                enumName = enumUri;
            }
            // A '/' inside a name is encoded as "&#47;" so it cannot be read as a tree path
            // separator.
            enumName = enumName.replace("/", "&#47;");

            // Rows without a project are kept only when the caller's map already has an
            // ALL_PROJECTS key; otherwise they are dropped.
            if ((projectId == null) || (projectId.isEmpty())) {
                if (!projectEnums.keySet().contains(ALL_PROJECTS))
                    continue;
                projectId = ALL_PROJECTS;
            }
            // A project id missing from the input map gets a new inner map, and so is added to
            // projectEnumPropertyValues at the end if it collected any values.
            Map<String, EnumerationValue> enumValueMap = (Map) projectEnums.get(projectId);
            if (enumValueMap == null) {
                enumValueMap = new HashMap();
                projectEnums.put(projectId, enumValueMap);
            }

            if ((enumUri.length() > 0) && (enumName != null) && (enumName.length() > 0)) {
                // The key joins URI and parent, so one value URI under two parents is kept as two
                // entries: URI u with parents p1 and p2 gives keys u+p1 and u+p2.
                String enumKey = enumParent != null ? new StringBuilder(String.valueOf(enumUri)).append(enumParent)
                        .toString() : enumUri;
                if (formatNamesForTree) {
                    // Tree formatting rebuilds the name from the row's own name and its ancestors
                    // in enumTriples, then appends the delimiter and the project name when one is
                    // known.
                    enumName = formatEnumTreeName(enumResult, enumTriples);

                    if ((projectName != null) && (projectName.length() > 0)) {
                        enumName = new StringBuilder(String.valueOf(enumName))
                                .append(ServletConstants.PROJECT_AREA_DELIMITER)
                                .append(projectName).toString();
                    }

                }
                // Only rows with no language tag provide a default label; a tagged row that
                // creates a value leaves its default label null.
                String defaultLabel = null;
                if ((enumNameLang == null) || (enumNameLang.isEmpty())) {
                    defaultLabel = enumName;
                }
                EnumerationValue enumValue = enumValueMap.get(enumKey);
                // The first row for a key creates the value, with its parent dropped when
                // forceEnumParentNull is set; later rows for the same key, such as other
                // languages, only add labels.
                if (enumValue == null) {
                    enumValue = new EnumerationValue(defaultLabel, enumUri, null, projectName,
                            forceEnumParentNull ? null : enumParent);
                    enumValueMap.put(enumKey, enumValue);
                    enumValue.setTempLabel(defaultLabel, null);
                }
                enumValue.setLabel(enumName, enumNameLang);
                enumValue.setTempLabel(enumName, enumNameLang);
            }
        }

        IMetaProperty.PropertyConflict enumNameConflict = null;
        // Finalizes each project's values: temporary labels are processed and a default label is
        // filled in if still missing. Two default labels in one project that differ only in case,
        // such as "Open" and "open", set the PropertyEnumNames conflict. The result is non-null if
        // any project has such a clash.
        for (String projectId : projectEnums.keySet()) {
            Map<String, EnumerationValue> enumValueMap = (Map) projectEnums.get(projectId);
            List<String> defaultLabels = new ArrayList();
            if ((enumValueMap != null) && (enumValueMap.size() > 0)) {
                List<EnumerationValue> enumValues = new ArrayList(enumValueMap.size());
                enumValues.addAll(enumValueMap.values());
                for (EnumerationValue enumValue : enumValues) {
                    enumValue.processTempLabels();
                    String defaultLabel = enumValue.setDefaultLabelIfNotDefined();
                    if (defaultLabel == null)
                        continue;
                    if (containsIgnoringCase(defaultLabels, defaultLabel)) {
                        enumNameConflict = IMetaProperty.PropertyConflict.PropertyEnumNames;
                    } else {
                        defaultLabels.add(defaultLabel);
                    }
                }

                // Replaces the caller's list with one built from a HashMap, so value order is not
                // kept. Projects whose map is empty keep their original list.
                projectEnumPropertyValues.put(projectId, enumValues);
            }
        }
        return enumNameConflict;
    }

    /**
     * Register the enumeration settings of a property on all types of the
     * endpoint metamodels.
     * 
     * @param propertyUri - property URI
     * @param typeUri - type that is hidden when the values are queried for
     * @param runQuery - true if team area or iteration values should be
     *            queried for
     */

    private void registerEnumerationTypes(String propertyUri, String typeUri, boolean runQuery,
            EndpointBean endpoint, MetamodelType metaModelType, BaseRestService service) {
        // Tree properties get tree-formatted names when queried, and are marked hierarchical
        // below.
        boolean formatNamesForTree = isEnumTreeProperty(propertyUri);
        Map<String, List<ProjectEnumerationValue>> enumerationValuesForProjectAreaUri = null;
        IMetaProperty.PropertyConflict[] conflict = new IMetaProperty.PropertyConflict[1];
        boolean hideEnumerationType = false;
        // Only team area and iteration can be queried; runQuery set for any other property throws
        // UnsupportedOperationException before any type is touched.
        if (runQuery) {
            if (Process_TeamArea.equals(propertyUri)) {
                hideEnumerationType = true;
                enumerationValuesForProjectAreaUri = queryProcessTeamAreas(metaModelType, service, formatNamesForTree);
            } else if (Process_Iteration.equals(propertyUri)) {
                hideEnumerationType = true;
                enumerationValuesForProjectAreaUri = queryProcessIterations(metaModelType, service, formatNamesForTree);
            } else {
                throw new UnsupportedOperationException(new StringBuilder("Query for enumeration type ")
                        .append(propertyUri).append(" is not supported").toString());
            }

        }

        Map<String, IMetaModel> dsMetaModels = metaModelType.getMetaModels();
        for (IMetaModel metaModel : dsMetaModels.values()) {
            for (IMetaType metaType : metaModel.getTypes()) {
                // When values were queried, the resource type that holds those values (TeamArea or
                // Iteration) is hidden in every metamodel.
                if (hideEnumerationType) {
                    if (metaType.getURI().equals(typeUri)) {
                        metaType.setHidden(true);
                    }
                }

                IMetaProperty property = metaType.getProperty(propertyUri, service, true);
                // Only LqeMetaProperty instances are updated; any other property kind found on a
                // type is left unchanged.
                if ((property instanceof LqeMetaProperty)) {
                    if (("http://open-services.net/ns/config#component".equals(property.getURI()))
                            && (OSLC_ConfigExtension.isConfigurationType(metaType))) {
                        continue;
                    }

                    Map<String, List<EnumerationValue>> filteredEnumPropertyValuesForProjectAreaUri = null;
                    // The WorkItem type receives no queried values, so its filtered map stays
                    // null. A type with no project areas of its own takes every project area's
                    // values; any other type takes only its own areas.
                    if ((enumerationValuesForProjectAreaUri != null)
                            && (!"http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/WorkItem".equals(metaType.getURI())))
                    {
                        filteredEnumPropertyValuesForProjectAreaUri = new HashMap();

                        Set<String> typeProjectAreaUris = metaType.getProjectAreaUris();
                        for (Map.Entry<String, List<ProjectEnumerationValue>> entry : enumerationValuesForProjectAreaUri
                                .entrySet()) {
                            String projectAreaUri = entry.getKey();
                            List<ProjectEnumerationValue> projectEnumerationValues = entry.getValue();

                            if ((!typeProjectAreaUris.isEmpty())
                                    && (!typeProjectAreaUris.contains(projectAreaUri)))
                            {
                                continue;
                            }
                            List<EnumerationValue> enumerationValues = new ArrayList(projectEnumerationValues
                                    .size());
                            for (ProjectEnumerationValue projectEnumerationValue : projectEnumerationValues) {
                                // Converted once per metamodel, because each conversion registers
                                // the project area name on that metamodel and binds the value to
                                // it.
                                enumerationValues.add(projectEnumerationValue.getEnumerationValue(metaModel));
                            }

                            filteredEnumPropertyValuesForProjectAreaUri.put(projectAreaUri, enumerationValues);
                        }

                        // No matching project areas is treated as nothing to initialize, so the
                        // property's flags are still set below.
                        if (filteredEnumPropertyValuesForProjectAreaUri.isEmpty()) {
                            filteredEnumPropertyValuesForProjectAreaUri = null;
                        }
                    }

                    // The flags are set when no query was run, when nothing matched, or when
                    // initProjectEnumPropertyValues returns true; a false return leaves the
                    // property's kind and flags unchanged.
                    boolean updated = (enumerationValuesForProjectAreaUri == null)
                            || (filteredEnumPropertyValuesForProjectAreaUri == null)
                            || (((LqeMetaProperty) property)
                                    .initProjectEnumPropertyValues(filteredEnumPropertyValuesForProjectAreaUri));

                    if (updated) {
                        // Tree properties get DEREF_TREE_VALUES with the hierarchy and
                        // fully-qualified-name filtering turned on; all others get DEREF_VALUES
                        // with both turned off.
                        IMetaProperty.EnumPropertyKind enumKind = formatNamesForTree
                                ? IMetaProperty.EnumPropertyKind.DEREF_TREE_VALUES
                                : IMetaProperty.EnumPropertyKind.DEREF_VALUES;
                        property.setEnumPropertyKind(enumKind);
                        property.setIsHierarchicalProperty(formatNamesForTree);
                        property.setFilterByFQN(formatNamesForTree);
                        if (conflict[0] != null) {
                            ((LqeMetaProperty) property).setConflict(conflict[0]);
                        }
                    }
                }
            }
        }
    }

    private Map<String, List<ProjectEnumerationValue>> queryProcessTeamAreas(MetamodelType metamodelType,
            BaseRestService service, boolean formatNamesForTree)
    {
        if (logger.isTraceEnabled()) {
            logger.trace("Querying for process team areas...");
        }
        // These entries name the result columns, and each must match the column name that
        // getEnumerationValuesForProjectArea reads from every row.
        Map<String, Object> parameters = new HashMap(5);
        parameters.put("PROJECT_URI_VAR", "projectUri");
        parameters.put("PROJECT_NAME_VAR", "projectName");
        parameters.put("ENUM_VALUE_VAR", "enumValue");
        parameters.put("ENUM_NAME_VAR", "enumName");
        parameters.put("ENUM_PARENT_VAR", "enumParent");

        // Runs the ProcessTeamAreas query across the metamodel type's resource shape models, and
        // not through this class's runQuery.
        List<QueryResultsEntry> queryResultsEntries = metamodelType
                .runQuery(
                        IMetaModel.MetaModelKind.LQE_ResourceShape, "ProcessTeamAreas", parameters, null, service);
        if (logger.isTraceEnabled()) {
            if ((queryResultsEntries == null) || (queryResultsEntries.isEmpty())) {
                logger.trace("No results.");
            } else {
                logger.trace(new StringBuilder("Results (").append(queryResultsEntries.size())
                        .append("):\n")
                        .append(QueryResultsEntry.formatQueryResultsEntries(queryResultsEntries, "")).toString());
            }
        }

        return getEnumerationValuesForProjectArea(metamodelType, queryResultsEntries, formatNamesForTree);
    }

    /**
     * Groups the rows by project area URI, keeping row order within each group. Rows with no
     * project, value URI or name are skipped. Each name is replaced by its tree path when
     * formatNamesForTree is set.
     */
    private Map<String, List<ProjectEnumerationValue>> getEnumerationValuesForProjectArea(MetamodelType metamodelType,
            List<QueryResultsEntry> queryResultsEntries, boolean formatNamesForTree)
    {
        Map<String, List<ProjectEnumerationValue>> enumerationValuesForProjectUri = new HashMap();

        for (QueryResultsEntry queryResultsEntry : queryResultsEntries) {
            String projectAreaUri = queryResultsEntry.get("projectUri");
            String projectAreaName = queryResultsEntry.get("projectName");
            String enumerationUri = queryResultsEntry.get("enumValue");
            String enumerationName = queryResultsEntry.get("enumName");
            String parentUri = queryResultsEntry.get("enumParent");
            // An empty parent is made null so the value counts as a root, both here and in
            // formatEnumTreeName.
            if ((parentUri != null) && (parentUri.isEmpty())) {
                parentUri = null;
            }
            if ((projectAreaUri == null) || (enumerationUri == null) || (enumerationName == null)) {
                continue;
            }

            List<ProjectEnumerationValue> enumerationValues = (List) enumerationValuesForProjectUri
                    .get(projectAreaUri);
            if (enumerationValues == null) {
                enumerationValues = new ArrayList();
                enumerationValuesForProjectUri.put(projectAreaUri, enumerationValues);
            }

            if (formatNamesForTree) {
                enumerationName = formatEnumTreeName(queryResultsEntry, queryResultsEntries);
            }

            enumerationValues.add(new ProjectEnumerationValue(enumerationName, enumerationUri, projectAreaUri,
                    projectAreaName, parentUri));
        }

        return enumerationValuesForProjectUri;
    }

    /**
     * Keeps one queried row apart from any metamodel, so registerEnumerationTypes can turn the
     * same result into an EnumerationValue for each metamodel it processes.
     */
    private static class ProjectEnumerationValue {
        private final String enumerationName;
        private final String enumerationUri;
        private final String projectAreaUri;
        private final String projectAreaName;
        private final String parentEnumerationUri;

        /**
         * Every field except the parent must be non-null and non-empty: null throws
         * NullPointerException and empty throws IllegalArgumentException. A row with an empty name
         * or no project name therefore stops the whole registration.
         */
        private ProjectEnumerationValue(String enumerationName, String enumerationUri, String projectAreaUri,
                String projectAreaName, String parentEnumerationUri)
        {
            if (enumerationName == null) {
                throw new NullPointerException("null enumerationName");
            }
            if (enumerationName.isEmpty()) {
                throw new IllegalArgumentException("empty enumerationName");
            }
            if (enumerationUri == null) {
                throw new NullPointerException("null enumerationUri");
            }
            if (enumerationUri.isEmpty()) {
                throw new IllegalArgumentException("empty enumerationUri");
            }
            if (projectAreaUri == null) {
                throw new NullPointerException("null projectAreaUri");
            }
            if (projectAreaUri.isEmpty()) {
                throw new IllegalArgumentException("empty projectAreaUri");
            }
            if (projectAreaName == null) {
                throw new NullPointerException("null projectAreaName");
            }
            if (projectAreaName.isEmpty()) {
                throw new IllegalArgumentException("empty projectAreaName");
            }

            this.enumerationName = enumerationName;
            this.enumerationUri = enumerationUri;
            this.projectAreaUri = projectAreaUri;
            this.projectAreaName = projectAreaName;
            this.parentEnumerationUri = parentEnumerationUri;
        }

        /**
         * Registers the project area name on the metamodel before creating the value, so every
         * metamodel that receives the value can resolve its project area.
         */
        private EnumerationValue getEnumerationValue(IMetaModel metaModel) {
            metaModel.addProjectArea(this.projectAreaUri, this.projectAreaName);
            return new EnumerationValue(this.enumerationName, this.enumerationUri, null,
                    this.projectAreaUri, metaModel, this.parentEnumerationUri, true);
        }
    }

    /**
     * Returns the first metamodel whose project area map holds the URI, or null if none does. When
     * several match, the iteration order of getMetaModels decides.
     */
    private IMetaModel getMetaModelForProjectAreaUri(MetamodelType metamodelType, String projectAreaUri)
    {
        for (IMetaModel metaModel : metamodelType.getMetaModels().values()) {
            if (metaModel.getProjectAreaNameForUriMap().containsKey(projectAreaUri)) {
                return metaModel;
            }
        }
        return null;
    }

    private Map<String, List<ProjectEnumerationValue>> queryProcessIterations(MetamodelType metamodelType,
            BaseRestService service, boolean formatNamesForTree)
    {
        if (logger.isTraceEnabled()) {
            logger.trace("Querying for process iterations...");
        }
        Map<String, Object> parameters = new HashMap(5);
        parameters.put("PROJECT_URI_VAR", "projectUri");
        parameters.put("PROJECT_NAME_VAR", "projectName");
        parameters.put("ENUM_VALUE_VAR", "enumValue");
        parameters.put("ENUM_NAME_VAR", "enumName");
        parameters.put("ENUM_PARENT_VAR", "enumParent");

        // Same column mapping as the team area query, with the ProcessIterations query.
        List<QueryResultsEntry> queryResultsEntries = metamodelType
                .runQuery(
                        IMetaModel.MetaModelKind.LQE_ResourceShape, "ProcessIterations", parameters, null, service);
        if (logger.isTraceEnabled()) {
            if ((queryResultsEntries == null) || (queryResultsEntries.isEmpty())) {
                logger.trace("No results.");
            } else {
                logger.trace(new StringBuilder("Results (").append(queryResultsEntries.size())
                        .append("):\n")
                        .append(QueryResultsEntry.formatQueryResultsEntries(queryResultsEntries, "")).toString());
            }
        }

        return getEnumerationValuesForProjectArea(metamodelType, queryResultsEntries, formatNamesForTree);
    }

    /**
     * Lists the resources of one type as enumeration values. formatNameForTree is fixed to true,
     * so every label is built as a parent path.
     */
    private List<EnumerationValue> getEnumResources(String resourceTypeUri, List<String> projectIds,
            EndpointBean dataSource, BaseRestService service, IMetaModel metaModel)
    {
        if (metaModel == null) {
            throw new NullPointerException("null metaModel");
        }

        List<EnumerationValue> enumTypeValues = new ArrayList();
        String queryToRun = null;

        // The type URI alone qualifies the cache key, so the project filter is not part of it.
        String cacheNameQualifier = resourceTypeUri;

        if (resourceTypeUri != null) {
            // The current context is saved so the finally block can restore it after the query's
            // context has been installed.
            HttpContext origHttpContext = ThreadContext.get();

            HttpServletRequest servletRequest = ServletThreadContext
                    .getCurrent().getServletRequest();

            boolean formatNameForTree = true;

            try {
                Map<String, Object> parameters = new HashMap(3);
                // Sets MERGED_SHAPES only when the merge marker occurs after the first character;
                // indexOf returns 0 for a match at the start, which does not count.
                if (resourceTypeUri.indexOf("/lqe/merge/gensym/") > 0) {
                    parameters.put("MERGED_SHAPES", Boolean.TRUE.toString());
                }
                parameters.put("PROJECT_URI_VAR", "projectUri");
                parameters.put("TYPE_URI", resourceTypeUri);
                // Asks for one row more than the configured maximum.
                parameters.put(
                        "LIMIT",
                        Integer.valueOf(MetaModelManager.getMaximumNumberOfQueryResults() + 1));
                updateParametersForProjectFiltering(parameters, projectIds);
                parameters.put("ENUM_VALUE_VAR", "enumValue");
                parameters.put("ENUM_NAME_VAR", "enumName");
                parameters.put("ENUM_PARENT_VAR", "enumParent");
                parameters.put("PROJECT_NAME_VAR", "projectName");

                // Functional user accounts get a functional context and other users a context
                // built from their request. A failure here, for example no account on the request,
                // is caught below and logged.
                HttpContext context = HttpUtil.getUserAccountFromRequest(servletRequest).isFunctionalUser() ? HttpContextFactory
                        .createFunctionalHttpContext(servletRequest, dataSource)
                        : HttpContextFactory.createHttpContext(servletRequest, dataSource);
                ThreadContext.set(context);

                List<QueryResultsEntry> results = runQuery(dataSource, "RdfEnumResources", parameters,
                        cacheNameQualifier, service);

                if (results != null) {
                    for (QueryResultsEntry oneResult : results) {
                        String resourceUri = oneResult.get("enumValue");
                        String enumerationLabel = oneResult.get("enumName");
                        String projectAreaUri = oneResult.get("projectUri");
                        String projectAreaName = oneResult.get("projectName");

                        // Rows with an empty label or an empty URI are skipped.
                        if (!enumerationLabel.isEmpty()) {
                            if (!resourceUri.isEmpty()) {
                                if (formatNameForTree) {
                                    enumerationLabel = formatEnumTreeName(oneResult, results);
                                }

                                // A project area is registered on the metamodel only when both its
                                // URI and its name are non-empty.
                                if ((projectAreaUri != null) && (!projectAreaUri.isEmpty())
                                        && (projectAreaName != null) && (!projectAreaName.isEmpty())) {
                                    metaModel.addProjectArea(projectAreaUri, projectAreaName);
                                }

                                // Three cases: no project gives a value with no project; the
                                // ALL_PROJECTS marker is kept as the project name; a real project
                                // area URI gives a value bound to the metamodel.
                                if (projectAreaUri == null)
                                {
                                    enumTypeValues
                                            .add(new EnumerationValue(enumerationLabel, resourceUri, null, null));
                                } else if (projectAreaUri.equals(ALL_PROJECTS))
                                {
                                    enumTypeValues.add(new EnumerationValue(enumerationLabel, resourceUri,
                                            null, ALL_PROJECTS));
                                } else
                                {
                                    enumTypeValues.add(new EnumerationValue(enumerationLabel, resourceUri,
                                            null, projectAreaUri, metaModel, null, true));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Logs the failure and returns the values gathered before it.
                logger.error(new StringBuilder("Could not run '").append(queryToRun)
                        .append("' query for resource type: ").append(resourceTypeUri)
                        .toString(), e);
            } finally {
                ThreadContext.set(origHttpContext);
            }
        }
        return enumTypeValues;
    }

    /**
     * Enumeration property values for a specific resource type and property.
     * Property values can be optionally filtered by project ids. If two values
     * share a name but have different URIs, all names are formatted as tree
     * names.
     * 
     * @param propertyUri
     * @param typeUri
     * @param projectIds - If null, values for all project areas are
     *            returned. Else, filter against the selected project areas.
     * @param enumTypeUriList - if non-null, receives the enumeration type
     *            URIs found given the property URI and type URI
     * @param locale the client locale.
     * @return
     */
    private List<EnumerationValue> getEnumTypeValues(String propertyUri, String typeUri, List<String> projectIds,
            EndpointBean dataSource, BaseRestService service, List<String> enumTypeUriList,
            Locale locale, IMetaModel metaModel)
    {
        List<EnumerationValue> enumTypeValues = new ArrayList();
        boolean projectAreaProperty = Process_ProjectArea.equals(propertyUri);

        // Stays true only while every kept name starts with a digit; if it is still true after the
        // loop, the values are sorted by their leading number.
        boolean numerical = true;
        String queryToRun = null;
        // The qualifier uses the type URI as passed in, before the WorkItem remapping below.
        String cacheNameQualifier = new StringBuilder(String.valueOf(typeUri)).append(propertyUri)
                .toString();
        boolean rtc_workitem_type = false;
        // WorkItem is queried as ChangeRequest, and the RTC_WORKITEM_TYPE parameter tells the
        // query about that substitution.
        if ("http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/WorkItem".equals(typeUri)) {
            typeUri = "http://open-services.net/ns/cm#ChangeRequest";
            rtc_workitem_type = true;
        }
        if (propertyUri != null) {
            HttpContext origHttpContext = ThreadContext.get();

            HttpServletRequest servletRequest = ServletThreadContext
                    .getCurrent().getServletRequest();
            boolean formatNameForTree = isEnumTreeProperty(propertyUri);
            try
            {
                Map<String, Object> parameters = new HashMap(3);
                parameters.put("PROJECT_URI_VAR", "projectUri");
                parameters.put("PROPERTY_URI", propertyUri);
                parameters.put("TYPE_URI", typeUri);
                if (rtc_workitem_type) {
                    parameters.put("RTC_WORKITEM_TYPE", Boolean.TRUE.toString());
                }
                parameters.put(
                        "LIMIT",
                        Integer.valueOf(MetaModelManager.getMaximumNumberOfQueryResults() + 1));
                updateParametersForProjectFiltering(parameters, projectIds);

                parameters.put("ENUM_VALUE_VAR", "enumValue");
                parameters.put("ENUM_NAME_VAR", "enumName");
                parameters.put("ENUM_PARENT_VAR", "enumParent");
                parameters.put("ENUM_TYPE_VAR", "enumTypeUri");
                parameters.put("PROJECT_NAME_VAR", "projectName");

                HttpContext context = HttpUtil.getUserAccountFromRequest(servletRequest).isFunctionalUser() ? HttpContextFactory
                        .createFunctionalHttpContext(servletRequest, dataSource)
                        : HttpContextFactory.createHttpContext(servletRequest, dataSource);
                ThreadContext.set(context);
                List<QueryResultsEntry> results = runQuery(dataSource, "RdfEnumTypeValues", parameters,
                        cacheNameQualifier, service);
                // If the first query returns nothing, RdfEnumValuesForType runs with the same
                // parameters and no cache qualifier.
                if ((results == null) || (results.size() == 0)) {
                    results = runQuery(dataSource, "RdfEnumValuesForType", parameters, null, service);
                }

                if (results != null) {
                    // First pass: if one name maps to two different URIs, tree formatting is
                    // turned on for all values so that the parent paths tell them apart; for
                    // example two "Sprint 1" values under different parents. The first clash ends
                    // the scan.
                    Map<String, String> nameUriMap = new HashMap();
                    for (QueryResultsEntry oneResult : results) {
                        String enumUri = oneResult.get("enumValue");
                        String enumName = oneResult.get("enumName");
                        if ((nameUriMap.keySet().contains(enumName))
                                && (!nameUriMap.get(enumName).equals(enumUri))) {
                            formatNameForTree = true;
                            break;
                        }
                        nameUriMap.put(enumName, enumUri);
                    }

                    for (QueryResultsEntry oneResult : results) {
                        String enumUri = oneResult.get("enumValue");
                        String enumName = oneResult.get("enumName");
                        String enumTypeUri = oneResult.get("enumTypeUri");
                        String projectAreaUri = oneResult.get("projectUri");
                        // For the project area property, the value URI is itself a project, so
                        // values outside projectIds are dropped. Rows with an empty name or URI
                        // are skipped.
                        if (((projectAreaProperty) && (projectIds != null)
                                && (!projectIds.contains(enumUri)))
                                || (enumName.isEmpty()) || (enumUri.isEmpty())) {
                            continue;
                        }
                        // The digit test uses the raw name, before tree formatting adds any parent
                        // path.
                        if ((numerical) && (!Character.isDigit(enumName.codePointAt(0))))
                            numerical = false;
                        if (formatNameForTree) {
                            enumName = formatEnumTreeName(oneResult, results);
                        }
                        if (projectAreaUri == null)
                        {
                            enumTypeValues.add(new EnumerationValue(enumName, enumUri, null, null));
                        } else if (projectAreaUri.equals(ALL_PROJECTS))
                        {
                            enumTypeValues.add(new EnumerationValue(enumName, enumUri, null,
                                    ALL_PROJECTS));
                        } else
                        {
                            enumTypeValues.add(new EnumerationValue(enumName, enumUri, null,
                                    projectAreaUri, metaModel, null, true));
                        }

                        // Collects each distinct, non-empty enumeration type URI when a list is
                        // passed in; getEnumeration passes null, so nothing is collected on that
                        // path.
                        if ((enumTypeUriList != null) && (enumTypeUri.length() > 0)
                                && (!enumTypeUriList.contains(enumTypeUri))) {
                            enumTypeUriList.add(enumTypeUri);
                        }
                    }
                    // Merges values that share a base name and URI across projects.
                    enumTypeValues = removeDuplicateEnumValues(enumTypeValues, servletRequest);
                }
            } catch (Exception e) {
                logger.error(new StringBuilder("Could not run '").append(queryToRun)
                        .append("' query for enum property: ").append(propertyUri)
                        .toString(), e);
            } finally {
                ThreadContext.set(origHttpContext);
            }
        }

        if ((numerical) && (enumTypeValues.size() > 0)) {
            // Orders by the integer value of each label's leading digits, with labels that lack
            // leading digits placed last. For example, "10 - Low" and "2 - High" compare as 10 and
            // 2, so "2 - High" comes first. A digit run beyond int range makes parseInt throw
            // NumberFormatException.
            Collections.sort(enumTypeValues, new Comparator<EnumerationValue>() {
                public int compare(EnumerationValue v1, EnumerationValue v2) {
                    String label1 = v1.getLabel(locale);
                    String label2 = v2.getLabel(locale);
                    int index1 = leadingDigitCount(label1);
                    int index2 = leadingDigitCount(label2);
                    if ((index1 == 0) || (index2 == 0)) {
                        return index1 == index2 ? 0 : index1 == 0 ? 1 : -1;
                    }
                    int v1_int = Integer.parseInt(label1.substring(0, index1));
                    int v2_int = Integer.parseInt(label2.substring(0, index2));
                    return v1_int == v2_int ? 0 : v1_int < v2_int ? -1 : 1;
                }
            });
        }

        return enumTypeValues;
    }

    /**
     * Counts the digits at the start of the label: "42abc" gives 2, and "" or "abc" give 0.
     */
    private static int leadingDigitCount(String label) {
        int index = 0;
        while ((index < label.length()) && (Character.isDigit(label.codePointAt(index)))) {
            index++;
        }
        return index;
    }

    /**
     * Test if a list of enumeration labels contains another label ignoring
     * case.
     * 
     * @param labels existing label list
     * @param label label to test
     * @return true if list contains label
     */
    private static boolean containsIgnoringCase(List<String> labels, String label) {
        for (String existingLabel : labels) {
            if (label.equalsIgnoreCase(existingLabel)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a path such as "Release 1/Sprint 2" by following enumParent links through the same
     * result list, escaping any '/' inside a name as "&#47;". A value without a parent gets a
     * trailing slash, so a root "Release 1" becomes "Release 1/".
     */
    private static String formatEnumTreeName(QueryResultsEntry enumResult, List<QueryResultsEntry> results) {
        String treeName = enumResult.get("enumName");
        String enumParentUri = enumResult.get("enumParent");
        String treeNameLang = enumResult.get("enumName_lang");
        treeName = treeName.replace("/", "&#47;");
        if ((enumParentUri != null) && (!enumParentUri.isEmpty())) {
            Set<String> parentsVisited = new HashSet();
            // parentsVisited stops parent cycles: if A's parent is B and B's parent is A, the walk
            // ends after both have been added once.
            while ((enumParentUri != null) && (!parentsVisited.contains(enumParentUri))) {
                parentsVisited.add(enumParentUri);
                QueryResultsEntry parentEnum = null;
                QueryResultsEntry defaultParentEnum = null;
                // A parent row tagged with the child's language is preferred, and an untagged row
                // is the fallback; if several rows qualify, the last one in the list wins. Each
                // ancestor costs a scan of all results.
                for (QueryResultsEntry oneResult : results) {
                    if (enumParentUri.equals(oneResult.get("enumValue"))) {
                        String parentEnumLang = oneResult.get("enumName_lang");
                        if ((parentEnumLang != null) && (!parentEnumLang.isEmpty())) {
                            if (parentEnumLang.equals(treeNameLang)) {
                                parentEnum = oneResult;
                            }
                        } else {
                            defaultParentEnum = oneResult;
                        }
                    }
                }
                if (parentEnum == null) {
                    parentEnum = defaultParentEnum;
                }
                // A parent missing from the results ends the walk, so the path starts at the last
                // ancestor found and has no trailing slash.
                if (parentEnum == null) {
                    enumParentUri = null;
                } else {
                    String parentName = parentEnum.get("enumName");
                    parentName = parentName.replace("/", "&#47;");
                    treeName = new StringBuilder(String.valueOf(parentName)).append('/').append(treeName)
                            .toString();
                    enumParentUri = parentEnum.get("enumParent");
                }
            }
        } else {
            treeName = new StringBuilder(String.valueOf(treeName)).append('/').toString();
        }
        return treeName;
    }

    /**
     * Merges enumeration values that share a base name and a URI. Values that
     * apply to all projects (i.e., value ALL_PROJECTS) get the cross project
     * name. If a value appears more than once, the kept value is given the
     * cross project name as its project area name.
     * 
     * @param enumValues
     * @param servletRequest
     * @return
     */
    public static List<EnumerationValue> removeDuplicateEnumValues(List<EnumerationValue> enumValues,
            HttpServletRequest servletRequest) {
        // servletRequest may be null, in which case labels are read with a null locale. The result
        // comes from a HashMap, so input order is not kept.
        Locale locale = servletRequest != null ? servletRequest.getLocale() : null;
        Map<String, EnumerationValue> fixedEnumValues = new HashMap();
        String crossProjectName = SGSMessages.getClientString(
                "WebUI_CrossProjectFilterName", servletRequest);

        for (EnumerationValue enumValue : enumValues) {
            String enumUri = enumValue.getValue();
            String enumName = enumValue.getLabel(locale);
            String projectName = enumValue.getProjectAreaName();
            String baseEnumName = enumName;
            // A delimiter at position 0 is not treated as one, so the whole label stays the base
            // name.
            int projectDelimiter = enumName.indexOf(ServletConstants.PROJECT_AREA_DELIMITER);
            if (projectDelimiter > 0) {
                baseEnumName = enumName.substring(0, projectDelimiter);
            }
            // Cross-project values take the localized cross-project name, and any project suffix
            // in their label is rewritten to it.
            if (ALL_PROJECTS.equals(projectName)) {
                projectName = crossProjectName;
                if (projectDelimiter > 0)
                    enumName = new StringBuilder(String.valueOf(baseEnumName))
                            .append(ServletConstants.PROJECT_AREA_DELIMITER)
                            .append(crossProjectName).toString();
            }
            String fixedEnumKey = new StringBuilder(String.valueOf(baseEnumName)).append(enumUri)
                    .toString();
            EnumerationValue existingValue = fixedEnumValues.get(fixedEnumKey);
            if (existingValue == null) {
                // The first value for a key is copied into a new four-argument EnumerationValue
                // that holds only label, value and project name.
                fixedEnumValues.put(fixedEnumKey, new EnumerationValue(enumName, enumUri, null,
                        projectName));
            } else if (!crossProjectName.equals(existingValue.getProjectAreaName())) {
                String existingName = existingValue.getLabel(locale);

                existingValue.setProjectAreaName(crossProjectName);

                projectDelimiter = existingName.indexOf(ServletConstants.PROJECT_AREA_DELIMITER);
                if (projectDelimiter > 0) {
                    existingName = new StringBuilder(String.valueOf(existingName.substring(0,
                            projectDelimiter))).append(ServletConstants.PROJECT_AREA_DELIMITER)
                            .append(crossProjectName).toString();
                    // The label is stored under the locale's string form as its language key, or
                    // under null when there is no locale.
                    existingValue.setLabel(existingName, locale != null ? locale.toString() : null);
                }
            }
        }
        return new ArrayList(fixedEnumValues.values());
    }

    /**
     * Retrieve the string values of a property for a type on a specific
     * endpoint.
     * 
     * @param propertyUri the property enumeration values are being requested
     *            for.
     * @param typeUri the type URI that the property depends on
     * @param projectIds - If null, values for all project areas are
     *            returned. Else, filter against the selected project areas.
     * @return list of enumeration values. The list is empty if there are no
     *         enumeration values.
     */
    private List<EnumerationValue> getEnumStringValuesForType(String propertyUri, String typeUri,
            List<String> projectIds, EndpointBean dataSource, BaseRestService service)
    {
        // The qualifier uses the type URI as passed in, before the WorkItem remapping below.
        String cacheNameQualifier = new StringBuilder(String.valueOf(typeUri)).append(propertyUri)
                .toString();

        boolean rtc_workitem_type = false;
        if ("http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/WorkItem".equals(typeUri)) {
            typeUri = "http://open-services.net/ns/cm#ChangeRequest";
            rtc_workitem_type = true;
        }

        HttpServletRequest servletRequest = ServletThreadContext
                .getCurrent()
                .getServletRequest();
        HttpContext origHttpContext = ThreadContext.get();
        List<EnumerationValue> result = new ArrayList();
        try
        {
            Map<String, Object> parameters = new HashMap(3);
            // The merge marker is checked on the remapped type URI.
            if (typeUri.indexOf("/lqe/merge/gensym/") > 0) {
                parameters.put("MERGED_SHAPES", Boolean.TRUE.toString());
            }
            parameters.put("PROJECT_URI_VAR", "projectUri");
            parameters.put("PROPERTY_URI", propertyUri);
            parameters.put("TYPE_URI", typeUri);
            if (rtc_workitem_type)
                parameters.put("RTC_WORKITEM_TYPE", Boolean.TRUE.toString());
            parameters.put("LIMIT",
                    Integer.valueOf(MetaModelManager.getMaximumNumberOfQueryResults() + 1));
            updateParametersForProjectFiltering(parameters, projectIds);
            // Only the name column is read, and each literal becomes both label and value of its
            // EnumerationValue.
            parameters.put("ENUM_NAME_VAR", "enumName");

            HttpContext context = HttpUtil.getUserAccountFromRequest(servletRequest).isFunctionalUser() ? HttpContextFactory
                    .createFunctionalHttpContext(servletRequest, dataSource)
                    : HttpContextFactory.createHttpContext(servletRequest, dataSource);
            ThreadContext.set(context);
            List<QueryResultsEntry> results = runQuery(dataSource, "RdfEnumStringValues", parameters,
                    cacheNameQualifier, service);
            if (results != null) {
                for (QueryResultsEntry oneResult : results) {
                    String enumName = oneResult.get("enumName");
                    result.add(new EnumerationValue(enumName, enumName, null, null));
                }
            }
        } catch (Exception e) {
            // Failures are printed and the values gathered so far are returned; the finally block
            // still restores the thread's context.
            e.printStackTrace();
        } finally {
            ThreadContext.set(origHttpContext);
        }
        return result;
    }

    /**
     * Retrieve a list of users that match the searchString.
     * 
     * @param dataSource
     * @param searchString
     * @return reference to list of users.
     * @throws ModelHandleException
     */
    public List<IUser> getUsers(EndpointBean dataSource, String searchString, boolean showArchived,
            BaseRestService service) throws ModelHandleException
    {
        // Searches users with a functional context built from the servlet context, not from the
        // calling user's request.
        HttpContext origHttpContext = ThreadContext.get();
        List<IUser> result = new ArrayList();
        Set<String> ids = new HashSet();
        try
        {
            Map<String, Object> parameters = new HashMap(2);
            parameters.put("URI_VAR", "userUri");
            parameters.put("NAME_VAR", "name");
            parameters.put("MBOX_VAR", "mbox");
            parameters.put("NICK_VAR", "nick");
            parameters.put("ARCHIVED_VAR", "archived");

            addSearchStringQueryParameter(searchString, parameters);

            parameters.put("showArchived", Boolean.valueOf(showArchived));

            HttpContext context = HttpContextFactory
                    .createFunctionalHttpContext(AppConfiguration.getInstance()
                            .getServletContext(), dataSource);
            ThreadContext.set(context);
            // The qualifier joins search string and flag, so "ann" with showArchived true gives
            // "anntrue", and a null search gives "nulltrue".
            List<QueryResultsEntry> results = runQuery(dataSource, "LQEUsers", parameters, new StringBuilder(
                    String.valueOf(searchString))
                    .append(showArchived)
                    .toString(), service);
            if (results != null) {
                int numberOfUsers = 0;
                for (QueryResultsEntry oneResult : results) {
                    String userUri = oneResult.get("userUri");
                    String userName = oneResult.get("name");
                    String userMbox = oneResult.get("mbox");
                    String userNick = oneResult.get("nick");
                    String archived = oneResult.get("archived");
                    String id;
                    // The user id is the mailbox when present, otherwise the user URI; the display
                    // id prefers the nick. Rows are deduplicated by the user id.
                    if ((userMbox != null) && (!userMbox.isEmpty())) {
                        id = userMbox;
                    } else {
                        id = userUri;
                    }

                    String userId = userNick == null ? id : userNick;
                    if ((id != null) && (!ids.contains(id))) {
                        // The check happens before the count goes up, so with a maximum of 100,
                        // 101 users are added and the 102nd distinct user makes the method return.
                        if (numberOfUsers++ > MetaModelManager.getMaximumNumberOfQueryResults()) {
                            return result;
                        }

                        ids.add(id);
                        // Boolean.parseBoolean gives true only for "true" in any case; a null or
                        // any other value means not archived.
                        User user = new User(id, userId, userName, userMbox, Boolean.parseBoolean(archived));
                        result.add(user);
                    }
                }
            }
        } finally {
            ThreadContext.set(origHttpContext);
        }
        return result;
    }

    /**
     * Resolve a list of users from their email id.
     * 
     * @param dataSource
     * @param userMboxes list of email addresses
     * @return reference to list of users.
     * @throws ModelHandleException
     */
    public List<IUser> resolveUsers(EndpointBean dataSource, String[] userMboxes, BaseRestService service)
            throws ModelHandleException
    {
        // A null or empty array returns the shared immutable empty list without running any query.
        if ((userMboxes == null) || (userMboxes.length < 1)) {
            return Collections.EMPTY_LIST;
        }

        HttpContext origHttpContext = ThreadContext.get();
        // The functional context is installed before the try, and the finally block restores the
        // earlier one after every mailbox has been queried.
        HttpContext context = HttpContextFactory
                .createFunctionalHttpContext(AppConfiguration.getInstance()
                        .getServletContext(), dataSource);
        ThreadContext.set(context);
        List<IUser> result = new ArrayList();
        try
        {
            for (String mbox : userMboxes) {
                Map<String, Object> parameters = new HashMap(2);
                parameters.put("URI_VAR", "userUri");
                parameters.put("NAME_VAR", "name");
                parameters.put("NICK_VAR", "nick");
                parameters.put("ARCHIVED_VAR", "archived");

                parameters.put("MBOX", mbox);

                // One query runs per mailbox, cached under that mailbox.
                List<QueryResultsEntry> results = runQuery(dataSource, "ResolveLQEUsers", parameters, mbox,
                        service);
                if (results != null) {
                    int numberOfusers = 0;
                    for (QueryResultsEntry oneResult : results) {
                        // Each mailbox yields at most one more user than the maximum, by the same
                        // post-increment count as in getUsers.
                        if (numberOfusers++ > MetaModelManager.getMaximumNumberOfQueryResults()) {
                            break;
                        }
                        String userUri = oneResult.get("userUri");
                        String userName = oneResult.get("name");
                        String userNick = oneResult.get("nick");
                        String archived = oneResult.get("archived");
                        // Every user found for a non-empty mailbox gets that mailbox as its id,
                        // and users are not deduplicated across mailboxes.
                        String id = mbox != null && !mbox.isEmpty() ? mbox : userUri;
                        String userId = userNick == null ? id : userNick;

                        User user = new User(id, userId, userName, mbox, Boolean.parseBoolean(archived));
                        result.add(user);
                    }
                }

            }

        } finally {
            ThreadContext.set(origHttpContext);
        }
        return result;
    }

    public int countUsers(String endpointRSResourceURL, BaseRestService service) throws ModelHandleException
    {
        ServletContext servletContext = AppConfiguration.getInstance()
                .getServletContext();
        // The endpoint is looked up in the resource store kept in the servlet context under
        // "model2", by the index derived from the URL.
        ITDBResourceStore resourceStore = (ITDBResourceStore) servletContext
                .getAttribute("model2");
        EndpointBean dataSource = resourceStore.getEndpoint(Utils
                .urlToIndex(endpointRSResourceURL));
        HttpContext origHttpContext = ThreadContext.get();
        try {
            Map<String, Object> parameters = new HashMap(2);
            parameters.put("URI_VAR", "userUri");
            parameters.put("LIMIT",
                    Integer.valueOf(MetaModelManager.getMaximumNumberOfQueryResults() + 1));

            HttpContext context = HttpContextFactory
                    .createFunctionalHttpContext(AppConfiguration.getInstance()
                            .getServletContext(), dataSource);
            ThreadContext.set(context);
            // Returns the number of rows returned. LIMIT asks for one row more than the maximum,
            // so the count is bounded only by how the query applies that limit.
            List<QueryResultsEntry> results = runQuery(dataSource, "LQEUserCount", parameters,
                    "userCount", service);
            return results.size();
        } finally {
            ThreadContext.set(origHttpContext);
        }
    }

    /**
     * Name and URI pair gathered in the first query of getUserProjects, before the Project objects
     * exist.
     */
    private static class ComponentInfo {
        String componentName;
        String componentUri;

        public ComponentInfo(String name, String uri) {
            this.componentName = name;
            this.componentUri = uri;
        }
    }

    /**
     * Retrieve the projects of the given user on the endpoint, together with
     * their components.
     */
    public List<IProject> getUserProjects(EndpointBean dataSource, UserAccountBean user,
            BaseRestService service) throws ModelHandleException
    {
        // Runs two queries in order: components grouped by project URI first, then projects. The
        // component map must be complete before projects are built, because components are
        // attached only when a project is first created.
        HttpContext origHttpContext = ThreadContext.get();

        // The servlet request comes from the service's HTTP request parameters; functional users
        // instead get a context built from the servlet context.
        HttpServletRequest servletRequest = (HttpServletRequest) service
                .getHttpRequest().getParams().getParameter("com.ibm.team.jfs.servlet.request");

        ServletContext servletContext = AppConfiguration.getInstance()
                .getServletContext();

        Map<String, Project> projectAreaForUri = new HashMap();
        try
        {
            Map<String, Object> parameters = new HashMap();
            parameters.put("PROJECT_NAME_VAR", "projectName");
            parameters.put("PROJECT_URI_VAR", "projectUri");
            parameters.put("PROJECT_TYPE_VAR", "projectType");
            parameters.put("CONFIG_SUPPORT_VAR", "configSupport");
            parameters.put("COMPONENT_URI_VAR", "componentUri");
            parameters.put("COMPONENT_NAME_VAR", "componentName");

            HttpContext context = user.isFunctionalUser() ? HttpContextFactory
                    .createFunctionalHttpContext(servletContext, dataSource)
                    : HttpContextFactory.createHttpContext(servletRequest, dataSource);
            ThreadContext.set(context);
            Map<String, List<ComponentInfo>> projectComponents = new HashMap();
            // Both queries share one parameter map and use the user URL as the cache qualifier.
            List<QueryResultsEntry> results = runQuery(dataSource, "LQEProjectComponents", parameters,
                    user.getUserURL(), service);
            if (results != null) {
                for (QueryResultsEntry oneResult : results) {
                    String projectUri = oneResult.get("projectUri");
                    String componentUri = oneResult.get("componentUri");
                    String componentName = oneResult.get("componentName");
                    // Rows without a project or component URI are skipped; a null component name
                    // is kept.
                    if ((projectUri != null)
                            && (componentUri != null)) {
                        List<ComponentInfo> components = (List) projectComponents.get(projectUri);
                        if (components == null) {
                            components = new ArrayList();
                            projectComponents.put(projectUri, components);
                        }

                        components.add(new ComponentInfo(componentName, componentUri));
                    }
                }
            }

            results = runQuery(dataSource, "LQEUserProjects", parameters, user.getUserURL(), service);
            if (results != null) {
                for (QueryResultsEntry oneResult : results) {
                    String projectName = oneResult.get("projectName");
                    String projectUri = oneResult.get("projectUri");
                    String projectType = oneResult.get("projectType");
                    // A missing project type becomes UNKNOWN before it is converted to a type
                    // name.
                    if (projectType == null) {
                        projectType = QueryBuilderConstants.PROJECT_TYPE_UNKNOWN;
                    }

                    String configSupportString = oneResult.get("configSupport");
                    // "yes" maps to Config, "no" to NonConfig and "hide" to Hide, ignoring case;
                    // anything else, null included, maps to Compatible.
                    IProject.ConfigSupport configSupport = IProject.ConfigSupport.Compatible;
                    if ("yes".equalsIgnoreCase(configSupportString)) {
                        configSupport = IProject.ConfigSupport.Config;
                    } else if ("no".equalsIgnoreCase(configSupportString)) {
                        configSupport = IProject.ConfigSupport.NonConfig;
                    } else if ("hide".equalsIgnoreCase(configSupportString)) {
                        configSupport = IProject.ConfigSupport.Hide;
                    }
                    projectType = Project
                            .convertClassNameOrDomainNameToTypeName(projectType);

                    // When hideDMTypes is set, AM-typed rows are dropped by nulling their project
                    // URI.
                    if ((QueryBuilderConstants.PROJECT_TYPE_AM.equals(projectType))
                            && (AbstractLQEExtension.hideDMTypes())) {
                        projectUri = null;
                    }

                    if ((projectUri != null) && (projectName != null)) {
                        Project project = projectAreaForUri.get(projectUri);
                        // A project returned in several rows, one per type, merges its types. For
                        // config support, Hide wins when it arrives later and other differences
                        // collapse to Compatible. Config then NonConfig gives Compatible;
                        // Compatible then Config stays Compatible; Config then Hide gives Hide;
                        // Hide then Config gives Compatible.
                        if (project != null) {
                            project.addProjectType(projectType);
                            IProject.ConfigSupport oldConfigSupport = project
                                    .getConfigSupport();
                            if (oldConfigSupport == null) {
                                project.setConfigSupport(configSupport);
                            } else if (!oldConfigSupport.equals(configSupport))
                            {
                                if (configSupport.equals(IProject.ConfigSupport.Hide))
                                {
                                    project.setConfigSupport(IProject.ConfigSupport.Hide);
                                } else if (!oldConfigSupport
                                        .equals(IProject.ConfigSupport.Compatible))
                                {
                                    project.setConfigSupport(IProject.ConfigSupport.Compatible);
                                }
                            }
                        } else {
                            project = new Project(projectUri, projectName, projectType,
                                    configSupport);
                            projectAreaForUri.put(projectUri, project);
                            List<ComponentInfo> components = (List) projectComponents.get(projectUri);
                            if (components != null) {
                                for (ComponentInfo compInfo : components) {
                                    project.addComponent(compInfo.componentName, compInfo.componentUri);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            ThreadContext.set(origHttpContext);
        }
        // Built from a HashMap, so project order is not defined.
        return new ArrayList(projectAreaForUri.values());
    }

    /**
     * Retrieve the list of access contexts the specified user has access to.
     * This may go out to read the groups that the user belongs to.
     */
    public List<IAccessContext> getUserAccessContexts(EndpointBean endpoint, UserAccountBean user,
            BaseRestService service)
    {
        // Endpoints whose version is below 6.0.3 use one access context per user project. An
        // unknown version, or any later one, uses the user resource group service.
        String version = MetaModelManager.getInstance().getLQEEndpointVersion(endpoint.getEndpointURL());
        if (version != null) {
            if (LQEVersionChecker.isVersionInRange(version, "[*, 6.0.3)")) {
                return getPre603UserAccessContexts(endpoint, user, service);
            }
        }

        return getPost603UserAccessContexts(endpoint, user, service);
    }

    private List<IAccessContext> getPre603UserAccessContexts(EndpointBean endpoint, UserAccountBean user,
            BaseRestService service)
    {
        // Any failure while reading projects makes this method return null, not an empty list.
        List<IProject> projects;
        try {
            projects = getUserProjects(endpoint, user, service);
        } catch (Exception e) {
            projects = null;
        }

        if (projects == null) {
            return null;
        }

        List<IAccessContext> accessContexts = new ArrayList(projects.size());
        for (IProject p : projects) {
            accessContexts.add(new AccessContext(p.getId(), "LQE"));
        }

        return accessContexts;
    }

    private List<IAccessContext> getPost603UserAccessContexts(EndpointBean endpoint, UserAccountBean user,
            BaseRestService service)
    {
        // Asks the user resource group service which groups the user is a member of. The user id
        // is the last path segment of the user URL, so ".../users/u123" gives "u123".
        String userResourceGroupServiceURL = EndpointUtil
                .getUserResourceGroupServiceURL(endpoint.getEndpointURL());

        HttpServletRequest servletRequest = (HttpServletRequest) service
                .getHttpRequest().getParams().getParameter("com.ibm.team.jfs.servlet.request");

        HttpContext context = HttpContextFactory.createHttpContext(servletRequest, endpoint);
        HttpClient httpClient = (HttpClient) service.getHttpRequest().getParams()
                .getParameter("httpClient");
        HttpRequest request = service.getHttpRequest();
        HttpResponse response = service.getHttpResponse();

        String userId = null;
        if (user.getUserURL() != null) {
            userId = user.getUserURL().substring(user.getUserURL().lastIndexOf('/') + 1);
        }

        String requestURL = new StringBuilder(String.valueOf(userResourceGroupServiceURL))
                .append("/users/").append(userId).append("/member-of").toString();
        HttpGet get = new HttpGet(requestURL);

        // Only Cookie headers are copied from the incoming request, each passed through the CRLF
        // validation first; a header the validation rejects (null) is not sent.
        Header[] headers = request.getAllHeaders();
        for (Header h : headers) {
            if ("Cookie".equals(h.getName())) {
                Header validatedHeader = HttpUtil.validateHTTPHeaderForCRLFInjection(h);
                if (validatedHeader != null) {
                    get.setHeader(validatedHeader.getName(), validatedHeader.getValue());
                }
            }
        }

        HttpResponse getResponse = null;

        List<IAccessContext> accessContexts = new ArrayList();
        try {
            try {
                // An invalid or expired OAuth token logs a warning, asks the service to
                // reauthorize, and returns null, which callers can tell apart from an empty list.
                getResponse = httpClient.execute(get, context);
            } catch (OAuthInvalidOrExpiredTokenException oe) {
                logger.warn(SGSMessages
                        .getString(SGSMessages.DataService_reservice_needed), oe);

                service.reauthorize(request, response);

                return null;
            }

            // A 404 falls back to the project-based contexts. Any other non-200 status, or a
            // missing entity, logs a warning and returns an empty list.
            if ((getResponse == null)
                    || (getResponse.getStatusLine().getStatusCode() != 200) || (getResponse.getEntity() == null)) {
                if ((getResponse == null)
                        || (getResponse.getStatusLine().getStatusCode() != 404)) {
                    logger.warn(ErrorMsgWithCode.getExceptionMsg(
                            "LQE_UserResourceGroupService_Cannot_Get_UserMemberOf",
                            new String[] { requestURL }));
                } else {
                    accessContexts.addAll(getPre603UserAccessContexts(endpoint, user, service));
                }
            }
            else {
                // The body is read as UTF-8, with the lines joined and no separators kept.
                BufferedReader reader = new BufferedReader(new InputStreamReader(getResponse
                        .getEntity()
                        .getContent(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                JSONArray accessContextsRoot = null;
                // Accepts either a top-level array or an object whose first property holds the
                // array, such as {"items":[...]}. The first key is taken in the parsed object's
                // iteration order. Each element's "id" becomes an access context.
                if (sb.charAt(0) == '[') {
                    accessContextsRoot = JSONArray.parse(new StringReader(sb.toString()));
                } else if (sb.charAt(0) == '{') {
                    JSONObject jsonData = JSONObject.parse(new StringReader(sb.toString()));
                    if (jsonData != null) {
                        Object firstProp = jsonData.keySet().iterator().next();
                        if ((jsonData.get(firstProp) instanceof List)) {
                            accessContextsRoot = (JSONArray) jsonData.get(firstProp);
                        }

                    }

                }

                if (accessContextsRoot != null) {
                    for (int i = 0; i < accessContextsRoot.size(); i++) {
                        JSONObject accessContextObject = (JSONObject) accessContextsRoot.get(i);
                        if (accessContextObject != null) {
                            String accessContextValue = (String) accessContextObject.get("id");
                            if (accessContextValue != null) {
                                accessContexts
                                        .add(new AccessContext(accessContextValue, "LQE"));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn(ErrorMsgWithCode.getExceptionMsg(
                    "LQE_UserResourceGroupService_Cannot_Get_UserMemberOf",
                    new String[] { requestURL }), e);
        } finally {
            // Releases the response whether parsing succeeded, failed or returned early.
            HttpClientUtils.closeQuietly(getResponse);
        }

        return accessContexts;
    }

    /**
     * Builds a comma-separated list of quoted, escaped project URIs with duplicates removed: a, b,
     * a gives "a", "b" each in quotes. Nothing is added when the list is null or empty.
     */
    private void updateParametersForProjectFiltering(Map<String, Object> parameters, List<String> projectUris)
    {
        if ((projectUris != null) && (projectUris.size() > 0)) {
            StringBuilder projectUriList = new StringBuilder();
            for (String projectUri : projectUris) {
                // escape the URI so it cannot leave the quoted query literal
                String escapedProjectUri = String.valueOf(projectUri).replace("\\", "\\\\").replace("\"", "\\\"");
                String projectUriEntry = new StringBuilder(String.valueOf('"')).append(escapedProjectUri)
                        .append('"').toString();
                // The search includes the quotes, so a URI that is a prefix of another is not
                // mistaken for a duplicate.
                if (projectUriList.indexOf(projectUriEntry) < 0) {
                    if (projectUriList.length() > 0) projectUriList.append(", ");
                    projectUriList.append(projectUriEntry);
                }
            }
            parameters.put("PROJECT_URI_LIST", projectUriList.toString());
        }
    }

    /**
     * Run a query and return the query results in a list.
     * 
     * @param dataSource
     * @param queryName
     * @param parameters
     * @param cacheNameQualifier a string used to qualify the cache key.
     * @return null or a list of QueryResultsEntry instances.
     * @throws ModelHandleException
     */
    private List<QueryResultsEntry> runQuery(EndpointBean dataSource, String queryName,
            Map<String, Object> parameters, String cacheNameQualifier, BaseRestService service)
            throws ModelHandleException
    {
        List<QueryResultsEntry> resultsList = null;
        // Picks the endpoint-specific query file and the query store fills its template with the
        // parameters. A null query string returns null without running anything.
        String dsQueryName = MetamodelType.getQueryFileName(queryName, dataSource);
        String cacheKey = computeQueryCacheKey(dsQueryName, dataSource, cacheNameQualifier);

        MetamodelQueryStore queryStore = MetaModelManager.getQueryStore();
        String queryString = queryStore.getQueryString(dsQueryName, parameters);
        IQueryResults queryResults = null;

        if ((queryString != null) && (dataSource != null)) {
            try {
                // A cache key is passed, but caching is set to NoCaching on every query run
                // through this method.
                QueryRunner queryRunner = new QueryRunner(service, queryString, dataSource,
                        QueryRunner.CachingType.NoCaching, cacheKey);
                queryResults = queryRunner.runQuery();
            } catch (OauthHandleException oe) {
                queryResults = null;
            }
            if (queryResults != null) {
                String queryError = queryResults.getQueryResponseError();
                if (queryError != null) {
                    // A query error reported in the response becomes a ModelHandleException
                    // carrying the error text as a preformatted message.
                    throw new ModelHandleException("Preformatted_Message",
                            new String[] { queryError });
                }

                resultsList = queryResults.convertResultsToList();
            }
        }
        return resultsList;
    }

    /**
     * Joins the query name, "_endpoint_", the endpoint index and the qualifier. In the qualifier,
     * spaces, double and single quotes, '/', '@', '#' and '$' become "_", so "my proj/x" becomes
     * "my_proj_x".
     */
    private String computeQueryCacheKey(String queryName, EndpointBean dataSource, String extraData) {
        StringBuilder cacheKey = new StringBuilder(queryName);
        cacheKey.append("_endpoint_").append(dataSource.getIndex());

        if (extraData != null) {
            cacheKey.append(extraData.replaceAll("[ \"'/\\@#$]", "_"));
        }
        return cacheKey.toString();
    }

    /**
     * Runs with whatever HttpContext the thread already holds. A null project area means no
     * project filter, and the cache qualifier then starts with "null".
     */
    public List<IComponent> getComponents(EndpointBean dataSource, String projectAreaUri, String searchString,
            int limit, BaseRestService service) throws ModelHandleException
    {
        List<IComponent> components = new ArrayList();

        Map<String, Object> parameters = new HashMap(2);
        if (projectAreaUri != null) {
            parameters.put("projectAreaUri", projectAreaUri);
        }

        addSearchStringQueryParameter(searchString, parameters);

        parameters.put("limit", Integer.toString(limit));
        parameters.put("COMPONENT_URI_VAR", "componentUri");
        parameters.put("COMPONENT_NAME_VAR", "componentName");
        parameters.put("PROJECT_AREA_URI_VAR", "projectAreaUri");
        parameters.put("PROJECT_AREA_NAME_VAR", "projectAreaName");
        parameters.put("PUBLISHER_IDENTIFIERS_VAR", "publisherIdentifiers");

        String cacheNameQualifier = new StringBuilder(String.valueOf(projectAreaUri)).append('-')
                .append(searchString).append('-').append(limit).toString();

        List<QueryResultsEntry> results = runQuery(dataSource, "LQEComponents", parameters,
                cacheNameQualifier, service);
        if (results != null) {
            for (QueryResultsEntry oneResult : results) {
                String componentUri = oneResult.get("componentUri");
                String componentName = oneResult.get("componentName");
                String componentProjectAreaUri = oneResult.get("projectAreaUri");
                String componentProjectAreaName = oneResult.get("projectAreaName");
                String publisherIdentifiersString = oneResult.get("publisherIdentifiers");

                if ((componentUri != null)
                        && (componentName != null)) {
                    // Publisher identifiers arrive as one newline-separated string; the component
                    // counts as global when the gc application identifier is among them.
                    boolean isGlobal = false;
                    if (publisherIdentifiersString != null) {
                        Set<String> publisherIdentifiers = new HashSet(Arrays.asList(publisherIdentifiersString
                                .split("\n")));
                        if (publisherIdentifiers.contains("http://jazz.net/application/gc")) {
                            isGlobal = true;
                        }
                    }
                    components.add(new LqeComponent(componentUri, componentName,
                            componentProjectAreaUri, componentProjectAreaName, isGlobal));
                }
            }
        }

        return components;
    }

    /**
     * Null, empty or a bare "*" (after trimming) adds no searchString parameter. Otherwise
     * metacharacters are escaped, double quotes escaped, and "*" turned into ".*". Trace: "a.b*"
     * becomes "a\\.b*" and then "a\\.b.*".
     */
    private void addSearchStringQueryParameter(String searchString, Map<String, Object> parameters) {
        if ((searchString != null)
                && (!searchString.isEmpty())
                && (!searchString.trim().equals("*"))) {
            for (int i = 0; i < metaCharacters.length; i++) {
                if (searchString.contains(metaCharacters[i])) {
                    searchString = searchString.replace(
                            metaCharacters[i],
                            new StringBuilder("\\\\").append("\\".equals(metaCharacters[i]) ? "\\\\" : metaCharacters[i])
                                    .toString());
                }
            }

            // Done after the metacharacter loop so the backslash added here is not escaped again.
            if (searchString.contains("\"")) {
                searchString = searchString.replace("\"", "\\\"");
            }

            // Done last so the dot inserted here is not escaped like a literal dot.
            if (searchString.contains("*")) {
                searchString = searchString.replace("*", ".*");
            }

            parameters.put("searchString", searchString);
        }
    }

    public List<IConfiguration> getConfigurations(EndpointBean dataSource, String projectAreaUri, String componentUri,
            String searchString, int limit, BaseRestService service) throws ModelHandleException
    {
        List<IConfiguration> configurations = new ArrayList();

        Map<String, Object> parameters = new HashMap(2);
        // A component filter takes precedence; the project area is used only when no component is
        // given.
        if (componentUri != null) {
            parameters.put("componentUri", componentUri);
        } else if (projectAreaUri != null) {
            parameters.put("projectAreaUri", projectAreaUri);
        }
        addSearchStringQueryParameter(searchString, parameters);

        parameters.put("limit", Integer.toString(limit));
        parameters.put("CONFIGURATION_URI_VAR", "configurationUri");
        parameters.put("CONFIGURATION_NAME_VAR", "configurationName");
        parameters.put("RDF_TYPES_VAR", "rdfTypes");
        parameters.put("ACCEPTS_VAR", "accepts");
        parameters.put("ACCEPTED_BY_VAR", "acceptedBy");
        parameters.put("PROJECT_AREA_URI_VAR", "projectAreaUri");
        parameters.put("PROJECT_AREA_NAME_VAR", "projectAreaName");

        String cacheNameQualifier = new StringBuilder(String.valueOf(projectAreaUri)).append('-')
                .append(componentUri).append('-').append(searchString).append('-').append(limit)
                .toString();

        List<QueryResultsEntry> results = runQuery(dataSource, "LQEConfigurations", parameters,
                cacheNameQualifier, service);
        if (results != null) {
            for (QueryResultsEntry oneResult : results) {
                String configurationUri = oneResult.get("configurationUri");
                String configurationName = oneResult.get("configurationName");

                String configurationProjectAreaUri = oneResult.get("projectAreaUri");
                String configurationProjectAreaName = oneResult.get("projectAreaName");

                String rdfTypesString = oneResult.get("rdfTypes");
                // Types, accepts and accepted-by arrive as newline-separated strings and become
                // sets; a null column gives an empty set.
                Set<String> rdfTypes = rdfTypesString == null ? Collections.emptySet() : new HashSet(
                        Arrays.asList(rdfTypesString.split("\n")));

                String acceptsString = oneResult.get("accepts");
                Set<String> accepts = acceptsString == null ? Collections.emptySet() : new HashSet(
                        Arrays.asList(acceptsString.split("\n")));

                String acceptedByString = oneResult.get("acceptedBy");
                Set<String> acceptedBy = acceptedByString == null ? Collections.emptySet() : new HashSet(
                        Arrays.asList(acceptedByString.split("\n")));

                // The type is worked out for every row, including rows dropped below for lacking a
                // URI or name.
                ConfigurationType configurationType = determineConfigurationType(rdfTypes, accepts,
                        acceptedBy);
                if ((configurationUri != null) && (configurationName != null)) {
                    configurations.add(new LqeConfiguration(configurationUri,
                            configurationName, configurationType, configurationProjectAreaUri,
                            configurationProjectAreaName));
                }
            }

        }

        return configurations;
    }

    /**
     * Checked in priority order: shared, staging and personal stream types first; then a Baseline
     * that both accepts and is accepted by Configuration counts as a global baseline; then local
     * stream, change set and baseline. A Baseline missing either accepts entry is LOCAL_BASELINE,
     * and anything unmatched is UNKNOWN.
     */
    private ConfigurationType determineConfigurationType(Set<String> rdfTypes, Set<String> accepts,
            Set<String> acceptedBy)
    {
        if (rdfTypes.contains("http://jazz.net/ns/config_ext#SharedStream")) {
            return ConfigurationType.GLOBAL_STREAM;
        }
        if (rdfTypes.contains("http://jazz.net/ns/config_ext#BaselineStagingStream")) {
            return ConfigurationType.GLOBAL_BASELINE_STAGING_STREAM;
        }
        if (rdfTypes.contains("http://jazz.net/ns/config_ext#PersonalStream")) {
            return ConfigurationType.GLOBAL_PERSONAL_STREAM;
        }
        if (accepts.contains("http://open-services.net/ns/config#Configuration")) {
            if (acceptedBy.contains("http://open-services.net/ns/config#Configuration")) {
                if (rdfTypes.contains("http://open-services.net/ns/config#Baseline")) {
                    return ConfigurationType.GLOBAL_BASELINE;
                }
            }
        }
        if (rdfTypes.contains("http://open-services.net/ns/config#Stream")) {
            return ConfigurationType.LOCAL_STREAM;
        }
        if (rdfTypes.contains("http://open-services.net/ns/config#ChangeSet")) {
            return ConfigurationType.LOCAL_CHANGE_SET;
        }
        if (rdfTypes.contains("http://open-services.net/ns/config#Baseline")) {
            return ConfigurationType.LOCAL_BASELINE;
        }
        return ConfigurationType.UNKNOWN;
    }
}
