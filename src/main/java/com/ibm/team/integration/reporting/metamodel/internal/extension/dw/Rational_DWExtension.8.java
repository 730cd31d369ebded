package com.ibm.team.integration.reporting.metamodel.internal.extension.dw;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.data.query.QueryRunner;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.D2rqProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaType;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Rational_DWExtension extends AbstractSQLExtension {

	private static Logger logger = Logger.getLogger(Rational_DWExtension.class.getName());

	private static Map<String, String> referencesAsEnumerations;
	private static Map<String, String> referencePropToNameProp;
	private static Map<String, String> attributesAsEnumerations;
	private static Map<String, String[]> relationshipsAsEnumerations;
	public static Map<String, Map<String, String>> renamedProperties;
	private static Map<String, String> alternativeKeyProperties;

	public static void addInversePropertyToBothEnds(IMetaType metaType, String propertyUri) {
		Collection<IMetaProperty> metaProps = metaType.getAllProperties(null, true);
		for (IMetaProperty metaProp : metaProps) {
			if (metaProp.isAttribute()) {
				continue;
			}
			// Each matching reference gets a mirror property on the referenced type that points
			// back to the owner and is linked to the original as its reverse.
			if (propertyUri.equals(metaProp.getURI())) {
				IMetaType refType = metaProp.getType();
				DwMetaProperty newProp = (DwMetaProperty)((DwMetaType)refType).createProperty(metaProp, null);
				newProp.copyReferenceProp((DwMetaProperty) metaProp);
				newProp.setTypeURI(metaProp.getOwner().getURI());
				newProp.setReferencedType((IMetaType)metaProp.getOwner());
				newProp.setReversibleProperty(metaProp);
			}
		}

	}

	public static void addRenamedProperties(Map<String, IMetaModel> metaModels) {
		for (IMetaModel metaModel : metaModels.values()) {
			for (IMetaType metaType : metaModel.getTypes()) {
				// These static maps must be populated before these methods run; a null map throws
				// NullPointerException. Types without an entry have nothing renamed.
				Map<String, String> propMap = renamedProperties.get(QueryBuilderConstants.fixOdsTableName(metaType.getURI()));
				if (propMap == null)
					continue;
				Collection<IMetaProperty> metaProps = metaType.getAllProperties(null, true);
				for (IMetaProperty metaProp : metaProps) {
					if (propMap.get(metaProp.getURI()) != null) {
						DwMetaProperty newProp = (DwMetaProperty)((DwMetaType)metaType).createProperty(metaProp, propMap.get(metaProp.getURI()));
						newProp.copyReferenceProp((DwMetaProperty) metaProp);
					}
				}
			}
		}
	}

	public static void addManyToManyPropertiesToBothEnds(Map<String, IMetaModel> metaModels) {
		Map<IMetaType, List<IMetaProperty>> newPropertiesForDomain = new HashMap<IMetaType, List<IMetaProperty>>();
		for (IMetaModel metaModel : metaModels.values()) {
			for (IMetaType metaType : metaModel.getTypes()) {
				String domainTableName = QueryBuilderConstants.fixOdsTableName(metaType.getURI());
				// This drops everything up to the first "/" so the name compares with join table
				// names, e.g. "X/S.TAB" gives "S.TAB". With no "/", the whole string is kept.
				domainTableName = domainTableName.substring(domainTableName.indexOf("/")+1);
				for (IMetaProperty metaProp : metaType.getAllProperties(null)) {
					if (metaProp.isAttribute() || metaProp.getName() == null || !metaProp.getName().endsWith("__link")) {
						continue;
					}
					String otherTableName = null;
					for (int i=0; i < metaProp.getJoins().size() && otherTableName == null; i++) {
						String[] joins = (String[]) metaProp.getJoins().get(i);
						// Each join side must hold the dot separator. The table part is everything
						// before the last one, e.g. "S.TAB.COL" gives "S.TAB". Without a
						// separator, substring(0, -1) throws StringIndexOutOfBoundsException.
						String joinTable1 = joins[0].substring(0, joins[0].lastIndexOf(QueryBuilderConstants.dot)).trim();
						String joinTable2 = joins[1].substring(0, joins[1].lastIndexOf(QueryBuilderConstants.dot)).trim();
						// Only a join that touches neither side's domain table names the far end.
						// The side without "_LOOKUP" is taken, and the first such join wins.
						if (!joinTable1.equals(domainTableName) && !joinTable2.equals(domainTableName)) {
							if (joinTable1.indexOf("_LOOKUP") > -1) {
								otherTableName = joinTable2;
							} else {
								otherTableName = joinTable1;
							}
						}
					}
					if (otherTableName != null) {
						boolean found = false;
						for (IMetaModel otherModel : metaModels.values()) {
							for (IMetaType otherType : otherModel.getTypes()) {
								// The first type with a matching name in any model takes the
								// property, and the search stops there.
								if (otherType.getName().equals(otherTableName)) {	
									List<IMetaProperty> properties = newPropertiesForDomain.get(otherType);
									if (properties == null) {
										properties = new ArrayList<IMetaProperty>();
										newPropertiesForDomain.put(otherType,  properties);
									}
									properties.add(metaProp);
									found = true;
									break;
								}
							}
							if (found)
								break;
						}			
					}
				}
			}
		}
		// Creation is deferred until every type has been scanned, so the scan above only walks the
		// properties that existed before this pass.
		for (IMetaType metaType : newPropertiesForDomain.keySet()) {
			for (IMetaProperty metaProperty : newPropertiesForDomain.get(metaType)) {
				IMetaProperty newProp = ((DwMetaType)metaType).createProperty(metaProperty, null);
				((DwMetaProperty) newProp).copyReferenceProp((DwMetaProperty) metaProperty);
				newProp.setTypeURI(metaProperty.getOwner().getURI());
				((DwMetaProperty) newProp).setReferencedType((IMetaType)metaProperty.getOwner());
			}

		}

	}

	private static void processReferencesAndAttributesAsEnumerations(Map<String, IMetaModel> metaModels) {
		for (IMetaModel metaModel : metaModels.values()) {
			for (IMetaType metaType : metaModel.getTypes()) {
				for (IMetaProperty prop : metaType.getProperties(null)) {   
					IMetaType refClass;
					String key = null;
					String sqlQuery = null;
					boolean isAttributeRef = false;
					D2rqProperty d2rqProperty = ((DwMetaProperty)prop).getD2rqProperty();
					sqlQuery = d2rqProperty == null ? null : d2rqProperty.getEnumerationSqlExpression();
					if (prop.isAttribute()) {
						// An attribute qualifies only if it is listed or has its own enumeration
						// SQL. Every other attribute is skipped.
						if (attributesAsEnumerations.containsKey(prop.getURI())) {
							key = attributesAsEnumerations.get(prop.getURI());
							isAttributeRef = true;
						} else if (sqlQuery != null) {
							isAttributeRef = true;
						} else {
							continue;
						}
					}

					// A referenced class overrides any key set for an attribute with that class's
					// name.
					if (d2rqProperty != null && d2rqProperty.getRefersToClass() != null && d2rqProperty.getRefersToClass().getDwMetaType() != null){
						refClass = d2rqProperty.getRefersToClass().getDwMetaType();
						key = refClass.getName();
					} 
					// A non-attribute property is handled only if its URI ends in "__ref".
					if (!prop.getURI().endsWith("__ref") && !isAttributeRef) {
						continue;
					}
					if ((referencesAsEnumerations.containsKey(key) || isAttributeRef) 
							|| (sqlQuery != null)){ 
						IMetaProperty nameProp = null;
						if (isAttributeRef) {
							nameProp = prop;
						} else {
							String relatedNameProperty = d2rqProperty == null ? null : d2rqProperty.getRelatedNameProperty();
							if (relatedNameProperty != null){
								nameProp = metaType.getProperty(relatedNameProperty, null);
							} else {
								if (!referencePropToNameProp.containsKey(prop.getURI())){
									for (IMetaProperty p: metaType.getProperties(null)){
										if (p.isAttribute()){
											String propURI = p.getURI();
											// The first attribute whose URI contains the
											// configured name fragment becomes the name property.
											if (propURI != null && propURI.contains(referencesAsEnumerations.get(key))){
												nameProp = p;
												break;
											}
										}
									}
								} else {
									String nameURI = referencePropToNameProp.get(prop.getURI());
									nameProp = metaType.getProperty(nameURI, null);
								}
							}
						}
						if (nameProp != null){
							nameProp.setIsEnumerationProperty(true);
							// This override is looked up by property name, not URI, and replaces
							// the key used to pick the predefined query.
							if (alternativeKeyProperties.get(prop.getName()) != null) {
								key = alternativeKeyProperties.get(prop.getName());
							}
							// Enumeration SQL on the property itself takes precedence over the
							// predefined query, and is then registered with no key.
							if (sqlQuery == null) {
								DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(nameProp, DWEnumerationExtension.queriesForEnumerations.get(key), key);
							} else {
								DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(nameProp, sqlQuery, null);
							}
							if (nameProp.getName().endsWith(".REQUEST_CATEGORY_NAME")) {
								nameProp.setFilterByFQN(true);
								nameProp.setIsHierarchicalProperty(true);
							} else if (!isAttributeRef) {
								nameProp.setIdEquivalentProperty(prop);
								if (nameProp.getName().endsWith(".ITERATION_NAME")) {
									nameProp.setTreeFilterByTwoLevels("PARENT_ITERATION_ID");
								} else if (nameProp.getName().endsWith(".TEAM_NAME")) {
									nameProp.setTreeFilterByTwoLevels("PARENT_TEAM_ID");								
								}
							}
							if (((DwMetaProperty)prop).getColumn() == null || ((DwMetaProperty)prop).getColumn().isEmpty()) {
								int refIndex = prop.getURI().indexOf("__ref");
								if (refIndex != -1) {
									String typeUri = QueryBuilderConstants.fixOdsTableName(metaType.getURI());
									// This derives the id column from the URIs. With model URI
									// "M", type URI "M/T" and property URI "M/T.X_ID__ref", it
									// yields "/T" + dot + "X_ID". The +1 skips the one character
									// that follows the type URI.
									String idUri = typeUri.substring(metaType.getMetaModel().getURI().length()) + QueryBuilderConstants.dot + prop.getURI().substring(typeUri.length()+1, refIndex);
									((DwMetaProperty)prop).setColumn(idUri);
								}
							}
						}

					}
				}
			}
		}

	}

	private static void processRelationshipsAsEnumerations(Map<String, IMetaModel> metaModels) {
		for (IMetaModel metaModel : metaModels.values()) {
			for (IMetaType metaType : metaModel.getTypes()) {
				String typeUri = QueryBuilderConstants.fixOdsTableName(metaType.getURI());
				if (relationshipsAsEnumerations.containsKey(typeUri)){
					String[] properties = relationshipsAsEnumerations.get(typeUri);
					for (String propertyStr: properties){
						for (IMetaProperty prop : metaType.getProperties(null)) {   
							String propURI = prop.getURI();
							// Only the first property with this URI is marked, and the predefined
							// query is looked up by property name.
							if (propURI.equals(propertyStr)){
								((DwMetaProperty)prop).setIsRelationshipAsAttribute(true);									
								DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(prop, DWEnumerationExtension.queriesForEnumerations.get(prop.getName()), prop.getName());									
								break;
							}
						}
					}
				}
			}
		}

	}

	private void handleRQMTestCategoryProperties(DwMetaModel dwMetaModel, String baseRqmTable, String baseColumnName1, String baseColumnName2,
			String lookupTable, IMetaType testCategoryMetaType, BaseRestService service) {
		StringBuilder sql = new StringBuilder();
		// Soft-deleted categories are filtered out only when the configuration hides them.
		if (AppConfiguration.getInstance().softDeleteRecordsAreVisible()) {
			sql.append("SELECT DISTINCT A.TERM, C.PROJECT_ID\n")
			.append("FROM RIDW.VW_TEST_CATEGORY A\n")
			.append("INNER JOIN ").append(lookupTable).append(" B ON A.TEST_CATEGORY_ID = B.TEST_CATEGORY_ID\n")
			.append("INNER JOIN ").append(baseRqmTable).append(" C ON B.").append(baseColumnName1)
			.append("= C.").append(baseColumnName2).append("\n")
			.append("ORDER BY A.TERM\n");

		} else {
			sql.append("SELECT DISTINCT A.TERM, C.PROJECT_ID\n")
			.append("FROM RIDW.VW_TEST_CATEGORY A\n")
			.append("INNER JOIN ").append(lookupTable).append(" B ON A.TEST_CATEGORY_ID = B.TEST_CATEGORY_ID\n")
			.append("INNER JOIN ").append(baseRqmTable).append(" C ON B.").append(baseColumnName1)
			.append("= C.").append(baseColumnName2).append("\n")
			.append("WHERE A.ISSOFTDELETED=0").append("\n")
			.append("ORDER BY A.TERM\n");

		}
		QueryResultsEntry oneResult;
		String currentPropertyId = null;
		List<String> currentProjectList = null;
		Map<String, List<String>> propertiesWithProjectList = new HashMap<String, List<String>>(); 
		try {
			Iterator<QueryResultsEntry> results = runQuery("handleRQMTestCategoryProperties", service, sql.toString(), dwMetaModel.getMetamodelType().getDataSource(), QueryRunner.CachingType.DiskCaching, null, true).getIterator();
			while (results.hasNext()) {
				oneResult = results.next();
				String propertyId = oneResult.get("term");
				if (propertyId == null) {
					continue;
				}
				// Grouping relies on the query's ORDER BY A.TERM: rows for one term must arrive
				// together. If they did not, a later run of the same term would replace the
				// earlier project list in the map.
				if (!propertyId.equals(currentPropertyId)) {
					currentPropertyId = propertyId;
					currentProjectList = new ArrayList<String>();
					propertiesWithProjectList.put(currentPropertyId, currentProjectList);
				}
				String projectId = oneResult.get("project_id");
				if (projectId != null) {
					// A term whose rows all lack a project id still produces a property, with an
					// empty project list.
					currentProjectList.add(projectId);
				}
			}
		} catch (Exception e) {
			// A failed query is only logged. The properties below are then built from whatever
			// rows were read before the failure, possibly none.
			logger.error(e.getMessage(), e);
		}

		// The base type must be found by this table name, or the first property built below throws
		// NullPointerException.
		DwMetaType baseDwMetaType = (DwMetaType)dwMetaModel.getTypeByName(baseRqmTable);
		List<IMetaProperty> list = new ArrayList<IMetaProperty>();
		for (String propertyId : propertiesWithProjectList.keySet()) {
			String propertyUri = baseRqmTable + ".cat" + cleanupPropId(propertyId, true);
			final DwMetaProperty dwProperty = new DwMetaProperty(baseDwMetaType, baseDwMetaType.getOwner().getURI() + propertyUri, propertyUri, propertyId);
			dwProperty.addDisplayName(null, propertyId);
			dwProperty.addProjects(propertiesWithProjectList.get(propertyId));
			dwProperty.setReferencedType(testCategoryMetaType);
			dwProperty.setTypeURI("UTILITIES_QM/RIDW.VW_TEST_CATEGORY");
			dwProperty.setColumn("RIDW.VW_TEST_CATEGORY.VALUE");
			dwProperty.setIsCustomProperty(true);
			dwProperty.setIsRelationshipAsAttribute(true);
			List<String[]> joins = new ArrayList<String[]>(2);
			String[] join = new String[2];
			join[0] = "RIDW.VW_TEST_CATEGORY.TEST_CATEGORY_ID";
			join[1] = lookupTable + ".TEST_CATEGORY_ID";
			joins.add(join);
			join = new String[2];
			join[0] = baseRqmTable + "." + baseColumnName2;
			join[1] = lookupTable + "." + baseColumnName1;
			joins.add(join);
			join = new String[2];
			join[0] = "RIDW.VW_TEST_CATEGORY.TERM";
			// Single quotes in the term are doubled so that it stays one SQL string literal, e.g.
			// O'Neil becomes 'O''Neil'.
			join[1] = "'" + propertyId.replace("'", "''") + "'";
			joins.add(join);
			// A one-element entry carries a whole SQL condition instead of a pair of columns.
			join = new String[1];
			// matches rows with this term, or rows that have no category with this term at all
			join[0] = "RIDW.VW_TEST_CATEGORY.TERM = '" + propertyId.replace("'", "''") + "' OR\n" +
					"    (SELECT count(*) FROM " + lookupTable + " LT\n" +
					"     INNER JOIN RIDW.VW_TEST_CATEGORY T ON T.TEST_CATEGORY_ID = LT.TEST_CATEGORY_ID AND T.TERM = '" + propertyId.replace("'", "''") + "'\n" +
					"     WHERE LT." + baseColumnName1 + " = " + baseRqmTable + "." + baseColumnName2 + ") = 0";
			joins.add(join);
			dwProperty.setJoins(joins);
			list.add(dwProperty);	

			String enumValuesSql = "SELECT DISTINCT A.VALUE AS NAME, A.VALUE AS ID\n" +
					"FROM RIDW.VW_TEST_CATEGORY A\n" +
					"INNER JOIN " + lookupTable + " B ON A.TEST_CATEGORY_ID = B.TEST_CATEGORY_ID AND A.TERM='" + propertyId.replace("'", "''") + "'\n" +
					"INNER JOIN " + baseRqmTable + " C ON B." + baseColumnName1 + " = C." + baseColumnName2 + "\n";
			// The project-id placeholder marker is followed by the column the enumeration is
			// scoped by.
			enumValuesSql += DWEnumerationExtension.ProjectIdColumnHolder;
			enumValuesSql += "C.PROJECT_ID";
			DWEnumerationExtension.getInstance().addEnumerationPropertyWithSQL(dwProperty, enumValuesSql);
		}
		// The new properties are attached together, after all of them are built.
		baseDwMetaType.addProperties(list);
	}	

}
