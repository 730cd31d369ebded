/*
 * Wraps a JSON object that holds a user's id, either supplied whole or built from an id string.
 * The id is read back from that object on each call, and getJSON returns the same object, so later
 * changes to it show in getUserId.
 */
package com.ibm.team.integration.lqe.lib.resourcegroups;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class User implements IUser {
    private final static String JSON_KEY_ID = "id"; //$NON-NLS-1$
    private final JSONObject json;

    public User(JSONObject json) {
        if (json == null) {
            throw new IllegalArgumentException("json must not be null");
        } else if (! json.containsKey(JSON_KEY_ID)) {
            throw new IllegalArgumentException("JSON missing key '" + JSON_KEY_ID + "'");
        }
        this.json = json;
    }

    public User(String userId) {
        if (userId == null) {
            throw new IllegalArgumentException("userId must not be null");
        }
        this.json = new JSONObject();
        try {
            json.put(JSON_KEY_ID, userId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getUserId() {
        try {
            return json.getString(JSON_KEY_ID);
        } catch (JSONException e) {
            throw new IllegalStateException("Error getting key '" + JSON_KEY_ID + "'");
        }
    }

    @Override
    public JSONObject getJSON() {
        return json;
    }
}
