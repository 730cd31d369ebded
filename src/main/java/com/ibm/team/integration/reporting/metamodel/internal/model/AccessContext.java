/*
 * An immutable pair of an id and a type, both set once in the constructor.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.ibm.team.integration.reporting.common.metamodel.IAccessContext;

/**
 * An access context of a user on a data source: a project area, team area or LQE access context,
 * identified by its id and the kind of context it is.
 */
public class AccessContext implements IAccessContext {

	private final String id;
	private final String type;

	public AccessContext(String id, String type) {
		this.id = id;
		this.type = type;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getType() {
		return type;
	}

	/**
	 * The user's access context digest is built from this form, so it must depend only on the type
	 * and the id.
	 */
	@Override
	public String toString() {
		// Example: type "project" and id "p1" give "project:p1"; a null part is written as "null".
		// No equals or hashCode is defined, so instances compare by identity.
		return type + ':' + id;
	}
}
