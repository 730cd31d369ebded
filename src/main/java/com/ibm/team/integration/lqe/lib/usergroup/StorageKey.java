/*
 * Builds the string key for storing a user group entity in the key-value store from a key type and
 * a resource id, and keeps both parts readable.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

/**
 * Storage key for KV storage of user group entities
 *
 */
public class StorageKey {
    
    private static final String RESOURCE_ID_PROPERTY = "id";
    
    public enum KeyType {
        GROUP_MEMBERS,
        LDAP_CONNECTION,
        PRIMARY_LDAP_CONNECTION,
        USER_GROUP
    }
    
    private final String keyStr;
    private final String resourceId;
    private final KeyType type;
    
    /**
     * StorageKeyFactory makes the key string from the type name and one id parameter, and toString
     * returns it.
     */
    public StorageKey(KeyType type, String resourceId) {
        
        final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put(RESOURCE_ID_PROPERTY, resourceId);
        keyStr =  StorageKeyFactory.createStorageKey(type.name(), params);
        this.resourceId = resourceId;
        this.type = type;
    }
    
    /**
     * The type is supplied by the caller, not read from the string; the key is rebuilt from that
     * type and the extracted id.
     */
    static StorageKey parse(String keyStr, KeyType type) {
        String groupId = StorageKeyFactory.getParamFromKey(keyStr, RESOURCE_ID_PROPERTY);
        
        return new StorageKey(type, groupId);
    }
    
    @Override
    public String toString() {
        return keyStr;
    }
    
    public String getResourceId() {
        return resourceId;
    }
    
    public KeyType getKeyType() {
        return type;
    }
}
