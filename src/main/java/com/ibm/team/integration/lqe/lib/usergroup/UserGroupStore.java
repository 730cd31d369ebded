/*
 * Groups and their member lists sit under separate keys of one key-value store, each with its own
 * version, so changing members never conflicts with editing the group. Reads go through toGroup,
 * which attaches the store entry's version and timestamp. Writes pass the version the caller last
 * read to the store, and a mismatch becomes a stale-data error. Writes by group id refuse the
 * Everyone id, and reads return the fixed in-memory group for it. Membership lookups by user are
 * handed to a UserManager built on the same reader.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException.UserGroupDuplicateKeyException;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException.UserGroupForbiddenException;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException.UserGroupInvalidInputException;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException.UserGroupResourceNotFoundException;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException.UserGroupStaleDataException;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException.UserGroupStorageException;
import com.ibm.team.integration.lqe.lib.usergroup.nls.Messages.MsgKey;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.wink.json4j.JSONException;

/**
 * Keeps user groups and their members in the config store: each group under its USER_GROUP key,
 * its members under its GROUP_MEMBERS key. The built-in Everyone group holds every user; it is
 * not stored and cannot be changed or removed.
 */
public class UserGroupStore implements IUserGroupStore {

	/**
	 * Reserved name: checkGroup rejects any stored group with exactly this name (the comparison is
	 * case-sensitive), and getEveryoneGroup gives it to the in-memory group.
	 */
	static final String EVERYONE_GROUP_NAME = "Everyone"; //$NON-NLS-1$

	private final IKeyValueStore<ConfigStoreId> kvStore;
	private final UserManager userManager;

	public UserGroupStore(IKVStoreReader<ConfigStoreId> kvReader) {
		if (kvReader == null) {
			throw new IllegalArgumentException("kvReader must not be null"); //$NON-NLS-1$
		}
		// The store and the UserManager both come from the same reader, so group writes made here
		// and membership lookups made there work on the same data.
		this.kvStore = kvReader.getKeyValueStore();
		this.userManager = new UserManager(kvReader);
	}

	private static boolean isEveryone(String groupId) {
		return UserGroupUtil.generateEveryoneGroupId().equals(groupId);
	}

	/**
	 * groupKey and membersKey give two different keys for one group id, so a group's data and its
	 * member list are stored and versioned apart.
	 */
	private static String groupKey(String groupId) {
		return new StorageKey(StorageKey.KeyType.USER_GROUP, groupId).toString();
	}

	private static String membersKey(String groupId) {
		return new StorageKey(StorageKey.KeyType.GROUP_MEMBERS, groupId).toString();
	}

	/**
	 * Stored bytes hold no version, so the entry's version and timestamp are attached here. A
	 * parse or validation failure means the stored data is bad, so it becomes a storage error
	 * rather than an input error.
	 */
	private static IUserGroup toGroup(KeyValuePair kvp) throws UserGroupStorageException {
		try {
			IUserGroup group = UserGroupUtil.restoreExistingGroupFromBytes(kvp.value);
			group.setVersionInfo(new VersionInfo(kvp.version, kvp.timestamp));
			return group;
		} catch (JSONException e) {
			throw new UserGroupStorageException(e, MsgKey.GROUP_JSON_ERROR);
		} catch (UserGroupInvalidInputException e) {
			throw new UserGroupStorageException(e, MsgKey.STORAGE_ERROR, e.getMessage());
		}
	}

	@Override
	public RestSet<IUserGroup> getAllGroups() throws UserGroupStorageException {
		Set<IUserGroup> groups = new HashSet<IUserGroup>();
		// Everyone is never stored, so it is added by hand; the set as a whole carries no version
		// (null).
		groups.add(getEveryoneGroup());
		try {
			// Selects the group entries with a pattern made of the USER_GROUP key type followed by
			// %; one unreadable entry fails the whole listing.
			for (KeyValuePair kvp : kvStore.find(StorageKey.KeyType.USER_GROUP + "%", null, null)) { //$NON-NLS-1$
				groups.add(toGroup(kvp));
			}
		} catch (KeyValueStoreException e) {
			throw new UserGroupStorageException(e, MsgKey.STORAGE_ERROR, e.getMessage());
		}
		return new RestSet<IUserGroup>(groups, null);
	}

	@Override
	public IUserGroup getGroupById(String id) throws UserGroupResourceNotFoundException, UserGroupStorageException {
		// Everyone never reaches the store, so looking it up cannot fail with not found.
		if (isEveryone(id)) {
			return getEveryoneGroup();
		}
		try {
			return toGroup(kvStore.get(groupKey(id)));
		} catch (KeyNotFoundException e) {
			throw new UserGroupResourceNotFoundException(e, MsgKey.GROUP_NOT_FOUND, id);
		} catch (KeyValueStoreException e) {
			throw new UserGroupStorageException(e, MsgKey.STORAGE_ERROR, e.getMessage());
		}
	}

	@Override
	public IUserGroup getEveryoneGroup() throws UserGroupStorageException {
		IUserGroup everyone = new LocalUserGroup(UserGroupUtil.generateEveryoneGroupId(), EVERYONE_GROUP_NAME, null);
		// Built anew on each call with a fixed version 1 and timestamp 0, so every caller sees the
		// same version for a group that never changes.
		everyone.setVersionInfo(new VersionInfo(1, new Timestamp(0)));
		return everyone;
	}

	/**
	 * Checks the group and that no other group has its name.
	 */
	private void checkGroup(IUserGroup group) throws UserGroupInvalidInputException, UserGroupStorageException {
		// Order: the group's own checks run first, then the reserved-name check, then a scan of
		// all groups. The scan reads every stored group, so each add or update costs a full
		// listing.
		group.validate();
		if (EVERYONE_GROUP_NAME.equals(group.getName())) {
			throw new UserGroupInvalidInputException(MsgKey.CANNOT_HAVE_THE_SAME_NAME_AS_EVERYONE_GROUP, group.getName());
		}
		UserGroupUtil.checkForDuplicateNames(group, getAllGroups().resources());
	}

	@Override
	public IUserGroup addGroup(IUserGroup group) throws UserGroupStorageException, UserGroupDuplicateKeyException, UserGroupInvalidInputException {
		checkGroup(group);
		try {
			kvStore.add(groupKey(group.getResourceId()), group.toJsonBytes());
			// Read back so the result carries the store's version and timestamp; if the entry
			// vanishes between add and get, that is reported as a storage error.
			return toGroup(kvStore.get(groupKey(group.getResourceId())));
		} catch (KeyAlreadyExistsException e) {
			// An existing key means the resource id is already taken; the error names the group.
			throw new UserGroupDuplicateKeyException(e, MsgKey.GROUP_ALREADY_EXISTS, group.getName());
		} catch (JSONException e) {
			throw new UserGroupStorageException(e, MsgKey.GROUP_JSON_ERROR);
		} catch (KeyNotFoundException e) {
			throw new UserGroupStorageException(e, MsgKey.STORAGE_ERROR, e.getMessage());
		} catch (KeyValueStoreException e) {
			throw new UserGroupStorageException(e, MsgKey.STORAGE_ERROR, e.getMessage());
		}
	}

	@Override
	public IUserGroup updateGroup(IUserGroup group, long version) throws UserGroupStorageException, UserGroupInvalidInputException,
			UserGroupResourceNotFoundException, UserGroupStaleDataException, UserGroupForbiddenException {
		final String id = group.getResourceId();
		if (isEveryone(id)) {
			throw new UserGroupForbiddenException(MsgKey.CANNOT_MODIFY_EVERYONE_GROUP);
		}
		// Fails with not found before any other check when the group does not exist.
		final IUserGroup current = getGroupById(id);
		// An LDAP group keeps its DN and connection for life; this check runs only when both the
		// stored group and the given group are LDAP groups.
		if (current instanceof ILDAPUserGroup && group instanceof ILDAPUserGroup) {
			if (!((ILDAPUserGroup) current).getDN().equals(((ILDAPUserGroup) group).getDN())) {
				throw new UserGroupInvalidInputException(MsgKey.LDAP_GROUP_CANT_CHANGE_DN, id);
			}
			if (!((ILDAPUserGroup) current).getConnectionId().equals(((ILDAPUserGroup) group).getConnectionId())) {
				throw new UserGroupInvalidInputException(MsgKey.LDAP_GROUP_CANT_CHANGE_LDAP_CONNECTION, id);
			}
		}
		checkGroup(group);
		try {
			// set succeeds only if version matches the stored one, and it returns the new version.
			// The timestamp is the local clock at return time, not a value read from the store.
			final long newVersion = kvStore.set(groupKey(id), group.toJsonBytes(), version);
			group.setVersionInfo(new VersionInfo(newVersion, new Timestamp(System.currentTimeMillis())));
			return group;
		} catch (KeyNotFoundException e) {
			throw new UserGroupResourceNotFoundException(e, MsgKey.GROUP_NOT_FOUND, id);
		} catch (VersionMismatchException e) {
			throw new UserGroupStaleDataException(MsgKey.GROUP_STALE_DATA, id);
		} catch (JSONException e) {
			throw new UserGroupStorageException(e, MsgKey.GROUP_JSON_ERROR);
		} catch (KeyValueStoreException e) {
			throw new UserGroupStorageException(e, MsgKey.STORAGE_ERROR, e.getMessage());
		}
	}

	@Override
	public void removeGroup(String id, long version) throws UserGroupStorageException, UserGroupResourceNotFoundException,
			UserGroupStaleDataException, UserGroupForbiddenException {
		if (isEveryone(id)) {
			throw new UserGroupForbiddenException(MsgKey.CANNOT_REMOVE_EVERYONE_GROUP);
		}
		try {
			// The versioned delete comes first, so a stale version leaves both entries in place;
			// the members entry is then removed without a version check.
			kvStore.delete(groupKey(id), version);
			kvStore.forceDelete(membersKey(id));
		} catch (KeyNotFoundException e) {
			throw new UserGroupResourceNotFoundException(e, MsgKey.GROUP_NOT_FOUND, id);
		} catch (VersionMismatchException e) {
			throw new UserGroupStaleDataException(MsgKey.GROUP_STALE_DATA, id);
		} catch (KeyValueStoreException e) {
			throw new UserGroupStorageException(e, MsgKey.STORAGE_ERROR, e.getMessage());
		}
	}

	@Override
	public void removeLdapConnectionReferences(String connectionId) throws UserGroupStorageException,
			UserGroupResourceNotFoundException, UserGroupStaleDataException, UserGroupForbiddenException {
		for (IUserGroup group : getAllGroups().resources()) {
			if (group instanceof ILDAPUserGroup && connectionId.equals(((ILDAPUserGroup) group).getConnectionId())) {
				// Uses the version just read. If a group changed since then, removeGroup throws
				// stale data, which ends the loop with the earlier matches already removed.
				removeGroup(group.getResourceId(), group.getVersionInfo().getVersion());
			}
		}
	}

	/**
	 * A group with no members stored yet gives an empty set with version 0.
	 */
	@Override
	public RestSet<IUser> getUsersInGroup(String groupId) throws UserGroupStorageException, UserGroupResourceNotFoundException {
		// Called only for its not-found check.
		getGroupById(groupId);
		try {
			final KeyValuePair kvp = kvStore.get(membersKey(groupId));
			return new RestSet<IUser>(UserGroupUtil.jsonBytesToUsers(kvp.value), new VersionInfo(kvp.version, kvp.timestamp));
		} catch (KeyNotFoundException e) {
			// No members entry exists yet: version 0 is the value setUsersInGroup expects when
			// creating the first list.
			return new RestSet<IUser>(new HashSet<IUser>(), new VersionInfo(0, null));
		} catch (JSONException e) {
			throw new UserGroupStorageException(e, MsgKey.MEMBERS_JSON_ERROR);
		} catch (UserGroupInvalidInputException e) {
			throw new UserGroupStorageException(e, MsgKey.STORAGE_ERROR, e.getMessage());
		} catch (KeyValueStoreException e) {
			throw new UserGroupStorageException(e, MsgKey.STORAGE_ERROR, e.getMessage());
		}
	}

	/**
	 * Replaces the members of the group; version is the version of the members read before, 0
	 * when the group had none stored.
	 */
	@Override
	public VersionInfo setUsersInGroup(String groupId, Set<IUser> users, long version) throws UserGroupResourceNotFoundException,
			UserGroupStaleDataException, UserGroupStorageException, UserGroupForbiddenException {
		if (isEveryone(groupId)) {
			throw new UserGroupForbiddenException(MsgKey.CANNOT_MODIFY_EVERYONE_GROUP);
		}
		getGroupById(groupId);
		try {
			final byte[] bytes = UserGroupUtil.resourcesToJsonBytes(users);
			final long newVersion;
			// A version of 0 or below creates the entry with add and reports version 1; a positive
			// version replaces the entry with a versioned set.
			if (version <= 0) {
				kvStore.add(membersKey(groupId), bytes);
				newVersion = 1;
			} else {
				newVersion = kvStore.set(membersKey(groupId), bytes, version);
			}
			return new VersionInfo(newVersion, new Timestamp(System.currentTimeMillis()));
		} catch (KeyAlreadyExistsException e) {
			// Each of these means the list changed since the caller read it: add finds it already
			// created, or set finds another version or no entry. Example: two clients read version
			// 0, the first add wins, and the second gets stale data.
			throw new UserGroupStaleDataException(MsgKey.GROUP_STALE_DATA, groupId);
		} catch (VersionMismatchException e) {
			throw new UserGroupStaleDataException(MsgKey.GROUP_STALE_DATA, groupId);
		} catch (KeyNotFoundException e) {
			throw new UserGroupStaleDataException(MsgKey.GROUP_STALE_DATA, groupId);
		} catch (JSONException e) {
			throw new UserGroupStorageException(e, MsgKey.MEMBERS_JSON_ERROR);
		} catch (KeyValueStoreException e) {
			throw new UserGroupStorageException(e, MsgKey.STORAGE_ERROR, e.getMessage());
		}
	}

	/**
	 * The ids of the groups the user is a member of, always including the Everyone group.
	 */
	@Override
	public RestSet<String> getGroupsUserBelongsTo(String userId, boolean caseInsensitive, boolean useCache) throws UserGroupStorageException {
		// Passed through as is; caching and case handling are left to UserManager.
		return userManager.getGroupsUserBelongsTo(userId, caseInsensitive, useCache);
	}
}
