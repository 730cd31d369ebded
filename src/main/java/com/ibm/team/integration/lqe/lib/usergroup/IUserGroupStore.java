package com.ibm.team.integration.lqe.lib.usergroup;

import java.util.Set;

/**
 * Stores user groups and their memberships. Update, remove and membership changes take the version
 * the caller acted on, and they can fail as stale data if that version is out of date. The same
 * operations can also be refused as forbidden, and update can reject invalid input. Reads can fail
 * with storage errors or, for a single id, not found. Group membership lookups can include nested
 * groups and the special everyone group. Removing an LDAP connection's references touches every
 * LDAP group, so it can fail as stale or forbidden part way through.
 */
public interface IUserGroupStore {
    /**
     * @return a list of all user groups
     */
    RestSet<IUserGroup> getAllGroups() throws UserGroupException.UserGroupStorageException;

    /**
     * @param id
     *            of the user group to retrieve
     * @return the group
     */
    IUserGroup getGroupById(String id) throws UserGroupException.UserGroupResourceNotFoundException,
            UserGroupException.UserGroupStorageException;

    /**
     * @return the special "everyone" group
     */
    IUserGroup getEveryoneGroup() throws UserGroupException.UserGroupStorageException,
            UserGroupException.UserGroupResourceNotFoundException;

    /**
     * Adding takes no version argument. A duplicate key or invalid input is rejected.
     */
    IUserGroup addGroup(IUserGroup group) throws UserGroupException.UserGroupStorageException,
            UserGroupException.UserGroupDuplicateKeyException, UserGroupException.UserGroupInvalidInputException;

    /**
     * Updates the specified group
     * 
     * @param group
     * @param version
     *            a version number, used to ensure that the group being updated is the
     *            one on which the user was asked to take action
     * @return the updated group
     * @throws UserGroupStaleDataException
     * @throws UserGroupResourceNotFoundException
     * @throws UserGroupStorageException
     */
    IUserGroup updateGroup(IUserGroup group, long version)
            throws UserGroupException.UserGroupStorageException, UserGroupException.UserGroupInvalidInputException,
            UserGroupException.UserGroupResourceNotFoundException, UserGroupException.UserGroupStaleDataException, UserGroupException.UserGroupForbiddenException;

    /**
     * Removes the specified group
     * 
     * @param id
     * @param version
     *            a version number, used to ensure that the group being removed is the
     *            one on which the user was asked to take action
     * @throws UserGroupStaleDataException
     * @throws UserGroupResourceNotFoundException
     * @throws UserGroupStorageException
     */
    void removeGroup(String id, long version)
            throws UserGroupException.UserGroupStorageException, UserGroupException.UserGroupResourceNotFoundException,
            UserGroupException.UserGroupStaleDataException, UserGroupException.UserGroupForbiddenException;

    /**
     * Removes references to the specified LDAP connection from all LDAP groups
     * 
     * @param connectionId
     * @throws UserGroupStorageException
     * @throws UserGroupResourceNotFoundException
     * @throws UserGroupStaleDataException
     */
    void removeLdapConnectionReferences(String connectionId) throws UserGroupException.UserGroupStorageException,
            UserGroupException.UserGroupResourceNotFoundException, UserGroupException.UserGroupStaleDataException, UserGroupException.UserGroupForbiddenException;

    /**
     * @param groupId
     * @return the users in the group with the specified ID
     */
    RestSet<IUser> getUsersInGroup(String groupId)
            throws UserGroupException.UserGroupStorageException, UserGroupException.UserGroupResourceNotFoundException;

    /**
     * Updates the user list associated for the input group
     * 
     * @param groupId
     * @param users
     * @throws UserGroupResourceNotFoundException
     * @throws UserGroupStaleDataException
     * @throws UserGroupStorageException
     */
    VersionInfo setUsersInGroup(String groupId, Set<IUser> users, long version)
            throws UserGroupException.UserGroupResourceNotFoundException,
            UserGroupException.UserGroupStaleDataException, UserGroupException.UserGroupStorageException, UserGroupException.UserGroupForbiddenException;

    /**
     * Returns the list of user groups a given user belong to
     * 
     * @param userId
     * @param nested
     *            - option for getting nested groups
     * @param includeEveryone
     *            - option for adding everyone group in list
     * @return the list of user groups which given user id belong to
     * @throws UserGroupStorageException
     */
    RestSet<String> getGroupsUserBelongsTo(String userId, boolean nested, boolean includeEveryone)
            throws UserGroupException.UserGroupStorageException;

}
