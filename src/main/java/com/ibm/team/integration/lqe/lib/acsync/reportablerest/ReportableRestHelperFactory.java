/*
 * Hands out one ClmReportableRestHelper per application base URI. Every helper shares the HTTP
 * client and the task controller and gets the context factory registered for its URI. Helpers are
 * cached for the factory's lifetime.
 */
package com.ibm.team.integration.lqe.lib.acsync.reportablerest;

import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.HttpClient;

public class ReportableRestHelperFactory implements IReportableRestHelperFactory {

	private final HttpClient httpClient;
	private final Map<String, IHttpContextFactory> httpContextFactoryMap;
	private final Map<String, IReportableRestHelper> helpers = new ConcurrentHashMap<String, IReportableRestHelper>();
	private final Object helpersLock = new Object();
	private final ITaskController taskController;

	public ReportableRestHelperFactory(HttpClient httpClient,
			Map<String, IHttpContextFactory> httpContextFactoryMap,
			ITaskController taskController) {
		this.httpClient = httpClient;
		this.httpContextFactoryMap = httpContextFactoryMap;
		this.taskController = taskController;
	}

	@Override
	public IReportableRestHelper createHelper(String appBaseUri) {
		// Unlocked fast path for existing helpers; a null base URI throws NullPointerException
		// here because ConcurrentHashMap rejects null keys.
		if(helpers.containsKey(appBaseUri)) {
			return helpers.get(appBaseUri);
		}
		synchronized(helpersLock) {
			// The second check inside the lock keeps two threads from both creating a helper for a
			// new URI.
			if(!helpers.containsKey(appBaseUri)) {
				// If the context factory map has no entry for the URI, the helper is built with a
				// null context factory.
				helpers.put(appBaseUri, new ClmReportableRestHelper(appBaseUri,httpClient, httpContextFactoryMap.get(appBaseUri), taskController));
			}
		}
		return helpers.get(appBaseUri);
	}
}
