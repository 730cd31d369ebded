/*
 * Builds the Gremlin steps that read one attribute of a resource's vertex and label the result
 * with the attribute's variable, optionally applying a property filter. doGenerateQuery selects
 * the resource vertex and may first hop through a related property. It then either reads a literal
 * property with values() or walks an edge to a value vertex, whose name comes from a label, a
 * title or its url. The two private helpers return filter step text, or null, which
 * doGenerateQuery splices in; the edge helper selects back to the value-vertex label that
 * doGenerateQuery creates. For tree-valued enums a parent/child path name is built afterwards.
 */
package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.model.qb.QB_Attribute;
import com.ibm.team.integration.reporting.model.qb.QB_Expression;
import com.ibm.team.integration.reporting.model.qb.QB_ExternalUri;
import com.ibm.team.integration.reporting.model.qb.QB_Filter;
import com.ibm.team.integration.reporting.model.qb.QB_Formatter;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_Resource;
import com.ibm.team.integration.reporting.model.qb.QB_Variable;

public class Gremlin_Attribute extends QB_Attribute {

	public Gremlin_Attribute(QB_GlobalData globalData) {
		super(globalData);
	}

	/**
	 * All steps are appended to the given builder, each ending in a period so the next step can
	 * chain on. The indent only affects layout.
	 */
	@Override
	public void doGenerateQuery(StringBuilder query, int indent) {
		QB_Formatter formatter = getFormatter();
		QB_Filter.PropertyFilter propertyFilter = getPropertyFilter();
		QB_Attribute.QB_AttrExtractionType extractionType = getExtractionType();
		// FilterOnly emits only the filter steps and never labels the attribute variable.
		// ValueOnly emits the value read but leaves out the filter steps.
		boolean filterOnly = (extractionType == QB_Attribute.QB_AttrExtractionType.FilterOnly);
		boolean valueOnly = (extractionType == QB_Attribute.QB_AttrExtractionType.ValueOnly);
		// With FilterOnly and no filter there is nothing to emit, so the method returns before
		// touching the query.
		if (filterOnly)
			if (propertyFilter == null)
				return;
		QB_Resource resource = getResource();
		IMetaProperty resourceProperty = getResourceProperty();
		IMetaProperty relatedProperty = getRelatedResourceProperty();
		IMetaProperty.EnumPropertyKind attrValueKind = getAttrValueKind();
		boolean isOptional = (getExpressionType() == QB_Expression.QB_ExpressionType.Optional);
		boolean isUser = isValueAUser();
		if (propertyFilter != null) {
			// A negated Enum or User filter is forced onto the optional path. Resources lacking
			// the edge are then kept by the choose(...) branch rather than dropped by the plain
			// edge walk, so they can still pass the not(...) test.
			if (propertyFilter.operatorIsNegative()) {
				if ((propertyFilter.getFilterType() == QB_Filter.QB_FilterType.Enum)
						|| (propertyFilter.getFilterType() == QB_Filter.QB_FilterType.User)) {
					isOptional = true;
				}
			}

		}
		// User values are named by foaf:name and other values by rdfs:label. dcterms:title and
		// then url are the fallbacks in the coalesce steps below.
		String namePredicate1 = formatShortId(isUser ? "foaf:name.string" : "rdfs:label.string");
		String namePredicate2 = formatShortId("dcterms:title.string");
		QB_Variable attributeVar = getAttributeVar();

		// Without a resource property or an attribute variable nothing is emitted. Everything
		// above this check only reads state and never writes to the query.
		if ((resourceProperty == null) || (attributeVar == null))
			return;
		// Label for the value vertex: a raw name "owner" gives "owner_attrValue_v". The filters
		// and the enum path step select back to it.
		QB_Variable valueVertexVar = createVariable(attributeVar.getRawName() + "_attrValue_v");
		appendNewline(query, indent);
		// Position ourselves to this resources vertex.
		query.append("select(").append(resource.getVertexVar()).append(").");
		IMetaProperty extractProperty = resourceProperty;
		// A related property means the value lives on a second resource. The query follows the
		// first property's edge to that resource's instance vertex and reads the related property
		// there instead.
		if (relatedProperty != null) {
			String predicate = formatShortId(formatter.getPropertyId(resourceProperty));
			query.append("outE(").append(predicate).append(").inV().inE(\"instanceOf\").outV().");
			appendNewline(query, indent);
			extractProperty = relatedProperty;
		}
		boolean ignoreRootParentEnum = true;
		String enumParentPredicate = null;
		// Tree-valued enums walk up to parents through skos:broader. Iterations use
		// process:parentIteration instead and, unlike other trees, keep a root parent in the path
		// name.
		if (attrValueKind == IMetaProperty.EnumPropertyKind.DEREF_TREE_VALUES) {
			enumParentPredicate = formatShortId("skos:broader");
			if ("process:iteration".equals(formatter.getPropertyId(extractProperty))) {
				enumParentPredicate = formatShortId("process:parentIteration");
				ignoreRootParentEnum = false;
			}
		}
		String predicate = formatShortId(formatter.getPropertyId(extractProperty));
		String extractVertexProperty = "values(" + predicate + ")";
		String extractEdgeProperty = "outE(" + predicate + ").inV()";
		QB_ExternalUri externalUriExpression = getExternalUriExpression();
		// With an external URI expression the predicate becomes a list variable, so the steps
		// match any property or edge label within that list rather than one fixed name.
		if (externalUriExpression != null) {
			predicate = externalUriExpression.getPredicateListVar().getRawName();
			extractVertexProperty = "properties().hasLabel(within(" + predicate + ")).value()";
			extractEdgeProperty = "outE().hasLabel(within(" + predicate + ")).inV()";
		}
		// Literal properties are read directly off the vertex with values(). References follow an
		// edge to a value vertex.
		if (!formatter.propertyIsReference(extractProperty)) {
			String filterVertexProperty = computeVertexPropertyFilter(propertyFilter, predicate, indent, filterOnly);
			if (filterOnly) {
				if (filterVertexProperty != null)
					query.append(filterVertexProperty);
			} else if (isOptional) {
				// Optional literal: a missing property yields an empty string so the traverser is
				// not dropped. No filter is applied on this path.
				query.append("coalesce( ").append(extractVertexProperty).append(", constant(\"\")).");
			} else {
				// The filter goes before values() so it tests the resource vertex while that
				// vertex is still the current element.
				if ((filterVertexProperty != null) && (!valueOnly)) {
					query.append(filterVertexProperty);
				}
				query.append(extractVertexProperty).append('.');
			}
		} else if (!isOptional) {
			// Non-optional reference: walk the edge to the value vertex and label it, apply any
			// filter, then replace the vertex by its name, falling back to title and then url.
			String filterEdgeProperty = computeEdgePropertyFilter(propertyFilter, valueVertexVar, enumParentPredicate,
					indent, filterOnly);
			// Non-optional relationship
			if (filterOnly) {
				if (filterEdgeProperty != null)
					query.append(extractEdgeProperty).append(".inE(\"instanceOf\").outV().").append(filterEdgeProperty);
			} else {
				query.append(extractEdgeProperty).append(".inE(\"instanceOf\").outV().as(").append(valueVertexVar)
						.append(").");
				if ((filterEdgeProperty != null) && (!valueOnly)) {
					appendNewline(query, indent);
					query.append(filterEdgeProperty);
				}
				appendNewline(query, indent);
				query.append("coalesce(values(").append(namePredicate1);
				query.append("), values(").append(namePredicate2);
				query.append("), values(\"url\")).");
			}
		} else {
			// The filter is built two indent levels deeper because it sits inside the choose(...)
			// branch, which adds two indent steps.
			String filterEdgeProperty = computeEdgePropertyFilter(propertyFilter, valueVertexVar, enumParentPredicate,
					indent + 2, filterOnly);
			// Optional relationship.
			if (filterOnly) {
				if (filterEdgeProperty != null)
					query.append(extractEdgeProperty).append(".inE(\"instanceOf\").outV().").append(filterEdgeProperty);
			} else {
				// Optional reference uses choose(test, then, else). If the edge leads to an
				// instance vertex, its name is read as in the non-optional case. Otherwise the
				// coalesce yields the edge target's url when there is one, else an empty string.
				query.append("choose(");
				indent++;
				appendNewline(query, indent);
				query.append(extractEdgeProperty).append(".inE(\"instanceOf\").outV(),");
				appendNewline(query, indent);
				query.append(extractEdgeProperty).append(".inE(\"instanceOf\").outV().as(").append(valueVertexVar).append(").");
				indent++;
				if ((filterEdgeProperty != null) && (!valueOnly)) {
					appendNewline(query, indent);
					query.append(filterEdgeProperty);
				}
				appendNewline(query, indent);
				query.append("coalesce(values(").append(namePredicate1);
				query.append("), values(").append(namePredicate2);
				query.append("), values(\"url\")),");
				indent--;
				appendNewline(query, indent);
				query.append("coalesce(").append(extractEdgeProperty).append(".as(").append(valueVertexVar)
						.append(").values(\"url\"), constant(\"\")).");
				// On the else branch a positive inline filter appends is("ignore"), which keeps
				// the traverser only if the value equals that text; negative inline filters keep
				// the row. Non-inline filters label the value with the filter's variable for a
				// later comparison.
				if ((filterEdgeProperty != null) && (!valueOnly)) {
					if (propertyFilter.inline()) {
						if (!propertyFilter.operatorIsNegative())
							query.append("is(\"ignore\")");
					} else {
						query.append("as(").append(propertyFilter.getVariable()).append(')');
					}
				}
				// The branch's trailing period is removed so that the closing parenthesis of
				// choose(...) follows a complete step.
				Gremlin_Utils.removeLastPeriod(query);
				indent--;
				appendNewline(query, indent);
				query.append(").");

			}
		}

		// ==========================================================================
		// If the attribute is an enum and the enum has parent, construct a path name.
		// ==========================================================================
		if ((attrValueKind == IMetaProperty.EnumPropertyKind.DEREF_TREE_VALUES) && (!filterOnly) && (!valueOnly)) {
			// The current value is labelled as the child name. choose(...) then finds the parent's
			// name, or an empty string when there is no qualifying parent. A Groovy closure joins
			// the two, so parent "Parent" and child "Child" give "Parent/Child", while an empty
			// parent leaves just "Child".
			QB_Variable childNameVar = createVariable(attributeVar.getRawName() + "_enumChildName");
			QB_Variable parentNameVar = createVariable(attributeVar.getRawName() + "_enumParentName");
			query.append("as(").append(childNameVar).append(").");
			query.append("choose(");
			indent++;
			appendNewline(query, indent);
			query.append("select(").append(valueVertexVar).append(").outE(").append(enumParentPredicate).append(").");
			query.append("inV().inE(\"instanceOf\").outV()");
			if (ignoreRootParentEnum) {
				// Only take the parent if it has a parent itself.
				query.append(".outE(").append(enumParentPredicate).append(')');
			}
			query.append(',');
			appendNewline(query, indent);
			query.append("select(").append(valueVertexVar).append(").outE(").append(enumParentPredicate).append(").");
			query.append("inV().inE(\"instanceOf\").outV().");
			appendNewline(query, indent + 1);
			query.append("coalesce(values(").append(namePredicate1);
			query.append("), values(").append(namePredicate2);
			query.append("), constant(\"\")),");
			appendNewline(query, indent);
			query.append("constant(\"\")");
			indent--;
			appendNewline(query, indent);
			query.append(").as(").append(parentNameVar).append(").");
			appendNewline(query, indent);
			query.append("select(").append(childNameVar).append(", ").append(parentNameVar).append(").map {");
			indent++;
			appendNewline(query, indent);
			query.append("data = it.get()");
			appendNewline(query, indent);
			query.append("childName  = data.get(").append(childNameVar).append(')');
			appendNewline(query, indent);
			query.append("parentName = data.get(").append(parentNameVar).append(')');
			appendNewline(query, indent);
			query.append("if (parentName.isEmpty()) childName");
			appendNewline(query, indent);
			query.append("else parentName + \"/\" + childName");
			indent--;
			appendNewline(query, indent);
			query.append("}.");
		}
		// The attribute variable is labelled last so it holds the final value, which is the path
		// name for tree enums. FilterOnly skips the label because no value is produced.
		if (!filterOnly)
			query.append("as(").append(attributeVar).append(").");
	}

	/**
	 * Returns has or not(has) step text for a literal property. It returns null when there is no
	 * filter, or when the filter is not inline outside FilterOnly mode. Assigned and NotAssigned
	 * test only presence; other operators use Gremlin_Filter's formatted predicate. With an
	 * external URI list the tests match property labels instead. A value test labels the vertex
	 * and selects it again so the traversal continues from the vertex, not the property.
	 */
	private String computeVertexPropertyFilter(QB_Filter.PropertyFilter propertyFilter, String predicate, int indent, boolean filterOnly) {
		StringBuilder filterExpression = new StringBuilder();
		if ((propertyFilter == null) || (!propertyFilter.inline() && !filterOnly)) {
			// No filter expression for non-inline filters.
		} else {
			Gremlin_Filter gremlinFilter = (Gremlin_Filter) getGlobalData(QB_Filter.class);
			String filterString = gremlinFilter.formatFilter(propertyFilter, filterOnly);
			QB_ExternalUri externalUriExpression = getExternalUriExpression();
			if (externalUriExpression == null) {
				if (propertyFilter.getOperator() == QB_Filter.QB_FilterOp.Assigned) {
					filterExpression.append("has(").append(predicate).append(").");
				} else if (propertyFilter.getOperator() == QB_Filter.QB_FilterOp.NotAssigned) {
					filterExpression.append("not(has(").append(predicate).append(")).");
				} else {
					filterExpression.append("has(").append(predicate).append(", ").append(filterString).append(").");
				}
			} else {

				if (propertyFilter.getOperator() == QB_Filter.QB_FilterOp.Assigned) {
					filterExpression.append("properties().hasLabel(within(").append(predicate).append(")).");
				} else if (propertyFilter.getOperator() == QB_Filter.QB_FilterOp.NotAssigned) {
					filterExpression.append("properties().not(hasLabel(within(").append(predicate).append("))).");
				} else {
					QB_Variable filterVertex = createVariable(propertyFilter.getVariable().getRawName() + "vertex");
					filterExpression.append("as(").append(filterVertex).append(").");
					filterExpression.append("properties().hasLabel(within(").append(predicate).append(")).hasValue(")
							.append(filterString).append(").");
					appendNewline(filterExpression, indent);
					filterExpression.append("select(").append(filterVertex).append(").");
				}
			}
		}
		return ((filterExpression.length() > 0) ? filterExpression.toString() : null);
	}

	/**
	 * Returns filter steps for a value vertex reached through an edge, or null. Inline filters,
	 * and all filters in FilterOnly mode, test urls directly: User follows foaf mbox, Enum prefers
	 * an owl sameAs target, and Uri tests the vertex's own url. Non-inline filters only label the
	 * url with the filter's variable. User and Enum then select the value vertex again unless in
	 * FilterOnly mode.
	 */
	private String computeEdgePropertyFilter(QB_Filter.PropertyFilter propertyFilter, QB_Variable valueVertexVar,
			String enumParentPredicate, int indent, boolean filterOnly) {
		StringBuilder filterExpression = new StringBuilder();
		if (propertyFilter != null) {
			boolean operatorIsNot = propertyFilter.operatorIsNegative();
			if (propertyFilter.inline() || filterOnly) {
				Gremlin_Filter gremlinFilter = (Gremlin_Filter) getGlobalData(QB_Filter.class);
				String filterString = gremlinFilter.formatFilter(propertyFilter, filterOnly);
				if (propertyFilter.getFilterType() == QB_Filter.QB_FilterType.User) {
					filterExpression.append("outE(foaf+\"mbox\").inV().");
					if (operatorIsNot) {
						filterExpression.append("not(has(\"url\", ").append(filterString).append(")).");
					} else {
						filterExpression.append("has(\"url\", ").append(filterString).append(").");
					}
					if (!filterOnly) {
						appendNewline(filterExpression, indent);
						filterExpression.append("select(").append(valueVertexVar).append(").");
					}
				} else if (propertyFilter.getFilterType() == QB_Filter.QB_FilterType.Enum) {
					// For InSubtree and NotInSubtree, emit().repeat(...) also yields every
					// ancestor reached through the parent predicate, so the url test can match the
					// value or any level above it.
					if ((enumParentPredicate != null) &&
							((propertyFilter.getOperator() == QB_Filter.QB_FilterOp.InSubtree)
							|| (propertyFilter.getOperator() == QB_Filter.QB_FilterOp.NotInSubtree))) {
						filterExpression.append("emit().repeat(outE(").append(enumParentPredicate);
						filterExpression.append(").inV().inE(\"instanceOf\").outV()).");
						appendNewline(filterExpression, indent);
					}
					// choose(...) tests for an owl sameAs edge: if it exists, the target's url is
					// compared; otherwise the vertex's own url is compared.
					filterExpression.append("choose(");
					appendNewline(filterExpression, indent + 1);
					filterExpression.append("outE(owl+\"sameAs\"),");
					appendNewline(filterExpression, indent + 1);
					filterExpression.append("outE(owl+\"sameAs\").inV().");
					if (operatorIsNot) {
						filterExpression.append("not(has(\"url\", ").append(filterString).append(")),");
					} else {
						filterExpression.append("has(\"url\", ").append(filterString).append("),");
					}
					appendNewline(filterExpression, indent + 1);
					if (operatorIsNot) {
						if (!filterOnly)
							filterExpression.append("select(").append(valueVertexVar).append(").");
						filterExpression.append("not(has(\"url\", ").append(filterString).append("))");
					} else {
						filterExpression.append("has(\"url\", ").append(filterString).append(")");
					}
					if (filterOnly) {
						filterExpression.append(").");
					} else {
						appendNewline(filterExpression, indent);
						filterExpression.append(").select(").append(valueVertexVar).append(").");
					}
				} else if (propertyFilter.getFilterType() == QB_Filter.QB_FilterType.Uri) {
					if (operatorIsNot) {
						filterExpression.append("not(has(\"url\", ").append(filterString).append(")).");
					} else {
						filterExpression.append("has(\"url\", ").append(filterString).append(").");
					}
				}
			} else {
				if (propertyFilter.getFilterType() == QB_Filter.QB_FilterType.User) {
					filterExpression.append("outE(foaf+\"mbox\").inV().values(\"url\").as(").append(propertyFilter.getVariable()).append(").");
					appendNewline(filterExpression, indent);
					filterExpression.append("select(").append(valueVertexVar).append(").");
				} else if (propertyFilter.getFilterType() == QB_Filter.QB_FilterType.Enum) {
					if ((enumParentPredicate != null) &&
							((propertyFilter.getOperator() == QB_Filter.QB_FilterOp.InSubtree)
							|| (propertyFilter.getOperator() == QB_Filter.QB_FilterOp.NotInSubtree))) {
						filterExpression.append("emit().repeat(outE(").append(enumParentPredicate);
						filterExpression.append(").inV().inE(\"instanceOf\").outV()).");
						appendNewline(filterExpression, indent);
					}
					// Same sameAs preference as above, but the url is only labelled with the
					// filter's variable rather than tested.
					filterExpression.append("choose(");
					appendNewline(filterExpression, indent + 1);
					filterExpression.append("outE(owl+\"sameAs\"),");
					appendNewline(filterExpression, indent + 1);
					filterExpression.append("outE(owl+\"sameAs\").inV().values(\"url\"),");
					appendNewline(filterExpression, indent + 1);
					filterExpression.append("values(\"url\")");
					appendNewline(filterExpression, indent);
					filterExpression.append(").as(").append(propertyFilter.getVariable()).append(").");
					filterExpression.append("select(").append(valueVertexVar).append(").");
				}
			}
		}
		return ((filterExpression.length() > 0) ? filterExpression.toString() : null);
	}
}
