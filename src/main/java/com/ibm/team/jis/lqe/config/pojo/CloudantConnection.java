/*
 * Holds one Cloudant connection record (id, name, url, username, password) and converts it to and
 * from a UTF-8 JSON byte array for storage. The byte constructor and toBytes use the same five key
 * constants, so bytes written by toBytes can be read back by the byte constructor. Only the id can
 * change after construction, through setId.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.history.ICloudantConnection;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;

import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/** POJO class to implement Cloudant connection info from the KV store */
public class CloudantConnection implements ICloudantConnection
{
	/**
	 * The only mutable field; the other four are final and set once by a constructor.
	 */
	private String id;
	private static final String ID = "id";                     

	/** constructor */
	public CloudantConnection(byte[] serialized) throws JSONException
	{
		// The null check runs before parsing, so a missing payload fails with
		// IllegalArgumentException rather than inside the JSON parser.
		if(serialized == null)
			throw new IllegalArgumentException("serialized must not be null"); 
			
		//parse the input
		JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
		// Each field is read with null as the fallback argument, so any of the five keys may be
		// absent from the stored JSON.
		id = ConfigUtil.getString(json, ID, null);
		name = ConfigUtil.getString(json, NAME, null);
		url = ConfigUtil.getString(json, URL, null);
		username = ConfigUtil.getString(json, USERNAME, null);
		password = ConfigUtil.getString(json, PASSWORD, null);
	}
	
   	//method to convert object to byte array, e.g. for storing
	public byte[] toBytes() throws JSONException
	{
		// Writes the same five keys the byte constructor reads, so toBytes followed by the byte
		// constructor gives an equal set of field values.
		JSONObject json = new JSONObject();
		ConfigUtil.put(json, ID, id, null); 
		ConfigUtil.put(json, NAME, name, null); 
		ConfigUtil.put(json, URL, url, null);
		ConfigUtil.put(json, USERNAME, username, null);   
		ConfigUtil.put(json, PASSWORD, password, null);   

		// UTF-8 is set explicitly so the bytes do not depend on the platform default charset.
		return json.toString().getBytes(Consts.UTF_8);
	}
		
	/**
	 * Takes every value as given, with no null checks, unlike the byte constructor, which rejects
	 * only a null array.
	 */
	public CloudantConnection(String id, String name, String url, String username, String password){
		this.id = id;
		this.name = name;
		this.url = url;
		this.username = username;
		this.password = password;
	}

	private final String name; 
	private static final String NAME = "name";                     
	private final String url; 
	private static final String URL = "url";
	private final String username; 
	private static final String USERNAME = "username";                     
	private final String password; 
	public static final String PASSWORD = "password";
	
	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.history.ICloudantConnection#getId()
	 */
	@Override
	public String getId()
	{
		return id;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.history.ICloudantConnection#getName()
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.history.ICloudantConnection#getUrl()
	 */
	@Override
	public String getUrl()
	{
		return url;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.history.ICloudantConnection#getUsername()
	 */
	@Override
	public String getUsername()
	{
		return username;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.history.ICloudantConnection#getPassword()
	 */
	@Override
	public String getPassword()
	{
		return password;
	}

	public void setId(String id)
    {
		this.id = id;
    }
}
