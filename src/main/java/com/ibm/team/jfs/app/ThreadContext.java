/*
 * Keeps the HttpContext for outgoing calls in a thread local; AppContainerServlet saves it before
 * running a service and restores it afterwards.
 */
package com.ibm.team.jfs.app;

import org.apache.http.protocol.HttpContext;

/**
 * The HTTP context that outgoing requests made by the current thread are executed in, for
 * example the one carrying the signed-in user's OAuth token.
 */
public final class ThreadContext {

	private static final ThreadLocal<HttpContext> CONTEXT = new ThreadLocal<HttpContext>();

	private ThreadContext() {
	}

	/** @return the current thread's HTTP context, or null if none is set */
	public static HttpContext get() {
		return CONTEXT.get();
	}

	/** Sets the current thread's HTTP context; null clears it. */
	public static void set(HttpContext context) {
		if (context == null) {
			// Removing instead of storing null leaves no entry behind on pooled threads.
			CONTEXT.remove();
		} else {
			CONTEXT.set(context);
		}
	}
}
