/*
 * Describes one configuration property: where it is stored, its typed id and default, NLS keys for
 * category and name, type, visibility, optional regex, numeric bounds and tooltip. Package code
 * builds an instance with a constructor, then adds labelled valid values and links to other
 * properties through addDependency and addValueForDependency. The getters turn those links into
 * maps keyed by the other property's id or id string. Along the way they translate raw values into
 * the labels the other property registered as its valid values.
 */
package com.ibm.team.jis.lqe.config.props;

import com.ibm.team.integration.lqe.lib.utils.props.ConfigPropertyId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

class ConfigPropertyInfo<T> implements IConfigPropertyInfo<T> {

	private final PropertiesConfigType storageConfig;
	private final String storageKey;
	private final ConfigPropertyId<T> id;
	private final String categoryNlsKey;
	private final String nameNlsKey;
	private final Type type;
	private final Visibility visibility;
	private final String regex;
	/**
	 * Not final because only the range constructor sets them, after delegating; null means no
	 * bound was given.
	 */
	private Integer min;
	private Integer max;

	// tooltip
	private String toolTip;
	
	@Override
	public String getToolTip() {
		return toolTip;
	}

	/**
	 * Sorted map keyed by the raw value, so values of T must be mutually comparable, and neither a
	 * value nor its label may be null.
	 */
	private final Map<T, String> validValues;
	/**
	 * Maps each property this one depends on to the raw values of that property it depends on;
	 * ConcurrentHashMap rejects null keys and values.
	 */
	private final Map<ConfigPropertyInfo<?>, Object[]> dependsOn;
	private final Integer displayOrder;
	/**
	 * For each dependency, maps a raw value of that dependency to the default this property should
	 * take for it.
	 */
	private final Map<ConfigPropertyInfo<?>, Map<Object, T>> dependsDefaults;

	ConfigPropertyInfo(final String storageKey,
			final ConfigPropertyId<T> id,
			final String categoryNlsKey,
			final String nameNlsKey,
			final Type type,
			final Visibility visibility,
			final String regex, final Integer displayOrder,
			final PropertiesConfigType storageConfig) {
		this.storageKey = storageKey;
		this.id = id;
		this.categoryNlsKey = categoryNlsKey;
		this.nameNlsKey = nameNlsKey;
		this.type = type;
		this.visibility = visibility;
		this.regex = regex;
		this.min = null;
		this.max = null;
		this.validValues = new ConcurrentSkipListMap<T, String>();
		this.dependsOn = new ConcurrentHashMap<ConfigPropertyInfo<?>, Object[]>();
		this.dependsDefaults = new ConcurrentHashMap<ConfigPropertyInfo<?>, Map<Object,T>>();
		this.displayOrder = displayOrder;
		this.storageConfig = storageConfig;
	}

	ConfigPropertyInfo(final String storageKey,
			final ConfigPropertyId<T> id,
			final String categoryNlsKey,
			final String nameNlsKey,
			final Type type,
			final Visibility visibility,
			final Integer displayOrder, final PropertiesConfigType storageConfig) {
		this(storageKey, id, categoryNlsKey, nameNlsKey, type, visibility, null, displayOrder, storageConfig);
	}

	ConfigPropertyInfo(final String storageKey,
			final ConfigPropertyId<T> id,
			final String categoryNlsKey,
			final String nameNlsKey,
			final Type type,
			final Visibility visibility,
			final String regex, final Integer min, final Integer max,
			final Integer displayOrder, final PropertiesConfigType storageConfig) {
		// The delegated constructor sets min and max to null, so they must be assigned after it
		// returns.
		this(storageKey, id, categoryNlsKey, nameNlsKey, type, visibility, regex, displayOrder, storageConfig);
		this.min = min;
		this.max = max;
	}
	
	ConfigPropertyInfo(final String storageKey,
			final ConfigPropertyId<T> id,
			final String categoryNlsKey,
			final String nameNlsKey,
			final Type type,
			final Visibility visibility,
			final Integer displayOrder,
			final PropertiesConfigType storageConfig, final String toolTip) { 
		this(storageKey, id, categoryNlsKey, nameNlsKey, type, visibility, displayOrder, storageConfig);
		this.toolTip = toolTip;
	}

	void addValidValue(final T value, final String stringValue) {
		validValues.put(value, stringValue);
	}

	<D> void addDependency(final ConfigPropertyInfo<D> dependsOn,
			final D... dependsOnValue) {
		// A later call for the same dependency replaces its earlier values rather than adding to
		// them; a call with no values stores an empty array.
		this.dependsOn.put(dependsOn, dependsOnValue);
	}
	
	<D> void addValueForDependency(final ConfigPropertyInfo<D> dependsOn, final D dependsOnValue, final T value) {
		// Reuses the existing inner map for this dependency or starts a new one, so repeated calls
		// accumulate. For example, (mode, "fast", 10) followed by (mode, "slow", 5) maps mode to
		// {fast=10, slow=5}; repeating a dependency value overwrites its default.
		final Map<Object, T> map = dependsDefaults.containsKey(dependsOn) ? dependsDefaults
				.get(dependsOn) : new ConcurrentHashMap<Object, T>();
		map.put(dependsOnValue, value);
		dependsDefaults.put(dependsOn, map);
	}

	@Override
	public String getStorageKey() {
		return storageKey;
	}

	@Override
	public T getDefaultValue() {
		// The default lives on the id, not on this descriptor.
		return id.getDefaultValue();
	}

	@Override
	public ConfigPropertyId<T> getId() {
		return id;
	}

	@Override
	public String getCategoryNlsKey() {
		return categoryNlsKey;
	}

	@Override
	public String getNlsKey() {
		return nameNlsKey;
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public Visibility getVisibility() {
		return visibility;
	}

	@Override
	public String getValidationRegex() {
		return regex;
	}

	@Override
	public Integer getMin() {
		return min;
	}

	@Override
	public Integer getMax() {
		return max;
	}

	@Override
	public Map<T, String> getValidValues() {
		// Returns the live map, so changes made by a caller alter this descriptor, including its
		// hash code.
		return validValues;
	}

	/**
	 * Builds a map from id string to label array. If a dependency's valid values are {true="Yes",
	 * false="No"} and the stored values are [true], the entry is the id mapped to ["Yes"]. Values
	 * without a label are dropped, and a dependency with no labelled value is left out.
	 */
	@Override
	public Map<String, String[]> getDependsOnStrings() {
		final Map<String, String[]> map = new LinkedHashMap<String, String[]>();
		if (dependsOn != null) {
			for (Map.Entry<ConfigPropertyInfo<?>, Object[]> entry : dependsOn
					.entrySet()) {
				String valueLabel = null;
				final ConfigPropertyInfo<?> info = entry.getKey();
				final Object[] values = entry.getValue();
				final Map<?, String> vv = info.getValidValues();
				if (vv != null && values != null
						&& info.getId() != null) {
					final List<String> strings = new ArrayList<String>(
							values.length);
					for (Object value : values) {
						// A null stored value would throw here, since the sorted valid-values map
						// rejects null keys.
						if ((valueLabel = vv.get(value)) != null) {
							strings.add(valueLabel.toString());
						}
					}
					if (!strings.isEmpty()) {
						// Entry order follows the hash map's iteration order, so callers should
						// not rely on it.
						map.put(info.getId().toString(),
								strings.toArray(new String[strings.size()]));
					}
				}
			}
			return map;
		}
		return map;
	}
	
	@Override
	public Map<String, Map<String, Object>> getDependsDefaults() {
		final Map<String, Map<String, Object>> deps = new LinkedHashMap<String, Map<String, Object>>();
		if (dependsDefaults != null) {
			for (Map.Entry<ConfigPropertyInfo<?>, Map<Object, T>> entry : dependsDefaults
					.entrySet()) {
				final Map<String, Object> map = new LinkedHashMap<String, Object>();
				final ConfigPropertyInfo<?> prop = entry.getKey();
				final Map<?, String> vv = prop.getValidValues();
				for (Map.Entry<Object, T> defs : entry.getValue().entrySet()) {
					final Object depObj = defs.getKey();
					final String depString = vv.get(depObj);
					if (depString != null) {
						map.put(depString, defs.getValue());
					}
				}
				if (!map.isEmpty()) {
					// A dependency whose values all lack labels produces no entry at all.
					deps.put(prop.getId().toString(), map);
				}
			}
			return deps;
		}
		return deps;
	}

	@Override
	public Map<ConfigPropertyId<?>, Object[]> getDependsOn() {
		final Map<ConfigPropertyId<?>, Object[]> map = new LinkedHashMap<ConfigPropertyId<?>, Object[]>();
		if (dependsOn != null) {
			for (Map.Entry<ConfigPropertyInfo<?>, Object[]> entry : dependsOn
					.entrySet()) {
				final ConfigPropertyInfo<?> info = entry.getKey();
				final Object[] value = entry.getValue();
				final Map<?, String> vv = info.getValidValues();
				if (vv != null) {
					map.put(info.getId(), value);
				}
			}
			return map;
		}
		return map;
	}

	@Override
	public Integer getDisplayOrder() {
		return displayOrder;
	}

	@Override
	public PropertiesConfigType getStorageConfig() {
		return storageConfig;
	}

	/**
	 * Covers every field except toolTip and dependsDefaults. Because dependsOn and validValues are
	 * included, the hash changes when valid values or dependencies are added.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((categoryNlsKey == null) ? 0 : categoryNlsKey
						.hashCode());
		result = prime * result
				+ ((dependsOn == null) ? 0 : dependsOn.hashCode());
		result = prime * result
				+ ((displayOrder == null) ? 0 : displayOrder.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((max == null) ? 0 : max.hashCode());
		result = prime * result + ((min == null) ? 0 : min.hashCode());
		result = prime * result
				+ ((nameNlsKey == null) ? 0 : nameNlsKey.hashCode());
		result = prime * result + ((regex == null) ? 0 : regex.hashCode());
		result = prime * result
				+ ((storageConfig == null) ? 0 : storageConfig.hashCode());
		result = prime * result
				+ ((storageKey == null) ? 0 : storageKey.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result
				+ ((validValues == null) ? 0 : validValues.hashCode());
		result = prime * result
				+ ((visibility == null) ? 0 : visibility.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Compares the same fields as hashCode; storageConfig, type and visibility are compared by
		// reference.
		ConfigPropertyInfo other = (ConfigPropertyInfo) obj;
		if (categoryNlsKey == null) {
			if (other.categoryNlsKey != null)
				return false;
		} else if (!categoryNlsKey.equals(other.categoryNlsKey))
			return false;
		if (dependsOn == null) {
			if (other.dependsOn != null)
				return false;
		} else if (!dependsOn.equals(other.dependsOn))
			return false;
		if (displayOrder == null) {
			if (other.displayOrder != null)
				return false;
		} else if (!displayOrder.equals(other.displayOrder))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (max == null) {
			if (other.max != null)
				return false;
		} else if (!max.equals(other.max))
			return false;
		if (min == null) {
			if (other.min != null)
				return false;
		} else if (!min.equals(other.min))
			return false;
		if (nameNlsKey == null) {
			if (other.nameNlsKey != null)
				return false;
		} else if (!nameNlsKey.equals(other.nameNlsKey))
			return false;
		if (regex == null) {
			if (other.regex != null)
				return false;
		} else if (!regex.equals(other.regex))
			return false;
		if (storageConfig != other.storageConfig)
			return false;
		if (storageKey == null) {
			if (other.storageKey != null)
				return false;
		} else if (!storageKey.equals(other.storageKey))
			return false;
		if (type != other.type)
			return false;
		if (validValues == null) {
			if (other.validValues != null)
				return false;
		} else if (!validValues.equals(other.validValues))
			return false;
		if (visibility != other.visibility)
			return false;
		return true;
	}
}
