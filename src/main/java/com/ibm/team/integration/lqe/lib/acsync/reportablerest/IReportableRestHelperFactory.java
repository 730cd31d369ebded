package com.ibm.team.integration.lqe.lib.acsync.reportablerest;

/**
 * Produces a helper bound to one application base URI.
 */
public interface IReportableRestHelperFactory {

	/**
	 * Creates instance of reportable rest helper
	 * @param appBaseUri base URI of the application
	 * @return instance
	 */
	public IReportableRestHelper createHelper(String appBaseUri);
}
