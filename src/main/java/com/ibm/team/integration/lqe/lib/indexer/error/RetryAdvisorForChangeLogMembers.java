/*
 * Subclass of AbstractRetryAdvisor with no members of its own; the TRS description and error id
 * provider go straight to the superclass constructor, so every retry decision is inherited.
 */
package com.ibm.team.integration.lqe.lib.indexer.error;

import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.trsparser.retry.AbstractRetryAdvisor;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;

public class RetryAdvisorForChangeLogMembers extends AbstractRetryAdvisor {

	public RetryAdvisorForChangeLogMembers(ITrsDescription trsDescription, IErrorIdProvider errorIdProvider) {
		super(trsDescription, errorIdProvider);
	}
	
}
