/*
 * Builds the Gremlin traversal text that links a source resource's vertex to a target resource's
 * vertex and appends it to the caller's StringBuilder. The traversal starts by selecting the
 * source vertex variable. When a related property is set, it first walks one hop to an
 * intermediate vertex and continues from there. It then picks the forward and reverse edge labels,
 * either as a fixed predicate or as a match against a predicate list variable. The expression type
 * (Required, NotExists, Optional) and the ReversibleLinkType together decide which edges are
 * walked, and whether they are wrapped in not() or in a union of a link branch and a no-link
 * branch. Finally it clears the target's "addAsVertexVar" state, because this code has already
 * bound the target vertex variable.
 */
package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.ibm.team.integration.reporting.common.metamodel.ILqeMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.model.qb.QB_Expression;
import com.ibm.team.integration.reporting.model.qb.QB_ExternalUri;
import com.ibm.team.integration.reporting.model.qb.QB_Formatter;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_Relationship;
import com.ibm.team.integration.reporting.model.qb.QB_Resource;
import com.ibm.team.integration.reporting.model.qb.QB_Variable;

/**
 * A specialization of {@link QB_Relationship} for the Gremlin Query Engine
 * 
 */
public class Gremlin_Relationship extends QB_Relationship {

	public Gremlin_Relationship(QB_GlobalData globalData) {
		super(globalData);
	}

	/**
	 * Nothing is appended when the resource property or either resource is null. Otherwise the
	 * cases end with a period, or with the bare select() when no case matches, so that later steps
	 * can chain onto the text.
	 */
	@Override
	public void doGenerateQuery(StringBuilder query, int indent) {
		QB_Formatter formatter = this.getFormatter();
		QB_Resource sourceResource = this.getSourceResource();
		QB_Resource targetResource = this.getTargetResource();
		IMetaProperty resourceProperty = this.getResourceProperty();
		IMetaProperty relatedProperty = this.getRelatedResourceProperty();
		IMetaProperty reversibleProperty = this.getReversibleProperty();
		// Always true here, so each hop gets the outE("instanceOf").inV().inE("instanceOf").outV()
		// step. That step moves from a vertex to its instanceOf target and then to every vertex
		// that is an instanceOf that same target.
		boolean handleSeparateLinkGraphs = true;
		// The SRC_* cases follow revEdgeLabel and the REV_* cases follow srcEdgeLabel;
		// BIDIRECTIONAL follows both. revEdgeLabel is only set below when a reversible property
		// exists.
		ReversibleLinkType linkType = this.getRelationLinkType(); // determines
																	// extract
																	// logic
		if (resourceProperty == null || sourceResource == null || targetResource == null) {
			// Returning here also leaves the target's addAsVertexVar state untouched.
			return;
		}

		QB_Variable sourceVertexVar = sourceResource.getVertexVar();
		QB_Variable targetVertexVar;

		appendNewline(query, indent);
		// Every path starts from the source vertex, selected through its step label.
		query.append("select(").append(sourceVertexVar).append(").");

		IMetaProperty extractProperty = resourceProperty;
		// This is the two-hop form: resourceProperty leads to an intermediate vertex, and
		// relatedProperty is then used for the second hop below.
		if (relatedProperty != null) {
			// Start by walking the 1st property hop to set-up the intermediate.

			String predicate; // translation of resourceProperty

			// The intermediate vertex's step label is derived on the source resource from the
			// first property's short ID.
			QB_Variable relatedVertexVar = sourceResource.computePropertyVariable(resourceProperty.getShortID());
			predicate = formatShortId(formatter.getPropertyId(resourceProperty));
			if (handleSeparateLinkGraphs) {
				query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
				appendNewline(query, indent);
				
			}
			// The hop follows the predicate edge to its target, then moves to the vertices that
			// are instanceOf that target, and labels them with the intermediate variable.
			query.append("outE(").append(predicate).append(").inV().inE(\"instanceOf\").outV().");
			query.append("as(").append(relatedVertexVar).append(").");
			appendNewline(query, indent);

			// From here on the intermediate vertex acts as the source, so the select() calls in
			// the NotExists and Optional branches return to it rather than to the original source.
			extractProperty = relatedProperty;
			sourceVertexVar = relatedVertexVar; // traversal continues from the
												// related vertex
		}

		// Relationship where the target resource is the object of the
		// relationship

		targetVertexVar = targetResource.getVertexVar();

		// The label is parenthesized so that appending it after "outE" or "inE" forms a step. For
		// example, predicate P gives "outE(P)".
		String srcPredicate = formatShortId(formatter.getPropertyId(extractProperty));
		String srcEdgeLabel = "(" + srcPredicate + ")";

		QB_ExternalUri sourceExternalUriExpression = this.getSourceExternalUri();
		// An external URI replaces the fixed label with a match against any label in a list
		// variable. With list variable L, the step becomes "outE().hasLabel(within(L))".
		if (sourceExternalUriExpression != null) {
			srcPredicate = sourceExternalUriExpression.getPredicateListVar().getRawName();
			srcEdgeLabel = "().hasLabel(within(" + srcPredicate + "))";
		}

		String revEdgeLabel = null;
		if (reversibleProperty != null) {
			String revPredicate = formatShortId(formatter.getPropertyId(reversibleProperty));
			revEdgeLabel = "(" + revPredicate + ")";

			QB_ExternalUri reverseExternalUriExpression = this.getReversibleExternalUri();
			if (reverseExternalUriExpression != null) {
				revPredicate = reverseExternalUriExpression.getPredicateListVar().getRawName();
				revEdgeLabel = "().hasLabel(within(" + revPredicate + "))";
			}
		}

		// Required: source vertices without the link are dropped, and the reached vertex is bound
		// to the target variable.
		if (this.getExpressionType() == QB_Expression.QB_ExpressionType.Required) {
			
			switch (linkType) {

			case BIDIRECTIONAL:
			
				// Both directions are tried inside a union: an outgoing source-label edge, or an
				// incoming reverse-label edge. Each branch ends in as(target), so a target reached
				// either way is bound.
				query.append("union(");
				this.appendNewline(query, indent+1);
				
				// Start with an outgoing link 
				if (handleSeparateLinkGraphs) {
					query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
					appendNewline(query, indent+1);
				}
				
				query.append("outE").append(srcEdgeLabel).append(".inV().inE(\"instanceOf\").outV().");
				query.append("as(").append(targetVertexVar).append("),");
				this.appendNewline(query, indent+1);
			
				// Incoming link
				query.append("outE(\"instanceOf\").inV().inE").append(revEdgeLabel).append(".outV().");
				if (handleSeparateLinkGraphs) {
					this.appendNewline(query, indent+1);
					query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
					appendNewline(query, indent+1);
				}
				query.append("as(").append(targetVertexVar).append(')');
				this.appendNewline(query, indent);
				// Closes the union and adds the trailing period for chaining.
				query.append(").");
				
				break;
				
			case REV_INCOMING:			
				// For properties whose values reside in a container, no traversal is emitted; only
				// an injected comment and a logged error are produced. The target variable is
				// therefore not bound here, yet its addAsVertexVar state is still cleared at the
				// end.
				if (((ILqeMetaProperty)extractProperty).valuesResideInContainer()) {
					String message = "** No support yet for property values stored in a container. **";					
					this.injectComment(query, indent, message);
					logError(message, null);
	
				} else {
					if (handleSeparateLinkGraphs) {
						query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
						appendNewline(query, indent);
					}
					query.append("outE").append(srcEdgeLabel).append(".inV().inE(\"instanceOf\").outV()")
					       .append(".as(").append(targetVertexVar).append(").");
				}
				
				break;

			case REV_OUTGOING:	
				
				// Walks the source label backwards: from the instanceOf target, it follows
				// incoming source-label edges to their outgoing vertex.
				query.append("outE(\"instanceOf\").inV().inE").append(srcEdgeLabel).append(".outV().");
				if (handleSeparateLinkGraphs) {
					this.appendNewline(query, indent);
					query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
					appendNewline(query, indent);
				}
				query.append("as(").append(targetVertexVar).append(").");
				
				break;
			
			case SRC_INCOMING: 

				// Same shape as REV_OUTGOING, but it follows the reverse label.
				query.append("outE(\"instanceOf\").inV().inE").append(revEdgeLabel).append(".outV().");
				if (handleSeparateLinkGraphs) {
					this.appendNewline(query, indent);
					query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
					appendNewline(query, indent);
				}
				query.append("as(").append(targetVertexVar).append(").");

				break;
				
			case SRC_OUTGOING:

				if (handleSeparateLinkGraphs) {
					query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
					appendNewline(query, indent);
				}
				query.append("outE").append(revEdgeLabel).append(".inV().inE(\"instanceOf\").outV()").append(".as(").append(targetVertexVar).append(").");

				break;

			// For any other link type nothing is appended, and the traversal stays on the source
			// vertex.
			default:
				break;
			}
			
			
					
		} else if (this.getExpressionType() == QB_Expression.QB_ExpressionType.NotExists) {
			
			// NotExists: the same edge steps are wrapped in not(), so source vertices that have
			// the link are filtered out and the target variable is never bound.
			switch (linkType) {
			
			case BIDIRECTIONAL:
			
				if (handleSeparateLinkGraphs) {
					query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
					appendNewline(query, indent);
				}
				query.append("not(outE").append(srcEdgeLabel).append(".inV()).");
				// The source is reselected before the reverse check, because the
				// separate-link-graph hop above moved the traverser away from it. Both links must
				// be absent for a vertex to pass.
				this.appendNewline(query, indent);
				
				// No forward link; now assert that no reverse link exists.

				query.append("select(").append(sourceVertexVar).append(").");
				query.append("not(outE(\"instanceOf\").inV().inE").append(revEdgeLabel).append(".outV()).");
				
				break;
				
			case REV_INCOMING:			
				
				if (((ILqeMetaProperty)extractProperty).valuesResideInContainer()) {
					String message = "** No support yet for property values stored in a container. **";					
					this.injectComment(query, indent, message);
					logError(message, null);
				} else {
					if (handleSeparateLinkGraphs) {
						query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
						appendNewline(query, indent);
					}
					query.append("not(outE").append(srcEdgeLabel).append(".inV()).");
				}
				
				break;

			case REV_OUTGOING:	
				
				// Unlike the outgoing cases, this check starts directly at the instanceOf target,
				// without a separate-link-graph hop.
				query.append("not(outE(\"instanceOf\").inV().inE").append(srcEdgeLabel).append(".outV()).");
				
				break;
			
			case SRC_INCOMING: 

				query.append("not(outE(\"instanceOf\").inV().inE").append(revEdgeLabel).append(".outV()).");

				break;
				 
			case SRC_OUTGOING:
				
				if (handleSeparateLinkGraphs) {
					query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
					appendNewline(query, indent);
				}
				query.append("not(outE").append(revEdgeLabel).append(".inV()).");

				break;

			default:
				break;
			}

		} else if ( this.getExpressionType() == QB_Expression.QB_ExpressionType.Optional) {

			// Optional builds an outer union of a branch where the link exists and binds the
			// target, and a branch where the link is absent so the source passes without the
			// target. Indent is raised for the branches and restored before the closing ")."
			query.append("union(");
			indent++;
			appendNewline(query, indent);
			
			// Each branch begins with this prefix, so it restarts from the extracting vertex,
			// which is the intermediate vertex in the two-hop form.
			String selectExtractvertexVar = "select(" + sourceVertexVar + ").";
			
			switch (linkType) {

			// The first outer branch is a nested union of the two link directions. The second
			// outer branch, from the select below, requires both the forward and the reverse link
			// to be absent.
			case BIDIRECTIONAL:
		
				// Start with an outgoing link 

				query.append("union(");
				this.appendNewline(query, indent+1);
				
				query.append(selectExtractvertexVar);
	
				if (handleSeparateLinkGraphs) {
					query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
					appendNewline(query, indent+1);
				}
				query.append("outE").append(srcEdgeLabel).append(".inV().inE(\"instanceOf\").outV().")
				       .append("as(").append(targetVertexVar).append("),");
				this.appendNewline(query, indent+1);
				
				query.append(selectExtractvertexVar).append("outE(\"instanceOf\").inV().inE").append(revEdgeLabel).append(".outV().");
				if (handleSeparateLinkGraphs) {
					this.appendNewline(query, indent+1);
					query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
					appendNewline(query, indent+1);
				}
				query.append("as(").append(targetVertexVar).append(')');

				this.appendNewline(query, indent);
				query.append("),");
				this.appendNewline(query, indent);

				query.append(selectExtractvertexVar);
				if (handleSeparateLinkGraphs) {
					query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
					appendNewline(query, indent+1);
				}
				// Here the negated path also includes the hop to instanceOf vertices, unlike the
				// NotExists case.
				query.append("not(outE").append(srcEdgeLabel).append(".inV().inE(\"instanceOf\").outV()).");
				this.appendNewline(query, indent+1);

				// Now assert incoming link not-exists...

				query.append("select(").append(sourceVertexVar).append(").");
				query.append("not(outE(\"instanceOf\").inV().inE").append(revEdgeLabel).append(".outV())");

				break;

			// The container check matches the Required case; when it fires, only the comment and
			// the error are produced inside the union.
			case REV_INCOMING:			

				if (((ILqeMetaProperty)extractProperty).valuesResideInContainer()) {
					String message = "** No support yet for property values stored in a container. **";					
					this.injectComment(query, indent, message);
					logError(message, null);

				} else {
					query.append(selectExtractvertexVar);
					if (handleSeparateLinkGraphs) {
						query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
						appendNewline(query, indent);
					}
					query.append("outE").append(srcEdgeLabel).append(".inV().inE(\"instanceOf\").outV().")
				       .append("as(").append(targetVertexVar).append("),");
					this.appendNewline(query, indent);

					query.append(selectExtractvertexVar);
					if (handleSeparateLinkGraphs) {
						query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
						appendNewline(query, indent);
					}						
					query.append("not(outE").append(srcEdgeLabel).append(".inV())");
				}
				break;

			case REV_OUTGOING:	

				query.append(selectExtractvertexVar);
				
				query.append("outE(\"instanceOf\").inV().inE").append(srcEdgeLabel).append(".outV().");
				if (handleSeparateLinkGraphs) {
					this.appendNewline(query, indent);
					query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
					appendNewline(query, indent);
				}
				query.append("as(").append(targetVertexVar).append("),");
				this.appendNewline(query, indent);
				
				query.append(selectExtractvertexVar).append("not(outE(\"instanceOf\").inV().inE").append(srcEdgeLabel).append(".outV())");

				break;

			case SRC_INCOMING: 

				query.append(selectExtractvertexVar).append("outE(\"instanceOf\").inV().inE").append(revEdgeLabel).append(".outV().");
				if (handleSeparateLinkGraphs) {
					this.appendNewline(query, indent);
					query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
					appendNewline(query, indent);
				}
				query.append("as(").append(targetVertexVar).append("),");
				this.appendNewline(query, indent);
				
				query.append(selectExtractvertexVar).append("not(outE(\"instanceOf\").inV().inE").append(revEdgeLabel).append(".outV())");

				break;

			case SRC_OUTGOING:

				query.append(selectExtractvertexVar);
				if (handleSeparateLinkGraphs) {
					query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
					appendNewline(query, indent);
				}
				query.append("outE").append(revEdgeLabel).append(".inV().inE(\"instanceOf\").outV().")
				       .append("as(").append(targetVertexVar).append("),");
				this.appendNewline(query, indent);
				
				query.append(selectExtractvertexVar);
				if (handleSeparateLinkGraphs) {
					query.append("outE(\"instanceOf\").inV().inE(\"instanceOf\").outV(). // separate link graphs");
					appendNewline(query, indent);
				}
				query.append("not(outE").append(revEdgeLabel).append(".inV())");

				break;

			default:
				break;
			}
		
			// Restores the indent raised above and closes the outer union.
			indent--;
			appendNewline(query, indent);
			query.append(").");

		}
		
		// Downstream processing must not add the target vertex variable again.
		//
		targetResource.setState("addAsVertexVar", false);

	}
}
