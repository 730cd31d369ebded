/*
 * Pairs the fixed description of a configuration property, supplied by an IConfigPropertyInfo,
 * with a changeable current value. Every describing getter forwards straight to that info, so the
 * id, type, limits, valid values and dependency maps always match it. Only the value itself lives
 * here.
 */
package com.ibm.team.jis.lqe.config.props;

import com.ibm.team.integration.lqe.lib.utils.props.ConfigPropertyId;

import java.util.Map;

/**
 * A configuration property: its description (delegated to the given info) plus a current value.
 */
public class ConfigProperty<T> implements IConfigProperty<T> {

	private final IConfigPropertyInfo<T> info;

	/**
	 * Starts as null, not as the default value; getValue never falls back to getDefaultValue, so a
	 * caller that wants the default for an unset value must ask for it separately.
	 */
	private T value;

	public ConfigProperty(IConfigPropertyInfo<T> info) {
		if (info == null) {
			throw new IllegalArgumentException("info can not be null"); //$NON-NLS-1$
		}
		this.info = info;
	}

	@Override
	public T getValue() {
		return value;
	}

	@Override
	public void setValue(T value) {
		// No check against getMin, getMax, getValidValues or getValidationRegex is made here; any
		// value, null included, is stored as given.
		this.value = value;
	}

	@Override
	public PropertiesConfigType getStorageConfig() {
		return info.getStorageConfig();
	}

	@Override
	public Integer getDisplayOrder() {
		return info.getDisplayOrder();
	}

	@Override
	public String getNlsKey() {
		return info.getNlsKey();
	}

	@Override
	public String getCategoryNlsKey() {
		return info.getCategoryNlsKey();
	}

	@Override
	public Type getType() {
		return info.getType();
	}

	@Override
	public Visibility getVisibility() {
		return info.getVisibility();
	}

	@Override
	public T getDefaultValue() {
		return info.getDefaultValue();
	}

	@Override
	public String getStorageKey() {
		return info.getStorageKey();
	}

	@Override
	public ConfigPropertyId<T> getId() {
		return info.getId();
	}

	@Override
	public String getValidationRegex() {
		return info.getValidationRegex();
	}

	@Override
	public Integer getMin() {
		return info.getMin();
	}

	@Override
	public Integer getMax() {
		return info.getMax();
	}

	@Override
	public Map<T, String> getValidValues() {
		return info.getValidValues();
	}

	@Override
	public Map<String, String[]> getDependsOnStrings() {
		return info.getDependsOnStrings();
	}

	@Override
	public Map<String, Map<String, Object>> getDependsDefaults() {
		return info.getDependsDefaults();
	}

	@Override
	public Map<ConfigPropertyId<?>, Object[]> getDependsOn() {
		return info.getDependsOn();
	}

	@Override
	public String getToolTip() {
		return info.getToolTip();
	}
}
