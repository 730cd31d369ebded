/*
 * Clears the HTTP client DateUtils date-format thread-locals as each request ends, so pooled
 * request threads do not keep them.
 */
package com.ibm.team.jis.lqe;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

import org.apache.http.client.utils.DateUtils;

public class LQServletRequestListener implements ServletRequestListener {
	@Override
	public void requestDestroyed(ServletRequestEvent sre) {
		DateUtils.clearThreadLocal();
	}

	@Override
	public void requestInitialized(ServletRequestEvent sre) {
	}
}
