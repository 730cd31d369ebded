/*
 * Immutable value object for a run-at time: an enabled flag, an hour of 0-23, a minute of 0-59 and
 * one flag per weekday, Sunday first. It is built directly or from JSON, and toJson writes every
 * field back. validateJSON checks types and ranges before the JSON constructor reads anything, so
 * a bad value fails rather than being silently defaulted.
 */
package com.ibm.team.jis.lqe.validation;

import com.ibm.team.integration.lqe.lib.trsparser.IValidationSchedule;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.MessageFormat;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Daily validation schedule of one data source, kept in its TRS config under "validation" as
 * {"enabled", "hour", "min", "sunday" ... "saturday"}.
 */
public class ValidationSchedule implements IValidationSchedule {

	static final String ENABLED = "enabled"; //$NON-NLS-1$
	static final String HOUR = "hour"; //$NON-NLS-1$
	static final String MINUTE = "min"; //$NON-NLS-1$
	/**
	 * Position matters: isSunday through isSaturday read days[0] to days[6] in this order, and the
	 * JSON constructor and toJson pair each index with the name at the same index.
	 */
	static final String[] DAYS = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	/**
	 * One shared instance works because no field can change after construction; days is cloned on
	 * the way in and never returned.
	 */
	public static final ValidationSchedule DISABLED_CONFIG = new ValidationSchedule(false, 0, 0, new boolean[7]);

	private final boolean enabled;
	private final int hour;
	private final int minute;
	private final boolean[] days;

	/**
	 * Only the days array is checked here; hour and minute are stored as given. Cloning keeps
	 * later changes to the caller's array from altering this schedule.
	 */
	public ValidationSchedule(boolean enabled, int hour, int minute, boolean[] days) {
		if (days == null || days.length != 7) {
			throw new IllegalArgumentException("days must hold 7 values"); //$NON-NLS-1$
		}
		this.enabled = enabled;
		this.hour = hour;
		this.minute = minute;
		this.days = days.clone();
	}

	/**
	 * Missing fields are read as disabled, 0:00 and no days.
	 */
	public ValidationSchedule(JSONObject json) throws JSONException {
		validateJSON(json, false);
		// The opt defaults apply only to absent keys, because present keys have already passed the
		// type checks above.
		this.enabled = json.optBoolean(ENABLED, false);
		this.hour = json.optInt(HOUR, 0);
		this.minute = json.optInt(MINUTE, 0);
		this.days = new boolean[7];
		for (int i = 0; i < DAYS.length; i++) {
			days[i] = json.optBoolean(DAYS[i], false);
		}
	}

	/**
	 * Checks the field types and ranges; with requireAllFields every field must be present.
	 */
	public static void validateJSON(JSONObject json, boolean requireAllFields) throws JSONException {
		if (json == null) {
			// A null object always fails, even when no field is required.
			throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"), "validation", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		checkField(json, ENABLED, Boolean.class, requireAllFields);
		// Example: {"hour": 24} fails because 24 > 23, while {"min": 59} passes.
		checkRange(json, HOUR, 23, requireAllFields);
		checkRange(json, MINUTE, 59, requireAllFields);
		for (String day : DAYS) {
			checkField(json, day, Boolean.class, requireAllFields);
		}
	}

	private static void checkField(JSONObject json, String key, Class<?> type, boolean required) throws JSONException {
		if (!json.containsKey(key)) {
			if (required) {
				throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"), key, "")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return;
		}
		Object value = json.get(key);
		// The type must match exactly, so the string "true" for enabled is rejected because it is
		// not a Boolean.
		if (!type.isInstance(value)) {
			throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"), key, String.valueOf(value))); //$NON-NLS-1$
		}
	}

	private static void checkRange(JSONObject json, String key, int max, boolean required) throws JSONException {
		// The Number check runs first, so the cast below cannot fail. A fractional value is
		// truncated by intValue before the range test, so 23.9 becomes 23 and passes.
		checkField(json, key, Number.class, required);
		if (json.containsKey(key)) {
			int value = ((Number) json.get(key)).intValue();
			if (value < 0 || value > max) {
				throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"), key, Integer.toString(value))); //$NON-NLS-1$
			}
		}
	}

	public JSONObject toJson() throws JSONException {
		// All ten fields are always written, so the result passes validateJSON even with
		// requireAllFields.
		JSONObject json = new JSONObject();
		json.put(ENABLED, enabled);
		json.put(HOUR, hour);
		json.put(MINUTE, minute);
		for (int i = 0; i < DAYS.length; i++) {
			json.put(DAYS[i], days[i]);
		}
		return json;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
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
	public boolean isSunday() {
		return days[0];
	}

	@Override
	public boolean isMonday() {
		return days[1];
	}

	@Override
	public boolean isTuesday() {
		return days[2];
	}

	@Override
	public boolean isWednesday() {
		return days[3];
	}

	@Override
	public boolean isThursday() {
		return days[4];
	}

	@Override
	public boolean isFriday() {
		return days[5];
	}

	@Override
	public boolean isSaturday() {
		return days[6];
	}
}
