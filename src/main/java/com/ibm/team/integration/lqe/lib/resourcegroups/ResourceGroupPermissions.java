/*
 * Holds one resource group's permissions: whether they inherit from the parent, the authorized
 * users keyed by user id, the authorized user group ids, and a version. Instances are built by
 * parsing stored JSON bytes or a JSON object, or directly from values, and toJSON writes the same
 * three keys back. Everything but the version is fixed at construction; the version can be updated
 * after a write so the object reflects the stored state.
 */
package com.ibm.team.integration.lqe.lib.resourcegroups;

import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.integration.lqe.lib.utils.ObjectComparator;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 *
 * Represents a group and its permissions backed by the key value store
 *
 */
public class ResourceGroupPermissions implements IResourceGroupPermissions {

    /**
     * Orders users for JSON output by passing each user's id to ObjectComparator as the primary
     * key, together with the locale the comparator was built with.
     */
    public static class UserComparator extends ObjectComparator<IUser> {
        public UserComparator(Locale locale) {
            super(locale);
        }

        /* (non-Javadoc)
        * @see com.ibm.team.integration.lqe.lib.utils.ObjectComparator#getPrimaryKey(java.lang.Object)
        */
        @Override
        public String getPrimaryKey(IUser obj) {
            return obj.getUserId();
        }

    };

    private final boolean inheritPermissions;
    private final Map<String, IUser> users;
    private final Set<String> groupIds;
    /**
     * Not final, because the store creates an instance before writing it and only learns the new
     * version from the key value store afterwards.
     */
    private long version;

    /**
     * Constructs a ResourceGroupPermissions object
     * @param json serialized form of the permissions.
     * @param version
     * @throws org.apache.wink.json4j.JSONException
     */
    public ResourceGroupPermissions(byte json[], Long version) throws JSONException {
        // Parses the bytes into a JSON object and hands it to the JSON constructor, so both paths
        // share one parsing routine.
        this(new LqeJsonObject(new ByteArrayInputStream(json)),version);
    }

    /**
     * Constructs a ResourceGroupPermissions object
     * @param permissionJson a json object representing the class.
     * @param version
     * @throws org.apache.wink.json4j.JSONException
     */
    public ResourceGroupPermissions(JSONObject permissionJson, Long version) throws JSONException {
        // Users and group ids are collected into local builders first, so the final fields are
        // assigned only after parsing has succeeded.
        Map<String, IUser> userMapBuilder = new HashMap<String, IUser>();
        Set<String> userGroupIDsBuilder = new HashSet<String>();

        try {
            if (permissionJson.containsKey("authorizedUsers")) { //$NON-NLS-1$
                JSONArray users = permissionJson.getJSONArray("authorizedUsers"); //$NON-NLS-1$
                for (Object userObj : users) {
                    // Entries in authorizedUsers that are not JSON objects are skipped. If two
                    // entries share a user id, the later one replaces the earlier one in the map.
                    if (userObj instanceof JSONObject) {
                        IUser user = new User((JSONObject) userObj);
                        userMapBuilder.put(user.getUserId(), user);
                    }
                }
            }

            if (permissionJson.containsKey("authorizedUserGroupIDs")) { //$NON-NLS-1$
                // The ids are copied into a set, so duplicate ids in the JSON array collapse to
                // one entry.
                userGroupIDsBuilder.addAll(permissionJson.getJSONArray("authorizedUserGroupIDs")); //$NON-NLS-1$
            }
        } catch(JSONException e) {
            // A JSONException is rethrown unchanged so that it is not wrapped a second time by the
            // general catch below.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a user entry that cannot be built, is wrapped so the
            // constructor only declares JSONException.
            throw new JSONException(e);
        }

        // Read after the try block, so a problem with this key comes straight from getBoolean as a
        // JSONException.
        this.inheritPermissions = permissionJson.getBoolean("inheritPermissions"); //$NON-NLS-1$
        this.users = Collections.unmodifiableMap(userMapBuilder);
        this.groupIds = Collections.unmodifiableSet(userGroupIDsBuilder);
        // The Long is unboxed here, so passing a null version throws a NullPointerException.
        this.version = version;
    }

    /**
     * Creates an instance of the class from the given values.
     * @param inheritPermissions
     * @param users
     * @param groupIds
     * @param version
     */
    public ResourceGroupPermissions(boolean inheritPermissions, Map<String, IUser> users, Set<String> groupIds, long version) {
        super();
        this.inheritPermissions = inheritPermissions;
        if (users == null) {
            this.users = Collections.emptyMap();
        } else {
            // Collections.unmodifiableMap returns a read-only view of the caller's map, so later
            // changes the caller makes to that map still show through this object.
            this.users = Collections.unmodifiableMap(users);
        }
        if (groupIds == null) {
            this.groupIds = Collections.emptySet();
        } else {
            this.groupIds = Collections.unmodifiableSet(groupIds);
        }

        this.version = version;
    }

    @Override
    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public boolean getInheritPermissions() {
        return inheritPermissions;
    }

    @Override
    public Map<String, IUser> getAuthorizedUsers() {
        return users;
    }

    @Override
    public Set<String> getAuthorizedUserGroupIDs() {
        return groupIds;
    }

    @Override
    public JSONObject toJSON(Locale locale) throws JSONException {
        JSONObject json = new JSONObject();

        // Empty user and group collections are left out of the output. The JSON constructor treats
        // those missing keys as empty, so an instance still survives a write and read.
        json.put("inheritPermissions",getInheritPermissions()); //$NON-NLS-1$

        // Authorized Users
        if (getAuthorizedUsers().size() > 0) {
            JSONArray arr = new JSONArray();
            ArrayList<IUser> userArray = new ArrayList<IUser>(
                    getAuthorizedUsers().values());
            // With a null locale the users keep the HashMap's iteration order. The store always
            // passes null.
            if (locale != null) {
                Collections.sort(userArray, new UserComparator(locale));
            }
            for (IUser user : userArray) {
                arr.add(user.getJSON());
            }
            json.put("authorizedUsers", arr); //$NON-NLS-1$
        }
        // Authorized User Group IDs
        if (getAuthorizedUserGroupIDs().size() > 0) {
            json.put("authorizedUserGroupIDs", new JSONArray(getAuthorizedUserGroupIDs())); //$NON-NLS-1$
        }
        return json;
    }
}
