package com.ibm.team.integration.core.common.cache;

import java.util.Date;

/**
 * A cached value that expires at a given time.
 */
public interface ICacheEntry {

	/**
	 * @return the time this entry expires
	 */
	Date getExpiration();

	/**
	 * @return the milliseconds left until the entry expires, or 0 once it has expired
	 */
	long millisToExpiration();
}
