/*
 * Writes SPARQL patterns that bind a resource's attribute to its variable, plus any property
 * filter. FilterOnly extraction writes just the filter. Otherwise the property is read from the
 * resource's concept variable, through a related-property hop or an external URI's predicate list
 * where given, and the patterns are wrapped in OPTIONAL when the expression is optional.
 * Non-reference values bind straight to the attribute variable. Reference values get a name
 * lookup, and a BIND added to the resource computes the displayed value; for tree values that
 * value is prefixed with the parent's name.
 */
package com.ibm.team.integration.reporting.model.qb.sparql;

import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.model.qb.QB_Attribute;
import com.ibm.team.integration.reporting.model.qb.QB_Bind;
import com.ibm.team.integration.reporting.model.qb.QB_Expression;
import com.ibm.team.integration.reporting.model.qb.QB_ExternalUri;
import com.ibm.team.integration.reporting.model.qb.QB_Filter;
import com.ibm.team.integration.reporting.model.qb.QB_Formatter;
import com.ibm.team.integration.reporting.model.qb.QB_GenericExpression;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_Resource;
import com.ibm.team.integration.reporting.model.qb.QB_Variable;

import java.text.MessageFormat;

public class Sparql_Attribute extends QB_Attribute
{
	/**
	 * MessageFormat patterns. In the second one the quoted braces are literal: arguments x and n
	 * give "{x rdfs:label n} UNION {x dcterms:title n}".
	 */
	private final static String	EXTRACT_USER_NAME			= "{0} foaf:name {1}.";
	private final static String	EXTRACT_ENUM_NAME			= "'{'{0} rdfs:label {1}'}' UNION '{'{0} dcterms:title {1}'}'";

	public Sparql_Attribute(QB_GlobalData globalData)
	{
		super(globalData);
	}

	@Override
	public void doGenerateQuery(StringBuilder query, int indent)
	{
		QB_Formatter formatter = getFormatter();
		final QB_Filter.PropertyFilter propertyFilter = getPropertyFilter();
		final QB_Attribute.QB_AttrExtractionType extractionType = getExtractionType();
		// ValueOnly still writes the patterns but suppresses the inline filter further down.
		boolean filterOnly = (extractionType == QB_Attribute.QB_AttrExtractionType.FilterOnly);
		boolean valueOnly = (extractionType == QB_Attribute.QB_AttrExtractionType.ValueOnly);
		String filterExpression = null;
		if (propertyFilter != null)
		{
			final QB_Filter qbFilter = getGlobalData(QB_Filter.class);
			// Built before the branch so that the FilterOnly case can write it on its own.
			filterExpression = "FILTER(" + qbFilter.formatFilter(propertyFilter) + ")";
		}
	
		if (filterOnly)
		{
			if (filterExpression != null)
			{
				appendNewline(query, indent);
				query.append(filterExpression);
			}
			return;
		}
		
		QB_Resource resource = getResource();
		IMetaProperty resourceProperty = getResourceProperty();
		IMetaProperty relatedProperty = getRelatedResourceProperty();
		IMetaProperty.EnumPropertyKind attrValueKind = getAttrValueKind();
		boolean isOptional = (getExpressionType() == QB_Expression.QB_ExpressionType.Optional);
		boolean isUser = isValueAUser();
		QB_Variable attributeVar = getAttributeVar();
	
		if (resourceProperty != null && attributeVar != null)
		{
			// Helper variables are derived from the raw name; for example, "owner" gives
			// owner_enumValue, owner_enumSameAs, owner_enumName and owner_enumParent.
			QB_Variable enumValueVar = createVariable(attributeVar.getRawName() + "_enumValue");
			QB_Variable enumSameAsVar = createVariable(attributeVar.getRawName() + "_enumSameAs");
			QB_Variable enumNameVar = createVariable(attributeVar.getRawName() + "_enumName");
			QB_Variable enumParentVar = createVariable(attributeVar.getRawName() + "_enumParent");
			if (isOptional)
			{
				appendNewline(query, indent);
				query.append("OPTIONAL {");
				++indent;
			}
			QB_Variable extractResourceVar = resource.getConceptVar();
			appendNewline(query, indent);
			IMetaProperty extractProperty = resourceProperty;
			// A related property adds one hop: the first triple reaches an intermediate variable,
			// and the attribute is then read from it using the related property.
			if (relatedProperty != null)
			{
				QB_Variable attrRelatedVar = createVariable(attributeVar.getRawName() + "_attrRelated");
				String predicate = formatShortId(formatter.getPropertyId(resourceProperty));
				query.append(extractResourceVar).append(' ').append(predicate).append(' ').append(attrRelatedVar).append('.');
				appendNewline(query, indent);
				extractResourceVar = attrRelatedVar;
				extractProperty = relatedProperty;
			}
			String predicate = formatShortId(formatter.getPropertyId(extractProperty));
			QB_ExternalUri externalUriExpression = getExternalUriExpression();
			// An external URI writes its own patterns first, and its predicate-list variable
			// replaces the property as the predicate.
			if (externalUriExpression != null)
			{
				predicate = externalUriExpression.getPredicateListVar().toString();
				externalUriExpression.generateQuery(query, indent);
				appendNewline(query, indent);
			}
			if (!formatter.propertyIsReference(extractProperty))
			{
				query.append(extractResourceVar).append(' ').append(predicate).append(' ').append(attributeVar).append('.');
				// The filter is written inline only when it asks to be inline and the extraction
				// is not ValueOnly.
				if (filterExpression != null && propertyFilter.inline() && !valueOnly)
				{
					appendNewline(query, indent);
					query.append(filterExpression);
				}
			} else
			{
				query.append(extractResourceVar).append(' ').append(predicate).append(' ').append(enumValueVar).append('.');
				// The filter's variable gets the owl:sameAs target when one exists, and otherwise
				// the value itself, so the filter compares against the sameAs URI where available.
				if (filterExpression != null)
				{
					appendNewline(query, indent);
					query.append("OPTIONAL {");
					query.append(enumValueVar).append(" owl:sameAs ").append(enumSameAsVar).append(". }");
					appendNewline(query, indent);
					query.append(MessageFormat.format("BIND( COALESCE({0}, {1}) as {2})", enumSameAsVar, enumValueVar, propertyFilter.getVariable()));
					if (propertyFilter.inline() && !valueOnly)
					{
						appendNewline(query, indent);
						query.append(filterExpression);
					}
				}		
				// Tree values put the contents of the OPTIONAL block on their own lines.
				boolean addOptionalNewlines = (attrValueKind == IMetaProperty.EnumPropertyKind.DEREF_TREE_VALUES);
				appendNewline(query, indent);
				query.append("OPTIONAL {");
				++indent;
				if (addOptionalNewlines)
				{
					appendNewline(query, indent);
				}
				String extractName = MessageFormat.format(isUser ? EXTRACT_USER_NAME : EXTRACT_ENUM_NAME, enumValueVar, enumNameVar);
				query.append(extractName);
				
				// The BIND is not written here but added to the resource for later output. It
				// gives the name when bound, else the value's URI, else "".
				if (attrValueKind != IMetaProperty.EnumPropertyKind.DEREF_TREE_VALUES)
				{
					QB_GenericExpression bindContent = createAbstractionInstance(QB_GenericExpression.class);
					bindContent.initialize(MessageFormat.format("IF(bound({0}), {0}, COALESCE({1}, \"\"))", enumNameVar, enumValueVar));
					QB_Bind enumBind = createAbstractionInstance(QB_Bind.class);
					enumBind.initialize(bindContent, attributeVar);
					resource.addBindExpression(enumBind);
				} else
				{
					String enumParentPredicate = formatShortId("skos:broader");
					// Iterations find their parent through process:parentIteration; every other
					// tree value uses skos:broader.
					if ("process:iteration".equals(formatter.getPropertyId(extractProperty)))
					{
						enumParentPredicate = formatShortId("process:parentIteration");
					}
					QB_Variable parentUriVar = createVariable(attributeVar.getRawName() + "_enumParentUri");
					appendNewline(query, indent);
					query.append("OPTIONAL {");
					++indent;
					appendNewline(query, indent);
					query.append(enumValueVar).append(' ').append(enumParentPredicate).append(' ').append(parentUriVar).append('.');
					appendNewline(query, indent);
					extractName = MessageFormat.format(isUser ? EXTRACT_USER_NAME : EXTRACT_ENUM_NAME, parentUriVar, enumParentVar);
					query.append(extractName);
					// Inside the OPTIONAL every triple must match, so with skos:broader the
					// parent's name binds only when the parent has a broader value of its own; a
					// parent at the top of the tree adds no prefix.
					if ("skos:broader".equals(enumParentPredicate))
					{
						QB_Variable ignoreParentVar = createVariable(parentUriVar.getRawName() + "_ignore");
						appendNewline(query, indent);
						query.append(parentUriVar).append(' ').append(enumParentPredicate).append(' ').append(ignoreParentVar).append('.');
					}
					--indent;
					appendNewline(query, indent);
					query.append("}");
					QB_GenericExpression bindContent = createAbstractionInstance(QB_GenericExpression.class);
					// For example, parent name "A" and name "B" give "A/B"; with no parent bound
					// the result matches the non-tree case.
					bindContent.initialize(MessageFormat.format("IF(bound({2}), concat(str({2}),  \"/\", str({0})), IF(bound({0}), {0}, COALESCE({1}, \"\")))", enumNameVar, enumValueVar, enumParentVar));
					QB_Bind enumBind = createAbstractionInstance(QB_Bind.class);
					enumBind.initialize(bindContent, attributeVar);
					resource.addBindExpression(enumBind);
				}
				--indent;
				if (addOptionalNewlines)
				{
					appendNewline(query, indent);
				}
				query.append("}");			
			}
			
			// Closes the OPTIONAL block opened for optional expressions and restores the indent.
			if (isOptional)
			{
				--indent;
				appendNewline(query, indent);
				query.append("}");
			}
		}
	}
}
