package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.VocabularyEntity;

/**
 * Map field whose values are child resources wrapped as VocabularyEntity; replacing a value
 * deletes the old child's own statements as well as the link to it.
 */
public class VocabularyMapField extends AbstractMapField<VocabularyEntity>{


	public VocabularyMapField(Resource entity, Resource type, String name) {
		super(entity, type, name);
	}

	@Override
	VocabularyEntity getValue(RDFNode node) {
		return new VocabularyEntity(s, node.asResource());
	}

	@Override
	void setValue(Property property, VocabularyEntity value) {
		
		// Ensure that the child resource belongs to the same model as the parent resource
		if (value != null && !s.getModel().equals(value.getModel())) {
			throw new IllegalArgumentException("child resource must be backed by the same model instance as parent resource");
		}
		// Remove any previously set values for this field
		// and delete the sub-resources
		for(Statement stmt: s.listProperties(property).toSet()){
			// toSet() copies the statements first because the model changes inside the loop; each
			// object must be a resource for getResource() to succeed.
			s.getModel().removeAll(stmt.getResource(), null, null);
		}			
		// Runs after the child cleanup, since these links are what locate the children.
		s.removeAll(property);
		
		// A null value just clears the field.
		if(value!=null){
			s.addProperty(property, value);
		}
	}

}
