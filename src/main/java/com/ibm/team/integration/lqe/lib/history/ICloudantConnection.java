/*
 * Gives an identified, named Cloudant connection's URL and credentials.
 */
package com.ibm.team.integration.lqe.lib.history;

public interface ICloudantConnection {
	public String getId();
	
	public String getName();
	
	public String getUrl();
	
	public String getUsername();
	
	public String getPassword();
}
