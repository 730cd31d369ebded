/*
 * Holds one history metric execution: its schedule, the global configurations and job ids it
 * applies to, the query and storage partitions, a Cloudant connection id and a name, and converts
 * it to and from UTF-8 JSON. The byte constructor reads the optional schedule through
 * ScheduleFactory and fills the two sets from JSON arrays. toString builds the stored JSON and
 * adds the local timezone offset into the schedule object, and toBytes encodes that string.
 * Equality and hashing use only the id.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.history.IHistoryMetricExecutionConfig;
import com.ibm.team.integration.lqe.lib.history.schedule.ISchedule;
import com.ibm.team.integration.lqe.lib.history.schedule.ScheduleFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Consts;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/** POJO class to implement execution config info from the KV store */
public class HistoryMetricExecutionConfig implements IHistoryMetricExecutionConfig
{
	private String id;
	private static final String ID = "id";                     

	/** POJO for Schedule */
	private ISchedule schedule;
	private static final String SCHEDULE = "schedule";

	/**
	 * Legacy single-value key; the byte constructor reads it only when the array key
	 * GLOBAL_CONFIGURATIONS is absent, and toString never writes it.
	 */
	@Deprecated
	private static final String GLOBAL_CONFIGURATION = "globalConfiguration";
	/**
	 * The getter returns this set itself, so callers that change it change what toString writes.
	 */
	private final Set<String> globalConfigurations = new HashSet<String>();
	private static final String GLOBAL_CONFIGURATIONS = "globalConfigurations";
	/**
	 * Jobs that should be executed.
	 */
	private final Set<String> enabledJobIds = new HashSet<String>();
	private static final String ENABLED_JOBS = "enabledJobIds";
	private final String queryPartition; 
	private static final String QUERY_PARTITION = "queryPartition";
	private final String storagePartition; 
	private static final String STORAGE_PARTITION = "storagePartition";
	private final String cloudantId; 
	private static final String CLOUDANT_ID = "cloudantId";                     
	private final String name;
	private static final String NAME_KEY = "name";
	private static final String TIMEZONE_OFFSET = "timezoneOffset";
	
	/** constructor */
	public HistoryMetricExecutionConfig(byte[] serialized) throws JSONException
	{
		if(serialized == null)
			throw new IllegalArgumentException("serialized must not be null"); 
			
		//parse the input
		JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
		id = ConfigUtil.getString(json, ID, null);
		// The schedule is optional; without the key it stays null and toString writes an empty
		// schedule object in its place.
		if(json.containsKey(SCHEDULE)){
			schedule = ScheduleFactory.fromJson(json.getJSONObject(SCHEDULE));
		}else{
			schedule = null;
		}
		// Without the key the set stays empty; duplicate ids in the array collapse to one entry
		// because it is a set.
		if(json.containsKey(ENABLED_JOBS)){
			JSONArray enabledJobs = json.getJSONArray(ENABLED_JOBS);
			for(int i = 0; i < enabledJobs.length(); i++){
				enabledJobIds.add(enabledJobs.getString(i));
			}
		}
		// The array form takes precedence; if it is present but empty, the set stays empty and the
		// legacy key is not read.
		if (json.containsKey(GLOBAL_CONFIGURATIONS)) {
			JSONArray globalConfigs = json.getJSONArray(GLOBAL_CONFIGURATIONS);
			for(int i = 0; i < globalConfigs.length(); i++) {
				globalConfigurations.add(globalConfigs.getString(i));
			}
		} else {
			// Legacy path: adds one entry, the old single value or, when that key is missing too,
			// a fixed no-configuration URI.
			globalConfigurations.add(ConfigUtil.getString(json, GLOBAL_CONFIGURATION,
					"http://jazz.net/ns/lqe/metrics/gensym/no-configuration"));
		}
		queryPartition = ConfigUtil.getString(json, QUERY_PARTITION, null);
		storagePartition = ConfigUtil.getString(json, STORAGE_PARTITION, null);
		cloudantId = ConfigUtil.getString(json, CLOUDANT_ID, null);
		name = ConfigUtil.getString(json, NAME_KEY, null);
	}
	
	/**
	 * Leaves both sets empty; entries can be added later through the sets returned by the getters.
	 */
	public HistoryMetricExecutionConfig(String id, ISchedule schedule, String queryPartition, String storagePartition, String cloudantId, String name){
		this.id = id;
		this.schedule = schedule;
		this.queryPartition = queryPartition;
		this.storagePartition = storagePartition;
		this.cloudantId = cloudantId;
		this.name = name;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.history.IHistoryMetricExecutionConfig#getSchedule()
	 */
	@Override
	public ISchedule getSchedule()
	{
		return schedule;
	}


	@Override
	public Set<String> getGlobalConfigurations() {
		return globalConfigurations;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.history.IHistoryMetricExecutionConfig#getId()
	 */
	@Override
	public String getId()
	{
		return id;
	}

	public void setId(String id)
    {
		this.id = id;
    }

	@Override
	public Set<String> getEnabledJobIds() {
		return enabledJobIds;
	}

	@Override
	public String getQueryPartition() {
		return queryPartition;
	}

	@Override
	public String getStoragePartition() {
		return storagePartition;
	}

	@Override
	public String getCloudantId() {
		return cloudantId;
	}

	/** 
	 * Returns this config as a JSON string. The schedule object gets the
	 * local timezone offset added to it.
	 */
	public String toString(){

		try {
			JSONObject json = new JSONObject();
			ConfigUtil.put(json, ID, id, null);
			ConfigUtil.put(json, NAME_KEY, name, null);
			// The schedule object has to be stored under SCHEDULE before the next step, which
			// reads it back from json to add the offset.
			ConfigUtil.put(json, SCHEDULE, schedule == null ? new JSONObject() : schedule.toJson(), null);
			// Offset of the default timezone from UTC in milliseconds at the current instant,
			// including daylight saving; for example UTC+1 gives 3600000.
			int timezoneOffset = new GregorianCalendar().getTimeZone().getOffset(System.currentTimeMillis());
			ConfigUtil.put(json.getJSONObject(SCHEDULE), TIMEZONE_OFFSET, timezoneOffset, 0);
			// Sets are unordered HashSets, so the order of the written array is not fixed.
			ConfigUtil.put(json, GLOBAL_CONFIGURATIONS,  new JSONArray(globalConfigurations), null);
			ConfigUtil.put(json, ENABLED_JOBS,  new JSONArray(enabledJobIds), null);
			ConfigUtil.put(json, QUERY_PARTITION,  queryPartition, null);
			ConfigUtil.put(json, STORAGE_PARTITION,  storagePartition, null);
			ConfigUtil.put(json, CLOUDANT_ID,  cloudantId, null);
			return json.toString();
		} catch (JSONException ex){
			// toString cannot throw a checked exception, so a JSONException is rethrown unchecked.
			throw new IllegalArgumentException(ex);
		}
	}
	
   	//method to convert object to byte array, e.g. for storing
	public byte[] toBytes() throws JSONException
	{
		// Calls toString, so the stored bytes also contain the timezone offset inside the
		// schedule.
		return toString().getBytes(Consts.UTF_8);
	}

	/**
	 * @return Name of a Metric Execution
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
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
		HistoryMetricExecutionConfig other = (HistoryMetricExecutionConfig) obj;
		// Only the id is compared, so two configs with the same id but different schedules or jobs
		// are equal, which matches hashCode.
		return id == null ? other.id == null : id.equals(other.id);
	}
	
}
