/*
 * Writes the Gremlin steps that restrict a resource's vertex to a type, appending to the shared
 * query builder. The resource's AddAsVertexVar flag picks the shape of the output: while it is
 * set, the steps start a fresh match and end with as() to label the vertex; after that first write
 * the flag is cleared, so later output starts with select() on that label instead. The code
 * chooses between three cases: a plain property matched with has(), a reference property followed
 * through instanceOf edges, and a type given through a related property. Nothing is written unless
 * both a resource property and a type id are present.
 */
package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.model.qb.QB_Formatter;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_Resource;
import com.ibm.team.integration.reporting.model.qb.QB_ResourceType;

public class Gremlin_ResourceType extends QB_ResourceType 
{
	/**
	 * Used only for reference properties with an empty type id, where the vertex is matched by its
	 * rdf type string instead of by a type URL.
	 */
	private static final String OSLC_CHANGE_REQUEST_TYPE = "oslc_cm:ChangeRequest";
	
	public Gremlin_ResourceType(QB_GlobalData globalData)
	{
		super(globalData);
	}
	
	@Override
	public void doGenerateQuery(StringBuilder query, int indent)
	{
		QB_Formatter formatter = getFormatter();
		
		QB_Resource resource = getResource();
		IMetaProperty resourceProperty = getResourceProperty();
		IMetaProperty relatedProperty = getRelatedResourceProperty();
		String typeId = getTypeId();
		
		if (resourceProperty != null && typeId != null)
		{
			// Read and clear in one place: only the first write for this resource labels the
			// vertex, and every later write must reuse that label through select().
			boolean firstReference = resource.getState(Gremlin_Utils.ResourceFlag_AddAsVertexVar);
			resource.setState(Gremlin_Utils.ResourceFlag_AddAsVertexVar, false);
			
			String resourcePropertyId = formatter.getPropertyId(resourceProperty);
			
			appendNewline(query, indent);
			
			if (relatedProperty == null)
			{
				if (!formatter.propertyIsReference(resourceProperty))
				{
					if (firstReference)
					{
						query.append("has(").append(formatShortId(resourcePropertyId));
						// An empty type id gives has(property) with one argument, which only tests
						// that the vertex has the property.
						if (!typeId.isEmpty())
							query.append(", ").append(formatShortId(typeId));
						query.append(").");
						query.append("as(").append(resource.getVertexVar()).append(").");
					}
					else
					{
						query.append("select(").append(resource.getVertexVar()).append(").");
						query.append("has(").append(formatShortId(resourcePropertyId));
						if (!typeId.isEmpty())
							query.append(", ").append(formatShortId(typeId));
						query.append(").");
					}
				}
				else
				{
					// The two branches below walk the same path in opposite directions: the first
					// starts at the vertex whose url is the type and follows instanceOf and the
					// property edge back to the resource; the second starts from the labelled
					// resource and ends with the url test.
					if (!typeId.isEmpty())
					{
						if (firstReference)
						{
							query.append("has(\"url\", ").append(formatShortId(typeId)).append(").");
							appendNewline(query, indent);
							query.append("outE(\"instanceOf\").inV().");
							query.append("inE(").append(formatShortId(resourcePropertyId)).append(").outV().");
							query.append("as(").append(resource.getVertexVar()).append(").");
						}
						else
						{
							query.append("select(").append(resource.getVertexVar()).append(").");
							query.append("outE(").append(formatShortId(resourcePropertyId)).append(").inV().");
							query.append("inE(\"instanceOf\").outV().");
							query.append("has(\"url\", ").append(formatShortId(typeId)).append(").");
						}
					} 
					else
					{
						if (firstReference)
						{
							// Unlike the other branches, these end on the property's outgoing
							// edges rather than on a vertex.
							query.append("has(rdf+\"type.string\", ").append(formatShortId(OSLC_CHANGE_REQUEST_TYPE)).append(").");
							query.append("as(").append(resource.getVertexVar()).append(").");
							query.append("outE( ").append(formatShortId(resourcePropertyId)).append(").");
						}
						else
						{
							query.append("select(").append(resource.getVertexVar()).append(").");
							query.append("has(rdf+\"type.string\", ").append(formatShortId(OSLC_CHANGE_REQUEST_TYPE)).append(").");
							query.append("outE( ").append(formatShortId(resourcePropertyId)).append(").");
						}
					}
				}
			}
			else
			{
				// With a related property but an empty type id, only the newline is written.
				if (!typeId.isEmpty())
				{
					String relatedPropertyId = formatter.getPropertyId(relatedProperty);
					if (firstReference)
					{
						query.append("has(").append(formatShortId(relatedPropertyId));
						query.append(", ").append(formatShortId(typeId)).append(").");
						appendNewline(query, indent);
						query.append("outE(\"instanceOf\").inV().");
						query.append("inE(").append(formatShortId(resourcePropertyId)).append(").outV().");
						query.append("as(").append(resource.getVertexVar()).append(").");
					} else
					{
						query.append("select(").append(resource.getVertexVar()).append(").");
						query.append("outE(").append(formatShortId(resourcePropertyId)).append(").inV().");
						query.append("inE(\"instanceOf\").outV().");
						query.append("has(").append(formatShortId(relatedPropertyId));
						query.append(", ").append(formatShortId(typeId)).append(").");
					}
				}
			}
		}
	}

}
