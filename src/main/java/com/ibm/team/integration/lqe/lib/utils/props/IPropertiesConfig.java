package com.ibm.team.integration.lqe.lib.utils.props;

import org.apache.wink.json4j.JSONException;

/**
 * Provides configuration property values.
 */
public interface IPropertiesConfig {
	
    /**
     * Enum indicating how a property is allowed to be updated
     */
	public enum Mutability {
		/**
		 * Reordering these constants changes their ordinal() values and their compareTo order.
		 */
		FIXED,
		
		GLOBAL_OFFLINE,
		
		GLOBAL,
		
		LOCAL,
		
		DYNAMIC,
		
		/**
		 * Change to this property requires a restart
		 */
		RESTART
	}
	
	/**
	 * The type associated with this configuration
	 */
	public String getType();
	
	/**
	 * Get the value of the given property
	 * @param key a property identifier
	 */
    <T> T get(ConfigPropertyId<T> key);
	
    /**
     * Sets the given property to the given value
     */
	<T> void set(ConfigPropertyId<T> propertyId, Object value);
		
	/**
	 * Returns the properties in json form, for storage
	 * @throws JSONException 
	 */
	byte[] toStorageBytes() throws JSONException;
	
	/**
	 * Returns the properties in json form, including default values
	 * @throws JSONException 
	 */
	byte[] toBytesWithDefaults() throws JSONException;

    /**
     * Convert the properties into json form, for storage
     * @param showDefaults whether default values are included
     * @throws JSONException
     */
    byte[] toStorageBytes(boolean showDefaults) throws JSONException;

    /**
	 * Returns the properties in json form
	 * @param showDefaults whether default values are included
	 * @throws JSONException 
	 */
	byte[] toBytesWithDefaults(boolean showDefaults) throws JSONException;
	
}
