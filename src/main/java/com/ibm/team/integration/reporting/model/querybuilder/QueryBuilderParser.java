package com.ibm.team.integration.reporting.model.querybuilder;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.juno.core.JsonMap;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.IProject;
import com.ibm.team.integration.reporting.common.utils.SanitizeUtil.SanitizeValueType;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.filters.BooleanFilterItem;
import com.ibm.team.integration.reporting.model.filters.DateRangeFilterItem;
import com.ibm.team.integration.reporting.model.filters.EnumerationFilterItem;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import com.ibm.team.integration.reporting.model.filters.TextFilterItem;
import com.ibm.team.integration.reporting.model.filters.UserSelectFilterItem;
import com.ibm.team.integration.reporting.model.utils.JSONUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>The {@link QueryBuilderParser} is the main implementation class that is responsible for handling Query Builder
 * related operations.</p>
 */
public abstract class QueryBuilderParser {

	protected IMetaModelManager metamodelManager;
	
	public static final String xsdSchema = "http://www.w3.org/2001/XMLSchema#"; //$NON-NLS-1$
	public static final String xsdAnyUriPropertyId = "xsd:anyURI"; //$NON-NLS-1$
	
	private EndpointBean dataSource;
	private Locale locale;
	
	public static final int QUERY_GEN_FLAG_RELATIONSHIPS = 0x01;

	/**
	 * Filter kinds returned by getNodeFilterType; they choose which filter item addFilterItem
	 * creates.
	 */
	public enum NodeFilterType {
		Unknown,
		Date,
		Text,
		Number,
		Enumeration,
		Boolean,
		User,
		URI,
		Projects,
		Scoping
	}

	/**
	 * Public constructor.
	 *  
	 * @param dataSource The {@link EndpointBean} to which generated queries will apply.
	 * @param locale The {@link Locale} in which Query Builder messages are to appear.
	 */
	public QueryBuilderParser(EndpointBean dataSource, Locale locale) {
		this.dataSource = dataSource;
		this.locale = locale;
	}

	/**
	 * Check metamodel manager.
	 */
	public void checkMetaModel(IMetaModelManager metamodelManager) throws ModelHandleException {
		// The manager is stored before the check, so it stays set even when the exception is
		// thrown.
		this.metamodelManager = metamodelManager;
		// Only a null map fails; an empty map passes.
		Map<String, IMetaModel> metaModels = metamodelManager.getMetaModelsForEndpointURL(dataSource.getEndpointURL());
		if (metaModels == null)
			throw new ModelHandleException("ErrorRetrievingEndPointMetaData"); //$NON-NLS-1$
	}


	/**
	 * @return The {@link EndpointBean} that generated queries will apply to.
	 */
	protected EndpointBean getDataSource() {
		return dataSource;
	}

	protected IMetaModelManager getMetaModelManager() {
		return metamodelManager;
	}

	
	protected String getEndpointUrlFromDataSource() {
		return dataSource.getEndpointURL();
	}


	/**
	 * @return The {@link Locale} in which Query Builder messages are to appear.
	 */
	protected Locale getLocale() {
		return locale;
	}


	/**
	 * @param domainId The fully qualified identifier of the meta type type needed.
	 *
	 * @return Retrieve the specified meta model type.
	 *
	 * @throws ModelHandleException If the meta type couldn't be retrieved.
	 */
	protected abstract IMetaType getMetaType(String domainId, IMetaModelManager metamodelManager) throws ModelHandleException;

	
	/**
	 * @param domainId The fully qualified identifier of meta property's meta type.
	 * @param propertyId The fully qualified identifier of the desired meta property.
	 *
	 * @throws ModelHandleException If the meta property couldn't be retrieved.
	 */
	protected abstract IMetaProperty getMetaProperty(String domainId, String propertyId) throws ModelHandleException;
	
	
	/**
	 * <p>Sanitize a filter value.</p>
	 * 
	 * @param value The value to be sanitized.
	 *
	 * @param valueType The type of variable needed to correctly sanitize value.
	 *
	 * @return A sanitized version of value.
	 */
	protected abstract String sanitizeValue(String value, SanitizeValueType valueType);

	/**
	 * A meta type found in a query's path conditions, together with the label it was used under.
	 */
	private class MetaTypeReference {
		IMetaType metaType;
		String domainId;
		String domainLabel;
		boolean includeProjectName;

		public MetaTypeReference(IMetaType metaType, String domainId, String domainLabel, boolean includeProjectName) {
			this.metaType = metaType;
			this.domainId = domainId;
			this.domainLabel = domainLabel;
			this.includeProjectName = includeProjectName;
		}

		@Override
		public boolean equals(Object obj) {
			boolean isEqual = false;
			if (obj instanceof MetaTypeReference) {
				MetaTypeReference that = (MetaTypeReference)obj;
				// Equality uses only domainId and domainLabel. The same type under two labels
				// gives two references. A later reference that differs only in includeProjectName
				// counts as a duplicate, and the first one stays.
				isEqual = this.domainId.equals(that.domainId) && this.domainLabel.equals(that.domainLabel);
			}
			return isEqual;
		}

		@Override
		public int hashCode() {
			return this.domainId.hashCode() * 13 + this.domainLabel.hashCode();
		}

	}

	

	/**
	 * <p>Compile a list of meta properties used as default result columns for the meta types referenced in a query.</p>
	 *
	 * @param queryJson The Query Builder JSON whose path conditions reference the meta types.
	 *
	 * @param metaModelManager The manager used for looking up meta types.
	 *
	 * @param properties The list that will be populated with the default meta properties.
	 *        It is assumed this list is in a clean state.
	 *
	 * @param resourceTypes A clean list that will be populated with the resource types referenced in each column gathered in <code>properties</code>.
	 *        Respective columns are related to this list by the index in which it appears in <code>properties</code>.
	 *
	 * @param domainKey A pair of String delimited by a colon.  The first String is the domain identifier, the
	 *        second String is the domain label.  If not <code>null</code>, only the matching meta type is used.
	 *
	 * @return <code>true</code>.
	 *
	 * @throws ModelHandleException If the query could not be parsed or meta types could not be retrieved.  
	 */
	public boolean getDefaultResultColumns(String queryJson, IMetaModelManager metaModelManager, List<IMetaProperty> properties, List<String[]> resourceTypes, String domainKey) throws ModelHandleException {

		/*
		 * References to meta types available in the query.
		 */
		List<MetaTypeReference> metaTypeRefs = getMetaTypeReferences(queryJson, metaModelManager, domainKey);

		for (MetaTypeReference metaTypeRef : metaTypeRefs) {

			// Keys have the form domainId:domainLabel; domain "a" with label "B" gives "a:B".
			String metaDomainKey = metaTypeRef.domainId + ":" + metaTypeRef.domainLabel;
			if (domainKey != null && !metaDomainKey.equals(domainKey))
				continue;

			getPropertiesForDefaultResultColumns(metaTypeRef, properties, resourceTypes);
		}

		return true;
	}


	private List<MetaTypeReference> getMetaTypeReferences(String jsonString, IMetaModelManager metaModelManager, String domainKey) throws ModelHandleException {
		List<MetaTypeReference> metaTypes = new ArrayList<MetaTypeReference>();

		// create Json object
		JsonFactory factory = new JsonFactory();
		JsonParser parser = null;
		ObjectMapper mapper = null;
		JsonNode rootNode = null;
		try {
			parser = factory.createJsonParser(new StringReader(jsonString));
			mapper = new ObjectMapper(factory);
			rootNode = mapper.readTree(parser);
		} catch (JsonParseException e) {
			throw new ModelHandleException(e.getMessage());
		} catch (IOException e) {
			throw new ModelHandleException(e.getMessage());
		}
		ObjectNode root = (ObjectNode)rootNode;
		// The parsed root must be an object holding QueryBuilder and topPathGroup entries.
		ObjectNode topNode = (ObjectNode)root.get("QueryBuilder"); //$NON-NLS-1$
		JsonNode groupNode = topNode.get(QueryBuilderConstants.topPathGroup).get(QueryBuilderConstants.group);

		getReferencesFromGroupNode(groupNode, metaModelManager, metaTypes, domainKey);
		return metaTypes;
	}


	private void getReferencesFromGroupNode(JsonNode groupNode, IMetaModelManager metaModelManager, List<MetaTypeReference> metaTypes, String domainKey) throws ModelHandleException {
		JsonNode pathsAndGroups = groupNode.get(QueryBuilderConstants.pathsAndGroups);
		if (pathsAndGroups == null || pathsAndGroups.size() <= 0)
			return;

		for (int i = 0; i < pathsAndGroups.size(); i++) {
			JsonNode pathNode = pathsAndGroups.get(i).get(QueryBuilderConstants.path);
			JsonNode subgroupNode = pathsAndGroups.get(i).get(QueryBuilderConstants.group);

			// A subgroup is followed instead of a path when an entry has both.
			if (subgroupNode != null){
				getReferencesFromGroupNode(subgroupNode, metaModelManager, metaTypes, domainKey);
			} else if (pathNode != null) {
				JsonNode conditions = pathNode.get(QueryBuilderConstants.conditions);
				for (int j = 0; j < conditions.size(); j++) {
					JsonNode condition = conditions.get(j).get(QueryBuilderConstants.condition);
					JsonNode domainNode = condition.get(QueryBuilderConstants.domain);
					if (domainNode != null) {
						String domainId = domainNode.textValue();
						String domainLabel = condition.get(QueryBuilderConstants.domainLabel).textValue();
						IMetaType metaType = getMetaType(domainId, metaModelManager);
						if (metaType != null) {
							MetaTypeReference metaTypeRef = new MetaTypeReference(metaType, domainId, domainLabel, true);
							if (!metaTypes.contains(metaTypeRef)) {
								metaTypes.add(metaTypeRef);
							}
						}

						JsonNode targetNode = condition.get(QueryBuilderConstants.target);
						JsonNode targetLabel = condition.get(QueryBuilderConstants.targetLabel);
						// A target is recorded only when both its id and its label are present.
						if (targetNode != null && targetLabel != null) {
							domainId = targetNode.textValue();
							domainLabel = targetLabel.textValue();
							metaType = getMetaType(domainId, metaModelManager);	
							if (metaType != null) {
								String metaDomainKey = domainId + ":" + domainLabel;
								// Target types get a project-name column only when a domain key
								// was passed; domain types above always get one.
								boolean includeProjectName = domainKey != null || metaDomainKey.equals(domainKey);
								MetaTypeReference metaTypeRef = new MetaTypeReference(metaType, domainId, domainLabel, includeProjectName);
								if (!metaTypes.contains(metaTypeRef)) {
									metaTypes.add(metaTypeRef);
								}
							}
						}
					}
				}
			}
		}
	} 



	private void getPropertiesForDefaultResultColumns(MetaTypeReference metaTypeRef, List<IMetaProperty> properties, List<String[]> resourceTypes) throws ModelHandleException {
		Locale theLocale = getLocale();
		IMetaType metaType = metaTypeRef.metaType;
		if (metaType == null) {
			return;
		}

		/*
		 * Metamodel is authoritative for default property ordering.
		 */
		List<String> defaultPropertyUris = metaType.getDefaultResultPropertyUris();
		// A non-null list, even an empty one, is final. No project, ID, name or URL fallback is
		// tried, and an empty list yields no columns for this type.
		if (defaultPropertyUris != null) {
			for (String propertyUri : defaultPropertyUris) {
				IMetaProperty property = metaType.getProperty(propertyUri,  null);
				if (property != null) {
					properties.add(property);
					// Each column gets a parallel entry of short ID, display name and domain label
					// at the same index as in properties. createJsonNodeForDefaultColumns reads
					// them back by that index.
					String[] resourceTypeInfo = new String[3];
					resourceTypeInfo[0] = metaType.getShortID();
					resourceTypeInfo[1] = metaType.getDisplayName(theLocale);
					resourceTypeInfo[2] = metaTypeRef.domainLabel;
					resourceTypes.add(resourceTypeInfo);
				}
			}
			return;
		}

		boolean foundDefaultColumn = false;

		if (metaTypeRef.includeProjectName) {
			IMetaProperty projectProperty = metaType.getProjectNameProperty();
			if (projectProperty != null) {
				foundDefaultColumn = true;
				properties.add(projectProperty);
				String[] resourceTypeInfo = new String[3];
				resourceTypeInfo[0] = metaType.getShortID();
				resourceTypeInfo[1] = metaType.getDisplayName(theLocale);
				resourceTypeInfo[2] = metaTypeRef.domainLabel;
				resourceTypes.add(resourceTypeInfo);
			}
		}

		if (metaType.getReferenceIDProperty() != null) {
			foundDefaultColumn = true;
			properties.add(metaType.getReferenceIDProperty());
			String[] resourceTypeInfo = new String[3];
			resourceTypeInfo[0] = metaType.getShortID();
			resourceTypeInfo[1] = metaType.getDisplayName(theLocale);
			resourceTypeInfo[2] = metaTypeRef.domainLabel;
			resourceTypes.add(resourceTypeInfo);
		}

		if (metaType.getNameProperty() != null) {
			foundDefaultColumn = true;
			properties.add(metaType.getNameProperty());
			String[] resourceTypeInfo = new String[3];
			resourceTypeInfo[0] = metaType.getShortID();
			resourceTypeInfo[1] = metaType.getDisplayName(theLocale);
			resourceTypeInfo[2] = metaTypeRef.domainLabel;
			resourceTypes.add(resourceTypeInfo);
		} 

		if (metaType.getURLProperty() != null) {
			foundDefaultColumn = true;
			properties.add(metaType.getURLProperty());
			String[] resourceTypeInfo = new String[3];
			resourceTypeInfo[0] = metaType.getShortID();
			resourceTypeInfo[1] = metaType.getDisplayName(theLocale);
			resourceTypeInfo[2] = metaTypeRef.domainLabel;
			resourceTypes.add(resourceTypeInfo);
		}

		if (metaType.getMetricTrends() == null && metaType.getMetricsDateProperty() != null) {
			foundDefaultColumn = true;
			// Clearing keeps properties and resourceTypes index-aligned, but it drops every column
			// collected so far. That includes columns from meta type references handled earlier in
			// getDefaultResultColumns. At this point only this type's date and reference ID
			// columns remain.
			properties.clear();
			resourceTypes.clear();
			
			properties.add(metaType.getMetricsDateProperty());
			String[] resourceTypeInfo = new String[3];
			resourceTypeInfo[0] = metaType.getShortID();
			resourceTypeInfo[1] = metaType.getDisplayName(theLocale);
			resourceTypeInfo[2] = metaTypeRef.domainLabel;
			resourceTypes.add(resourceTypeInfo);

			properties.add(metaType.getReferenceIDProperty());
			resourceTypeInfo = new String[3];
			resourceTypeInfo[0] = metaType.getShortID();
			resourceTypeInfo[1] = metaType.getDisplayName(theLocale);
			resourceTypeInfo[2] = metaTypeRef.domainLabel;
			resourceTypes.add(resourceTypeInfo);

		}

		if (!foundDefaultColumn) {
			/*
			 * Default to the first attributes, at most 15 unless the type has a metrics date property.
			 */
			for (int i = 0; i < metaType.getAllProperties(null).size() && (i < 15 || metaType.getMetricsDateProperty() != null); i++) {
				IMetaProperty property = metaType.getAllProperties(null).get(i);
				if (property.isAttribute()) {
					properties.add(property);
					String[] resourceTypeInfo = new String[3];
					resourceTypeInfo[0] = metaType.getShortID();
					resourceTypeInfo[1] = metaType.getDisplayName(theLocale);
					resourceTypeInfo[2] = metaTypeRef.domainLabel;
					resourceTypes.add(resourceTypeInfo);
				}
			}
		}

	}

	
	/**
	 * <p>Create a JSON structure for default columns to put in as part of the run time filter JSON object.</p>
	 *
	 * @param jsonString The Query Builder JSON.
	 *
	 * @param metaModelManager The manager used for looking up meta types.
	 *
	 * @return The JSON structure that will be the default columns of this query.
	 *
	 * @throws ModelHandleException If the query could not be parsed or meta types could not be retrieved.
	 */
	protected JsonNode createJsonNodeForDefaultColumns(String jsonString, IMetaModelManager metaModelManager) throws ModelHandleException {
		// get default properties
		List<IMetaProperty> properties = new ArrayList<IMetaProperty>();
		List<String[]> resourceTypes = new ArrayList<String[]>();
		getDefaultResultColumns(jsonString, metaModelManager, properties, resourceTypes, null);

		// create json object
		JsonFactory factory = new JsonFactory();
		ObjectMapper mapper = new ObjectMapper(factory);
		ArrayNode columnsNode = mapper.createArrayNode();
		for (int i = 0; i < properties.size(); i++) {
			final IMetaProperty property = properties.get(i);
			String[] domainInfo = resourceTypes.get(i);
			// Properties and resourceTypes are read by the same index. The column label comes from
			// the WebUI_ColumnHeaderTemplate message filled with the domain and property labels.
			String propertyLabel = property.getDisplayName(getLocale());
			String domainId = domainInfo[0];
			String domainLabel = domainInfo[2];
			String columnLabel = SGSMessages.getString("WebUI_ColumnHeaderTemplate", new String[] {domainLabel, propertyLabel}); //$NON-NLS-1$

			ObjectNode column = mapper.createObjectNode();
			column.put(QueryBuilderConstants.id, property.getShortID());
			column.put(QueryBuilderConstants.filterLabel, propertyLabel);
			column.put(QueryBuilderConstants.domain, domainId);
			column.put(QueryBuilderConstants.domainLabel, domainLabel);
			column.put(QueryBuilderConstants.customLabel, columnLabel);

			ObjectNode resultColumn = mapper.createObjectNode();
			resultColumn.put(QueryBuilderConstants.resultColumn, column);
			columnsNode.add(resultColumn);
		}

		return columnsNode;
	}


	/**
	 * Retrieve the label for this domain (resource type).
	 *
	 * @param filterMap The map to be used for extracting domain label.
	 *
	 * @return The label for the domain.
	 */
	public static String getFilterDomainLabel(JsonMap filterMap) {

		// An explicit domainLabel always wins over one derived from the labels.
		String domainLabel = filterMap.getString(QueryBuilderConstants.domainLabel);
		if (domainLabel != null) {
			return domainLabel;
		}

		String filterLabel = filterMap.getString(QueryBuilderConstants.filterLabel);
		String domain = filterMap.getString(QueryBuilderConstants.domain);
		return extractDomainLabel(filterLabel, domain);
	}

	/*
	 * Retrieve the label for this domain (resource type).
	 *
	 * @param filterNode The node to be used for extracting domain label.
	 *
	 * @return The label for the domain.  It is not ensured that this will not be <code>null</code>.
	 */
	public static String getFilterDomainLabel(JsonNode filterNode) {
		String domainLabel = null;
		JsonNode domainLabelNode = filterNode.get(QueryBuilderConstants.domainLabel);
		if (domainLabelNode != null) {
			domainLabel = domainLabelNode.textValue();
		}
		if (domainLabel == null) {
			// Without a domainLabel, the filter must carry a filterLabel.
			String filterLabel = filterNode.get(QueryBuilderConstants.filterLabel).textValue();
			JsonNode domainNode = filterNode.get(QueryBuilderConstants.domain);
			String domain = domainNode != null ? domainNode.textValue() : null;
			domainLabel = extractDomainLabel(filterLabel, domain);
		}
		return domainLabel;
	}



	/**
	 * <p>It's a private helper method that extracts domainLabel part from 'label' in filter item.</p>
	 *
	 * @param filterLabel The property label (which contains domain label substring).
	 * @param domain There's possibility where we need to extract domain label from domain ID,
	 *               when filterLabel passed into this method doesn't contain domain label.
	 *
	 * @return The domain label
	 */
	private static String extractDomainLabel(String filterLabel, String domain) {
		String domainLabel = ""; //$NON-NLS-1$
		// The label must end with closedBrace. The text between the last openBrace and the final
		// character is taken. An openBrace at position 0 falls through to the colon rule.
		int ind = filterLabel.endsWith(QueryBuilderConstants.closedBrace) ? filterLabel.lastIndexOf(QueryBuilderConstants.openBrace) : -1;
		if (ind > 0) {
			domainLabel = filterLabel.substring(ind+1, filterLabel.length()-1);
			ind = domainLabel.lastIndexOf("["); //$NON-NLS-1$
			// A "[" after position 0 cuts the label before it and also drops the one character in
			// front of it, so "Defect [2]" becomes "Defect".
			if (ind > 0) domainLabel = domainLabel.substring(0, ind-1) ;
		}
		else {
			String defaultTypeIndicator = ":"; //$NON-NLS-1$
			// Without braces, the text after the last colon up to the next "]", or to the end
			// when there is none, is taken and trimmed.
			ind = filterLabel.lastIndexOf(defaultTypeIndicator);
			if (ind > 0) {
				int terminator = filterLabel.indexOf(']', ind);
				if (terminator < 0) terminator = filterLabel.length();
				domainLabel = filterLabel.substring(ind + defaultTypeIndicator.length(), terminator);
				domainLabel = domainLabel.trim();
			}
			else {
				// With neither form, the domain id is used from just after its first colon.
				// "ns:Defect" gives "Defect", and an id without a colon is returned whole.
				domainLabel = domain.substring(domain.indexOf(":") + 1); //$NON-NLS-1$
			}
		}
	
		return domainLabel;
		
	}
	
	
	/**
	 * It's a helper class that helps translate from JSON format to java bean
	 */
	protected static class JsonDateFilter {
		public final String id;
		public final String type;
		public final String operator;
		public final String relativeDateOp;
		public final String value;
		
		public JsonDateFilter(JsonNode node) {
			String[] values = JSONUtils.getStrings(node,
					QueryBuilderConstants.id, 
					QueryBuilderConstants.filterType, 
					QueryBuilderConstants.filterOperator, 
					QueryBuilderConstants.filterRelativeDateOp,
					QueryBuilderConstants.filterValue);
			// Values come back in the order the keys are listed.
			this.id = values[0];
			this.type = values[1];
			this.operator = values[2];
			this.relativeDateOp = values[3];
			this.value = values[4];
						
		}
		
		protected boolean isDate() {
			if (type == null) {
				return false;
			}
			else if (type != null) {
				// Exact, case-sensitive match.
				if (QueryBuilderConstants.filterTypeDATE.compareTo(type) == 0) {
					return true;
				}
				return false;
			}
			else {
				return false;
			}
		}
		
		protected boolean isExactDate() {
			if (relativeDateOp == null) {
				return false;
			}
			else if (relativeDateOp != null) {
				if (QueryBuilderConstants.filterExactdate.compareTo(relativeDateOp) == 0) {
					return true;
				}
				return false;
			}
			else {
				return false;
			}
		}
	}
	
	
	/**
	 * Check if the specified group node is empty, meaning it does not contain valid conditions
	 */
	public static boolean isEmptyGroup(JsonNode group) {
		if (group == null) {
			return true;
		}
		// A group counts as empty when it has no filter at any depth; a group holding only empty
		// groups is empty too.
		JsonNode filtersAndGroups = group.get(QueryBuilderConstants.filtersAndGroups);
		if (filtersAndGroups == null) {
			return true; 
		}
		int numberOfFiltersGroups = filtersAndGroups.size();
		if (numberOfFiltersGroups == 0) {
			return true;
		}
		boolean result = true;
		for (int i = 0; i < numberOfFiltersGroups && result; i++) {
			JsonNode node = filtersAndGroups.get(i).get(QueryBuilderConstants.filter);
			if (node == null) {
				JsonNode childGroup = filtersAndGroups.get(i).get(QueryBuilderConstants.group);
				result = isEmptyGroup(childGroup);
			}
			else {
				return false;
			}
		}
		
		return result;
	}


	/**
	 * Constructs filter items from the conditions and the result columns
	 * @param filters
	 * @param filtersNode
	 * @param columnsNode
	 */
	protected void generateRuntimeFilters(
			final ReportFilterItems filters,
			JsonNode filtersNode,
			ArrayNode columns,
			JsonNode columnsNode,
	        boolean hasProjectConditions,
	        final Map<String, String> idToRuntimeVar) throws ModelHandleException {

		final Hashtable<String, ObjectNode> columnToFilterMap = new Hashtable<String, ObjectNode>();
		final Hashtable<ObjectNode, ReportFilterItems._FilterItem> conditionNodeFilterPairs = new Hashtable<ObjectNode, ReportFilterItems._FilterItem>();

		
		// Populate proxy table columnToFilterMap of columns and filters based on match of the respective JSON's ids.
		visitFilters((ObjectNode)filtersNode, true, new JsonFilterVisitor() {
			
			public void visit(ArrayNode container, ObjectNode node, int index) {
				
				// Every condition, locked or not, is indexed by column id so the column loop below
				// can tell which columns already have a condition filter. Only unlocked conditions
				// become filter items.
				columnToFilterMap.put(ReportFilterItems._FilterItem.computeColumnId(node), node);

				if (!ReportFilterItems._FilterItem.isLocked(node)) {
					try {
						// Sort order is the item count before adding, so condition filters are
						// numbered in visiting order, ahead of the column filters created below. A
						// ModelHandleException here drops only this one filter item.
						ReportFilterItems._FilterItem filterItem = addFilterItem(filters, node, filters.size(), idToRuntimeVar);
						if (filterItem != null) {
							conditionNodeFilterPairs.put(node, filterItem);
						}
					} catch (ModelHandleException e1) {
					}
				}
			}
		});
		
		
		// For each table column that has neither a modifier nor is custom
		final Hashtable<String, ObjectNode> columnsById = new Hashtable<String, ObjectNode>();
		for (int i = 0; i < columnsNode.size(); i++) {
			
			// For this column node,
			// Additionally, skip "jrs:versionSkew". 
			ObjectNode columnNode = (ObjectNode)columnsNode.get(i).get(QueryBuilderConstants.resultColumn);
			if (columnNode != null && columnNode.get(QueryBuilderConstants.modifier) == null && columnNode.get(QueryBuilderConstants.isCustom) == null) {
				JsonNode idNode = columnNode.get(QueryBuilderConstants.id);
				if (idNode != null) {
					String id = idNode.textValue();
					if ("jrs:versionSkew".equals(id)) {
						continue;
					}
				}
				
				if (!isValidTableColumn(columnNode)) {
					continue;
				}
				
				
				String key = ReportFilterItems._FilterItem.computeColumnId(columnNode);
				// A column that already has a condition on the same column id gets no extra column
				// filter; the condition filter stands in for it.
				ObjectNode filterNode = columnToFilterMap.get(key);
				
				columnsById.put(key, columnNode);
				
				if (filterNode == null) {
				
					try {
						int sortOrder = filters.size();
						
						// The column node is cloned so the result column keeps its shape. The
						// clone becomes an unlocked is-any-of filter with a single empty value,
						// sorted after everything added so far.
						ObjectNode _columnFilterNode = (ObjectNode)JSONUtils.clone(columnNode);
						_columnFilterNode.put(QueryBuilderConstants.filterLocked, false);
						_columnFilterNode.put(QueryBuilderConstants.filterOperator, QueryBuilderConstants.filterIsAnyOf);
						ArrayNode array = _columnFilterNode.putArray(QueryBuilderConstants.filterValue);
						array.add(""); //$NON-NLS-1$
						_columnFilterNode.put(QueryBuilderConstants.filterSort, sortOrder);

						ObjectNode outer = _columnFilterNode.objectNode();
						outer.put(QueryBuilderConstants.filter, _columnFilterNode);
						// The column filter is stored in the JSON even when no filter item is
						// made.
						addArrayObject(columns, QueryBuilderConstants.filter, _columnFilterNode);
						
						NodeFilterType columnFilterType = QueryBuilderParser.this.getNodeFilterType(_columnFilterNode);
						if (NodeFilterType.Projects == columnFilterType && hasProjectConditions) {
							// column filter are here for json completeness but won't be used
						}
						else {
							ReportFilterItems._FilterItem filter = addFilterItem(filters, _columnFilterNode, sortOrder, idToRuntimeVar);
							if (filter != null) {
								filter.setColumnFilter(true);
							}
						}

					}
					catch (Exception e) {
						// no filter item is generated for this column
					}
				}



			}
		}
		
		// Give condition filters the title of their matching column
		
		for (Map.Entry<ObjectNode, ReportFilterItems._FilterItem> pair : conditionNodeFilterPairs.entrySet()) {
			// Condition filters take the title of the result column with the same column id.
			// Conditions without such a column keep their own title.
			String columnId = ReportFilterItems._FilterItem.computeColumnId(pair.getKey());
			ObjectNode columnNode = columnsById.get(columnId);
			if (columnNode != null) {
				ReportFilterItems._FilterItem filter = pair.getValue();
				String title = ReportFilterItems._FilterItem.extractTitle(columnNode);
				if (title != null) {
					filter.setTitle(title);
				}
			}
			
		}

		// Cascading is computed only once all condition and column filters are present.
		filters.computeCascading();
	}
	
	  
	private boolean isValidTableColumn(ObjectNode columnNode) {
		
		String domainId = JSONUtils.getString(columnNode, QueryBuilderConstants.domain);
		String propertyId = JSONUtils.getString(columnNode, QueryBuilderConstants.id);
		
		// Custom columns and columns without a domain or id cannot be filtered. A failed or empty
		// property lookup is treated the same way.
		if (domainId == null || propertyId == null || QueryBuilderConstants.CustomDomain.equals(domainId) || QueryBuilderConstants.CustomColumnId.equals(propertyId)) {
			return false;
		}
		
		try {
			IMetaProperty property = getMetaProperty(domainId, propertyId);
			if (property == null) {
				return false;
			}
			else {
				return true;
			}
		} catch (ModelHandleException e) {
			return false;
		}
	}


	protected JsonNode applyRuntimeFilters(JsonNode filtersNode, JsonNode columnsNode, ReportFilterItems filters) {
		
		ArrayNode topLevelFiltersAndGroups = visitFilters((ObjectNode)filtersNode, true, new JsonFilterVisitor() {
			
			// Date range groups were already built from a runtime pair, so they are left alone.
			// Any other group first has its paired date filters turned into range groups, and only
			// then are its remaining filters visited.
			public boolean canVisitGroup(ArrayNode array, ObjectNode container) {
				if (container.get(QueryBuilderConstants.isDateRange) != null) {
					return false;
				}
				else {
					computeDateFilters(array, filters);
					return true;
				}
			}
			
			public void visit(ArrayNode container, ObjectNode filterNode, int index) {
				String runtimeVarName = JSONUtils.getString(filterNode, QueryBuilderConstants.filterRuntimeVar);
				if (runtimeVarName == null) {
					return;
				}
				if (ReportFilterItems._FilterItem.isNodeType(filterNode, QueryBuilderConstants.filterTypeDATE)) {
					return; // we'll take care of them later
				}
				
				
				ArrayList<String> values = filters.getRuntimeValues(runtimeVarName);
				
				if (values == null) {
					return;
				}
				
				putFilterValues(filterNode, values, false);

			}
		});

		
		JsonNode filterOperator;
		ObjectNode newFiltersNode = null;
		
		ArrayNode newTopLevelFiltersAndGroups = null;
		// When the top group is not an AND, column filters cannot be added to it directly without
		// becoming alternatives to the conditions. A new AND node is prepared to hold them
		// together with the original group.
		if ((filterOperator = filtersNode.get(QueryBuilderConstants.operation)) != null) {
			
			String op = filterOperator.textValue();
			if (op != null) {
				if (!op.equals(QueryBuilderConstants.AND)) {
					
					JsonFactory factory = new JsonFactory();
					ObjectMapper mapper = new ObjectMapper(factory);
					newTopLevelFiltersAndGroups = mapper.createArrayNode();
					newFiltersNode = mapper.createObjectNode();
					newFiltersNode.put(QueryBuilderConstants.operation, QueryBuilderConstants.AND);
					newFiltersNode.put(QueryBuilderConstants.filtersAndGroups, newTopLevelFiltersAndGroups);
				}
			}

		}
		// Add the runtime column filters to the top-level list
		if (columnsNode != null) {
			
			JsonNode _columnsNode = columnsNode;
			// Paired runtime date columns are replaced by date range groups first. The loop below
			// then finds them as groups marked isDateRange and lifts them to the top level.
			computeDateFilters((ArrayNode)_columnsNode, filters);

			for (int c = 0; c < _columnsNode.size(); c++) {
				// Check filter
				ObjectNode filterNode = (ObjectNode)_columnsNode.get(c).get(QueryBuilderConstants.filter);
				ObjectNode groupNode;
				if (filterNode == null
						&& (groupNode = (ObjectNode)_columnsNode.get(c).get(QueryBuilderConstants.group)) != null
						&& groupNode.get(QueryBuilderConstants.isDateRange) != null) {
					addArrayObject(newTopLevelFiltersAndGroups == null ? topLevelFiltersAndGroups : newTopLevelFiltersAndGroups, QueryBuilderConstants.group, groupNode); //$NON-NLS-1$
				}
 				else if (filterNode.get(QueryBuilderConstants.filterRelativeDateOp) != null) {
					// this is well-known relative date filters
				}
				else {
					// Get dynamic variable, if null, continue...
					String runtimeVarName = JSONUtils.getString(filterNode , QueryBuilderConstants.filterRuntimeVar);
					if (runtimeVarName == null) {
						continue;
					}
					
					ArrayList<String> values = filters.getRuntimeValues(runtimeVarName);
					
					if (values != null) {
						putFilterValues(filterNode, values, true);
						NodeFilterType filterType = getNodeFilterType(filterNode);
						if (filterType == NodeFilterType.Text) {
							// change the runtime filter for the text column to "contains"
							filterNode.put(QueryBuilderConstants.filterOperator, QueryBuilderConstants.filterContains);
						}
						filterNode.put(QueryBuilderConstants.isDynFiltering, true);

						// Column filters reach the query only when their runtime variable has
						// values.
						addArrayObject(newTopLevelFiltersAndGroups == null ? topLevelFiltersAndGroups : newTopLevelFiltersAndGroups, QueryBuilderConstants.filter, filterNode);
					}
				}
			}			
		}
		
		// The wrapper is used only if something was added to it. Otherwise the original node is
		// returned, and preprocessJson leaves the tree as it is.
		if (newTopLevelFiltersAndGroups != null && newTopLevelFiltersAndGroups.size() != 0) {

			addArrayObject(newTopLevelFiltersAndGroups, QueryBuilderConstants.group, filtersNode);

			filtersNode = newFiltersNode;
		}
		
		return filtersNode;
	}
	

	static interface IJsonFilterVisitor {
		public void visit(ArrayNode container, ObjectNode node, int index);
		boolean canVisitGroup(ArrayNode array, ObjectNode container);
	}
	
	static abstract class JsonFilterVisitor implements IJsonFilterVisitor {
		abstract public void visit(ArrayNode container, ObjectNode node, int index);
		public boolean canVisitGroup(ArrayNode array, ObjectNode container) { 
			return true;
		}

	}
	
	/**
	 * Visit filter items, skipping groups the visitor declines
	 * @param filterGroupNode
	 * @param visitor
	 */
	protected ArrayNode visitFilters(ObjectNode filterGroupNode, boolean recurse, IJsonFilterVisitor visitor) {
		ArrayNode filtersAndGroupsNode = (ArrayNode)filterGroupNode.get(QueryBuilderConstants.filtersAndGroups);
		// Returns null when the group has no filtersAndGroups. An empty array is returned without
		// asking the visitor.
		if (filtersAndGroupsNode == null) {
			return null;
		}
		if (filtersAndGroupsNode.size() == 0) {
			return filtersAndGroupsNode;
		}
		// canVisitGroup runs before the element count is read below. A visitor that rewrites the
		// array here, as applyRuntimeFilters does through computeDateFilters, therefore has the
		// rewritten contents visited, including newly appended range groups.
		if (!visitor.canVisitGroup(filtersAndGroupsNode, filterGroupNode)) {
			return filtersAndGroupsNode;
		}
		
		ObjectNode filterNode;
		int numberOfFiltersGroups = filtersAndGroupsNode.size();
		for (int i = 0; i < numberOfFiltersGroups; i++) {
			JsonNode arrayNode = filtersAndGroupsNode.get(i);
			JsonNode filterItemNode;
			JsonNode groupNode;
			
			if (null == (filterItemNode = arrayNode.get(QueryBuilderConstants.filter))) {
				groupNode = filtersAndGroupsNode.get(i).get(QueryBuilderConstants.group);
				
				if (groupNode != null) {
					
					// Empty nested groups are never entered, and with recurse false no nested
					// group is.
					if (!isEmptyGroup(groupNode)) {
						if (recurse) {
							visitFilters((ObjectNode)groupNode, recurse, visitor);
						}
						
					}
				}
			}
			else {
				filterNode = (ObjectNode)filterItemNode;
				
				visitor.visit(filtersAndGroupsNode, filterNode, i);

			}	
		}
		
		return filtersAndGroupsNode;
	}
	
	
	/**
	 * Sanitize values for certain filters
	 * @param filterNode
     * @param values
	 */
	private List<String> sanitizeValues(ObjectNode filterNode, List<String> values) {

		List<String> returnValues = values;
		try {
			String domainId = filterNode.get(QueryBuilderConstants.domain).textValue();
			String propertyId = filterNode.get(QueryBuilderConstants.id).textValue();
			IMetaProperty property = getMetaProperty(domainId, propertyId);

			SanitizeValueType valueType = null;
			if (property != null) {
				// The sanitize type comes from the suffix after the XSD namespace in the
				// property's type URI. For any other type, or a non-XSD URI, the values are
				// returned as given.
				if (property.getTypeURI().startsWith(xsdSchema)) {
					String targetType = property.getTypeURI().substring(xsdSchema.length());
					if (targetType.equals("boolean")) {
						valueType = SanitizeValueType.Boolean;
					}
					else if (targetType.equals("date") || targetType.equals("dateTime")) {
						valueType = SanitizeValueType.Date;
					}
					else if (targetType.equals("double") || targetType.equals("float") || targetType.equals("decimal")) {
						valueType = SanitizeValueType.Decimal;							
					}
					else if (targetType.equals("int") || targetType.equals("integer") || targetType.equals("long") || targetType.equals("nonNegativeInteger")) {
						valueType = SanitizeValueType.Integer;							
					}
					else if (targetType.equals("string")) {
						valueType = SanitizeValueType.String;							
					}
				}
			}
		
			if (valueType != null) {
				returnValues = new ArrayList<String>();
				for (String value : values) {
					
					// The unassigned marker passes through unchanged for integer, decimal and
					// boolean properties. For dates and strings it is sanitized like any other
					// value.
					if (QueryBuilderConstants.filterUnassigned.equalsIgnoreCase(value)) {
						// Only a few filters get to avoid sanitization for integers and decimals and booleans
						if ((valueType == SanitizeValueType.Integer || valueType == SanitizeValueType.Decimal || valueType == SanitizeValueType.Boolean )) {
							returnValues.add(QueryBuilderConstants.filterUnassigned);
							continue;
						}
					}
					else {
						// break it into multiple values
						if (values.size() == 1) {
							String[] multiValues = null;
							if (valueType == SanitizeValueType.Integer) {
								if (value.indexOf(',') != -1) {
									multiValues = value.split(",");
								}
								else {
									multiValues = value.trim().split(" ");
								}
							}
							else if (valueType == SanitizeValueType.Decimal) {
								DecimalFormat formatter = (DecimalFormat)DecimalFormat.getInstance(locale);
								char decimalSeparator = formatter.getDecimalFormatSymbols().getDecimalSeparator();
								// Decimals are split on commas only when the locale's decimal
								// separator is a dot. In a locale that writes decimals with a
								// comma, "1,5" stays one value.
								if (decimalSeparator == '.' && value.indexOf(',') != -1) {
									multiValues = value.split(",");
								}
								else {
									multiValues = value.trim().split(" ");
								}
							}
							if (multiValues != null && multiValues.length > 1) {
								for (String v : multiValues) {
									returnValues.add(sanitizeValue(v, valueType));
								}
								
								continue;
							}
						}
					}
					returnValues.add(sanitizeValue(value, valueType));
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing domain or id, returns the list as given.
			returnValues = values;
		}
		return returnValues;
	}
		
	
	/**
	 * Insert a list of values into a "filter" JSON node, using the
	 * filter value field
	 * @param filter json node of the filter
	 * @param values list of values to be inserted to filter json node
	 * @param isColumnFilter whether the filter belongs to a column
	 * @return pointer to the json node just populated that contains values
	 */
	protected ArrayNode putFilterValues(ObjectNode filter, List<String> values, boolean isColumnFilter) {

		return putFilterValues(filter, values, isColumnFilter, QueryBuilderConstants.filterValue);
	}
	
	protected ArrayNode putFilterValues(ObjectNode filter, List<String> values, boolean isColumnFilter, String valueField) {
		
		values = sanitizeValues(filter, values);
				
		ArrayNode valuesNode = JSONUtils.putStrings(filter, valueField, values);
		
		// see if we need to replace operator
		JsonNode filterOperator = filter.get(QueryBuilderConstants.filterOperator);
		if (filterOperator == null) {
			return valuesNode;
		}
		String op = filterOperator.textValue();
		if (QueryBuilderConstants.filterIs.equalsIgnoreCase(op) || QueryBuilderConstants.filterIsAnyOf.equalsIgnoreCase(op)) {
			// The operator follows the value count after sanitizing, which may split one value
			// into several. For an integer property, "1,2" turns is into is any of.
			filter.put(QueryBuilderConstants.filterOperator, values.size() > 1 ? QueryBuilderConstants.filterIsAnyOf : QueryBuilderConstants.filterIs);
		}
		
		// A text column filter always ends as contains, whatever operator was chosen above.
		if (isColumnFilter) {
			NodeFilterType filterType = getNodeFilterType(filter);
			if (filterType == NodeFilterType.Text) {
				// change the runtime filter for the text column to "contains"
				filter.put(QueryBuilderConstants.filterOperator, QueryBuilderConstants.filterContains);
			}
		}
		
		return valuesNode;
	}

		
	/**
	 * Compute a Date filters and add to array
	 * @param array
	 * @param filters
	 */
	protected void computeDateFilters(ArrayNode array, ReportFilterItems filters) {

		ArrayNode dateNodes;
		Hashtable<String, ArrayNode> dateNodeMap = new Hashtable<String, ArrayNode>();

		int index = 0;
		while (index < array.size()) {

			// Move date filters with a runtime start and end value out of the array, grouped by variable name
			JsonNode filterNode = array.get(index).get(QueryBuilderConstants.filter);
			
			if (filterNode != null && (ReportFilterItems._FilterItem.isNodeType(filterNode, QueryBuilderConstants.filterTypeDATE)
			   || getNodeFilterType(filterNode) == NodeFilterType.Date)) {
				String varName = JSONUtils.getString(filterNode, QueryBuilderConstants.filterRuntimeVar);
				ArrayList<String> dynDateValues = filters.getRuntimeValues(varName);
				// Only a date filter whose runtime variable holds exactly two values, a start and
				// an end, is moved. The index stays put after a removal because the next element
				// shifts into its place.
				if (varName == null || dynDateValues == null || dynDateValues.size() != 2) {
					index++;
					continue;
				}
								
				dateNodes = dateNodeMap.get(varName);
				
				if (dateNodes == null) {
					dateNodes = array.arrayNode();
					dateNodeMap.put(varName, dateNodes);
				}
				
				dateNodes.add(array.remove(index));
				
				continue; // Index not incremented because node was removed
				
			}
			index++;
		}
		

		
		for (Map.Entry<String, ArrayNode> e : dateNodeMap.entrySet()) {
			
			// get date node pair			
			String varName = e.getKey();
			List<String> dateValues = filters.getRuntimeValues(varName);
			if (dateValues == null || dateValues.size() < 2) {
				continue;
			}
			// The first node moved for a variable is the template for both range filters. Other
			// nodes with the same variable are not put back.
			ObjectNode dateNode = (ObjectNode)e.getValue().get(0);
			
			ObjectNode filterNode = (ObjectNode)dateNode.get(QueryBuilderConstants.filter);
			JsonNode domainId = filterNode.get(QueryBuilderConstants.domain);
			String domainLabel = getFilterDomainLabel(filterNode);
			JsonNode propertyId = filterNode.get(QueryBuilderConstants.id);
			
			// Remove previous conditions from the filter:
			for (int j = 0; j < array.size(); j++) {
				JsonNode otherFilter = array.get(j).get(QueryBuilderConstants.filter);
				if (otherFilter != null && domainId.equals(otherFilter.get(QueryBuilderConstants.domain)) &&
					propertyId.equals(otherFilter.get(QueryBuilderConstants.id)) && domainLabel.equals(getFilterDomainLabel(otherFilter))) {
					array.remove(j);
				}
			}
			
			// start adding JSON
			ObjectNode dateItemGroupNode = addArrayObject(array, QueryBuilderConstants.group, null);
			dateItemGroupNode.put(QueryBuilderConstants.isDateRange, true);
			
			// make a group object node first
			ArrayNode dateRangeFilterNodes = dateItemGroupNode.putArray(QueryBuilderConstants.filtersAndGroups);

			// put operator property inside the group node
			dateItemGroupNode.put(QueryBuilderConstants.operation, QueryBuilderConstants.AND);
			
			// put in the filters, range dates

			dateValues = sanitizeValues(filterNode, dateValues);
			
			ObjectNode rangeStart = makeDateRangeFilter(dateNode, QueryBuilderConstants.filterAfterIncluding, dateValues.get(0));
			ObjectNode rangeEnd = makeDateRangeFilter(dateNode, QueryBuilderConstants.filterBeforeIncluding, dateValues.get(1));
			
			dateRangeFilterNodes.add(rangeStart);
			dateRangeFilterNodes.add(rangeEnd);
			
		}

	}
	
	private static ObjectNode makeDateRangeFilter(ObjectNode srcNode, String op, String value) {

		// Each range filter is built from its own clone, so the two share no nodes with each other
		// or with the template.
		ObjectNode dateNode = (ObjectNode)JSONUtils.clone(srcNode);
		ObjectNode innerFilter = (ObjectNode)dateNode.get(QueryBuilderConstants.filter);

		innerFilter.put(QueryBuilderConstants.filterRelativeDateOp, QueryBuilderConstants.filterExactdate);
		innerFilter.put(QueryBuilderConstants.filterOperator, op);
		innerFilter.put(QueryBuilderConstants.isDynFiltering, true);
		
		ArrayNode values = innerFilter.putArray(QueryBuilderConstants.filterValue);
		values.add(value);
		return dateNode;
	}

	
	/**
	 * With an object, it is wrapped as {type: object} in a new array element, and the object
	 * itself is returned. With null, an empty object is created under type, and that inner object
	 * is returned.
	 */
	protected static ObjectNode addArrayObject(ArrayNode array, String type, JsonNode object) {

		ObjectNode o = array.addObject();
		if (object != null) {
			o.put(type, object);
			return (ObjectNode)object;
		}
		else {
			return o.putObject(type);
		}
	}

	/**
	 * Given a node, based on its data and meta properties information, determine
	 * should create Date Filter, Text, Number, Enum or Project Related Filter Item
	 */
	protected abstract NodeFilterType getNodeFilterType(JsonNode node);
	
	/**
	 * Add filter item in report filter items based on the given json node
	 * @param filters
	 * @param node
	 * @param sortOrder
	 * @param idToRuntimeVar
	 * @return
	 * @throws ModelHandleException
	 */
	protected ReportFilterItems._FilterItem addFilterItem(ReportFilterItems filters,
														  JsonNode node, int sortOrder, 
														  Map<String, String> idToRuntimeVar) 
																  throws ModelHandleException {
		NodeFilterType filterType = getNodeFilterType(node);
		return addFilterItem(filters, node, filterType, sortOrder, idToRuntimeVar);		
	}
	
	protected ReportFilterItems._FilterItem addFilterItem(ReportFilterItems filters,
			  											  JsonNode filterNode, NodeFilterType filterType,
			  											  int sortOrder, 
			  											  Map<String, String> idToRuntimeVar) 
			  												  throws ModelHandleException {
		ReportFilterItems._FilterItem filterItem = null;
		if (NodeFilterType.Enumeration == filterType ||
			NodeFilterType.Projects == filterType) {
			filterItem = new EnumerationFilterItem(filterNode, false);
		} 
		else if (NodeFilterType.Text == filterType || NodeFilterType.URI == filterType) {
			filterItem = new TextFilterItem(filterNode);
		} 
		else if (NodeFilterType.Date == filterType) {
			filterItem = new DateRangeFilterItem(filterNode);
		} 
		else if (NodeFilterType.Boolean == filterType) {
			filterItem = new BooleanFilterItem(filterNode);
		} 
		else if (NodeFilterType.Number == filterType) {
			// numbers use a text filter item
			filterItem = new TextFilterItem(filterNode);
		}
		else if (NodeFilterType.User == filterType) {
			filterItem = new UserSelectFilterItem(filterNode);
		}
		
		if (filterItem != null) {
			filterItem.addValues(filterNode);
			filterItem.setFilterType(filterType);

			if (NodeFilterType.Scoping != filterType) {
				JsonNode idNode, labelNode;
				// Items are matched by an "id:label" key. When the key already has a runtime
				// variable, as in a drilldown, the item reuses it so incoming runtime values still
				// apply. Otherwise the newly assigned name is recorded for later nodes with the
				// same key.
				if ((idNode = filterNode.get(QueryBuilderConstants.id)) != null &&
					(labelNode = filterNode.get(QueryBuilderConstants.label)) != null &&
					idToRuntimeVar != null && !idToRuntimeVar.isEmpty()) {
					String id = idNode.textValue();
					String label = labelNode.textValue();
					String runtimeVar;
					if ((runtimeVar = idToRuntimeVar.get(id + ':' + label)) != null) {
						filterItem.setDynamicVarName(runtimeVar);
					}	
					else {
						idToRuntimeVar.put(id + ':' + label, filters.getVariableName(filterItem));
					}
				}

				filters.addFilterItem(filterItem);
			}
			
			// Edit runtime ID, sticky
			ObjectNode writable = (ObjectNode)filterNode;
			String varName = filterItem.getDynamicVarName();
			
			// The runtime variable is written back into the JSON node. The returned query
			// therefore carries the name, and later runtime values can be matched to the node by
			// it.
			writable.put(QueryBuilderConstants.filterRuntimeVar, varName);
			filterItem.setSortOrder(sortOrder);
		}
		
		return filterItem;
	}

	
	public String preprocessJson(String jsonStr, UserAccountBean userAccount, ReportFilterItems filters) throws ModelHandleException {
		// create Json object
		JsonFactory factory = new JsonFactory();
		JsonParser parser = null;
		ObjectMapper mapper = null;
		JsonNode rootNode = null;
		try {
			parser = factory.createJsonParser(new StringReader(jsonStr));
			mapper = new ObjectMapper(factory);
			rootNode = mapper.readTree(parser);
		} catch (JsonParseException e) {
			throw new ModelHandleException(e.getMessage());
		} catch (IOException e) {
			throw new ModelHandleException(e.getMessage());
		}
		ObjectNode root = (ObjectNode)rootNode;
		ObjectNode topNode = (ObjectNode)root.get(QueryBuilderConstants.queryBuilder);
		ObjectNode topFilterGroup = (ObjectNode)topNode.get(QueryBuilderConstants.topFilterGroup);
		JsonNode groupNode = topFilterGroup.get(QueryBuilderConstants.group);
		JsonNode projectsNode = topNode.get(QueryBuilderConstants.projects);
		JsonNode showAllProjectsNode  = topNode.get(QueryBuilderConstants.showAllProjects);
		Map<String, String> idToRuntimeVar = null;
		
		// test for drilldown, indicated by the dd, fields, pName and pVal request parameters
	
		HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
		if (servletRequest != null) {
			boolean drilldown = servletRequest.getParameter("dd") != null;
			
			String fields = servletRequest.getParameter("fields");
			String[] paramKey = servletRequest.getParameterValues("pName");
			String[] paramVal = servletRequest.getParameterValues("pVal");
	
			// Drilldown needs the dd parameter, a non-empty fields value, pName values and at
			// least one pVal. Only then are existing runtime variable names collected for reuse.
			if (drilldown && fields != null && fields.length() > 0 && paramKey != null && paramVal != null && paramVal.length > 0) {
		
				idToRuntimeVar = new HashMap<String, String>();
				
				// Map column filter IDs to their runtime variables
				ArrayNode columnFilters = (ArrayNode)topFilterGroup.get(QueryBuilderConstants.columnFilters);
				if (columnFilters != null) {
					for (JsonNode columnFilter : columnFilters) {
						JsonNode filterNode = columnFilter.get(QueryBuilderConstants.filter);
						JsonNode idNode, labelNode, runtimeVarNode;
						if ((idNode = filterNode.get(QueryBuilderConstants.id)) != null &&
							(labelNode = filterNode.get(QueryBuilderConstants.label)) != null &&
							(runtimeVarNode = filterNode.get(QueryBuilderConstants.filterRuntimeVar)) != null) {
							
							String
								id = idNode.textValue(),
								label = labelNode.textValue(),
								runtimeVar = runtimeVarNode.textValue();
							
							if (id != null && label != null && runtimeVar != null) {
								idToRuntimeVar.put(id + ':' + label, runtimeVar);
							}
						}
					}
				}
				// Query current filter items (if drilldown)
				if (groupNode != null) {
					final Map<String, String> tempIdToRuntimeVar = new HashMap<String, String>();
					visitFilters((ObjectNode)groupNode, true, new JsonFilterVisitor() {	
						public void visit(ArrayNode container, ObjectNode filterNode, int index) {
							
							JsonNode 
								idNode = filterNode.get(QueryBuilderConstants.id),
								labelNode = filterNode.get(QueryBuilderConstants.label),
								runtimeVarNode = filterNode.get(QueryBuilderConstants.filterRuntimeVar);
							
							// Map IDs to variable names
							if (idNode != null && labelNode != null && runtimeVarNode != null) {
								String
									id = idNode.textValue(),
									label = labelNode.textValue(),
									runtimeVar = runtimeVarNode.textValue();
								
								if (id != null && label != null && runtimeVar != null) {
									tempIdToRuntimeVar.put(id + ':' + label, runtimeVar);
								}
							}
						}
					});
					// Names from conditions are added after those from column filters, so a
					// condition's name wins for the same id:label key.
					idToRuntimeVar.putAll(tempIdToRuntimeVar);
				}
			}
		}
		
		JsonNode manualEditNode = topNode.get(QueryBuilderConstants.manualEdit);
		boolean manualEdit = manualEditNode != null && "true".equals(manualEditNode.textValue());
		
		JsonNode	
		jResultColumns = topNode.get(QueryBuilderConstants.resultColumns);
		
		// Manually edited queries keep their result columns as given.
		if (!manualEdit) {
			cleanupColumnsForDeletedURLNamePairs(jResultColumns);
		}

		if (filters.isBuilding()) {
			
			JsonNode[] nodes = getProjectNodeInFilters(groupNode);
			
			boolean filterProjects = true;
			
			
			// showAllProjects set to "true" turns project filtering off; any other value, or its
			// absence, leaves it on.
			if (showAllProjectsNode != null) {
				
				// we are already filtering projects if not showAllProjects
				filterProjects = !"true".equals(showAllProjectsNode.textValue());
			} 
			
			if (projectsNode != null && projectsNode.size() > 0) {
				
				String dataSourceURL = Utils.indexToEndpointUrl(getDataSource().getIndex());
				
				try {
					
					Set<String> filteredProjectIds = new HashSet<String>();
					List<IProject> projects = metamodelManager.getEndpointUserProjects(dataSourceURL, userAccount, false, null, filterProjects, null);
					for (IProject project : projects) {
						filteredProjectIds.add(project.getId());
					}
					
					// Stop filtering projects if a selected project is not among the user's projects
					int numOfProjects = projectsNode.size();
					for (int i = 0; i < numOfProjects; i++) {
						String projectId = projectsNode.get(i).textValue();
						// One selected project outside the user's projects turns filtering off. A
						// failed lookup keeps the choice made so far.
						if (!filteredProjectIds.contains(projectId)) {
							filterProjects = false;
							break;
						}
					}
				} 
				catch (Exception e) {
				}	
			}	

			filters.enableLimitScopeFilter(locale, 0, filterProjects);
			
			// putArray replaces any stored column filters, so they are rebuilt from the result
			// columns on every build.
			ArrayNode newColumns = topFilterGroup.putArray(QueryBuilderConstants.columnFilters);
			generateRuntimeFilters(filters, groupNode, newColumns, jResultColumns, nodes.length > 0, idToRuntimeVar);
		}
		else  {
			
			// Outside building, runtime values are applied to the stored JSON: project ids go to
			// the projects field, then condition and column filter values are applied.
			ArrayList<String> values = filters.getRuntimeValues("ProjectIds"); //$NON-NLS-1$
			if (values != null) {
				putFilterValues(topNode, values, false, QueryBuilderConstants.projects);
			}
	
			JsonNode dynColsNode = topFilterGroup.get(QueryBuilderConstants.columnFilters);
			// Get each group and expand
			JsonNode newGroupNode = applyRuntimeFilters(groupNode, dynColsNode, filters);
			
			// Destructive changes to JSON tree
			if (newGroupNode != groupNode) {
				topFilterGroup.replace(QueryBuilderConstants.group, newGroupNode);
			}
		}
		
		// The whole root is serialized, including the changes made to it in place.
		return root.toString();
	}
	
	
	/**
	 * Copies the variable names of the non-custom result columns to the matching column filters.
	 * @param rootNode
	 */

	protected void reconcileVariableNames(JsonNode rootNode) {
		
		ObjectNode root = (ObjectNode)rootNode;
		ObjectNode topNode = (ObjectNode)root.get(QueryBuilderConstants.queryBuilder);
		ObjectNode topFilterGroup = (ObjectNode)topNode.get(QueryBuilderConstants.topFilterGroup);
		
		Hashtable<String, String> columnIdToVarName = new Hashtable<String, String>();
		
		ObjectNode columnNode;

		// Load up for all non-custom columns
		JsonNode jResultColumns = topNode.get(QueryBuilderConstants.resultColumns);
		for (int i = 0; i < jResultColumns.size(); i++) {
			
			columnNode = (ObjectNode)jResultColumns.get(i).get(QueryBuilderConstants.resultColumn);
			if (columnNode != null && columnNode.get(QueryBuilderConstants.isCustom) == null &&
				columnNode.get(QueryBuilderConstants.modifier) == null) {
				String id = ReportFilterItems._FilterItem.computeColumnId(columnNode);
				String variableName = JSONUtils.getString(columnNode, QueryBuilderConstants.variableName);
				columnIdToVarName.put(id, variableName);
			}
		}
		
		JsonNode jColumnFilters = topFilterGroup.get(QueryBuilderConstants.columnFilters);

		
		if (jColumnFilters != null) {
			
			ObjectNode filterNode;
			for (int i = 0; i < jColumnFilters.size(); i++) {
				filterNode = (ObjectNode)jColumnFilters.get(i).get(QueryBuilderConstants.filter);
				if (filterNode != null) {
					String id = ReportFilterItems._FilterItem.computeColumnId(filterNode);
					// A column filter without a matching non-custom column gets a null variable
					// name.
					filterNode.put(QueryBuilderConstants.variableName, columnIdToVarName.get(id));
				}
			}

		}
	
	}
	
	class ProjectConditionNodesFinder extends JsonFilterVisitor {
		public ProjectConditionNodesFinder(JsonNode filtersNode) {
			// Field initializers run before this constructor body, so projectNodes already exists
			// when visitFilters calls visit from here. Moving the list's creation into the
			// constructor after this call would break that.
			QueryBuilderParser.this.visitFilters((ObjectNode)filtersNode, true, this);
		}
		
		public void visit(ArrayNode container, ObjectNode node, int index) {
			if (getNodeFilterType(node) == NodeFilterType.Projects) {
				projectNodes.add(node);
			}
		}
		public List<JsonNode> projectNodes = new ArrayList<JsonNode>();
	}

	/**
	 * Given a set of nodes containing filters, this will dig through and find all nodes that are conditions
	 * related to project key information.
	 * @param filtersNode
	 * @return
	 */
	protected JsonNode[] getProjectNodeInFilters(JsonNode filtersNode) {
		ProjectConditionNodesFinder finder = new ProjectConditionNodesFinder(filtersNode);
		return finder.projectNodes.toArray(new JsonNode[0]);
	}
	
	
	protected String formatJson(JsonNode node) {
		
		try {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(node);
		} catch (Exception e) {
			// A serialization failure gives null.
			return null;
		}
		
	}
	
	private void cleanupColumnsForDeletedURLNamePairs(JsonNode columnsNode) {
		
		// Variable names of URL columns
		HashSet<String> urls = new HashSet<String>();
		
		// Map of title column prefixes to their nodes.
		Hashtable<String, ObjectNode> prefixesToNodeMap = new Hashtable<String, ObjectNode>();
		
		for (int i = 0; i < columnsNode.size(); i++) {
			
			ObjectNode columnNode = (ObjectNode)columnsNode.get(i).get(QueryBuilderConstants.resultColumn);
			if (columnNode != null) {

				JsonNode variableNameNode, variableTypeNode;
				if ((variableNameNode = columnNode.get(QueryBuilderConstants.variableName)) != null &&
					(variableTypeNode = columnNode.get(QueryBuilderConstants.variableType)) != null) {
					
					String variableName = variableNameNode.textValue();
					String variableType = variableTypeNode.textValue();
					
				
					if (variableName != null && !variableName.isEmpty()) {
						// base name does not contain _title
						int _titleIndex = variableName.indexOf("_title");
						if (_titleIndex == -1) {
							if (xsdAnyUriPropertyId.equals(variableType)) {
								urls.add(variableName);
							}
						}
						else {
							String prefix = variableName.substring(0, _titleIndex);
							if (!urls.contains(prefix)) {
								prefixesToNodeMap.put(prefix, columnNode);
							}
						}
					}
					
				}
			}
		}
		
		// URLs are checked again here because a title column may come before its URL column. Only
		// title columns with no URL column of that name lose their variable name. The map holds
		// just the last title column per prefix.
		for (Map.Entry<String, ObjectNode> e : prefixesToNodeMap.entrySet()) {
			String prefix = e.getKey();
			if (urls.contains(prefix)) {
				continue;
			}
			else {
				e.getValue().remove(QueryBuilderConstants.variableName);
			}
		}
		
	}
	
	
	protected class Property {
		String variableName;
		String propertyName;
	}
	
	protected String buildCustomExpression(ObjectNode columnNode, List<? extends Property> properties) throws ModelHandleException {
	    
		String customExpression = null;
		
		JsonNode customExpressionObj = columnNode.get(QueryBuilderConstants.expression);
		if (customExpressionObj != null) {
			customExpression = customExpressionObj.textValue();
		}
		
		// A null or empty expression is rejected, as is any property without a variable name.
		if (customExpression == null || customExpression.isEmpty()) {
			throw new ModelHandleException("SaveQueryBuilder_InvalidCustomExpression");
		}
		
		for (Property property : properties) {
			if (property.variableName == null || property.variableName.isEmpty()) {
				throw new ModelHandleException("SaveQueryBuilder_InvalidCustomExpression");
			}
			else {
				// Replacement is plain text, in list order, and hits every occurrence, including
				// inside longer names. With v1 mapped to size, "v1 * 2" gives "size * 2".
				customExpression = customExpression.replace(property.variableName, property.propertyName);
			}
		}
		
		return customExpression;
	}
	
	
	/**
	 * <p>Return a copy of <code>path</code> without the leading conditions that were already seen in
	 * <code>allConditions</code>.  The incoming <code>path</code> is not changed.</p>
	 * 
	 * <p>Conditions are only removed for paths after the first one, and only until the first unseen condition.</p>
	 *
	 * @param allConditions Cumulative set of conditions seen so far.  All conditions of <code>path</code> are added to it.
	 *
	 * @param path A JSON node with a list of conditions.
	 *
	 * @param pathIdx The ascending-ordered <i>sequence</i> number of <code>path</code>.
	 * 
	 * @return A <b>new</b> instance of the path, or <code>path</code> itself if it could not be copied.
	 */
	protected JsonNode removeRedundantRelationships(HashSet<JsonNode> allConditions,
			JsonNode path,
	        int pathIdx)
	{
		
		try {
			// make a copy of path
			JsonFactory factory = new JsonFactory();
			// The path is copied by serializing and reparsing, so the caller's node is never
			// changed.
			JsonParser parser = factory.createJsonParser(new StringReader(path.toString()));
			JsonNode duplicatePath = new ObjectMapper(factory).readTree(parser);
			
			
			ArrayNode conditions = (ArrayNode)duplicatePath.get(QueryBuilderConstants.conditions);
			
			ArrayList<Integer> conditionsToRemove = new ArrayList<Integer>();
			
			JsonNode condition;					
			boolean foundUniqueCondition = false;
			for (int j=0; j<conditions.size(); j++) {
				
				condition = conditions.get(j).get(QueryBuilderConstants.condition);
				
				// For path 0 nothing is removed. Later paths lose only leading conditions already
				// seen; after the first unseen one, all are kept. With A and B seen, [A,B,C,A]
				// becomes [C,A]. Matching relies on JsonNode equality, which compares content.
				if (!foundUniqueCondition && pathIdx > 0
						&& allConditions.contains(condition)) {
					conditionsToRemove.add(new Integer(j));
				}
				else {
					if (!foundUniqueCondition) {
						foundUniqueCondition = true;
					}
				}
				
				// Every condition of this path is recorded, whether removed or not.
				allConditions.add(condition);
			}
			
			
			// Removing from the end keeps the stored indices of the remaining entries valid.
			for (int k=conditionsToRemove.size()-1; k>=0; k--) {
				conditions.remove(conditionsToRemove.get(k).intValue());
			}
				
			return duplicatePath;
		} catch (Exception e) {
			// the path could not be copied, so the incoming path is returned
			return path;
		}
	}


}
