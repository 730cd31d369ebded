/*
 * Callback that receives an executed query's id, name, parameters, query text, result entries and
 * duration.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;

import java.util.List;
import java.util.Map;

public interface IQueryListener
{
   public void queryExecuted(String id, String name, Map<String, Object> parameters, String query, List<QueryResultsEntry> entries, long executionDuration);
}
