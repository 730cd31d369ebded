/*
 * Base of every field type: it checks its arguments and fixes the subject resource s and the
 * property p that subclasses read and write.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

/**
 * Base of the fields of a legacy config entity: the values of a field are the objects of the
 * property "&lt;type URI&gt;.&lt;name&gt;" on the entity resource.
 */
public abstract class AbstractField {

	/** The entity resource holding the field. */
	final Resource s;

	/** The property of the field. */
	final Property p;

	AbstractField(Resource entity, Resource type, String name) {
		if (entity == null) {
			throw new IllegalArgumentException("entity must not be null"); //$NON-NLS-1$
		}
		if (type == null) {
			throw new IllegalArgumentException("type must not be null"); //$NON-NLS-1$
		}
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("name must not be null or empty"); //$NON-NLS-1$
		}
		this.s = entity;
		// Example: name title on a type with URI T gives property T.title, so fields with the same
		// name on different types never share a property.
		this.p = ResourceFactory.createProperty(type.getURI() + "." + name); //$NON-NLS-1$
	}
}
