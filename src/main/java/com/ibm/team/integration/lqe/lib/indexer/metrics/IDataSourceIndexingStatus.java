/*
 * Read-only view of a data source's indexing status, with the Action values its required actions
 * are named after.
 */
package com.ibm.team.integration.lqe.lib.indexer.metrics;

import java.util.List;

public interface IDataSourceIndexingStatus {

	public static enum Action {REINDEX, REMOVE, RESUME, CLEAR_WARNINGS, IGNORE_WARNINGS, CLEANUP, VALIDATE};

	public String getStatus();

	public String getTitle();

	public String getDetails();

	public List<String> getRequiredActions();

}
