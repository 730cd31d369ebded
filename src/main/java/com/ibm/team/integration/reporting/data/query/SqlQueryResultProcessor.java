/*
 * Walks a database result set and turns each row into a QueryResultsEntry keyed by variable name.
 * The constructor maps column labels to the query's variable names and reads the first row ahead,
 * so hasNext tells whether next has a row. Each next reads the current row and then advances the
 * cursor. Once the cursor runs out or fails, close releases the result set, its statement and its
 * connection.
 */
package com.ibm.team.integration.reporting.data.query;

import com.ibm.team.integration.reporting.common.exceptions.QueryRunningException;
import com.ibm.team.integration.reporting.db.connection.IDbConnection;
import com.ibm.team.integration.reporting.db.connection.IDbConnectionService;
import com.ibm.team.integration.reporting.db.connection.IDbResultSet;
import com.ibm.team.integration.reporting.db.connection.IDbStatement;
import com.ibm.team.integration.reporting.db.connection.impl.DbConnectionService;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class SqlQueryResultProcessor implements IQueryResultProcessor {
	private static final Logger logger = Logger.getLogger(SqlQueryResultProcessor.class.getName());

	private IDbResultSet results;
	private boolean hasMoreData;
	private String[] columnVarName;
	private int[] columnType;
	private String userTimeZone;

	@Override
	public void setUserTimeZone(String userTimeZone) {
		this.userTimeZone = userTimeZone;
	}

	/**
	 * A null query keeps every column label in lower case; otherwise a label equal to a variable
	 * name ignoring case takes that variable's spelling, e.g. label PROJECTNAME with variable
	 * projectName gives projectName.
	 */
	public SqlQueryResultProcessor(IDbResultSet results, QueryBean query) throws QueryRunningException, SQLException {
		this.results = results;
		List<VariableBean> variables = null;
		if (query != null)
			variables = query.getDataTypes();
		// Map each column label to the matching variable name of the query
		ResultSetMetaData metaData = results.getMetaData();
		int numColumns = metaData.getColumnCount();
		// One slot larger so the index matches the 1-based JDBC column number; slot 0 stays
		// unused.
		columnVarName = new String[numColumns + 1];
		columnType = new int[numColumns + 1];
		for (int columnIndex = 1; columnIndex <= numColumns; ++columnIndex) {
			try {
				String columnName = metaData.getColumnLabel(columnIndex).toLowerCase(Locale.ENGLISH);
				if (variables != null) {
					for (VariableBean variable : variables) {
						String varName = variable.getName();
						if (columnName.equalsIgnoreCase(varName)) {
							columnName = varName;
							break;
						}
					}
				}
				columnVarName[columnIndex] = columnName;
				columnType[columnIndex] = metaData.getColumnType(columnIndex);
			} catch (SQLException e) {
				// Releases the connection, as checkForMoreData does for a failing cursor.
				close();
				throw e;
			}
		}

		// Moves to the first row, so an empty result is closed at once and hasNext starts false.
		checkForMoreData();
	}


	@Override
	public boolean hasNext() {
		return hasMoreData;
	}


	@Override
	public QueryResultsEntry next() throws QueryRunningException {
		Map<String,String> resultData = null;

		// After close the results are null and next returns null.
		if (results != null) {
			try {
				resultData = new HashMap<String, String>();
				int numColumns = columnVarName.length - 1;
				for (int columnIndex = 1; columnIndex <= numColumns; ++columnIndex) {
					String varName = columnVarName[columnIndex];
					String varValue = results.getString(columnIndex);
					//timestamp data: convert to the user's time zone and
					//replace the space between date and time with "T"
					if(varValue!=null && columnType[columnIndex] == java.sql.Types.TIMESTAMP)
					{
						if(userTimeZone!=null) {
							varValue=convertTime(userTimeZone, varValue);
						}
						varValue=varValue.replace(' ', 'T');
					}
					resultData.put(varName, varValue);
				}
			} catch (SQLException e) {
				throw new QueryRunningException("QueryResults_processor_read_error",e);
			} finally {
				// Advancing in finally moves the cursor even when reading this row failed, so a
				// failing row is not read again.
				checkForMoreData();
			}
		}
		return resultData==null ? null : new QueryResultsEntry(resultData);
	}

	@Override
	public void close() {
		// Repeated calls return early once results is null; errors while closing are logged, not
		// thrown, and results is cleared either way.
		hasMoreData = false;
		if (results == null)
			return;
		try {
			IDbConnection dbConnection = results.getDbConnection();
			IDbStatement statement = results.getDbStatement();
			results.close();
			statement.close();
			IDbConnectionService dbService = DbConnectionService.getInstance();
			dbService.releaseConnection(dbConnection);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		results = null;
	}

	private void checkForMoreData() throws QueryRunningException {
		// A cursor error is held until close has run, so the connection is released before the
		// exception reaches the caller.
		hasMoreData = false;
		if (results != null) {
			QueryRunningException qre = null;
			try {
				hasMoreData = results.next();
			} catch (SQLException e) {
				qre = new QueryRunningException("ResultBaseService_Unexpected_response_endpoint1", new String[] {e.getMessage()});
				hasMoreData = false;
			}
			if (!hasMoreData)
				close();
			if (qre != null)
				throw qre;
		}
	}
	/**
	 * Parses the value as millisecond-precision text in the JVM default zone and formats it in the
	 * target zone; text that does not parse is returned unchanged, and an unknown zone id makes
	 * TimeZone fall back to GMT.
	 */
	private String convertTime(String targetTimeZone,String time)
	{
		SimpleDateFormat formart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		formart.setTimeZone(TimeZone.getDefault());
		try {
			Date result = formart.parse(time);
			formart.setTimeZone(TimeZone.getTimeZone(targetTimeZone));
			time=formart.format(result);
		} catch (ParseException e) {

		}

		return time;
	}
}
