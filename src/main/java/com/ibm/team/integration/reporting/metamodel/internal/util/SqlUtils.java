/*
 * Builds simple SELECT statements and runs them through QueryRunner against an endpoint, handing
 * each result row to a callback. getSqlColumnResult splits a qualified column into its table,
 * builds the SQL with getSQL, and gathers the non-null values of the aliased column into a list.
 * simpleSqlExecute owns the results object and always closes it.
 */
package com.ibm.team.integration.reporting.metamodel.internal.util;

import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.data.query.QueryRunner;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelManager;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SqlUtils {

	private static String _as = "AS";
	private static String _newline = "\n";
	private static String _from = "FROM";
	private static String _comam = ",";
	private static String _space = " ";
	private static String _select = "SELECT";
	private static String _distinct = "DISTINCT";
	private static String _where = "WHERE";

	private static Logger logger = Logger.getLogger(SqlUtils.class.getName());

	public static  Logger getLogger() {
		return logger;
	}

	/**
	 * processResult returns true when the row was accepted, and only accepted rows count toward
	 * the result limit in simpleSqlExecute.
	 */
	public static abstract class QueryResultCallBack {
		public abstract boolean processResult(QueryResultsEntry oneResult);
	}

	public static void simpleSqlExecute(EndpointBean endpointBean, String sql, QueryResultCallBack callback,
			boolean limitNumberOfResults, BaseRestService service) {
		IQueryResults queryResults = null;
		try {
			QueryRunner queryRunner = new QueryRunner(service, sql, endpointBean, QueryRunner.CachingType.DiskCaching,
					null);
			queryResults = queryRunner.runQuery();
			if (queryResults == null)
				return;
			Iterator<QueryResultsEntry> results = queryResults.iterator();
			int i = 1;
			// i starts at 1 and the test is i <= max + 1, so with a maximum of 100 up to 101
			// accepted rows are processed; rejected rows do not use up the limit.
			while (results.hasNext()
					&& (!limitNumberOfResults || i <= (MetaModelManager.getMaximumNumberOfQueryResults() + 1))) {
				QueryResultsEntry oneResult = results.next();

				boolean added = callback.processResult(oneResult);

				if (added)
					i = i + 1;
			}
		} catch (Exception e) {
			getLogger().error(new StringBuilder("Sql execution failed, sql: ")
					.append(sql).toString(), e);
		}finally{
			if(queryResults != null)
				queryResults.close();
		}
	}

	public static List<String> getSqlColumnResult(EndpointBean endpoint, String column, boolean distinct, BaseRestService service) {

		final List<String> list = new ArrayList<String>();

		// The table is everything before the last dot, so "S.T.C" gives table "S.T". A column with
		// no dot makes ix -1 and substring throws.
		int ix = column.lastIndexOf(".");
		String table = column.substring(0, ix);

		final String columnAlias = "a";

		Map<String, String> selectedAliasMap = new HashMap<String, String>();
		selectedAliasMap.put(column, columnAlias);

		String sql = getSQL(table, selectedAliasMap, distinct);

		QueryResultCallBack callback = new QueryResultCallBack() {

			@Override
			public boolean processResult(QueryResultsEntry oneResult) {
				String value = oneResult.get(columnAlias);
				if (value != null) {
					list.add(value);
					return true;
				}
				return false;
			}
		};

		// No limit is applied here, so every non-null value is collected.
		simpleSqlExecute(endpoint, sql, callback, false, service);

		return list;
	}

	public static String getSQL(String table, Map<String, String> selectedAliasMap) {
		return getSQL(table, selectedAliasMap, false);
	}

	public static String getSQL(String table, Map<String, String> selectedAliasMap, boolean distinct) {
		return getSQL(table, selectedAliasMap, distinct, null);
	}

	/**
	 * Example: table "T", map {"T.C" -> "a"}, distinct true, no search gives "SELECT DISTINCT T.C
	 * AS a FROM T". Column order follows the map's iteration order.
	 */
	public static String getSQL(String table, Map<String, String> selectedAliasMap, boolean distinct,
			String searchString) {
		String sql = _select;
		if (distinct)
			sql = new StringBuilder(sql).append(_space).append(_distinct)
					.toString();
		String starting = sql;
		for (Map.Entry<String, String> entry : selectedAliasMap.entrySet()) {
			// While sql still equals the prefix, no column has been added yet; every later column
			// is preceded by a comma.
			if (!sql.equals(starting))
				sql = new StringBuilder(sql).append(_comam).toString();
			sql = new StringBuilder(sql).append(_space).append(entry.getKey())
					.append(_space).append(_as).append(_space)
					.append(entry.getValue()).toString();
		}
		sql = new StringBuilder(sql).append(_space).append(_from).append(_space)
				.append(table).toString();
		// searchString is appended as is after WHERE on a new line, so it must already be a
		// complete condition.
		if (searchString != null) {
			sql = new StringBuilder(sql).append(_newline).append(_where)
					.append(_space).append(searchString).toString();
		}
		return sql;
	}
}
