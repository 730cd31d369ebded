/*
 * Metamodel query filter for users: passes "users" to its parent and supplies "Name" and "User:ID"
 * as the query variables.
 */
package com.ibm.team.integration.reporting.model.filters;

import com.fasterxml.jackson.databind.JsonNode;

public class UserSelectFilterItem extends MetamodelQueryFilterItem {

	public UserSelectFilterItem(JsonNode node) {
		super(node, "users");
	}

	@Override
	protected String getQueryDisplayNameVariable() {
		return "Name";
	}

	@Override
	protected String getQuerySubjectVariable() {
		return "User:ID";
	}

}
