package com.ibm.team.integration.reporting.model.querybuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.EnumerationValue;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.model.filters.LimitScopeFilterItem;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryBuilderParser_SQL extends QueryBuilderParser {

	private int tableIndex;
	private Map<String, List<TableQueryInfo>> tableNames;
	private int lookupTableIndex;
	private List<LookupTableQueryInfo> lookupTableNames;

	private static class FilterTableInfo {

		public IMetaProperty metaProperty;

		FilterTableInfo(String shortTableName, IMetaProperty metaProperty) {
			this.metaProperty = metaProperty;
		}
	}

	private String validateColumnAlias(String originalANAME) {
		String aName = originalANAME;
		if ("oracle".equalsIgnoreCase(getDataSource().getDatabaseVendorName())) {
			int length = aName.length();
			if (length >= 30) {
				int numCharsToRemove = length - 29;
				aName = aName.substring(0, 2) + "_" + aName.substring(2 + numCharsToRemove);
			}
		}
		return aName;
	}

	/**
	 * Returns ID of the first DB_ID property for the requested new type and adds its table info to my native query list.
	 * @return the interesting DB_ID property or null
	 */
	private String getGeneratedIDPropertyForMetaType(String tableLabel, IMetaType metaType) {
		IMetaProperty[] dbIDs = metaType.getDbIDProperties();
		if (dbIDs == null || dbIDs.length == 0) {
			return null;
		}
		String dbIDTableName = QueryBuilderConstants.fixOdsTableName(metaType.getName());
		TableQueryInfo dbIDtableInfo = getTableQueryInfo(tableLabel, dbIDTableName, null, true);
		String idPropertyName = dbIDs[0].getName();
		idPropertyName = dbIDtableInfo.shortTableName + QueryBuilderConstants.dot +
					  idPropertyName.substring(idPropertyName.lastIndexOf(QueryBuilderConstants.dot) + 1, idPropertyName.length());
		return idPropertyName;
	}

	/**
	 * Handle a filter to project from the project filter node and append
	 * 
	 * @param projectsNode
	 *            Node in the JSON passed by the wysiwyg query editor to
	 *            indicate the project constraints for a table.
	 * @param tableName
	 *            The mangled name of the table used in the table Map
	 * @param shortTableName
	 *            The short name of the table from this query
	 * @param projectsFilterStr
	 *            StringBuilder used to collect the resulting filter string
	 * @param filters
	 *            Params from the caller, used to get dynamic params
	 * @throws ModelHandleException 
	 */
	private void processProjectsFilter(JsonNode projectsNode, String tableName, String shortTableName,
			StringBuilder projectsFilterStr, ReportFilterItems filters) throws ModelHandleException {
		int numOfProjects = projectsNode.size();
		boolean isConstructing = filters.isBuilding();
		LimitScopeFilterItem dynamicProjectFilter = filters.getGlobalDynamicProjectFilter();
		if (isConstructing == false) {
			ArrayList<String> projectIds = filters.getRuntimeValues("ProjectIds");
			if (projectIds != null && projectIds.size() > 0) {
				ArrayNode _projectsNode = (ArrayNode) projectsNode;
				_projectsNode.removeAll();
				for (String projectId : projectIds) {
					_projectsNode.add(projectId);
				}
				numOfProjects = projectIds.size();
			}
		}

		List<TableQueryInfo> tableLabels = tableNames.get(tableName);
		// Check whether the table has a project ID column, under either of its two possible property names.
		boolean hasProjectColumn = false;
		if (tableLabels != null && tableLabels.size() > 0) {
			IMetaType metaType = getMetaType(tableLabels.get(0).metamodelId + ":" + tableName, metamodelManager);
			if (metaType != null) {
				if (isConstructing && dynamicProjectFilter != null) {
					dynamicProjectFilter.addResourceType(metaType);
				}
				String propertyName = tableName.replace(QueryBuilderConstants.dot,
						QueryBuilderConstants.underscore)
						+ QueryBuilderConstants.underscore + QueryBuilderConstants.projectIdColumn + "__ref";
				hasProjectColumn = metaType.getProperty(
				              tableLabels.get(0).metamodelId + "/" + propertyName, null, true)  != null;
				if (!hasProjectColumn) {
					//Check also the local name
					propertyName = tableName + QueryBuilderConstants.dot + QueryBuilderConstants.projectIdColumn;
					hasProjectColumn = metaType.getProperty(
					              tableLabels.get(0).metamodelId + "/" + propertyName, null, true)  != null;
				}
			}
		}
		
		if (hasProjectColumn) {
			for (int i = 0; i < tableLabels.size(); i++) {
				TableQueryInfo tableQueryInfo = tableLabels.get(i);
				if (tableQueryInfo.shortTableName.equals(shortTableName)) {
				String projectField = tableQueryInfo.shortTableName + QueryBuilderConstants.dot +
						QueryBuilderConstants.projectIdColumn;
				if (dynamicProjectFilter != null) {
					dynamicProjectFilter.addProjectField(projectField);
				}
				if (numOfProjects != 0) {
					if (numOfProjects != 1) {
						projectsFilterStr.append(projectField)
								.append(" IN (");
						for (int j = 0; j < numOfProjects; j++) {
							String projectId = projectsNode.get(j).textValue();
							projectsFilterStr.append(projectId);
							if (j < numOfProjects - 1) {
								projectsFilterStr.append(", ");
							} // combine values with ", "
							if (dynamicProjectFilter != null) {
								dynamicProjectFilter.addValue(projectId);
							}
						}
						projectsFilterStr.append(")");
					} else {
						String projectId = projectsNode.get(0).textValue();
						projectsFilterStr.append(projectField).append(" = ")
								.append(projectId);
						if (dynamicProjectFilter != null) {
							dynamicProjectFilter.addValue(projectId);
						}
					}
					projectsFilterStr.append(" AND\n  ");
				}
			}
			}
		}

		if (projectsFilterStr.length() > 5) {
			projectsFilterStr.delete(projectsFilterStr.length() - 6,
					projectsFilterStr.length()); // remove the "and" part
		}
	}

	/**
	 * 
	 * @param tableName
	 *            the name of the table
	 * @param shortTableName
	 *            the short name of the table in this query
	 * @param filterStr
	 *            collects the filters that need no extra join
	 * @param group
	 *            the node in the filter section which represents a group of AND
	 *            and OR
	 * @param extraJoins
	 *            collects the joins generated for the filters
	 * @param rootTableInfo
	 *            the root table of the joins
	 * @param moreJoinConditions
	 *            additional join conditions
	 * @throws ModelHandleException 
	 */
	private void processJoinFilter(String tableName, String shortTableName,
			StringBuilder filterStr, JsonNode group, List<String> extraJoins, TableQueryInfo rootTableInfo,
			List<String> moreJoinConditions) throws ModelHandleException {
		String operation = group.get(QueryBuilderConstants.operation).textValue();

		// Only AND groups are handled.
		if (!QueryBuilderConstants.AND.equals(operation)) {
			return;
		}

		JsonNode filtersAndGroups = group.get(QueryBuilderConstants.filtersAndGroups);
		if (filtersAndGroups != null) {
			int numberOfFiltersGroups = filtersAndGroups.size();
			if (numberOfFiltersGroups == 0) {
				return;
			}
			List<TableQueryInfo> infos = tableNames.get(tableName);
			if (infos == null) {
				return;
			}
			String tableLabel = null;
			for (TableQueryInfo info :infos) {
				String s = info.getShortTableName();
				if (s != null && s.equals(shortTableName)) {
					tableLabel = info.getTableLabel();
				}
			}
			if (tableLabel == null) {
				return;
			}
			for (int i = 0; i < numberOfFiltersGroups; i++) {
				JsonNode filterNode = filtersAndGroups.get(i).get(
						QueryBuilderConstants.filter);

				if (filterNode != null) {
					String filterDomainLabel = getFilterDomainLabel(filterNode);
					if (filterDomainLabel != null && 
						filterDomainLabel.equals(tableLabel) &&
						!rootTableInfo.getTableLabel().equals(tableLabel)) {
						List<String> newJoinFromFilter = new ArrayList<String>();
						StringBuilder newFilter = new StringBuilder();
						FilterTableInfo filterTableInfo = processIndividualFilterNode(
								filterNode, newJoinFromFilter, newFilter,
								operation, false, false, false, true, true,
								moreJoinConditions);
						if (filterTableInfo != null) {
							String filterStr1 = newFilter.toString();
							filterStr1 = filterStr1.replace("\n", " ");
							if (filterStr1.endsWith(" ")) {
								filterStr1 = filterStr1.substring(0,
										filterStr1.length() - 1);
							}
							if (!newJoinFromFilter.isEmpty()) {
								int size = newJoinFromFilter.size();
								int index = 0;
								for (String join : newJoinFromFilter) {
									if (index == size - 1) {
										if (join.endsWith("\n")) {
											join = join.substring(0,
													join.length() - 1);
										}
										extraJoins.add(join + ' ' + operation
												+ ' ' + filterStr1 + "\n");
									} else {
										extraJoins.add(join);
									}
									index++;
								}
							} else {
								if (filterStr.length() == 0) {
									filterStr.append(filterStr1);
								} else {
									filterStr.append(' ' + operation + ' ' + filterStr1);
								}
							}
						}
					}
				}
			}
		}
	}

	private void generateCustomJoin(String resTableName,
			String shortTableNameForResource, IMetaProperty metaProperty,
			String tableName, String shortTableName,
			String rootShortTableName,
			String joinType, int joinIndex, StringBuilder joinCondition, boolean checkMultiVal) {

		joinCondition.append(joinType).append(resTableName).append(
				" ").append(shortTableNameForResource).append(
				QueryBuilderConstants.newLine);

		joinCondition.append("ON ");
		String[] joins = metaProperty.getJoins().get(joinIndex);
		if (joins[0].indexOf(resTableName) == 0) {
			if (checkMultiVal && metaProperty.getEnumPropertyKind() == IMetaProperty.EnumPropertyKind.MULTI_VALUES) {
				String dbVendor = getDataSource().getDatabaseVendorName().trim();
				if ("db2z".equalsIgnoreCase(dbVendor)) {
					joinCondition.append("(");
					StringBuilder enumCondition = new StringBuilder();
					List<EnumerationValue> enumValues = metaProperty.getListOfPossibleValues(null, null, false, false,
																							 new BaseRestService());
					for (EnumerationValue enumVal : enumValues) {
						if (enumCondition.length() > 0) {
							enumCondition.append(" OR ").append(QueryBuilderConstants.newLine);
						}
						enumCondition.append(joins[1].replace(tableName, shortTableName));
						enumCondition.append(" LIKE '%|");
						enumCondition.append((String) enumVal.getProperties().get("name"));
						enumCondition.append("|%'");
						enumCondition.append(" AND ");
						enumCondition.append(metaProperty.getColumn().replace(resTableName, shortTableNameForResource));
						enumCondition.append("=");
						enumCondition.append("'" + enumVal.getLabel(null) + "'");
					}
					joinCondition.append(enumCondition.toString());
					joinCondition.append(")");
				} else {
					joinCondition.append(joins[1].replace(tableName, shortTableName));
					if ("derby".equalsIgnoreCase(dbVendor)) {
						joinCondition.append(" LIKE '%|' || ");
					} else {
						joinCondition.append(" LIKE CONCAT(CONCAT('%|',");
					}
					joinCondition.append(joins[0].replace(resTableName, shortTableNameForResource));
					if ("derby".equalsIgnoreCase(dbVendor)) {
						joinCondition.append(" || '|%'");
					} else {
						joinCondition.append("), '|%')");
					}
				}
			} else {
				joinCondition.append(joins[0].replace(resTableName, shortTableNameForResource));
				joinCondition.append("=");
				joinCondition.append(joins[1].replace(tableName, shortTableName));
			}
			if (joins.length > 2) {
				// Additional key condition against a column of the root table.
				joinCondition.append(" AND ");
				joinCondition.append(joins[2].replace(resTableName, shortTableNameForResource));
				joinCondition.append("=");
				joinCondition.append(rootShortTableName + "." + joins[3]);
			}
		} else {
			joinCondition.append(joins[1].replace(resTableName, shortTableNameForResource));
			joinCondition.append("=");
			joinCondition.append(joins[0].replace(tableName, shortTableName));
		}
	}

	private boolean columnBelongsToUsedTable(String tableName, String tableLabel) {
		List<TableQueryInfo> tableLabels = tableNames.get(tableName);
		if (tableLabels == null) {
			return false;
		}

		for (TableQueryInfo label : tableLabels) {
			if (label.getTableLabel().equals(tableLabel)) {
				return true;
			}
		}
		return false;
	}

	private TableQueryInfo getTableQueryInfo(String tableLabel, String origTableName, String metamodelId, boolean returnExisting) {
		return getTableQueryInfo(tableLabel, origTableName, metamodelId, false, returnExisting);
	}
	private TableQueryInfo getTableQueryInfo(String tableLabel, String origTableName, String metamodelId, boolean createNew,
			boolean returnExisting) {
		List<TableQueryInfo> labels = tableNames.get(origTableName);
		if (labels == null) {
			labels = new ArrayList<TableQueryInfo>();
			tableNames.put(origTableName, labels);
		}
		boolean exists = false;
		String thisTableLabelShortName = null;
		if (!createNew) {
			for (TableQueryInfo tableLabelShortName :labels) {
				if (tableLabelShortName.getTableLabel().equals(tableLabel)) {
					if (returnExisting) {
						return tableLabelShortName;
					}
					thisTableLabelShortName = tableLabelShortName.getShortTableName();
					exists = true;
					break;
				}
			}
		}

		if (thisTableLabelShortName == null) {
			++tableIndex;
			thisTableLabelShortName = "T" + tableIndex; // T1, T2, and so on
			exists = false;
		}

		if (tableLabel == null) {
			tableLabel = thisTableLabelShortName;
		}
		TableQueryInfo tableLabelShortName = new TableQueryInfo(tableLabel, origTableName,
				thisTableLabelShortName, metamodelId);
		if (!exists) {
			labels.add(tableLabelShortName);
		}

		return tableLabelShortName;
	}


	private LookupTableQueryInfo getLookupTableQueryInfo(String lookupTableName, String joinTable1, String joinTable2,
			String domainTableName, String targetTableName) throws ModelHandleException {
		for(LookupTableQueryInfo lookupTableInfo : lookupTableNames) {
			if (lookupTableInfo.matches(lookupTableName, joinTable1, joinTable2)) {
				throw new ModelHandleException("SaveQueryBuilder_SameRelationshipTwice",
					new String[] { domainTableName, targetTableName });
			}
		}

		++lookupTableIndex;

		LookupTableQueryInfo lookupTableInfo =
		    new LookupTableQueryInfo(lookupTableName, joinTable1, joinTable2, lookupTableIndex);
		lookupTableNames.add(lookupTableInfo);
		return lookupTableInfo;
	}

	/**
	 * Looks the type up in the metamodel named by the part of the domain ID before the colon.
	 */
	@Override
	protected IMetaType getMetaType(String domainId, IMetaModelManager metaModelManager) throws ModelHandleException {
		IMetaType metaType = null;
		int colon = domainId.indexOf(":");
		if(colon>0){
			IMetaModel metaModel = metaModelManager.getMetaModel(getDataSource(), 
					domainId.substring(0, colon) + "/");
			if(metaModel != null) {
				 metaType = metaModel.getTypeByURI(domainId.replace(":", "/"));
			}
		}
		return metaType;
	}
}
