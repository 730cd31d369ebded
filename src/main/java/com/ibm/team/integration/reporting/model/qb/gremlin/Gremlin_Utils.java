/*
 * Shared static helpers and constants for the Gremlin generators. They include the state key that
 * Gremlin_ResourceType reads and clears, two lists of predicate URIs filled when the class loads,
 * trimming of a trailing step period, resolution of a relationship's expression type, and output
 * of column modifiers.
 */
package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.reporting.common.vocabulary.MergedShape;
import com.ibm.team.integration.reporting.model.qb.QB_Column;
import com.ibm.team.integration.reporting.model.qb.QB_Compound;
import com.ibm.team.integration.reporting.model.qb.QB_Expression;
import com.ibm.team.integration.reporting.model.qb.QB_Relationship;
import com.ibm.team.integration.reporting.model.validation.ResourceShapeManager;

import java.util.ArrayList;
import java.util.List;

public class Gremlin_Utils
{
	/**
	 * Filled in the static block below with the RDF type URI and the merge-shape URI.
	 */
	static public List<String> relationshipsAsAttributes = new ArrayList<String>();
	static 
	{
		relationshipsAsAttributes.add(RDF.type.getURI());
		relationshipsAsAttributes.add(MergedShape.mergeShape.getURI());
	}
	static public final List<String> attributesAsRelationships;
	static 
	{
		attributesAsRelationships = new ArrayList<String>();
		attributesAsRelationships.add(ResourceShapeManager.process_projectArea.getURI());
	}
	
	
	private Gremlin_Utils()
	{
	}

	/**
	 * Key of a boolean state on a resource; while it is true, the next type step labels the vertex
	 * with as() rather than selecting it.
	 */
	final static public String ResourceFlag_AddAsVertexVar = "addAsVertexVar";
	
	/**
	 * Generators end each step with "."; this drops the period only when it is the last character.
	 * For example, "has(x)." becomes "has(x)", while "a.b" is left unchanged.
	 */
	public static void removeLastPeriod( StringBuilder query)
	{
		int lastChrIndex = query.length() - 1;
		if ( query.lastIndexOf(".") == lastChrIndex)
		{
			query.setLength(lastChrIndex);
		}
	}
	
	/**
	 * A relationship returns its own type, and a compound resolves through its first member only,
	 * recursively. Any other expression gives null.
	 */
	public static QB_Expression.QB_ExpressionType getRelationshipType( QB_Expression expression)
	{
		QB_Expression.QB_ExpressionType relationshipType = null;
		if ( expression instanceof QB_Relationship)
		{
			relationshipType = expression.getExpressionType();
		} else
		{
			if ( expression instanceof QB_Compound)
			{
				QB_Compound compound = (QB_Compound)expression;
				List<QB_Expression> members = compound.getExpressions();
				relationshipType = getRelationshipType( members.get(0));
			}
		}
		return relationshipType;
	}

	/**
	 * Walks allColumns in order and writes each column that has a modifier on its own line;
	 * columns without a modifier add nothing.
	 */
	public static void handleModifiersAndGrouping( List<QB_Column> allColumns, List<QB_Column> groupColumns, 
			StringBuilder query, int indent)
	{
		for (QB_Column column : allColumns)
		{
			
			if (column.getModifier() != null)
			{
				column.appendNewline(query, indent);
				column.generateQuery(query, indent);
			}
		}
	}
}
