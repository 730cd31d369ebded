/*
 * Contract for services that can be shut down and report it.
 */
package com.ibm.team.integration.lqe.lib.utils.service;

public interface IBackgroundService {
	
	public void shutdown();
	
	public boolean isShutdown();

}
