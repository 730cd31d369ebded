/*
 * Collects the parts of a generated query for one report: select columns, optional group-by and
 * sort columns, calculated columns, namespace prefixes resolved to metamodel URIs, and one
 * external URI expression per linked property. initialize registers a fixed set of prefixes, but
 * it only builds the expression body when no main query is already stored in the shared global
 * data. addSelectColumn feeds both the select list and, for unmodified columns, the sort list;
 * getSortColumns orders that list in place by sort order. The comment helpers and injectComment
 * turn these collections into a text header for the query.
 */
package com.ibm.team.integration.reporting.model.qb;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class QB_MainQuery extends QB_Expression {

	private List<QB_Column> selectColumns=new ArrayList<QB_Column>();
	private List<QB_Column> groupByColumns=null;
	private List<QB_Column> sortColumns=null;
	/**
	 * Most recently added sort column; later consecutive select columns with the same label are
	 * attached to it as combined columns instead of being sorted on their own.
	 */
	private QB_Column lastSortColumn=null;
	/**
	 * Stays null until the first non-null calculated column is added.
	 */
	List<QB_CalcColumn> calculatedColumns=null;
	
	private Map	<String, QB_ExternalUri>	externalUriExpressions = new HashMap<String, QB_ExternalUri>();   // Key = value var for link; Value = QB object

	private Map<String,String> prefixes;
	private String reportName;

	public QB_MainQuery(QB_GlobalData globalData) {
		super(globalData);
	}

	public boolean initialize(String reportName) {

		// If a main query is already registered, the name and prefixes are still reset, but the
		// base initialization is skipped and false is returned.
		QB_MainQuery mainQuery=getGlobalData(QB_MainQuery.class);
		boolean generateBody=(mainQuery==null);
		
		// A null or empty name gives <new report>; a name such as Defects is wrapped in double
		// quotes for the injected header.
		this.reportName = ((reportName==null) || (reportName.isEmpty())) ? "<new report>" : '"' + reportName + '"';
		// Must exist before the addPrefix calls because addPrefix reads its keys; calling
		// initialize again discards any prefixes added afterwards.
		prefixes=new HashMap<String,String>();
		addPrefix("dcterms");
		addPrefix("foaf");
		addPrefix("merge");
		addPrefix("oslc");
		addPrefix("oslc_config");
		addPrefix("owl");
		addPrefix("process");
		addPrefix("rdf");
		addPrefix("rdfs");
		addPrefix("skos");
		addPrefix("xsd");
		boolean returnStatus=false;
		if (generateBody) {
			if (super.initialize(true)) {
				returnStatus=true;
			}
		}
		return returnStatus;
	}

	public void addSelectColumn(QB_Column column) {
		QB_Column prevColumn=null;
		if (selectColumns.size()>0) {
			// Captured before the add so the label check compares against the column just before
			// this one.
			prevColumn=selectColumns.get(selectColumns.size()-1);
		}
		selectColumns.add(column);
		// If there was a modifier associated with the select column side it will not be included in the sort.
		if (column.getModifier()==null) {
			// Example: A has sort type ASC and is stored as lastSortColumn; B follows with the
			// same label, so B is combined into A rather than sorted separately, even if B has its
			// own sort type. A column with a different label and no sort type is left out of
			// sorting.
			boolean sameLabelAsPreviousColumn=(prevColumn!=null) && (column.getLabel()!=null) && column.getLabel().equals(prevColumn.getLabel());
			if ((column.getSortType()==null) || (sameLabelAsPreviousColumn)) {
				// Combining also needs lastSortColumn to carry that label, so a run of same-label
				// columns whose first member had no sort type is not combined.
				if ( (sameLabelAsPreviousColumn) && (lastSortColumn!=null) && column.getLabel().equals(lastSortColumn.getLabel()) ) {
					lastSortColumn.addCombinedColumn(column);
				}
			}
			else {
				// Only save the column if it has a sort order
				if (sortColumns==null) {
					// Created lazily, so getSortColumns returns null when no column had a sort
					// type.
					sortColumns=new ArrayList<QB_Column>();
				}
				sortColumns.add(column);
				lastSortColumn=column;				
			}
		}
	}

	public void addGroupByColumn(QB_Column column) {
		if (groupByColumns==null) {
			groupByColumns=new ArrayList<QB_Column>();
		}
		groupByColumns.add(column);
	}

	public List<QB_Column> getGroupByColumns() {
		// Null until addGroupByColumn is first called.
		return groupByColumns;
	}

	public void addCalculatedColumn(QB_CalcColumn calcColumn) {
		if (calcColumn!=null) {
			if (calculatedColumns==null) {
				calculatedColumns=new ArrayList<QB_CalcColumn>();
			}
			calculatedColumns.add(calcColumn);
		}
	}

	public List<QB_CalcColumn> getCalculatedColumns() {
		return calculatedColumns;
	}

	public Map<String, String> getPrefixes() {
		return prefixes;
	}

	public List<QB_Column> getSelectColumns() {
		return selectColumns;
	}

	public List<QB_Variable> getSelectVariables() {
		// One entry per select column, in select order.
		List<QB_Variable> variables=new ArrayList<QB_Variable>();
		List<QB_Column> columns=getSelectColumns();
		for (QB_Column column: columns) {
			variables.add(column.getVariable());
		}
		return variables;
	}

	public List<QB_Column> getSortColumns() {

		if (sortColumns!=null) {
			// Sorts the stored list in place on every call; Collections.sort is stable, so columns
			// with equal sort order keep the order in which they were added.
			Collections.sort(this.sortColumns,
		        new Comparator<QB_Column>() {
		            public int compare(QB_Column c1, QB_Column c2) {
		            	// Compares with relational operators instead of subtracting, so large
		            	// sort-order values cannot overflow the result.
		            	if (c1.getSortOrder()<c2.getSortOrder()) return -1;
		            	else if (c1.getSortOrder()>c2.getSortOrder()) return 1;
	                    else return 0;
		            }
		        }
			);
		}
		return sortColumns;
	}

	public String getGroupByColumnsComment() {
		List<QB_Column> columns=getGroupByColumns();
		StringBuilder comment=new StringBuilder();
		if ( (columns!=null) && (columns.size()>0) ) {
			// Example: group columns labelled Id and Name give "Group 2 columns: Id Name"; an
			// empty string is returned when there are none.
			comment.append("Group ").append(columns.size()).append(" columns:");
			for (QB_Column column: getGroupByColumns()) {
				comment.append(' ').append(column.getLabel());
			}
		}
		return comment.toString();
	}

	public String getSortColumnsComment() {
		List<QB_Column> columns=getSortColumns();
		StringBuilder comment=new StringBuilder();
		if ( (columns!=null) && (columns.size()>0) ) {
			comment.append("Sort ").append(columns.size()).append(" columns:");
			for (QB_Column column: getSortColumns()) {
				// An asterisk marks a column that has combined columns, so label Id with sort type
				// T renders as Id*(T).
				String combinedSort = (column.getCombinedColumns()!=null) ? "*" : "";
				comment.append(' ');
				comment.append(column.getLabel()).append(combinedSort).append('(').append(column.getSortType()).append(')');
			}
		}
		return comment.toString();
	}
	
	public void setRootPathGroup(QB_GroupLogical rootGroup) {
		// Stored under the QB_GroupLogical class key so other expressions sharing the global data
		// can look up the root group.
		putGlobalData(QB_GroupLogical.class, rootGroup);
	}


	public void addPrefix(String prefix) {
		// The first registration of a prefix wins, and its URI is resolved against the data source
		// endpoint only once.
		if (!prefixes.keySet().contains(prefix)) {
			String metaModelUri=getMetaModelManager().getURLForPrefix(getDataSource().getEndpointURL(), prefix);
			prefixes.put(prefix, metaModelUri);
		}
	}

	// Create the external URI expressions for attribute *_var structures
	public QB_ExternalUri createExternalUriExpression(IMetaProperty property, QB_ExpressionType expressionType) {
		QB_ExternalUri externalUriExpression=null;
		// Under SPARQL, expressions that are not Required get their own suffixed variable name.
		boolean ensureUniqueVarName=(getGlobalData(QB_Base.QB_QueryLanguage.class) == QB_Base.QB_QueryLanguage.SPARQL);
		// A null property, or one whose value is not obtained indirectly, yields null.
		if ( (property!=null) && (property.obtainValueIndirectly()) ) {
			String predicateVarName=property.getShortID().replaceAll(REGEX_INVALID_VAR_CHARS,"_");
			if ( (expressionType!=QB_ExpressionType.Required) && (ensureUniqueVarName) ){
				// Need to add a suffix in order to make it unique for SPARQL
				int i=1;
				// Example: with base name p, p1 is tried first, then p2 and so on until the key is
				// unused, so each call here creates a new expression; Required or non-SPARQL
				// callers share one expression per base name.
				String newPredicateVarName=predicateVarName + i++;
				while (externalUriExpressions.get(newPredicateVarName)!=null) {
					newPredicateVarName=predicateVarName + i++;
				}	
				predicateVarName=newPredicateVarName;
			}
			externalUriExpression=externalUriExpressions.get(predicateVarName);
			if (externalUriExpression==null) {
				QB_Variable predicateListVar=createVariable(predicateVarName);
				externalUriExpression = createAbstractionInstance(QB_ExternalUri.class);
				externalUriExpression.initialize(property, predicateListVar);
				externalUriExpressions.put(predicateVarName,externalUriExpression);	
			}
		}
		return externalUriExpression;
	}

	protected Collection<QB_ExternalUri> getExternalUriExpressions() {
		return externalUriExpressions.values();
	}

	
	@Override
	public void injectComment(StringBuilder query, int indent, String comment) {
		// A newline is added only when the query already has content, so a header at the start
		// does not begin with a blank line.
		if (query.length()>0) { 
			appendNewline(query, indent);
		}
		// Uses the runtime class's simple name, so the header names the concrete subclass.
		String commentStr=commentPrefix + this.getClass().getSimpleName() + ": ";
		query.append(commentStr);
		if (comment!=null) {
			query.append(comment);
		}
		else {
			// With no comment given, the header holds the report name, the creator (Unknown if no
			// user name is available) and a timestamp formatted in the default locale.
			String date=DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
			String userName="Unknown";
			UserAccountBean userAccount=getGlobalData(UserAccountBean.class);
			if ( (userAccount!=null) && (userAccount.getUserName()!=null) ) {
				userName=userAccount.getUserName();
			}
			query.append(this.reportName).append(" Creator: ").append(userName);
			query.append(" Generated: ").append(date);
		}		
	}

}
