/*
 * Immutable backup schedule for one node: an enabled flag, an hour and minute, a set of Calendar
 * day numbers, a target path and a compression flag. It is built either from explicit values, with
 * one boolean per weekday, or by parsing JSON bytes; toBytes writes the same keys back. Both
 * construction paths require an enabled config to have a non-empty node id and path. The JSON path
 * also requires a two-part time and at least one valid day when enabled. equals and hashCode cover
 * every field.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.backup.IBackupConfig;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class BackupConfig implements IBackupConfig {

	private final String nodeId;
	private final boolean enabled;
	private final int hour;
	private final int minute;
	/**
	 * Holds Calendar day numbers from SUNDAY (1) to SATURDAY (7); because it is a set, a day given
	 * twice is stored once.
	 */
	private final Set<Integer> days;
	private final String backupPath;
	private final boolean compressBackup;

	public static final String TYPE = "backupconfig"; //$NON-NLS-1$

	/**
	 * MessageFormat pattern for the stored time: hour 9 and minute 5 give "9:5", which the byte
	 * constructor splits back into 9 and 5.
	 */
	private static final String hours_minutes = "{0}:{1}"; //$NON-NLS-1$

	// accepted day inputs: full and short weekday names (lower case) and the
	// Calendar day numbers "1" to "7"
	private static final DateFormatSymbols DFS = new DateFormatSymbols();
	/**
	 * Weekday names come from the default locale's DateFormatSymbols and are indexed by Calendar
	 * day number, with index 0 holding no day, so the accepted names follow the JVM locale.
	 */
	private static final String[] WEEKDAYS = DFS.getWeekdays();
	private static final String[] SHORTWEEKDAYS = DFS.getShortWeekdays();
	/**
	 * Lower-cased full and short names plus "1" to "7". The byte constructor checks each non-empty
	 * day entry against this list before addDay maps it to a number.
	 */
	private static final List<String> ALLOWED_DAYS = new ArrayList<String>(14);
	static {
		for (String d : WEEKDAYS) {
			ALLOWED_DAYS.add(d.toLowerCase());
		}
		for (String d : SHORTWEEKDAYS) {
			ALLOWED_DAYS.add(d.toLowerCase());
		}
		ALLOWED_DAYS.add(Integer.toString(Calendar.SUNDAY));
		ALLOWED_DAYS.add(Integer.toString(Calendar.MONDAY));
		ALLOWED_DAYS.add(Integer.toString(Calendar.TUESDAY));
		ALLOWED_DAYS.add(Integer.toString(Calendar.WEDNESDAY));
		ALLOWED_DAYS.add(Integer.toString(Calendar.THURSDAY));
		ALLOWED_DAYS.add(Integer.toString(Calendar.FRIDAY));
		ALLOWED_DAYS.add(Integer.toString(Calendar.SATURDAY));
	}

	public static final String KEY_BACKUP_ENABLE = "backup.enable"; //$NON-NLS-1$

	public static final String KEY_BACKUP_PATH = "backup.pathOnServer"; //$NON-NLS-1$

	public static final String KEY_IS_COMPRESSED_BACKUP = "backup.compressed"; //$NON-NLS-1$
	
	public static final String KEY_BACKUP_TIME = "backup.time"; //$NON-NLS-1$

	public static final String KEY_BACKUP_DAYS = "backup.days"; //$NON-NLS-1$

	public static final String KEY_BACKUP_NODEID = "backup.nodeid"; //$NON-NLS-1$

	
	/**
	 * The six keys validateJSON passes on. KEY_BACKUP_TIME and KEY_BACKUP_NODEID hold the same
	 * strings as Constants.BACKUP_PROP and Constants.BACKUP_NODE_ID.
	 */
	private static final List<String> allowedKeys = Arrays.asList(KEY_BACKUP_ENABLE, KEY_BACKUP_PATH, KEY_IS_COMPRESSED_BACKUP, KEY_BACKUP_TIME, KEY_BACKUP_DAYS,
			KEY_BACKUP_NODEID);

	public static final String KEY = StorageKeyFactory.createStorageKey(TYPE, new LinkedHashMap<String, String>());

	/**
	 * Placeholder config whose empty node id and path are accepted only because enabled is false;
	 * it has no days and the time 0:00.
	 */
	public static final BackupConfig DISABLED_CONFIG = new BackupConfig("", false, 0, 0, false, false, false, false, false, false, false, "", false);

	public BackupConfig(final String nodeId, final boolean enabled, final int hourA, final int minuteA, final boolean sun, final boolean mon, final boolean tues, final boolean wed,
			final boolean thur, final boolean fri, final boolean sat, final String pathA, final boolean compressBackup) {
		// Nulls are rejected whatever the enabled flag; emptiness is checked only for an enabled
		// config.
		if (nodeId == null) {
			throw new IllegalArgumentException("nodeId can not be null"); //$NON-NLS-1$
		}
		if (pathA == null) {
			throw new IllegalArgumentException("backupPath can not be null"); //$NON-NLS-1$
		}
		if (enabled) {
			if (nodeId.isEmpty()) {
				throw new IllegalArgumentException("nodeId can not be empty"); //$NON-NLS-1$
			}
			if (pathA.isEmpty()) {
				throw new IllegalArgumentException("backupPath can not be empty"); //$NON-NLS-1$
			}
		}

		this.nodeId = nodeId;
		this.enabled = enabled;
		this.hour = hourA;
		this.minute = minuteA;
		this.days = new HashSet<Integer>();
		addDays(sun, mon, tues, wed, thur, fri, sat);
		this.backupPath = pathA;
		this.compressBackup = compressBackup;
	}

	public BackupConfig(final byte[] serialized) throws JSONException {
		if (serialized == null) {
			throw new IllegalArgumentException("serialized must not be null"); //$NON-NLS-1$
		}
		JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
		this.nodeId = ConfigUtil.getString(json, KEY_BACKUP_NODEID, "");
		// enabled is read first because every check below depends on it, except the check for a
		// non-integer hour or minute, which fails even when disabled.
		this.enabled = ConfigUtil.getBoolean(json, KEY_BACKUP_ENABLE, false);
		if (this.nodeId.equals("") && this.enabled) {
			throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"), KEY_BACKUP_NODEID, "")); //$NON-NLS-1$
		}
		this.backupPath = ConfigUtil.getString(json, KEY_BACKUP_PATH, "");
		if (this.backupPath.equals("") && this.enabled) {
			throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"), KEY_BACKUP_PATH, "")); //$NON-NLS-1$
		}
		this.compressBackup = ConfigUtil.getBoolean(json, KEY_IS_COMPRESSED_BACKUP, false);
		String time = ConfigUtil.getString(json, KEY_BACKUP_TIME, "");
		// "9:30" gives hour 9 and minute 30. An absent or empty time splits into one part, and
		// "9:30:00" into three; either becomes 0:00 when disabled and is an error when enabled.
		// "9:xx" always fails at parseInt.
		String[] times = time.split(":"); //$NON-NLS-1$
		if (times.length != 2) {
			if (this.enabled) {
				throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"), KEY_BACKUP_TIME, "")); //$NON-NLS-1$
			}
			hour = 0;
			minute = 0;
		} else {
			try {
				hour = Integer.parseInt(times[0]);
				minute = Integer.parseInt(times[1]);
			} catch (Exception nfe) {
				throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"), KEY_BACKUP_TIME, nfe.getMessage())); //$NON-NLS-1$
			}
		}
		this.days = new HashSet<Integer>();
		// Emptiness is checked twice: here on the raw list, and on the day set below. A days value
		// of "" yields one empty entry, which passes the allowed-day check but is dropped by
		// addDay, so only the second check rejects it.
		final Collection<String> days = getInputs(json);
		if (days.isEmpty() && this.enabled) {
			throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"), KEY_BACKUP_DAYS, "")); //$NON-NLS-1$
		}
		for (String d : days) {
			// Entries are not trimmed, so "mon, fri" fails on " fri". Names match
			// case-insensitively, so "Monday" and "MON" both give Calendar.MONDAY.
			if (!d.isEmpty() && !ALLOWED_DAYS.contains(d.toLowerCase())) {
				throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"), KEY_BACKUP_DAYS, d)); //$NON-NLS-1$
			}
			addDay(d);
		}
		if (this.days.isEmpty() && this.enabled) {
			throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"), KEY_BACKUP_DAYS, "")); //$NON-NLS-1$
		}
	}

	/**
	 * Accepts backup.days either as a JSON array of strings or as one comma-separated string; a
	 * missing key or an empty array gives an empty list. String.split drops trailing empty
	 * entries, so "mon,,fri" gives "mon", "", "fri", while "mon,," gives only "mon".
	 */
	private Collection<String> getInputs(final JSONObject json) throws JSONException {
		if (!json.containsKey(KEY_BACKUP_DAYS)) {
			return Collections.emptyList();
		}
		final JSONArray arr = json.optJSONArray(KEY_BACKUP_DAYS);
		if (arr == null) {
			// days given as a single comma-separated string
			String[] days = json.getString(KEY_BACKUP_DAYS).split(","); //$NON-NLS-1$
			List<String> list = new ArrayList<String>(days.length);
			for (int i = 0; i < days.length; i++) {
				list.add(days[i]);
			}
			return list;
		}
		if (arr.size() == 0) {
			return Collections.emptyList();
		}
		List<String> list = new ArrayList<String>(arr.size());
		for (int i = 0; i < arr.size(); i++) {
			list.add(arr.getString(i));
		}
		return list;
	}

	/**
	 * The time is written as "hour:minute", and the bytes use the platform default charset; how
	 * the day set is rendered is left to the JSON library.
	 */
	public byte[] toBytes() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put(KEY_BACKUP_ENABLE, isEnabled());
		json.put(KEY_BACKUP_PATH, getBackupDirectoryPath());
		json.put(KEY_IS_COMPRESSED_BACKUP, isCompressed());
		json.put(KEY_BACKUP_TIME, MessageFormat.format(hours_minutes, hour, minute));
		json.put(KEY_BACKUP_DAYS, days);
		json.put(KEY_BACKUP_NODEID, this.nodeId);
		return json.toString(false).getBytes();
	}

	@Override
	public String getBackupDirectoryPath() {
		return backupPath;
	}

	@Override
	public boolean isSunday() {
		return isDay(days, Calendar.SUNDAY);
	}

	@Override
	public boolean isMonday() {
		return isDay(days, Calendar.MONDAY);
	}

	@Override
	public boolean isTuesday() {
		return isDay(days, Calendar.TUESDAY);
	}

	@Override
	public boolean isWednesday() {
		return isDay(days, Calendar.WEDNESDAY);
	}

	@Override
	public boolean isThursday() {
		return isDay(days, Calendar.THURSDAY);
	}

	@Override
	public boolean isFriday() {
		return isDay(days, Calendar.FRIDAY);
	}

	@Override
	public boolean isSaturday() {
		return isDay(days, Calendar.SATURDAY);
	}

	@Override
	public int getHour() {
		return hour;
	}

	@Override
	public int getMinute() {
		return minute;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean isCompressed() {
		return compressBackup;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((backupPath == null) ? 0 : backupPath.hashCode());
		result = prime * result + (compressBackup ? 1231 : 1237);
		result = prime * result + ((days == null) ? 0 : days.hashCode());
		result = prime * result + (enabled ? 1231 : 1237);
		result = prime * result + hour;
		result = prime * result + minute;
		result = prime * result + ((nodeId == null) ? 0 : nodeId.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		BackupConfig other = (BackupConfig) obj;
		if (backupPath == null) {
			if (other.backupPath != null) {
				return false;
			}
		} else if (!backupPath.equals(other.backupPath)) {
			return false;
		}
		if (compressBackup != other.compressBackup) {
			return false;
		}
		if (days == null) {
			if (other.days != null) {
				return false;
			}
		} else if (!days.equals(other.days)) {
			return false;
		}
		if (enabled != other.enabled) {
			return false;
		}
		if (hour != other.hour) {
			return false;
		}
		if (minute != other.minute) {
			return false;
		}
		if (nodeId == null) {
			if (other.nodeId != null) {
				return false;
			}
		} else if (!nodeId.equals(other.nodeId)) {
			return false;
		}
		return true;
	}

	private static boolean isDay(final Set<Integer> days, final int day) {
		return days.contains(day);
	}

	/**
	 * Matches full and short names starting at index Calendar.SUNDAY (1), which skips index 0.
	 * Anything else is parsed as a number, and text that is not a number, such as "", is left out
	 * without error.
	 */
	private void addDay(final String day) {
		for (int i = Calendar.SUNDAY; i < WEEKDAYS.length; i++) {
			if (WEEKDAYS[i].equalsIgnoreCase(day) || SHORTWEEKDAYS[i].equalsIgnoreCase(day)) {
				this.days.add(i);
				return;
			}
		}
		try {
			this.days.add(Integer.parseInt(day));
		} catch (NumberFormatException e) {
			// oh well, won't be included...
		}
	}

	private void addDays(final boolean sun, final boolean mon, final boolean tues, final boolean wed, final boolean thur, final boolean fri, final boolean sat) {
		if (sun) {
			days.add(Calendar.SUNDAY);
		}
		if (mon) {
			days.add(Calendar.MONDAY);
		}
		if (tues) {
			days.add(Calendar.TUESDAY);
		}
		if (wed) {
			days.add(Calendar.WEDNESDAY);
		}
		if (thur) {
			days.add(Calendar.THURSDAY);
		}
		if (fri) {
			days.add(Calendar.FRIDAY);
		}
		if (sat) {
			days.add(Calendar.SATURDAY);
		}
	}

	/**
	 * Hands allowedKeys and the requireAllFields flag to ConfigUtil.validateJSONKeys.
	 */
	public static void validateJSON(final JSONObject json, final boolean requireAllFields) throws JSONException {
		ConfigUtil.validateJSONKeys(json, allowedKeys, requireAllFields);
	}

	@Override
	public String getNodeId() {
		return nodeId;
	}

}
