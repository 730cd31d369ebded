package com.ibm.team.integration.reporting.db.connection.impl;

/**
 * Record of one checked-out entry: the borrowing thread's name and, optionally, its stack at
 * checkout.
 */
public class AllocatedPoolEntry<E> {

	/**
	 * Here we store the name of the thread around...
	 */
	private String threadName;
	private StackTraceElement[] stackTrace;
	private E entry;

	/**
	 * Constructor
	 * 
	 * @param entry
	 * @param t
	 */
	protected AllocatedPoolEntry(E entry, Thread t, boolean enablePoolTraces) {
		super();
		this.entry = entry;
		this.threadName = t.getName();
		if (enablePoolTraces) {
			// Capturing a stack on every checkout is costly, so it happens only when traces are
			// enabled.
			this.stackTrace = t.getStackTrace();
		} 
	}

	public String getThreadName() {
		return threadName;
	}

	public StackTraceElement[] getStackTrace() {
		// Never returns null; the array is empty when traces were off.
		return stackTrace == null ? new StackTraceElement[] {} : stackTrace;
	}

	public E getEntry() {
		return entry;
	}

}
