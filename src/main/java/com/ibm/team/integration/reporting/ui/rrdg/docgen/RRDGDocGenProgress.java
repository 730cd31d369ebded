/*
 * Plain bean with no logic; both fields start as null and are set by whatever builds a poll reply.
 */
package com.ibm.team.integration.reporting.ui.rrdg.docgen;

import java.util.List;

/**
 * The progress of one document generation as sent to the polling page: the messages gathered
 * since the previous poll and the status, which is "Completed" once the documents are ready.
 */
public class RRDGDocGenProgress {

	private List<String> data;
	private String status;

	public List<String> getData() {
		return data;
	}

	/**
	 * Stores the list as given, without copying it.
	 */
	public void setData(List<String> data) {
		this.data = data;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
