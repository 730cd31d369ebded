package com.ibm.team.integration.lqe.lib.pgs.importer;

import com.ibm.team.integration.lqe.lib.utils.service.IBackgroundService;

import java.io.PrintWriter;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * A PGS importer is a background service that manages the import of named models
 * into the PGS.
 *
 */
public interface IPgsImporter extends IBackgroundService {
	/**
	 * Write the status of this process to the given PrintWriter formatted as HTML.
	 * 
	 * @param writer the print destination
	 */
	public void writeStatus(PrintWriter writer);
	
	/**
	 * @return true if this import is done
	 */
	public boolean isDone();

	/**
	 * Gives the same counters as writeStatus, as JSON. Stop times stay 0 while a phase runs, and
	 * the display values are then measured up to now.
	 */
	public  JSONObject getStatus() throws JSONException;
	
	/**
	 * Runs the import on the importer's own thread pool and returns without waiting.
	 */
	public void start();
}
