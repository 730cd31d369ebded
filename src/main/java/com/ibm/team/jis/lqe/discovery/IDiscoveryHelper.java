/*
 * Declares discovery lookups that return tracked resource set providers keyed by string, a TRS URL
 * check and a user service URL; all may throw IOException.
 */
package com.ibm.team.jis.lqe.discovery;

import java.io.IOException;
import java.util.Map;

public interface IDiscoveryHelper {

	
	public Map<String,TRSProvider> getTrackedResourceSetProviders() throws IOException;
	public Map<String,TRSProvider> getPreferredTrackedResourceSetProviders() throws IOException;
	public boolean isTrsInDiscovery(String trsUrl) throws IOException;
	public String getCurrentUserServiceUrl() throws IOException;
}
