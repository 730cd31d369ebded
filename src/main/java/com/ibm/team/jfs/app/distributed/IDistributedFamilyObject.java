/*
 * Contract for distributed objects grouped by a family name that can be set after creation.
 */
package com.ibm.team.jfs.app.distributed;

/**
 * A distributed object that belongs to a named family of objects.
 */
public interface IDistributedFamilyObject {

	void setFamilyName(String familyName);

	/** @return the family name, or null if none is set */
	String getFamilyName();
}
