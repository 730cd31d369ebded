/*
 * Orders objects by a locale-aware, null-tolerant comparison of a string primary key, then a
 * secondary key. The default secondary key is null for both objects, which compares equal, so only
 * the primary key counts unless a subclass overrides it.
 */
package com.ibm.team.integration.lqe.lib.utils;

import java.util.Comparator;
import java.util.Locale;

public abstract class ObjectComparator<T> implements Comparator<T> {
	private final StringComparator comp;

	public ObjectComparator(Locale locale) {
		this.comp = new StringComparator(locale);
	}

	public abstract String getPrimaryKey(T obj);

	public String getSecondaryKey(T obj) {
		return null;
	}

	@Override
	public final int compare(T one, T two) {
		int n;
		if((n = comp.compare(getPrimaryKey(one), getPrimaryKey(two))) != 0) {
			return n;
		}
		return comp.compare(getSecondaryKey(one), getSecondaryKey(two));
	}
}
