/*
 * Answers which groups a user belongs to, from a group-to-member-ID map built from the key-value
 * entries under the GROUP_MEMBERS key prefix. A listener on that prefix marks the map dirty on any
 * add, update or removal, and the next cached lookup reloads it in full. A caller can skip the
 * cache, in which case the entries are read straight from the underlying store on each call. Every
 * result also contains one fixed group ID.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.usergroup.nls.Messages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.wink.json4j.JSONException;

/**
 * A simple fast in-memory cache of user group members
 * 
 */
class UserManager
{
	private final IKVStoreReader<ConfigStoreId> kvReader;
	/**
	 * Keys are group resource IDs; each value holds member user IDs plus the version and timestamp
	 * of the entry they came from.
	 */
	private final Map<String, RestSet<String>> idToMembersMap;
	/**
	 * Volatile because the listener callbacks set it while synchronized on the listener, not on
	 * this manager.
	 */
	private volatile boolean refreshRequired;


	UserManager(IKVStoreReader<ConfigStoreId> kvReader)
	{
		this.kvReader = kvReader;
		this.refreshRequired = true;
		this.idToMembersMap = new HashMap<String,RestSet<String>>();
		
		// The callbacks only set the flag; the reload is deferred to the next cached lookup, so a
		// burst of changes costs one reload.
		this.kvReader.registerListener(StorageKey.KeyType.GROUP_MEMBERS+"%", new IKVStoreChangeListener()
		{
			@Override
			public synchronized void updated(KeyValuePair updated)
			{
				refreshRequired = true;
			}
			
			@Override
			public synchronized void removed(String keyRemoved)
			{
				refreshRequired = true;
			}
			
			@Override
			public synchronized void added(KeyValuePair added)
			{
				refreshRequired = true;
			}
		});
	}

	
	/** Given the id of a user, return a set containing all of the userGroups that the user belongs to. 
	 * @param userId 
	 * @param caseInsensitive 
	 * @param useCache 
	 * @return {@link RestSet<String>} - set containing ids of user groups 
	 * @throws UserGroupStorageException 
	 */
	synchronized RestSet<String> getGroupsUserBelongsTo(String userId, boolean caseInsensitive, boolean useCache) throws UserGroupException.UserGroupStorageException
	{
		Map<String, RestSet<String>> idToMembers = null;
		if (useCache)
		{
			refreshIfNecessary();
			idToMembers = this.idToMembersMap;
		}
		else // get members from kv store
		{
			idToMembers = getFromStore();
		}

		Set<String> groups = new HashSet<>();
		for (String group : idToMembers.keySet())
		{
			Set<String> members = idToMembers.get(group).resources();
			
			// Case-sensitive uses a set lookup; case-insensitive scans every member, so "JDoe"
			// matches a stored "jdoe".
			if (!caseInsensitive
			&&	members.contains(userId))
			{
				groups.add(group);
			}
			else if (caseInsensitive)
			{
				for (String member : members)
				{
					if (member.equalsIgnoreCase(userId))
					{
						groups.add(group);
						break;
					}
				}
			}
		}
		// the everyone group has all users.
		groups.add("588cf039-77bd-35b0-a8d5-1d1fab3f513d");

		// With no matching groups, the result holds only the fixed group ID. No version info is
		// attached, because the set spans many entries.
		return new RestSet<>(groups, null);
	}
	
	
	/**
	 * Builds a new map on every call from the store behind the reader, leaving the cached map
	 * untouched.
	 */
	private Map<String,RestSet<String>> getFromStore() throws UserGroupException.UserGroupStorageException
	{
		Map<String,RestSet<String>> idToMembers = new HashMap<>();

		try
		{
			List<KeyValuePair> memberData = kvReader.getKeyValueStore().find(StorageKey.KeyType.GROUP_MEMBERS+"%",null,null);
			
			for (KeyValuePair kvp : memberData)
			{
				// The group's resource ID comes from the parsed key, and the stored user JSON is
				// reduced to user IDs.
				StorageKey key = StorageKey.parse(kvp.key, StorageKey.KeyType.GROUP_MEMBERS);
				Set<IUser> members = UserGroupUtil.jsonBytesToUsers(kvp.value);
				Set<String> memberIds = new HashSet<>();
				for (IUser member : members)
				{
					memberIds.add(member.getUserId());
				}
				VersionInfo vInfo = new VersionInfo(kvp.version, kvp.timestamp);
				RestSet<String> membersRest = new RestSet<String>(memberIds, vInfo);
				idToMembers.put(key.getResourceId(), membersRest);
			}
			
			return idToMembers;
		}
		catch (JSONException e)
		{
			throw new UserGroupException.UserGroupStorageException(e, Messages.MsgKey.MEMBERS_JSON_ERROR);
		}
		catch (UserGroupException.UserGroupInvalidInputException e)
		{
			throw new UserGroupException.UserGroupStorageException(e, Messages.MsgKey.STORAGE_ERROR, e.getMessage());
		}
		catch (KeyValueStoreException e)
		{
			throw new UserGroupException.UserGroupStorageException(e, Messages.MsgKey.STORAGE_ERROR, e.getMessage());
		}
	}
	
	
	
	private synchronized void refreshIfNecessary() throws UserGroupException.UserGroupStorageException
	{
		if (!refreshRequired) return;
		// Cleared before reading so a change notified during the reload marks the cache dirty again.
		this.refreshRequired = false;
		boolean loaded = false;

		try
		{
			// If parsing fails partway, the map is left partial but refreshRequired is set back to
			// true, so the next cached call reloads it.
			idToMembersMap.clear();
			// Reads through the reader itself, unlike getFromStore, which goes to the underlying
			// store.
			List<KeyValuePair> memberData = kvReader.find(StorageKey.KeyType.GROUP_MEMBERS+"%");
			
			for (KeyValuePair kvp : memberData)
			{
				StorageKey key = StorageKey.parse(kvp.key, StorageKey.KeyType.GROUP_MEMBERS);
				Set<IUser> members = UserGroupUtil.jsonBytesToUsers(kvp.value);
				Set<String> memberIds = new HashSet<>();
				for (IUser member : members)
				{
					memberIds.add(member.getUserId());
				}
				VersionInfo vInfo = new VersionInfo(kvp.version, kvp.timestamp);
				RestSet<String> membersRest = new RestSet<String>(memberIds, vInfo);
				idToMembersMap.put(key.getResourceId(), membersRest);
			}
			loaded = true;
		}
		catch (JSONException e)
		{
			throw new UserGroupException.UserGroupStorageException(e, Messages.MsgKey.MEMBERS_JSON_ERROR);
		}
		catch (UserGroupException.UserGroupInvalidInputException e)
		{
			throw new UserGroupException.UserGroupStorageException(e, Messages.MsgKey.STORAGE_ERROR, e.getMessage());
		}
		finally
		{
			// Set again whenever the reload threw, so a partly filled map is replaced on the next
			// cached call.
			if (!loaded) this.refreshRequired = true;
		}
	}
}
