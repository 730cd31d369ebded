/*
 * Identifies a property by its name alone: equals and hashCode use only the name, so two ids with
 * the same name but different defaults, mutability or type parameter are equal and collide as map
 * keys.
 */
package com.ibm.team.integration.lqe.lib.utils.props;

/**
 * Names a configuration property and gives its type and default value. Ids are equal when their
 * names are; toString gives the name.
 */
public class ConfigPropertyId<T> {

    private final String name;
    private final T defaultValue;
    private final IPropertiesConfig.Mutability mutability;

    public ConfigPropertyId(String name, T defaultValue) {
        this(name, defaultValue, null);
    }

    /**
     * @param mutability when a change of the property takes effect; null when not stated
     */
    public ConfigPropertyId(String name, T defaultValue, IPropertiesConfig.Mutability mutability) {
        // A null name would break hashCode, equals and toString, so it is rejected up front;
        // defaultValue and mutability may be null.
        if (name == null) throw new IllegalArgumentException("name must not be null"); //$NON-NLS-1$
        this.name = name;
        this.defaultValue = defaultValue;
        this.mutability = mutability;
    }

    public String getName() {
        return this.name;
    }

    public T getDefaultValue() {
        return this.defaultValue;
    }

    public IPropertiesConfig.Mutability getMutability() {
        return this.mutability;
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ConfigPropertyId)) return false;
        // The wildcard cast lets ids with any type parameter be compared.
        return this.name.equals(((ConfigPropertyId<?>) obj).name);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
