package com.ibm.team.integration.lqe.lib.usergroup;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Common contract for stored resources: identity, JSON forms, type tag, version info and
 * validation.
 */
public interface IRestResource extends HasVersionInfo {
    String getResourceId();

    String getName();

    String getDescription();

    /**
     * @return A JSON object representing the resource
     * @throws JSONException
     */
    JSONObject toJson() throws JSONException;

    /**
     * @return an efficient byte representation of this resource
     * @throws JSONException
     */
    byte[] toJsonBytes() throws JSONException;

    /**
     * @return the resource type
     */
    IResourceType getResourceType();

    /**
     * Pairs with getVersionInfo inherited from HasVersionInfo.
     */
    void setVersionInfo(VersionInfo info);

    /**
     * Must be defined in subclasses to do whatever validation is needed. Assume all components
     * are defined.
     * 
     * @throws UserGroupInvalidInputException
     */
    void validate() throws UserGroupException.UserGroupInvalidInputException;

}
