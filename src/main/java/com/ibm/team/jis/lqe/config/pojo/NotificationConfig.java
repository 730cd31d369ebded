/*
 * Holds the set of notification recipients and a set of category strings of the form
 * "type:status", such as "backup:failed". It is built either empty or from serialized JSON. When
 * parsing, each per-event boolean flag is expanded into one or more categories, and then any
 * explicit category array is merged in. toBytes writes back only the recipient and category
 * arrays, so a later parse rebuilds the same categories from the array rather than from flags.
 * Equality and hashing use both sets, and validateJSON checks incoming keys against the allowed
 * list.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.notify.INotificationConfig;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class NotificationConfig implements INotificationConfig {

	public final static String KEY_CATEGORY_QUERYLOAD = "queryLoadEvt";

	public final static String KEY_CATEGORY_LOAD = "loadEvt";

	public final static String KEY_CATEGORY_BACKUP = "backup";

	public final static String KEY_CATEGORY_RESTORE = "restore";

	public final static String KEY_CATEGORY_INITIALINDEX = "initialindex";

	public final static String KEY_CATEGORY_CHANGELOG = "changelog";

	public final static String KEY_CATEGORY_REINDEX = "reindex";

	public final static String KEY_CATEGORY_VALIDATION = "validation";

	public final static String KEY_CATEGORY_PERMISSIONS = "permissions";

	public final static String KEY_CATEGORY_REMOVE = "remove";

	public final static String KEY_CATEGORY_DIAGNOSTIC = "diagnostic";

	public final static String KEY_RECIPIENTS = "notification.recipients";

	public final static String KEY_CATEGORIES = "notification.categories";

	// Backup configurations
	public final static String KEY_EVENT_BACKUP_SUCCESS = "notification.backupSuccessful.enabled";
	public final static String KEY_EVENT_BACKUP_WARNINGS = "notification.backupWarnings.enabled";
	public final static String KEY_EVENT_BACKUP_FAILED = "notification.backupFailures.enabled";

	// Load configurations
	public final static String KEY_EVENT_LOAD_SUCCESS = "notification.loadSuccessful.enabled";
	public final static String KEY_EVENT_LOAD_WARNINGS = "notification.loadWarnings.enabled";
	public final static String KEY_EVENT_LOAD_FAILED = "notification.loadFailures.enabled";

	// Data source configurations
	public final static String KEY_EVENT_DATASOURCE_SUCCESS = "notification.datasourceSuccessful.enabled";
	public final static String KEY_EVENT_DATASOURCE_WARNINGS = "notification.datasourceWarnings.enabled";
	public final static String KEY_EVENT_DATASOURCE_FAILED = "notification.datasourceFailures.enabled";

	// Query Load configurations
	public final static String KEY_EVENT_QUERYLOAD_SUCCESS = "notification.queryLoadSuccessful.enabled";
	public final static String KEY_EVENT_QUERYLOAD_WARNINGS = "notification.queryLoadWarnings.enabled";
	public final static String KEY_EVENT_QUERYLOAD_FAILED = "notification.queryLoadFailures.enabled";

	// Diagnostic configurations
	public final static String KEY_EVENT_DIAGNOSTIC_WARNINGS = "notification.diagnosticWarnings.enabled";

	/**
	 * Every top-level key validateJSON accepts: the recipient and category arrays plus the event
	 * flags. The KEY_CATEGORY_* values are not keys here, since they only appear inside
	 * "type:status" strings.
	 */
	private final static List<String> allowedKeys = Arrays.asList(KEY_RECIPIENTS, KEY_EVENT_BACKUP_FAILED,
			KEY_EVENT_BACKUP_WARNINGS, KEY_EVENT_BACKUP_SUCCESS, KEY_EVENT_DATASOURCE_FAILED,
			KEY_EVENT_DATASOURCE_WARNINGS, KEY_EVENT_DATASOURCE_SUCCESS, KEY_EVENT_DIAGNOSTIC_WARNINGS, KEY_CATEGORIES,
			KEY_EVENT_LOAD_WARNINGS, KEY_EVENT_LOAD_FAILED, KEY_EVENT_LOAD_SUCCESS, KEY_EVENT_QUERYLOAD_WARNINGS,
			KEY_EVENT_QUERYLOAD_FAILED, KEY_EVENT_QUERYLOAD_SUCCESS);

	/**
	 * Recipient strings; a HashSet, so adding the same recipient twice keeps one entry.
	 */
	private final Set<String> recipients;
	/**
	 * Category strings built as "type:status" by addNotification, or copied verbatim from the
	 * serialized category array.
	 */
	private final Set<String> categories;

	public NotificationConfig() {
		this.recipients = new HashSet<>();
		this.categories = new HashSet<>();
	}

	/**
	 * Parses the bytes as a JSON object and fills both sets from it; a JSON syntax problem
	 * surfaces as JSONException.
	 */
	public NotificationConfig(byte[] serialized) throws JSONException {
		if (serialized == null) {
			throw new IllegalArgumentException("serialized must not be null"); //$NON-NLS-1$
		}
		JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));

		this.recipients = new HashSet<>();
		JSONArray arr = json.optJSONArray(KEY_RECIPIENTS);
		// The arr != null test lets a document with no recipients key yield an empty recipient set
		// instead of failing.
		for (int i = 0; arr != null && i < arr.length(); i++) {
			addRecipient(arr.getString(i));
		}

		this.categories = new HashSet<>();

		// Map the per-event boolean flags to notification categories.
		if (ConfigUtil.getBoolean(json, KEY_EVENT_LOAD_SUCCESS, false)) {
			addNotification(KEY_CATEGORY_LOAD, "success");
		}
		if (ConfigUtil.getBoolean(json, KEY_EVENT_LOAD_WARNINGS, false)) {
			addNotification(KEY_CATEGORY_LOAD, "warnings");
		}
		if (ConfigUtil.getBoolean(json, KEY_EVENT_LOAD_FAILED, false)) {
			addNotification(KEY_CATEGORY_LOAD, "failed");
		}

		// A backup flag also enables restore with the same status, so backupFailures.enabled =
		// true adds both "backup:failed" and "restore:failed".
		if (ConfigUtil.getBoolean(json, KEY_EVENT_BACKUP_SUCCESS, false)) {
			addNotification(KEY_CATEGORY_BACKUP, "success");
			addNotification(KEY_CATEGORY_RESTORE, "success");
		}
		if (ConfigUtil.getBoolean(json, KEY_EVENT_BACKUP_WARNINGS, false)) {
			addNotification(KEY_CATEGORY_BACKUP, "warnings");
			addNotification(KEY_CATEGORY_RESTORE, "warnings");
		}
		if (ConfigUtil.getBoolean(json, KEY_EVENT_BACKUP_FAILED, false)) {
			addNotification(KEY_CATEGORY_BACKUP, "failed");
			addNotification(KEY_CATEGORY_RESTORE, "failed");
		}

		// One data source flag fans out to four categories; datasourceWarnings.enabled = true adds
		// initialindex, changelog, reindex and remove, each with ":warnings".
		if (ConfigUtil.getBoolean(json, KEY_EVENT_DATASOURCE_SUCCESS, false)) {
			addNotification(KEY_CATEGORY_INITIALINDEX, "success");
			addNotification(KEY_CATEGORY_CHANGELOG, "success");
			addNotification(KEY_CATEGORY_REINDEX, "success");
			addNotification(KEY_CATEGORY_REMOVE, "success");
		}
		if (ConfigUtil.getBoolean(json, KEY_EVENT_DATASOURCE_WARNINGS, false)) {
			addNotification(KEY_CATEGORY_INITIALINDEX, "warnings");
			addNotification(KEY_CATEGORY_CHANGELOG, "warnings");
			addNotification(KEY_CATEGORY_REINDEX, "warnings");
			addNotification(KEY_CATEGORY_REMOVE, "warnings");
		}
		if (ConfigUtil.getBoolean(json, KEY_EVENT_DATASOURCE_FAILED, false)) {
			addNotification(KEY_CATEGORY_INITIALINDEX, "failed");
			addNotification(KEY_CATEGORY_CHANGELOG, "failed");
			addNotification(KEY_CATEGORY_REINDEX, "failed");
			addNotification(KEY_CATEGORY_REMOVE, "failed");
		}

		// Diagnostics have only a warnings flag, so "diagnostic:success" and "diagnostic:failed"
		// can come only from the explicit category array.
		if (ConfigUtil.getBoolean(json, KEY_EVENT_DIAGNOSTIC_WARNINGS, false)) {
			addNotification(KEY_CATEGORY_DIAGNOSTIC, "warnings");
		}

		if (ConfigUtil.getBoolean(json, KEY_EVENT_QUERYLOAD_SUCCESS, false)) {
			addNotification(KEY_CATEGORY_QUERYLOAD, "success");
		}
		if (ConfigUtil.getBoolean(json, KEY_EVENT_QUERYLOAD_WARNINGS, false)) {
			addNotification(KEY_CATEGORY_QUERYLOAD, "warnings");
		}
		if (ConfigUtil.getBoolean(json, KEY_EVENT_QUERYLOAD_FAILED, false)) {
			addNotification(KEY_CATEGORY_QUERYLOAD, "failed");
		}

		// Explicit categories run after the flags and are added as raw strings, so the result is
		// the union of both sources. A document written by toBytes carries no flags, so its
		// categories come entirely from here.
		if (json.containsKey(KEY_CATEGORIES)) {
			arr = json.optJSONArray(KEY_CATEGORIES);
			for (int i = 0; i < arr.length(); i++) {
				this.categories.add(arr.getString(i));
			}
		}
	}

	/**
	 * Combines the category hash and then the recipient hash with multiplier 31. Set hash codes do
	 * not depend on element order, so two configs that are equal under equals hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.categories == null) ? 0 : this.categories.hashCode());
		result = prime * result + ((this.recipients == null) ? 0 : this.recipients.hashCode());
		return result;
	}

	/**
	 * Two configs are equal when both sets hold the same elements, regardless of the order in
	 * which entries were added.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		NotificationConfig other = (NotificationConfig) obj;
		if (this.categories == null) {
			if (other.categories != null) {
				return false;
			}
		} else if (!this.categories.equals(other.categories)) {
			return false;
		}
		if (this.recipients == null) {
			if (other.recipients != null) {
				return false;
			}
		} else if (!this.recipients.equals(other.recipients)) {
			return false;
		}
		return true;
	}

	/**
	 * Writes only the two arrays, not the event flags. HashSet iteration order is unspecified, so
	 * equal configs may produce differently ordered arrays and bytes.
	 */
	public byte[] toBytes() throws JSONException {
		JSONObject json = new JSONObject();

		JSONArray arr = new JSONArray(this.recipients.size());
		for (String value : this.recipients) {
			arr.add(value);
		}
		json.put(KEY_RECIPIENTS, arr);

		arr = new JSONArray(this.recipients.size());
		for (String value : this.categories) {
			arr.add(value);
		}
		json.put(KEY_CATEGORIES, arr);

		return json.toString(false).getBytes();
	}

	@Override
	public Set<String> getRecipients() {
		// Returns a read-only view over the live set, so later changes made through this object
		// show through it.
		return Collections.unmodifiableSet(this.recipients);
	}

	@Override
	public void setRecipients(Set<String> recipients) {
		// Clears and refills the existing set rather than replacing it, so views returned earlier
		// by getRecipients see the new contents.
		this.recipients.clear();
		this.recipients.addAll(recipients);
	}

	@Override
	public void addRecipient(String recipient) {
		this.recipients.add(recipient);
	}

	@Override
	public void removeRecipient(String recipient) {
		this.recipients.remove(recipient);
	}

	@Override
	public boolean containsRecipient(String recipient) {
		return this.recipients.contains(recipient);
	}

	@Override
	public Set<String> getNotifications() {
		return Collections.unmodifiableSet(this.categories);
	}

	@Override
	public void addNotification(String type, String status) {
		if (type == null)
			throw new IllegalArgumentException("type must not be null");
		if (status == null)
			throw new IllegalArgumentException("status must not be null");
		String category = MessageFormat.format("{0}:{1}", type, status);
		this.categories.add(category);
	}

	@Override
	public void removeNotification(String type, String status) {
		if (type == null)
			throw new IllegalArgumentException("type must not be null");
		if (status == null)
			throw new IllegalArgumentException("status must not be null");
		String category = MessageFormat.format("{0}:{1}", type, status);
		this.categories.remove(category);
	}

	@Override
	public boolean containsNotification(String type, String status) {
		if (type == null)
			throw new IllegalArgumentException("type must not be null");
		if (status == null)
			throw new IllegalArgumentException("status must not be null");
		String category = MessageFormat.format("{0}:{1}", type, status);
		return this.categories.contains(category);
	}

	@Override
	public void clearNotifications() {
		this.categories.clear();
	}

	/**
	 * Delegates to ConfigUtil with allowedKeys; requireAllFields is passed through unchanged.
	 */
	public static void validateJSON(JSONObject json, boolean requireAllFields) throws JSONException {
		ConfigUtil.validateJSONKeys(json, allowedKeys, requireAllFields);
	}

}
