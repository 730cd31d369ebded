/*
 * Declares the lookups that hand out property descriptors. These are lists per storage
 * configuration and per query, app, advanced, internal and JDBC group, plus single descriptors
 * found by name or typed id.
 */
package com.ibm.team.jis.lqe.config.props;

import com.ibm.team.integration.lqe.lib.utils.props.ConfigPropertyId;

import java.util.List;

public interface IConfigPropertyFactory {

	List<IConfigPropertyInfo<?>> getStorageProperties(PropertiesConfigType storageConfig);
	
	List<IConfigPropertyInfo<?>> getQueryProperties (boolean includeHidden);
	
	List<IConfigPropertyInfo<?>> getDefaultQueryProperties(boolean includeHidden);
	
	List<IConfigPropertyInfo<?>> getAppProperties(boolean includeHidden);

	List<IConfigPropertyInfo<?>> getAdvancedProperties(boolean includeHidden);

	List<IConfigPropertyInfo<?>> getDefaultAdvancedProperties(boolean includeHidden);

	List<IConfigPropertyInfo<?>> getInternalProperties(boolean includeHidden);

	List<IConfigPropertyInfo<?>> getDefaultInternalProperties();

	/**
	 * The string overload returns a wildcard type; the ConfigPropertyId overload keeps T, so its
	 * default value needs no cast.
	 */
	IConfigPropertyInfo<?> getProperty(final String name);
	   
    <T> IConfigPropertyInfo<T> getProperty(final ConfigPropertyId<T> id);
    
    List<String> getAllowed(final PropertiesConfigType type);

    List<IConfigPropertyInfo<?>> getJdbcProperties();
}
