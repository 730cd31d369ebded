/*
 * Checked exception a change throws when the properties it was made against have since changed;
 * catching ConfigurationPropertyException also catches it.
 */
package com.ibm.team.jfs.app.config;

/**
 * A change was made against configuration properties that have changed since they were read.
 */
public class ConfigurationOutOfSyncException extends ConfigurationPropertyException {

	private static final long serialVersionUID = 1L;

	public ConfigurationOutOfSyncException(String message) {
		super(message);
	}
}
