/*
 * Represents a user known only by a resource id. The user id is the resource id, and equality and
 * hashing both use that id. The class adds no JSON beyond what RestResourceBase writes. createNew
 * and restoreExisting both call the private constructor, so new and restored users are built the
 * same way.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

import com.ibm.team.integration.lqe.lib.usergroup.nls.Messages;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class JtsUser extends RestResourceBase implements IUser {
    private JtsUser(JSONObject props) throws JSONException {
        super(props);
    }

    @Override
    public String getUserId() {
        return getResourceId();
    }

    @Override
    public IResourceType getResourceType() {
        return IResourceType.JTS_USER;
    }

    @Override
    public boolean equals(Object rhs) {
        if (rhs == this) {
            return true;
        }
        if (rhs instanceof JtsUser) {
            JtsUser that = (JtsUser) rhs;
            // Only another JtsUser can be equal; a different IUser type with the same id is not.
            return this.getUserId().equals(that.getUserId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.getUserId().hashCode();
    }

    @Override
    protected JSONObject toJsonSub() throws JSONException {
        // An empty object, because a JTS user has no extra properties.
        return new JSONObject();
    }

    public static IUser createNew(JSONObject props) throws JSONException,
            UserGroupException.UserGroupInvalidInputException {
        return new JtsUser(props);
    }

    public static IUser restoreExisting(JSONObject props) throws JSONException,
            UserGroupException.UserGroupInvalidInputException {
        return new JtsUser(props);
    }

    @Override
    public void validate() throws UserGroupException.UserGroupInvalidInputException {
        // Only an empty id is rejected here; the id itself is taken to be present.
        if (getUserId().isEmpty()) {
            throw new UserGroupException.UserGroupInvalidInputException(Messages.MsgKey.MISSING_USER_ID, getName());
        }
    }
}
