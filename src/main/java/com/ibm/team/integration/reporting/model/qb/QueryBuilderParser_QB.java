/*
 * Turns a QueryBuilder JSON description of a report into SPARQL or Gremlin query text, using the
 * factory that matches the data source type. generateQuery runs the passes in a fixed order. Paths
 * become a tree of QB_GroupLogical and QB_Resource objects. Filters and result columns then attach
 * expressions to those resources, and the main query renders them. Shared state lives in the
 * factory's globalData map, keyed by class, where the factory-created objects find the locale,
 * language, metamodel manager, filters, variable list and root group. Each result column's JSON
 * then receives the computed variable name and type.
 */
package com.ibm.team.integration.reporting.model.qb;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.IProject;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.utils.SanitizeUtil;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.constants.XSDTypeMap;
import com.ibm.team.integration.reporting.model.exceptions.SPARQLRuntimeException;
import com.ibm.team.integration.reporting.model.filters.LimitScopeFilterItem;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import com.ibm.team.integration.reporting.model.qb.QB_Attribute.QB_AttrExtractionType;
import com.ibm.team.integration.reporting.model.qb.QB_Base.QB_QueryLanguage;
import com.ibm.team.integration.reporting.model.qb.QB_Column.QB_Modifier;
import com.ibm.team.integration.reporting.model.qb.QB_Column.QB_SortType;
import com.ibm.team.integration.reporting.model.qb.QB_Expression.QB_ExpressionType;
import com.ibm.team.integration.reporting.model.qb.QB_Filter.Filter;
import com.ibm.team.integration.reporting.model.qb.QB_Filter.GroupFilter;
import com.ibm.team.integration.reporting.model.qb.QB_Filter.PropertyFilter;
import com.ibm.team.integration.reporting.model.qb.QB_Filter.QB_FilterOp;
import com.ibm.team.integration.reporting.model.qb.QB_Resource.ExprInsertPosition;
import com.ibm.team.integration.reporting.model.qb.gremlin.Gremlin_Factory;
import com.ibm.team.integration.reporting.model.qb.sparql.Sparql_Factory;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderParser;
import com.ibm.team.integration.reporting.model.utils.JSONUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * QueryBuilder Parser (QB) is responsible for transforming a QueryBuilder JSON string into a runnable SPARQL
 * or Gremlin query.  This process is performed in multiple passes.  First, a data structure is
 * generated from the paths in the JSON string.  Every object in the path is represented as a
 * resource.  
 * 
 * The next step walks through the resource hierarchy and generates filter directives that apply to 
 * each resource.  Each resource contains a list of filter expressions that list the desired filters 
 * in the query.
 *
 * The final step generates the result table.  It lists all of the resources referenced in the result 
 * columns and any resources and properties referenced by the filters.
 */

public class QueryBuilderParser_QB extends QueryBuilderParser {

	private static Logger logger = Logger.getLogger(QueryBuilderParser_QB.class.getName());

	public static final String RTC_TIME_SPENT_MS_ID = "rtc_cm:timeSpent";

	public static final String ValidatedByUri = "http://open-services.net/ns/rm#validatedBy";

	public static final String ValidatedByTestPlanUri = "http://open-services.net/ns/rm#validatedByTestPlan";
		
	public static final String RDF_TYPE = "rdf:type";

	public static final String OSLC_SHAPE = "oslc:instanceShape";

	public static final String PROCESS_PROJECT_AREA = "process:projectArea";

	/**
	 * Name fragment joined with the count suffix to form the first entry of
	 * extractVariableSuffixes.
	 */
	private static final String ENUM_FILTER = "_enumFilterValue";
	
	private static final String MODIFIER_FILTER_VAR = "_filtered";
	/**
	 * CUSTOM_COLUMN_MODIFIER_SUFFIX begins with CUSTOM_COLUMN_SUFFIX, so a test for a plain custom
	 * name must first rule out the modifier suffix, as the expression branch of
	 * processResultColumns does.
	 */
	private static final String CUSTOM_COLUMN_SUFFIX = '_' + QueryBuilderConstants.custom;
	private static final String CUSTOM_COLUMN_MODIFIER_SUFFIX = '_' + QueryBuilderConstants.custom + "_CALC";

	/**
	 * Application ids that getApplicationForCompactRendering may return; any other derived name
	 * maps to null.
	 */
	private static Set<String> compactRenderingAppIds = new HashSet<String>();
	static {
		compactRenderingAppIds.add("cm");
		compactRenderingAppIds.add("qm");
		compactRenderingAppIds.add("rm");
		compactRenderingAppIds.add("config");
	}


	/**
	 * Suffixes that mark a reused variable name as an aggregate result. A column may have no
	 * stored drill-down name while no calculation columns exist. A reused name containing one of
	 * these after its first character then becomes that column's drill-down variable.
	 */
	private static final String[] modifierVariableSuffixes = new String[] {
		'_' + QueryBuilderConstants.avg, 
		'_' + QueryBuilderConstants.count, 
		'_' + QueryBuilderConstants.min, 
		'_' + QueryBuilderConstants.max, 
		'_' + QueryBuilderConstants.sum, 
		CUSTOM_COLUMN_MODIFIER_SUFFIX,
	};

	/**
	 * Suffixes cut from stored column names in extractColumnVariables; the first match wins, so
	 * the enum-filter count suffix must come before the bare count suffix, otherwise a name ending
	 * in it would be cut only back to the enum-filter fragment.
	 */
	private static final String[] extractVariableSuffixes = new String[] {
		ENUM_FILTER + '_' + QueryBuilderConstants.count, 
		'_' + QueryBuilderConstants.avg, 
		'_' + QueryBuilderConstants.count, 
		'_' + QueryBuilderConstants.min, 
		'_' + QueryBuilderConstants.max, 
		'_' + QueryBuilderConstants.sum, 
		CUSTOM_COLUMN_SUFFIX, 
	};

	/**
	 * Lower-case substrings that mark a custom select expression as an aggregate, which keeps its
	 * column out of the group-by set; they are matched as plain substrings, e.g. "COUNT(?a)"
	 * lowered to "count(?a)" matches.
	 */
	private static String[] customExpressionModifiers = new String[] {"avg(", "count(", "min(", "max(", "sum"};

	/**
	 * JSON key holding a result column's drill-down variable name; processResultColumns both reads
	 * it and writes it back, so a later run over the updated JSON finds the same name.
	 */
	private static String drillDownPropertyVariableName = "ddVariableName";

	/**
	 * ProjectId to project info map
	 */
	public static class QB_ProjectList extends HashMap<String, IProject>
	{
	}
	
	/**
	 * Variables used by the query and their data types 
	 */
	public static class QB_QueryVarList
	{
		public QB_QueryVarList(List<VariableBean> vars)
		{	
			variables = vars;	
		}
		List<VariableBean> variables;
	}
	
    /**
     * Every QB_* object here is obtained from this factory, so the concrete classes follow the
     * data source type.
     */
    private QB_Factory factory;
    /**
     * Map keyed by class that the factory's objects read from; generateQuery fills it before
     * building expressions.
     */
    private QB_GlobalData globalData;
	/**
	 * Target of the getMetaType, getMetaProperty and sanitizeValue delegation below.
	 */
	private QB_Formatter formatter;
    /**
     * Passed to the main query's initialize; null when the two-argument constructor is used.
     */
    private String reportName;

    public QueryBuilderParser_QB(final EndpointBean dataSource, final Locale locale) {
        this(dataSource, null, locale); 
    }

    public QueryBuilderParser_QB(final EndpointBean dataSource, final String reportName, final Locale locale) {
    	super(dataSource, locale);
        this.reportName = reportName;
        this.factory = null;
        // Only ds.sparql.lqe and ds.gremlin.lqe yield a factory; any other type leaves factory,
        // globalData and formatter null with just an error logged, so the other methods, which use
        // them, need one of these two types.
        QB_QueryLanguage queryKind = QB_QueryLanguage.Unknown;
        
        
        final String  dataSourceType = this.getDataSource().getDataSourceType();
		if ("ds.sparql.lqe".equals(dataSourceType)) {
        	factory = new Sparql_Factory(this.getDataSource());
        	queryKind = QB_QueryLanguage.SPARQL;
        }
        else if ("ds.gremlin.lqe".equals(dataSourceType)) {
        	factory = new Gremlin_Factory(this.getDataSource());
        	queryKind = QB_QueryLanguage.GREMLIN;
        }
        // Language, formatter and locale are published at once so objects created later can look
        // them up by class.
        if ( factory!= null) {
        	globalData = factory.getGlobalData();
        	globalData.put(QB_QueryLanguage.class, queryKind);
        	this.formatter = factory.createAbstractionInstance(QB_Formatter.class);
        	globalData.put(QB_Formatter.class, this.formatter);
        	globalData.put(Locale.class, locale );
        }
        else {
        	logger.error("Cannot create QB factory for the data source type: " + dataSourceType);
        }
    }

    @Override
    public void checkMetaModel(final IMetaModelManager metaModelManager) throws ModelHandleException
	{
		super.checkMetaModel(metaModelManager);
		// Storing the manager in globalData lets the factory's objects find it; generateQuery
		// calls this first so later type lookups use the current manager.
		globalData.put(IMetaModelManager.class, metaModelManager);
	}
	
    /**
     * Main interface for query builder
     * 
     * @param jsonStr - the QueryBuilder JSON
     * @param metamodelManager - metamodel used to resolve types and properties
     * @param userAccount - the current user
     * @param variables - output value, query result variables returned in this list
     * @param updatedJsonString - output value, updated JSON with the computed variable names
     * @param dynamicFilters - filter field and values extracted from the JSON
     * @return the generated query
     */
    public String generateQuery(String jsonStr, final IMetaModelManager metamodelManager,
                                final UserAccountBean userAccount, final List<VariableBean> variables, final String[] updatedJsonString,
                                final ReportFilterItems dynamicFilters) throws ModelHandleException {
    	checkMetaModel( metamodelManager);
        // The JSON is preprocessed with the user and dynamic filters before parsing, so every
        // later step works on the preprocessed text.
        jsonStr = preprocessJson(jsonStr, userAccount, dynamicFilters );

		// The output list, filters and user are published before any path, filter or column object
		// is created, so those objects can read them from globalData.
		final QB_QueryVarList queryVariables = new QB_QueryVarList(variables);
		globalData.put(QB_QueryVarList.class, queryVariables);
    	globalData.put(ReportFilterItems.class, dynamicFilters);
    	globalData.put(UserAccountBean.class, userAccount);

		final QB_MainQuery mainQuery = factory.createAbstractionInstance(QB_MainQuery.class);
		// The main query is registered only when initialize returns true, but it is used for
		// rendering either way.
		if (mainQuery.initialize(this.reportName)) {
			globalData.put(QB_MainQuery.class, mainQuery);
		}

		final JsonFactory jsonfactory = new JsonFactory();
        ObjectMapper mapper = null;
        JsonNode rootNode = null;
        // Parse and read failures are rethrown as ModelHandleException carrying only the exception
        // message.
        try {
	        JsonParser parser = jsonfactory.createJsonParser(new StringReader(jsonStr));
	        mapper = new ObjectMapper(jsonfactory);
            rootNode = mapper.readTree(parser);
        } catch (JsonParseException ex) {
            throw new ModelHandleException(ex.getMessage());
        } catch (IOException ex) {
            throw new ModelHandleException(ex.getMessage());
        }

        // The casts and lookups assume a root object with a QueryBuilder object member holding the
        // group members read below.
        ObjectNode root = (ObjectNode) rootNode;
        ObjectNode topNode = (ObjectNode) root.get("QueryBuilder");
        
        JsonNode manualEditNode = topNode.get(QueryBuilderConstants.manualEdit);
        // Only the text value "true" turns manual editing on; a JSON boolean true has a null
        // textValue and reads as off. When on, every result column takes the custom branch.
        boolean manualEdit = manualEditNode != null && "true".equals(manualEditNode.textValue());
        
        // The project list is registered even when empty; it is filled only from an array-valued
        // projects member.
        final QB_ProjectList projectList = new QB_ProjectList();
        globalData.put(QB_ProjectList.class, projectList);
        
        final JsonNode projectsNode = topNode.get(QueryBuilderConstants.projects);
        if(projectsNode != null ) {
	        if( projectsNode.isArray() ){
	        	processProjectsFilter(projectsNode, userAccount, dynamicFilters, projectList);        
	        }
        }
        
        // Paths are processed before filters and columns because both look resources up in the
        // tree built here; an empty top path group gives null and aborts with
        // SaveQueryBuilder_Empty.
        final JsonNode pathGroupNode = topNode.get(QueryBuilderConstants.topPathGroup).get(QueryBuilderConstants.group);
        final QB_GroupLogical rootPathGroup = processPathGroup(pathGroupNode, dynamicFilters);
        if ( rootPathGroup == null)
        	throw new ModelHandleException("SaveQueryBuilder_Empty");
        globalData.put(QB_GroupLogical.class, rootPathGroup );
        
        final JsonNode allColumnsNode = topNode.get(QueryBuilderConstants.resultColumns); 
        // Variable names already stored in the JSON are saved on the matching resources before
        // filters and columns compute their property variables.
        if(allColumnsNode != null && allColumnsNode.isArray()){
            extractColumnVariables( rootPathGroup, allColumnsNode);
        }
        
        final JsonNode filterGroupNode = topNode.get(QueryBuilderConstants.topFilterGroup).get(QueryBuilderConstants.group);

        // The filter tree is built into qbFilters, which is registered only when initialize
        // accepts the group node; processFilterGroup still runs whenever the node exists.
        QB_Filter qbFilters = factory.createAbstractionInstance(QB_Filter.class);
        if (qbFilters.initialize( (ObjectNode)filterGroupNode) ) {
        	globalData.put(QB_Filter.class, qbFilters);
        }
        
        if (filterGroupNode != null) {
            processFilterGroup(qbFilters, (ObjectNode) filterGroupNode, rootPathGroup, userAccount, null );
        }
        
        JsonNode columnsNode = allColumnsNode;
        // With no columns member, a non-array one or an empty array, default columns built from
        // the JSON text are used instead; extractColumnVariables has already seen only the
        // original member.
        if (columnsNode == null || !columnsNode.isArray() || ((ArrayNode) columnsNode).size() == 0) {
            columnsNode = createJsonNodeForDefaultColumns(jsonStr, metamodelManager);
        }
        processResultColumns(qbFilters, columnsNode, rootPathGroup, mainQuery, userAccount, manualEdit);
        
        final int indent = 0;
        StringBuilder query = new StringBuilder();
        // Rendering comes only after all expressions are attached; reconcileVariableNames then
        // works on rootNode, whose result columns processResultColumns has already updated in
        // place.
        mainQuery.generateQuery(query, indent);
        
        reconcileVariableNames(rootNode);

		// The updated JSON is written back only while building a report and when the caller passed
		// an output slot; otherwise the changes made to rootNode are dropped.
		if(updatedJsonString != null && dynamicFilters.isBuilding()) {
            try {
                final StringWriter w = new StringWriter();
                final JsonGenerator generator = jsonfactory.createJsonGenerator(w);
                mapper.writeTree(generator, rootNode);
                updatedJsonString[0] = w.toString();
            } catch (JsonParseException ex) {
                throw new ModelHandleException(ex.getMessage());
            } catch (IOException ex) {
                throw new ModelHandleException(ex.getMessage());
            }
        }
			
		return query.toString();
    }

    /**
     * Recursively turns a path group into a QB_GroupLogical. Each entry is either a nested group,
     * added when it is not empty, or a path, which gets its own QB_GroupResource holding the
     * resources of its conditions. Returns null when the group has no entries, which generateQuery
     * treats as an empty query.
     */
    private QB_GroupLogical processPathGroup(JsonNode pathGroupNode, final ReportFilterItems dynamicFilters) throws ModelHandleException {

    	QB_GroupLogical pathGroup = null;
        final JsonNode pathsAndGroups = pathGroupNode.get(QueryBuilderConstants.pathsAndGroups);
        if (pathsAndGroups != null && pathsAndGroups.size() > 0) {
            final String operation = pathGroupNode.get(QueryBuilderConstants.operation).textValue();
            pathGroup = factory.createAbstractionInstance(QB_GroupLogical.class);
            // The operation text is compared with OR; any other value makes an AND group.
            pathGroup.initialize(operation.equals(QueryBuilderConstants.OR));
            final int numPathsAndGroups = pathsAndGroups.size();
            for (int i = 0; i < numPathsAndGroups; i++) {
                final JsonNode pathNode = pathsAndGroups.get(i).get(QueryBuilderConstants.path);
                final JsonNode groupNode = pathsAndGroups.get(i).get(QueryBuilderConstants.group);
                if (groupNode != null)  {
                	final QB_Group childGroup = processPathGroup(groupNode, dynamicFilters);
                	if (childGroup != null) {
                		pathGroup.addMember(childGroup);
                	}
                }
                else if (pathNode != null)  {
                	final QB_GroupResource resGroup = factory.createAbstractionInstance(QB_GroupResource.class);
                	pathGroup.addMember(resGroup);
                	
                    final JsonNode conditionsNode = pathNode.get(QueryBuilderConstants.conditions);
                    // Analyze path elements
                    QB_ExpressionType relationKind = QB_ExpressionType.Required;
                    if (pathNode.get(QueryBuilderConstants.optional) != null) {
                        relationKind = QB_ExpressionType.Optional;
                    }
                    else if (pathNode.get(QueryBuilderConstants.notExists) != null) {
                    	relationKind = QB_ExpressionType.NotExists;
                    }
                    // relationKind is not reset per condition: a condition marked optional makes
                    // later unmarked conditions of the same path optional too, and once NotExists
                    // is reached every later link stays NotExists.
                    for (int n = 0; n < conditionsNode.size(); n++) {
                        final JsonNode condition = conditionsNode.get(n).get(QueryBuilderConstants.condition);
                        // Source and target are resolved per condition, so a type that recurs in
                        // one path reuses the resource and variables when exactly one match
                        // exists.
                        final QB_Resource sourceResource = getResourceInGroup(condition, QueryBuilderConstants.domain,
                                            QueryBuilderConstants.domainLabel, pathGroup, resGroup);
                        final JsonNode propertyHierNode = condition.get(QueryBuilderConstants.id);
                        if (propertyHierNode != null) {
	                        // if the path use NotExists, then all links in that path are NotExists
                        	if (relationKind != QB_ExpressionType.NotExists) {
                        		if (condition.get(QueryBuilderConstants.required) != null) {
		                            relationKind = QB_ExpressionType.Required;
	                        	}
		                        else if (condition.get(QueryBuilderConstants.optional) != null) {
		                            relationKind = QB_ExpressionType.Optional;
		                        }
		                        else if (condition.get(QueryBuilderConstants.notExists) != null) {
		                        	relationKind = QB_ExpressionType.NotExists;
		                        }
	                        }
	                        
	                        // The id holds one or more comma-separated property short ids, e.g.
	                        // "a,b" yields two QB_Relationship expressions collected in one
	                        // QB_CompoundOR between the same source and target.
	                        String propertyHier = propertyHierNode.textValue();
	                        final String[] propertyList = ((propertyHier != null) ? propertyHier.split(",") : new String[0]);
	                        final QB_Resource targetResource = getResourceInGroup(condition, QueryBuilderConstants.target,
	                                    QueryBuilderConstants.targetLabel, pathGroup, resGroup);
							
	                        sourceResource.addNextResourceInPath(targetResource);
	                        final QB_CompoundOR orExpr = factory.createAbstractionInstance(QB_CompoundOR.class);
	                        orExpr.initialize(true);
	                        
	                        for (String propId: propertyList) {
	                        	final IMetaProperty foundProperty =  sourceResource.getMetaType().getPropertyForShortId(propId,null);
	                        	final QB_Relationship nextExpr = factory.createAbstractionInstance(QB_Relationship.class);
	                        	nextExpr.setExpressionType(relationKind);
	                        	nextExpr.initialize(sourceResource, foundProperty, targetResource);
	                        	orExpr.add(nextExpr);
	                        }
	                        // Placement depends on the link kind. Required links go at the start
	                        // of the source's expressions. Optional links go on the target's
	                        // Compute position for SPARQL, or at the end of the source for
	                        // Gremlin, and the target is marked Optional. NotExists marks the
	                        // target and adds the links at the source's Compute position.
	                        if ( relationKind == QB_ExpressionType.Required)
	                        {
	                        	sourceResource.addExpression(orExpr, ExprInsertPosition.AtStart, null);
	                        }
	                        else
	                        {
		                        if (relationKind == QB_ExpressionType.Optional)
		                        {
		                        	final QB_QueryLanguage queryLanguage = globalData.get(QB_QueryLanguage.class);
		                        	if ( queryLanguage == QB_QueryLanguage.SPARQL)
		                        	{
		                        		targetResource.addExpression(orExpr, ExprInsertPosition.Compute, null);
		                        	}
		                        	else if ( queryLanguage == QB_QueryLanguage.GREMLIN)
		                        	{
		                        		sourceResource.addExpression(orExpr, ExprInsertPosition.AtEnd, null);
		                        	}	                        	
		                        	targetResource.setExpressionType(QB_ExpressionType.Optional);
		                        }
		                        else if (relationKind == QB_ExpressionType.NotExists)
		                        {
		                        	targetResource.setExpressionType(QB_ExpressionType.NotExists);
		                        	sourceResource.addExpression(orExpr, ExprInsertPosition.Compute, null);
		                        }
	                        }
	                    }
                    }
                }
            }
        }
        return pathGroup;
    }
    
    /**
     * Builds a GroupFilter for this JSON group under parentFilter and attaches each property
     * filter to the resources of its domain. The group filter is created before the empty check,
     * so an empty filtersAndGroups still creates one. Nested groups recurse with the current group
     * as parent; groups judged empty by isEmptyGroup are skipped.
     */
    private void processFilterGroup(final QB_Filter qbFilters, final ObjectNode filterGroupNode,
            final QB_GroupLogical rootPathGroup, final UserAccountBean userAccount, final GroupFilter parentFilter) throws ModelHandleException {
        final String operation = filterGroupNode.get(QueryBuilderConstants.operation).textValue();
		
		GroupFilter currentGroupFilter = qbFilters.createGroupFilter( operation.equals(QueryBuilderConstants.OR), parentFilter);
        
        final JsonNode filtersAndGroups = filterGroupNode.get(QueryBuilderConstants.filtersAndGroups);
        if (filtersAndGroups != null) {
            final int numFiltersAndGroupsNodes = filtersAndGroups.size();
            if (numFiltersAndGroupsNodes == 0)
                return;
            nextFilterAndGroup_Label: for (int i = 0; i < numFiltersAndGroupsNodes; i++) {
                final JsonNode filterNode = filtersAndGroups.get(i).get(QueryBuilderConstants.filter);
                if (filterNode != null) {
		        	final String domainId = filterNode.get(QueryBuilderConstants.domain).textValue();
	        		final String domainTypeLabel = getFilterDomainLabel(filterNode);
		        	// Resources are matched by domain id and label; a filter with no match aborts
		        	// with SaveQueryBuilder_IrrelvantFilter naming the label.
		        	List<QB_Resource> resourceList = rootPathGroup.findResource(domainId, domainTypeLabel);
		        	if (resourceList != null && resourceList.size() != 0) {
			            
	        			final String attrId = filterNode.get(QueryBuilderConstants.id).textValue();
			            // The meta type and property are taken from the first match and used for
			            // every match.
			            final IMetaType metaType = resourceList.get(0).getMetaType();

             	        final IMetaProperty property = metaType.getPropertyForShortId(attrId, null);
	            			
             	        // The filter is dropped only when every matched resource is NotExists.
             	        // E.g. matches [NotExists, Optional] keep it, [NotExists] drops it. A
             	        // dropped filter still continues to the next entry.
             	        boolean ignoreFilter = true; 
             	        
           				for(final QB_Resource r: resourceList) {
        	            	final QB_ExpressionType exprType = r.getExpressionType();
        	            	if (exprType != QB_ExpressionType.NotExists) {
        	            		ignoreFilter = false;
        	            		break;
        	            	}
           				}

           				if (!ignoreFilter) {
	               			final PropertyFilter propertyFilter = qbFilters.createPropertyFilter(
	               										resourceList.get(0), property, filterNode, userAccount);
	                        
	                        currentGroupFilter.addFilter(propertyFilter);
	                        
	                        // unassigned operator is equivalent to 'exists()' test
	                        // if the current group is OR group, then all property under this group must be 'optional'
	                        boolean isOrGroup = currentGroupFilter.isOrGroup();
	                        Filter pGroup = currentGroupFilter.getParent();
	                        while (isOrGroup == false && pGroup!=null) {
	                        	if (pGroup instanceof GroupFilter)
	                        	{
		                        	isOrGroup = ((GroupFilter)pGroup).isOrGroup();
		                        	pGroup = ((GroupFilter)pGroup).getParent();
	                        	}
	                        }
	                        
	                        final boolean optionalAttr = propertyFilter.getOperator() == 
	                        			QB_FilterOp.NotAssigned || isOrGroup; // result is in OR group (i.e. an optional pattern)
	                        
	                        QB_Variable nextVar = null;
	                        for(final QB_Resource r: resourceList) {
	                            QB_Expression nextExpr = null;
	                            
	                            // xsd:anyURI filters use the resource variable and add no
	                            // expression; other ids get a property variable and a QB_Attribute
	                            // carrying the filter.
	                            if (attrId.equals("xsd:anyURI")) {
	                            	nextVar = r.getResourceVar();
	                            }
	                            else {
	                            	nextVar = r.computePropertyVariable(attrId);
	                            
		                            final QB_Attribute extractProperty= factory.createAbstractionInstance(QB_Attribute.class);
		                            extractProperty.initialize(r, property, nextVar, propertyFilter);
		                            extractProperty.setExpressionType(optionalAttr? QB_ExpressionType.Optional: QB_ExpressionType.Required);
		                            nextExpr = extractProperty;
		                        
	                            }
	                            // hasExpression keeps a resource from receiving an expression it
	                            // already reports having when the same property is filtered more
	                            // than once.
	                            if (nextExpr != null && r.hasExpression(nextExpr) == null) {
	                            	r.addExpression(nextExpr,ExprInsertPosition.Compute, null);
	                            }
	                                
	                        }
           				}
           				
           				// Handled filter entries move straight to the next entry, so the exception
           				// below is reached only for an unmatched filter and the group branch only
           				// for entries without a filter member.
           				continue nextFilterAndGroup_Label;
		        	}
		        	throw new ModelHandleException("SaveQueryBuilder_IrrelvantFilter", new String[] {domainTypeLabel});
                }
                JsonNode groupNode = filtersAndGroups.get(i).get(QueryBuilderConstants.group);
                if (groupNode != null && isEmptyGroup(groupNode) == false) {
                    processFilterGroup(qbFilters, (ObjectNode) groupNode, rootPathGroup, userAccount, currentGroupFilter);
                }
            }
        }
        return;
    }

	/**
	 * Turns the visible result columns into select, group-by and calculation columns of
	 * mainSelect, appends their VariableBeans to the shared list and writes the chosen variable
	 * name and type back into each column's JSON. Two passes run over the same filtered list. The
	 * first creates one QB_CalcColumn per column with a parsed modifier, in column order. The
	 * second consumes them by a running index, so both passes must count those columns
	 * identically.
	 */
	private void processResultColumns(final QB_Filter qbFilters, final JsonNode allColumnsNode, 
			final QB_GroupLogical rootPathGroup, final QB_MainQuery mainSelect, 
			final UserAccountBean userAccount, final boolean manualEdit) throws ModelHandleException {
		final QB_QueryVarList queryVariables = globalData.get(QB_QueryVarList.class);
		
		// filter out hidden columns
		final List<JsonNode> columnsNode = new ArrayList<JsonNode>();
		// Hidden columns are dropped before both passes, so colNum below counts visible columns
		// only and is the order VariableBean records.
		for (int colNum = 0; colNum < allColumnsNode.size(); colNum++) {
			ObjectNode resultColumnNode = (ObjectNode) allColumnsNode.get(colNum).get(QueryBuilderConstants.resultColumn);
			if (resultColumnNode != null && resultColumnNode.get(QueryBuilderConstants.hide) == null) {
				columnsNode.add(allColumnsNode.get(colNum));
			}
		}

		final List<QB_CalcColumn> calcColumns = new ArrayList<QB_CalcColumn>();
        final boolean isMetric = rootPathGroup.containsMetricResource();
        boolean genericColumns = false;

        // first pass to create counter expressions (i.e. sum, count, etc)
        for (int colNum = 0; colNum < columnsNode.size(); colNum++) {
        	ObjectNode resultColumnNode = (ObjectNode) columnsNode.get(colNum).get(QueryBuilderConstants.resultColumn);
            if (resultColumnNode != null) {

            	final JsonNode modifierNode = resultColumnNode.get(QueryBuilderConstants.modifier);
				// A column counts as a calculation only when parse returns non-null; the second
				// pass repeats exactly this test.
				final QB_Modifier modifier = modifierNode != null? QB_Modifier.parse(modifierNode.textValue()) : null;
				
		        if (modifier != null) {
		        	final String domainId = resultColumnNode.get(QueryBuilderConstants.domain).textValue();
		        	final String domainTypeLabel = resultColumnNode.get(QueryBuilderConstants.domainLabel).textValue();
		            final List<QB_Resource> resourceList = rootPathGroup.findResource(domainId, domainTypeLabel);
		            
		            final QB_CalcColumn calcCol = factory.createAbstractionInstance(QB_CalcColumn.class);
		            // The calculation column gets every resource matching the column's domain and
		            // label and is registered on the main select at once.
		            calcCol.initialize(resourceList);
		            
		            calcColumns.add(calcCol);
		            mainSelect.addCalculatedColumn(calcCol);
		            
		        }
		        
				final String attrId = resultColumnNode.get(QueryBuilderConstants.id).textValue();
				// Any jrs:versionSkew column makes the result mix aggregated and plain columns, so
				// the second pass puts plain columns into the group-by.
				if ("jrs:versionSkew".equals(attrId)) {
					genericColumns = true;
				}
			}
		}
        
        // second pass to create Select or Group By expressions
        int calcColnum = 0;
        
        final Set<QB_Variable> definedVars = new HashSet<QB_Variable>();
        for (int colNum = 0; colNum < columnsNode.size(); colNum++) {
            final ObjectNode resultColumnNode = (ObjectNode) columnsNode.get(colNum).get(QueryBuilderConstants.resultColumn);
            if (resultColumnNode != null) {
                final String attrId = resultColumnNode.get(QueryBuilderConstants.id).textValue();
                
                final String domainId = resultColumnNode.get(QueryBuilderConstants.domain).textValue();
               
                boolean customExpr = false;
                IMetaProperty property = null;
                // A column is custom when its id or domain is the custom marker, when the query
                // was edited by hand, or when the metamodel has no such property; custom columns
                // only add a VariableBean from their stored name, type and label.
                if (attrId.equals(QueryBuilderConstants.CustomColumnId) || QueryBuilderConstants.CustomDomain.equals(domainId) || manualEdit) {
                	customExpr = true;
                } else {
                	// retrieve meta property - check if custom column or metamodel property
                	property = getMetaProperty(domainId, attrId);
                	if (property == null) {
                		customExpr = true;
                	}
                }
                
                // check sort type and order
				QB_SortType sortType = null;
				// Sorting needs a sortType and a positive integer sortOrder; e.g. order "2" with
				// the descending text gives Descending at 2, while a non-numeric order or an
				// unknown sort text resets the order to 0 and leaves sortType null.
				int sortOrder = 0;

				JsonNode sortTypeNode = resultColumnNode.get(QueryBuilderConstants.sortType);
				if (sortTypeNode != null) {
					JsonNode sortOrderType = resultColumnNode.get(QueryBuilderConstants.sortOrder);
					if (sortOrderType != null) {
						try { 
							sortOrder = Integer.parseInt(resultColumnNode.get(QueryBuilderConstants.sortOrder).textValue());
						} catch (NumberFormatException e) {
							sortOrder = 0;
						}
					}
					if (sortOrder > 0) {
						final String sortTypeText = resultColumnNode.get(QueryBuilderConstants.sortType).textValue();
						if (QueryBuilderConstants.sortTypeAscend.equalsIgnoreCase(sortTypeText)) {
							sortType = QB_SortType.Ascending;
						} else if (QueryBuilderConstants.sortTypeDescend.equalsIgnoreCase(sortTypeText)) {
							sortType = QB_SortType.Descending;
						} else {
							sortOrder = 0;
						}
					}
				}

                if (customExpr) {
                	// keep the calculation column counter in step with the first pass
                	final JsonNode customModifierNode = resultColumnNode.get(QueryBuilderConstants.modifier);
                	if (customModifierNode != null && QB_Modifier.parse(customModifierNode.textValue()) != null) {
                		calcColnum++;
                	}
                	// verify custom column type and add it to the result headers
                	final JsonNode varNode = resultColumnNode.get(QueryBuilderConstants.variableName); 
                	if (varNode != null) {
	    				final String varName = varNode.textValue();
	    				final String columnLabel = JSONUtils.getString(resultColumnNode, QueryBuilderConstants.customLabel);
	    				final String varType = resultColumnNode.get(QueryBuilderConstants.variableType).textValue();
	                	// The label falls back to the variable name when no custom label is set; a
	                	// custom column without variableName adds nothing.
	                	queryVariables.variables.add(new VariableBean(varName, //  column name
	                				varType, // column type
	                				(columnLabel==null || columnLabel.length()==0) ? varName: columnLabel, // column label 
	                					colNum)); // original column order in JSON
	                }
                    continue;
                }
                
				final String columnTypeUri = resultColumnNode.get(QueryBuilderConstants.domainLabel).textValue();
                // containingType is only used at the end to pick a compact-rendering application
                // for anyURI columns.
                final IMetaType containingType = getMetaType(domainId, metamodelManager); 
                
                String typeLabel = columnTypeUri;
                // Cuts the bracketed suffix and the space before it, e.g. "Work Item [Defect]" has
                // "[" at 10 and becomes "Work Item".
                int index = typeLabel.lastIndexOf("[");
                if( index > 0 ) {
					// strip the trailing " [...]" part of the label
                    typeLabel = typeLabel.substring(0, index-1);
                }
                
                // required holds the column label: the custom label when present, otherwise the
                // property's display name set below; error messages also use it.
                String required = null;
                if (resultColumnNode.get(QueryBuilderConstants.customLabel) != null) {
					required = resultColumnNode.get(QueryBuilderConstants.customLabel).textValue();
                }
                final List<QB_Resource> resourceList = rootPathGroup.findResource(domainId, typeLabel);
                if (resourceList == null || resourceList.size() == 0) {
                    throw new ModelHandleException("SaveQueryBuilder_IrrelvantResultColumn",
                                        new String[] {required, typeLabel});
                }
				
				// The concept variable of the first match is the total for percentages and the
				// counted value for filtered counts.
				final QB_Variable extractVariable = resourceList.get(0).getConceptVar();

				final boolean versionSkew = "jrs:versionSkew".equals(attrId);

				QB_CalcColumn calcCol = null;
				final JsonNode modifierNode = resultColumnNode.get(QueryBuilderConstants.modifier);
				QB_Modifier modifier = modifierNode != null? QB_Modifier.parse(modifierNode.textValue()) : null;
				
				if (modifier != null) {
					// The running index follows the first pass, e.g. columns [plain, count, sum]
					// give the count column calcColumns[0] and the sum column calcColumns[1].
					calcCol = calcColumns.get(calcColnum++);
				}

				
				// check if a variable name is passed with the column 
				QB_Variable matchingVar = null;
				
				final JsonNode matchingVarNode = resultColumnNode.get(QueryBuilderConstants.variableName);
				// A non-empty variableName from an earlier generation is reused as the output name
				// where the branches below allow it.
				if ( matchingVarNode  != null && matchingVarNode.textValue().length() > 0) {
					matchingVar = factory.createAbstractionInstance(QB_Variable.class);
					matchingVar.initialize( matchingVarNode.textValue());
						
				}
				
				// A reused title name is mapped to its URL form, e.g. "title_3" gives "URL" + "_3"
				// + "_title" = "URL_3_title".
				if ( matchingVar != null && matchingVar.getRawName().startsWith("title") && matchingVar.getRawName().length()>5 )
					// title_x > URL_x_title
				{
					String varName = "URL" + matchingVar.getRawName().substring(5) + "_title";
					matchingVar.initialize(varName);
				}

				// The drill-down variable comes from the stored ddVariableName; failing that, and
				// only while no calculation columns exist, a reused name with an aggregate suffix
				// after its first character is taken.
				QB_Variable dDvar = null;
				JsonNode ddPropertyNode = resultColumnNode. get( drillDownPropertyVariableName);
				if ( ddPropertyNode != null && ddPropertyNode.textValue().length() > 0) {
					dDvar = factory.createAbstractionInstance(QB_Variable.class);
					String ddVarName = ddPropertyNode.textValue();
					dDvar.initialize(ddVarName);
				}
				else if ( calcColumns.size() == 0 && matchingVar != null)
				{// try to detect the match from variable name
					for (String modifierSuffix: modifierVariableSuffixes)
					{
						int modifierIndex = matchingVar.getRawName().indexOf(modifierSuffix);
						if (modifierIndex > 0) {
							dDvar = matchingVar;
							break;
						}
					}
				}
				
				
				if ( dDvar != null) {
					resultColumnNode.put(drillDownPropertyVariableName, dDvar.getRawName());
				}
				
				PropertyFilter propertyFilter = null;

				QB_Attribute filterExpr = null;

				// Attribute has filter pre-defined, request filter if filter is enabled
				final JsonNode filterType = resultColumnNode.get(QueryBuilderConstants.filterRelativeDateOp);
				// A column filters itself when it has a non-empty relative date operator or filter
				// values other than a single JSON null; e.g. [null] is no filter, while [null,
				// null] is.
				final boolean isDateFilter = filterType != null && filterType.textValue().length() > 0;

				JsonNode filterValues = resultColumnNode.get(QueryBuilderConstants.filterValue);
				final boolean isValueFilter = filterValues != null && filterValues.size() > 0 && (filterValues.size() > 1 || (filterValues.size() == 1 && !filterValues.get(0).isNull()));
				boolean isFilter = isDateFilter || isValueFilter;

				QB_Variable attributeVar = null; 

				// xsd:anyURI columns use the resource variable. With a drill-down variable they
				// only add a bind from the concept variable and are then skipped. No select
				// column, VariableBean or JSON update is recorded for them.
				if (attrId.equals("xsd:anyURI")) {
					attributeVar = resourceList.get(0).getResourceVar();
					if ( dDvar != null) {// add the mapping between the resource var and raw var
						QB_Bind mapping = factory.createAbstractionInstance(QB_Bind.class);
						mapping.initialize(extractVariable, dDvar);
						
						for(final QB_Resource r: resourceList)
							r.addBindExpression(mapping);
						continue;
					}
				}
				else {
					if (versionSkew) {
						// Version skew only needs the property variable here; its counting
						// expression is built in the select step below.
						attributeVar = resourceList.get(0).computePropertyVariable(attrId);
					}
					else {
						
						attributeVar = resourceList.get(0).computePropertyVariable(attrId);
						
						// Title and filtered columns are extracted as Required, every other
						// property as Optional.
						final boolean optional = !(attrId.equals("dcterms:title") || isFilter );
						
						// On a calculation column the filter becomes a FilterOnly attribute kept
						// in filterExpr; it is used later only for Count, where it turns the
						// column into a filtered counter.
						if (isFilter) {
							propertyFilter = qbFilters.createPropertyFilter(resourceList.get(0), property, resultColumnNode, userAccount);

		            		if ( modifier != null) {
								filterExpr = factory.createAbstractionInstance(QB_Attribute.class);
								if (filterExpr.initialize(resourceList.get(0), property, attributeVar, propertyFilter)) {
									filterExpr.setExpressionType(optional? QB_ExpressionType.Optional: QB_ExpressionType.Required);
									filterExpr.setExtractionType(QB_AttrExtractionType.FilterOnly);
								}
								else
									filterExpr = null;
		            		}
						}

		            	// Without a calculation column the value is extracted on each matching
		            	// resource; with one, a single ValueOnly attribute on the first match goes
		            	// into the calculation column instead.
		            	if (calcCol == null)
		            	{	// value extracting expression for this property
			            	for(final QB_Resource r: resourceList)
		                	{
	                            QB_Attribute attrExpr = factory.createAbstractionInstance(QB_Attribute.class);
				                if (attrExpr.initialize(r, property, attributeVar, propertyFilter)) {
				                	attrExpr.setExpressionType(optional? QB_ExpressionType.Optional: QB_ExpressionType.Required);
				                	attrExpr.setExtractionType(QB_AttrExtractionType.ValueOnly);
				                }
				                else
				                	attrExpr = null;

                              	if (attrExpr != null && r.hasExpression(attrExpr) == null) {
                              		r.addExpression(attrExpr,ExprInsertPosition.Compute, null);
                 				}
	                          }
		            	}
		            	else
		            	{	
		                    QB_Attribute attrExpr = factory.createAbstractionInstance(QB_Attribute.class);
			                if (attrExpr.initialize(resourceList.get(0), property, attributeVar, propertyFilter)) {
			                	attrExpr.setExpressionType(optional? QB_ExpressionType.Optional: QB_ExpressionType.Required);
			                	attrExpr.setExtractionType(QB_AttrExtractionType.ValueOnly);
			                }
			                else
			                	attrExpr = null;
			                
			                if (attrExpr != null) {
			                	calcCol.add(attrExpr);
                 			}
		            	}
					}
	                       
            		if ( dDvar != null) {// add the mapping between the resource var and raw var
            			QB_Bind mapping = factory.createAbstractionInstance(QB_Bind.class);
            			// The drill-down variable is bound from the filter's variable when the
            			// column filters, otherwise from the attribute variable, on every matching
            			// resource.
            			QB_Variable primaryVar = propertyFilter!=null? propertyFilter.getVariable(): attributeVar;
						mapping.initialize(primaryVar,  dDvar);
	            		
		            	for(final QB_Resource r: resourceList)
                    		r.addBindExpression(mapping);
            		}
				}

				// property is non-null here, since a missing property made the column custom
				// above.
				if (required == null) 
					required = property.getDisplayName(null);
				
				JsonNode isCustomNode = resultColumnNode.get(QueryBuilderConstants.isCustom);
				// isCustom marks a column whose value is a user expression built by
				// buildCustomExpression.
				boolean isExpression = isCustomNode != null ? isCustomNode.booleanValue() : false;

				QB_Variable extractedVar = null;
				
				if (modifier == null) {
					// Plain columns output matchingVar when reused and no drill-down variable
					// exists, else the attribute variable; a differing name gets a Copy from the
					// attribute variable.
					extractedVar = matchingVar !=null && dDvar==null ? matchingVar: attributeVar;

					final QB_Column selectedColumn = factory.createAbstractionInstance(QB_Column.class);

					boolean customModifier = false;
					// Version skew binds a QB_IfThenElse over the version variable and the
					// constant 1 to the resource variable name plus _versionCounter, then counts
					// that variable; customModifier keeps this aggregate out of the group-by.
					if (versionSkew) {
					    // Need to create a special property variable to store the version count so we can count the current version.
					    final QB_Variable versionCounterVariable = factory.createAbstractionInstance(QB_Variable.class);
					    versionCounterVariable.initialize(resourceList.get(0).getResourceVar().getRawName() + "_versionCounter");
					    final QB_Constant one = factory.createAbstractionInstance(QB_Constant.class);
					    one.initialize("1");
					    final QB_IfThenElse primaryExpression = factory.createAbstractionInstance(QB_IfThenElse.class);
					    primaryExpression.initialize(null, resourceList.get(0).getVersionVar(), one);
					    final QB_Bind sub0 = factory.createAbstractionInstance(QB_Bind.class);
					    sub0.initialize(primaryExpression, versionCounterVariable);
					    for(final QB_Resource r: resourceList)
						 r.addBindExpression(sub0);
					    selectedColumn.initialize(attributeVar, required, sortType, sortOrder);
					    selectedColumn.setModifier(QB_Modifier.Count, versionCounterVariable, null);
					    customModifier = true;
					} else {
						if (isExpression) {
							final QB_GenericExpression calcExpr = factory.createAbstractionInstance(QB_GenericExpression.class);
							String expression = buildCustomExpression(resultColumnNode, attributeVar.toString());

							calcExpr .initialize(expression);

							// Expression columns reuse a stored plain custom name, or derive the
							// attribute name plus CUSTOM_COLUMN_SUFFIX, and the result is made
							// unique since one expression column may appear several times.
							if (matchingVar != null && !matchingVar.getRawName().contains(CUSTOM_COLUMN_MODIFIER_SUFFIX) && matchingVar.getRawName().contains(CUSTOM_COLUMN_SUFFIX)) {
								extractedVar = matchingVar;
							}
							else
							{	String varName = attributeVar.getRawName() + CUSTOM_COLUMN_SUFFIX;
								extractedVar = factory.createAbstractionInstance(QB_Variable.class);
								extractedVar.initialize(varName);
							}
							// custom expression columns could be duplicated in the result set (i.e. defined multiple times)
							// thus, making sure the output column variable is unique 
							extractedVar = generateUniqueColumnVariable(definedVars, extractedVar);
							
							QB_Bind calcExprBinding = factory.createAbstractionInstance(QB_Bind.class);
							calcExprBinding.initialize(calcExpr , extractedVar);
							
							for(final QB_Resource r: resourceList)
								r.addBindExpression(calcExprBinding);
							selectedColumn.initialize(extractedVar, required, sortType, sortOrder);

							// Lower-casing with the English locale keeps the modifier match
							// independent of the server locale.
							expression = expression.toLowerCase(Locale.ENGLISH);
							for (String eModifer: customExpressionModifiers) {
								if (expression.indexOf(eModifer) >= 0) {
									customModifier = true;
									break;
								}
							}
						}
						else {
			                selectedColumn.initialize(extractedVar, required, sortType, sortOrder);
			
							// need to copy to preserve the column name while using the physical column for calculation
		                	if (!extractedVar.equals(attributeVar)) {
			                    selectedColumn.setModifier(QB_Modifier.Copy, attributeVar, null);
		                	}
		                }
					}
                    
					mainSelect.addSelectColumn(selectedColumn);
					// With a version-skew column present, plain columns join the group-by;
					// aggregate custom expressions and the version count stay out.
					if (genericColumns && !customModifier)
					{	// some of the columns have aggregators, some others normal values
						mainSelect.addGroupByColumn(selectedColumn);
					}

					// Create the column expression for the calculation columns
					final QB_Column gcSelectedColumn = factory.createAbstractionInstance(QB_Column.class);
					// Each calculation column also selects and groups by this plain value, using
					// the expression variable for expression columns, and learns this column's
					// resources.
					gcSelectedColumn.initialize(isExpression? extractedVar: attributeVar, required, sortType, sortOrder);

					for (QB_CalcColumn c: calcColumns) {
						c.addSelectColumn(gcSelectedColumn);
						c.addOtherReferencedResources(resourceList);
						// all normal value in the calculation expressions must belong to the group by set
						c.addGroupByColumn(gcSelectedColumn);
					}
				}
				else
				{
                    final String type = property.getTypeURI();

					// Aggregates are checked against the XSD type. Min and Max need date, dateTime
					// or a number, Avg and Sum a number. E.g. "...#double" is cut to "double" for
					// the lookup, and Sum over a string throws
					// SaveQueryBuilder_InvalidModifierAVG_SUM with the label.
					final boolean isDate = type.equals("http://www.w3.org/2001/XMLSchema#date") || type.equals("http://www.w3.org/2001/XMLSchema#dateTime");
					final String xsdDataType = type.startsWith("http://www.w3.org/2001/XMLSchema#") ? type.substring("http://www.w3.org/2001/XMLSchema#".length()) : type;
    				final boolean isNumber = XSDTypeMap.NUMBER_DATA_TYPES.contains(xsdDataType);

    				if (modifier == QB_Modifier.Min || modifier == QB_Modifier.Max)
    				{
    					if (!isDate && !isNumber) {
    						throw new ModelHandleException("SaveQueryBuilder_InvalidModifierMIN_MAX",
                                                new String[] {required});
    					}
    				}
            		else if(modifier == QB_Modifier.Avg || modifier == QB_Modifier.Sum)
            		{
            			if (!isNumber) {
                        	throw new ModelHandleException("SaveQueryBuilder_InvalidModifierAVG_SUM",
                                	   		new String[] {required});
                        }
            		}
					
					// The aggregate output name is a stored name when present, for expressions
					// only one containing CUSTOM_COLUMN_MODIFIER_SUFFIX. Otherwise it is the
					// attribute name plus the modifier suffix, e.g. est with Sum gives est_SUM.
					// The name is then made unique.
					if ( isExpression) {
						if ( matchingVar != null && matchingVar.getRawName().contains(CUSTOM_COLUMN_MODIFIER_SUFFIX))
						{	// the name of the calculation result
							extractedVar = matchingVar;
						}
						else
						{	// the intermediate name of the calculation result
			                extractedVar = factory.createAbstractionInstance(QB_Variable.class);
			                extractedVar.initialize(attributeVar.getRawName() + CUSTOM_COLUMN_MODIFIER_SUFFIX);
						}
					}
					else {
						if ( matchingVar != null) {// group by or having clauses require to use the exact var name
							extractedVar = matchingVar;
						}
						else {
			                extractedVar = factory.createAbstractionInstance(QB_Variable.class);
			                extractedVar.initialize(attributeVar.getRawName() + "_" + modifier.name().toUpperCase());
						}
					}
					
           			extractedVar = generateUniqueColumnVariable(definedVars, extractedVar);

					
					// A Count with its own filter counts the first resource's concept variable and
					// adds the FilterOnly expression to the calculation column instead of counting
					// the attribute.
					boolean filteredCounter = (modifier == QB_Modifier.Count
								&& filterExpr != null);
					
					final JsonNode asPercentageNode = resultColumnNode.get(QueryBuilderConstants.asPercentage);
					boolean asPercentage = asPercentageNode != null ? asPercentageNode.booleanValue() : false;
					// asPercentage applies only to Count, after filteredCounter is decided, and
					// makes the concept variable the total the percentage is taken of.
					if ( modifier == QB_Modifier.Count && asPercentage)
					{
						modifier = QB_Modifier.CountAsPercent;
					}

					QB_Variable pSource = null ;
					QB_Variable pTotalCount = null;

					if (!filteredCounter)
					{
						// A Custom modifier aggregates a bound expression: the user expression is
						// bound to the attribute name plus _calcCustom on every matching resource
						// and that variable is the source.
						if (modifier == QB_Modifier.Custom) {
			    			// add a select column to generate a special expression using the custom expression
			    			final QB_GenericExpression calcExpr = factory.createAbstractionInstance(QB_GenericExpression.class);
							String expression = buildCustomExpression(resultColumnNode, attributeVar.toString());
							calcExpr.initialize(expression);
							
							final QB_Variable calcVar = factory.createAbstractionInstance(QB_Variable.class);
							calcVar.initialize(attributeVar.getRawName() + "_calcCustom");
							
                            final QB_Bind calcBind = factory.createAbstractionInstance(QB_Bind.class);
                            calcBind.initialize(calcExpr, calcVar);
                            
                            for(final QB_Resource r: resourceList)
                            	r.addBindExpression(calcBind);

                            pSource = calcVar;
						}
						else {
							pSource = attributeVar;
						}
					}
					else
					{	
						calcCol.add(filterExpr);
						pSource = resourceList.get(0).getConceptVar();
					}

					// this tells the calculation statement that it needs an 'all' filter for percentage calculation 
					if ( modifier == QB_Modifier.CountAsPercent ) {
						// the resource concept variable is counted as the total
						pTotalCount = extractVariable; 
					}

					// Two columns share the output name: g0 in the main select carries the sort,
					// mainColumn in the calculation column carries the modifier and no sort.
					final QB_Column g0 = factory.createAbstractionInstance(QB_Column.class);
					g0.initialize(extractedVar, required, sortType, sortOrder);
					mainSelect.addSelectColumn(g0);

                    final QB_Column mainColumn = factory.createAbstractionInstance(QB_Column.class);
					mainColumn.initialize(extractedVar, required, QB_SortType.None, 0);
                    mainColumn.setModifier(modifier, pSource, pTotalCount);
                    calcCol.addSelectColumn(mainColumn);

                    // For metric queries every other calculation column selects the output name as
                    // a Copy of the constant IGNORE_VALUE labelled _ignore, so all calculation
                    // columns define it.
                    if (isMetric) {
    					final QB_Variable minDouble = factory.createAbstractionInstance(QB_Variable.class);
    					minDouble.initialize(Double.toString(QueryBuilderConstants.IGNORE_VALUE));
    					final QB_Column minDoubleCol = factory.createAbstractionInstance(QB_Column.class);
    					minDoubleCol.initialize(extractedVar, "_ignore", QB_SortType.None, 0);
    					minDoubleCol.setModifier(QB_Modifier.Copy, minDouble, null);
    					
    					for (QB_CalcColumn ca: calcColumns) {
                            if( !ca.equals(calcCol) ) {
                                ca.addSelectColumn(minDoubleCol);
                            }
    					}
                    }
				}
			
				// Expressions use their stored variableType or xsd:string. Count gives
				// xsd:integer, CountAsPercent gw:percentage, and a raw name ending in URL gives
				// xsd:anyURI. Other columns take the property type with the XML Schema namespace
				// shortened, e.g. the dateTime URI becomes xsd:dateTime.
				String varType = null;
				final String xsdAnyURI = "xsd:anyURI";
				if ( isExpression) {
					varType = JSONUtils.getString(resultColumnNode, QueryBuilderConstants.variableType);
					if ( varType == null) 
						varType = "xsd:string";
				}
				else {
					if (modifier == QB_Modifier.Count)
					{
						varType = "xsd:integer";
					}
					else if (modifier == QB_Modifier.CountAsPercent)
					{
						varType = "gw:percentage";
					}
					else if (attributeVar.getRawName().endsWith("URL")) {
						// it's a URL property, assign VALUETYPE of http://www.w3.org/2001/XMLSchema#anyURI
						varType = xsdAnyURI;
					}
					else {
						varType = property.getTypeURI();

						if (varType.indexOf("http://www.w3.org/2001/XMLSchema#") == 0) {
							varType =  varType.replace("http://www.w3.org/2001/XMLSchema#", "xsd:");
	                   }
					}
				}
				
				// anyURI columns record the compact-rendering application id, possibly null, in
				// place of the attribute id.
				String metamodelId = attrId;
				if ( varType.equals(xsdAnyURI)) {
					metamodelId = getApplicationForCompactRendering(containingType);
				} 
				
				queryVariables.variables.add(
						new VariableBean(extractedVar.getRawName(),  // column name
								varType,  		// column type
								required, 	// column label
								colNum, 	// original column order in JSON
								metamodelId));
				
				// update/augment the resultColumn object to store the runtime variable name so that
				// the real query can be executed with crafted runtime variable names
				resultColumnNode.put(QueryBuilderConstants.variableName,  extractedVar.getRawName());
				resultColumnNode.put(QueryBuilderConstants.variableType, varType);
            }
		}
	}

	/**
	 * Returns the user expression with the placeholder from the first variables entry replaced by
	 * resourceVarName, or the name alone when no expression is set. A non-empty expression needs a
	 * variables array whose first element has varName. replace substitutes every occurrence, so
	 * placeholder v and name X turn "v*2+vv" into "X*2+XX".
	 */
	protected String buildCustomExpression(ObjectNode resultColumnNode, String resourceVarName) {
		String expression = null;
		JsonNode expNode = resultColumnNode.get(QueryBuilderConstants.expression);
		if (expNode != null) {
			expression = expNode.textValue();
		}

		if (expression == null || expression.isEmpty()) {
			return resourceVarName;
		}

		// transform the expression - replace the user inputed var name with the report
		// var name
		JsonNode variables = resultColumnNode.get(QueryBuilderConstants.variables);
		ObjectNode v = (ObjectNode) variables.get(0);
		String exprVar = v.get(QueryBuilderConstants.varName).textValue();
		// Replace with the expression resourceVar
		return expression.replace(exprVar, resourceVarName);
	}


	/**
	 * Builds the runtime query of a report
	 * @param qry
	 * @param userAccount
	 * @param params
	 */
    public static String getRuntimeQuery(QueryBean qry, 
            UserAccountBean userAccount,  Map<String,String[]> params) throws ModelHandleException, SPARQLRuntimeException {

    	// Needs a current servlet request; the metamodel comes from the servlet context attribute
    	// "metamodel" and the locale from the request.
    	final HttpServletRequest request = ServletThreadContext.getCurrent().getServletRequest();
        final IMetaModelManager metamodel = (IMetaModelManager)
				request.getServletContext().getAttribute("metamodel");
        
        final Locale locale = request.getLocale();
        final QueryBuilderParser_QB parser = new QueryBuilderParser_QB(qry.getEndpoint(), locale);
        final String jsonStr = qry.getQueryBuilderOutput();
		final String[] updatedJsonString = new String[1];
        final List<VariableBean> dataTypes = new ArrayList<VariableBean>();
        final ReportFilterItems filters = new ReportFilterItems();
    	// Runtime parameters become the filters' runtime values, which processProjectsFilter reads
    	// for a ProjectIds override.
    	filters.setRuntimeValues(params);
		
    	String runtimeQuery;
		// Manual queries are returned verbatim; the parser is built either way but only used for
		// generated ones.
		if (qry.isManual()) {
			runtimeQuery = qry.getQueryString();
        } else {
        	runtimeQuery = parser.generateQuery(jsonStr, metamodel, userAccount, dataTypes, updatedJsonString, filters);
        }
		
    	return runtimeQuery;
    }
  
	/**
	 * Classifies a filter node. The type's project-name property comes first, then user and
	 * enumeration properties, then the XSD type. Any exception during lookup, including one from a
	 * null type or property, ends in Unknown, and so does any type not listed.
	 */
	@Override
	protected NodeFilterType getNodeFilterType(JsonNode filterNode) {
        final String domainId = filterNode.get(QueryBuilderConstants.domain).textValue();
		final String attrId = filterNode.get(QueryBuilderConstants.id).textValue();
		try {
	        final IMetaType metaType = getMetaType(domainId, metamodelManager);
	        
	        final IMetaProperty projectProperty = metaType.getProjectNameProperty();
        	if (projectProperty!= null && projectProperty.getShortID().equalsIgnoreCase(attrId))
        	{
        		return NodeFilterType.Projects;
        	}
	        
	        final IMetaProperty attrProperty = metaType.getPropertyForShortId(attrId, null);
	        final String type = attrProperty.getTypeURI();
	        
	        if ( attrProperty.isOfUserType()) {
	        	return NodeFilterType.User;
	        }
	        else if (attrProperty.isEnumerationProperty()) {
	        	return NodeFilterType.Enumeration;
	        }
	        else {
				final boolean isDate = type.equals("http://www.w3.org/2001/XMLSchema#date") || type.equals("http://www.w3.org/2001/XMLSchema#dateTime");
				
				if (type.equals("http://www.w3.org/2001/XMLSchema#string"))	{
						return NodeFilterType.Text;
				}
				else if (type.equals("http://www.w3.org/2001/XMLSchema#anyURI")) {
						return NodeFilterType.URI;
				}	
				else if (isDate) {
					return NodeFilterType.Date;
				}
				else if (type.equals("http://www.w3.org/2001/XMLSchema#boolean")) {
					return NodeFilterType.Boolean;
				}
				else if (type.equals("http://www.w3.org/2001/XMLSchema#double") || 
						type.equals("http://www.w3.org/2001/XMLSchema#float") || 
						type.equals("http://www.w3.org/2001/XMLSchema#decimal") || 
						type.equals("http://www.w3.org/2001/XMLSchema#int") || 
						type.equals("http://www.w3.org/2001/XMLSchema#integer") || 
						type.equals("http://www.w3.org/2001/XMLSchema#long") || 
						type.equals("http://www.w3.org/2001/XMLSchema#nonNegativeInteger")) {
					return NodeFilterType.Number;
				}
	        }
		}
		catch(Exception ex) {
			// fall through - return unknown;
		}
		return NodeFilterType.Unknown; 
	}
	
    /**
     * Returns extractedVar if unused, else the first free name formed by appending 1, 2, and so
     * on; e.g. with x and x1 taken it returns x2. The result is added to definedVars so later
     * columns see it.
     */
    private QB_Variable generateUniqueColumnVariable(final Set<QB_Variable> definedVars,
			QB_Variable extractedVar) {
		// custom expression columns could be duplicated in the result set (i.e. defined multiple times)
		// thus, making sure the output column variable is unique
		if( definedVars.contains(extractedVar) ) {
			int i = 1;
			QB_Variable var2 = factory.createAbstractionInstance(QB_Variable.class);
			var2.initialize(extractedVar.getRawName() + i++ );
			while (definedVars.contains(var2)) {
				var2.initialize( extractedVar.getRawName() + i++ );
			}
			extractedVar =  var2;
		}
		
		definedVars.add(extractedVar);
		return extractedVar;
	}
	
	/**
	 * Finds or creates the resource for a condition's domain or target. The path's own group is
	 * searched first. In an AND group a miss falls back to the whole group, and the first hit is
	 * also added to this path. Exactly one match is reused; none or several create a new resource
	 * in the path. An unknown type throws SaveQueryBuilder_MissingType.
	 */
	private QB_Resource getResourceInGroup(final JsonNode objectNode, String domainIdTag,
			String domainLabelTag, final QB_GroupLogical group, final QB_GroupResource resGroup) throws ModelHandleException {
		
		QB_Resource resource = null;
		final String domainId = objectNode.get(domainIdTag).textValue();

		final IMetaType metaType = getMetaType(domainId, metamodelManager);
        if (metaType == null)
        	throw new ModelHandleException("SaveQueryBuilder_MissingType", new String[] {domainId});

		final JsonNode domainTypeLabelNode = objectNode.get(domainLabelTag);
        // Without a label member the meta type's name serves as the label.
        final String domainTypeLabel = domainTypeLabelNode != null ? domainTypeLabelNode.textValue(): metaType.getName();
        
        
        List<QB_Resource> resourceList = resGroup.findResource(domainId, domainTypeLabel);
        
        if (!group.isOrGroup() && resourceList.size() == 0) {
        	resourceList = group.findResource(domainId, domainTypeLabel);
        	final boolean addit = resourceList.size() > 0;
        	if (addit)
        		resGroup.addResource(resourceList.get(0));
        }
        
        // reuse VARs for duplicate occurrences of the type in the resource group 
        if ( resourceList == null || resourceList.size() != 1) {
        	resource =  factory.createAbstractionInstance(QB_Resource.class);
        	resource.initialize(domainId, domainTypeLabel, metaType); 
	        resGroup.addResource(resource);
	    }
	    else {
	    	resource =  resourceList.get(0);
	    }
		
		return resource;
	}
	
	/**
	 * Fills projectList from the JSON ids, resolved against the user's projects for this endpoint;
	 * a loading failure is swallowed and leaves every entry null. While building, each id also
	 * goes into the global dynamic project filter; at runtime a non-empty ProjectIds value
	 * replaces the defined ids.
	 */
	private void processProjectsFilter(
			final JsonNode projectsNode, 
			final UserAccountBean userAccount,
			final ReportFilterItems dynamicFilters,
			final QB_ProjectList projectList) {
		final Map<String, IProject> userProjects = new HashMap<String, IProject>();
		final String dataSourceURL = Utils.indexToEndpointUrl(this.getDataSource().getIndex());
		// load the user's projects to look up the defined project ids
        try {
			final BaseRestService restService = AppConfiguration.getInstance().getRestService();
	        final List<IProject> projects = metamodelManager.getEndpointUserProjects(
			                dataSourceURL, userAccount, false, null, false, restService);
	        for(final IProject project: projects) {
	        	userProjects.put(project.getId(), project);
	        }
        } catch (Exception ex) {
            // projects stay unresolved if the list can't be loaded
        }
        
        // add defined projects
        final LimitScopeFilterItem dFilter = dynamicFilters.isBuilding() ?
        			dynamicFilters.getGlobalDynamicProjectFilter(): null;
        final int numProjects = projectsNode.size();
        for (int i = 0; i < numProjects; i++) {
        	String projId = projectsNode.get(i).textValue();
        	projectList.put(projId, userProjects.get(projId));
        	if (dFilter != null)
        		dFilter.addValue(projId);
        }
        
        if (!dynamicFilters.isBuilding()) {
    		// this is run time, check if the override projects are included
    		final List<String> sProjIds = dynamicFilters.getRuntimeValues("ProjectIds");
    		if ( sProjIds != null && sProjIds.size() > 0) {
    			// clear out the defined projects
        		projectList.clear();
        		for (String projId: sProjIds)
        			projectList.put(projId, userProjects.get(projId));
        		
        		return;
    		}
        }
    }

	/**
	 * Saves each column's stored variableName on its matching resources, cut at the first listed
	 * suffix found after the first character, e.g. est plus the sum suffix saves est; metric
	 * queries skip this step, as do columns without a stored name.
	 */
	private void extractColumnVariables(final QB_GroupLogical rootPathGroup,
			final JsonNode allColumnsNode) {
        final boolean isMetric = rootPathGroup.containsMetricResource();

        if( isMetric ) return;

		for (int i = 0; i < allColumnsNode.size(); i++)
        {
            final ObjectNode resultColumnNode = (ObjectNode) allColumnsNode.get(i).get(QueryBuilderConstants.resultColumn);
            if (resultColumnNode != null)
            {
				final String domainId = resultColumnNode.get(QueryBuilderConstants.domain).textValue();
				final String columnTypeUri = resultColumnNode.get(QueryBuilderConstants.domainLabel).textValue();
				final String attrId = resultColumnNode.get(QueryBuilderConstants.id).textValue();

				String varName = JSONUtils.getString(resultColumnNode, QueryBuilderConstants.variableName);
				
				List<QB_Resource> resourceList = rootPathGroup.findResource(domainId, columnTypeUri);
				
				if ( varName != null && resourceList != null && attrId != null)
				{	
					// remove modifiers to avoid having modifiers show up in mapping
					for (String suffix: extractVariableSuffixes)
					{
						int modifierIndex = varName.indexOf(suffix);
						if (modifierIndex > 0) {
							varName = varName.substring(0, modifierIndex);
							break;
						}
					}
					
					for (final QB_Resource r: resourceList)
					{
						r.savePropertyVariable(attrId, varName);
					}
				}
            }
		}
	}

	/**
	 * Derives an application name from the metamodel URI. It takes the text after /ns/, or the
	 * part from cm/, rm/ or the qm of /rqm/, up to the next / or #, lower-cased. E.g. .../ns/cm#x
	 * gives cm and .../rqm/y gives qm.
	 */
	private String getApplicationForCompactRendering(IMetaType type) {
		IMetaType configurationType = null;
		try {
			// A failed lookup leaves configurationType null, which turns config into null below.
			configurationType = this.getMetaType("oslc_config:Configuration", this.getMetaModelManager());
		}
		catch (ModelHandleException ex) {
			configurationType = null;
		}

		// derive the application id from the metamodel namespace URI
		int cmIdx = -1;
		int rmIdx = -1;
		int rqmIdx = -1;

		int nsIdx = -1;
		String rtcURI = type.getMetaModel().getURI();
		nsIdx = rtcURI.indexOf("/ns/");
		cmIdx = rtcURI.indexOf("/cm/");
		rmIdx = rtcURI.indexOf("/rm/");
		rqmIdx = rtcURI.indexOf("/rqm/");

		if (nsIdx > 0)
		{
			rtcURI = rtcURI.substring(nsIdx+4);
		}
		else if (cmIdx > 0)
		{
			rtcURI = rtcURI.substring(cmIdx+1);
		}
		else if (rmIdx > 0)
		{
			rtcURI = rtcURI.substring(rmIdx+1);
		}
		else if (rqmIdx > 0)
		{
			rtcURI = rtcURI.substring(rqmIdx+2);
		}
		
		int termIdx = rtcURI.indexOf('/');
		String appName = rtcURI;
		if (termIdx > 0) {
			appName = rtcURI.substring(0, termIdx);
		}
		termIdx = appName.indexOf('#');
		if (termIdx > 0) {
			appName = appName.substring(0, termIdx);
		}
		
		appName = appName.toLowerCase(Locale.ENGLISH);
		
		// config counts only for the configuration type or its subtypes; names outside
		// compactRenderingAppIds become null.
		if (appName.equals("config"))
		{	// check if this is a supported rendering property
			if (configurationType == null || (type.equals(configurationType) == false && !type.getAllSuperTypes().contains(configurationType))) {
				appName = null;
			}
		}
		
		String appId = compactRenderingAppIds.contains(appName) ? appName: null;
		
		return appId;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected IMetaType getMetaType(final String domainId, final IMetaModelManager metaModelManager) throws ModelHandleException {
		// The given manager is stored before delegating, so the formatter resolves against it
		// rather than an earlier one.
		globalData.put(IMetaModelManager.class, metaModelManager);
		return formatter.getMetaType(domainId);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected IMetaProperty getMetaProperty(final String domainId, final String attrId) throws ModelHandleException {
		return formatter.getMetaProperty(domainId, attrId);
	}

	@Override
	protected String sanitizeValue(final String value, final SanitizeUtil.SanitizeValueType valueType) {
		return formatter.sanitizeValue(value, valueType);
	}


}
