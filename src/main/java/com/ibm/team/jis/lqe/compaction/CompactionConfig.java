/*
 * Holds one node's compaction schedule: an enabled flag, a start hour and minute, and a set of
 * weekdays kept as Calendar day numbers. It is built either from one boolean per weekday or from
 * serialized JSON bytes. The JSON constructor checks the node id, the time and each day entry. It
 * resolves day names through locale weekday tables that the static initializer builds once.
 * toBytes writes the same four keys back, so a config can round-trip through the key-value store.
 * Fields are only set during construction, and equals and hashCode both cover every field.
 */
package com.ibm.team.jis.lqe.compaction;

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

public class CompactionConfig implements ICompactionConfig {
	private final String nodeId;
	private final boolean enabled;
	private final int hour;
	private final int minute;
	/**
	 * Calendar day numbers, from SUNDAY = 1 to SATURDAY = 7, filled only while a constructor runs.
	 */
	private final Set<Integer> days;
	
	public static final String TYPE = "compactionconfig";
	/**
	 * MessageFormat pattern for the stored time. Hour 2 and minute 5 give "2:5", with no zero
	 * padding, and the JSON constructor splits that back on the colon.
	 */
	private static final String hours_minutes="{0}:{1}";
	
	/**
	 * Combines the same five fields that equals compares, so equal configs hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((days == null) ? 0 : days.hashCode());
		result = prime * result + (enabled ? 1231 : 1237);
		result = prime * result + hour;
		result = prime * result + minute;
		result = prime * result + ((nodeId == null) ? 0 : nodeId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CompactionConfig other = (CompactionConfig) obj;
		if (days == null) {
			if (other.days != null)
				return false;
		} else if (!days.equals(other.days))
			return false;
		if (enabled != other.enabled)
			return false;
		if (hour != other.hour)
			return false;
		if (minute != other.minute)
			return false;
		if (nodeId == null) {
			if (other.nodeId != null)
				return false;
		} else if (!nodeId.equals(other.nodeId))
			return false;
		return true;
	}

	/**
	 * Built with the default locale, so the accepted day names below depend on the JVM's locale.
	 */
	private static final DateFormatSymbols DFS=new DateFormatSymbols();
	/**
	 * Indexed by Calendar day number: DateFormatSymbols leaves index 0 empty and puts Sunday at 1
	 * and Saturday at 7, and addDay relies on that layout.
	 */
	private static final String[] WEEKDAYS = DFS.getWeekdays();
	private static final String[] SHORTWEEKDAYS = DFS.getShortWeekdays();
	/**
	 * Accepted day inputs after lower-casing: every full and short weekday name from the tables
	 * above, including their empty slot 0, plus the digits "1" to "7".
	 */
	private static final List<String> ALLOWED_DAYS=new ArrayList<String>(14); // will contain lowercase days and numbers from 1 to 7
	
	public static final String KEY_COMPACTION_ENABLE="compaction.enable";
	public static final String KEY_COMPACTION_TIME="compaction.time";
	public static final String KEY_COMPACTION_DAYS="compaction.days";
	public static final String KEY_COMPACTION_NODEID="compaction.nodeid";
	/**
	 * The only key names validateJSON lets through.
	 */
	private static final List<String> allowedKeys=Arrays.asList(KEY_COMPACTION_ENABLE,KEY_COMPACTION_TIME,KEY_COMPACTION_DAYS,KEY_COMPACTION_NODEID);;
	
	static{
		for(String weekday:WEEKDAYS){
			ALLOWED_DAYS.add(weekday.toLowerCase());
		}		
		for(String shortWeekday:SHORTWEEKDAYS){
			ALLOWED_DAYS.add(shortWeekday.toLowerCase());
		}
		ALLOWED_DAYS.add(Integer.toString(1));
		ALLOWED_DAYS.add(Integer.toString(2));
		ALLOWED_DAYS.add(Integer.toString(3));
		ALLOWED_DAYS.add(Integer.toString(4));
		ALLOWED_DAYS.add(Integer.toString(5));
		ALLOWED_DAYS.add(Integer.toString(6));
		ALLOWED_DAYS.add(Integer.toString(7));
	}

	/**
	 * Store key for configs of this type, built from TYPE with no extra key parameters.
	 */
	public static final String KEY=StorageKeyFactory.createStorageKey(TYPE,new LinkedHashMap<String,String>());
	/**
	 * Disabled placeholder with an empty node id, time 0:0 and no days; the empty id is accepted
	 * only because enabled is false.
	 */
	public static final CompactionConfig DISABLED_CONFIG=new CompactionConfig("",false,0,0,false,false,false,false,false,false,false);
	
	/**
	 * Hour and minute are stored as given, with no range check, and each true weekday flag adds
	 * its Calendar number to days.
	 */
	public CompactionConfig(String nodeId, boolean enabled, int hour,int minute, boolean sunday, boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday) {
		if(nodeId==null){
			throw new IllegalArgumentException("nodeId can not be null");
		}
		// A disabled config may carry an empty node id, as DISABLED_CONFIG does, but an enabled
		// one must name its node.
		if(enabled && nodeId.isEmpty()){
			throw new IllegalArgumentException("nodeId can not be empty");
		}
		this.nodeId=nodeId;
		this.enabled = enabled;
		this.hour = hour;
		this.minute = minute;
		this.days=new HashSet<Integer>();
		addDays(sunday,monday,tuesday,wednesday,thursday,friday,saturday);
	}
	
	/**
	 * Parses the JSON form that toBytes writes. Missing keys fall back to an empty node id,
	 * disabled, time 0:0 and no days. An enabled config must supply a node id, an "H:M" time and
	 * at least one day, or a JSONException naming the offending key is thrown.
	 */
	public CompactionConfig(byte[] serialized) throws JSONException{
		if(serialized==null){
			throw new IllegalArgumentException("serialized must not be null");
		}
		JSONObject json=new LqeJsonObject(new ByteArrayInputStream(serialized));
		nodeId=ConfigUtil.getString(json, KEY_COMPACTION_NODEID, "");
		enabled = ConfigUtil.getBoolean(json, KEY_COMPACTION_ENABLE, false);
		if(nodeId.equals("") && enabled){
			throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"),KEY_COMPACTION_NODEID,""));
		}
		String time = ConfigUtil.getString(json, KEY_COMPACTION_TIME, "");
		// Example: "2:30" gives hour 2 and minute 30. "2" or "2:30:00" split into the wrong number
		// of parts, so they give 0:0 when disabled and fail when enabled.
		String[] times = time.split(":");
		if (times.length != 2) {
			if (enabled) {
				throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"),KEY_COMPACTION_TIME,""));
			}
			hour = 0;
			minute= 0;
		} else {
			// Two parts that are not numbers, such as "a:b", fail even for a disabled config.
			try {
				hour = Integer.parseInt(times[0]);
				minute = Integer.parseInt(times[1]);
			} catch (Exception e) {
				throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"),KEY_COMPACTION_TIME,e.getMessage()));
			}
		}
		// The field has to be assigned before addDay runs. The local days on the next line shadows
		// it, but addDay still writes into this set.
		this.days=new HashSet<Integer>();
		Collection<String> days = getInputs(json);
		if(days.isEmpty() && enabled){
			throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"),KEY_COMPACTION_DAYS,""));
		}
		for(String d:days){
			// Each non-empty entry must match ALLOWED_DAYS case-insensitively. For example, "SAT"
			// lowers to "sat" and passes in an English locale, then addDay maps it to 7. Empty
			// entries skip this check and still reach addDay.
			if(!d.isEmpty() && !ALLOWED_DAYS.contains(d.toLowerCase())){
				throw new JSONException(MessageFormat.format(Messages.getServerString("parse.error"),KEY_COMPACTION_DAYS,d));
			}
			addDay(d);
		}
	}
	
	/**
	 * Reads compaction.days as strings. A missing key or an empty array gives an empty list, a
	 * non-array value becomes a one-item list, and each array element is read with getString.
	 */
	private Collection<String> getInputs(JSONObject json) throws JSONException {
		if(!json.containsKey(KEY_COMPACTION_DAYS)){
			return Collections.<String>emptyList();
		}
		JSONArray arr=json.optJSONArray(KEY_COMPACTION_DAYS);
		if(arr==null){
			List<String> list=new ArrayList<String>(1);
			list.add(json.getString(KEY_COMPACTION_DAYS));
			return list;
		}
		// It is a json array
		if(arr.size()==0){
			return Collections.<String>emptyList();
		}
		List<String> list=new ArrayList<String>(arr.size());
		for(int i=0;i<arr.size();i++){
			list.add(arr.getString(i));	
		}	
		return list;
	}

	/**
	 * Writes the four keys to JSON and encodes the text with the platform default charset through
	 * getBytes(). The byte-array constructor reads this form back.
	 */
	public byte[] toBytes() throws JSONException {
		JSONObject json=new JSONObject();
		json.put(KEY_COMPACTION_ENABLE, isEnabled());
		json.put(KEY_COMPACTION_TIME, MessageFormat.format(hours_minutes,hour,minute));
		// Days go out as Calendar numbers rather than names. On reading, the digits "1" to "7" are
		// accepted and addDay parses them back.
		json.put(KEY_COMPACTION_DAYS, this.days);
		json.put(KEY_COMPACTION_NODEID, this.nodeId);
		return json.toString(false).getBytes();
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

	/**
	 * Checks the id up front, because the result is enabled and the main constructor would refuse
	 * a null or empty id anyway.
	 */
	public static CompactionConfig createDefaultConfig(String nodeId) {
		if(nodeId==null){
			throw new IllegalArgumentException("nodeId must not be null");
		}
		if(nodeId.isEmpty()){
			throw new IllegalArgumentException("nodeId must not be empty");
		}
		// Default: Enabled, 2am, days Saturday
		return new CompactionConfig(nodeId, true, 2, 0, false, false, false, false, false, false, true);
	}

	private static boolean isDay(Set<Integer> days, int day) {
		return days.contains(day);
	}
	
	/**
	 * Resolves one input to a Calendar number. It first tries a case-insensitive match on the full
	 * or short name and uses the array index, so "Mon" matches SHORTWEEKDAYS[2] and adds 2.
	 * Otherwise it parses the input as an integer, and anything else is dropped without error. An
	 * empty string matches the empty slot 0 and adds 0, which no isXxx getter tests.
	 */
	private void addDay(String day) {
		for(int i=0;i<WEEKDAYS.length;i++){
			if(WEEKDAYS[i].equalsIgnoreCase(day) || SHORTWEEKDAYS[i].equalsIgnoreCase(day)){
				days.add(i);
				return;
			}
		}
		try{
			days.add(Integer.parseInt(day));
		}catch(NumberFormatException ex){
			// A number is expected as input. But it was not a number. Ignore.
		}
	}
	
	/**
	 * Adds the Calendar constant for each true flag; with every flag false, days stays empty, as
	 * in DISABLED_CONFIG.
	 */
	private void addDays(boolean sun, boolean mon, boolean tues,boolean wed, boolean thur, boolean fri, boolean sat) {
		if(sun){
			days.add(Calendar.SUNDAY);
		}
		if(mon){
			days.add(Calendar.MONDAY);
		}
		if(tues){
			days.add(Calendar.TUESDAY);
		}
		if(wed){
			days.add(Calendar.WEDNESDAY);
		}
		if(thur){
			days.add(Calendar.THURSDAY);
		}
		if(fri){
			days.add(Calendar.FRIDAY);
		}
		if(sat){
			days.add(Calendar.SATURDAY);
		}
	}

	/**
	 * Passes the four compaction keys to ConfigUtil as the allowed set, together with
	 * requireAllFields; the values themselves are not checked here.
	 */
	public static void validateJSON(JSONObject json, boolean requireAllFields) throws JSONException {
		ConfigUtil.validateJSONKeys(json, allowedKeys, requireAllFields);
	}

	@Override
	public String getNodeId() {
		return nodeId;
	}
}
