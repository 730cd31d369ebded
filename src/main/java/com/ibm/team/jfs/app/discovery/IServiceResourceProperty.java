/*
 * View of one property value of a discovered service, telling a literal's text apart from a linked
 * resource's URI.
 */
package com.ibm.team.jfs.app.discovery;

/**
 * A property of a discovered service: a literal or a resource.
 */
public interface IServiceResourceProperty {

	boolean isLiteral();

	/** @return the literal's text, or null for a resource */
	String getLiteral();

	/** @return the resource's URI, or null for a literal or a blank node */
	String getResourceURI();
}
