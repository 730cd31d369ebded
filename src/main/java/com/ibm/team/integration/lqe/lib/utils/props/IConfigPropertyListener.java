package com.ibm.team.integration.lqe.lib.utils.props;

/**
 * Listener for configuration property changes.
 */
public interface IConfigPropertyListener {

	/**
	 * Notifies that a property has changed.
	 * 
	 * @param key  The key that identifies the property.
	 * 
	 * @param value  The new value of the property, which corresponds to the key.
	 */
    void configPropertyChanged(String key, Object value);
    
}
