// Plain stand-in for the script debugger: it records its configuration and attaches to nothing.
package org.eclipse.wst.jsdt.debug.rhino.debugger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Remote debugger for scripts run by a Rhino context factory. This stand-in opens no debug
 * connection; scripts run as if no debugger were attached.
 */
public class RhinoDebugger implements ContextFactory.Listener {

	private final String configuration;
	private volatile boolean started;

	/**
	 * @param configuration the connection settings, such as
	 *            {@code transport=socket,suspend=y,address=9000}
	 */
	public RhinoDebugger(String configuration) {
		this.configuration = configuration;
	}

	public void start() throws Exception {
		started = true;
	}

	public void stop() throws Exception {
		started = false;
	}

	/**
	 * Empty, unlike the JSDT debugger, which attaches its debugger to each new context.
	 */
	@Override
	public void contextCreated(Context cx) {
	}

	@Override
	public void contextReleased(Context cx) {
	}

	@Override
	public String toString() {
		return "RhinoDebugger[" + configuration + (started ? ", started]" : "]"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
