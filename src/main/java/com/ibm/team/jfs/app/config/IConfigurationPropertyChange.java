package com.ibm.team.jfs.app.config;

import java.util.Map;

/**
 * A change to configuration properties.
 */
public interface IConfigurationPropertyChange {

	/**
	 * Applies the change to the properties.
	 *
	 * @throws ConfigurationOutOfSyncException if the properties no longer hold what the change
	 *             was made against
	 */
	void applyChange(Map<String, String> properties) throws ConfigurationOutOfSyncException;
}
