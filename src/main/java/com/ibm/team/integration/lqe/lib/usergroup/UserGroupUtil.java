package com.ibm.team.integration.lqe.lib.usergroup;

import com.ibm.team.integration.lqe.lib.usergroup.nls.Messages;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Utility class for various methods related to {@link IUserGroup} resources.
 * 
 *
 */
public class UserGroupUtil
{
	/** The {@link Charset} for UTF-8, used for converting between strings and byte arrays. */
	private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

	/** The key for extracting JSON IDs from parsed JSON objects. */
	private static final String JSON_ID_KEY = "id";

	/** Generates a group ID for the everyone group. 
	 * @return {@link String} 
	 */
	public static String generateEveryoneGroupId() 
	{
		// nameUUIDFromBytes builds a name-based (type 3) UUID, so every call and every node derive
		// the same ID from the same name.
		String name = IResourceType.LOCAL_GROUP + "Everyone";
		return UUID.nameUUIDFromBytes(name.getBytes(CHARSET_UTF8)).toString();
	}


	/**
	 * Parses a {@link JSONArray} and restores the specified existing {@link IUser}s.
	 * @param usersJson {@link JSONArray} to parse 
	 * @return {@link Set} of {@link IUser} 
	 * @throws JSONException 
	 * @throws UserGroupInvalidInputException 
	 */
	public static Set<IUser> jsonToUsers(JSONArray usersJson) throws JSONException, UserGroupException.UserGroupInvalidInputException
	{
		Set<IUser> users = new HashSet<IUser>();
		// The set removes entries that are equal as IUser objects, so duplicates in the array
		// collapse.
		for (int i=0; i<usersJson.size(); i++)
		{
			JSONObject userJson = usersJson.getJSONObject(i);
			users.add(restoreExistingUser(userJson));
		}
		return users;
	}

	/**
	 * Parses a JSON input stream and returns a set of {@link IUser}s.
	 * @param jsonStream {@link InputStream} from which to get JSON 
	 * @return {@link Set} of {@link IUser}
	 * @throws JSONException 
	 * @throws UserGroupInvalidInputException 
	 */
	public static Set<IUser> jsonStreamToUsers(InputStream jsonStream) throws JSONException, UserGroupException.UserGroupInvalidInputException
	{
		// The stream must hold a top-level JSON array, not an object.
		return jsonToUsers(new JSONArray(jsonStream));
	}

	/**
	 * Returns a set of users from an array of bytes (presumably an array of serialized {@link IUser}s). 
	 * @param jsonBytes array of bytes
	 * @return Set of {@link IUser}
	 * @throws JSONException 
	 * @throws UserGroupInvalidInputException 
	 */
	public static Set<IUser> jsonBytesToUsers(byte[] jsonBytes) throws JSONException, UserGroupException.UserGroupInvalidInputException
	{
		return jsonStreamToUsers(new ByteArrayInputStream(jsonBytes));
	}

	/**
	 * Converts a list of ids to JSON and writes it to a writer.
	 *  
	 * @param ids {@link Set} of ids
	 * @param writer {@link Writer} to write output to
	 * @throws JSONException 
	 */
	public static void idsToJsonStream(Set<String> ids, Writer writer) throws JSONException
	{
		// Output shape: ids {"a","b"} are written as {"collection":[{"id":"a"},{"id":"b"}]}, in
		// the set's iteration order.
		JSONArray idsArray = idsToJsonArray(ids);
		JSONObject json = new JSONObject();
		json.put("collection", idsArray);
		json.write(writer);
	}

	/**
	 * Converts a collection of resources to JSON and returns the bytes.
	 *  
	 * @param resources {@link Collection} of resources
	 * @return byte array containing the JSON representation of the input resources
	 * @throws JSONException 
	 */
	public static <T extends IRestResource> byte[] resourcesToJsonBytes(Collection<T> resources) throws JSONException
	{
		JSONArray jsonArray = new JSONArray();
		for (T resource : resources)
		{
			jsonArray.add(resource.toJson());
		}

		// The bytes are encoded as UTF-8, matching the decoding that jsonBytesToUsers and
		// restoreExistingGroupFromBytes use.
		return jsonArray.toString().getBytes(CHARSET_UTF8);
	}

	private static JSONArray idsToJsonArray(Set<String> ids) throws JSONException
	{
		JSONArray jsonArray = new JSONArray();

		for (String id : ids)
		{
			JSONObject jsonUser = new JSONObject();
			jsonUser.put(JSON_ID_KEY, id);
			jsonArray.add(jsonUser);
		}

		return jsonArray;
	}

	/**
	 * Creates a new {@link IUserGroup} from the given JSON object.
	 * 
	 * @param json to create new {@link IUserGroup} for
	 * @throws UserGroupInvalidInputException
	 * @throws JSONException 
	 */
	public static IUserGroup createNewGroup(JSONObject json) throws UserGroupException.UserGroupInvalidInputException, JSONException
	{
		// A null argument raises IllegalArgumentException, not the invalid-input exception, so
		// callers catching only the checked types will not see it.
		if (json == null)
		{
			throw new IllegalArgumentException("json cannot be null");
		}
		// The "type" field picks the implementation; anything not starting with "ldap" becomes a
		// local group.
		if (isLdapResource(json))
		{
			return LDAPUserGroup.createNew(json);
		}
		return LocalUserGroup.createNew(json);
	}


	/**
	 * Restores an existing {@link IUserGroup} from the given JSON object.
	 * 
	 * @param json to restore existing {@link IUserGroup} for
	 * @throws UserGroupInvalidInputException
	 * @throws JSONException 
	 */
	public static IUserGroup restoreExistingGroup(JSONObject json) throws UserGroupException.UserGroupInvalidInputException, JSONException
	{
		if (json == null)
		{
			throw new IllegalArgumentException("json cannot be null");
		}
		if (isLdapResource(json))
		{
			return LDAPUserGroup.restoreExisting(json);
		}
		return LocalUserGroup.restoreExisting(json);
	}


	/**
	 * Restores an existing {@link IUserGroup} from the given input.
	 * 
	 * @param bytes containing the JSON string for {@link IUserGroup}
	 * @throws UserGroupInvalidInputException
	 * @throws JSONException 
	 */
	public static IUserGroup restoreExistingGroupFromBytes(byte[] bytes) throws UserGroupException.UserGroupInvalidInputException, JSONException
	{
		if (bytes == null)
		{
			throw new IllegalArgumentException("input cannot be null");
		}

		// The bytes are decoded as UTF-8, the same charset resourcesToJsonBytes writes.
		String jsonStr = new String(bytes, CHARSET_UTF8);
		JSONObject json = new JSONObject(new StringReader(jsonStr));

		return restoreExistingGroup(json);
	}


	/**
	 * Restores an existing {@link IUser} from the given JSON object.
	 * 
	 * @param json to restore existing {@link IUser} for
	 * @throws UserGroupInvalidInputException
	 * @throws JSONException 
	 */
	private static IUser restoreExistingUser(JSONObject json) throws UserGroupException.UserGroupInvalidInputException, JSONException
	{
		if (json == null)
		{
			throw new IllegalArgumentException("json cannot be null");
		}
		// LDAP is checked first, then JTS. Anything else, including a missing "type", is restored
		// as a local user.
		if (isLdapResource(json))
		{
			return LDAPUser.restoreExisting(json);
		}
		else if (isJtsResource(json))
		{
			return JtsUser.restoreExisting(json);
		}
		return LocalUser.restoreExisting(json);
	}


	/**
	 * Throws if another resource in the set has the same name. The resource itself is skipped by
	 * equals, so re-checking an existing entry passes. The comparison is case-sensitive, so "Dev"
	 * and "dev" can coexist.
	 */
	static <T extends IRestResource>  void checkForDuplicateNames(T resource, Set<T> resources) throws UserGroupException.UserGroupInvalidInputException 
	{
		String name = resource.getName();
		for (T r : resources)
		{
			if (r.equals(resource))
			{
				continue;
			}
			if (r.getName().equals(name))
			{
				throw new UserGroupException.UserGroupInvalidInputException(Messages.MsgKey.DUPLICATE_NAMES_NOT_ALLOWED, name);
			}
		}

	}
	
	/** Convenience method for checking if json is LDAP
	 * @param json 
	 * @return boolean - True if json is LDAP
	 * @throws JSONException 
	 */
	public static boolean isLdapResource(JSONObject json) throws JSONException
	{
		// The match is a case-insensitive prefix, so any type beginning with "ldap", "LDAP" or
		// "Ldap" counts.
		if (json.containsKey("type")
		&& json.getString("type").toLowerCase().startsWith("ldap"))
		{
			return true;
		}
		return false;
	}
	
	public static boolean isJtsResource(JSONObject json)
	{
		if (json.containsKey("type"))
		{
			// optString avoids an exception on odd values. After upper-casing, the type must equal
			// the JTS_USER constant name exactly.
			String resourceType = json.optString("type").toUpperCase();
			return IResourceType.JTS_USER.name().equals(resourceType);
		}
		return false;
	}
}
