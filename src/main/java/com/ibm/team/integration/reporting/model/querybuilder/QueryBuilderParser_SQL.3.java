package com.ibm.team.integration.reporting.model.querybuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import java.util.ArrayList;
import java.util.List;

public class QueryBuilderParser_SQL extends QueryBuilderParser
{
	private static class TableCoreInfo {

		String tableName;
		String shortTableName;
		TableCoreInfo(String tableName, String shortTableName) {
			super();
			this.shortTableName = shortTableName;
			this.tableName = tableName;
		}
		String getTableName() {
			return tableName;
		}
		String getShortTableName() {
			return shortTableName;		}
		String getCombinedTableName() {
			return new StringBuilder(String.valueOf(this.tableName))
					.append(" ")
					.append(this.shortTableName)
					.toString();
		}
	}


	private enum JoinType {
		SELECT_ALL,
		SELECT_ALL_FULL,
		SWITCH,
		OPTIONAL;
	};
	

	private List<List<TableQueryInfo>> tablePaths;
	private List<String> pathNames;


	/**
	 * Turns one path of conditions into an ordered list of tables, with join ON text and required
	 * filters, and records the path's name. Each condition with an id adds its target table. The
	 * first such condition also adds its domain table first, so later conditions chain from the
	 * previous target.
	 */
	private void processPath(JsonNode node, int pathIdx, int numberOfPathsGroups, List<String> moreJoinConditions, boolean forceUnassignedCheck  ) throws ModelHandleException {
		
		JsonNode path = node;
		JsonNode conditions = path.get(QueryBuilderConstants.conditions);
		JsonNode pathNameNode = path.get(QueryBuilderConstants.name);
		if (pathNameNode != null) {
			this.pathNames.add(pathNameNode.textValue());
		} else {
			// Unnamed paths get a 1-based name, so pathIdx 0 becomes "1".
			this.pathNames.add(String.valueOf(pathIdx+1));
		}
		List<TableQueryInfo> tablePath = new ArrayList<>(); 
		for (int j = 0; j < conditions.size(); j++) {
			JsonNode condition = conditions.get(j).get(QueryBuilderConstants.condition);
			String domain = condition.get(QueryBuilderConstants.domain).textValue();
			if (condition.get(QueryBuilderConstants.id) != null) {
				String idString = condition.get(QueryBuilderConstants.id).textValue();
				// A null id gives an empty array, so neither branch runs and the null check
				// further down skips the condition.
				String[] propertyIds = (idString != null) ? idString.split(",") : new String[0];
				String domainTableName = null;
				String targetTableName = null;
				String targetTypeURI = null;
				List<String[]> listOfJoins = null;
				boolean multiTypeJoin = false;
				
				if (propertyIds.length == 1) {
					IMetaProperty metaProperty = getMetaProperty(domain, propertyIds[0]);
					if (metaProperty == null) {
						throw new ModelHandleException("SaveQueryBuilder_MissingProperty", new String[] {idString});
					}
					domainTableName = metaProperty.getOwner().getURI();
					listOfJoins = metaProperty.getJoins();
					targetTableName = metaProperty.getTypeURI();
					targetTypeURI = metaProperty.getType().getURI();					
				} else 
				if (propertyIds.length > 1) {
					// The first property supplies the owner and target tables. The join list
					// merges all of the properties, and a null list means they cannot be joined
					// together.
					multiTypeJoin = true; // Property supports multiple relationship Types !!!
					IMetaProperty[] metaProperties = new IMetaProperty[propertyIds.length];
					for (int i = 0; i < propertyIds.length; i++) {
						metaProperties[i] = getMetaProperty(domain, propertyIds[i]);
					}
					if (metaProperties[0] == null) {
						throw new ModelHandleException("SaveQueryBuilder_MissingProperty", new String[] {idString});
					}
					domainTableName = metaProperties[0].getOwner().getURI();
					targetTableName = metaProperties[0].getTypeURI();
					targetTypeURI = metaProperties[0].getType().getURI();
					listOfJoins = getMultiLinkTypeJoins(metaProperties);
					if (listOfJoins == null) {
						throw new ModelHandleException("SaveQueryBuilder_IncompatibleRelationships", new String[] {idString});
					}
				}
				if (domainTableName != null && listOfJoins != null) {
				
					// The owner URI must hold a "/". For example, "mm/Table" gives metamodel "mm"
					// and table "Table".
					String domainMetamodelId = domainTableName.substring(0, domainTableName.indexOf("/"));
					domainTableName = QueryBuilderConstants.fixOdsTableName(domainTableName.substring(domainTableName.indexOf("/")+1));
					TableQueryInfo domainTableQueryInfo = getTableQueryInfo(condition.get(QueryBuilderConstants.domainLabel).textValue(), domainTableName,  domainMetamodelId, false);
					String domainTableShortName = domainTableQueryInfo.getShortTableName();
					if (j == 0) {
						tablePath.add(domainTableQueryInfo);					}
					String targetMetamodelId = targetTypeURI.substring(0, targetTypeURI.indexOf("/"));
					targetTableName = QueryBuilderConstants.fixOdsTableName(targetTableName.substring(targetTableName.indexOf("/")+1));
					String targetTableLabel = condition.get(QueryBuilderConstants.targetLabel).textValue();
					TableQueryInfo targetInfoRec = getTableQueryInfo(targetTableLabel, targetTableName, targetMetamodelId, false);
					String targetTableShortName = targetInfoRec.getShortTableName();
					tablePath.add(targetInfoRec);
					
					boolean isLookupJoin = false;
					boolean isDomainJoin = false;
					String joinedTable = null;
					String joinedTableShortName = null;
					String domainJoinStr = "";
					String targetJoinStr = "";
					for (int k = 0; k < listOfJoins.size(); k++) {
						String[] joins = listOfJoins.get(k);
						// Only the first alternative before " OR " is used to find the table name,
						// which is the text before the last dot. For example, "A.B.col" gives
						// "A.B".
						String joins1 = joins[0].split(" OR ")[0];
						String joinTable1 = joins1.substring(0, joins1.lastIndexOf(QueryBuilderConstants.dot)).trim();
						String joins2= joins[1].split(" OR ")[0];
						String joinTable2 = joins2.substring(0, joins2.lastIndexOf(QueryBuilderConstants.dot)).trim();
						LookupTableQueryInfo lookupTableQueryInfo = null;
						// The first join decides between a direct join and an intermediate lookup
						// table. Later joins reuse joinedTable and joinedTableShortName from it.
						if (k == 0) { // First join determines where tableShortNames are where the next joins may append to
							// The join is direct when it links domain and target in either order,
							// or when either side is an "_alias" table.
							if (((joinTable1.equals(domainTableName) && joinTable2.equals(targetTableName ))
							   ||(joinTable2.equals(domainTableName) && joinTable1.equals(targetTableName ))
							   || (joinTable1.endsWith("_alias") || joinTable2.endsWith("_alias")))) {
								joinedTable = targetTableName;
								joinedTableShortName = targetInfoRec.getShortTableName();							
							} else {
								// The join table is an intermediate table that we need to add to the FROM clause;
								// Create new short name accordingly.
								isLookupJoin = true;
								if (joinTable1.equals(domainTableName) || joinTable1.equals(targetTableName)) {
									joinedTable = joinTable2;
									isDomainJoin = joinTable1.equals(domainTableName);
								} else {
									joinedTable = joinTable1;
									isDomainJoin = joinTable2.equals(domainTableName);
								}
								lookupTableQueryInfo = getLookupTableQueryInfo(joinedTable, domainTableShortName, targetTableShortName, domainTableQueryInfo.getTableLabel(), targetTableLabel);
								joinedTableShortName = lookupTableQueryInfo.getShortTableName();
							}
							targetInfoRec.addJoinTable(new TableCoreInfo(joinedTable, joinedTableShortName));

							String oneJoin = getOneJoin(joins, joinTable1, joinTable2, domainTableName,
									domainTableShortName, joinedTable, joinedTableShortName, targetTableName,
									targetTableShortName, targetInfoRec.metamodelId, moreJoinConditions);
							
							if (!isLookupJoin) {
								targetInfoRec.addJoinOnCondition(oneJoin);
							} else {
								if (isDomainJoin) {
									domainJoinStr += oneJoin;
								} else {
									targetJoinStr += oneJoin;
								}
							}
						} else {
							String oneJoin = getOneJoin(joins, joinTable1, joinTable2, domainTableName,
									domainTableShortName, joinedTable, joinedTableShortName, targetTableName,
									targetTableShortName, targetInfoRec.metamodelId, moreJoinConditions);
							if (!isLookupJoin) {
								// Further conditions for a direct join are passed at position 0
								// with an AND prefix.
								targetInfoRec.addJoinOnCondition(0,"\n    AND " + oneJoin);  
							} else {
								// For a lookup join, each condition is sorted by whether it
								// touches the domain table.
								isDomainJoin = joinTable1.equals(domainTableName) || joinTable2.equals(domainTableName);
								if (isDomainJoin) {
									if (domainJoinStr.length() == 0) {
										domainJoinStr = oneJoin;
									} else {
										if (multiTypeJoin) {
											// With several relationship types, domain-side
											// conditions are joined with OR so that any type
											// matches. Target-side conditions are always joined
											// with AND.
											domainJoinStr += "\n    OR " + oneJoin;
										} else {
											domainJoinStr += "\n    AND " + oneJoin;
										}
									}
								} else {
									if (targetJoinStr.length() == 0) {
										targetJoinStr = oneJoin;
									} else {
										targetJoinStr += "\n    AND " + oneJoin;
									}
								}
							}

						}
					}
					// The order is needed: first the ON text linking the lookup table to the
					// domain, then the target table, then its ON text against the lookup table.
					if (isLookupJoin) {
							targetInfoRec.addJoinOnCondition(domainJoinStr);
							targetInfoRec.addJoinTable(new TableCoreInfo(targetTableName, targetTableShortName));
							targetInfoRec.addJoinOnCondition(targetJoinStr);
					}
					
				}
			
			} else {
				// A condition without an id names its table as "metamodel:table".
				String domainTable = QueryBuilderConstants.fixOdsTableName(domain.substring(domain.indexOf(":") + 1));
				TableQueryInfo tableQueryInfo = this.getTableQueryInfo(condition.get(QueryBuilderConstants.domainLabel).textValue(), domainTable, domain.substring(0, domain.indexOf(":")), false);
				tablePath.add(tableQueryInfo);			
			}
		}
		if (tablePath.size() > 0) {
			// The unassigned filter on the path's first table applies only to the first path,
			// unless forceUnassignedCheck is set.
			if (pathIdx == 0 || forceUnassignedCheck) { // For the first path we need to set the required filters to exclude unassigned items 
				this.addUnassignedFilterToRequiredProperty(tablePath.get(0).metamodelId, tablePath.get(0).tableName, tablePath.get(0).shortTableName, true, false);
			}
			
			// Table j+1 is the table reached through condition j, so each condition sets the join
			// type of the table before it.
			for (int j = 0; j < tablePath.size() -1; j++) { // Identify all joins other than the last one and check if they are NOT EXISTS, LEFT or INNER JOINS
				int conditionIndex = (j == tablePath.size()-1 ) ? tablePath.size()-2 : j;
				JsonNode condition = conditions.get(conditionIndex).get(QueryBuilderConstants.condition);
				
				
				if (condition.get(QueryBuilderConstants.leftJoin) != null) {
					tablePath.get(j).setJoinType(JoinType.SELECT_ALL); // Needs to be SELECT_ALl as the FILTER for unassigned will be placed in the WHERE clause
				} else if (condition.get(QueryBuilderConstants.notExists) != null) {
					tablePath.get(j).setJoinType(JoinType.SELECT_ALL);
					TableQueryInfo tableQueryInfo = tablePath.get(j+1);
					
					this.addUnassignedFilterToRequiredProperty(tableQueryInfo.metamodelId, tableQueryInfo.getTableName(), tableQueryInfo.getShortTableName(), false, false);
					List<TableCoreInfo> joins = tableQueryInfo.getJoinTables();
					if (joins != null) {
						for (TableCoreInfo join : joins) {
							String shortTableName = join.getShortTableName();
							// Join tables that share the target's short name are skipped, since
							// the target already got its filter just above.
							if (shortTableName != null && !shortTableName.equals(tableQueryInfo.getShortTableName())) {
								this.addUnassignedFilterToRequiredProperty(tableQueryInfo.metamodelId, join.getTableName(), shortTableName, false, true);
							}
						}						
					}
				} else if (condition.get(QueryBuilderConstants.innerJoin) != null) { // For inner joins we need to require linkage so that filters don't mix up results
					TableQueryInfo tableQueryInfo = tablePath.get(j+1);
					this.addUnassignedFilterToRequiredProperty(tableQueryInfo.metamodelId, tableQueryInfo.tableName, tableQueryInfo.shortTableName, true, false);
				}
				
				
			}
			this.tablePaths.add(tablePath);
		}
	}

	/**
	 * The shortTableName argument is not stored.
	 */
	private static class FilterTableInfo {
		 
		 public IMetaProperty metaProperty;
 
		FilterTableInfo(String shortTableName, IMetaProperty metaProperty) {

			this.metaProperty = metaProperty;
		}

	}
	

	
	/**
	 * Appends the SQL text of one filter group, with nested groups handled by recursion, to
	 * filterStr. Nothing is appended when no filter or subgroup produced output.
	 */
	private void processFilterGroup(ObjectNode group, int space, StringBuilder filterStr, boolean topGroup, List<String> extraJoins, boolean filterInnerJoin, TableQueryInfo  rootTableInfo, List<String> moreJoinConditions) throws ModelHandleException
	{
		String operation = group.get(QueryBuilderConstants.operation).textValue();
		JsonNode filtersAndGroups = group.get(QueryBuilderConstants.filtersAndGroups);
		StringBuilder tempStr = new StringBuilder();
		if (filtersAndGroups != null)
		{
			int numberOfFiltersGroups = filtersAndGroups.size();
			// An empty list writes nothing, not even parentheses.
			if (numberOfFiltersGroups == 0) {
				return;
			}
			
			tempStr.append(QueryBuilderConstants.openBrace);
			if (!topGroup) {
				tempStr.append('\n');
			}
			
			boolean firstProcessed = false;
			boolean isNotOperation = false;
			// NOT operations wrap the contents in " NOT (", which is closed before the outer
			// brace.
			if (QueryBuilderConstants.AND_NOT.equals(operation) || QueryBuilderConstants.OR_NOT.equals(operation))
			{
				tempStr.append(" NOT (");
				isNotOperation = true;
			}
			
			for (int i = 0; i < numberOfFiltersGroups; i++)
			{

				// first find if filter or group exists
				JsonNode node = filtersAndGroups.get(i).get(QueryBuilderConstants.filter);
				if (node != null) {					
					String label = getFilterDomainLabel(node);
					IMetaProperty metaProperty;
					if (label != null)
					{
						// A filter is left out only when it is in the top AND group, its label is
						// not the root table's, and it resolves to a non-custom property.
						if (!topGroup || !QueryBuilderConstants.AND.equals(operation) || rootTableInfo.getTableLabel().equals(label) || (metaProperty = getMetaProperty(node)) == null || metaProperty.isCustomProperty() ) {

							FilterTableInfo info = processIndividualFilterNode(node, 
									   extraJoins,
									   tempStr,
									   operation, 
									   firstProcessed,
									   false,
									   false,
									   filterInnerJoin,
									   false,
									   moreJoinConditions);
							
							if (info != null)
							{
								firstProcessed = true;
							}
						}
					}
				} else {
					node = filtersAndGroups.get(i).get(QueryBuilderConstants.group);
					if (node != null) // handle a group object down the tree
					{
						if (!isEmptyGroup(node)) {
							StringBuilder filterStrTemp = new StringBuilder();
							processFilterGroup((ObjectNode) node, space, filterStrTemp, false, extraJoins, filterInnerJoin, rootTableInfo, moreJoinConditions);
							// A nested result of two characters or fewer counts as empty.
							if (filterStrTemp.length() > 2) {								
								// The operator is added only when something already precedes it
								// and the text does not end just after an opening parenthesis.
								if (tempStr.toString().trim().length() > 1 && tempStr.charAt(tempStr.length()-2) != '(') { 
									tempStr.append(" ").append(getSqlOperation(operation)).append(QueryBuilderConstants.newLine);
								}
								tempStr.append(filterStrTemp);
								firstProcessed = true;
							}
						}
					}
				}
			}
			if (isNotOperation)
			{
				tempStr.append(QueryBuilderConstants.closedBrace);
			}
			tempStr.append(QueryBuilderConstants.newLine);
			tempStr.append(QueryBuilderConstants.closedBrace);
			// If nothing was written, the whole group, including its parentheses, is dropped.
			if (firstProcessed) {				
				filterStr.append(tempStr);
			}
		}
	}

	
	
	
}
