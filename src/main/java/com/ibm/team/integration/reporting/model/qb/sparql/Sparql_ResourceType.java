/*
 * Writes the triple that ties a resource's concept variable to its type. It is written on one
 * line, or through an intermediate "_instanceShape" variable when a related property is set; for
 * example ?r prop ?r_instanceShape. ?r_instanceShape rel Type. Nothing is written without a type
 * property and a type id.
 */
package com.ibm.team.integration.reporting.model.qb.sparql;

import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_Resource;
import com.ibm.team.integration.reporting.model.qb.QB_ResourceType;
import com.ibm.team.integration.reporting.model.qb.QB_Variable;

public class Sparql_ResourceType extends QB_ResourceType {

    public Sparql_ResourceType(QB_GlobalData globalData) {
        super(globalData);
    }

    @Override
	public void doGenerateQuery(StringBuilder query, int indent)
	{	 	
    	QB_Resource resource = getResource();
        IMetaProperty resourceProperty = getResourceProperty();
        IMetaProperty relatedProperty = getRelatedResourceProperty();
        String typeId = getTypeId();

        if (resourceProperty == null || typeId == null) return;	    

        QB_Variable resourceVar = resource.getResourceVar();

        // Create an ignored variable that can be used to ignore some predicates
        QB_Variable ignoreVar = createVariable(resourceVar.getRawName() + "_ignoreType");
        QB_Variable oslcShapeVar = createVariable(resourceVar.getRawName() + "_instanceShape");
        	        
        // Generate a statement linking the type to the bind parameter
        appendNewline(query, indent);
        query.append(resource.getConceptVar());
        query.append(' ');
        query.append(formatShortId(resourceProperty.getShortID()));
        query.append(' ');
        if (relatedProperty != null) {
            query.append(oslcShapeVar);
            query.append(". ");
            appendNewline(query, indent);
            query.append(oslcShapeVar);
            query.append(' ');
            query.append(formatShortId(relatedProperty.getShortID()));
            query.append(' ');
        }
        // An empty type id puts the "_ignoreType" variable in the object slot. Any value then
        // matches, so the pattern only requires that the property be present.
        if (typeId.isEmpty()) {
        	query.append(ignoreVar);
        } else {
        	query.append(formatShortId(typeId));
        }
        query.append(". ");        		        	
	}
}
