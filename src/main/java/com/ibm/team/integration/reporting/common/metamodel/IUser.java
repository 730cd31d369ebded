/*
 * Read-only view of a user: two ids, name, email and archived flag.
 */
package com.ibm.team.integration.reporting.common.metamodel;

public interface IUser {
	String getId();
	String getName();
	String getEmail();
	boolean isArchived();
	String getUserId();
}
