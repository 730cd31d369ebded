package com.ibm.team.integration.reporting.metamodel.internal.extension.dw;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.data.query.QueryRunner;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.D2rqClass;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.D2rqProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaManager;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaType;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.utils.FileUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class Rational_DWExtension extends AbstractSQLExtension {
		
	private static String requestEnumTable = "RICALM.VW_RQST_ENUMERATION";
	private static Logger logger = Logger.getLogger(Rational_DWExtension.class.getName());
	
	private void handleExtensionProperties(IMetaType extType, BaseRestService service, boolean encodeSpaceAsUnderscore) {
		// Non-DW types and HISTORY types are skipped.
		if ( ! (extType instanceof DwMetaType) || extType.getName().contains("HISTORY")) {
			return;
		}
		DwMetaType extDwMetaType = (DwMetaType)extType;
		// only hidden extension tables are handled
		if ( ! isHidden(extDwMetaType.getDbTableName())) {
			return;
		}
		// extract the reference and the value properties from the extension type
		DwMetaProperty[] refProp = new DwMetaProperty[1];
		DwMetaProperty[] valProp = new DwMetaProperty[1];
		extractRefAndValProperties(extDwMetaType, refProp, valProp, service, 3);
		// add the extension properties as they have to be added as properties to the 
		// base type. 
		addExtensionProperties(extDwMetaType, refProp[0], valProp[0], service, encodeSpaceAsUnderscore);
	}
	
	/**
	 * extract the reference and value properties from the extension type
	 * @param extType
	 * @param refProp
	 * @param valProp
	 */
	
	private void extractRefAndValProperties(DwMetaType extType, DwMetaProperty[] refProp, DwMetaProperty[] valProp, BaseRestService service, int nameId) {
		List<DwMetaProperty> refProps = new ArrayList<DwMetaProperty>();
		for (IMetaProperty property: extType.getProperties(service)) {
			// ignore not refs
			if ( ! property.getURI().endsWith("_ref")) {
				continue;
			}
			refProps.add((DwMetaProperty)property);
		}
		// Results are returned through the one-element arrays. With no "_ref" property refProp
		// stays null, and addExtensionProperties then adds nothing.
		if (refProps.size() >= 1) {
			refProp[0] = refProps.get(0);
		}
		if (refProps.size() >= 2) {
			valProp[0] = refProps.get(1);
		} else {
			// With fewer than two refs, the first ".VAL" or ".VAR" property becomes the value, and
			// valProp may stay null.
			for (IMetaProperty metaProperty : extType.getAllProperties(service))
				if (metaProperty.getName().contains(".VAL") || metaProperty.getName().contains(".VAR")) {
					valProp[0] = (DwMetaProperty) metaProperty;
					break;
				}
			return;
		}
		// If the first ref is the extension value reference, the two refs are swapped so that
		// refProp is the join back to the base row.
		if (refProp[0].getName().contains("_EXT_VAL_")) {
			refProp[0] = refProps.get(1);
			valProp[0] = refProps.get(0);
		}
		// 
		// For an ID reference, use the matching <name>_NAME property as the value property
		// and keep the matching VAL_<name>_ID property as its id equivalent.
		//
		if (valProp[0].getName().contains("_EXT_VAL_") && valProp[0].getName().contains("ID__ref")) {
			// With nameId 3 the fourth "_"-separated segment is used, so the name needs at least
			// four segments. For example "A_EXT_VAL_STATUS_ID__ref" gives "STATUS", a valId suffix
			// "_EXT.VAL_STATUS_ID" and a valName suffix "_EXT.STATUS_NAME".
			String[] name = valProp[0].getName().split("_");
			String prefix = "";
			if ( (valProp[0].getName().contains("CATEGORY")) ) {
				prefix = "REQUEST_";
			}
			if (name[nameId] != null) {
				String valId  = "_EXT.VAL_" + prefix + name[nameId] + "_ID" ;
				String valName = "_EXT." + name[nameId] + "_NAME";
				
				DwMetaProperty nameProperty = null;
				DwMetaProperty idProperty = null;
				
				for (IMetaProperty metaProperty : extType.getAllProperties(service)) {
					// If several properties match a suffix, the last one wins.
					if (metaProperty.getName().endsWith( valName )) {
						nameProperty = (DwMetaProperty) metaProperty;
					} else if (metaProperty.getName().endsWith( valId  )) {
						idProperty = (DwMetaProperty) metaProperty;
					}
				}
				
				if (nameProperty != null) {
					valProp[0] = nameProperty;
					if (idProperty != null) {
						if (! valProp[0].getName().contains("CATEGORY")) {
							valProp[0].setIdEquivalentProperty(idProperty);
						}
					}
				}
			}
			// treat all RESOURCE properties as user type properties
			if (valProp[0].getName().contains("RESOURCE_EXT")) {
				valProp[0].setOfUserType(true);
			}
		}
	}
	
	private void addExtensionProperties(DwMetaType extDwMetaType, DwMetaProperty refProp, 
			DwMetaProperty valProp, BaseRestService service, boolean encodeSpaceAsUnderscore) {
		String extensionTable = extDwMetaType.getDbTableName();
		String baseTableJoinColumn = null;
		if (refProp == null) {
			return;
		}
		// now find the joins that are not in the extension type
		for (String[] joins : refProp.getJoins()) {
			for (String join : joins) {
				if ( ! join.startsWith(extensionTable+QueryBuilderConstants.dot) ) {
					baseTableJoinColumn = join;
					break;
				}
			}
			if (baseTableJoinColumn != null) {
				break;
			}
		}
		if (baseTableJoinColumn == null) {
			return;
		}
		// find the base type
		int ix = baseTableJoinColumn.lastIndexOf(".");
		if (ix < 0) {
			return;
		}
		// get the base table name
		String baseTableName = baseTableJoinColumn.substring(0, ix);
		// Find the DWMeta type that corresponds to this table name
		DwMetaManager dwMetaManager = DwMetaManager.getInstance(extDwMetaType.getEndpoint());
		D2rqClass baseTableClass = (D2rqClass) dwMetaManager.getMetaTypeUriToClassMap().get(baseTableName);
		// if not found ignore
		if (baseTableClass == null) {
			return;
		}
		DwMetaType baseDwMetaType = baseTableClass.getDwMetaType();
		if (baseDwMetaType == null) {
			return;
		}
		FileUtils.debug("LD>  baseDwMetaType: " + baseDwMetaType.getURI());
		// get the properties and the values of each property
		String nameColumn = extensionTable+".NAME";
		
		IMetaProperty projectProperty = baseDwMetaType.getProjectProperty();
        Map<String, List<String>> propertiesWithProjectList = new HashMap<String, List<String>>();
		StringBuilder sql = new StringBuilder();
		if (projectProperty != null) {
			// Only rows with a project id of 0 or more are read. The ORDER BY is what keeps the
			// grouping loop below correct.
			sql.append("SELECT DISTINCT ").append(baseTableName).append(QueryBuilderConstants.dot).append("PROJECT_ID, ").append(nameColumn).append("\nFROM ").append(baseTableName).append(" INNER JOIN ").append(extensionTable).append("\nON ")
			   .append(refProp.getJoins().get(0)[0]).append(" = ").append(refProp.getJoins().get(0)[1])
			   .append("\nWHERE ").append(baseTableName).append(".PROJECT_ID > -1").append("\nORDER BY ").append(nameColumn);
		} else { // without a project property only get the name property
			sql.append("SELECT DISTINCT ").append(nameColumn).append("\nFROM ").append(extensionTable);
		}
		
		String currentPropertyId = null;
		List<String> currentProjectList = null;
		try {
			// Grouping by name only works because the project query orders by the name column,
			// which keeps rows of one name consecutive. Without a project property each distinct
			// name appears once and maps to a null list. A name that reappeared later would
			// replace its earlier list.
			Iterator<QueryResultsEntry> results = runQuery("addExtensionProperties.1", service, sql.toString(), extDwMetaType.getEndpoint(), QueryRunner.CachingType.DiskCaching, null, true).getIterator();
			while (results.hasNext()) {
				QueryResultsEntry oneResult = results.next();
				String propertyId = oneResult.get("name");
				if ( ! propertyId.equals(currentPropertyId))
				{
					// start a new project list for each new property name
					currentPropertyId = propertyId;
					if (projectProperty != null)
    					currentProjectList = new ArrayList<String>();
                    propertiesWithProjectList.put(currentPropertyId, currentProjectList);
				}
				if (projectProperty != null)
				   currentProjectList.add(oneResult.get("project_id"));
			}
		} catch (Exception e) {
		    logger.error(e.getMessage(), e); 
		}
        if (propertiesWithProjectList.isEmpty())
        {
            return;
        }

        // A single "Info not available" name means no real properties, so nothing is added.
        if (propertiesWithProjectList.size() == 1) {
            if (propertiesWithProjectList.keySet().iterator().next().trim().equals("Info not available")) {
                return;
            }
        }
        // end of finding properties
		String dbVendor = extDwMetaType.getEndpoint().getDatabaseVendorName().trim();
		
		// Add enumeration properties
		Map<String, String> propertiesWithEnumerationId = new HashMap<String, String>();
        Map<String, String> multiValuePropertiesWithEnumerationId = new HashMap<String, String>();
		
		// Enumeration lookups are made only for string extension tables of the request views.
		if ((baseTableName.equals("RIDW.VW_REQUEST") || baseTableName.equals("RICALM.VW_RQST_HISTORY")) && extensionTable.contains("STRING")) {
			// The builder is reused, so the project query text is cleared first.
			sql.delete(0, sql.length());
			try {
				if (extensionTable.contains("STRING_EXT")) {
					sql.append("SELECT DISTINCT ")
					   .append("ENUM.ENUMERATION_NAME, EXT.NAME")
					   .append("\nFROM ").append(requestEnumTable).append(" ENUM")
					   .append("\nINNER JOIN ").append(extensionTable).append(" EXT ON ")
					   .append("ENUM.EXTERNAL_ID = EXT.VAL")
					   .append("\nINNER JOIN ").append(baseTableName).append(" REQ ON ")
					   .append("REQ.REQUEST_ID = ").append("EXT.REQUEST_ID AND ")
					   .append("REQ.PROJECT_ID = ENUM.PROJECT_ID")
					   .append("\nWHERE EXT.VAL IS NOT NULL AND EXT.VAL <> 'Unassigned'")
					   .append("\nORDER BY EXT.NAME");
				    
					Iterator<QueryResultsEntry> iterator = runQuery("addExtensionProperties.2", service, sql.toString(), extDwMetaType.getEndpoint(), QueryRunner.CachingType.DiskCaching, null, true).getIterator();
					processEnumerationValues(propertiesWithEnumerationId, iterator);
				}
				if (extensionTable.contains("STRING_M_EXT")) {
					// On db2z the literals are joined only by project, and L.VAL and E.EXTERNAL_ID
					// are returned unmatched. Matching values to literals is left to
					// processEnumerationValuesManually.
					if ("db2z".equals(dbVendor)) {
					    sql.append("SELECT DISTINCT E.ENUMERATION_NAME, L.NAME, L.VAL, E.EXTERNAL_ID\n")
					    .append("FROM (SELECT DISTINCT A.NAME, A.VAL, B.PROJECT_ID\n")
					    .append("      FROM ").append(extensionTable).append(" A\n")
					    .append("      INNER JOIN ").append(baseTableName).append(" B ON A.REQUEST_ID = B.REQUEST_ID\n")
					    .append("      WHERE A.VAL IS NOT NULL AND A.VAL LIKE '|%|') L\n")
					    .append("INNER JOIN RICALM.VW_RQST_ENUMERATION E ON L.PROJECT_ID = E.PROJECT_ID ")					    
					    .append("WHERE E.ENUMERATION_NAME LIKE 'enumerationList%' AND E.EXTERNAL_ID IS NOT NULL\n")
					    .append("ORDER BY L.NAME");
						Iterator<QueryResultsEntry> iterator = runQuery("addExtensionProperties.3", service, sql.toString(), extDwMetaType.getEndpoint(), QueryRunner.CachingType.DiskCaching, null, true).getIterator();
						processEnumerationValuesManually(multiValuePropertiesWithEnumerationId, iterator);
					}
					else {
					    sql.append("SELECT DISTINCT E.ENUMERATION_NAME, L.NAME\n")
					    .append("FROM (SELECT DISTINCT A.NAME, A.VAL, B.PROJECT_ID\n")
					    .append("      FROM ").append(extensionTable).append(" A\n")
					    .append("      INNER JOIN ").append(baseTableName).append(" B ON A.REQUEST_ID = B.REQUEST_ID\n")
					    .append("      WHERE A.VAL IS NOT NULL AND A.VAL LIKE '|%|') L\n")
					    .append("INNER JOIN RICALM.VW_RQST_ENUMERATION E ON L.VAL LIKE ");
					    // Multi-values are stored as "|a|b|", so a literal id x matches through
					    // the pattern "%|x|%". Derby builds it with ||, the others with nested
					    // two-argument CONCAT.
					    if ("derby".equals(dbVendor)) {
					       sql.append("'%|' || E.EXTERNAL_ID || '|%'\n");
					    } else {
					       sql.append("CONCAT(CONCAT('%|', E.EXTERNAL_ID), '|%')\n");
					    }
					    sql.append("WHERE E.ENUMERATION_NAME LIKE 'enumerationList%' AND E.EXTERNAL_ID IS NOT NULL AND L.PROJECT_ID = E.PROJECT_ID\n")
					    .append("ORDER BY L.NAME");
					    Iterator<QueryResultsEntry> iterator = runQuery("addExtensionProperties.4", service, sql.toString(), extDwMetaType.getEndpoint(), QueryRunner.CachingType.DiskCaching, null, true).getIterator();
					    processEnumerationValues(multiValuePropertiesWithEnumerationId, iterator);
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		
		List<IMetaProperty> list = new ArrayList<IMetaProperty>();
		for (String propName: propertiesWithProjectList.keySet()) {
			boolean isRankingSpecialProperty = propName.equals("com.ibm.team.apt.attribute.planitem.newRanking._pm7NmRYUEd6L1tNIGdz5qQ");
			// The rank expression uses dense_rank() OVER, so this property is not created on
			// Derby.
			if ( isRankingSpecialProperty && "derby".equals(dbVendor)) {
				continue;
			}
			String extPropName = ".ext_"+cleanupPropId(propName, encodeSpaceAsUnderscore);
			D2rqProperty d2rqProperty = dwMetaManager.createD2RqProperty();
			d2rqProperty.setPropertyUri(baseTableName + extPropName);
			d2rqProperty.setJoins(refProp.getJoins());
			// Without a value property the raw VAL column is used, and its type is derived from
			// the extension table name.
			if (valProp == null) {
				d2rqProperty.setColumn(extensionTable + ".VAL");
			} 

			String propertyUri = d2rqProperty.getPropertyUri();
			String displayName;
			
			if (isRankingSpecialProperty) {
				displayName = "Rank";
			} else {
				displayName = propName;
				// remove Jazz part
				int index = propName.indexOf("com.ibm.team.apt.attribute");
				// The offsets are the prefix length plus the following separator.
				// "com.ibm.team.apt.attribute" is 26 characters, so +27 turns
				// "com.ibm.team.apt.attribute.planitem.priority" into "planitem.priority". The
				// same holds for 16+1 and 12+1 below.
				if (index > -1) {
					displayName = propName.substring(index+27);
				} else {
					index = propName.indexOf("com.ibm.team.apt");
					if (index > -1) {
						displayName = propName.substring(index+17);
					} else {
						index = displayName.indexOf("com.ibm.team");
						if (index > -1) {
							displayName = propName.substring(index+13);
						}
					}
				}
				// replace dots and underscores by spaces
				displayName = displayName.replace(".", " ").replace("_", " ");
				// make first character in a word upper case
				StringBuilder result = new StringBuilder(displayName);
				index = -1;
				// Upper-cases the first character and each character after a space. For example
				// "planitem priority" becomes "Planitem Priority". An empty name exits at once,
				// because indexOf returns -1.
				do {
					index++;
					if (index < displayName.length() && Character.isLowerCase(displayName.charAt(index)))
						result.replace(index, index+1, String.valueOf(Character.toUpperCase(displayName.charAt(index))));
					index = displayName.indexOf(" ", index);
				}
				while (index > -1);
				displayName = result.toString();
			}
			
			// The returned URI may differ from the one set on d2rqProperty, which keeps the
			// original.
			propertyUri = checkForExistingPropertyUri(baseDwMetaType, propertyUri, service);
			
			if (isRankingSpecialProperty) {
				// dense_rank() - ranking numbers(N) can be an continuous sequential value  without gaps : 1,1,1 ,2,2, 3,3,3, ...
				String sqlExpression = " /*validate_off{*/ (CASE WHEN ("+extensionTable+".VAL IS NULL OR "+extensionTable+".VAL = ' ') THEN NULL ELSE (dense_rank() OVER ( ORDER BY CASE WHEN "+extensionTable+".VAL = ' ' THEN NULL ELSE "+extensionTable+".VAL END)) END) /*}*/";
				d2rqProperty.setQueryExpression(sqlExpression);
			}
			DwMetaProperty dwProperty = new DwMetaProperty(
					baseDwMetaType, 
					baseDwMetaType.getOwner().getURI() + propertyUri,
					propertyUri,
					displayName,
					d2rqProperty);
			dwProperty.addDisplayName(null, displayName);
            Collection<String> projectIds = propertiesWithProjectList.get(propName);
            if (projectIds != null) {
                dwProperty.addProjects(projectIds);
            }
			if (valProp == null) {
				// find the type
				String propValueType = getExtPropValueType(extensionTable);
				dwProperty.setTypeURI(propValueType);
			} else {
				dwProperty.copyReferenceProp(valProp);
			}
			// copy the joins
			List<String[]> joins = new ArrayList<String[]>(d2rqProperty.getJoins().size());
			for (String[] join: d2rqProperty.getJoins()) {
				joins.add(join);
			}
			// restrict the extension table to the rows of this property
			String[] nameJoin = new String[2];
			nameJoin[0] = nameColumn;
			// Quotes are doubled to form an SQL literal, e.g. it's becomes 'it''s'. This join
			// limits the shared extension table to rows of this property name.
			nameJoin[1] = "'" + propName.replace("'", "''") + "'";
			joins.add(nameJoin);
			
			String columnName = null;
			String enumValuesSql = null;
			String enumPropName = propertiesWithEnumerationId.get(propName);
			String multiValEnumPropName = multiValuePropertiesWithEnumerationId.get(propName);
		    // The computed rank cannot be used in conditions, so it gets no enumeration joins.
		    if (isRankingSpecialProperty) {
		        // exclude the calculated rank property from condition definitions
		        dwProperty.setIsExcludedFromConditions(true);
			} else 
			if ((enumPropName != null) || (multiValEnumPropName != null)) {
		        // join with the attribute definitions on the request type and the attribute name
				nameJoin = new String[4];
				nameJoin[0] = "RICALM.REQUEST_ATTRDEF.REQUEST_TYPE_ID";
				nameJoin[1] = dwProperty.getOwner().getName() + ".REQUEST_TYPE_ID";
				nameJoin[2] = "RICALM.REQUEST_ATTRDEF.NAME";
				nameJoin[3] = "NAME";
				joins.add(nameJoin);
				// join with the enumeration literals on the value column and the project id
				nameJoin = new String[4];
				nameJoin[0] = "RICALM.VW_RQST_ENUMERATION.EXTERNAL_ID";
				// use the original value column
				String column = dwProperty.getColumn();
				nameJoin[1] = column;
				nameJoin[2] = "RICALM.VW_RQST_ENUMERATION.PROJECT_ID";
				nameJoin[3] = "PROJECT_ID";
				joins.add(nameJoin);

				nameJoin = new String[2];
				nameJoin[0] = "RICALM.VW_RQST_ENUMERATION.ENUMERATION_NAME";
				nameJoin[1] = "RICALM.REQUEST_ATTRDEF.DATATYPE";
				joins.add(nameJoin);
				// the literal name is shown instead of the stored value
				columnName = "RICALM.VW_RQST_ENUMERATION.LITERAL_NAME";
				// register this property as enumeration property
				String enumerationName = enumPropName;
				dwProperty.setIsEnumerationProperty(true);
				// A multi-value match overrides the single-value enumeration name and marks the
				// kind as MULTI_VALUES.
				if (multiValEnumPropName != null) {
					dwProperty.setEnumPropertyKind(IMetaProperty.EnumPropertyKind.MULTI_VALUES);
					enumerationName = multiValEnumPropName;
				}
				enumValuesSql = "SELECT DISTINCT RICALM.VW_RQST_ENUMERATION.EXTERNAL_ID AS id, RICALM.VW_RQST_ENUMERATION.LITERAL_NAME AS name,\n"+
				"RICALM.VW_RQST_ENUMERATION.EXTERNAL_ID AS name1\nFROM RICALM.VW_RQST_ENUMERATION\n"+
				"WHERE RICALM.VW_RQST_ENUMERATION.ENUMERATION_NAME = '"+(enumerationName == null ? null : enumerationName.replace("'", "''"))+"'\n";
				enumValuesSql = enumValuesSql + DWEnumerationExtension.ProjectIdColumnHolder + "RICALM.VW_RQST_ENUMERATION.PROJECT_ID";
				DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(dwProperty, enumValuesSql);

			}
			dwProperty.setJoins(joins);
			dwProperty.setIsCustomProperty(true);
			if (columnName != null) {
				dwProperty.setColumn(columnName);
			}
			if (enumValuesSql != null) {
				DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(dwProperty, enumValuesSql);
			}
			list.add(dwProperty);
		}
		baseDwMetaType.addProperties(list);
		
		return;
	}
	
	
	
	private static class CustomProperty {
		public String name;
		public String displayName;
		public Set<String> datatypes = new HashSet<String>();
		private Map<String, Set<String>> projectsIdsAndTypes = new HashMap<String, Set<String>>();
		public boolean isEnum = false;
		public boolean isEnumList = false;
		public IMetaProperty.PropertyConflict conflict = null;
		
		public CustomProperty(String name) {
			this.name = name;
		}
		
		/**
		 * Collects type names per project. A repeated type for the same project is kept once.
		 */
		public void addProjectAndType(String projectId, String typeName) {
			Set<String> types = projectsIdsAndTypes.get(projectId);
			if (types == null) {
				types = new HashSet<String>();
			}
			types.add(typeName);
			projectsIdsAndTypes.put(projectId, types);
		}
	}
}
