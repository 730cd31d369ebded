/*
 * Checked base exception for failures to read, save or share configuration properties, built from
 * a message or from a wrapped cause.
 */
package com.ibm.team.jfs.app.config;

/**
 * Configuration properties could not be read, saved or shared.
 */
public class ConfigurationPropertyException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationPropertyException(String message) {
		super(message);
	}

	public ConfigurationPropertyException(Throwable cause) {
		super(cause);
	}
}
