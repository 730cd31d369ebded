/*
 * Holds one history metric definition (id, name, SPARQL text, Gremlin text, resource shape and
 * metric type) and converts it to and from UTF-8 JSON bytes. The byte constructor and toBytes use
 * the same six keys, and the type is stored by its enum name. Id, SPARQL, Gremlin and shape can be
 * changed through setters; name and type are fixed at construction.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.history.IHistoryMetricConfig;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;

import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/** POJO class to implement history metric config info from the KV store */
public class HistoryMetricConfig implements IHistoryMetricConfig
{
	private String id;
	private static final String ID = "id";                     

	/** constructor */
	public HistoryMetricConfig(byte[] serialized) throws JSONException
	{
		// Rejects a null array before parsing; the content itself is not checked for required
		// keys.
		if(serialized == null)
			throw new IllegalArgumentException("serialized must not be null"); 
			
		//parse the input
		JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
		id = ConfigUtil.getString(json, ID, null);
		name = ConfigUtil.getString(json, NAME, null);
		sparql = ConfigUtil.getString(json, SPARQL, null);
		gremlin = ConfigUtil.getString(json, GREMLIN, null);
		shape = ConfigUtil.getString(json, SHAPE, null);
		// When "type" is absent the type defaults to METRIC_QUERY; a value that matches no
		// MetricConfigType name makes valueOf throw IllegalArgumentException.
		type = MetricConfigType.valueOf(ConfigUtil.getString(json, TYPE, MetricConfigType.METRIC_QUERY.name()));
	}
	
	/**
	 * Stores every argument as given; a null type is accepted here, but toBytes then throws
	 * NullPointerException because it calls type.name().
	 */
	public HistoryMetricConfig(String id, String name, String sparql, String gremlin, String shape, MetricConfigType type){
		this.id = id;
		this.name = name;
		this.sparql = sparql;
		this.gremlin = gremlin;
		this.shape = shape;
		this.type = type;
	}

	private final String name; 
	private static final String NAME = "name";                     
	private String sparql; 
	private static final String SPARQL = "sparql";
	private String gremlin;
	private static final String GREMLIN = "gremlin";
	private String shape;
	private static final String SHAPE = "shape";
	private final MetricConfigType type;
	private static final String TYPE = "type";

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.history.IHistoryMetricConfig#getId()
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
	

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.history.IHistoryMetricConfig#getName()
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.history.IHistoryMetricConfig#getSparql()
	 */
	@Override
	public String getSparql() {
		return sparql;
	}

	public void setSparql(String sparql){
		this.sparql = sparql;
	}
	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.history.IHistoryMetricConfig#getGremlin()
	 */
	@Override
	public String getGremlin() {
		return gremlin;
	}

	public void setGremlin(String gremlin) {
		this.gremlin = gremlin;
	}
	
   	//method to convert object to byte array, e.g. for storing
	public byte[] toBytes() throws JSONException
	{
		JSONObject json = new JSONObject();
		ConfigUtil.put(json, ID, id, null); 
		ConfigUtil.put(json, NAME, name, null); 
		ConfigUtil.put(json, SPARQL, sparql, null); 
		ConfigUtil.put(json, GREMLIN, gremlin, null); 
		ConfigUtil.put(json, SHAPE, shape, null); 
		// The enum name is written so that MetricConfigType.valueOf in the byte constructor can
		// map it back to the same constant.
		ConfigUtil.put(json, TYPE, type.name(), null);
		return json.toString().getBytes(Consts.UTF_8);
	}

	@Override
	public String getResourceShape() {
		return shape;
	}
	
	/**
	 * Stored in the same field that getResourceShape returns and that is serialized under "shape".
	 */
	public void setResourceShape(String resourceShape){
		shape = resourceShape;
	}

	@Override
	public MetricConfigType getType() {
		return type;
	}
}
