/*
 * Storage contract for LDAP connections: list them, fetch one by id, add, update and remove them,
 * and record which id is primary. Update and removal take a version number and may throw a
 * stale-data exception. Adding may throw a duplicate-key exception. getDeserializer supplies the
 * factory that turns JSON into connection objects.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

public interface ILDAPConnectionStore {
    ILDAPConnectionDeserializer getDeserializer();

    RestSet<ILDAPConnection> getAllConnections() throws UserGroupException.UserGroupStorageException;

    ILDAPConnection getConnectionById(String id) throws UserGroupException.UserGroupStorageException,
            UserGroupException.UserGroupResourceNotFoundException;

    ILDAPConnection addConnection(ILDAPConnection conn) throws UserGroupException.UserGroupStorageException,
            UserGroupException.UserGroupDuplicateKeyException, UserGroupException.UserGroupInvalidInputException;

    ILDAPConnection updateConnection(ILDAPConnection conn, long version)
            throws UserGroupException.UserGroupStorageException, UserGroupException.UserGroupInvalidInputException,
            UserGroupException.UserGroupResourceNotFoundException, UserGroupException.UserGroupStaleDataException;

    void removeConnection(String id, long version) throws UserGroupException.UserGroupStorageException,
            UserGroupException.UserGroupResourceNotFoundException, UserGroupException.UserGroupStaleDataException;

    String getPrimaryConnection() throws UserGroupException.UserGroupStorageException;

    void setPrimaryConnection(String id) throws UserGroupException.UserGroupStorageException;

}
