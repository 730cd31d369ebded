package com.ibm.team.integration.reporting.metamodel.internal.extension.dw;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.data.query.QueryRunner;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.D2rqClass;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.D2rqProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaManager;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class Rational_DWExtension extends AbstractSQLExtension {
	private static Logger logger = Logger.getLogger(Rational_DWExtension.class.getName());

	/**
	 * Maps a property URI to the separator of its multi-valued string values.
	 */
	private static Map<String, String> multiValuedStringProperties;
	private static Set<String> customMultiValuedStringTypes;
	/**
	 * Maps a datatype to its extension table name, and the keys "ENUMERATION_TYPE" and
	 * "ENUMERATION_LIST_TYPE" to the enumeration tables.
	 */
	private static Map<String, String> datatypeToExtensionTableMap;
	private static Map<String, String> datatypeToHistoryExtensionTableMap;
	/**
	 * Keyed by datatype; a datatype listed here is accepted even without an extension table.
	 */
	private static Map<String, String[]> complexCustomAttrLinkTypes;
	private static Map<String, String[]> complexCustomHistAttrLinkTypes;
	
	// Contains information about one custom property:
	private static class CustomProperty {
		// The ID of the property.
		public String name;

		// The display name(s) of the property.
		public String displayName;
		
		// The datatype(s) of the property.
		public Set<String> datatypes = new HashSet<String>();
		
		// map from project ID to the set of request type names for which the property is defined:
		private Map<String, Set<String>> projectsIdsAndTypes = new HashMap<String, Set<String>>();

		// Whether the property is an enumeration property
		public boolean isEnum = false;
		
		// Whether the property is an enumeration list property
		public boolean isEnumList = false;
		
		// Kind of conflict between the definitions of the property, if any
		public IMetaProperty.PropertyConflict conflict = null;
		
		public CustomProperty(String name) {
			this.name = name;
		}
		
		/**
		 * A repeated type for a project is stored once, and a project seen for the first time gets
		 * a new set.
		 */
		public void addProjectAndType(String projectId, String typeName) {
			Set<String> types = projectsIdsAndTypes.get(projectId);
			if (types == null)
				types = new HashSet<String>();
			types.add(typeName);
			projectsIdsAndTypes.put(projectId, types);
		}
	}
	
	/**
	 * Returns 0 when the request table or its meta type is absent, and -1 when a query fails or
	 * finds no attribute definitions. Returns 1 once properties were added.
	 */
	private int handleCMExtensionProperties(DwMetaModel dwMetaModel, BaseRestService service) {
		DwMetaManager dwMetaManager = DwMetaManager.getInstance(dwMetaModel.getMetamodelType().getDataSource());
		D2rqClass requestTableClass = (D2rqClass) dwMetaManager.getMetaTypeUriToClassMap().get("RIDW.VW_REQUEST");
		if (requestTableClass == null)
			return 0;
		DwMetaType requestDwMetaType = requestTableClass.getDwMetaType();
	       if (requestDwMetaType == null)
				return 0;

		// Get the set of enumeration names:
		Set<String> enumerationNames = new HashSet<String>();
		{
			StringBuilder sql = new StringBuilder();
			// Soft-deleted attribute definitions are filtered out only when such records are
			// configured as hidden.
			if (AppConfiguration.getInstance().softDeleteRecordsAreVisible()) {
				sql.append("SELECT DISTINCT ATTR.DATATYPE")
				.append("\nFROM RICALM.VW_RQST_ATTRDEF_EXT ATTR")
				.append("\nINNER JOIN RICALM.VW_RQST_ENUMERATION ENUM ON ENUM.PROJECT_ID = ATTR.PROJECT_ID AND ENUM.ENUMERATION_NAME = ATTR.DATATYPE");
			} else {
				sql.append("SELECT DISTINCT ATTR.DATATYPE")
				.append("\nFROM RICALM.VW_RQST_ATTRDEF_EXT ATTR")
				.append("\nINNER JOIN RICALM.VW_RQST_ENUMERATION ENUM ON ENUM.PROJECT_ID = ATTR.PROJECT_ID AND ENUM.ENUMERATION_NAME = ATTR.DATATYPE AND ATTR.ISSOFTDELETED = 0");
			}
			QueryResultsWrapper queryResults = null;
			try {
				queryResults = runQuery("handleCMExtensionProperties.1", service, sql.toString(), requestDwMetaType.getEndpoint(), QueryRunner.CachingType.DiskCaching, null, false);
			} catch(Exception e) {
				logger.error(e.getMessage(), e);
				return -1;
			}
			if (queryResults.hasNullResult() || queryResults.getErrorMessage() != null) {
				logger.warn("Error encountered while querying the data warehouse for custom attributes in the RQST_ATTRDEF table. This is likely because of a version mismatch between JTS, DCC, and Report Builder. For now, custom attributes will be found the old way.");
				return -1;			
			}
			Iterator<QueryResultsEntry> iterator = queryResults.getIterator();
			while (iterator.hasNext()) {
				QueryResultsEntry oneResult = iterator.next();
				enumerationNames.add(oneResult.get("datatype"));
			}
		}
		
		// Get all of the extension attributes defined from the RQST_ATTRDEF_EXT table:
		StringBuilder sql = new StringBuilder();
		if (AppConfiguration.getInstance().softDeleteRecordsAreVisible()) {
	        sql.append("SELECT DISTINCT T.NAME AS name, T.LABEL as display_name, T.DATATYPE as datatype, ")
				.append("T.PROJECT_ID as project_id, T.REQUEST_TYPE_NAME as type_name")
				.append("\nFROM RICALM.VW_RQST_ATTRDEF_EXT T").append("\nWHERE T.REQUEST_ATTRDEF_ID > -1")
				.append("\nORDER BY name, project_id");
		} else {
	        sql.append("SELECT DISTINCT T.NAME AS name, T.LABEL as display_name, T.DATATYPE as datatype, ")
				.append("T.PROJECT_ID as project_id, T.REQUEST_TYPE_NAME as type_name")
				.append("\nFROM RICALM.VW_RQST_ATTRDEF_EXT T").append("\nWHERE T.REQUEST_ATTRDEF_ID > -1 AND T.ISSOFTDELETED = 0")
				.append("\nORDER BY name, project_id");
		}
		QueryResultsWrapper queryResults = null;
		try {
			queryResults = runQuery("handleCMExtensionProperties.2", service, sql.toString(), requestDwMetaType.getEndpoint(), QueryRunner.CachingType.DiskCaching, null, false);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			return -1;
		}
		Iterator<QueryResultsEntry> iterator = queryResults.getIterator();
		if (!iterator.hasNext()) {
			logger.warn("There were no custom attributes found in the RQST_ATTRDEF table. This is likely because DCC is not at the latest version, the DCC jobs haven't been run yet, or the data source needs to be refreshed."
				+ " Try running the data collection jobs and then refreshing the data source. For now, custom attributes will be found the old way.");			
			return -1;
		}
		
		HashSet<CustomProperty> customProperties = new HashSet<CustomProperty>();
		CustomProperty currentProperty = null;
		String currentPropertyName = null;
		String currentDisplayName = null;
		String currentDatatype = null;
		// Reused across properties and cleared whenever a new property ID starts.
		Set<String> displayNames = new TreeSet<String>();
		Set<String> datatypes = new HashSet<String>();
		
		// Keep aggregating multiple rows which represent the same custom property into one "CustomProperty" instance:
		while(iterator.hasNext()) {
			QueryResultsEntry oneResult = iterator.next();
			String propertyName = oneResult.get("name");
			String displayName = oneResult.get("display_name");
			String datatype = oneResult.get("datatype");

			boolean isEnum = false;
			boolean isEnumList = false;
			// A datatype counts as an enumeration only if the first query found it joined to an
			// enumeration of the same project. The list kind is then told by the name prefix.
			if (datatype != null && enumerationNames.contains(datatype)) {
				isEnum = true;
				if (datatype.startsWith("enumerationList$"))
					isEnumList = true;
			}
			
			// Grouping depends on the query's ORDER BY name: all rows for one property ID arrive
			// together, so a change of name starts a new CustomProperty. Without that ordering,
			// one property would be split into several entries.
			if (!propertyName.equals(currentPropertyName)) {				
				currentPropertyName = propertyName;
				currentDisplayName = displayName;
				currentDatatype = datatype;
				
				currentProperty = new CustomProperty(propertyName);
				displayNames.clear();
				datatypes.clear();

				if (displayName != null)
					displayNames.add(displayName);
				if (datatype != null && isEnum)
					datatypes.add(datatype);
				currentProperty.isEnum = isEnum;
				currentProperty.isEnumList = isEnumList;
				customProperties.add(currentProperty);
			} else {
				// Same datatype as the property's first row, so only the display name can differ.
				if (currentDatatype.equals(datatype)) {
					if (!currentDisplayName.equals(displayName)) {
						displayNames.add(displayName);
						currentProperty.conflict = IMetaProperty.PropertyConflict.PropertyNames;
						logger.warn(new StringBuilder("Custom property '").append(currentDisplayName).append("' with ID ")
							.append(currentProperty.name).append(" was defined with another name: ").append(displayName).toString());
					}
				} else if (!isEnum || !currentProperty.isEnum || currentProperty.isEnumList != isEnumList) {
					// Reached when the datatype differs and the two are not both enumerations of
					// the same kind (single vs list). The property keeps the first row's datatype
					// and is marked as a target conflict.
					currentProperty.conflict = IMetaProperty.PropertyConflict.PropertyTargets;
					logger.warn(new StringBuilder("Custom property '").append(currentDisplayName).append("' with ID ")
						.append(currentProperty.name).append(" was defined with another type: ").append(datatype).toString());
				} else {
					// Both rows are enumerations of the same kind but use different enumeration
					// names. The property stays an enumeration and collects every enumeration
					// name, so its values are drawn from all of them.
					if (!currentDisplayName.equals(displayName)) {
						displayNames.add(displayName);
						currentProperty.conflict = IMetaProperty.PropertyConflict.PropertyNames;
						logger.warn(new StringBuilder("Custom property '").append(currentDisplayName).append("' with ID ")
							.append(currentProperty.name).append(" was defined with another name: ").append(displayName).toString());
					}
					datatypes.add(datatype);
				}
			}
			{
				// Rebuilt after every row so the property always reflects all names seen so far.
				// Because displayNames is a TreeSet, the result is sorted and deduplicated, e.g.
				// {"Priority", "Prio"} gives "Prio, Priority".
				StringBuilder b = new StringBuilder();
				for (String n : displayNames) {
					if (b.length() > 0)
						b.append(", ");
					b.append(n);
				}
				currentProperty.displayName = b.toString();
				// A non-enumeration property only ever gets its first row's datatype, so it
				// carries exactly one datatype.
				if (currentProperty.isEnum)
					currentProperty.datatypes.addAll(datatypes);
				else
					currentProperty.datatypes.add(currentDatatype);
			}
			// Every row adds its project and request type, including rows that caused a conflict.
			currentProperty.addProjectAndType(oneResult.get("project_id"), oneResult.get("type_name"));
		}
		
		// Rank is added only for non-Derby vendors, and createProperties skips it on Derby for the
		// same reason.
		String dbVendor = requestDwMetaType.getEndpoint().getDatabaseVendorName().trim();
		// Add a custom attribute property for "Rank":
		// Add it only for a non-Derby database:
		if (!"derby".equals(dbVendor)) {
			// This ID must match the one tested in createProperties, which gives this property its
			// ranking expression.
			String rankingAttributeName = "com.ibm.team.apt.attribute.planitem.newRanking._pm7NmRYUEd6L1tNIGdz5qQ";
			currentProperty = new CustomProperty(rankingAttributeName);
			customProperties.add(currentProperty);
			currentProperty.displayName = "Rank";
			currentProperty.datatypes.add("smallString");
		}

		// Generate properties for the request type:
		List<IMetaProperty> list = createProperties(dwMetaModel, service, dwMetaManager, requestDwMetaType, customProperties,
				Rational_DWExtension.datatypeToExtensionTableMap, Rational_DWExtension.complexCustomAttrLinkTypes, 3);
		requestDwMetaType.addProperties(list);
		// Add links for complex custom attributes:
		createComplexCustomLinks(complexCustomAttrLinkTypes, dwMetaManager, requestDwMetaType, customProperties);
		
		// Generate properties for the request history type:
		D2rqClass requestHistoryTableClass = (D2rqClass) dwMetaManager.getMetaTypeUriToClassMap().get("RICALM.VW_RQST_HISTORY");
		// A missing history table returns 0 even though the request type has already received its
		// properties.
		if (requestHistoryTableClass == null)
			return 0;
		DwMetaType requestHistoryDwMetaType = requestHistoryTableClass.getDwMetaType();
	       if (requestHistoryDwMetaType == null)
				return 0;
		// The same CustomProperty instances are reused for the history type, with the history
		// extension tables and link types.
		list = createProperties(dwMetaModel, service, dwMetaManager, requestHistoryDwMetaType, customProperties,
				Rational_DWExtension.datatypeToHistoryExtensionTableMap, Rational_DWExtension.complexCustomHistAttrLinkTypes, 4);
		requestHistoryDwMetaType.addProperties(list);
		// Add links for complex custom attributes:
		createComplexCustomLinks(complexCustomHistAttrLinkTypes, dwMetaManager, requestHistoryDwMetaType, customProperties);
		
		return 1;
	}
	
	private List<IMetaProperty> createProperties(DwMetaModel dwMetaModel, BaseRestService service, DwMetaManager dwMetaManager, DwMetaType baseDwMetaType,
				Collection<CustomProperty> customProperties, Map<String, String> enumDatatypeToExtensionTable, Map<String, String[]> customLinkTypes, int nameId) {
		String dbVendor = baseDwMetaType.getEndpoint().getDatabaseVendorName().trim();
		List<IMetaProperty> list = new ArrayList<IMetaProperty>();
		Iterator<CustomProperty> iterator = customProperties.iterator();
		while(iterator.hasNext()) {
			CustomProperty customProperty = iterator.next();
			{
				boolean isRankingSpecialProperty = customProperty.name.equals("com.ibm.team.apt.attribute.planitem.newRanking._pm7NmRYUEd6L1tNIGdz5qQ");
				
				// Skip the Ranking property on Derby endpoints:
				if (isRankingSpecialProperty && "derby".equals(dbVendor))
					continue;
	
				// The property URI is the base table name plus ".ext_" and the cleaned property
				// ID.
				String extPropName = new StringBuilder(".ext_").append(cleanupPropId(customProperty.name, false)).toString();
				D2rqProperty d2rqProperty = dwMetaManager.createD2RqProperty();
				d2rqProperty.setPropertyUri(new StringBuilder().append(baseDwMetaType.getDbTableName()).append(extPropName).toString());
				String dataTypeExtTable = null;
				if (!customProperty.isEnum) {
					Set<String> datatypes = new HashSet<String>();
					for (String datatype : customProperty.datatypes) {
						dataTypeExtTable = enumDatatypeToExtensionTable.get(datatype);
						// Datatypes with no extension table are kept only if they have a complex
						// link type.
						if (dataTypeExtTable == null || dataTypeExtTable.isEmpty()) {
							if (customLinkTypes.get(datatype) == null) {
								logger.warn(new StringBuilder("Ignoring custom attribute with unknown datatype: ").append(customProperty.name).append(", ").append(datatype).toString());
								continue;
							}
						}
						datatypes.add(datatype);
					}
					// This replaces the datatypes of the shared CustomProperty. The later history
					// pass over the same collection sees only the datatypes kept here.
					customProperty.datatypes.clear();
					customProperty.datatypes.addAll(datatypes);
					// A property left with no usable datatype is skipped for this type.
					if (customProperty.datatypes.isEmpty()) {
						logger.warn(new StringBuilder("Ignoring custom attribute with no datatype: ").append(customProperty.name).toString());
						continue;
					}
				} else if (customProperty.isEnumList) {
					dataTypeExtTable = enumDatatypeToExtensionTable.get("ENUMERATION_LIST_TYPE");
				} else
					dataTypeExtTable = enumDatatypeToExtensionTable.get("ENUMERATION_TYPE");
				DwMetaType extDwMetaType = (DwMetaType) dwMetaModel.getHiddenTypes().get(dataTypeExtTable);
				// A property whose extension table has no hidden meta type is skipped rather than
				// failing the whole pass.
				if (extDwMetaType == null) {
					logger.warn(new StringBuilder("Ignoring custom attribute with datatype with an unknown extension table: ").append(customProperty.name).append(", ").append(dataTypeExtTable).toString());
					continue;
				}
				// Single-element arrays act as out parameters filled by
				// extractRefAndValProperties.
				DwMetaProperty[] refProp = new DwMetaProperty[1];
				DwMetaProperty[] valProp = new DwMetaProperty[1];
				extractRefAndValProperties(extDwMetaType, refProp, valProp, service, nameId);
				if (refProp[0] == null) {
					logger.warn(new StringBuilder("Ignoring custom attribute with no referential property: ").append(customProperty.name).toString());
					continue;
				}
				d2rqProperty.setJoins(refProp[0].getJoins());
				// Without a value property, the value is read from the extension table's VAL
				// column.
				if (valProp[0] == null)
					d2rqProperty.setColumn(new StringBuilder().append(dataTypeExtTable).append(".VAL").toString());
				String propertyUri = d2rqProperty.getPropertyUri();
				
				propertyUri = checkForExistingPropertyUri(baseDwMetaType, propertyUri, service);

				if (isRankingSpecialProperty) {
					// A NULL or single-space VAL means "no rank". Other values get dense_rank, so
					// values a, a, b rank 1, 1, 2 with no gaps.
					String sqlExpression = new StringBuilder(" /*validate_off{*/ (CASE WHEN (")
							.append(dataTypeExtTable).append(".VAL IS NULL OR ")
							.append(dataTypeExtTable).append(".VAL = ' ')")
							.append(" THEN NULL ELSE (dense_rank() OVER ( ORDER BY CASE WHEN ")
							.append(dataTypeExtTable).append(".VAL = ' ' THEN NULL ELSE ")
							.append(dataTypeExtTable).append(".VAL END)) END) ")
							.append("/*}*/")
							.toString();
					d2rqProperty.setQueryExpression(sqlExpression);
				}
				
				DwMetaProperty dwProperty = new DwMetaProperty(baseDwMetaType, new StringBuilder().append(baseDwMetaType.getOwner().getURI()).append(propertyUri).toString(), propertyUri, customProperty.displayName, d2rqProperty);
				dwProperty.setProjectsAndTypes(customProperty.projectsIdsAndTypes);
				if (customProperty.conflict != null) {
					dwProperty.setConflict(customProperty.conflict);
				}
				for (String datatype : customProperty.datatypes) {
					// The static map is shared by every property created, keyed by property URI,
					// with "|" as the value separator.
					if (customMultiValuedStringTypes.contains(datatype)) {
						// Register the property as multi-valued, with its separator:
						multiValuedStringProperties.put(dwProperty.getURI(), "|");
					}
				}
				if (valProp[0] == null) {
					String propValueType = getExtPropValueType(dataTypeExtTable);
					dwProperty.setTypeURI(propValueType);
				} else
					dwProperty.copyReferenceProp(valProp[0]);
				List<String[]> joins = new ArrayList<String[]>(d2rqProperty.getJoins().size());
				for (String[] join : d2rqProperty.getJoins())
					joins.add(join);
				// This join restricts extension-table rows to this property's ID, since the table
				// holds values of many properties.
				String[] nameJoin = new String[2];
				nameJoin[0] = new StringBuilder().append(dataTypeExtTable).append(".NAME").toString();
				// Single quotes are doubled to keep the ID a valid SQL literal, e.g. it's becomes
				// 'it''s'.
				nameJoin[1] = new StringBuilder("'").append(customProperty.name.replace("'", "''")).append("'").toString();
				joins.add(nameJoin);
	
				String columnName = null;
				String enumValuesSql = null;
				if (isRankingSpecialProperty) {
					dwProperty.setIsExcludedFromConditions(true);					
				} else if (customProperty.isEnum) {
					// These joins resolve the stored external ID to its enumeration literal within
					// the same project and enumeration name.
					nameJoin = new String[4];
					nameJoin[0] = "RICALM.REQUEST_ATTRDEF.REQUEST_TYPE_ID";
					nameJoin[1] = new StringBuilder().append(dwProperty.getOwner().getName()).append(".REQUEST_TYPE_ID").toString();
					nameJoin[2] = "RICALM.REQUEST_ATTRDEF.NAME";
					nameJoin[3] = "NAME";
					joins.add(nameJoin);
					nameJoin = new String[4];
					nameJoin[0] = "RICALM.VW_RQST_ENUMERATION.EXTERNAL_ID";
					columnName = dwProperty.getColumn();
					nameJoin[1] = columnName;
					nameJoin[2] = "RICALM.VW_RQST_ENUMERATION.PROJECT_ID";
					nameJoin[3] = "PROJECT_ID";
					joins.add(nameJoin);
					nameJoin = new String[2];
					nameJoin[0] = "RICALM.VW_RQST_ENUMERATION.ENUMERATION_NAME";
					nameJoin[1] = "RICALM.REQUEST_ATTRDEF.DATATYPE";
					joins.add(nameJoin);
	
					// The displayed column becomes the literal name instead of the raw external
					// ID.
					columnName = "RICALM.VW_RQST_ENUMERATION.LITERAL_NAME";
					dwProperty.setIsEnumerationProperty(true);
					if (customProperty.isEnumList)
						dwProperty.setEnumPropertyKind(IMetaProperty.EnumPropertyKind.MULTI_VALUES);
					
					StringBuilder datatypes = new StringBuilder();
					for (String datatype : customProperty.datatypes) {
						if (datatypes.length() > 0)
							datatypes.append(", ");
						datatypes.append(new StringBuilder("'").append(datatype).append("'"));
					}
					// This lists the values of all enumeration names collected for the property,
					// e.g. 'a', 'b' gives IN ('a', 'b').
					enumValuesSql = new StringBuilder(
							"SELECT DISTINCT RICALM.VW_RQST_ENUMERATION.EXTERNAL_ID AS id, RICALM.VW_RQST_ENUMERATION.LITERAL_NAME AS name,\n")
							.append(
							"RICALM.VW_RQST_ENUMERATION.EXTERNAL_ID AS name1\n")
							.append(
							"FROM RICALM.VW_RQST_ENUMERATION\n")
							.append(
							"WHERE RICALM.VW_RQST_ENUMERATION.ENUMERATION_NAME IN (").append(datatypes).append(")\n").toString();
					// The project-ID column is appended after the placeholder marker expected by
					// DWEnumerationExtension.
					enumValuesSql = new StringBuilder(enumValuesSql)
							.append(DWEnumerationExtension.ProjectIdColumnHolder).append("RICALM.VW_RQST_ENUMERATION.PROJECT_ID").toString();
					
					DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(dwProperty, enumValuesSql);
				}
				dwProperty.setJoins(joins);
				dwProperty.setIsCustomProperty(true);
				if (columnName != null)
					dwProperty.setColumn(columnName);
				if (enumValuesSql != null) {
					DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(dwProperty, enumValuesSql);
				} else {
					// A non-enumeration column with a known enumeration query is still treated as
					// an enumeration.
					enumValuesSql = DWEnumerationExtension.queriesForEnumerations.get(dwProperty.getColumn());
					if (enumValuesSql != null) {
						DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(dwProperty, enumValuesSql, dwProperty.getColumn());
						dwProperty.setIsEnumerationProperty(true);
					}
				}
				list.add(dwProperty);
			}
		}
		return list;
	}
}
