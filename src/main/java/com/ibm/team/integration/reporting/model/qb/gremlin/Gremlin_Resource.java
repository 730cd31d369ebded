/*
 * Generates the Gremlin steps for one resource in a path and then continues with the next resource
 * in the path. Required emits the type, scope and URL expressions, then the other expressions,
 * then the temporary expression, and then the next resource. Optional wraps those same steps in
 * choose(condition, true branch, false branch). Its false branch binds each selected variable of
 * this resource and of the following resources to constant(""), so later selections still find a
 * value. NotExists binds only those placeholders and marks the following resources so they emit
 * nothing. The "addExpressions" state limits each resource to one generation.
 */
package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.model.qb.QB_Attribute;
import com.ibm.team.integration.reporting.model.qb.QB_Expression;
import com.ibm.team.integration.reporting.model.qb.QB_Filter;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_MainQuery;
import com.ibm.team.integration.reporting.model.qb.QB_ProjectScope;
import com.ibm.team.integration.reporting.model.qb.QB_Resource;
import com.ibm.team.integration.reporting.model.qb.QB_ResourceType;
import com.ibm.team.integration.reporting.model.qb.QB_ResourceUrl;
import com.ibm.team.integration.reporting.model.qb.QB_Variable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A specialization of {@link QB_Resource} for the Gremlin Query Engine
 * 
 * 
 */
public class Gremlin_Resource extends QB_Resource {
	
	public Gremlin_Resource(QB_GlobalData globalData) {
		super(globalData);
	}
	
	/**
	 * The addAsVertexVar state is set only when base initialization succeeds; Gremlin_Relationship
	 * clears it after binding this resource's vertex.
	 */
	@Override
	public boolean initialize(String domainId,
							  String domainLabel,
							  IMetaType metaType) {
		boolean initOK = super.initialize(domainId, domainLabel, metaType);
		if (initOK) {
			this.setState("addAsVertexVar", true);
		}
		return initOK;
	}

	@Override
	public void doGenerateQuery(StringBuilder query, int indent) {
		// The flag is cleared before anything is emitted, so a resource reached again through the
		// path adds nothing a second time.
		if (getState("addExpressions"))  {
			this.setState("addExpressions", false);
			QB_Resource nextResource = this.getNextResourceInPath();
			boolean isOptional = (this.getExpressionType() == QB_Expression.QB_ExpressionType.Optional);
			// NotExists is handled in the else branch below; any other expression type emits
			// nothing.
			if (this.getExpressionType() == QB_Expression.QB_ExpressionType.Required || isOptional) {
				if (isOptional) {
					appendNewline(query, indent);
					query.append("choose(");
					indent++;
					appendNewline(query, indent);
					// The attribute filters (or, without filters, the vertex itself) form the choose condition.
					List<QB_Attribute> attributeFilters = this.getAttributeFilters();
					if (attributeFilters.size() != 0) {
						for (QB_Attribute attrFilter : attributeFilters) {
							// Each filter is generated in FilterOnly mode to act as the condition,
							// and its previous mode is restored so that later generation extracts
							// values as before.
							QB_Attribute.QB_AttrExtractionType prevType = attrFilter.setExtractionType(QB_Attribute.QB_AttrExtractionType.FilterOnly);
							attrFilter.generateQuery(query, indent);
							attrFilter.setExtractionType(prevType);
						}
					} else {
						query.append("select(").append(this.getVertexVar()).append(").");
					}
					// Remove the last period and add a comma to separate the choose branches.
					Gremlin_Utils.removeLastPeriod(query);
					query.append(",");
					appendNewline(query, indent);
				}
				QB_ResourceType typeExpr = this.getTypeExpression();
				if (typeExpr != null) {
					typeExpr.generateQuery(query, indent);
				}
				QB_ProjectScope scopeExpr = this.getScopeExpression();
				if (scopeExpr != null) {
					scopeExpr.generateQuery(query, indent);
				}
				QB_ResourceUrl urlExpr = this.getUrlExpression();
				if (urlExpr != null) {
					urlExpr.generateQuery(query, indent);
				}
				// Counts the choose( steps opened for relationship expressions; each is closed by
				// the loop below after the next resource has been emitted.
				int relationshipChooseCount = 0;
				for (QB_Expression expression : this.getExpressions()) {
					QB_Expression.QB_ExpressionType relationshipType = Gremlin_Utils.getRelationshipType(expression);
					// Inside an optional resource, a Required or NotExists relationship is
					// generated twice: once as the choose condition, with its trailing period
					// replaced by a comma, and once as the true branch. For example, two such
					// relationships open two nested choose steps.
					if (relationshipType != null && isOptional &&
							(relationshipType == QB_Expression.QB_ExpressionType.Required ||
							 relationshipType == QB_Expression.QB_ExpressionType.NotExists)) {
						relationshipChooseCount++;
						appendNewline(query, indent);
						query.append("choose(");
						indent++;
						expression.generateQuery(query, indent);	// condition
						Gremlin_Utils.removeLastPeriod(query);
						query.append(",");
						expression.generateQuery(query, indent);	// true branch
					} else {
						expression.generateQuery(query, indent);
					}
				}
				QB_Expression tempExpression = this.getTemporaryExpression();
				if (tempExpression != null) {
					tempExpression.generateQuery(query, indent);
				}
				// Emitting the next resource here places its steps inside every choose still open.
				if (nextResource != null && nextResource.getState("addExpressions")) {
					nextResource.generateQuery(query, indent);
				}
				// Each pass closes one relationship choose, with a false branch that initializes
				// this resource's variables, and steps the indent back.
				while (relationshipChooseCount-- > 0) {
					Gremlin_Utils.removeLastPeriod(query);
					query.append(",");
					initialResourceVariables(query, indent);
					Gremlin_Utils.removeLastPeriod(query);
					indent--;
					appendNewline(query, indent);
					query.append(")");
				}
				if (isOptional) {
					// Close the true branch and initialize the variables in the false branch.
					Gremlin_Utils.removeLastPeriod(query);
					query.append(",");
					initialResourceVariables(query, indent);
					Gremlin_Utils.removeLastPeriod(query);
					indent--;
					appendNewline(query, indent);
					query.append(").");
				}
			} else if (this.getExpressionType() == QB_Expression.QB_ExpressionType.NotExists) {
				// The placeholders let later selections resolve, and every following resource is
				// marked done so it emits no steps.
				initialResourceVariables(query, indent);
				while (nextResource != null) {
					nextResource.setState("addExpressions", false);
					nextResource = nextResource.getNextResourceInPath();
				}
			}
		}
	}	
	
	/**
	 * Binds one constant("") to each variable. For example, variables a and b give
	 * constant("").as(a).as(b). The set has no fixed order.
	 */
	private void initialResourceVariables(StringBuilder query, int indent) {
		Set<QB_Variable> selectVariablesNotSet = new HashSet<>();
		this.getSelectVariablesForResource(selectVariablesNotSet);
		injectComment(query, indent, "Initialize " + selectVariablesNotSet.size() + " variables for this resource and nested resources.");
		appendNewline(query, indent);
		query.append("constant(\"\").");
		for (QB_Variable variable : selectVariablesNotSet) {
			query.append("as(").append(variable).append(").");
		}
	}
	
	/**
	 * Adds each non-inline filter variable to the list returned by getSelectVariables, then keeps
	 * this resource's used variables that appear in that list. It repeats this along the path
	 * until it reaches a next resource that is null or not a Gremlin_Resource.
	 */
	private void getSelectVariablesForResource(Set<QB_Variable> selectVariablesForResource) {
		QB_MainQuery mainQuery = this.getGlobalData(QB_MainQuery.class);
		List<QB_Variable> selectVariables = mainQuery.getSelectVariables();
		List<QB_Attribute> attributeFilters = this.getAttributeFilters();
		for (QB_Attribute attrFilter : attributeFilters) {
			QB_Filter.PropertyFilter propertyFilter = attrFilter.getPropertyFilter();
			if (!propertyFilter.inline()) {
				selectVariables.add(propertyFilter.getVariable());
			}
		}
		Set<QB_Variable> variablesDefined = this.getVariablesUsed();	
		for (QB_Variable resourceVariable : variablesDefined) {
			if (selectVariables.contains(resourceVariable)) {
				selectVariablesForResource.add(resourceVariable);
			}
		}
		QB_Resource nextResource = this.getNextResourceInPath();
		if (nextResource instanceof Gremlin_Resource) {
			((Gremlin_Resource)nextResource).getSelectVariablesForResource(selectVariablesForResource);
		}
	}
}
