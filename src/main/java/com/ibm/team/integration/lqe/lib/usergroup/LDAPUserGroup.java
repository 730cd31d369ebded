/*
 * An LDAP group resource that holds a DN and an LDAP connection id on top of the base id, name and
 * description. The constructor is private, so instances come only from the factory methods.
 * createNew writes a fresh random UUID into the given JSON, changing that object, and then builds
 * the group through restoreExisting. Equality and hashing use the resource id only.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException.UserGroupInvalidInputException;
import com.ibm.team.integration.lqe.lib.usergroup.nls.Messages.MsgKey;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class LDAPUserGroup extends RestResourceBase implements ILDAPUserGroup {

	private final String ldapConnId;
	private final String distinguishedName;

	private LDAPUserGroup(JSONObject json) throws JSONException {
		super(json);
		this.distinguishedName = trim(json.getString("dn"));
		this.ldapConnId =  trim(json.getString("ldapConnId"));
	}

	@Override
	public String getDN() {
		return this.distinguishedName;
	}

	@Override
	public String getConnectionId() {
		return this.ldapConnId;
	}

	@Override
	public IResourceType getResourceType() {
		return IResourceType.LDAP_GROUP;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		if (o instanceof LDAPUserGroup) {
			LDAPUserGroup other = (LDAPUserGroup) o;
			// Groups with the same resource id are equal even when their DN or connection id
			// differ.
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
		json.put("dn", this.distinguishedName);
		json.put("ldapConnId", this.ldapConnId);
		return json;
	}

	public static ILDAPUserGroup createNew(JSONObject json)
			throws JSONException, UserGroupInvalidInputException {
		// The JSON object passed in gets its "id" replaced by a new UUID before construction.
		return restoreExisting(assignResourceId(json));
	}

	public static ILDAPUserGroup restoreExisting(JSONObject json)
			throws JSONException, UserGroupInvalidInputException {
		return new LDAPUserGroup(json);
    }


	@Override
	public void validate() throws UserGroupInvalidInputException {
		// check that attribute values are valid
		super.validate();
		if (this.distinguishedName.isEmpty()) {
			throw new UserGroupInvalidInputException(MsgKey.MISSING_GROUP_DN, getName());
		}
		if (this.ldapConnId.isEmpty()) {
			throw new UserGroupInvalidInputException(MsgKey.MISSING_LDAP_CONNECTION_ID, getName());
		}
		// Rejects a description containing any of * " / \ : ? < > |; for example "a/b" fails.
		if (getDescription() != null && containsSpecialChars(getDescription())) {
			throw new UserGroupInvalidInputException(MsgKey.INVALID_CHARS_DESCRIPTION);
		}
	}

}
