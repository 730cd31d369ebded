package com.ibm.team.integration.lqe.lib.usergroup;

import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException.UserGroupInvalidInputException;
import com.ibm.team.integration.lqe.lib.usergroup.nls.Messages.MsgKey;

import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Base for all user and group resources. After construction, id, name and description are never
 * null, because trim maps null to "".
 */
public abstract class RestResourceBase implements IRestResource {

	/**
	 * With .* on both sides, matches() is true if any of * " / : ? < > | occurs in the string. For
	 * example, "a/b" gives true. A backslash is not in the set, because \: only escapes the colon.
	 */
	private static final Pattern SPECIAL_CHAR_PATTERN = Pattern.compile(".*[*\"/\\:?<>|].*");

	private final String id;
	private final String name;
	private final String description;
	/**
	 * May be null until the store attaches a version. The accessors are synchronized because this
	 * field can change after construction.
	 */
	private VersionInfo versionInfo; // may be null

	protected RestResourceBase(String id, String name, String description) {
		this.id = trim(id);
		this.name = trim(name);
		this.description = trim(description);
	}


	public RestResourceBase(JSONObject json) throws JSONException {
		// expects sub-classes to handle their own fields
        if (json == null) { throw new IllegalArgumentException("json can't be null"); }

        // id uses getString while name and description use optString, which defaults to "" when
        // the key is missing.
        this.id = trim(json.getString("id"));
		this.name = trim(json.optString("name"));
		this.description = trim(json.optString("description"));
	}

	@Override
	public String getResourceId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public synchronized VersionInfo getVersionInfo() {
		return this.versionInfo;
	}

	@Override
	public synchronized void setVersionInfo(VersionInfo vInfo) {
		this.versionInfo = vInfo;
	}

	/**
	 * Checks run in this order: the name must be non-empty, then the id must be non-empty, then
	 * the id must parse as a UUID.
	 */
	@Override
	public void validate() throws UserGroupInvalidInputException {
		// check that attribute values are valid
		if (this.name.isEmpty()) {
			throw new UserGroupInvalidInputException(MsgKey.MISSING_RESOURCE_NAME);
		}
		if (this.id.isEmpty()) {
			throw new UserGroupInvalidInputException(MsgKey.MISSING_RESOURCE_ID, this.name);
		}
		try {
			UUID uuid = UUID.fromString(this.id);
			uuid.toString();
		} catch (IllegalArgumentException e) {
			throw new UserGroupInvalidInputException(MsgKey.INVALID_RESOURCE_ID, this.name, this.id);
		}
	}

	@Override
	public final String toString() {
		try {
			// Pretty-printed. On a JSON error it returns a fixed text so that logging never
			// throws.
			return this.toJson().toString(true);
		} catch (JSONException e) {
			return "unexpected JSON exception"; //$NON-NLS-1$
		}
	}

	@Override
	public byte[] toJsonBytes() throws JSONException {
		// Compact JSON encoded as UTF-8. This is the form written to the store.
		return this.toJson().toString(false).getBytes(UserGroupConstants.CHARSET_UTF8);
	}

	/**
	 * a method to set the attributes into the JSON object and return it
	 * @return JSON representation of actual lib object
	 * @throws JSONException in exceptional cases
	 */
	@Override
	public final JSONObject toJson() throws JSONException {
		// The base fields are put after the subclass fields, so they overwrite any key with the
		// same name set in toJsonSub.
		JSONObject json = this.toJsonSub();
		json.put("id", this.id);
		json.put("name", this.name);
		// type is written as the enum constant's name.
		json.put("type", this.getResourceType().name());
		json.put("description", this.description);
		return json;
	}

	/**
	 * a method to be implemented by a sub-class to set all the JSON fields besides ID, name, type and description.
	 * @return JSON representation of actual lib object WITHOUT the ID, name, type or description fields
	 * @throws JSONException
	 */

	protected abstract JSONObject toJsonSub() throws JSONException;


	/**
	 * trims null to empty string
	 *
	 * @param s string to trim
	 * @return given string without whitespaces at start and end
	 */
	static String trim(String s) {
		return (s == null) ? "" : s.trim(); //$NON-NLS-1$
	}

	public static String generateResourceId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Sets a newly generated resource ID into the given JSON object
	 *
	 * @param resourceJson JSON object to receive the ID
	 * @return the given JSON object
	 * @throws JSONException
	 */
	protected static JSONObject assignResourceId(JSONObject resourceJson)
			throws JSONException {
		// Replaces any existing id and returns the same object.
		return resourceJson.put("id", generateResourceId());
	}

	/**
	 * Checks a string for characters that are not allowed in names and descriptions
	 *
	 * @param str string to test
	 * @return true if string contains special characters, otherwise false
	 */
	protected static boolean containsSpecialChars(String str) {
		return SPECIAL_CHAR_PATTERN.matcher(str).matches();
	}

}
