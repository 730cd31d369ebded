/*
 * Stores one named mapping record as a string map in which a repeated key is kept under numbered
 * variants, so list-valued entries survive. add writes that numbering and getList reads it back.
 * Subclasses wrap an existing record through the protected constructor, which shares its map.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model.sql;

import com.ibm.team.integration.reporting.model.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class D2rqData {
	private static int namePrefixLength = D2rqConstants.mapModelUri.length() + 1;

	private String name;
	/**
	 * True except for objects made with the no-argument constructor; the copy constructor does not
	 * carry it over.
	 */
	private boolean parserCreated = true;
	private Map<String, String> dataMap;
	
	public D2rqData() {
		setParserCreated(false);
	}
	
	public D2rqData(String name) {
		this.name = name;
	}

	protected D2rqData(D2rqData rawData) {
		this.name = rawData.name;
		this.dataMap = rawData.dataMap;
	}
	
	public String getName() {
		return name;
	}

	public String getMetaName() {
		if(name == null) {
			return null;
		}
		return name.substring(namePrefixLength);
	}
	
	/**
	 * The first value goes under key, later ones under key_1, key_2 and so on, taking the first
	 * free suffix.
	 */
	public void add(String key, String val) {
		String internalKey = key;
		for(int i = 0; getDataMap().containsKey(internalKey); ++i) {
			internalKey = getAppendedKey(key, i + 1);
		}
		getDataMap().put(internalKey, val);
	}
	
	private Map<String, String> getDataMap() {
		if(dataMap == null) {
			dataMap = new HashMap<String, String>();
		}
		return dataMap;
	}
	
	/**
	 * Reads key, then key_1, key_2 and so on, stopping at the first missing entry, so a gap ends
	 * the list.
	 */
	public List<String> getList(String key) {
		List list = new ArrayList<String>();
		for(String s = getValue(key); s != null; s = getValue(getAppendedKey(key, list.size()))) {
			list.add(s);
		}
		return list;
	}

	private String getAppendedKey(String key, int i) {
		return key + "_" + i;
	}

	public String getValue(String key) {
		return getDataMap().get(key);
	}
	
	
	public void debugDump(String indent) {
		if(indent == null) {
			indent = "";
		}
		String tab = "\t";
		FileUtils.debug(indent + getClass().getSimpleName() + ": " + getMetaName());
		for(Map.Entry<String, String> entry: getDataMap().entrySet()) {
			String line = indent + tab + entry.getKey() + " = " + entry.getValue();
			FileUtils.debug(line);
		}
	}
	
	public void dispose() {
		// Clears the map in place, so any object sharing it through the protected constructor
		// loses its entries too.
		if(dataMap != null) {
			dataMap.clear();
		}
		dataMap = null;
	}

	public boolean isParserCreated() {
		return parserCreated;
	}

	public void setParserCreated(boolean parserCreated) {
		this.parserCreated = parserCreated;
	}
}
