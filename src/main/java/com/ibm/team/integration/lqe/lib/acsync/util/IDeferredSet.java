package com.ibm.team.integration.lqe.lib.acsync.util;

import java.util.Set;

/**
 * Represents a set that is computed once as needed to determine it's contents.
 * Can be used to delay an expensive call until the information is actually
 * needed.
 * 
 * There is no guarantee about what thread(s) this method will be called on.
 * 
 * This is typically used to defer computing a potentially large set when it's
 * not clear at construction time that the set will be needed, or what it's
 * contents will be.
 * 
 * @param <T>
 *            the type of items in the set
 */
public interface IDeferredSet<T> {

	/**
	 * Fetch the set of items
	 * 
	 * @return the set of items
	 */
	public Set<T> fetchSet() throws Exception;

}
