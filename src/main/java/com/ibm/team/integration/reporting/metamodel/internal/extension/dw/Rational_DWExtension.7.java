package com.ibm.team.integration.reporting.metamodel.internal.extension.dw;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.utils.FormatUtils;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.data.query.QueryRunner;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.D2rqClass;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaManager;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaType;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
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
	
	private static Map<String, String> multiValuedStringProperties;
	public static Set<String> inverseRelationshipProperties;
	
	//each sub array is make up of {link type uri, link table uri, source type uri, target type uri, source id property ,  
	//target id property}
	private static final String[][] crossResourceLinkTypes;
	
	private static class LinkDesc{
		
		/**
		 * A TreeSet keeps the labels sorted and without duplicates, so adding "b" then "a" joins
		 * to "a, b".
		 */
		private Set<String> names = new TreeSet<String>();
		private List<String> projectIds;
		private String name;
		
		public LinkDesc(String name, List<String> projectIds) {
			
			names.add(name);
			this.projectIds = projectIds;
			// Clears the cached joined name so getName rebuilds it after a label change.
			this.name = null;
		}
		
		public void addName(String name) {
			
			names.add(name);
			this.name = null;
		}
		
		public String getName() {
                    // The joined name is cached until addName invalidates it.
                    if (name == null) {
                        name = FormatUtils.joinStrings(names, ", ");
                    }
                    return name;
		}
		
		public void addProjectId(String projectId) {
			
			projectIds.add(projectId);
		}
		
		public List<String> getProjectIds() {
			return projectIds;
		}
	}
	
	private static class CustomProperty {
		public String name;
		public String displayName;
		public Set<String> datatypes;
		private Map<String,Set<String>> projectsIdsAndTypes;
		public boolean isEnum;
		public boolean isEnumList;
		public IMetaProperty.PropertyConflict conflict;
		
		public CustomProperty(String name) {
			datatypes = new HashSet<String>();
			projectsIdsAndTypes = new HashMap<String, Set<String>>();
			this.name = name;
			isEnum = false;
			isEnumList = false;
			conflict = null;
		}
		
		public void addProjectAndType(String projectId, String typeName) {
			Set<String> types = projectsIdsAndTypes.get(projectId);
			if(types == null) {
				types = new HashSet<String>();
			}
			types.add(typeName);
			// Putting the set back is needed only when the set was just created; for an existing
			// set it has no effect.
			projectsIdsAndTypes.put(projectId, types);
		}
		
		
	}
	
	private void createComplexCustomLinks(Map<String,String[]> customLinkTypes, 
			DwMetaManager dwMetaManager,
			DwMetaType baseDwMetaType, Collection<CustomProperty> customProperties) {
		Iterator<CustomProperty> iterator = customProperties.iterator();
		while(iterator.hasNext()) {
			CustomProperty customProperty = iterator.next();
			
			String [] complexDef = null;
			
			for(String datatype : customProperty.datatypes) {
				// The first datatype with a definition wins. The datatypes are a HashSet, so if
				// several have definitions, which one wins is not fixed.
				complexDef = customLinkTypes.get(datatype);
				if(complexDef != null) {
					break;
				}
			}
			
			if(complexDef != null) {
				DwMetaProperty.LinkTypeInfo requestComplexLinkInfo = new DwMetaProperty.LinkTypeInfo(complexDef[3],
					complexDef [0],
					"NAME",
					complexDef[5],
					complexDef[4],
					customProperty.name,
					true,
					customProperty.displayName,
					null);
				
				DwMetaType targetDwMetaType = null;
				// When complexDef[2] has no mapped class, a null target type is passed on to
				// createRelationship.
				D2rqClass targetTableClass = (D2rqClass) dwMetaManager.getMetaTypeUriToClassMap().get(complexDef[2]);
				if(targetTableClass != null) {
					targetDwMetaType = targetTableClass.getDwMetaType();
				}  
				IMetaProperty property = baseDwMetaType.createRelationship(requestComplexLinkInfo, targetDwMetaType,complexDef[5],true);
				property.setIsCustomProperty(true);
				property.setProjectsAndTypes(customProperty.projectsIdsAndTypes);	
				
			}
		}
	}
	
	
	
	private void processEnumerationValues(Map<String, String> propertiesWithEnumerationId, 
			Iterator<QueryResultsEntry> iterator) {
		String currentPropName = null;
		while(iterator.hasNext()) {
			QueryResultsEntry oneResult = iterator.next();
			// Rows must arrive grouped by name. Only the first row of each group is recorded, and
			// later rows with the same name are ignored.
			if(oneResult.get("name").equals(currentPropName)) {
				continue;
			}
			currentPropName = oneResult.get("name");
			propertiesWithEnumerationId.put(currentPropName, 
					oneResult.get("enumeration_name"));
		}
			
	}
	
	private void processEnumerationValuesManually(Map<String, String> propertiesWithEnumerationId, 
			Iterator<QueryResultsEntry> iterator) {
		String currentPropName = null;
		boolean valMatch = false;
		while(iterator.hasNext()) {
			QueryResultsEntry oneResult = iterator.next();
			// Rows must arrive grouped by name. Once a row for a name matches, later rows with
			// that name are skipped; until then each row is still tested.
			if(oneResult.get("name").equals(currentPropName) && valMatch == true) {
				continue;
			}
			currentPropName = oneResult.get("name");
			valMatch = false;
			String val = oneResult.get("val");
			// Pipes on both sides make the match exact. With val "|3|12|", external id 12 gives
			// "|12|", which matches, while external id 1 gives "|1|", which does not.
			String externalId = "|" + oneResult.get("external_id") + "|";
			if(val.indexOf(externalId) > -1) {
				valMatch = true;
				propertiesWithEnumerationId.put(currentPropName, 
						oneResult.get("enumeration_name"));
			}
		}		
	}

	/**
	 * This helper operation retrieves the appropriate value type for the supplied extended property data 
	 * table name.
	 * 
	 * @param extDBTableName  The name of the extended property table for which to retrieve the URI of a schema data type
	 * @return  A resolved URI representing a schema data type of an extended property
	 */
	private String getExtPropValueType(String extDBTableName) {
		
		// Boolean tables are typed as integers. Any suffix not listed, including the explicit
		// string ones, falls back to string.
		if (extDBTableName.endsWith("_INT_EXT") || extDBTableName.endsWith("BOOL_EXT"))  {
			return "http://www.w3.org/2001/XMLSchema#integer";
		} else if (extDBTableName.endsWith("TIMESTAMP_EXT") || extDBTableName.endsWith("DATE_EXT")) {
			return "http://www.w3.org/2001/XMLSchema#dateTime";
		} else if (extDBTableName.endsWith("_DECIMAL_EXT")) {
			return "http://www.w3.org/2001/XMLSchema#decimal";
		} else if (extDBTableName.endsWith("STRING_EXT") || extDBTableName.endsWith("STRING_M_EXT") 
				|| extDBTableName.endsWith("STRING_L_EXT")) {
			return "http://www.w3.org/2001/XMLSchema#string";
		} else {
			return "http://www.w3.org/2001/XMLSchema#string";
		}

	}
	
	/**
	 * This method adds link types whose source and target are of the same type
	 * (work items, requirements and test plans).
	 * 
	 * @param metaModels
	 *            the map of all metamodels. It is keyed by the domain prefix.
	 */
	public static void addLinkToSameTypeProperties(Map<String, IMetaModel> metaModels, BaseRestService service,
			EndpointBean endpoint) {

		Map<String, Set<DwMetaProperty.LinkTypeInfo>> metaTypeToLinkTypeMap = new HashMap<String, Set<DwMetaProperty.LinkTypeInfo>>();

		Map<String, LinkDesc> wiTrgLinkNames = new HashMap<String, LinkDesc>();
		Map<String, LinkDesc> wiSrcLinkNames = new HashMap<String, LinkDesc>();

		// Target link names for work items
		wiTrgLinkNames.put("com.ibm.team.workitem.linktype.copiedworkitem", null);
		wiTrgLinkNames.put("com.ibm.team.workitem.linktype.blocksworkitem", null);
		wiTrgLinkNames.put("com.ibm.team.workitem.linktype.duplicateworkitem", null);
		wiTrgLinkNames.put("com.ibm.team.workitem.linktype.parentworkitem", null);
		wiTrgLinkNames.put("com.ibm.team.workitem.linktype.resolvesworkitem", null);

		// Source link names for work items
		wiSrcLinkNames.putAll(wiTrgLinkNames);

		wiSrcLinkNames.put("com.ibm.team.workitem.linktype.trackedworkitem", null);
		wiSrcLinkNames.put("com.ibm.team.workitem.linktype.tracksworkitem", null);
		wiSrcLinkNames.put("com.ibm.team.workitem.linktype.cm.affectedByDefect", null);
		wiSrcLinkNames.put("com.ibm.team.workitem.linktype.cm.affectsPlanItem", null);
		wiSrcLinkNames.put("com.ibm.team.workitem.linktype.relatedChangeManagement", null);

		Set<DwMetaProperty.LinkTypeInfo> wiLinkTypes = populateLinkTypes(wiSrcLinkNames, wiTrgLinkNames, "REQUEST_ID",
				"RIDW.VW_REQUEST_RELATIONAL_LINK", "NAME", "REQUEST1_ID", "REQUEST2_ID");

		// Bidirectional link names for work items
		wiSrcLinkNames = new HashMap<String, LinkDesc>();

		wiSrcLinkNames.put("com.ibm.team.workitem.linktype.relatedworkitem", null);

		Set<DwMetaProperty.LinkTypeInfo> wiBiLinkTypes = populateLinkTypes(wiSrcLinkNames, new HashMap<String, LinkDesc>(),
				"REQUEST_ID", "RIDW.VW_REQUEST_RELATIONAL_LINK", "NAME", "REQUEST1_ID", "REQUEST2_ID");

		// Only the first element gets the bidirectional flag. This is enough only because the map
		// above holds the single related-work-item name.
		wiBiLinkTypes.iterator().next().setBiDirectional(true);
		wiLinkTypes.addAll(wiBiLinkTypes);

		metaTypeToLinkTypeMap.put("CM/RIDW.VW_REQUEST", wiLinkTypes);
		
		// Bidirectional link names for requirements
		Map<String, LinkDesc> bidiReqLinkNames = new HashMap<String, LinkDesc>();

		// Source and target link names for requirements
		Map<String, LinkDesc> srcReqLinkNames = new HashMap<String, LinkDesc>();
		Map<String, LinkDesc> trgReqLinkNames = new HashMap<String, LinkDesc>();

		DwMetaProperty.LinkTypeInfo allRelatedLinkInfo = new DwMetaProperty.LinkTypeInfo(
				"REQUEST_ID",
				"RIDW.VW_REQUEST_RELATIONAL_LINK",
				null,
				"REQUEST1_ID",
				"REQUEST2_ID",
				DwMetaProperty.LinkTypeInfo.ALL_RELATED_LINK_TYPE,
				true,
				null,
				null
				);
		allRelatedLinkInfo.setBiDirectional(true);
		// This returns the wiLinkTypes set stored just above, so the all-related link joins the
		// work item links.
		metaTypeToLinkTypeMap.get("CM/RIDW.VW_REQUEST").add(allRelatedLinkInfo);
		
		try {

			String sql = null;
			// Soft-deleted link types are read only when the configuration makes soft-deleted
			// records visible.
			if (AppConfiguration.getInstance().softDeleteRecordsAreVisible()) {
				sql = "SELECT T1.NAME, T1.PRED_REQUIREMENT_LINK_LABEL, T1.SUCC_REQUIREMENT_LINK_LABEL, T1.PROJECT_ID"
						+ " FROM RIDW.VW_REQUIREMENT_LINK_TYPE T1";
			} else {
				sql = "SELECT T1.NAME, T1.PRED_REQUIREMENT_LINK_LABEL, T1.SUCC_REQUIREMENT_LINK_LABEL, T1.PROJECT_ID"
						+ " FROM RIDW.VW_REQUIREMENT_LINK_TYPE T1 WHERE T1.ISSOFTDELETED = 0";
			}

			Iterator<QueryResultsEntry> iter = runQuery("addLinkToSameTypeProperties", service, sql.toString(), endpoint, QueryRunner.CachingType.DiskCaching, null, true)
					.getIterator();

			while (iter.hasNext()) {

				QueryResultsEntry entry = iter.next();
				String linkName = entry.get("name");
				// Ignore "Info not available", and link names which duplicate a
				// hardcoded property.
				if (linkName == null || "Info not available".equals(linkName) 
						|| "Decomposition".equals(linkName) 
						|| "Validated By".equals(linkName) || "Implemented By".equals(linkName)
						|| "Tracked By".equals(linkName) || "Affected By".equals(linkName)) {
					continue;
				}
				String predName = entry.get("pred_requirement_link_label");
				String succName = entry.get("succ_requirement_link_label");
				String projectId = entry.get("project_id");
				// A link type with either label missing cannot be named in one direction, so it is
				// skipped.
				if (predName == null || succName == null) {
					continue;
				}

				// A link whose two labels are equal is treated as bidirectional. Later rows for
				// the same link only add project ids, not labels.
				if (predName.equals(succName)) {
					LinkDesc bidiLink = bidiReqLinkNames.get(linkName);
					if (bidiLink == null) {
						bidiLink = new LinkDesc(predName, new ArrayList<String>());
					}
					bidiLink.addProjectId(projectId);
					bidiReqLinkNames.put(linkName, bidiLink);
				} else {

					// Several projects may define the same link name with different labels. The
					// labels accumulate and are shown joined, for example "a, b".
					LinkDesc srcLink = srcReqLinkNames.get(linkName);
					if (srcLink == null) {
						srcLink = new LinkDesc(predName, new ArrayList<String>());
					} else {
						srcLink.addName(predName);
					}
					srcLink.addProjectId(projectId);
					srcReqLinkNames.put(linkName, srcLink);
					
					LinkDesc trgLink = trgReqLinkNames.get(linkName);
					if (trgLink == null) {
						trgLink = new LinkDesc(succName, new ArrayList<String>());
					} else {
						trgLink.addName(succName);
					}
					trgLink.addProjectId(projectId);
					trgReqLinkNames.put(linkName, trgLink);
				}
			}
			
			// Removal happens on trgReqLinkNames while iterating a copy, so the loop never changes
			// the map it is walking.
			Map<String, LinkDesc> traverseTargetEntries  = new HashMap<String, LinkDesc>();
			traverseTargetEntries.putAll(trgReqLinkNames);
			for (Map.Entry<String, LinkDesc> entry : traverseTargetEntries.entrySet()) {
				// The lookup uses the target's joined label, not its link name, as the key into
				// the source map. The target entry is dropped only when that source entry's joined
				// label equals the target's joined label.
				LinkDesc predLink = srcReqLinkNames.get(entry.getValue().getName());
				if (predLink != null && predLink.getName().equals(entry.getValue().getName())) {
					trgReqLinkNames.remove(entry.getKey());
				}
			}
			
		} catch (Exception e) {

			// A failed query is only logged. Work item links and whatever requirement links were
			// collected before the failure are still added below.
			logger.error(e.getMessage(), e);

		}

		Set<DwMetaProperty.LinkTypeInfo> reqLinkTypes = populateLinkTypes(srcReqLinkNames, 
				trgReqLinkNames, "REQUIREMENT_ID", "RIDW.VW_REQUIREMENT_HIERARCHY", "LINK_TYPE", 
				"PRED_REQUIREMENT_ID", "SUCC_REQUIREMENT_ID");
		Set<DwMetaProperty.LinkTypeInfo> reqBidiLinkTypes = populateLinkTypes(bidiReqLinkNames, 
				new HashMap<String, LinkDesc>(), "REQUIREMENT_ID", "RIDW.VW_REQUIREMENT_HIERARCHY", 
				"LINK_TYPE", "PRED_REQUIREMENT_ID", "SUCC_REQUIREMENT_ID");

		for (DwMetaProperty.LinkTypeInfo info : reqBidiLinkTypes) {
			info.setBiDirectional(true);
		}
		reqLinkTypes.addAll(reqBidiLinkTypes);

		Map<String, LinkDesc> reqParentChildLinkNames = new HashMap<String, LinkDesc>();
		reqParentChildLinkNames.put("Decomposition", null);
		// The same map serves as source and target, so Decomposition gets both a parent and a
		// child direction.
		Set<DwMetaProperty.LinkTypeInfo> reqLinkParentChildTypes = populateLinkTypes(
				reqParentChildLinkNames, 
				reqParentChildLinkNames, "REQUIREMENT_ID", "RIDW.VW_REQUIRE_REQUIRE_LOOKUP", null, "CREQUIREMENT_ID", "REQUIREMENT_ID");
		reqLinkTypes.addAll(reqLinkParentChildTypes);
		
		metaTypeToLinkTypeMap.put("RM/RIDW.VW_REQUIREMENT", reqLinkTypes);
		
		allRelatedLinkInfo = new DwMetaProperty.LinkTypeInfo(
				"REQUIREMENT_ID",
				"RIDW.VW_REQUIREMENT_HIERARCHY",
				null,
				"PRED_REQUIREMENT_ID",
				"SUCC_REQUIREMENT_ID",
				DwMetaProperty.LinkTypeInfo.ALL_RELATED_LINK_TYPE,
				true,
				null,
				null
				);

		allRelatedLinkInfo.setBiDirectional(true);
		metaTypeToLinkTypeMap.get("RM/RIDW.VW_REQUIREMENT").add(allRelatedLinkInfo);
		
		//Test plan
		Map<String, LinkDesc> testPlanChildLinkNames = new HashMap<String, LinkDesc>();
		testPlanChildLinkNames.put("Child", null);
		// The same map serves as source and target, giving test plans both a parent and a child
		// direction.
		Set<DwMetaProperty.LinkTypeInfo> testPlanLinkParentChildTypes = populateLinkTypes(
				testPlanChildLinkNames, 
				testPlanChildLinkNames, "TESTPLAN_ID", "RIDW.VW_TESTPLAN_TESTPLAN_HIERARCHY", null, "PARENT_TESTPLAN_ID", "CHILD_TESTPLAN_ID");
		metaTypeToLinkTypeMap.put("QM/RIDW.VW_TESTPLAN", testPlanLinkParentChildTypes);

		for (IMetaModel metaModel : metaModels.values()) {
			for (IMetaType metaType : metaModel.getTypes()) {
				// Keys are normalized table names such as "CM/RIDW.VW_REQUEST"; types without an
				// entry get no same-type links.
				Set<DwMetaProperty.LinkTypeInfo> linkTypeMap = metaTypeToLinkTypeMap.get(QueryBuilderConstants.fixOdsTableName(metaType.getURI()));
				if (linkTypeMap != null) {
					for (DwMetaProperty.LinkTypeInfo linkType : linkTypeMap) {
						((DwMetaType) metaType).createSameTypeRelationship(linkType);
					}
				} 

			}
		}
	}

	public static void addLinkToCrossResourceProperties(Map<String, IMetaModel> metaModels,
			BaseRestService service, EndpointBean endpoint) {

		
		Map<String, DwMetaType> typeMap = new HashMap<String, DwMetaType>();
		
		// Each row follows the layout described at crossResourceLinkTypes: link type, link table,
		// source type, target type, source id, target id.
		for (int i = 0; i < crossResourceLinkTypes.length; i++) {
			
			String[] link = crossResourceLinkTypes[i];
			
			// Resolved types are cached so each type URI is looked up in its metamodel only once.
			DwMetaType sourceType = typeMap.get(link[2]);
			if (sourceType == null) {
				// Metamodels are keyed by the domain prefix with a trailing slash. For example,
				// "RM/RIDW.VW_REQUIREMENT" looks up "RM/".
				IMetaModel metaModel = metaModels.get(link[2].split("/")[0] + "/");
				if (metaModel != null) {
					sourceType = (DwMetaType) metaModel.getTypeByURI(link[2]);
					if (sourceType != null) {
						typeMap.put(link[2], sourceType);
					}
				}
			}
			
			DwMetaType targetType = typeMap.get(link[3]);
			if (targetType == null) {
				IMetaModel metaModel = metaModels.get(link[3].split("/")[0] + "/");
				if (metaModel != null) {
					targetType = (DwMetaType) metaModel.getTypeByURI(link[3]);
					if (targetType != null) {
						typeMap.put(link[3], targetType);
					}
				}
			}
			
			// A type that could not be resolved is passed as null, and createRelationship then
			// adds nothing.
			createRelationship(link[0], link[1], sourceType, targetType, link[4], link[5]);
					
		}

		
	}

	private static void createRelationship(String linkType, 
			String linkTableURI, 
			DwMetaType sourceType, 
			DwMetaType targetType, 
			String sourceIDProperty, 
			String targetIDProperty) {
		
		// Both ends must exist, because each end gets a property pointing at the other.
		if (sourceType == null || targetType == null) {
			return;
		}
	
		// The source side is keyed by the source id and flagged true; the target side below uses
		// the target id and false.
		sourceType.createRelationship(
				new DwMetaProperty.LinkTypeInfo(
						sourceIDProperty,
						linkTableURI,
						"LINK_TYPE",
						sourceIDProperty,
						targetIDProperty,
						linkType,
						true ,
						null,
						null
			),
			targetType,
			targetIDProperty);
		
		targetType.createRelationship(
				new DwMetaProperty.LinkTypeInfo(
						targetIDProperty,
						linkTableURI,
						"LINK_TYPE",
						sourceIDProperty,
						targetIDProperty,
						linkType,
						false,
						null,
						null
			),
			sourceType,
			sourceIDProperty);
		
	}

	public static void updateMultivalueStringProperties(BaseRestService service, Map<String, IMetaModel> metaModels) {
		for (IMetaModel metaModel : metaModels.values()) {
			for (IMetaType metaType : metaModel.getTypes()) {
				// Keys are property URIs and values are the separators used to split their values.
				for (String propURI : multiValuedStringProperties.keySet()) {
					IMetaProperty prop = metaType.getProperty(propURI, service, false);
					if (prop != null) {
						prop.setMultiValueStringSeparator(multiValuedStringProperties.get(propURI));
					}
				}
			}
		}
	}

	public static void addInversePropertiesToBothEnds(Map<String, IMetaModel> metaModels) {
		// Properties are collected first and created afterwards, so no type gains properties while
		// its property list is being iterated.
		Map<IMetaType, List<IMetaProperty>> newPropertiesForDomain = new HashMap<IMetaType, List<IMetaProperty>>();
		for (IMetaModel metaModel : metaModels.values()) {
			for (IMetaType metaType : metaModel.getTypes()) {
				for (IMetaProperty metaProp : metaType.getAllProperties(null, true)) {
					// Only relationships whose URI is listed as inverse are mirrored; attributes
					// are never mirrored.
					if (!metaProp.isAttribute() && inverseRelationshipProperties.contains(metaProp.getURI())) {
						IMetaType refType = metaProp.getType();
						List<IMetaProperty> properties = newPropertiesForDomain.get(refType);
						if (properties == null) {
							properties = new ArrayList<IMetaProperty>();
							newPropertiesForDomain.put(refType, properties);
						}
						properties.add(metaProp);
					}
				}
			}
		}
		for (IMetaType metaType : newPropertiesForDomain.keySet()) {
			for (IMetaProperty metaProperty : newPropertiesForDomain.get(metaType)) {
				// The new property lives on the referenced type and points back to the original
				// owner, linked to the original as its reverse.
				DwMetaProperty newProp = (DwMetaProperty) ((DwMetaType) metaType).createProperty(metaProperty, null);
				newProp.copyReferenceProp((DwMetaProperty) metaProperty);
				newProp.setTypeURI(metaProperty.getOwner().getURI());
				newProp.setReferencedType((IMetaType) metaProperty.getOwner());
				newProp.setReversibleProperty(metaProperty);
			}
		}
	}

}
