/*
 * Immutable pair, set once in the constructor, handed back when a running query is registered.
 */
package com.ibm.team.integration.lqe.lib.dataset;

/**
 * The result of registering a running query: the key that identifies equal queries, and whether
 * an equal query was already running.
 */
public class RunningQueryStatus {

	private final String key;
	private final boolean alreadyRunning;

	public RunningQueryStatus(String key, boolean alreadyRunning) {
		this.key = key;
		this.alreadyRunning = alreadyRunning;
	}

	public String getKey() {
		return key;
	}

	public boolean isAlreadyRunning() {
		return alreadyRunning;
	}
}
