/*
 * A local user group with only the base id, name and description. It can be created in code, with
 * a random UUID or a given id, or from JSON through the factory methods. Equality and hashing use
 * the resource id. Validation adds special-character checks on name and description to the base
 * checks. Serializing adds a readOnly flag for one fixed id.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException.UserGroupInvalidInputException;
import com.ibm.team.integration.lqe.lib.usergroup.nls.Messages.MsgKey;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class LocalUserGroup extends RestResourceBase implements IUserGroup {

	public LocalUserGroup(String name) {
		// A missing description is passed as null, which the base class stores as an empty string.
		this(name, null);
	}

	public LocalUserGroup(String name, String description) {
		this(generateResourceId(), name, description);
	}

	/**
	 * Package-private so code in this package can rebuild a group with a known, fixed id.
	 */
	LocalUserGroup(String id, String name, String description) {
		super(id, name, description);
	}

	private LocalUserGroup(JSONObject json) throws JSONException {
		super(json);
	}

	@Override
	public IResourceType getResourceType() {
		return IResourceType.LOCAL_GROUP;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		if (o instanceof LocalUserGroup) {
			LocalUserGroup other = (LocalUserGroup) o;
			return this.getResourceId().equals(other.getResourceId());
		}

		return false;
	}

	@Override
	public int hashCode() {
		return this.getResourceId().hashCode();
	}

	@Override
	protected JSONObject toJsonSub() throws JSONException {
		JSONObject json = new JSONObject();
		// the built-in admin group is marked read-only
		if (getResourceId().equals("588cf039-77bd-35b0-a8d5-1d1fab3f513d")) { //$NON-NLS-1$
			// The flag is stored as the string "true", not as a JSON boolean.
			json.put("readOnly", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return json;
	}

	public static IUserGroup createNew(JSONObject json)
			throws JSONException, UserGroupInvalidInputException {
		// createNew changes the given JSON by giving it a new random id; restoreExisting keeps the
		// stored id.
		return new LocalUserGroup(assignResourceId(json));
	}

	public static IUserGroup restoreExisting(JSONObject json)
			throws JSONException, UserGroupInvalidInputException {
		return new LocalUserGroup(json);
    }

	@Override
	public void validate() throws UserGroupInvalidInputException {
		// check that attribute values are valid
		super.validate();
		if (getName() != null && containsSpecialChars(getName())) {
			throw new UserGroupInvalidInputException(MsgKey.INVALID_CHARS_NAME);
		}
		if (getDescription() != null && containsSpecialChars(getDescription())) {
			throw new UserGroupInvalidInputException(MsgKey.INVALID_CHARS_DESCRIPTION);
		}
	}

}
