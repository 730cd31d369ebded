package com.ibm.team.jfs.app.discovery;

/**
 * A service listed by a discovery service.
 */
public interface IServiceResource {

	/** @return the URI of the service, or null for a blank node */
	String getURI();

	/** @return the first value of the property, or null if the service has none */
	IServiceResourceProperty getProperty(String propertyUri);
}
