/*
 * Holds the settings of one data partition (name, TDB location, text index location, ask filter,
 * construct transformer and two flags) and converts them to and from UTF-8 JSON bytes. The byte
 * constructor and toBytes share the public key constants, and validateJSON checks incoming JSON
 * against the same key list before it is used. The default TDB location is kept apart: it is not
 * among the allowed keys, is never serialized, and is set only through setDefaultTdbLocation.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/** POJO class to implement data partition config info from the KV store */
public class DataPartitionConfig implements IDataPartitionConfig {
	
	public static final String NAME = "name";
	public static final String TDB_LOCATION = "tdbLocation";
	public static final String TEXT_INDEX_LOCATION = "textIndexLocation";
	public static final String ASK_FILTER = "askFilter";
	public static final String CONSTRUCT_TRANSFORMER = "constructTransformer";
	public static final String INCLUDE_VOCABULARIES = "includeVocabularies";
	public static final String COPY_SOURCE_GRAPH = "copySourceGraph";

	/**
	 * Whitelist passed to ConfigUtil.validateJSONKeys; a key added to the JSON format must be
	 * added here too or validation will reject it.
	 */
	private static final List<String> allowedKeys = Arrays.asList(
			new String[] { 
					NAME, 
					TDB_LOCATION, 
					TEXT_INDEX_LOCATION, 
					ASK_FILTER, 
					CONSTRUCT_TRANSFORMER, 
					INCLUDE_VOCABULARIES,
					COPY_SOURCE_GRAPH
				});

	private String name; 
	private String tdbLocation; 
	/**
	 * Set only through setDefaultTdbLocation; neither constructor fills it and toBytes does not
	 * write it.
	 */
	private String defaultTdbLocation; 
	private String textIndexLocation;
	private String askFilter;
	private String constructTransformer;
	/**
	 * Boxed so that it can hold null; includeVocabularies() and copySourceGraph() turn null into
	 * false.
	 */
	private Boolean includeVocabularies;
	private Boolean copySourceGraph;
	
	public DataPartitionConfig(String name, String tdbLocation, String textIndexLocation,
			String askFilter, String constructTransformer, Boolean includeVocabularies,
			Boolean copySourceGraph)
	{
		// The field constructor enforces the two required values; the byte constructor and the
		// setters do not repeat these checks.
		if(name == null)
			throw new IllegalArgumentException("name must not be null"); 
		
		if(tdbLocation == null)
			throw new IllegalArgumentException("tdbLocation must not be null"); 

		this.name = name;
		this.tdbLocation = tdbLocation;
		this.textIndexLocation = textIndexLocation;
		this.askFilter = askFilter;
		this.constructTransformer = constructTransformer;
		this.includeVocabularies = includeVocabularies;
		this.copySourceGraph = copySourceGraph;
	}
	
	public DataPartitionConfig(byte[] serialized) throws JSONException
	{
		if(serialized == null)
			throw new IllegalArgumentException("serialized must not be null"); 
			
		//parse the input
		JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
		// Missing string keys fall back to null, so a stored record without a tdbLocation still
		// loads here even though the field constructor would reject it.
		name = ConfigUtil.getString(json, NAME, null);
		tdbLocation = ConfigUtil.getString(json, TDB_LOCATION, null);
		textIndexLocation = ConfigUtil.getString(json, TEXT_INDEX_LOCATION, null);
		askFilter = ConfigUtil.getString(json, ASK_FILTER, null);
		constructTransformer = ConfigUtil.getString(json, CONSTRUCT_TRANSFORMER, null);
		// Both flags pass false as the fallback, so records written before a flag existed read it
		// as false.
		includeVocabularies = ConfigUtil.getBoolean(json, INCLUDE_VOCABULARIES, false);
		copySourceGraph = ConfigUtil.getBoolean(json, COPY_SOURCE_GRAPH, false);
	}
	
	//method to convert object to byte array, e.g. for storing
	public byte[] toBytes() throws JSONException
	{
		// Writes the seven keys in allowedKeys, leaving out defaultTdbLocation.
		JSONObject json = new JSONObject();
		ConfigUtil.put(json, NAME, name, null); 
		ConfigUtil.put(json, TDB_LOCATION, tdbLocation, null);  
		ConfigUtil.put(json, TEXT_INDEX_LOCATION, textIndexLocation, null);  
		ConfigUtil.put(json, ASK_FILTER, askFilter, null);  
		ConfigUtil.put(json, CONSTRUCT_TRANSFORMER, constructTransformer, null);  
		ConfigUtil.put(json, INCLUDE_VOCABULARIES, includeVocabularies, false);  
		ConfigUtil.put(json, COPY_SOURCE_GRAPH, copySourceGraph, false);  
		return json.toString().getBytes(Consts.UTF_8);
	}


	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig#getTdbLocation()
	 */
	@Override
	public String getTdbLocation() {
		return tdbLocation;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig#getTextIndexLocation()
	 */
	@Override
	public String getTextIndexLocation() {
		return textIndexLocation;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig#getAskFilter()
	 */
	@Override
	public String getAskFilter() {
		return askFilter;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig#getConstructTransformer()
	 */
	@Override
	public String getConstructTransformer() {
		return constructTransformer;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig#includeVocabularies()
	 */
	@Override
	public boolean includeVocabularies() {
		// Unboxing a null Boolean would throw NullPointerException, so a null from the field
		// constructor or the setter is reported as false.
		return includeVocabularies == null ? false : includeVocabularies;
	}

	@Override
	public boolean copySourceGraph() {
		return copySourceGraph == null ? false : copySourceGraph;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setTdbLocation(String tdbLocation) {
		this.tdbLocation = tdbLocation;
	}

	public void setTextIndexLocation(String textIndexLocation) {
		this.textIndexLocation = textIndexLocation;
	}

	public void setAskFilter(String askFilter) {
		this.askFilter = askFilter;
	}

	public void setConstructTransformer(String constructTransformer) {
		this.constructTransformer = constructTransformer;
	}

	public void setIncludeVocabularies(Boolean includeVocabularies) {
		this.includeVocabularies = includeVocabularies;
	}

	public void setCopySourceGraph(Boolean copySourceGraph) {
		this.copySourceGraph = copySourceGraph;
	}
	
	/**
	 * Throws a JSONException if the JSON contains keys that are not allowed,
	 * or if the name or the tdbLocation key is missing.
	 * @param json the JSON representation of the data partition config to be validated.
	 * @param requireAllFields whether all allowed keys must be present
	 * @throws JSONException
	 * @see ConfigUtil.validateJSONKeys
	 */
	public static void validateJSON(JSONObject json, boolean requireAllFields) throws JSONException {
		// Key checking comes first, so unknown keys are reported before missing required ones.
		ConfigUtil.validateJSONKeys(json, allowedKeys, requireAllFields);
		
		// Name and tdbLocation must be present even when requireAllFields is false; for example, a
		// JSON with only "name" passes the key check with requireAllFields false but fails here on
		// tdbLocation.
		if (!json.containsKey(NAME)) {
			// The message is the localized "JSONKey.empty" text with the missing key name filled
			// in.
			throw new JSONException(MessageFormat.format(Messages.getServerString("JSONKey.empty"), NAME)); //$NON-NLS-1$
		}
		if (!json.containsKey(TDB_LOCATION)) {
			throw new JSONException(MessageFormat.format(Messages.getServerString("JSONKey.empty"), TDB_LOCATION)); //$NON-NLS-1$
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig#getDefaultTdbLocation()
	 */
	@Override
	public String getDefaultTdbLocation() {
		return defaultTdbLocation;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig#setDefaultTdbLocation(java.lang.String)
	 */
	@Override
	public void setDefaultTdbLocation(String defaultLocation) {
		this.defaultTdbLocation = defaultLocation;
	}
}
