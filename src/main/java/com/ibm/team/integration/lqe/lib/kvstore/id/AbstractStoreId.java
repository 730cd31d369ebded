/*
 * Gives every store id an identity based on its name, used both as a map key and as its text form.
 */
package com.ibm.team.integration.lqe.lib.kvstore.id;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStoreId;

/**
 * Base of the store ids: a store is identified by its name, so two ids with the same name are
 * equal.
 */
public abstract class AbstractStoreId implements IKeyValueStoreId {

    private final String name;

    protected AbstractStoreId(final String name) {
        // Rejecting null here keeps hashCode, equals and toString from failing later.
        if (name == null) throw new IllegalArgumentException("name must not be null"); //$NON-NLS-1$
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        // Ids of different subclasses are never equal, even when they have the same name.
        if (obj == null || getClass() != obj.getClass()) return false;
        return this.name.equals(((AbstractStoreId) obj).name);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
