package com.ibm.team.integration.lqe.lib.dataset.configurations.rest;

import java.io.File;
import java.util.List;

import org.apache.wink.json4j.JSONObject;

/**
 * Representing a page worth of information sent to the client. This
 * is not really a standard JSON file. Instead, it is a partial one.
 * It is only the object that holds the selects. This has to be combined
 * by the caller with similar other information sent back as a standard
 * JSON file.
 *
 */

public class SelectionResponse extends AbstractPagingResponse {

	/**
	 * otherPages may be null, as it is for a selection that was not found.
	 */
	public SelectionResponse(String url, JSONObject pageOne, List<File> otherPages) {
		super(url, pageOne, otherPages);
	}
	
	/**
	 * This must match the key under which SelectionApiTask stores the first page's array in
	 * pageOne.
	 */
	@Override
	protected String getElementsName() {
		return "selects"; //$NON-NLS-1$
	}
}
