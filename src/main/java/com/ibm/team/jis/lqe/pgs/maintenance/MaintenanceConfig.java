/*
 * Holds the scheduled maintenance settings: an enabled flag, a time of day, the weekdays, the
 * property sets to index and a run-now request flag. It converts these to and from JSON bytes.
 * Days are stored as numbers from 1 (Sunday) to 7 (Saturday), the same numbering as the weekday
 * arrays from DateFormatSymbols, so full names, short names and digits all reduce to one form. The
 * byte constructor enforces time and days only when the config is enabled. toBytes writes every
 * field under the keys the byte constructor reads. The mutators at the end change the index set
 * and the flags in place after a config is loaded.
 */
package com.ibm.team.jis.lqe.pgs.maintenance;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceConfig;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class MaintenanceConfig implements IMaintenanceConfig {

    /**
     * Not final, because disable can switch it off after construction.
     */
    private boolean enabled;

    private final int hour;

    private final int minute;

    /**
     * Day numbers, where 1 is Sunday and 7 is Saturday.
     */
    private final Set<Integer> days;

    /**
     * Insertion-ordered set of property sets, one for each index to create; markAsCreated removes
     * the ones that have been built.
     */
    private final Set<Set<String>> requestedIndexes;

    private boolean runNow;

    public static final String TYPE = "pgsmaintenance"; //$NON-NLS-1$

    /**
     * MessageFormat pattern for hour and minute, so 9 and 5 become "9:5"; the reader splits on the
     * colon and parses each part as an integer, so the missing zero padding does not matter.
     */
    private static final String hours_minutes="{0}:{1}"; //$NON-NLS-1$

    // TODO: l10n of days?
    private static final DateFormatSymbols DFS = new DateFormatSymbols();
    /**
     * Arrays indexed by the Calendar day constants, so index 1 is Sunday and index 7 is Saturday,
     * matching the numbers kept in days; the names follow the default locale.
     */
    private static final String[] WEEKDAYS = DFS.getWeekdays();
    private static final String[] SHORTWEEKDAYS = DFS.getShortWeekdays();
    /**
     * Lower-cased full and short day names plus the digits 1 to 7, used to reject unknown day
     * strings before addDay converts them.
     */
    private static final List<String> ALLOWED_DAYS = new ArrayList<String>(14);
    static {
        for(final String s : WEEKDAYS) {
            ALLOWED_DAYS.add(s.toLowerCase());
        }
        for(final String s : SHORTWEEKDAYS) {
            ALLOWED_DAYS.add(s.toLowerCase());
        }

        ALLOWED_DAYS.add(Integer.toString(1));
        ALLOWED_DAYS.add(Integer.toString(2));
        ALLOWED_DAYS.add(Integer.toString(3));
        ALLOWED_DAYS.add(Integer.toString(4));
        ALLOWED_DAYS.add(Integer.toString(5));
        ALLOWED_DAYS.add(Integer.toString(6));
        ALLOWED_DAYS.add(Integer.toString(7));
    }

    public static final String KEY_ENABLE = "pgsmaintenance.enable"; //$NON-NLS-1$
    public static final String KEY_INDEXES = "pgsmaintenance.pathOnServer"; //$NON-NLS-1$
    public static final String KEY_RUN_NOW = "pgsmaintenance.runNow"; //$NON-NLS-1$
    public static final String KEY_TIME = "pgsmaintenance.time"; //$NON-NLS-1$
    public static final String KEY_DAYS = "pgsmaintenance.days"; //$NON-NLS-1$

    private static final List<String> allowedKeys =
            Arrays.asList(KEY_ENABLE, KEY_INDEXES, KEY_RUN_NOW, KEY_TIME,
                          KEY_DAYS);

    /**
     * Storage key built from TYPE with no extra properties, so all maintenance settings share one
     * record.
     */
    public static final String KEY = StorageKeyFactory.createStorageKey(TYPE, new LinkedHashMap<String, String>());

    /**
     * Disabled, time 0:00, no days, no requested indexes and no run-now request.
     */
    public static final MaintenanceConfig DEFAULT_CONFIG = new MaintenanceConfig(false, 0, 0, false,
                                                                                 false, false, false, false, false, false,
                                                                                 Collections.<Set<String>> emptySet(), false);

    public MaintenanceConfig(final boolean enabled, final int hour, final int minute,
                             final boolean sunday, final boolean monday, final boolean tuesday,
                             final boolean wednesday, final boolean thursday, final boolean friday,
                             final boolean saturday, final Set<Set<String>> indexes, final boolean runNow)
    {
        // Only indexes is checked; the day flags and the hour and minute are stored as given, with
        // no range check.
        if (indexes == null) {
            throw new IllegalArgumentException("properties can not be null"); //$NON-NLS-1$
        }

        this.enabled = enabled;
        this.hour = hour;
        this.minute = minute;
        this.days = new HashSet<Integer>();
        addDays(sunday, monday, tuesday, wednesday, thursday, friday, saturday);
        this.runNow = runNow;
        this.requestedIndexes = new LinkedHashSet<Set<String>>(indexes.size());
        for (final Set<String> index : indexes) {
            // Each inner set is copied, so later changes to the caller's sets do not reach this
            // config.
            this.requestedIndexes.add(new LinkedHashSet<String>(index));
        }
    }

    @SuppressWarnings("null")
    public MaintenanceConfig(final byte[] serialized) throws JSONException {
        if (serialized == null) {
            throw new IllegalArgumentException("serialized must not be null");
        }
        final JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));

        this.enabled = ConfigUtil.getBoolean(json, KEY_ENABLE, false);
        this.requestedIndexes = new LinkedHashSet<Set<String>>();
        // With the key absent, no indexes are requested; otherwise every element must itself be an
        // array of strings.
        if (json.containsKey(KEY_INDEXES)) {
            final JSONArray indexes = json.getJSONArray(KEY_INDEXES);


            for (int i = 0; i <indexes.size();i++) {
                final JSONArray keys = indexes.getJSONArray(i);
                final Set<String> index = new LinkedHashSet<String>(keys.size());
                for (int j = 0; j < keys.size(); j++) {
                    index.add(keys.getString(j));
                }
                this.requestedIndexes.add(index);
            }
        }
        this.runNow = ConfigUtil.getBoolean(json, KEY_RUN_NOW, false);
        final String time = ConfigUtil.getString(json, KEY_TIME, ""); //$NON-NLS-1$
        // For example, "23:15" splits into two parts, giving hour 23 and minute 15; an empty
        // string, "23" or "1:2:3" gives some other number of parts, which is an error only when
        // enabled and otherwise leaves the time at 0:00.
        final String[] times = time.split(":"); //$NON-NLS-1$
        if (times.length != 2) {
            if (this.enabled) {
                throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"), KEY_TIME, "")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            this.hour = 0;
            this.minute = 0;
        } else {
            try {
                // Non-numeric parts are rejected even in a disabled config, and the message
                // carries the parse error's text.
                this.hour = Integer.parseInt(times[0]);
                this.minute = Integer.parseInt(times[1]);
            } catch (final Exception e) {
                throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"), KEY_TIME, e.getMessage())); //$NON-NLS-1$
            }
        }

        this.days = new HashSet<Integer>();
        final Collection<String> days = getInputs(json);
        // An enabled config needs at least one day, while a disabled one may have none.
        if ((days.isEmpty() && this.enabled)) {
            throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"), KEY_DAYS, "")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        for (final String d : days) {
            // Empty strings skip this check; any other value must be in the allowed list, ignoring
            // case.
            if (!d.isEmpty() && !ALLOWED_DAYS.contains(d.toLowerCase())) {
                throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"), KEY_DAYS, d)); //$NON-NLS-1$
            }
            addDay(d);
        }
    }

    private Collection<String> getInputs(final JSONObject json) throws JSONException {
        if (!json.containsKey(KEY_DAYS)) {
            return Collections.emptyList();
        }

        // The days value may be one string or an array; optJSONArray gives null for a non-array,
        // which is then read as a single string, so "monday" yields a one-element list.
        final JSONArray arr = json.optJSONArray(KEY_DAYS);
        if (arr == null) {
            final List<String> list = new ArrayList<String>(1);
            list.add(json.getString(KEY_DAYS));
            return list;
        }

        if (arr.size() == 0) {
            return Collections.emptyList();
        }

        final List<String> list = new ArrayList<String>(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            list.add(arr.getString(i));
        }
        return list;
    }

    public byte[] toBytes() throws JSONException {
        final JSONObject json = new JSONObject();

        json.put(KEY_ENABLE, isEnabled());
        json.put(KEY_RUN_NOW, runNowRequested());
        json.put(KEY_TIME, MessageFormat.format(hours_minutes, this.hour, this.minute));
        // Days are written as an array of numbers, which getInputs reads back element by element
        // with getString.
        json.put(KEY_DAYS, this.days);

        final JSONArray indexes = new JSONArray(this.requestedIndexes.size());
        for (final Set<String> i : this.requestedIndexes) {
            final JSONArray index = new JSONArray(i.size());
            index.addAll(i);
            indexes.add(index);
        }
        json.put(KEY_INDEXES, indexes);

        // Compact JSON, encoded with the platform default charset.
        return json.toString(false).getBytes();
    }

    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceConfig#getPropertiesToCreateIndexes()
     */
    @Override
    public Set<Set<String>> getPropertiesToCreateIndexes() {
        return this.requestedIndexes;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceConfig#isSunday()
     */
    @Override
    public boolean isSunday() {
        // Uses the Calendar-style number, 1 for Sunday; the other weekday checks use 2 to 7 in the
        // same way.
        return isDay(days, 1);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceConfig#isMonday()
     */
    @Override
    public boolean isMonday() {
        return isDay(days, 2);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceConfig#isTuesday()
     */
    @Override
    public boolean isTuesday() {
        return isDay(days, 3);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceConfig#isWednesday()
     */
    @Override
    public boolean isWednesday() {
        return isDay(days, 4);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceConfig#isThursday()
     */
    @Override
    public boolean isThursday() {
        return isDay(days, 5);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceConfig#isFriday()
     */
    @Override
    public boolean isFriday() {
        return isDay(days, 6);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceConfig#isSaturday()
     */
    @Override
    public boolean isSaturday() {
        return isDay(days, 7);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceConfig#getHour()
     */
    @Override
    public int getHour() {
        return this.hour;
    }



    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceConfig#getMinute()
     */
    @Override
    public int getMinute() {
        return this.minute;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceConfig#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceConfig#runNowRequested()
     */
    @Override
    public boolean runNowRequested() {
        return this.runNow;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.days == null) ? 0 : this.days.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses, so equal flags contribute equally.
        result = prime * result + (this.enabled ? 1231 : 1237);
        result = prime * result + this.hour;
        result = prime * result + this.minute;
        result = prime * result + ((this.requestedIndexes == null) ? 0 : this.requestedIndexes.hashCode());
        result = prime * result + (this.runNow ? 1231 : 1237);
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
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
        // Compares the same six fields that hashCode combines, so equal configs always hash alike.
        final MaintenanceConfig other = (MaintenanceConfig) obj;
        if (this.days == null) {
            if (other.days != null) {
                return false;
            }
        } else if (!this.days.equals(other.days)) {
            return false;
        }
        if (this.enabled != other.enabled) {
            return false;
        }
        if (this.hour != other.hour) {
            return false;
        }
        if (this.minute != other.minute) {
            return false;
        }
        if (this.requestedIndexes == null) {
            if (other.requestedIndexes != null) {
                return false;
            }
        } else if (!this.requestedIndexes.equals(other.requestedIndexes)) {
            return false;
        }
        if (this.runNow != other.runNow) {
            return false;
        }
        return true;
    }

    private static boolean isDay(final Set<Integer> days, final int day) {
        return days.contains(day);
    }

    private void addDay(final String day) {
        // TODO: better checks
        for (int i = 0; i < WEEKDAYS.length; i++) {
            // Matches a full or short name ignoring case, and the array index becomes the day
            // number; with English names, "Tue" matches index 3.
            if (WEEKDAYS[i].equalsIgnoreCase(day) || SHORTWEEKDAYS[i].equalsIgnoreCase(day)) {
                this.days.add(i);
                return;
            }
        }

        // Not a day name, so a digit string is taken as the number, and "5" adds 5; a string that
        // is neither a name nor a number adds nothing.
        try {
            this.days.add(Integer.parseInt(day));
        } catch (final NumberFormatException e) {
        }
    }

    private void addDays(final boolean sun, final boolean mon, final boolean tues, final boolean wed, final boolean thur,
                         final boolean fri, final boolean sat)
    {
        // Each flag maps to its fixed day number, from Sunday as 1 to Saturday as 7.
        if (sun) {
            this.days.add(1);
        }
        if (mon) {
            this.days.add(2);
        }
        if (tues) {
            this.days.add(3);
        }
        if (wed) {
            this.days.add(4);
        }
        if (thur) {
            this.days.add(5);
        }
        if (fri) {
            this.days.add(6);
        }
        if (sat) {
            this.days.add(7);
        }
    }

    public static void validateJSON(final JSONObject json, final boolean requireAllFields) throws JSONException {

        // Checks only the JSON's keys against the five allowed ones, requiring all of them when
        // requireAllFields is set; the values are checked when the byte constructor parses them.
        ConfigUtil.validateJSONKeys(json, allowedKeys, requireAllFields);
    }

    public void markAsCreated(final Set<Set<String>> created) {
        // Removes every requested set equal to a created one; set equality ignores order, so {a,b}
        // also removes {b,a}.
        this.requestedIndexes.removeAll(created);
    }

    /**
     * Sets the run-now request, which markRunNowProcessed clears once the request has been
     * handled.
     */
    public void markRunNowRequested() {
        this.runNow = true;
    }

    public void markRunNowProcessed() {
        this.runNow = false;
    }

    public void disable() {
        this.enabled = false;
    }

    public void addIndex(final Set<String> indexProperties) {
        // Stores the given set without copying it; a set with the same contents as an existing
        // entry is not added again.
        this.requestedIndexes.add(indexProperties);
    }

    public void setIndexes(final Set<Set<String>> indexes) {
        // Replaces all requested indexes with the given ones, keeping their iteration order.
        this.requestedIndexes.clear();
        this.requestedIndexes.addAll(indexes);
    }

}
