/*
 * Supplies the fixed "endpoint" path segment through an instance getter.
 */
package com.ibm.team.integration.reporting.model.stores;

public class ServerConstantsGetter {

	public String getENDPOINTS_PATH() {
		return "endpoint";
	}
	
}
