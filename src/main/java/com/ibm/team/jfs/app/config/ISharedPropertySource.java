/*
 * Contract for the property store that the servers of a cluster share. Reading all properties
 * seeds the store with the caller's own properties when none are shared yet. Saving changes,
 * notifying the other servers and acknowledging an update are separate calls.
 */
package com.ibm.team.jfs.app.config;

import java.util.Collection;
import java.util.Map;

/**
 * Configuration properties shared by the servers of a cluster.
 */
public interface ISharedPropertySource {

	boolean isInitialized() throws ConfigurationPropertyException;

	/**
	 * @param allLocalProperties this server's properties, shared if none are shared yet
	 * @return the shared properties
	 */
	Map<String, String> getAllProperties(Map<String, String> allLocalProperties) throws ConfigurationPropertyException;

	void saveChanges(Collection<IConfigurationPropertyChange> changes) throws ConfigurationPropertyException;

	/** Tells the other servers that the shared properties changed. */
	void triggerUpdateNotification() throws ConfigurationPropertyException;

	/** Tells the server that changed the properties that this server has applied them. */
	void markUpdated() throws ConfigurationPropertyException;
}
