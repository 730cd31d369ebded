package com.ibm.team.integration.lqe.lib.utils.config;

import java.io.File;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * A configuration tied to one file; save() writes the current contents back to it.
 */
public interface ILqeFileConfiguration extends Configuration {

	/**
	 * Writes the configuration to its file.
	 * @throws ConfigurationException
	 */
	void save() throws ConfigurationException;

	File getFile();
}
