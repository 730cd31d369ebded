/*
 * Orders configuration property descriptors by ascending display order.
 */
package com.ibm.team.jis.lqe.config.props;

import java.util.Comparator;

public final class ConfigPropertyComparator implements
		Comparator<IConfigPropertyInfo> {

	@Override
	public int compare(final IConfigPropertyInfo object1, final IConfigPropertyInfo object2) {
		// A null display order throws NullPointerException.
		return object1.getDisplayOrder().compareTo(object2.getDisplayOrder());
	}

}
