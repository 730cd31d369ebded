package com.ibm.team.jis.lqe.config.props;

import com.ibm.team.integration.lqe.lib.utils.props.ConfigPropertyId;

import java.util.Map;

/**
 * Read-only description of a configuration property whose value has type T.
 */
public interface IConfigPropertyInfo<T> {

	enum Type {STRING, PASSWORD, INTEGER, LONG, BOOLEAN, FLOAT, ENUM}
	enum Visibility {NORMAL, CONFIG_MODE, INTERNAL, JDBC}
	
	PropertiesConfigType getStorageConfig();
	
    /**
     * ConfigPropertyComparator sorts by this value, so it must be non-null for any list that gets
     * sorted.
     */
    Integer getDisplayOrder();
	
	String getNlsKey();
	
	String getCategoryNlsKey();
	
	Type getType();

	Visibility getVisibility();

	T getDefaultValue();
	
	String getStorageKey();

	ConfigPropertyId<T> getId();

	String getValidationRegex();
	
	/**
	 * In ConfigPropertyInfo these are null unless bounds were supplied, meaning no limit.
	 */
	Integer getMin();
	Integer getMax();
	
	/**
	 * 
	 * @return the valid values the user can choose from
	 */
	Map<T, String> getValidValues();

	/**
	 * 
	 * @return Map that holds strings for any other property this one depends on
	 */
	Map<String, String[]> getDependsOnStrings();

	/**
	 * 
	 * @return Map that holds strings, mapping a String member of a dependency to the default value of this property
	 */
	Map<String, Map<String, Object>> getDependsDefaults();
	
	/**
	 * 
	 * @return Map that holds objects for any other property this one depends on
	 */
	Map<ConfigPropertyId<?>, Object[]> getDependsOn();
	
	/**
	 * In ConfigPropertyInfo this is null unless a tooltip was supplied.
	 */
	String getToolTip();
}
