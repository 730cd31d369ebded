package com.ibm.team.jfs.app.discovery;

import java.io.IOException;

import org.apache.http.protocol.HttpContext;

/**
 * Finds the services listed by a discovery service.
 */
public interface IDiscoveryHelper {

	/**
	 * @param serviceType the URI of the RDF type of the services
	 * @param context the context to execute the discovery request in, or null for none
	 * @return the services of the type; empty if none
	 * @throws IOException if the discovery document cannot be fetched or read
	 */
	IServiceResource[] getServices(String serviceType, HttpContext context) throws IOException;

	/**
	 * @return the first service of the type, or null if there is none
	 */
	IServiceResource getService(String serviceType, HttpContext context) throws IOException;
}
