package com.ibm.team.jfs.app.config;

/**
 * Holds the configuration properties of this server.
 */
public interface IConfigurationPropertiesService {

	/** Sets where shared properties are read from and saved to; null for none. */
	void setSharedPropertySource(ISharedPropertySource source);

	/** Marks the properties as to be read again from the shared source. */
	void markSynchronizationNeeded();

	/** Reads the properties again if they are marked. */
	void ensureUpToDate() throws ConfigurationPropertyException;
}
