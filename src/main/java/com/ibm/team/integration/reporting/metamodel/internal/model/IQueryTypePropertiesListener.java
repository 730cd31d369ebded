/*
 * Callback that receives an executed query's id, query text and result entries, with no name,
 * parameters or timing.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;

import java.util.List;

public interface IQueryTypePropertiesListener
{
   public void queryExecuted(String id, String query, List<QueryResultsEntry> entries);
}
