package com.ibm.team.integration.lqe.lib.usergroup;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * The methods used to create ILDAPConnection instances from JSON objects differ for
 * creating a new instance vs. rehydrating an instance from persistent storage.
 * 
 * They are not included in the ILDAPConnection interface. Instead, they are provided
 * through a method known as 'getDeserializer'
 */
public interface ILDAPConnectionDeserializer {
    /**
     * Creates an ILDAPConnection from a JSON object
     * 
     * @param json
     *            the input, which should contain values for 'serverURL', 'authType', 'authUser',
     *            'authPassword' and optionally 'name' and 'description'
     * @return a new ILDAPConnection specification object
     */
    ILDAPConnection createNew(JSONObject json) throws JSONException;

    /**
     * Rehydrate a JSON object that was serialized by a previous ILDAPConnection
     * 
     * @param json
     *            the serialized form of a previous ILDAPConnection
     * @return a new ILDAPConnection specification object
     */
    ILDAPConnection restoreExisting(JSONObject json) throws JSONException;

}
