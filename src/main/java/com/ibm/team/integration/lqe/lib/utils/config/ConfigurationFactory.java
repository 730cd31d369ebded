/*
 * Builds an empty in-memory properties configuration through a commons-configuration2 builder,
 * with list delimiter splitting turned off so that a value containing commas stays a single
 * string.
 */
package com.ibm.team.integration.lqe.lib.utils.config;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.BasicConfigurationBuilder;
import org.apache.commons.configuration2.builder.BuilderParameters;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.convert.DisabledListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;

public class ConfigurationFactory {
	
	/**
	 * Creates an empty properties configuration with list delimiter handling disabled.
	 * @return Configuration of Properties. Might be <code>null</code>.
	 */
	public static Configuration properties() {		
		// No file is given to the builder, so the result starts with no keys. With the delimiter
		// handler disabled, a value such as a,b,c is stored and returned as one string rather than
		// as three list elements.
		BasicConfigurationBuilder<PropertiesConfiguration> configBuilder = new BasicConfigurationBuilder<PropertiesConfiguration>(PropertiesConfiguration.class).configure(
				new BuilderParameters[] { new Parameters().properties().setListDelimiterHandler(new DisabledListDelimiterHandler()) });
		try {
			return configBuilder.getConfiguration();
		} catch (ConfigurationException e) {
			// A builder failure becomes a null return, so callers must check the result before
			// using it.
			return null;
		}		
	}	

}
