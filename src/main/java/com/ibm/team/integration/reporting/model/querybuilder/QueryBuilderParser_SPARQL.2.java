package com.ibm.team.integration.reporting.model.querybuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.ILqeMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.IProject;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.model.filters.LimitScopeFilterItem;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import com.ibm.team.integration.reporting.model.utils.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Query builder json-to-sparql parser
 */

public class QueryBuilderParser_SPARQL extends QueryBuilderParser {
	
	private Map<String, List<String>> resourceLabels = new HashMap<String, List<String>>();
	/**
	 * Maps a project URI to the user's project object. A value can be null, as filled by
	 * processProjectsFilter.
	 */
	private Map<String, IProject> projectFilterUris = new HashMap<String, IProject>();

	// Assign a position in istructions graph for a statement
	private enum GraphInsertPosition {
        Start,
        AfterStart,
        Compute,
        Append
    }
	
	//**************************************************************************************************************/
	// Groups containing logical Groups in Logical representation
	private class LogicalGroup extends Group {
		private boolean isOrGroup = false;
		private List<Group> members = new ArrayList<Group>();
		private List<QueryStatement> bindStatements = new ArrayList<QueryStatement>();
		
		/*
		 * Constructor
		 * @param isOrGroup true if the group is an OR group
		 */
		public LogicalGroup(boolean isOrGroup) {
			super();
			this.isOrGroup = isOrGroup;
		}
		
		public void addMember(Group member) {
			members.add(member);
		}
		
		public List<Group> getMembers() {
			return members;
		}
		
		public boolean isOrGroup() {
			return isOrGroup;
		}

		public void addBindStatement( QueryStatement genuineConstraints ) {
			// Because the method is called multiple times with the same patterns, it left duplicates
			// therefor we need this protection against duplications
			if( genuineConstraints == null  ) {return;}
			// Duplicates are detected with QueryStatement.equals, so equal statements built
			// separately count as the same.
			if ( bindStatements.contains(genuineConstraints) ) { return; }

			bindStatements.add(genuineConstraints);
		}

		public List<QueryStatement> getBindStatements() {
			return bindStatements;
		}

	}
		
	/*****************************************************************************************************************/
	/* Code for processing the projects from query builder json                                                       /
	/*****************************************************************************************************************/

	
	/*
	 * Project nodes from the json builder are parsed to create a map of project uris
	 * to the project objects of the user
	 * @param projectsNode  json representation of project nodes
	 * @param userAccount login details of user
	 * @param dynamicFilters aggregated dynamic filter
	 */
	private void processProjectsFilter(JsonNode projectsNode, UserAccountBean userAccount, ReportFilterItems dynamicFilters) {

		Map<String, IProject> userProjects = new HashMap<String, IProject>();
		String dataSourceURL = Utils.indexToEndpointUrl(getDataSource().getIndex());

		// Get user projects from the data source
		try {
			// Any failure while loading the user's projects is ignored. userProjects then stays
			// empty and every mapped project below is null.
			BaseRestService service = AppConfiguration.getInstance().getRestService();
			List<IProject> projects = metamodelManager.getEndpointUserProjects( dataSourceURL, userAccount, false, null, false, service);
			for (IProject project : projects) {
				userProjects.put(project.getId(), project);
			}
		} catch (Exception e) {
		}
		
		// The dynamic project filter is filled only while building.
		LimitScopeFilterItem dynamicProjectFilter = dynamicFilters.isBuilding() ? dynamicFilters.getGlobalDynamicProjectFilter() : null;
		
		// Populate the projectFilterUris map with mapping of project uri with corresponding project objects
		int numOfProjects = projectsNode.size();
		for (int i = 0; i < numOfProjects; i++) {
			String projectUri = projectsNode.get(i).textValue();
			// The value is null when the URI is not among the user's projects on this data source.
			projectFilterUris.put(projectUri, userProjects.get(projectUri));
			
			// If building, add project id to the dynamic filter
			if( dynamicProjectFilter != null )
				dynamicProjectFilter.addValue(projectUri);
		}
		
		// If running dynamic configuration (and not building), we should see if new project uris were supplied as a dynamic filter
		if( !dynamicFilters.isBuilding() ) {
			List<String> projectUris = dynamicFilters.getRuntimeValues("ProjectIds");
			if( projectUris != null && projectUris.size() > 0 ) {
				// At run time, supplied project ids replace the JSON projects entirely. A null or
				// empty list keeps the JSON projects.
				projectFilterUris.clear();
				for( String projectUri : projectUris )
					projectFilterUris.put(projectUri, userProjects.get(projectUri));
			}
		}
	
	}
	
	/*****************************************************************************************************************/
	/* Code for processing the Path and Groups portion of the JSON                                                    /
	/*****************************************************************************************************************/


	// Enumeration to describe kind of relationship: optional, required, notExists
	private enum QueryElementKind {
		Required,
		Optional,
		NotExists
	}

	private enum ReversibleLinkType {
		BIDIRECTIONAL,		// Neither id is marked as inverse
		SRC_INCOMING,		// source id contains _inv
		SRC_OUTGOING,		// source id contains _inv_out
		REV_INCOMING,		// reversible id contains _inv
		REV_OUTGOING		// reversible id contains _inv_out
	}
	
	/*
	 * Determines the link type from the inverse markers in the source and reversible property ids
	 * @param srcPropertyId source property id
	 * @param revPropertyId reversible property id
	 * @return link type
	 */
	private ReversibleLinkType getReversibleLinkType(String srcPropertyId, String revPropertyId) {
		ReversibleLinkType linkType = ReversibleLinkType.BIDIRECTIONAL;
		// "_inv_out" is tested before "_inv" because every id containing "_inv_out" also contains
		// "_inv". Source markers win over reversible markers. indexOf > 0 ignores a marker at
		// position 0. For example, "parent_inv_out" gives SRC_OUTGOING and "parent_inv" gives
		// SRC_INCOMING.
		if (srcPropertyId.indexOf("_inv_out") > 0) {
			linkType = ReversibleLinkType.SRC_OUTGOING;
		} else if (srcPropertyId.indexOf("_inv") > 0) {
			linkType = ReversibleLinkType.SRC_INCOMING;
		} else if (revPropertyId.indexOf("_inv_out") > 0) {
			linkType = ReversibleLinkType.REV_OUTGOING;
		} else if (revPropertyId.indexOf("_inv") > 0) {
			linkType = ReversibleLinkType.REV_INCOMING;
		}
		return linkType;
	}
	
	/*
	 * Processes path and groups from the json builder object
	 * Modifies the logical group representation of the path in groups
	 * @param groupNode 	 json representation of a group of path nodes and/or sub-groups
	 * @param filters	 The filters object
	 * @param queryGenFlags from query builder
	 * @return logical group containing path and groups of query objects
	 * @throws ModelHandleException 
	 */
	private LogicalGroup processPathGroup( JsonNode groupNode, ReportFilterItems filters, int queryGenFlags  ) throws ModelHandleException {

		LogicalGroup group = null;
		// Populate the paths and groups of the query builder
		JsonNode pathsAndGroups = groupNode.get(QueryBuilderConstants.pathsAndGroups);
		// Returns null for a group without paths or subgroups. The recursive caller skips null
		// subgroups.
		if (pathsAndGroups == null || pathsAndGroups.size() <= 0)
			return group;
	
		String operation = groupNode.get(QueryBuilderConstants.operation).textValue();
		// Any operation other than OR builds a non-OR group, but labels are collected and checked
		// only when the operation equals AND.
		group = new LogicalGroup(operation.equals(QueryBuilderConstants.OR));
		int numberOfPathsGroups = pathsAndGroups.size();
		HashSet<JsonNode> allConditions = new HashSet<JsonNode>();
		// for each path or group in the node
		Set<String> allResourceLabels = new HashSet<String>();
		for (int i = 0; i < numberOfPathsGroups; i++) {
			JsonNode pathNode = pathsAndGroups.get(i).get(QueryBuilderConstants.path);
			JsonNode subgroupNode = pathsAndGroups.get(i).get(QueryBuilderConstants.group);
			// This is a subgroup, because the node contains a group node
			if (subgroupNode != null) {
				Group subgroup = processPathGroup( subgroupNode, filters, queryGenFlags );
				if( subgroup != null )
					group.addMember(subgroup);
			} else if (pathNode != null) {
				if (operation.equals(QueryBuilderConstants.AND)) {
					// Shared conditions are pruned only in AND groups. allConditions collects them
					// across all paths of this group.
					pathNode = removeRedundantRelationships(allConditions, pathNode, i);
				}

				ResourceGroup resGroup = new ResourceGroup();
				group.addMember(resGroup);

				JsonNode conditions = pathNode.get(QueryBuilderConstants.conditions);
				QueryElementKind relationKind = getQueryElementKind(pathNode, QueryElementKind.Required);

				Set<String> resourceLabels = new HashSet<String>();

				for (int pathNodeNum = 0; pathNodeNum < conditions.size(); pathNodeNum++) {
					JsonNode condition = conditions.get(pathNodeNum).get(QueryBuilderConstants.condition);
					Resource sourceResource = getResourceInGroup( condition, QueryBuilderConstants.domain, QueryBuilderConstants.domainLabel, group, resGroup );
			
					Resource targetResource = null;
					if (condition.get(QueryBuilderConstants.id)!=null){				
						// relationKind is declared outside the condition loop. A kind set by one
						// condition carries over to later conditions of the same path unless
						// another condition overrides it. A NotExists on the path itself can never
						// be overridden.
						if (relationKind!=QueryElementKind.NotExists){
							QueryElementKind conditionQueryElementKind = getQueryElementKind(condition, null);
							if (conditionQueryElementKind!=null){
								relationKind = conditionQueryElementKind;
							}
						}
						
						JsonNode linkValidityNode = condition.get("linkValidity");
						Resource linkValidityResource = null;
						UnionStatement linkValidityUnionStatement = null;
						if (linkValidityNode!=null){
							// The link validity resource belongs to the same group. Its union is
							// registered now and filled per property by
							// processLinkValidityResource.
							linkValidityResource = getResourceInGroup( linkValidityNode, QueryBuilderConstants.target, QueryBuilderConstants.targetLabel, group, resGroup );
							linkValidityResource.setIsLinkValidity(true);
							linkValidityResource.setResourceKind(getQueryElementKind(linkValidityNode, QueryElementKind.Required));
							linkValidityUnionStatement = new UnionStatement();
							linkValidityResource.addGraphStatement(linkValidityUnionStatement, GraphInsertPosition.Compute, null);
						}
			
						String targetDomainId = condition.get(QueryBuilderConstants.target).textValue();

						boolean targetUndefined = targetDomainId.equals(QueryBuilderConstants.undefined);
						IMetaType targetType = null;
						if(!targetUndefined){
							targetType = getMetaType(targetDomainId, metamodelManager);
						}
						
						String idString = condition.get(QueryBuilderConstants.id).textValue();
						// A comma-separated id gives several properties. They all feed one
						// UnionStatement, so any of them can match. The inUnion flag passed below
						// is true only for more than one id.
						String[] sourcePropertyIds = idString != null ? idString.split(",") : new String[0];
						if(targetUndefined){
							// An undefined target gets a placeholder resource. It is not chained
							// into the path with addNextResourceInPath, so it stays out of the
							// path sequence.
							targetResource = new Resource("x","unknown", null);
							resGroup.addResource(targetResource);
						}else{
							targetResource =  getResourceInGroup( condition, QueryBuilderConstants.target, QueryBuilderConstants.targetLabel, group, resGroup );
							sourceResource.addNextResourceInPath(targetResource);
						}
			
			
						CompoundStatement relationStatements = new UnionStatement();
						for (String sourcePropertyId : sourcePropertyIds) {
							getRelationshipStatements(sourcePropertyId, relationKind, sourceResource, targetResource, targetType, relationStatements, sourcePropertyIds.length > 1, 
									linkValidityResource, linkValidityUnionStatement);
						}
			
						if (!relationStatements.isEmpty()) {
							if (relationKind == QueryElementKind.Required) {
								// Flag bit 1 selects joining from the target resource
								if( (queryGenFlags & 1) == 1 ) {
									targetResource.addGraphStatement(relationStatements, GraphInsertPosition.Start, null);
								} else {
									sourceResource.addGraphStatement(relationStatements, GraphInsertPosition.AfterStart, null);
								}
							} else if (relationKind == QueryElementKind.Optional) {
								// An optional link lives in the target's graph and marks the
								// target Optional. That is why getRelationshipStatements builds
								// the inner statements as Required.
								targetResource.addGraphStatement(relationStatements, GraphInsertPosition.Start, null);
								targetResource.setResourceKind(QueryElementKind.Optional);
							} else if (relationKind == QueryElementKind.NotExists) {
								targetResource.setResourceKind(QueryElementKind.NotExists);
								CompoundStatement compound = new CompoundStatement(QueryElementKind.NotExists);
								compound.add(relationStatements);
								// The target's rdf type triple goes inside the NotExists block.
								// This negates only links to targets of that type, not every link
								// through the property.
								compound.add(targetResource.getRdfTypeTriple());
								sourceResource.addGraphStatement(compound, GraphInsertPosition.Compute, null);
							}
						}
			
					}

					// Collect resource labels only per AND Group
					if (operation.equals(QueryBuilderConstants.AND)) {
						if (sourceResource!=null)
							resourceLabels.add(sourceResource.getDomainLabel());
						if (targetResource!=null)
							resourceLabels.add(targetResource.getDomainLabel());
					}
				}
				// In an AND group, every path after the first must share at least one domain label
				// with the paths before it. Otherwise it is rejected as disconnected. The argument
				// is 1-based: the third path (i = 2) reports "3". A path that gave no labels skips
				// the check. Subgroups are checked on their own.
				if (operation.equals(QueryBuilderConstants.AND) && resourceLabels.size() > 0) {
					if (!allResourceLabels.isEmpty()){
						boolean found = false;
						for (String label : resourceLabels) {
							if (allResourceLabels.contains(label)){
								found=true;
								break;
							}
						}
						if (!found){
							throw new ModelHandleException("SaveQueryBuilder_DisconnectedPath", new String[]{String.valueOf(i+1)});
						}
						
					}
					allResourceLabels.addAll(resourceLabels);
				}
			}
		}
		return group;
	}

	/*
	 * Returns query element kind:  required/optional/notExists
	 * @param jsonNode from query builder
	 * @param defaultQueryElementKind returned when no kind is set in the node
	 * @return query element kind
	 */
	private QueryElementKind getQueryElementKind(JsonNode jsonNode, QueryElementKind defaultQueryElementKind) {
		if (jsonNode.get(QueryBuilderConstants.required) != null)
			return QueryElementKind.Required;
		if (jsonNode.get(QueryBuilderConstants.optional) != null)
			return QueryElementKind.Optional;
		if (jsonNode.get(QueryBuilderConstants.notExists) != null)
			return QueryElementKind.NotExists;
		return defaultQueryElementKind;
	}


	// Builds the statements linking source and target resource through the given property and adds them to relationStatements
	private void getRelationshipStatements(String sourcePropertyId, QueryElementKind relationKind,
			Resource sourceResource, Resource targetResource, IMetaType targetType, CompoundStatement relationStatements, boolean inUnion, Resource linkValidityResource, UnionStatement linkValidityUnionStatement) {
		QueryStatement relationship = null;

		IMetaProperty sourceProperty = sourceResource.getMetaType().getPropertyForShortId(sourcePropertyId, null);

		// Single-element arrays act as out parameters. convertShortId returns the converted id and
		// can also hand back a predicate statement in slot 0.
		QueryStatement[] sourcePredicateStatement = new QueryStatement[1];

		sourcePropertyId = convertShortId(sourcePropertyId, sourceProperty, sourcePredicateStatement);
		String indirectPropertyId = getIndirectPropertyId(sourceResource.getMetaType(), sourceProperty);

		// A property missing from the source type's metamodel has no reversible property and takes
		// the one-direction branch.
		IMetaProperty reversibleProperty =  sourceProperty != null ? sourceProperty.getReversibleProperty(targetType) : null;
		String reversiblePropertyId = null;
		QueryStatement[] reversiblePredicateStatement = new QueryStatement[1];
		if (reversibleProperty != null) {
			// A property that is its own reverse reuses the already converted source id. No second
			// predicate statement is produced.
			if(reversibleProperty.getURI().equals(sourceProperty.getURI())){
				reversiblePropertyId = sourcePropertyId;
				reversiblePredicateStatement[0] = null;
			}else{
				reversiblePropertyId = reversibleProperty.getShortID();
				reversiblePropertyId = convertShortId(reversiblePropertyId, reversibleProperty, reversiblePredicateStatement);
			}
		}

		// This default matters when there is no reversible id. The Optional block at the end then
		// adds only the source predicate statement, matching the non-reversible triple built
		// below.
		ReversibleLinkType linkType = ReversibleLinkType.REV_INCOMING;

		if (reversiblePropertyId == null) {
			if (indirectPropertyId != null) {
				// An indirect property is reached in two hops through a nested object variable:
				// source to nested by indirectPropertyId, then nested to target by the property.
				CompoundStatement compound = new CompoundStatement(relationKind);
				String nestedObjectVar = sourceResource.computePropertyVariable( indirectPropertyId );
				compound.add(new RdfTriple(sourceResource.getConceptUriVariable(), indirectPropertyId, nestedObjectVar));
				compound.add(new RdfTriple(nestedObjectVar, sourcePropertyId, targetResource.getConceptUriVariable()));
				relationship = compound;
			} else if( sourceProperty instanceof ILqeMetaProperty && ((ILqeMetaProperty)sourceProperty).valuesResideInContainer() ) {
				CompoundStatement compound = new CompoundStatement(relationKind);
				// Create predicate for this path
				String propertyVar = sourceResource.computePropertyVariable( sourceProperty.getShortID() );
				// For properties whose values reside in a container, the path goes source to
				// container to target. If propertyVar is V, the triples use V_container as the
				// object and V_ignore as the second predicate.
				String containerVar = propertyVar + "_container";
				String ignorePredicate = propertyVar + "_ignore";
				compound.add( new RdfTriple(sourceResource.getConceptUriVariable(), sourcePropertyId, containerVar) );
				compound.add( new RdfTriple(containerVar, ignorePredicate, targetResource.getConceptUriVariable()) );
				relationship = compound;
			} else {
				relationship = new RdfTriple(sourceResource.getConceptUriVariable(), sourcePropertyId, targetResource.getConceptUriVariable(), relationKind);
			}
			
			if (linkValidityResource!=null){
				processLinkValidityResource(sourceResource, sourcePropertyId, targetResource, linkValidityResource, linkValidityUnionStatement);
			}
			if (relationKind == QueryElementKind.Required) {
					CompoundStatement compound = new CompoundStatement(relationKind);
					compound.add(sourcePredicateStatement[0]);			
					compound.add(relationship);
					relationStatements.add(compound);
			} else if (relationKind == QueryElementKind.NotExists) {
				// The caller wraps this in a NotExists compound, so the inner relationship is
				// Required.
				relationship.setStatementKind(QueryElementKind.Required);
				if (sourcePredicateStatement[0] == null) {  
					relationStatements.add(relationship);
				} else {
					CompoundStatement compound = new CompoundStatement(QueryElementKind.Required);
					compound.add(sourcePredicateStatement[0]);			
					compound.add(relationship);
					relationStatements.add(compound);
				}
			}
		} else {
			
			linkType = getReversibleLinkType(sourcePropertyId, reversiblePropertyId);

			switch (linkType) {
			case BIDIRECTIONAL:
				// The union matches the link stored in either direction. Both inner triples are
				// Required so that either branch alone satisfies the union.
				UnionStatement union2 = new UnionStatement(QueryElementKind.Required);
				union2.add( new RdfTriple(sourceResource.getConceptUriVariable(), sourcePropertyId, targetResource.getConceptUriVariable(), QueryElementKind.Required));
				union2.add( new RdfTriple(targetResource.getConceptUriVariable(), reversiblePropertyId, sourceResource.getConceptUriVariable(), QueryElementKind.Required));
				relationship = union2;
				if (relationKind == QueryElementKind.Required) {					
						CompoundStatement compound = new CompoundStatement(relationKind);
						compound.add(sourcePredicateStatement[0]);			
						compound.add(reversiblePredicateStatement[0]);	
						compound.add(relationship);
						relationStatements.add(compound);
				}
				if (linkValidityResource!=null){
					// Link validity is checked for both directions because either triple may be
					// the one that matched.
					processLinkValidityResource(sourceResource, sourcePropertyId, targetResource, linkValidityResource, linkValidityUnionStatement);
					processLinkValidityResource(targetResource, reversiblePropertyId, sourceResource, linkValidityResource, linkValidityUnionStatement);
				}
				break;
			case SRC_INCOMING:
				// The source id is marked inverse, so the link is read from target to source using
				// the reversible id.
				relationship = new RdfTriple(targetResource.getConceptUriVariable(), reversiblePropertyId, sourceResource.getConceptUriVariable(), relationKind);
				if (relationKind == QueryElementKind.Required) {					
						CompoundStatement compound = new CompoundStatement(relationKind);
						compound.add(reversiblePredicateStatement[0]);			
						compound.add(relationship);
						relationStatements.add(compound);
				}
				if (linkValidityResource!=null){
					processLinkValidityResource(targetResource, reversiblePropertyId, sourceResource, linkValidityResource, linkValidityUnionStatement);
				}
				break;
			case SRC_OUTGOING:
				// The link keeps the source-to-target direction but is expressed with the
				// reversible id.
				relationship = new RdfTriple(sourceResource.getConceptUriVariable(), reversiblePropertyId, targetResource.getConceptUriVariable(), relationKind);
				if (relationKind == QueryElementKind.Required) {
						CompoundStatement compound = new CompoundStatement(relationKind);
						compound.add(reversiblePredicateStatement[0]);			
						compound.add(relationship);
						relationStatements.add(compound);
				}
				if (linkValidityResource!=null){
					processLinkValidityResource(sourceResource, reversiblePropertyId, targetResource, linkValidityResource, linkValidityUnionStatement);
				}
				break;
			case REV_INCOMING:
				relationship = new RdfTriple(sourceResource.getConceptUriVariable(), sourcePropertyId, targetResource.getConceptUriVariable(), relationKind);
				if (relationKind == QueryElementKind.Required) {
						CompoundStatement compound = new CompoundStatement(relationKind);
						compound.add(sourcePredicateStatement[0]);			
						compound.add(relationship);
						relationStatements.add(compound);
				}
				if (linkValidityResource!=null){
					processLinkValidityResource(sourceResource, sourcePropertyId, targetResource, linkValidityResource, linkValidityUnionStatement);
				}
				break;
			case REV_OUTGOING:
				// The reversible id is marked as outgoing, so the source id is applied from target
				// to source.
				relationship = new RdfTriple(targetResource.getConceptUriVariable(), sourcePropertyId, sourceResource.getConceptUriVariable(), relationKind);
				if (relationKind == QueryElementKind.Required) {
						CompoundStatement compound = new CompoundStatement(relationKind);
						compound.add(sourcePredicateStatement[0]);			
						compound.add(relationship);
						relationStatements.add(compound);
				}
				if (linkValidityResource!=null){
					processLinkValidityResource(targetResource, sourcePropertyId, sourceResource, linkValidityResource, linkValidityUnionStatement);
				}
				break;
			}
			if (relationKind == QueryElementKind.NotExists) {
				// The negation is applied by the caller's NotExists compound, so the statement
				// inside must itself be Required.
				relationship.setStatementKind(QueryElementKind.Required);
				CompoundStatement compound = new CompoundStatement(QueryElementKind.Required);
				switch(linkType) {
				case BIDIRECTIONAL:
					compound.add(sourcePredicateStatement[0]);			
					compound.add(reversiblePredicateStatement[0]);			
					break;
				case SRC_INCOMING:
				case SRC_OUTGOING:
					compound.add(reversiblePredicateStatement[0]);			
					break;
				case REV_INCOMING:
				case REV_OUTGOING:
					compound.add(sourcePredicateStatement[0]);			
				}
				compound.add(relationship);
				relationStatements.add(compound);
			}
		}
		if (relationKind == QueryElementKind.Optional) {
			// The inner statement is forced to Required because the caller carries the Optional
			// semantics by placing it in the target's optional graph. Only the predicate
			// statements for the ids actually used by linkType are added.
			relationship.setStatementKind(QueryElementKind.Required);
			CompoundStatement compound = new CompoundStatement(QueryElementKind.Required);
			switch(linkType) {
			case BIDIRECTIONAL:
				compound.add(sourcePredicateStatement[0]);			
				compound.add(reversiblePredicateStatement[0]);			
				break;
			case SRC_INCOMING:
			case SRC_OUTGOING:
				compound.add(reversiblePredicateStatement[0]);			
				break;
			case REV_INCOMING:
			case REV_OUTGOING:
				compound.add(sourcePredicateStatement[0]);			
			}
			compound.add(relationship);
			relationStatements.add(compound);
		}
	}

}
