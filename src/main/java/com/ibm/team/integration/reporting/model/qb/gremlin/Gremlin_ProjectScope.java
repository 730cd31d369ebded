package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.model.qb.QB_Expression;
import com.ibm.team.integration.reporting.model.qb.QB_Formatter;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_ProjectScope;
import com.ibm.team.integration.reporting.model.qb.QB_Resource;

import java.util.List;

public class Gremlin_ProjectScope extends QB_ProjectScope {

   private static final String PROJECT_AREA_PROP = "process:projectArea";
   /**
    * String form of the project area property. It is matched directly with has() rather than by
    * following an edge.
    */
   private static final String PROJECT_AREA_NODE_PROP = "process:projectArea.string";

   public Gremlin_ProjectScope(QB_GlobalData globalData) {
      super(globalData);
   }

   @Override
   public void doGenerateQuery(StringBuilder query, int indent) {
      QB_Formatter formatter = getFormatter();

      QB_Resource resource = getResource();
      IMetaProperty resourceProperty = getResourceProperty();
      IMetaProperty relatedProperty = getRelatedResourceProperty();
      ProjectScopingType scopingType = getScopingType();

      // We shouldn't try to generate any query blocks if the scoping type is None, or no property was found.
      if (scopingType == ProjectScopingType.None || resourceProperty == null) {
         return;
      }

      String resourcePropertyId = formatter.getPropertyId(resourceProperty);
      List<String> validProjectUris = getProjectURIs();

      // If the resource still has to be added as a vertex variable, project scoping would be its first expression.
      boolean firstReference = resource.getState("addAsVertexVar");
      // This is logged only; generation still continues.
      if (firstReference) {
         logError("Project scoping cannot be the first expression for a resource.", null);
      }

      appendNewline(query, indent);

      // Archived scoping produces steps only for an Optional expression.
      if (scopingType == ProjectScopingType.Archived && getExpressionType() == QB_Expression.QB_ExpressionType.Optional) {
         // If the resource has a project link, keep it only when that project is not archived; otherwise always include it.
         query.append("select(").append(resource.getVertexVar()).append(").");

         // The project property is the resource property unless a related property is given.
         String projectPropertyId = resourcePropertyId;

         // Related resource property results in the related resource PROPERTY being what we look up.
         if (relatedProperty != null) {
            // relatedProperty is actually the property on the related resource.  We'll reuse this as the project property for the routines below.
            projectPropertyId = formatter.getPropertyId(relatedProperty);

            // Hops from the resource across its property edge to the related resource's vertex,
            // which projectPropertyId is then evaluated on. The same hop is repeated in the other
            // branches.
            query.append("outE(").append(formatShortId(resourcePropertyId)).append(").inV().inE(\"instanceOf\").outV().");
            appendNewline(query, indent);
         }

         // The first argument tests for a project edge. The second keeps the resource only when
         // that project's archived.boolean is false.
         query.append("choose(");
         appendNewline(query, indent + 1);
         query.append("outE(").append(formatShortId(projectPropertyId)).append("),");
         appendNewline(query, indent + 1);
         query.append("outE(").append(formatShortId(projectPropertyId)).append(").inV().inE(\"instanceOf\").outV().has(oslc+\"archived.boolean\", false),");
         appendNewline(query, indent + 1);
         query.append("identity() // Since the resource does not have a project, always include it.");
         appendNewline(query, indent);
         query.append(").");
      } else if (scopingType == ProjectScopingType.NoProjects) {
         // A check for no project scoping means our check easily becomes not(out edge to <projectProperty>).  

         query.append("select(").append(resource.getVertexVar()).append(").");

         // The project property is the resource property unless a related property is given.
         String projectPropertyId = resourcePropertyId;

         // Related resource property results in the related resource PROPERTY being what we look up.
         if (relatedProperty != null) {
            // relatedProperty is actually the property on the related resource.  We'll reuse this as the project property for the routines below.
            projectPropertyId = formatter.getPropertyId(relatedProperty);

            query.append("outE(").append(formatShortId(resourcePropertyId)).append(").inV().inE(\"instanceOf\").outV().");
            appendNewline(query, indent);
         }

         // Keeps only resources with no edge for the project property.
         query.append("not(outE(").append(formatShortId(projectPropertyId)).append(")).");
      } else if (scopingType == ProjectScopingType.DoScoping) {
         // This is the standard scoping query, restricting the results to the given project URIs.

         query.append("select(").append(resource.getVertexVar()).append(").");

         // The project property is the resource property unless a related property is given.
         String projectPropertyId = resourcePropertyId;
         
         // Related resource property results in the related resource PROPERTY being what we look up.
         if (relatedProperty != null) {
            // relatedProperty is actually the property on the related resource.  We'll reuse this as the project property for the routines below.
            projectPropertyId = formatter.getPropertyId(relatedProperty);

            query.append("outE(").append(formatShortId(resourcePropertyId)).append(").inV().inE(\"instanceOf\").outV().");
            appendNewline(query, indent);
         }

         // This is an exact match on the formatted id. It applies only when the formatter left
         // "process:projectArea" without a type suffix.
         boolean useProjectAreaNodeProperty = projectPropertyId.equals(PROJECT_AREA_PROP);
         if (useProjectAreaNodeProperty) {
            // For the projectArea property, match the project URIs against its string property instead of traversing the edge.
            query.append("has(").append(formatShortId(PROJECT_AREA_NODE_PROP)).append(", within(");
         } else {
            // Otherwise, follows the project edge and matches the target vertex's "url" against
            // the URIs.
            query.append("outE(").append(formatShortId(projectPropertyId)).append(").inV().has(\"url\", within(");
         }

         // URIs are listed one per line, comma-separated, each in double quotes.
         for (int i = 0; i < validProjectUris.size(); i++) {
            String projectUri = validProjectUris.get(i);

            if (i > 0) {
               query.append(',');
            }

            appendNewline(query, indent + 1);
            query.append('"').append(Gremlin_Filter.escapeLiteral(projectUri)).append('"');
         }

         query.append(")).");
      }
   }

}
