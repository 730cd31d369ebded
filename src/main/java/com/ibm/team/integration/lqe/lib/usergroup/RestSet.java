/*
 * Pairs a set of resources with the VersionInfo of the data they were read from, so callers can
 * pass both as one value through the HasVersionInfo interface.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

import java.util.Set;

/**
 * Set of resources together with the version info of the data they were read from.
 */
public class RestSet<T> implements HasVersionInfo {

	private final Set<T> resources;
	private final VersionInfo versionInfo;

	public RestSet(Set<T> resources, VersionInfo versionInfo) {
		this.resources = resources;
		this.versionInfo = versionInfo;
	}
	
	public Set<T> resources() {
		return resources;
	}

	@Override
	public VersionInfo getVersionInfo() {
		return versionInfo;
	}

	/**
	 * Equality compares only the resource sets, so two RestSets with the same resources but
	 * different version info are equal; hashCode likewise uses only the resources.
	 */
	@Override
	public boolean equals(Object o) {

		if (o == this) {
			return true;
		}
		
		if (o instanceof RestSet) {
	    	RestSet other = (RestSet)o;
	    	return this.resources.equals(other.resources);
	    }

	    return false;
	}

	@Override
	public int hashCode() {

		int result = 17;
		result = 31 * result + resources.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return String.format("%s/%s", versionInfo, resources);
	}

}
