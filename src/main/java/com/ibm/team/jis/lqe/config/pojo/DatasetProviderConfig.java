/*
 * Stores the dataset provider settings as a PropertiesConfig of type DATASET. Both constructors
 * hand the type name and one shared property list to the superclass, one to parse stored bytes and
 * one without them. KEY is the fixed storage key under which this config is kept.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProviderConfig;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.jis.lqe.config.props.ConfigPropertyFactory;
import com.ibm.team.jis.lqe.config.props.IConfigPropertyInfo;
import com.ibm.team.jis.lqe.config.props.PropertiesConfig;
import com.ibm.team.jis.lqe.config.props.PropertiesConfigType;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.wink.json4j.JSONException;

public class DatasetProviderConfig extends PropertiesConfig implements IDatasetProviderConfig
{
	/**
	 * Built once from the type "datasetproviderconfig" and an empty parameter map, so every
	 * instance shares the same storage key.
	 */
	public static final String KEY = StorageKeyFactory.createStorageKey("datasetproviderconfig",
			new LinkedHashMap<String, String>());
	/**
	 * Looked up once when the class loads and shared by all instances and both constructors.
	 */
	private static final List<IConfigPropertyInfo<?>> props = ConfigPropertyFactory.FACTORY.getStorageProperties(PropertiesConfigType.DATASET);
	
	public DatasetProviderConfig(byte[] serialized) throws JSONException
	{
		super(PropertiesConfigType.DATASET.name(), props, serialized);
	}
	public DatasetProviderConfig()
	{
		super(PropertiesConfigType.DATASET.name(), props);
	}
}
