/*
 * Immutable holder of a user's identity fields, set once in the constructor and exposed through
 * the IUser getters.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.ibm.team.integration.reporting.common.metamodel.IUser;

/**
 * A user of a data source, as read from the LQE user resources or the DW user view.
 */
public class User implements IUser {

	private final String id;
	private final String userId;
	private final String name;
	private final String email;
	private final boolean archived;

	/**
	 * @param id the resource id (URI) of the user
	 * @param userId the login id of the user
	 * @param name the display name
	 * @param email the mailbox of the user
	 * @param archived whether the user is archived
	 */
	public User(String id, String userId, String name, String email, boolean archived) {
		this.id = id;
		this.userId = userId;
		this.name = name;
		this.email = email;
		this.archived = archived;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public boolean isArchived() {
		return archived;
	}

	@Override
	public String toString() {
		// The email and the archived flag are left out of the text form. Example: a user built
		// with ("id1", "login1", "Name One", ...) prints as User(id1, login1, Name One). No equals
		// is defined, so two users with the same id are still different objects.
		return "User(" + id + ", " + userId + ", " + name + ')';
	}
}
