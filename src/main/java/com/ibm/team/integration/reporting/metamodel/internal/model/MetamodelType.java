package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.ibm.icu.lang.UCharacter;
import com.ibm.team.integration.reporting.common.auth.HttpContextFactory;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel.MetaModelKind;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.vocabulary.JrsVocabulary;
import com.ibm.team.integration.reporting.common.vocabulary.MergedShape;
import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.data.query.QueryRunner;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.LQEEnumerationExtension;
import com.ibm.team.integration.reporting.metamodel.internal.queries.MetamodelQueryStore;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.EndpointComputationStatus;
import com.ibm.team.integration.reporting.model.beans.QueryError;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.utils.DataSourceTypeRegistry;
import com.ibm.team.integration.reporting.model.validation.ResourceShapeManager;
import com.ibm.team.jfs.app.ThreadContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

/**
 * Queries one data source for RDF ontologies, types, properties and enumerations through LQE query
 * templates. It shapes the rows for metamodel building and keeps per-ontology caches, the URI
 * prefix maps and query statistics.
 */
public class MetamodelType {
    private static final Logger                                 logger                                 = Logger.getLogger(MetamodelType.class.getName());
    private static String                                       REGEX_INVALID_PREFIX_CHARS             = "[#%:.-]";
        
    // Query result variable names (using duplicate values for different sets of tuples)
    public static final String                                  LANG_VAR_SUFFIX                        = "_lang";
    public static final String                                  ONTOLOGY_URI_VAR                       = "uri";
    public static final String                                  ONTOLOGY_NAME_VAR                      = "name";
    public static final String                                  ONTOLOGY_PREFIX_VAR                    = "prefix";

    public static final String                                  SUBJECT_VAR                            = "uri";
    public static final String                                  PREDICATE_VAR                          = "predicate";
    public static final String                                  OBJECT_VAR                             = "value";
    public static final String                                  ENUM_URI_VAR                           = "enumActualUri";
    public static final String                                  ENUM_VALUE_VAR                         = "enumValue";
    public static final String                                  ENUM_NAME_VAR                          = "enumName";
    public static final String                                  ENUM_NAME_LANG_VAR                     = ENUM_NAME_VAR + LANG_VAR_SUFFIX;
    public static final String                                  ENUM_PARENT_VAR                        = "enumParent";
    public static final String                                  ENUM_TYPE_VAR                          = "enumTypeUri";
    public static final String                                  PROJECT_URI_VAR                        = "projectUri";
    public static final String                                  PROJECT_NAME_VAR                       = "projectName";
    public static final String                                  PROJECT_TYPE_VAR                       = "projectType";
    public static final String                                  SERVICE_PROVIDER_VAR                   = "serviceprovider";
    
    public static final String                                  SHAPE_URI_VAR                          = "resourceShapeUri";
    public static final String                                  MERGED_URI_VAR                         = "mergedShapeUri";
    public static final String                                  SAME_AS_URI_VAR                        = "owlSameAsUri";
    public static final String                                  INVERSE_LABEL_VAR                      = "inverseLabel";

    /**
     * Used by computePrefixFromUrl so merged shape prefixes don't depend on the server.
     */
    private static final String                                 MergedShapeUriSegment                  = "/gensym/";
    private static final String                                 MergedShapeUriPrefix                   = "http://host:port/merge/";

    private static final String                                 PROCESS_parentIteration_URI            = "http://jazz.net/ns/process#parentIteration";
    private static final String                                 SKOS_broader_URI                       = "http://www.w3.org/2004/02/skos/core#broader";

    /**
     * Values outside 5 to 10000 fall back to the default.
     */
    private static final String                                 shapeEnumDataMaximumNumberOfUrisProperty   = "metamodelType.shapeEnumData.maximumNumberOfUris";
    private static final int                                    shapeEnumDataDefaultMaximumNumberOfUris    = 1000;

    /**
     * Holds only ontologies that had service providers or merged shapes.
     */
    private Map<String, OntologyData>                           ontologyDataTable                      = new ConcurrentHashMap<String, OntologyData>();
    /**
     * Null means not loaded yet; getOntologyData fills both tables.
     */
    private Map<String, List<QueryResultsEntry>>                predicateInverseTable;
    private Map<String, QueryResultsEntry>                      predicateSameAsTable;


    // the contents of this are filled in when the class loads.
    private static List<String> gremlinPredicateSuffixes = new ArrayList<String>();
    static {

        // The GREMLIN data source can return predicates with a Java type name suffix (such as ".integer" or ".boolean").
        // The gremlinPredicateSuffixes list is populated with the values of Java types so the code is parameterized.

        gremlinPredicateSuffixes.add('.' + Boolean.class.getSimpleName().toLowerCase(Locale.ENGLISH));
        // Locale.ENGLISH keeps the suffixes independent of the default locale. Under a Turkish
        // locale "Integer" would lowercase with a dotless i and never match.
        gremlinPredicateSuffixes.add('.' + Date.class.getSimpleName().toLowerCase(Locale.ENGLISH));
        gremlinPredicateSuffixes.add('.' + Double.class.getSimpleName().toLowerCase(Locale.ENGLISH));
        gremlinPredicateSuffixes.add('.' + Float.class.getSimpleName().toLowerCase(Locale.ENGLISH));
        gremlinPredicateSuffixes.add('.' + Integer.class.getSimpleName().toLowerCase(Locale.ENGLISH));
        gremlinPredicateSuffixes.add('.' + Long.class.getSimpleName().toLowerCase(Locale.ENGLISH));
        gremlinPredicateSuffixes.add('.' + String.class.getSimpleName().toLowerCase(Locale.ENGLISH));
    }

    /**
     * Returns the query template file name to use for specified query. When the data source is SPARQL LQE the file name is
     * prefixed with 'sparql'; when it is Gremlin LQE, it is prefixed with 'gremlin'; otherwise, the query name is returned.
     * 
     * @param queryName Query template name
     * @param dataSource Data source to be queried
     * @return The query template file name.
     */
    public static String getQueryFileName(String queryName, EndpointBean dataSource) {

        // dataSource must be non-null. Example: "RdfTypes" becomes "sparqlRdfTypes" for
        // ds.sparql.lqe and "gremlinRdfTypes" for ds.gremlin.lqe.
        String queryFileName = queryName;

        if ("ds.sparql.lqe".equals(dataSource.getDataSourceType())) {

            queryFileName = new StringBuilder("sparql").append(queryName).toString();

        } else if ("ds.gremlin.lqe".equals(dataSource.getDataSourceType())) {

            queryFileName = new StringBuilder("gremlin").append(queryName).toString();
        }

        return queryFileName;
    }

    /**
     * Static, so there is one listener of each kind for all instances and data sources. A later
     * setter replaces the earlier one, and null turns it off.
     */
    private static IQueryListener            queryListener                 = null;
    private static IQueryTypePropertiesListener queryTypePropertiesListener   = null;

    /**
     * Sets the global query listener. This allows clients to spy on the queries being sent to the endpoints.
     */
    public static void setQueryListener(IQueryListener listener) {
        queryListener = listener;
    }

    /**
     * Sets the global query type properties listener. It is called each time queryTypeProperties() is executed.
     */
    public static void setQueryTypePropertiesListener(IQueryTypePropertiesListener listener) {
        queryTypePropertiesListener = listener;
    }

    private EndpointBean 			dataSource;
    /**
     * Atomic so increments from concurrent queries on one instance aren't lost.
     */
    private AtomicInteger           endpointErrorCount              = new AtomicInteger(0);

    private String                  lqeShapesEndpointURL            = null;
    private String                  lqeMetricsEndpointURL           = null;
    private String                  lqeVersion                      = null;

    // The endpointComputationStatus is used to gather query execution statistics (such as the number of errors, execution
    // times, etc.) that are to be reported to the user
    private EndpointComputationStatus   endpointComputationStatus;

    // The end point transitive closure of all the metamodel objects.
    private Map<String,IMetaModel>      metaModels                  = null;

    //Mapping of resource URI prefixes and ontology URLs ("PrefixMaps") for a data source
    private MetaModelManager.PrefixMaps     prefixes                = null;

    /**
     * Construct (for example) a metamodel type instance for the specified data source.
     * @param dataSource
     */
    public MetamodelType(EndpointBean dataSource) {
        this.dataSource     = dataSource;
        // Without a data source there is no computation status, which runQuery and copyStatus
        // need.
        if (null!=dataSource) {
            endpointComputationStatus = new EndpointComputationStatus(dataSource);
        }
    }

    /**
     * Sets the metamodels and mapping of resource URI prefixes and ontology URLs ("PrefixMaps") for a data source
     * @param metaModels - the end point transitive closure of the metamodelObjects.
     * @param prefixes - Mapping of Resource URI prefixes and Ontology URLs ("PrefixMaps")
     */
    public void setMetaModels(Map<String,IMetaModel> metaModels, MetaModelManager.PrefixMaps prefixes) {
        // Kept by reference; getPrefixForURL later adds entries to this same PrefixMaps.
        this.metaModels = metaModels;
        this.prefixes = prefixes;
    }

    /**
     * Gets the metamodels for a data source
     * @return metaModels - the end point transitive closure of the metamodelObjects.
     */
    public Map<String,IMetaModel> getMetaModels()
    {
        return metaModels;
    }

    /**
     * Gets the mapping of resource URI prefixes and ontology URLs ("PrefixMaps") for a data source
     * @return prefixes - the end point transitive closure of the maps of the prefixes
     */
    public MetaModelManager.PrefixMaps getPrefixes ()
    {
        return prefixes;
    }
    
    /**
     * Gets the ontology URL for a resource URI prefix for a data source
     * @param prefix - Resource URI prefix
     * @return String - Ontology URL for specified resource URI prefix
     */
    public String getURLForPrefix(String prefix)
    {
        // Returns null for an unknown prefix. Needs prefixes, set by setMetaModels or
        // readMetaDataFromCache.
        return prefixes.prefixToResourceURL.get(prefix);
    }

    /**
     * Gets the resource URI prefix for a specified ontology URL 
     * @param metaModelURL - ontology URL
     * @return String - Resource URI prefix for specified ontology URL
     */
    public String getPrefixForURL(String metaModelURL)
    {
        // The lock covers lookup, computation and both puts. Two threads asking for the same URL
        // therefore get one prefix, and the two maps stay inverse to each other.
        // computePrefixFromUrl reads prefixToResourceURL and relies on this same lock.
        synchronized (prefixes)
        {
            String prefix = prefixes.resourceURLToPrefix.get(metaModelURL);
            if (null == prefix)
            {
                prefix = computePrefixFromUrl(metaModelURL);
                prefixes.resourceURLToPrefix.put(metaModelURL, prefix);
                prefixes.prefixToResourceURL.put(prefix, metaModelURL);
            }
            return prefix;
        }
    }
    
    public String computePrefixFromUrl(String url)
    {
        StringBuilder prefix = new StringBuilder();
        
        int mergedShapeIndex = url.indexOf(MergedShapeUriSegment);
        if (mergedShapeIndex > 0) {
            url = MergedShapeUriPrefix + url.substring(mergedShapeIndex + MergedShapeUriSegment.length());
        }

        String[] path  = url.split("/");
        // Index 3 skips the scheme, the empty segment after "//" and the host. With three or fewer
        // segments, the host at index 2 is used.
        int startingPathIndex = (path.length > 3) ? 3 : 2;
        
        for (int i=startingPathIndex; i<path.length; i++)
        {
            // Empty segments from a trailing slash or doubled slashes are skipped, so no double
            // underscores appear.
            if (path[i].length() > 0)
            {
                if (prefix.length() > 0) {
                    prefix.append('_');
                }
                prefix.append(path[i].replace('.', '_').replace('#', '_'));
            }
        }
       
        // A prefix must start with a letter, so "2014_ns" becomes "p2014_ns". UCharacter also
        // accepts non-ASCII letters.
        if (!UCharacter.isLetter(prefix.codePointAt(0))) {
            prefix.insert(0, 'p');
        }
       
        // Clears '%', ':' and '-' left from the path, so "ns%2Flqe" becomes "ns_2Flqe".
        String basePrefix = prefix.toString().replaceAll(REGEX_INVALID_PREFIX_CHARS, "_");
        String uniquePrefix = basePrefix;
        int i=1;
        
        // Tries basePrefix, then basePrefix1, basePrefix2 and so on, always built from the base.
        // If "ns_foo_" and "ns_foo_1" are taken, the result is "ns_foo_2".
        while (null != prefixes.prefixToResourceURL.get(uniquePrefix))
        {
            uniquePrefix = basePrefix + i;
            ++i;
        }
        
        return uniquePrefix;
    }
   
    /**
     * Look at the prefixes and names of the meta model object properties and return a set of project type values.
     *
     * @param metaModel
     * @return set of project type values found.
     * @see QueryBuilderConstants
     */
    public Set<String> computeRequiredProjectTypes(MetaModel metaModel)
    {
        Set<String> projectTypes = new HashSet<String>();

        // DW metamodels take the prefix before the first '/' of their URI, plus their related
        // types. "CM/foo" gives "CM", and a URI without '/' is used whole. Super types are not
        // looked at.
        if (metaModel.getMetaModelKind() == MetaModelKind.DW) {
            int slash = metaModel.getURI().indexOf('/');
            String prefix =  slash < 0 ? metaModel.getURI() : metaModel.getURI().substring(0, slash);

            if ( prefixToProjectType.get(prefix) != null ) {
              projectTypes.add( prefixToProjectType.get(prefix) );
            }
            for (IMetaType metaType : metaModel.getTypes()) {
                for (IMetaType relatedType : metaType.getRelatedMetaTypes()) {
                    final String typeId = relatedType.getShortID();
                    final int colon = typeId.indexOf(":");
                    // Short IDs are read as prefix:name, and the part before the first colon is
                    // looked up, so "oslc_cm:ChangeRequest" gives "oslc_cm".
                    final String prefix2 = typeId.substring(0, colon);
                    final String projectType2 = prefixToProjectType.get(prefix2);
                    if (projectType2 != null) {
                        projectTypes.add(projectType2);
                    }
                }
            }
            return projectTypes;
        }

        // Check the prefix of the metamodel
        String prefix = getPrefixForURL( metaModel.getURI() );
        if ( prefix != null && prefixToProjectType.get(prefix) != null ) {
          projectTypes.add( prefixToProjectType.get(prefix) );
        }

        // Look at super types and related types of all types in the metamodel.
        for (IMetaType metaType : metaModel.getTypes()) {
            for (IMetaType superType : metaType.getAllSuperTypes()) {
                final String typeId = superType.getShortID();
                final int colon = typeId.indexOf(":");
                final String prefix2 = typeId.substring(0, colon);
                final String projectType2 = prefixToProjectType.get(prefix2);
                if (projectType2 != null && !projectType2.equals(QueryBuilderConstants.PROJECT_TYPE_GC)) {
                    // super types never contribute PROJECT_TYPE_GC
                    projectTypes.add(projectType2);
                }
            }
            // Related types, unlike super types, may contribute PROJECT_TYPE_GC.
            final List<IMetaType> relatedTypes = metaType.getRelatedMetaTypes();
            if (relatedTypes!=null) {
                for (IMetaType relatedType : relatedTypes) {
                    final String typeId = relatedType.getShortID();
                    final int colon = typeId.indexOf(":");
                    final String prefix2 = typeId.substring(0, colon);
                    final String projectType2 = prefixToProjectType.get(prefix2);
                    if (projectType2 != null) {
                        projectTypes.add(projectType2);
                    }
                }
            }

        }

        return projectTypes;
    }

    /**
     * Each entry is "prefix:name=regex", split at the first ':' and the first '='. The prefix may
     * not contain ':' and the name may not contain '='. The first pattern that matches the whole
     * ontology URI wins, so order matters. The last entry ends in "$", so only a URI ending right
     * after "/metrics/shapes/" matches it, not the cm, qm and rm metric shapes above.
     */
    private static String[]    knownResourceShapeModels  = {
        "dwa_shapes:DOORS Resource Shapes=.*/dwa/rm/oslc/shape/.*",
        "dm_shapes:DM Resource Shapes=.*/dm/resourceShape/.*",
        "dm_merged:DM Merged Shapes=.*/gensym/dm.*",
        "am_shapes:AM Resource Shapes=.*/ccm/resourceshape-rmm/.*",
        "am_merged:AM Merged Shapes=.*/gensym/am.*",
        "dng_shapes:DNG Resource Shapes=.*/rm/types/.*",
        "dng_merged:DNG Merged Shapes=.*/gensym/rm.*",
        "rtc_shapes:RTC Resource Shapes=.*/oslc/context/.*/shapes/workitems/.*",
        "rtc_merged:RTC Merged Shapes=.*/gensym/cm.*",
        "rtc_merged:RTC Merged Shapes=.*/gensym/ccm.*",
        "rqm_shapes:RQM Resource Shapes=.*/qm/oslc_qm/.*",
        "rqm_merged:RQM Merged Shapes=.*/gensym/qm.*",
        "gc_shapes:GC Resource Shapes=.*/gc/type/artifact/.*",
        "gc_merged:GC Merged Shapes=.*/gensym/config.*",
        "gc_merged:GC Merged Shapes=.*/gensym/gc.*",
        "lqe_merged:LQE Merged Shapes=.*/gensym/ns%2Flqe.*",
        "process_shapes:Process Resource Shapes=.*/process/shapes/.*",
        "cm_metric_shapes:CM Metric Resource Shapes=.*/metrics/shapes/cm/.*",
        "qm_metric_shapes:QM Metric Resource Shapes=.*/metrics/shapes/qm/.*",
        "rm_metric_shapes:RM Metric Resource Shapes=.*/metrics/shapes/rm/.*",
        "metric_shapes:LQE Metric Resource Shapes=.*/metrics/shapes/$"
        };

    /**
     * These must stay equal to the prefixes written in knownResourceShapeModels.
     */
    public static final String DM_SHAPES_PREFIX = "dm_shapes";
    public static final String DM_MERGED_SHAPES_PREFIX = "dm_merged";
    public static final String AM_SHAPES_PREFIX = "am_shapes";
    public static final String AM_MERGED_SHAPES_PREFIX = "am_merged";
    public static final String DWA_SHAPES_PREFIX = "dwa_shapes";
    public static final String DNG_SHAPES_PREFIX = "dng_shapes";
    public static final String DNG_MERGED_SHAPES_PREFIX = "dng_merged";
    public static final String RTC_SHAPES_PREFIX = "rtc_shapes";
    public static final String RTC_MERGED_SHAPES_PREFIX = "rtc_merged";
    public static final String RQM_SHAPES_PREFIX = "rqm_shapes";
    public static final String RQM_MERGED_SHAPES_PREFIX = "rqm_merged";
    public static final String GC_SHAPES_PREFIX = "gc_shapes";
    public static final String GC_MERGED_SHAPES_PREFIX = "gc_merged";
    public static final String PROCESS_SHAPES_PREFIX = "process_shapes";
    public static final String LQE_MERGED_SHAPES_PREFIX = "lqe_merged";
    public static final String CM_METRICS_SHAPES_PREFIX = "cm_metric_shapes";
    public static final String QM_METRICS_SHAPES_PREFIX = "qm_metric_shapes";
    public static final String RM_METRICS_SHAPES_PREFIX = "rm_metric_shapes";
    public static final String LQE_METRICS_SHAPES_PREFIX = "metric_shapes";

    /**
     * The pattern is compiled once per known shape model.
     */
    private class ResourceShapeModelData {

        Pattern         regexPattern;
        String          name;
        String          prefix;

        ResourceShapeModelData(String regex, String name, String prefix) {
            this.regexPattern = Pattern.compile(regex);
            this.name = name;
            this.prefix = prefix;
        }
    }

    /**
     * Built on first use by addShapeContributorsToResults and shared by all instances.
     */
    private static List<ResourceShapeModelData> resourceShapeModelData = null;

    /**
     * Filled once in the static block and only read afterwards. Keys are case-sensitive, so "CM"
     * and "oslc_cm" are separate entries.
     */
    private static final Map<String,String> prefixToProjectType = new HashMap<String,String>();

    //This is prefix, project type mapping only for properties that can
    // be a part of Where clause
    //"Where by" properties can either:
    // a. have prefixes from prefixtoProjectType,
    // b. start with psj_ or sj_
    // c. be metadata properties(jrs:, rdf:, vcard:)
    // * = any
    static {
        
        // Prefixes mapped to PROJECT_TYPE_ANY don't tie a property to one project type.
        prefixToProjectType.put("oslc", QueryBuilderConstants.PROJECT_TYPE_ANY);
        prefixToProjectType.put("oslc_config", QueryBuilderConstants.PROJECT_TYPE_GC);
        prefixToProjectType.put("gc_merged", QueryBuilderConstants.PROJECT_TYPE_GC);

        prefixToProjectType.put("process", QueryBuilderConstants.PROJECT_TYPE_ANY);

        prefixToProjectType.put("CM", QueryBuilderConstants.PROJECT_TYPE_CM);
        prefixToProjectType.put("CONFIGM", QueryBuilderConstants.PROJECT_TYPE_CM);
        prefixToProjectType.put("UTILITIES_CM", QueryBuilderConstants.PROJECT_TYPE_CM);
        prefixToProjectType.put("UTILITIES_CONFIGM", QueryBuilderConstants.PROJECT_TYPE_CM);
        prefixToProjectType.put("oslc_cm", QueryBuilderConstants.PROJECT_TYPE_CM);
        prefixToProjectType.put("rtc_cm", QueryBuilderConstants.PROJECT_TYPE_CM);        
        prefixToProjectType.put("rtc_scm", QueryBuilderConstants.PROJECT_TYPE_CM);

        prefixToProjectType.put("QM", QueryBuilderConstants.PROJECT_TYPE_QM);
        prefixToProjectType.put("UTILITIES_QM", QueryBuilderConstants.PROJECT_TYPE_QM);
        prefixToProjectType.put("oslc_qm", QueryBuilderConstants.PROJECT_TYPE_QM);
        prefixToProjectType.put("rqm", QueryBuilderConstants.PROJECT_TYPE_QM);
        prefixToProjectType.put("rqm_process", QueryBuilderConstants.PROJECT_TYPE_QM);

        prefixToProjectType.put("RM", QueryBuilderConstants.PROJECT_TYPE_RM);
        prefixToProjectType.put("UTILITIES_RM", QueryBuilderConstants.PROJECT_TYPE_RM);
        prefixToProjectType.put("oslc_rm", QueryBuilderConstants.PROJECT_TYPE_RM);
        prefixToProjectType.put("rrc", QueryBuilderConstants.PROJECT_TYPE_RM);
        prefixToProjectType.put("dwa_shapes", QueryBuilderConstants.PROJECT_TYPE_RM); //Don't pull in DM when "DOORS
                                                                                  //DataSource" is selected
        prefixToProjectType.put("dm_shapes", QueryBuilderConstants.PROJECT_TYPE_AM);
        // Merged DM shapes map to AM, like dm_shapes.
        prefixToProjectType.put("dm_merged", QueryBuilderConstants.PROJECT_TYPE_AM);
    }

    /**
     * Build the name of the metamodel data element from its URI. If the specified name is not empty, nothing is changed. The
     * <code>name</code> is already given. Otherwise, the last textual segment of the URI is used. Example:
     * 
     * <pre>
     * http://example.org/model/type1
     * </pre>
     * 
     * returns <code>type1</code>
     * 
     * @param dataUri
     * @param name
     * @return the given name, or the last segment of the URI when the name is empty
     */
    public String computeDataName(String dataUri, String name) {

        // now the default behaviour. Use label or compute it!
        if (name == null || name.length() == 0) {
            //
            // Only the last segment of the URI
            //
            int index = dataUri.lastIndexOf('/');
            // Without a '/' the whole URI is the name, and a trailing '/' gives an empty name. '#'
            // is not a separator, so ".../ns#Type" gives "ns#Type". dataUri may be null only when
            // a name is given.
            name = dataUri.substring(index + 1);
        }

        return name;
    }

    /**
     * Resolve the specified type URI into the suitable metamodel type definition.
     * 
     * @param typeUri A type URI.
     * @return The metamodel type or null if the type was not found in the meta-model transitive closure.
     */
    public IMetaType resolveType(String typeUri) {
        final IMetaModelManager metaModelManager = MetaModelManager.getInstance();
        IMetaType type = null;
        if (typeUri != null) {
            if (null != metaModels) {

                final String ontologyUri = metaModelManager.getOntologyURI(typeUri);
                final IMetaModel metaModel = metaModels.get(ontologyUri);

                // When the ontology's model is found but lacks the type, null is returned without
                // searching other models. With no matching model, models are searched in map order
                // and the first hit wins.
                if (null == metaModel) {
                    // Return the first model that contains the type URI
                    for (IMetaModel model : metaModels.values()) {
                        type = model.getTypeByURI(typeUri);
                        if (type != null) {
                            break;
                        }
                    }

                } else {
                    type = metaModel.getTypeByURI(typeUri);
                }
            } else {
                // Without metamodels set, the lookup goes to the manager for this data source.
                type = metaModelManager.getType(dataSource, typeUri);
            }
        }

        return type;
    }
   
    private String computeQueryCacheKey(String queryName, String extraData) {

        final StringBuilder cacheKey = new StringBuilder(queryName);
        cacheKey.append("_endpoint_").append(dataSource.getIndex()); // Make key unique for each endpoint

        if (extraData != null) {
            cacheKey.append(extraData.replaceAll(REGEX_NORMALIZE_CHARS, "_"));
        }

        return cacheKey.toString();
    }

    /**
     * Sets given URL for SHAPES LQE endpoint used for merged shape data.
     *
     * @param lqeShapesEndpointURL the LQE shapes endpoint URL
     */
    public void setLqeShapesEndpointURL(String lqeShapesEndpointURL) {
        // While null, LQE_MergedShape queries are skipped without counting an error.
        this.lqeShapesEndpointURL = lqeShapesEndpointURL;
    }

    /**
     * Returns the LQE endpoint URL used for retrieving merged shapes data.
     * The endpoint is for the LQE SHAPES data source which must have beem previously configured.
     *
     * @return the LQE shapes endpoint URL
     */
    public String getLqeShapesEndpointURL() {
        return lqeShapesEndpointURL;
    }

    /**
     * Sets given URL for METRICS LQE endpoint used for metric shape data.
     *
     * @param lqeMetricsEndpointURL the LQE endpoint URL
     */
    public void setLqeMetricsEndpointURL(String lqeMetricsEndpointURL) {
        // While null, LQE_MetricShape queries are skipped without counting an error.
        this.lqeMetricsEndpointURL = lqeMetricsEndpointURL;
    }

    /**
     * Returns the LQE endpoint URL used for retrieving metric shapes data.
     * The endpoint is for the LQE METRICS data source which must have beem previously configured.
     *
     * @return the LQE metrics endpoint URL
     */
    public String getLqeMetricsEndpointURL() {
        return lqeMetricsEndpointURL;
    }

    /**
     * Sets given version for LQE endpoints.
     *
     */
    public void setLqeVersion(String lqeVersion) {
        this.lqeVersion = lqeVersion;
    }

    /**
     * Returns the LQE version.
     *
     * @return the LQE version
     */
    public String getLqeVersion() {
        return lqeVersion;
    }

    // ---- Query Operations ----

    /**
     * Query the data source for available RDF ontologies.
     * 
     * @param metaModelKind 
     * @param service for execution of queries. 
     * 
     * @return A list of results having the ontology URI, label, and prefix for all available ontologies or null if there
     *         is no data source or the query failed.
     */
    public List<QueryResultsEntry> queryOntologies(MetaModelKind metaModelKind, BaseRestService service) {

        List<QueryResultsEntry> queryResults = null;

        if (getDataSource() != null) {

            final Map<String, Object> parameters = new HashMap<String, Object>(2);
            String queryName = null;

            // Only the merged kind sets MERGED_SHAPES, and always to "true".
            if (MetaModelKind.LQE_MergedShape == metaModelKind) {
                parameters.put("MERGED_SHAPES", Boolean.TRUE.toString());
            }
                      
            // Rows are read back with these same constants, so template variables and constants
            // must agree.
            parameters.put("ONTOLOGY_URI_VAR", MetamodelType.ONTOLOGY_URI_VAR);
            parameters.put("ONTOLOGY_NAME_VAR", MetamodelType.ONTOLOGY_NAME_VAR);
            parameters.put("ONTOLOGY_PREFIX_VAR", MetamodelType.ONTOLOGY_PREFIX_VAR);

            switch (metaModelKind) {
            
                case LQE_RDF:
                    queryName = "RdfOntologies";
                    break;
                case LQE_MergedShape:
                    queryName = "ShapeOntologies";
                    break;
                case LQE_ResourceShape:
                    queryName = "ShapeOntologies";
                    break;
                case LQE_MetricShape:
                    queryName = "MetricShapeOntologies";
                    break;
            }

            // Run the query using the cache from that endpoint
            String cacheNameQualifier = metaModelKind.toString();
            queryResults = runQuery(metaModelKind, queryName, parameters, cacheNameQualifier, service);

            if (queryResults != null) {
                // Known shape models get their fixed names and prefixes here.
                addShapeContributorsToResults(queryResults);
            }
        }

        return queryResults;
    }

    /**
     * Query the data source for available RDF types using the RDF ontology URI specified. A null ontology URI causes null
     * to be returned.
     *
     * @param  metaModel  The metamodel is used for tracing while getting the ontology data.
     * @param  metaModelKind The type of metamodel being queried.
     * @param  ontologyUri RDF ontology URI
     * @param  service for execution of queries.
     * 
     * @return The results having the query variables uri, predicate and value.
     */
    public List<QueryResultsEntry> queryOntologyTypes(MetaModel metaModel, MetaModelKind metaModelKind,
                                                          String ontologyUri, BaseRestService service) {

        List<QueryResultsEntry> queryResults = null;
        String queryName = null;

        // A null ontology URI gives null here, where queryTypeProperties gives an empty list. No
        // type URI is passed, so no enum data is loaded.
        if ((ontologyUri != null)) {

            OntologyData ontologyData = getOntologyData(metaModelKind, ontologyUri, null, service, metaModel);

            // Run the type query using the cache from that endpoint
            final Map<String, Object> parameters = new HashMap<String, Object>(4);
            parameters.put("ONTOLOGY_URI", ontologyUri);

            if (MetaModelKind.LQE_MergedShape == metaModelKind) {
                parameters.put("MERGED_SHAPES", Boolean.TRUE.toString());
            }

            parameters.put("SUBJECT_VAR", MetamodelType.SUBJECT_VAR);
            parameters.put("PREDICATE_VAR", MetamodelType.PREDICATE_VAR);
            parameters.put("OBJECT_VAR", MetamodelType.OBJECT_VAR);

            switch (metaModelKind) {
            
                case LQE_RDF:
                    queryName = "RdfTypes";
                    break;
                case LQE_MergedShape:
                    queryName = "ShapeTypes";
                    break;
                case LQE_ResourceShape:
                    queryName = "ShapeTypes";
                    break;
                case LQE_MetricShape:
                    queryName = "MetricShapeTypes";
                    break;
            }

            queryResults = runQuery(metaModelKind, queryName, parameters, ontologyUri, service);

            if ((queryResults != null) && (ontologyData != null)) {
                // The table key holds no kind, so an entry loaded for a shape kind could come back
                // for another. This check keeps injection to the two shape kinds.
                if ( (metaModelKind == MetaModelKind.LQE_ResourceShape) ||
                     (metaModelKind == MetaModelKind.LQE_MergedShape) ) {

                    injectOntologyData(queryResults, ontologyData, null);
                }
            }
        }

        return queryResults;
    }

    /**
     * Query the data source for all available type's properties. A null ontology URI will cause an empty list of query
     * results to be returned.
     * 
     * @param  metaData Context information with helper methods for logging. 
     * @param  ontologyUri The RDF ontology URI
     * @param  typeUri If not null, then this is the type URI to further filter the properties and enumerations (when the
     *         metaModelKind is LQE_ResourceShape or LQE_MergedShape)
     * @param  withDomain for LQE_RDF, when true, run the RdfProperties query; otherwise, run the RdfProperties_noDomain query
     * @param  service for execution of queries 
     * 
     * @return A list of results having the following query variables: PREDICATE_VAR(String), OBJECT_VAR(String),
     *         ENUM_VAR[x](String)
     */
    public List<QueryResultsEntry> queryTypeProperties(MetaData metaData, 
                                                           String ontologyUri, String typeUri, 
                                                           boolean withDomain,
                                                           BaseRestService service) {

        final Logger traceLogger = metaData.getTraceLogger();
        if (traceLogger.isTraceEnabled()) {
            metaData.traceMethodEntry(this.getClass(), "queryTypeProperties", 
                     false, 
                     "metaData",    metaData,
                     "ontologyUri", ontologyUri,
                     "typeUri",     typeUri,
                     "withDomain",  Boolean.valueOf(withDomain));
        }

        // The empty list is immutable; callers must not add to it.
        if (ontologyUri == null) {
            return Collections.emptyList();
        }

        final MetaModelKind metaModelKind = metaData.getMetaModelKind();
        // With a type URI, this also runs the enum queries for that type.
        final OntologyData ontologyData = getOntologyData(metaModelKind, ontologyUri, typeUri, service, metaData);

        String queryName = null;

        // Run the type query using the cache from that endpoint
        final Map<String, Object> parameters = new HashMap<String, Object>(4);

        parameters.put("ONTOLOGY_URI", ontologyUri);

        if (typeUri != null) {
            // Without TYPE_URI the query covers every type in the ontology.
            parameters.put("TYPE_URI", typeUri);
        }

        if (MetaModelKind.LQE_MergedShape == metaModelKind) {
            parameters.put("MERGED_SHAPES", Boolean.TRUE.toString());
        }

        parameters.put("SUBJECT_VAR",            SUBJECT_VAR);
        parameters.put("PREDICATE_VAR",          PREDICATE_VAR);
        parameters.put("OBJECT_VAR",             OBJECT_VAR);
        parameters.put("ENUM_URI_VAR",           MetamodelType.ENUM_URI_VAR);
        parameters.put("SERVICE_PROVIDER_VAR",   MetamodelType.SERVICE_PROVIDER_VAR);

        switch (metaModelKind) {
        
            case LQE_RDF:
                queryName = withDomain ? "RdfProperties" : "RdfProperties_noDomain";
                break;
            case LQE_MergedShape:
                queryName = "ShapeProperties";
                break;
            case LQE_ResourceShape:
                queryName = "ShapeProperties";
                break;
            case LQE_MetricShape:
                queryName = "ShapeProperties";
                break;
        }

        // The cache qualifier is the type URI when one is given, otherwise the ontology URI.
        String cacheNameQualifier = typeUri != null ? typeUri : ontologyUri;

        List<QueryResultsEntry> queryResultsWithoutEnumBinding = runQuery(metaModelKind, queryName, parameters, cacheNameQualifier, service);

        if (traceLogger.isTraceEnabled()) {
            if (queryResultsWithoutEnumBinding != null && !queryResultsWithoutEnumBinding.isEmpty()) {
                traceLogger.trace(new StringBuilder("Results (").append(queryResultsWithoutEnumBinding.size()).append("):\n").append(QueryResultsEntry.formatQueryResultsEntries(queryResultsWithoutEnumBinding, "")).toString());
            } else {
                traceLogger.trace("No results.");
            }
        }

        final int numberOfQueryResults = (queryResultsWithoutEnumBinding == null || queryResultsWithoutEnumBinding.isEmpty()) ? 0 : queryResultsWithoutEnumBinding.size();
        final List<QueryResultsEntry> queryResults = new ArrayList<QueryResultsEntry>(numberOfQueryResults);

        if (numberOfQueryResults > 0) {

            /*
             * Inject ENUM_URI_VAR binding when predicate is URI_allowedValue.
             */
            for (QueryResultsEntry queryResult : queryResultsWithoutEnumBinding) {
                final String predicate = queryResult.get(PREDICATE_VAR);

                if (MergedShape.allowedValue.getURI().equals(predicate)) {
                    // allowedValue rows get ENUM_URI_VAR set to their object, so
                    // injectOntologyData treats them as enum rows.
                    queryResults.add(queryResult.add(MetamodelType.ENUM_URI_VAR, queryResult.get(OBJECT_VAR)));
                } else {
                    queryResults.add(queryResult);
                }
            }

            if (traceLogger.isTraceEnabled()) {
                traceLogger.trace(new StringBuilder("Results with injected ENUM_VAR (").append(queryResults.size()).append("):\n").append(QueryResultsEntry.formatQueryResultsEntries(queryResults, "")).toString());
            }
        }

        // ontologyData is null for ontologies with no service providers or merged shapes, and rows
        // then go out without injection.
        if ((queryResults != null) && (ontologyData != null)) {
            if ( (metaModelKind == MetaModelKind.LQE_ResourceShape) ||
                 (metaModelKind == MetaModelKind.LQE_MergedShape) ) {

                injectOntologyData(queryResults, ontologyData, typeUri);
            }
        }

        // Called with the final rows after injection, also when they are empty.
        if (queryTypePropertiesListener != null) {
            queryTypePropertiesListener.queryExecuted(ontologyUri, typeUri, queryResults);
        }

        return queryResults;
    }

    // ---- ontology/types cached data ----

    public void releaseCachedOntologyData() {
        // Released entries have their maps set to null and must not be used again. The sameAs and
        // inverse tables go back to null so the next shape load queries them again.
        for (String ontologyUri : ontologyDataTable.keySet()) {
            final OntologyData ontologyData = ontologyDataTable.get(ontologyUri);
            ontologyData.release();
        }
        ontologyDataTable.clear();

        if (predicateSameAsTable != null) {
            predicateSameAsTable.clear();
            predicateSameAsTable = null;
        }

        if (predicateInverseTable != null) {
            predicateInverseTable.clear();
            predicateInverseTable = null;
        }

    }

    /**
     * Per-ontology cache of three maps. The first maps each resource shape URI to its merged shape
     * URIs. The second maps each service provider URI to its ShapeProjectData row. The third maps
     * each type URI to enum URIs and their enum rows.
     */
    private static class OntologyData {

        protected String                                                ontologyUri     = null;

        protected Map<String, Set<String>>                              mergedShapeUrisForResourceShapeUri;
        protected Map<String, QueryResultsEntry>                        serviceProviderTable;
        protected Map<String, Map<String, List<QueryResultsEntry>>>     enumerationValueTableForTypeUri;

        public OntologyData(String ontologyUri) {
            this.ontologyUri = ontologyUri;
            this.mergedShapeUrisForResourceShapeUri = new ConcurrentHashMap<String, Set<String>>();
            this.serviceProviderTable = new ConcurrentHashMap<String, QueryResultsEntry>();
            this.enumerationValueTableForTypeUri = new ConcurrentHashMap<String, Map<String, List<QueryResultsEntry>>>();
        }

        public void release() {
            this.ontologyUri = null;
            this.mergedShapeUrisForResourceShapeUri.clear();
            this.mergedShapeUrisForResourceShapeUri = null;
            this.serviceProviderTable.clear();
            this.serviceProviderTable = null;
            this.enumerationValueTableForTypeUri.clear();
            this.enumerationValueTableForTypeUri = null;
        }
    }

    /**
     * Get ontology data for given arguments.
     *
     * If the ontology data is not cached for given
     * arguments, the cache is loaded with appropriate data
     * from the configured endpoints.
     *
     * Note: If the data is not cached and METAMODEL_KIND is neither
     * LQE_ResourceShape nor LQE_MergedShape, null is returned. In which
     * case, caller should not assume that the given ontologyURI does not exist.
     *
     * @param  metaModelKind
     * @param  ontologyUri
     * @param  typeUri
     * @param  service for execution of queries 
     * @param  traceMetaData metaData We only use it for the logger. There is no other information available when this method is called.
     */
    private OntologyData getOntologyData(MetaModelKind metaModelKind, String ontologyUri, String typeUri, BaseRestService service, MetaData traceMetaData) {

        final Logger traceLogger = traceMetaData.getTraceLogger();
        if (traceLogger.isTraceEnabled()) {
            traceMetaData.traceMethodEntry(this.getClass(), "getOntologyData", 
                    false, 
                    "metaModelKind", metaModelKind, 
                    "ontologyUri",   ontologyUri, 
                    "typeUri",       typeUri);
        }

        OntologyData ontologyData = ontologyDataTable.get(ontologyUri);

        if (ontologyData == null) {

            // Only the shape kinds load data. Other kinds get null unless an entry was already
            // cached for the same ontology URI, since the table key holds no kind.
            if ( (metaModelKind == MetaModelKind.LQE_ResourceShape) ||
                 (metaModelKind == MetaModelKind.LQE_MergedShape) ) {

                ontologyData = new OntologyData(ontologyUri);

                final Map<String, Object> parameters = new HashMap<String, Object>(4);
                parameters.put("ONTOLOGY_URI", ontologyUri);

                if (MetaModelKind.LQE_MergedShape == metaModelKind) {
                    parameters.put("MERGED_SHAPES", Boolean.TRUE.toString());
                }

                parameters.put("SHAPE_URI_VAR",            MetamodelType.SHAPE_URI_VAR);
                parameters.put("MERGED_URI_VAR",           MetamodelType.MERGED_URI_VAR);
                parameters.put("SERVICE_PROVIDER_VAR",     MetamodelType.SERVICE_PROVIDER_VAR);
                parameters.put("PROJECT_URI_VAR",          MetamodelType.PROJECT_URI_VAR);
                parameters.put("PROJECT_NAME_VAR",         MetamodelType.PROJECT_NAME_VAR);
                parameters.put("SUBJECT_VAR",              MetamodelType.SUBJECT_VAR);
                parameters.put("SAME_AS_URI_VAR",          MetamodelType.SAME_AS_URI_VAR);
                parameters.put("INVERSE_LABEL_VAR",        MetamodelType.INVERSE_LABEL_VAR);

                final String cacheNameQualifier = ontologyUri;

                //
                // Get Shape Project Data
                //
                getShapeProjectData(parameters, cacheNameQualifier, service, ontologyData, traceLogger);

                //
                // Get sameAs info. Only need to query it once per endpoint
                //
                if (null == predicateSameAsTable) {
                    // predicateSameAsTable and predicateInverseTable belong to the instance, not
                    // the ontology. They are filled during the first ontology load and reused by
                    // later ones until releaseCachedOntologyData sets them back to null.
                    getSameAsData(parameters, cacheNameQualifier, service, traceLogger);
                }

                //
                // Get Inverse data, query it once per entpoint
                //
                if (null == predicateInverseTable) {
                    getShapeInverseData(parameters, cacheNameQualifier, service, traceLogger);
                }

                // An ontology with neither service providers nor merged shapes is not cached. The
                // next call for it runs ShapeProjectData again and again returns null.
                if ( (ontologyData.serviceProviderTable.size() <= 0) && 
                     (ontologyData.mergedShapeUrisForResourceShapeUri.size() <= 0)) {

                    ontologyData.release();
                    ontologyData = null;
                }
                else {
                    ontologyDataTable.put(ontologyUri, ontologyData);
                }
            }
        }

        if (ontologyData != null) {
            // Enum queries run on every call with a type URI, whether or not the ontology entry
            // was cached.
            if (typeUri != null) {
                //
                // Get enum for type data
                //
                getShapeEnumData(metaModelKind, typeUri, service, ontologyData, traceLogger);
            }
        }

        return ontologyData;
    }
    
    private void getShapeProjectData(Map<String, Object> parameters, String cacheNameQualifier, BaseRestService service, OntologyData ontologyData, Logger traceLogger) {

        traceLogger.trace("Querying ShapeProjectData...");

        // Runs as LQE_ResourceShape, against the data source's own endpoint, even for merged
        // shapes. The merged case is told apart only by MERGED_SHAPES in parameters.
        final List<QueryResultsEntry> queryResults = runQuery(MetaModelKind.LQE_ResourceShape, "ShapeProjectData", parameters, cacheNameQualifier, service);

        if (queryResults == null || queryResults.isEmpty()) {
            traceLogger.trace("No results.");
            return;
        }
        if (traceLogger.isTraceEnabled()) {
            traceLogger.trace(new StringBuilder("Results (").append(queryResults.size()).append("):\n").append(QueryResultsEntry.formatQueryResultsEntries(queryResults, "")).toString());
        }

        for (QueryResultsEntry result : queryResults) {
            final String resourceShapeUri  = result.get(SHAPE_URI_VAR);
            final String serviceProvider   = result.get(SERVICE_PROVIDER_VAR);
            final String mergedShapeUri    = result.get(MERGED_URI_VAR);

            // SHAPE_URI_VAR / MERGED_URI_VAR
            if ((resourceShapeUri != null) && (mergedShapeUri != null)) {
                // Merged shapes are grouped per resource shape in a set, so repeated rows add
                // nothing.
                Set<String> mergedShapeUris = ontologyData.mergedShapeUrisForResourceShapeUri.get(resourceShapeUri);
                if (mergedShapeUris == null) {
                    mergedShapeUris = new HashSet<String>();
                    ontologyData.mergedShapeUrisForResourceShapeUri.put(resourceShapeUri, mergedShapeUris);
                }
                mergedShapeUris.add(mergedShapeUri);
            }

            // SERVICE_PROVIDER
            if (serviceProvider != null) {
                // A later row for the same service provider replaces the earlier one.
                ontologyData.serviceProviderTable.put(serviceProvider, result);
            }
        }

        if (traceLogger.isTraceEnabled()) {
            final StringBuilder builder = new StringBuilder();
            builder.append(new StringBuilder("mergedShapeUrisForResourceShapeUri (").append(ontologyData.mergedShapeUrisForResourceShapeUri.size()).append("):\n").toString());
            for (Map.Entry<String, Set<String>> entry : ontologyData.mergedShapeUrisForResourceShapeUri.entrySet()) {
                builder.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
            }

            builder.append(new StringBuilder("\nserviceProviderTable (").append(ontologyData.serviceProviderTable.size()).append("):\n").toString());
            for (Map.Entry<String, QueryResultsEntry> entry : ontologyData.serviceProviderTable.entrySet()) {
                builder.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
            }

            traceLogger.trace(builder.toString());
        }
    }
    private void getSameAsData(Map<String, Object> parameters, String cacheNameQualifier, BaseRestService service, Logger traceLogger) {
        traceLogger.trace("Querying ShapeSameAsData...");

        //maps property uri with the data returned by SameAs Queries.
        predicateSameAsTable = new ConcurrentHashMap<String, QueryResultsEntry>();

        // predicateSameAsTable already exists here, so a failed or empty query still counts as
        // loaded and isn't retried.
        final List<QueryResultsEntry> queryResults = runQuery(MetaModelKind.LQE_ResourceShape, "ShapeSameAsData", parameters, cacheNameQualifier, service);
        if (queryResults == null || queryResults.isEmpty()) {
            traceLogger.trace("No results.");
            return;
        }
        if (traceLogger.isTraceEnabled()) {
            traceLogger.trace(new StringBuilder("Results (").append(queryResults.size()).append("):\n").append(QueryResultsEntry.formatQueryResultsEntries(queryResults, "")).toString());
        }

        for (QueryResultsEntry result : queryResults) {
            final String predicateUri = result.get(SUBJECT_VAR);
            if (predicateUri != null) {

                // A later row for the same predicate replaces the earlier one.
                predicateSameAsTable.put(predicateUri, result);

            }
        }

        if (traceLogger.isTraceEnabled()) {
            final StringBuilder builder = new StringBuilder();
            builder.append(new StringBuilder("predicateSameAsTable (").append(predicateSameAsTable.size()).append("):\n").toString());
            for (Map.Entry<String, QueryResultsEntry> entry : predicateSameAsTable.entrySet()) {
                builder.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
            }

            traceLogger.trace(builder.toString());
        }

    }

    private void getShapeInverseData(Map<String, Object> parameters, String cacheNameQualifier, BaseRestService service, Logger traceLogger) {

        traceLogger.trace("Querying ShapeInverseData...");
        predicateInverseTable = new ConcurrentHashMap<String, List<QueryResultsEntry>>();

        // As with sameAs, the table is created before the query. Every row for a predicate is
        // kept, in order.
        final List<QueryResultsEntry> queryResults = runQuery(MetaModelKind.LQE_ResourceShape, "ShapeInverseData", parameters, cacheNameQualifier, service);

        if (queryResults == null || queryResults.isEmpty()) {
            traceLogger.trace("No results");
            return;
        }
        if (traceLogger.isTraceEnabled()) {
            traceLogger.trace(new StringBuilder("Results (").append(queryResults.size()).append("):\n").append(QueryResultsEntry.formatQueryResultsEntries(queryResults, "")).toString());
        }

        for (QueryResultsEntry result : queryResults) {
            final String predicateUri = result.get(SUBJECT_VAR);
            if (predicateUri != null) {
                List<QueryResultsEntry> inverseResults = predicateInverseTable.get(predicateUri);
                if (inverseResults == null) {
                    inverseResults = new ArrayList<QueryResultsEntry>();
                    predicateInverseTable.put(predicateUri, inverseResults);
                }

                inverseResults.add(result);
            }
        }

        if (traceLogger.isTraceEnabled()) {
            final StringBuilder builder = new StringBuilder();
            builder.append(new StringBuilder("predicateInverseTable (").append(predicateInverseTable.size()).append("):\n").toString());
            for (Map.Entry<String, List<QueryResultsEntry>> entry : predicateInverseTable.entrySet()) {
                builder.append(entry.getKey()).append("=\n");
                builder.append(QueryResultsEntry.formatQueryResultsEntries(entry.getValue(), "    "));
            }

            traceLogger.trace(builder.toString());
        }
    }

    /**
     * SPARQL LQE data sources use the batched two-query form; other sources use one query. Rows
     * are grouped by ENUM_URI_VAR under the type, and rows without it are dropped.
     */
    private void getShapeEnumData(MetaModelKind metaModelKind, String typeUri, BaseRestService service, OntologyData ontologyData, Logger traceLogger) {

        final List<QueryResultsEntry> queryResults;
        if (DataSourceTypeRegistry.isSparqlLqeDataSource(dataSource)) {
            queryResults = queryShapeEnumDataTwoQueries(metaModelKind, typeUri, getMaximumNumberOfValuesForShapeEnumData(), service, traceLogger);
        } 
        else {
            queryResults = queryShapeEnumDataSingleQuery(metaModelKind, typeUri, service, traceLogger);
        }

        if (queryResults == null || queryResults.isEmpty()) {
            traceLogger.trace("No results.");
            return;
        }
        if (traceLogger.isTraceEnabled()) {
            traceLogger.trace(new StringBuilder("Results (").append(queryResults.size()).append("):\n").append(QueryResultsEntry.formatQueryResultsEntries(queryResults, "")).toString());
        }

        // Each call fills a new table and then replaces the type's earlier one, so rows are never
        // appended to lists that were already collapsed.
        final Map<String, List<QueryResultsEntry>> enumerationValueTable = new ConcurrentHashMap<String, List<QueryResultsEntry>>();

        for (QueryResultsEntry result : queryResults) {
            final String enumActualUri     = result.get(ENUM_URI_VAR);
            if (enumActualUri != null) {
                List<QueryResultsEntry> enumResults = enumerationValueTable.get(enumActualUri);
                if (enumResults == null) {
                    enumResults = new ArrayList<QueryResultsEntry>();
                    enumerationValueTable.put(enumActualUri, enumResults);
                }

                enumResults.add(result);
            }
        }

        ontologyData.enumerationValueTableForTypeUri.put(typeUri, enumerationValueTable);

        if (traceLogger.isTraceEnabled()) {
            final StringBuilder builder = new StringBuilder();
            builder.append(new StringBuilder("enumerationValueTable (").append(enumerationValueTable.size()).append("):\n").toString());
            for (Map.Entry<String, List<QueryResultsEntry>> entry : enumerationValueTable.entrySet()) {
                builder.append(entry.getKey()).append("=\n");
                builder.append(QueryResultsEntry.formatQueryResultsEntries(entry.getValue(), "    "));
            }

            traceLogger.trace(builder.toString());
        }
    }

    /**
     * QUERY SHAPE ENUM DATA: Runs the ShapeEnumData query for the specified type and returns its results, bound to the
     * ENUM_URI_VAR, PREDICATE_VAR, OBJECT_VAR and SERVICE_PROVIDER_VAR query variables.
     * 
     * @param metaModelKind
     * @param typeUri
     * @param service  for execution of queries.
     * @param traceLogger the logger the query progress and results are traced to.
     */
    public List<QueryResultsEntry> queryShapeEnumDataSingleQuery(MetaModelKind metaModelKind, String typeUri, BaseRestService service, Logger traceLogger) {
        // Always runs as LQE_ResourceShape on the data source endpoint; metaModelKind only decides
        // whether MERGED_SHAPES is set.
        final Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("TYPE_URI", typeUri);

        if (MetaModelKind.LQE_MergedShape == metaModelKind) {
            parameters.put("MERGED_SHAPES", Boolean.TRUE.toString());
        }

        parameters.put("ENUM_URI_VAR",         MetamodelType.ENUM_URI_VAR);
        parameters.put("PREDICATE_VAR",        MetamodelType.PREDICATE_VAR);
        parameters.put("OBJECT_VAR",           MetamodelType.OBJECT_VAR);
        parameters.put("SERVICE_PROVIDER_VAR", MetamodelType.SERVICE_PROVIDER_VAR);

        traceLogger.trace("Querying ShapeEnumData...");

        final String cacheNameQualifier = typeUri;
        final List<QueryResultsEntry> queryResults = runQuery(MetaModelKind.LQE_ResourceShape, "ShapeEnumData", parameters, cacheNameQualifier, service);

        if (traceLogger.isTraceEnabled()) {
            if (queryResults == null || queryResults.isEmpty()) {
                traceLogger.trace("No results");
            } else {
                traceLogger.trace(new StringBuilder("Results (").append(queryResults.size()).append("):\n").append(QueryResultsEntry.formatQueryResultsEntries(queryResults, "")).toString());
            }
        }
        return queryResults;
    }

    /**
     * QUERY SHAPE ENUM DATA IN TWO PARTS: The first query (ShapeEnumDataPart1) gets the allowed values and their service
     * providers for the specified type.
     * 
     * This is the equivalent of <code>queryShapeEnumDataSingleQuery()</code>.
     * <p>
     * The enumActualUris that are URIs are bunched up into <code>SUBJECT_URI</code> values and used to feed into the second
     * query: <code>ShapeEnumDataPart2</code>.
     * 
     * @return  A list of results assembled from both queries, or the first query's results when it returned nothing.
     */
    public List<QueryResultsEntry> queryShapeEnumDataTwoQueries(MetaModelKind metaModelKind, 
                                                                   String typeUri, int maximumNumberOfUrisPerQuery,
                                                                   BaseRestService service, Logger traceLogger) {
        // Part 1 runs as LQE_MergedShape, so it goes to the LQE shapes endpoint and returns null
        // at once when that URL is unset. Part 2 runs as LQE_ResourceShape on the data source
        // endpoint and no longer receives TYPE_URI.
        final Map<String, Object> parameters = new HashMap<String, Object>();

        parameters.put("TYPE_URI", typeUri);
        parameters.put("ENUM_URI_VAR",         MetamodelType.ENUM_URI_VAR);
        parameters.put("SERVICE_PROVIDER_VAR", MetamodelType.SERVICE_PROVIDER_VAR);

        traceLogger.trace(new StringBuilder("Querying ShapeEnumDataPart1 for type ").append(typeUri).append(" ...").toString());
        String cacheNameQualifier = typeUri;

        final List<QueryResultsEntry> allowedValueQueryResults = runQuery(MetaModelKind.LQE_MergedShape, "ShapeEnumDataPart1", parameters, cacheNameQualifier, service);

        if (traceLogger.isTraceEnabled()) {
            if (allowedValueQueryResults == null || allowedValueQueryResults.isEmpty()) {
                traceLogger.trace("No results");
            } else {
                traceLogger.trace(new StringBuilder("Results (").append(allowedValueQueryResults.size()).append("):\n").append(QueryResultsEntry.formatQueryResultsEntries(allowedValueQueryResults, "")).toString());
            }
        }

        if ((allowedValueQueryResults == null) || allowedValueQueryResults.isEmpty()) {
            return allowedValueQueryResults;
        }

        final List<QueryResultsEntry> assembledQueryResults = new ArrayList<QueryResultsEntry>();

        /*
         * Gather allowedValue URIs. When there are several different service providers for any allowedValue URI, accumulate
         * get shapeEnumData data for each one of them later.
         */
        final Set<String> allowedValueUris = new HashSet<String>();
        final Map<String,Set<String>> serviceProvidersForAllowedValue = new HashMap<String,Set<String>>();

        for (QueryResultsEntry queryResult : allowedValueQueryResults) {

            final String allowedValue = queryResult.get(ENUM_URI_VAR);

            if ((allowedValue == null) || allowedValue.isEmpty()) {
                continue;
            }

            final String serviceProviderUri = queryResult.get(SERVICE_PROVIDER_VAR);
            final String lowerCaseAllowedValue = allowedValue.toLowerCase();

            // Gather service providers for allowedValue URI
            if (lowerCaseAllowedValue.startsWith("http://") || lowerCaseAllowedValue.startsWith("https://")) {

                // The set queries each URI once, even when it appears with several service
                // providers.
                allowedValueUris.add(allowedValue);
                Set<String> serviceProviderUris = serviceProvidersForAllowedValue.get(allowedValue);
                if (serviceProviderUris == null) {
                    serviceProviderUris = new HashSet<String>();
                    serviceProvidersForAllowedValue.put(allowedValue, serviceProviderUris);
                }

                // Missing service provider is valid. Use the empty string
                serviceProviderUris.add(serviceProviderUri == null ? "" : serviceProviderUri);

            } else {

                // Add the original query result if it has no URI allowedValue. 'serviceprovider' could be null or non-null
                // value.
                if (serviceProviderUri == null) {
                    // Non-URI values are used as they are. An empty provider string, as for URI
                    // values, makes every assembled row carry SERVICE_PROVIDER_VAR.
                    assembledQueryResults.add(queryResult.add(SERVICE_PROVIDER_VAR, ""));
                } else {
                    assembledQueryResults.add(queryResult);
                }
            }
        }

        if (!allowedValueUris.isEmpty()) {

            /*
             * There are allowedValue URIs. Get shapeEnumData for each one of those.
             */
            parameters.clear();
            parameters.put("ENUM_URI_VAR",         MetamodelType.ENUM_URI_VAR);
            parameters.put("PREDICATE_VAR",        MetamodelType.PREDICATE_VAR);
            parameters.put("OBJECT_VAR",           MetamodelType.OBJECT_VAR);

            Iterator<String> allowedValueUriIterator = allowedValueUris.iterator();

            // 1 KB per URI value. A 1000 of those gets us approximately 1MB query string; 5,000 gets us approximately 5MB.
            final int initialBuilderCapacity = maximumNumberOfUrisPerQuery * 1000;

            // The default of 1000 URIs reserves 1,000,000 characters; the ceiling of 10000
            // reserves 10,000,000.
            StringBuilder builder = new StringBuilder(initialBuilderCapacity);
            int numberOfUrisInBatch = 0;

            while (allowedValueUriIterator.hasNext()) {

                // Each URI becomes a tab-indented, double-quoted literal on its own line, with
                // inner quotes escaped: a"b becomes "a\"b".
                builder.append("\t\t\"").append(allowedValueUriIterator.next().replace("\"", "\\\"")).append("\"\n");

                // A batch is sent when it is full or the last URI has been written. Example: 2,500
                // URIs with a maximum of 1000 give three queries of 1000, 1000 and 500.
                if (((++numberOfUrisInBatch) >= maximumNumberOfUrisPerQuery) || (!allowedValueUriIterator.hasNext() && (numberOfUrisInBatch > 0))) {

                    if (traceLogger.isTraceEnabled()) {
                        traceLogger.trace(new StringBuilder("Querying ShapeEnumDataPart2 for type ").append(typeUri).append(", numberOfUrisInBatch=").append(numberOfUrisInBatch).append(" ...").toString());
                    }

                    parameters.put("SUBJECT_URI", builder.toString());

                    final List<QueryResultsEntry> shapeEnumQueryResults = runQuery(MetaModelKind.LQE_ResourceShape, "ShapeEnumDataPart2", parameters, cacheNameQualifier, service);

                    if (traceLogger.isTraceEnabled()) {
                        if (shapeEnumQueryResults == null || shapeEnumQueryResults.isEmpty()) {
                            traceLogger.trace("No results");
                        } else {
                            traceLogger.trace(new StringBuilder("Results (").append(shapeEnumQueryResults.size()).append("):\n").append(QueryResultsEntry.formatQueryResultsEntries(shapeEnumQueryResults, "")).toString());
                        }
                    }

                    // Reset before the empty check so "continue" starts the next batch clean.
                    numberOfUrisInBatch = 0;
                    builder = new StringBuilder(initialBuilderCapacity);

                    if ((shapeEnumQueryResults == null) || shapeEnumQueryResults.isEmpty()) {
                        continue;
                    }

                    /*
                     * Associate each shapeEnumData result entry to the corresponding allowedValue service provider value in allowedValueQueryResults
                     */
                    for (QueryResultsEntry shapeEnumQueryResult : shapeEnumQueryResults) {

                        final String allowedValueUri = shapeEnumQueryResult.get(ENUM_URI_VAR);
                        final Set<String> serviceProviderUris = serviceProvidersForAllowedValue.get(allowedValueUri);

                        // Rows whose enum URI was not among Part 1's values are kept once,
                        // unchanged.
                        if (serviceProviderUris == null) {
                            assembledQueryResults.add(shapeEnumQueryResult);
                            continue;
                        }

                        // One row per service provider: a value seen with three providers and four
                        // Part 2 rows gives twelve rows.
                        for (String serviceProviderUri : serviceProviderUris) {
                            assembledQueryResults.add(shapeEnumQueryResult.add(SERVICE_PROVIDER_VAR, serviceProviderUri));
                        }
                    }
                }
            }
        }

        if (traceLogger.isTraceEnabled()) {
            traceLogger.trace(new StringBuilder("Assembled results (").append(assembledQueryResults.size()).append("):\n").append(QueryResultsEntry.formatQueryResultsEntries(assembledQueryResults, "")).toString());
        }

        return assembledQueryResults;
    }

    private int getMaximumNumberOfValuesForShapeEnumData() {

        final String value = AppConfiguration.getInstance().getRawProperty(shapeEnumDataMaximumNumberOfUrisProperty);

        if (value == null) {
            return shapeEnumDataDefaultMaximumNumberOfUris;
        }

        // Read on every call. A missing property gives 1000 silently; a non-number or a value
        // outside 5 to 10000 logs a warning and gives 1000.
        try {
            final int maximumNumberOfUris = Integer.parseInt(value);
            if (maximumNumberOfUris >= 5 && maximumNumberOfUris <= 10000) {
                return maximumNumberOfUris;
            }
        } catch (NumberFormatException e) {
        }

        logger.warn(new StringBuilder("Invalid value for the ").append(shapeEnumDataMaximumNumberOfUrisProperty).append(" property in app.properties. A default value of ").append(shapeEnumDataDefaultMaximumNumberOfUris).append(" will be used.").toString());
        return shapeEnumDataDefaultMaximumNumberOfUris;
    }

    public EndpointBean getDataSource() {
        return dataSource;
    }

    /**
     * Gets the number of errors encountered by this metamodel type data source.
     *
     * @return the error count
     */
    public int getEndpointErrorCount() {
        return endpointErrorCount.get();
    }

    /**
     * Run a query for specified metamodel kind and query data. If the query fails, an error message is reported using the
     * system log and the query status.
     * 
     * @param metaModelKind
     * @param queryName
     * @param parameters
     * @param cacheNameQualifier qualifier added to cache key name to distinguish between LQE queries with similar names.
     * @param service  for execution of queries.
     */
    public List<QueryResultsEntry> runQuery(MetaModelKind metaModelKind, String queryName, Map<String, Object> parameters, String cacheNameQualifier, BaseRestService service) {

        // A null query name (no LQE shapes or metrics URL for those kinds) runs nothing, counts no
        // error and returns null. A null result or a response error increments endpointErrorCount
        // and records a QueryError. A missing template records a QueryError without incrementing
        // the count. The thread-local endpoint URL is cleared before and after, and the thread's
        // HTTP context is restored in finally even when the query throws. updateTotals runs on
        // every call, with zero time and size when nothing ran.
        List<QueryResultsEntry> queryResults  = null;
        String                  errorMessage  = null;

        String queryString   = null;
        String dsQueryName   = getQueryFileName(queryName, dataSource);

        // Gremlin can return predicates with a type suffix; those are fixed up after the query
        boolean fixPredicates = "ds.gremlin.lqe".equals(dataSource.getDataSourceType()) && parameters.containsValue(PREDICATE_VAR);

        // Cleared first so a URL left by an earlier query on this thread is not used when this
        // call runs nothing.
        dataSource.setThreadLocalEndpointURL(null);
        String queryEndpointURL = dataSource.getEndpointURL();  // Default

        // Merged shapes and metric shapes go to their own LQE endpoints, not the data source URL.
        // While those URLs are unset, the query is skipped.
        if (metaModelKind == MetaModelKind.LQE_MergedShape) {
            queryEndpointURL = getLqeShapesEndpointURL();
            if (queryEndpointURL == null) {
                dsQueryName = null; // No query to execute
                // Don't even try to run the query - don't increment error count !!!
            }
        }

         else
        if (metaModelKind == MetaModelKind.LQE_MetricShape) {
            queryEndpointURL = getLqeMetricsEndpointURL();
            if (queryEndpointURL == null) {
                dsQueryName = null; // No query to execute
                // Don't even try to run the query - don't increment error count !!!
            }
        }

        // Save off HTTP context
        final HttpContext origHttpContext = ThreadContext.get();

        long queryRunTimeMillis = 0;

        try {

            if (dsQueryName != null) {

                // Add the 'limit' and 'timeout' parameters:
                //    limit=-1: No limit on the number of results retrieved from the LQE query.
                //    timeout: Server-side LQE query timeout, taken from the configured LQE read timeout.
                queryEndpointURL = new StringBuilder(queryEndpointURL).append(queryEndpointURL.contains("?") ? "&" : "?").toString();

                final long lqeReadTimeout = AppConfiguration.getInstance().getLQEReadTimeout();

                // Example: with a read timeout of 60000, ".../sparql" becomes
                // ".../sparql?limit=-1&timeout=60000", and ".../sparql?a=1" becomes
                // ".../sparql?a=1&limit=-1&timeout=60000".
                queryEndpointURL = new StringBuilder(queryEndpointURL).append("limit=-1&timeout=").append(lqeReadTimeout).toString();

                // Set only once the URL is complete, and cleared again in finally.
                dataSource.setThreadLocalEndpointURL(queryEndpointURL);

                // Get the query template 
                final MetamodelQueryStore queryStore = MetaModelManager.getQueryStore();
                queryString = queryStore.getQueryString(dsQueryName, parameters);

                if (queryString != null) {

                    // The data source's functional HTTP context is installed for this query; the
                    // saved context is put back in finally.
                    final HttpContext context = HttpContextFactory.createFunctionalHttpContext(AppConfiguration.getInstance().getServletContext(), dataSource);
                    ThreadContext.set(context);
                                      
                    final String cacheKey = computeQueryCacheKey(dsQueryName, cacheNameQualifier);
                    // With NoCaching every call goes to the endpoint; the cache key is still
                    // handed over.
                    final QueryRunner queryRunner = new QueryRunner(service, queryString, dataSource, QueryRunner.CachingType.NoCaching, cacheKey);
                    
                    long queryStart = System.currentTimeMillis();  // Only time actual query request !!
                    final IQueryResults rawQueryResults = queryRunner.runQuery();
                    queryRunTimeMillis = System.currentTimeMillis() - queryStart;

                    // These are static totals over all instances. They count only queries actually
                    // sent; skipped queries and missing templates don't count.
                    metaModelNumQueries.incrementAndGet();
                    metaModelQueriesDuration.addAndGet(queryRunTimeMillis);

                    if (rawQueryResults == null) {

                        // Query runner failed; set query status
                        endpointErrorCount.incrementAndGet();
                        // endpointComputationStatus exists only when the instance was built with a
                        // data source, which every query path here needs.
                        endpointComputationStatus.addQueryError(new QueryError(dsQueryName, "queryRunner.runQuery() returned null"));

                    } else {

                        // Query runner succeeded; but the query failed; set query status
                        errorMessage = rawQueryResults.getQueryResponseError();
                        if (errorMessage != null) {
                            endpointErrorCount.incrementAndGet();
                            endpointComputationStatus.addQueryError(new QueryError(dsQueryName, errorMessage));
                        }
                    }
                    
                    // Rows are converted even when the response carried an error message, so
                    // partial results can still be returned.
                    queryResults = (rawQueryResults == null) ? null : rawQueryResults.convertResultsToList();

                    // The listener sees the converted rows before the Gremlin suffix handling
                    // below, so it gets predicates exactly as the endpoint returned them.
                    if (queryListener != null) {
                        queryListener.queryExecuted(queryEndpointURL, dsQueryName, parameters, queryString, queryResults, queryRunTimeMillis);
                    }
                    
                    /*  Code needed to work around Gremlin bug that can leave predicate names with a suffix. Code placed here
                     *    so we don't have to search through result twice.
                     */
                    if (fixPredicates && queryResults != null) {
                            // Applies only to the Gremlin LQE data source, and only when some
                            // parameter value equals PREDICATE_VAR, that is, when the template
                            // returns predicates. A predicate ending in ".integer" loses that
                            // suffix, so "ns#priority.integer" becomes "ns#priority". Rewritten
                            // rows are collected and appended after the loop, so they end up at
                            // the end of the list.
                            List<QueryResultsEntry> resultsToAdd = new ArrayList<QueryResultsEntry>();
                            for (Iterator<QueryResultsEntry> queryResultIterator = queryResults.iterator(); queryResultIterator.hasNext();) {
                                QueryResultsEntry result = queryResultIterator.next();

                                String predicate = result.get(PREDICATE_VAR);
                                
                                for (String suffix : gremlinPredicateSuffixes) {
                                    if (predicate.endsWith(suffix)) {
                                        queryResultIterator.remove();
                                        int index = predicate.lastIndexOf(suffix);
                                        resultsToAdd.add(result.add(PREDICATE_VAR, predicate.substring(0, index)));
                                     }
                                }
                            }

                            if (!resultsToAdd.isEmpty()) {
                                queryResults.addAll(resultsToAdd);
                            }
                    }
                } 
                else { // queryString is null
                    // A missing template leaves queryResults null and endpointErrorCount
                    // unchanged; only the computation status records it.
                    errorMessage = SGSMessages.getClientString("SPARQLQueryStore_TemplateNotFound", Locale.getDefault());
                    endpointComputationStatus.addQueryError(new QueryError(dsQueryName, errorMessage));
                }
            }

        } catch (Exception e) {

            // A response error found before the exception is kept. Otherwise the exception message
            // is used, or "<class name> was thrown" when it has none.
            logger.error(e.getMessage(), e);
            if (errorMessage == null) {
                errorMessage = e.getMessage();
                if (errorMessage == null) {
                    errorMessage = new StringBuilder(e.getClass().getName()).append(" was thrown").toString();
                }
            }

            endpointErrorCount.incrementAndGet();
            endpointComputationStatus.addQueryError(new QueryError(dsQueryName, errorMessage));

        } finally {

            // Reset HTTP context
            ThreadContext.set(origHttpContext);
            // Reset here as well so later code on this thread doesn't pick up this query's URL.
            dataSource.setThreadLocalEndpointURL(null);
        }

        // Update computation status
        endpointComputationStatus.updateTotals(queryRunTimeMillis, (queryResults == null ? 0 : queryResults.size()));

        // Report results - error / warning / no warning
        if (errorMessage != null) {
            logger.error(new StringBuilder("Error: LQE query failed for '").append(dsQueryName).append("'  ").append(errorMessage).append("  (").append(cacheNameQualifier).append(" => ").append(queryEndpointURL).append(")").toString());

        } else if (logger.isDebugEnabled() // Always report in debug mode
                   || ((queryResults != null) && (queryResults.size() > 3000)) // Report if long list returned
                   || ((queryRunTimeMillis / 1000) > 60)) // Report if query took > 60 seconds
        {

            // Reached in debug mode, when more than 3000 rows came back, or when the whole seconds
            // of run time exceed 60. Integer division means 60,999 ms gives 60 and is not
            // reported, while 61,000 ms is.
            final float runTimeSecs = queryRunTimeMillis / 1000.0f;
            logger.info(new StringBuilder("LQE query results size for '").append(dsQueryName).append("' = ").append(queryResults == null ? "null" : queryResults.size()).append("  time (s) = ").append(String.format("%.1f", runTimeSecs)).append("  (").append(cacheNameQualifier).append(" => ").append(queryEndpointURL).append(")").toString());
        }

        return queryResults;
    }

    /**
     * Replaces the name and prefix of every ontology row whose URI matches a known shape model.
     * Matched rows move to the end of the list; others keep their place.
     */
    private void addShapeContributorsToResults(List<QueryResultsEntry> queryResults) {

        if (resourceShapeModelData == null) { // Not gaurded
            resourceShapeModelData = new ArrayList<ResourceShapeModelData>(knownResourceShapeModels.length);

            for (int i = 0; i < knownResourceShapeModels.length; i++) {

                final int colon         = knownResourceShapeModels[i].indexOf(':');
                final int equal         = knownResourceShapeModels[i].indexOf('=');
                final String prefix     = knownResourceShapeModels[i].substring(0, colon);
                final String name       = knownResourceShapeModels[i].substring(colon + 1, equal);
                final String regex      = knownResourceShapeModels[i].substring(equal + 1);

                resourceShapeModelData.add(new ResourceShapeModelData(regex, name, prefix));
            }
        }

        // Use an iterator so we can replace items
        List<QueryResultsEntry> resultsToAdd = new ArrayList<QueryResultsEntry>();

        for (Iterator<QueryResultsEntry> queryResultsIterator = queryResults.iterator(); queryResultsIterator.hasNext();) {

            QueryResultsEntry result = queryResultsIterator.next();
            String uri = result.get(ONTOLOGY_URI_VAR);

            Map<String, String> dataToAdd = new HashMap<String, String>();

            for (ResourceShapeModelData shapeData : resourceShapeModelData) {            
                // matches() requires the whole URI to match, hence the leading and trailing ".*"
                // in the patterns.
                if (shapeData.regexPattern.matcher(uri).matches()) {
                    dataToAdd.put(ONTOLOGY_NAME_VAR, shapeData.name);
                    dataToAdd.put(ONTOLOGY_PREFIX_VAR, shapeData.prefix);
                    break;
                }
            }

            if (!dataToAdd.isEmpty()) {
                queryResultsIterator.remove();
                resultsToAdd.add(result.add(dataToAdd));
            }
        }

        if (!resultsToAdd.isEmpty()) {
            queryResults.addAll(resultsToAdd);
        }
    }

    private void injectOntologyData(List<QueryResultsEntry> queryResults, OntologyData ontologyData, String typeUri) {

        List<QueryResultsEntry> newTriples = new ArrayList<QueryResultsEntry>();
        String                  INVERSE_LABEL_LANG_VAR  = INVERSE_LABEL_VAR + LANG_VAR_SUFFIX;
        String                  OBJECT_LANG_VAR         = OBJECT_VAR + LANG_VAR_SUFFIX;

        if ((queryResults == null) || (ontologyData == null)) {
            return;
        }

        /*
         * URI - SAME_AS_URI_VAR
         */
        Map<String, String> propertyUriSameAsTable = new HashMap<String, String>();

        //
        // Part I
        //
        for (Iterator<QueryResultsEntry> queryResultsIterator = queryResults.iterator(); queryResultsIterator.hasNext();) {
            final QueryResultsEntry triple = queryResultsIterator.next();
            // Every row must bind PREDICATE_VAR.
            final String predicate = triple.get(PREDICATE_VAR);

            // Filter out resource shape property URIs, they will be replaced by the merged property URIs
            if ( predicate.equals(MergedShape.describes.getURI())   ||
                 predicate.equals(MergedShape.superShape.getURI()) ||
                 predicate.equals(MergedShape.valueShape.getURI()) ||
                 predicate.equals(ResourceShapeManager.oslcdescribes.getURI()) ||
                 predicate.equals(JrsVocabulary.superShape.getURI())           ||
                 predicate.equals(ResourceShapeManager.oslcvalueShape.getURI()) ) {
                final String value = triple.get(OBJECT_VAR);
                // A reference to a resource shape with two merged shapes becomes two rows, each
                // with MERGED_URI_VAR set. References with no merged shape stay as they are.
                final Set<String> mergedShapeUris = ontologyData.mergedShapeUrisForResourceShapeUri.get(value);
                if ((mergedShapeUris != null) && !mergedShapeUris.isEmpty()) {
                    queryResultsIterator.remove();
                    for (String mergedShapeUri : mergedShapeUris) {
                        newTriples.add(triple.add(MERGED_URI_VAR, mergedShapeUri));
                    }
                }
            }
        }

        if (!newTriples.isEmpty()) {
            queryResults.addAll(newTriples);
            newTriples.clear();
        }

        //
        // Part II
        //
        for (Iterator<QueryResultsEntry> queryResultsIterator = queryResults.iterator(); queryResultsIterator.hasNext();) {
            final QueryResultsEntry triple = queryResultsIterator.next();
            final String uri             = triple.get(SUBJECT_VAR);
            final String predicate       = triple.get(PREDICATE_VAR);
            final String value           = triple.get(OBJECT_VAR);
            final String enumUri         = triple.get(ENUM_URI_VAR);
            final String enumValue       = triple.get(ENUM_VALUE_VAR);
            String serviceProvider = triple.get(SERVICE_PROVIDER_VAR);

            // An empty provider string, as set by queryShapeEnumDataTwoQueries, means no provider.
            if (serviceProvider != null && serviceProvider.isEmpty()) {
                serviceProvider = null;
            }

            //
            // Inject project URI/Name to serviceProvider predicate
            //
            if (predicate.equals(MergedShape.serviceProvider.getURI()) ||
                predicate.equals(ResourceShapeManager.oslcserviceProvider.getURI()) ||
                (predicate.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type") && 
                 value.equals(ResourceShapeManager.OslcProperty.getURI()) && 
                 serviceProvider != null))
             {
               
                // For serviceProvider predicates without a provider binding, the object value is
                // the provider URI. rdf:type rows reach here only with a binding.
                serviceProvider = (serviceProvider != null) ? serviceProvider : value;

                final QueryResultsEntry serviceProviderData = ontologyData.serviceProviderTable.get(serviceProvider);
                if (serviceProviderData != null) {
                    final String projectUri  = serviceProviderData.get(PROJECT_URI_VAR);
                    final String projectName = serviceProviderData.get(PROJECT_NAME_VAR);

                    // The row is replaced by a process_projectArea row that points at the project
                    // URI and carries its name. Unknown providers leave the row as it is.
                    queryResultsIterator.remove();
                    Map<String, String> additionalData = new HashMap<String, String>();
                    additionalData.put(SUBJECT_VAR,        uri);
                    additionalData.put(PREDICATE_VAR, ResourceShapeManager.process_projectArea.getURI() );
                    additionalData.put(OBJECT_VAR,         projectUri);
                    additionalData.put(PROJECT_NAME_VAR,     projectName);

                    newTriples.add(triple.add(additionalData));
                }
            }
            else if (predicate.equals(MergedShape.propertyDefinition.getURI()) ||
                     predicate.equals(ResourceShapeManager.oslcpropertyDefinition.getURI()))
            {

                // Inject sameAs - map
                final QueryResultsEntry sameAsData = predicateSameAsTable.get(value);
                // predicateSameAsTable is non-null here: getOntologyData loads it before any
                // OntologyData is returned, and releaseCachedOntologyData clears both together.
                if ((sameAsData != null) && (sameAsData.get(SAME_AS_URI_VAR) != null)) {
                    queryResultsIterator.remove();
                    final String sameAsUri = sameAsData.get(SAME_AS_URI_VAR);
                    // Records the rename for Part III, keyed by the row's subject.
                    newTriples.add(triple.add(SAME_AS_URI_VAR, sameAsUri));
                    //save off the resultant sameAs propertyUri
                    propertyUriSameAsTable.put(uri, sameAsUri);
                }

                // Inject inverse
                final List<QueryResultsEntry> inverseData = predicateInverseTable.get(value);
                // Whether the first row has a label decides for the whole list. The property
                // definition row itself stays, and one inverseLabel row per entry is added, with
                // its language when one is bound.
                if ((inverseData != null) && inverseData.get(0).get(INVERSE_LABEL_VAR) != null) {

                    for (QueryResultsEntry inverseTriple : inverseData) {
                        String inverseLabel = inverseTriple.get(INVERSE_LABEL_VAR);
                        String inverseLabelLang = inverseTriple.get(INVERSE_LABEL_LANG_VAR);

                        Map<String,String> newData = new HashMap<String,String>();
                        newData.put(SUBJECT_VAR, uri);
                        newData.put(PREDICATE_VAR, ResourceShapeManager.oslcinverseLabel.getURI() );
                        newData.put(OBJECT_VAR, inverseLabel);
                        if (inverseLabelLang != null && !inverseLabelLang.isEmpty()) {
                            newData.put(OBJECT_LANG_VAR, inverseLabelLang);
                        }
                        newTriples.add(new QueryResultsEntry(newData));
                    }
                }
            }
            else if ((enumUri != null) && !enumUri.isEmpty()) {

                // Inject enum
                List<QueryResultsEntry> enumValueResults = null;

                // queryOntologyTypes passes no type URI, so its enum rows always take the branch
                // without the table.
                if (typeUri != null) {
                    Map<String, List<QueryResultsEntry>> enumerationValueTable = ontologyData.enumerationValueTableForTypeUri.get(typeUri);
                    if (enumerationValueTable != null) {
                        enumValueResults = enumerationValueTable.get(enumUri);
                    }
                }

                if (enumValueResults != null) {

                    // The list inside enumerationValueTableForTypeUri is rewritten in place. A
                    // later row of this call with the same enum URI therefore sees the collapsed
                    // rows, and the filter leaves them as they are.
                    filterEnumValueResults(enumValueResults, ontologyData);
                    if (!enumValueResults.isEmpty()) {
                        queryResultsIterator.remove();
                        for (QueryResultsEntry enumValueResult : enumValueResults) {
                            newTriples.add(triple.add(enumValueResult));
                        }
                    }

                } else {

                    // With no cached enum data and no value, the enum URI serves as both value and
                    // name, with project URI and name added when the provider is known. A row that
                    // already has a value stays unchanged.
                    if (enumValue == null) { // There is no enumerated value

                        // Remove the original query result that is missing the enumeration value
                        queryResultsIterator.remove();

                        Map<String, String> additionalData = new HashMap<String, String>();
                        additionalData.put(ENUM_VALUE_VAR, enumUri);
                        additionalData.put(ENUM_NAME_VAR,  enumUri);

                        if (serviceProvider != null) {
                            final QueryResultsEntry serviceProviderData = ontologyData.serviceProviderTable.get(serviceProvider);
                            if (serviceProviderData != null) {
                                final String projectUri  = serviceProviderData.get(PROJECT_URI_VAR);
                                final String projectName = serviceProviderData.get(PROJECT_NAME_VAR);
                                if ((projectUri != null) && !projectUri.isEmpty()) {
                                    additionalData.put(PROJECT_URI_VAR, projectUri);
                                }
                                if ((projectName != null) && !projectName.isEmpty()) {
                                    additionalData.put(PROJECT_NAME_VAR, projectName);
                                }
                            }
                        }

                        newTriples.add(triple.add(additionalData));
                    }
                }
            }
        }

        if (!newTriples.isEmpty()) {
            queryResults.addAll(newTriples);
            newTriples.clear();
        }

        // Part III: Handle merged shapes changed URIs by the "sameAs" query
        if (!propertyUriSameAsTable.isEmpty()) {
            // Have to do the update here, code above modifies the list
            for (Iterator<QueryResultsEntry> queryResultsIterator = queryResults.iterator(); queryResultsIterator.hasNext();) {
                // Also renames rows appended in Part II, such as the inverse label rows.
                final QueryResultsEntry triple          = queryResultsIterator.next();
                final String            propertyUri     = triple.get(SUBJECT_VAR);
                final String            newPropertyUri  = propertyUriSameAsTable.get(propertyUri);
                if (newPropertyUri != null) {
                    queryResultsIterator.remove();      // Remove the old one
                    newTriples.add(triple.add(SUBJECT_VAR, newPropertyUri));
                }
            }
            if (!newTriples.isEmpty()) {
                queryResults.addAll(newTriples);
            }
        }
    }

    /**
     * Collapses the raw enum triples of one enum URI (one predicate/object pair per row) into one
     * row per project, language, name and parent. It only acts when the first row lacks
     * ENUM_NAME_VAR, so a list already collapsed passes through unchanged. Example: two projects,
     * one name in each of two languages and no parent give 2 x 2 x 1 x 1 = 4 rows.
     */
    private void filterEnumValueResults(List<QueryResultsEntry> enumValueDataResults, OntologyData ontologyData) {

        if ((enumValueDataResults.size() > 0) && (enumValueDataResults.get(0).get(ENUM_NAME_VAR) == null)) {

            final String OBJECT_LANG_VAR = OBJECT_VAR + LANG_VAR_SUFFIX;
            final String enumActualUri = enumValueDataResults.get(0).get(ENUM_URI_VAR);
            // A copy is needed because the list is cleared and refilled with the product below.
            final List<QueryResultsEntry> enumDataTriples = new ArrayList<QueryResultsEntry>(enumValueDataResults);

            Map<String, String> projectNameForUri = new HashMap<String,String>();
            Map<String, Set<String>> enumNameForLanguage = new HashMap<String, Set<String>>();
            Set<String> enumParents = new HashSet<String>();
            String enumStableUri = null;

            for (QueryResultsEntry oneTriple : enumDataTriples) {

                final String predicate = oneTriple.get(PREDICATE_VAR);
                final String object = oneTriple.get(OBJECT_VAR);
                final String object_lang = oneTriple.get(OBJECT_LANG_VAR);
                final String serviceProvider = oneTriple.get(SERVICE_PROVIDER_VAR);

                if (serviceProvider != null && !serviceProvider.isEmpty()) {
                    final QueryResultsEntry serviceProviderData = ontologyData.serviceProviderTable.get(serviceProvider);
                    if (serviceProviderData != null) {
                        final String projectUri = serviceProviderData.get(PROJECT_URI_VAR);
                        final String projectName = serviceProviderData.get(PROJECT_NAME_VAR);
                        projectNameForUri.put(projectUri, projectName);
                    }
                }

                if (DCTerms.title.getURI().equals(predicate) || RDFS.label.getURI().equals(predicate)) {

                    Set<String> objects = enumNameForLanguage.get(object_lang);
                    if (objects == null) {
                        objects = new HashSet<String>();
                        enumNameForLanguage.put(object_lang, objects);
                    }
                    objects.add(object);

                } else if (PROCESS_parentIteration_URI.equals(predicate) || SKOS_broader_URI.equals(predicate)) {

                    enumParents.add(object);

                } else if (OWL.sameAs.getURI().equals(predicate)) {

                    // The last owl:sameAs row wins; its object replaces the enum URI as
                    // ENUM_VALUE_VAR in every row.
                    enumStableUri = object;
                }
            }

            // Only counts are compared. When the projects found are at least as many as the known
            // service providers, the value is treated as valid everywhere and tagged ALL_PROJECTS.
            // With three providers in the table, values seen under three projects become
            // ALL_PROJECTS. Two providers in one project give one entry, so that project is kept.
            if (projectNameForUri.size() >= ontologyData.serviceProviderTable.size()) {
                // projectUri --> projectName covers every service provider; use all projects instead
                projectNameForUri.clear();
            }

            if (projectNameForUri.isEmpty()) {
                projectNameForUri.put(LQEEnumerationExtension.ALL_PROJECTS, LQEEnumerationExtension.ALL_PROJECTS);
            }

            if (enumNameForLanguage.isEmpty()) {
                // Without a title or label, the enum URI is the name, with no language.
                enumNameForLanguage.put(null, Collections.singleton(enumActualUri));
            }

            if (enumParents.isEmpty()) {
                // An empty parent stands for no parent, and ENUM_PARENT_VAR is then left out.
                enumParents.add("");
            }

            enumValueDataResults.clear();
            // Cartesian product:
            for (Map.Entry<String, String> projectsEntry : projectNameForUri.entrySet()) {
                final String projectUri = projectsEntry.getKey();
                final String projectName = projectsEntry.getValue();
                for (Map.Entry<String, Set<String>> enumNameForLanguageEntry : enumNameForLanguage.entrySet()) {
                    final String language = enumNameForLanguageEntry.getKey();
                    final Set<String> enumNames = enumNameForLanguageEntry.getValue();
                    for (String enumName : enumNames) {
                        for (String enumParent : enumParents) {
                            final Map<String, String> result = new HashMap<String, String>();
                            result.put(ENUM_NAME_VAR, enumName);
                            if (language != null && !language.isEmpty()) {
                                result.put(ENUM_NAME_LANG_VAR, language);
                            }
                            result.put(PROJECT_URI_VAR, projectUri);
                            result.put(PROJECT_NAME_VAR, projectName);
                            result.put(ENUM_VALUE_VAR, ((enumStableUri == null || enumStableUri.isEmpty()) ? enumActualUri : enumStableUri));

                            if (enumParent.length() > 0) {
                                result.put(ENUM_PARENT_VAR, enumParent);
                            }
                            enumValueDataResults.add(new QueryResultsEntry(result));
                        }
                    }
                }
            }
        }
    }

	/**
	 * Shared by all instances and data sources; resetQueryCounters clears them.
	 */
	private static AtomicInteger metaModelNumQueries = new AtomicInteger(0);
	private static AtomicLong  metaModelQueriesDuration = new AtomicLong(0);

	/**
	 * Reset query statistics
	 */
	public static void resetQueryCounters() {
        metaModelNumQueries.set(0);
        metaModelQueriesDuration.set(0);
	}

	/**
	 * Get LQE Query statistics for Supported applications
	 * @return the number of queries, total time and average time as text
	 */
    public static String getQueryTimeResults() {

		// Example: 4 queries taking 10,500 ms give "Num Reqs = 4  Req Time (s) = 10  Ave Time (ms)
		// = 2625". The zero check keeps the average from dividing by zero.
		StringBuilder buf = new StringBuilder("LQE Queries:");
        if (metaModelNumQueries.get() == 0) {
            buf.append("  none");

		} else {
			buf.append(new StringBuilder("  Num Reqs = ").append(metaModelNumQueries.get()).toString());
			buf.append(new StringBuilder("  Req Time (s) = ").append(metaModelQueriesDuration.get()/1000).toString());
			buf.append(new StringBuilder("  Ave Time (ms) = ").append((metaModelQueriesDuration.get()/metaModelNumQueries.get())).toString());
		}

		return buf.toString();
	}
    /**
     * Matches space, double quote, single quote, slash, @, # and $. "\\@" is an escaped @, so
     * backslash is not in the set. Colons and dots pass through.
     */
    public static final String REGEX_NORMALIZE_CHARS     = "[ \"'/\\@#$]";

    /**
     * Only the prefix-to-URL map is written; the reverse map is rebuilt on read.
     */
    public void writeMetaDataToCache(MetaModelCache cache) throws Exception {

        /*
         * Write mappings of Resource URI prefixes and ontology URLs ("PrefixMaps")
         */
        
        if (null != prefixes && null != prefixes.prefixToResourceURL)
        {
            cache.writeAttributeMap("prefixToUrl", prefixes.prefixToResourceURL);        
        }

    }

    /**
     * Replaces prefixes entirely and rebuilds the reverse map from the forward map. If two
     * prefixes share a URL, whichever comes last in iteration wins. The cast is unchecked; entries
     * are read as String attributes.
     */
    @SuppressWarnings("unchecked")
    public void readMetaDataFromCache(MetaModelCache cache) throws Exception {

        /*
         * Read mappings of Resource URI prefixes and ontology URLs ("PrefixMaps")
         */
        prefixes = new MetaModelManager.PrefixMaps();
        prefixes.prefixToResourceURL = (Map<String, String>) cache.readAttributeMap("prefixToUrl", MetaModelCache.Attr_Kind.String);
        
        if (null != prefixes.prefixToResourceURL)
        {
        
            for (String prefix : prefixes.prefixToResourceURL.keySet())
            {
                String URL = prefixes.prefixToResourceURL.get(prefix);
                prefixes.resourceURLToPrefix.put(URL, prefix);
            }
            
        }
    }
    
    @Override
    public String toString()
    {
        if (null == dataSource)
        {
            return getClass().getSimpleName() + "(dataSource=null)";
        }
        else
        {
            return getClass().getSimpleName() + "("
                   + "endpointURL=" + dataSource.getEndpointURL()
                   + ")";
        }
    }

    /**
     * Gets the endpoint computation status object for used by this metamodel type.
     * @return the endpoint computation status object
     */
    public EndpointComputationStatus getEndpointComputationStatus() {
        return endpointComputationStatus;
    }

    /**
     * Copies the statistics (such as number of errors and execution times) from another metamodel type object (such as one
     * that has just been computed) to this metamodel type object.
     * @param fromType metamodel type to copy statistics from
     */
    public void copyStatus(MetamodelType fromType) {
        // Both instances must have been built with a data source, since each needs its computation
        // status.
        endpointErrorCount.set(fromType.getEndpointErrorCount());
        endpointComputationStatus.copyStatisticsFrom(fromType.getEndpointComputationStatus());
    }
}
