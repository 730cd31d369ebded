/*
 * A local user resource with no fields beyond the base id, name and description. Its user id is
 * its resource id, and equality and hashing follow that id. Both factory methods build straight
 * from the JSON without assigning a new id.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException.UserGroupInvalidInputException;
import com.ibm.team.integration.lqe.lib.usergroup.nls.Messages.MsgKey;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class LocalUser extends RestResourceBase implements IUser {

	private LocalUser(JSONObject json) throws JSONException {
		super(json);
	}

	@Override
	public String getUserId() {
		return getResourceId();
	}

	@Override
	public IResourceType getResourceType() {
		return IResourceType.LOCAL_USER;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		if (o instanceof LocalUser) {
			LocalUser other = (LocalUser) o;
			return this.getUserId().equals(other.getUserId());
		}

		return false;
	}

	@Override
	public int hashCode() {
		return this.getUserId().hashCode();
	}

	@Override
	protected JSONObject toJsonSub() throws JSONException {
		// The empty object means the JSON output holds only the fields the base class adds.
		return new JSONObject();
	}

	public static IUser createNew(JSONObject json)
			throws JSONException, UserGroupInvalidInputException {
		return new LocalUser(json);
    }

	public static IUser restoreExisting(JSONObject json)
			throws JSONException, UserGroupInvalidInputException {
		return new LocalUser(json);
	}

	@Override
	public void validate() throws UserGroupInvalidInputException {
		// check that attribute values are valid
		if (this.getUserId().isEmpty()) {
			throw new UserGroupInvalidInputException(MsgKey.MISSING_USER_ID, this.getName());
		}
	}

}
