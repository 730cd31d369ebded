/*
 * Callback pair, opened and closed, that IPgsConnection.registerListener and unregisterListener
 * accept.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

public interface IPgsConnectionListener {

	void opened();

	void closed();
}
