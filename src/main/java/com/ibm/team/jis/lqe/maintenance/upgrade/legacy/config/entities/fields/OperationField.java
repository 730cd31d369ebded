/*
 * Links the entity to one child OperationEntity in the same model. get wraps the linked child with
 * s as its anchor, and set swaps the link.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.OperationEntity;

/**
 * Field holding one child OperationEntity resource; replacing it deletes the old child's own
 * statements as well as the link to it.
 */
public class OperationField extends AbstractField {

	public OperationField(Resource entity, Resource type, String name) {
		super(entity, type, name);
	}

	public OperationEntity get() {
		Statement stmt = s.getProperty(p);
		return stmt == null ? null : new OperationEntity(s, stmt.getResource());
	}

	public void set(OperationEntity value) {
		if (value != null && !s.getModel().equals(value.getModel())) {
			throw new IllegalArgumentException("child resource must be backed by the same model instance as parent resource"); //$NON-NLS-1$
		}
		// toSet takes a snapshot, so removing statements inside the loop does not disturb the
		// listing. A child equal to the new value keeps its own statements.
		for (Statement stmt : s.listProperties(p).toSet()) {
			if (value == null || !stmt.getObject().equals(value)) {
				s.getModel().removeAll(stmt.getResource(), null, null);
			}
		}
		s.removeAll(p);
		if (value != null) {
			s.addProperty(p, value);
		}
	}
}
