/*
 * An LDAP user resource built from JSON. The base class reads id, name and description; this class
 * adds the "dn" and "ldapConnId" values, trimmed and with null turned into an empty string.
 * Identity is the user id, which is the resource id. Both factory methods construct straight from
 * the given JSON, so createNew keeps whatever id the JSON already carries.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException.UserGroupInvalidInputException;
import com.ibm.team.integration.lqe.lib.usergroup.nls.Messages.MsgKey;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class LDAPUser extends RestResourceBase implements ILDAPUser {

	private final String distinguishedName;
	private final String ldapConnId;

	public LDAPUser(JSONObject json) throws JSONException {
		super(json);
		this.distinguishedName = trim(json.getString("dn"));
		this.ldapConnId =  trim(json.getString("ldapConnId"));
	}

	@Override
	public IResourceType getResourceType() {
		return IResourceType.LDAP_USER;
	}

	@Override
	public String getUserId() {
		return getResourceId();
	}

	@Override
	public String getDN() {
		return distinguishedName;
	}

	@Override
	public String getConnectionId() {
		return ldapConnId;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		// Only other LDAPUser instances can match, and only the user id is compared: two users
		// with the same id but different DNs are equal.
		if (o instanceof LDAPUser) {
			LDAPUser other = (LDAPUser) o;
			return this.getUserId().equals(other.getUserId());
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same user id that equals compares, keeping the two consistent.
		return this.getUserId().hashCode();
	}


	@Override
	public void validate() throws UserGroupInvalidInputException {
		// check that attribute values are valid
		if (getUserId().isEmpty()) {
			throw new UserGroupInvalidInputException(MsgKey.MISSING_USER_ID, getName());
		}

		if (distinguishedName.isEmpty()) {
			throw new UserGroupInvalidInputException(MsgKey.MISSING_USER_DN, getName());
		}
		if (ldapConnId.isEmpty()) {
			throw new UserGroupInvalidInputException(MsgKey.MISSING_LDAP_CONNECTION_ID, getName());
		}

	}


	@Override
	protected JSONObject toJsonSub() throws JSONException {
		// Adds only the LDAP-specific fields; toJson in the base class then puts in id, name, type
		// and description.
		JSONObject json = new JSONObject();
		json.put("dn", this.distinguishedName);
		json.put("ldapConnId", this.ldapConnId);
		return json;
	}

	public static ILDAPUser createNew(JSONObject json)
			throws JSONException, UserGroupInvalidInputException {
		return new LDAPUser(json);
    }

	public static ILDAPUser restoreExisting(JSONObject json)
			throws JSONException, UserGroupInvalidInputException {
		return new LDAPUser(json);
	}

}
