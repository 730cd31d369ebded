package com.ibm.team.integration.reporting.model.utils;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.utils.PasswordUtils;
import com.ibm.team.integration.reporting.db.connection.DbAccessProperties;
import com.ibm.team.integration.reporting.db.connection.IDbConnection;
import com.ibm.team.integration.reporting.db.connection.IDbConnectionService;
import com.ibm.team.integration.reporting.db.connection.impl.DbConnectionService;
import com.ibm.team.integration.reporting.db.exception.DbAccessException;
import com.ibm.team.integration.reporting.db.exception.DbRetrayableAccessException;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.exceptions.InvalidEndpointException;
import com.ibm.team.integration.reporting.model.exceptions.SparqlParseException;
import com.ibm.team.integration.reporting.model.exceptions.SqlParseException;
import com.ibm.team.integration.reporting.model.sqlparser.SqlQueryParser;
import com.ibm.team.integration.reporting.model.sqlparser.SqlSelect;
import com.ibm.team.integration.reporting.model.sqlparser.SqlSelectItem;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Class of utility functions for interacting with the database (such as SQL
 * queries).
 */
public class DbUtils {

	/**
	 * These markers bracket a region that updateQueryForValidation hides. They are lower case
	 * because the query is searched after lowercasing, so the match ignores case.
	 */
	public static final String VALIDATE_OFF_START = "/*validate_off{*/";//$NON-NLS-1$
	public static final String VALIDATE_OFF_END = "/*}*/";//$NON-NLS-1$

	// Shared logger
	private static Logger logger = Logger.getLogger(DbUtils.class.getName());

	// Timeout settings for bad data sources (keyed from their url location)
	private static int INVALID_DATA_SOURCE_TIMEOUT = 300000; // Timeout bad data
																// sources for
																// five minutes
	private static Map<String, Long> dsConnectTimeout = new HashMap<String, Long>(); // location,
																						// timeout
																						// value

	/**
	 * Create the DbAccessProperties from an EndpointBean.
	 * 
	 * @param dataSource
	 *            EndpointBean for the data source to be accessed
	 * @return Database properties appropriate for connecting to the data source
	 */
	public static DbAccessProperties createDbAccessProperties(EndpointBean dataSource) {

		DbAccessProperties dbProperties = null;

		// A null endpoint yields null properties rather than an exception.
		if (dataSource != null) {
			String location = dataSource.getEndpointURL();
			String vendorName = dataSource.getDatabaseVendorName();
			String password = dataSource.getDataSourcePassword();
			// Plain passwords pass through unchanged; only values PasswordUtils recognizes as
			// encoded are decoded.
			if (PasswordUtils.isEncoded(password) != PasswordUtils.EncryptionAlgorithm.None) {
				// The password will be encrypted at this point.
				password = PasswordUtils.decodeValue(password);
			}

			dbProperties = new DbAccessProperties(vendorName, location, password);

			if (dataSource.getHasDatabaseSchemaPrefix()) {
				dbProperties.setSchemaPrefix(dataSource.getDatabaseSchemaPrefix());
			}
		}

		return dbProperties;
	}

	/**
	 * Create the DbAccessProperties from provided data.
	 * 
	 * @param vendorName
	 *            Name of the database vendor (see vendor names in
	 *            DbConnectionService)
	 * @param location
	 *            Location of the data source (e.g. URL)
	 * @param password
	 *            Database password for this user
	 * @return Database properties appropriate for connecting to the data source
	 */
	public static DbAccessProperties createDbAccessProperties(String vendorName, String location, String password) {

		DbAccessProperties dbProperties = null;

		// Any null argument yields null instead of partially filled properties.
		if (vendorName != null && location != null && password != null) {
			if (PasswordUtils.isEncoded(password) != PasswordUtils.EncryptionAlgorithm.None) {
				// The password will be encrypted at this point.
				password = PasswordUtils.decodeValue(password);
			}

			dbProperties = new DbAccessProperties(vendorName, location, password);
		}

		return dbProperties;
	}

	/**
	 * Validate an SQL query. A parsing exception will be thrown if the query is
	 * not valid SQL, or if the modified query fails to run, or if the size of
	 * the query exceeds the size limit set in the configuration. If no data
	 * source connection can be made, the query is only checked by the SQL
	 * parser.
	 * 
	 * @param sqlQuery
	 *            SQL query to verify
	 * @param endpoint
	 *            Data source endpoint for executing the query
	 * @throws SqlParseException
	 *             Invalid SQL query specified
	 */
	public static void validateSQLQuery(String sqlQuery, EndpointBean endpoint) throws SqlParseException {
		validateSQLQuery(sqlQuery, endpoint, true);
	}

	/**
	 * Validate an SQL query. A parsing exception will be thrown if the query is
	 * not valid SQL, or if the modified query fails to run, or if the size of
	 * the query exceeds the size limit set in the configuration. If no data
	 * source connection can be made, the query is only checked by the SQL
	 * parser.
	 * 
	 * @param sqlQuery
	 *            SQL query to verify
	 * @param endpoint
	 *            Data source endpoint for executing the query
	 * @param logError
	 *            Flag indicating whether errors should be logged
	 * @throws SqlParseException
	 *             Invalid SQL query specified
	 */
	public static void validateSQLQuery(String sqlQuery, EndpointBean endpoint, boolean logError) throws SqlParseException {
		// A null or empty query is accepted without any check.
		if (sqlQuery != null && sqlQuery.length() > 0) {
			int sizeLimit = AppConfiguration.getInstance().getQuerySizeLimit();
			
			// A negative limit disables the size check. With a limit of 1000 and a 1500-character
			// query, the exception carries "1500" and "1000" and only the first 1000 characters
			// are logged.
			if (sizeLimit > -1 && sqlQuery.length() > sizeLimit)
			{
				String strSqlQuery = Integer.valueOf(sqlQuery.length()).toString();
				String strSizeLimit = Integer.valueOf(sizeLimit).toString();
				SqlParseException spe = new SqlParseException("AddQuery_SizeExceptionWhenValidateSql", strSqlQuery, strSizeLimit); //$NON-NLS-1$
				if (logError) {
					logger.error(spe.getMessage(), spe.getCause());
					logger.error("The query that caused the exception is:\n" + sqlQuery.substring(0, sizeLimit) + "..."); //$NON-NLS-1$
				}

				//Don't continue to validate if the query is too big
				throw spe;
			}
			
			SqlQueryParser initParser = new SqlQueryParser(sqlQuery);

			// Perform a modified SQL on a first parser instance (in order to complete retrieve schema names).
			String modifiedSQL = initParser.getModifiedSQL(endpoint, null);
			// The rewritten text is parsed again so that the schema-prefix rewrite below works on
			// the output of the first pass.
			SqlQueryParser parser = new SqlQueryParser(modifiedSQL);
			
			IDbConnectionService dbService = DbConnectionService.getInstance();
			// This is null while the endpoint is inside its blocked window or when connecting
			// failed, and then only the parsers above have seen the query.
			IDbConnection dbConnection = getDataSourceConnection(dbService, endpoint);

			if (dbConnection != null) {
				// There is a data source, try and run the query
				PreparedStatement statement = null;
				try {
					// If the source uses a schema prefix then perform a modified SQL on the
					// statement in order to run correctly.
					Map<String, String> schemaMapping = getSchemaMappingTable(dbConnection);
					if (schemaMapping != null && parser != null) {
						sqlQuery = parser.getModifiedSQL(endpoint, schemaMapping);
					}

					statement = dbConnection.prepareStatement(sqlQuery);
					// The statement is only prepared, never executed; fetching the metadata makes
					// the driver check the SQL.
					statement.getMetaData(); // Required to actually parse query
				} catch (Exception e) {
					// Every failure, including one during schema mapping or prepare, surfaces as
					// SqlParseException carrying the original class name and message.
					SqlParseException spe = new SqlParseException("AddQuery_CatchExceptionWhenValidateSql",  e, e.getClass().getName(), e.getMessage()); //$NON-NLS-1$
					if (logError) {
						logger.error(spe.getMessage(), spe.getCause());
						logger.error("The query that caused the exception is:\n" + sqlQuery); //$NON-NLS-1$
					}
					throw spe;
				} finally {
					// Cleanup errors are swallowed, so they never replace the exception from the
					// try block and a successful validation still returns normally.
					try {
						if (statement != null) {
							statement.close();
						}
						if (dbConnection != null) {
							dbService.releaseConnection(dbConnection);
						}
					} catch (Exception e) {
						// Ignore any exception if we are cleaning up from an exception
					}
				}
			}
		}
	}

	/**
	 * Test the connection to the database.
	 * 
	 * @param endpoint
	 *            Data source (SQL database) to be tested
	 * @throws InvalidEndpointException
	 *             Failure to connect
	 */
	public static void testSQLConnection(EndpointBean endpoint) throws InvalidEndpointException {

		DbAccessProperties dbProperties = createDbAccessProperties(endpoint);

		// Null properties from a null endpoint are passed on as they are.
		testSQLConnection(dbProperties);
	}

	/**
	 * Connect to the database and then disconnect. Used to verify that the
	 * database parameters deliver a valid connection.
	 * 
	 * @param dbProperties
	 *            Configuration properties to use for connecting to the data
	 *            source
	 * @throws InvalidEndpointException
	 *             Failure to connect
	 */
	public static void testSQLConnection(DbAccessProperties dbProperties) throws InvalidEndpointException {

		IDbConnectionService dbService = DbConnectionService.getInstance();
		IDbConnection dbConnection = null;
		try {
			// This goes straight to a temporary connection, bypassing the timeout table and the
			// retries, so an endpoint in its blocked window can still be tested.
			dbConnection = dbService.getTempConnection(dbProperties);
		} catch (Exception e) {
			InvalidEndpointException endpointEx = new InvalidEndpointException("TestSQLCOnnection_Invalid", e, e.getClass().getName(), e.getMessage()); //$NON-NLS-1$
			logger.error(endpointEx.getMessage(), endpointEx.getCause());
			throw endpointEx;
		} finally {
			try {
				if (dbConnection != null) {
					dbService.releaseConnection(dbConnection);
				}
			} catch (Exception e) {
				// Ignore any exception if we are cleaning up from an exception
			}
		}
	}

	/**
	 * Gets the bind variable names that were specified in the select list of an
	 * SQL query.
	 * 
	 * @param sqlQuery
	 *            SQL query to parse
	 * @param endpoint
	 *            Data source endpoint for running the query
	 * @return names of all the variables specified in the select list
	 * @throws SparqlParseException
	 *             Query is not valid
	 */
	public static List<String> getVariablesFromSQLQuery(String sqlQuery, EndpointBean endpoint) throws SparqlParseException {

		// The result is empty, not null, when the query is null or empty.
		List<String> varNames = new ArrayList<String>(0);

		if (sqlQuery != null && sqlQuery.length() > 0) {
			SqlQueryParser parser = new SqlQueryParser(sqlQuery);

			IDbConnectionService dbService = DbConnectionService.getInstance();
			IDbConnection dbConnection = getDataSourceConnection(dbService, endpoint);

			if (dbConnection == null) {
				// There is no data source, get the variable from the SQL parser
				varNames = getVariablesFromSqlParser(parser);
			} else {
				// There is a data source, try and run the query
				PreparedStatement statement = null;
				try {
					// If the source uses a schema prefix then perform a modified SQL on the
					// statement in order to run correctly.
					Map<String, String> schemaMapping = getSchemaMappingTable(dbConnection);
					if (schemaMapping != null && parser != null) {
						sqlQuery = parser.getModifiedSQL(endpoint, schemaMapping);
					}

					statement = dbConnection.prepareStatement(sqlQuery);
					ResultSetMetaData metaData = statement.getMetaData();
					int numColumns = metaData.getColumnCount();
					for (int i = 1; i <= numColumns; i++) {
						// Locale.ENGLISH keeps the lowercasing independent of the default locale.
						// Unlike the parser fallback, this path keeps duplicate labels and yields
						// the real columns behind *.
						String columnName = metaData.getColumnLabel(i).toLowerCase(Locale.ENGLISH);
						// Duplicate column labels are kept
						varNames.add(columnName);
					}
				} catch (Exception e) {
					// There was a bad SQL query, so try and get the variable
					// from the SQL parser
					varNames = getVariablesFromSqlParser(parser);
				} finally {
					try {
						if (statement != null) {
							statement.close();
						}
						if (dbConnection != null) {
							dbService.releaseConnection(dbConnection);
						}
					} catch (Exception e) {
						// Ignore any exception if we are cleaning up from an exception
					}
				}
			}
		}

		return varNames;
	}

	/**
	 * Get the data source connection for processing the provided SQL query. If
	 * the data source is unusable there will be a fixed period when the query
	 * cannot access the data source.
	 * 
	 * @param dbService
	 *            Database connection service factory
	 * @param endpoint
	 *            SQL data source to query
	 * @return Database connection to the data source, or null if a connection
	 *         cannot be made
	 */
	private static IDbConnection getDataSourceConnection(IDbConnectionService dbService, EndpointBean endpoint) {

		// The endpoint URL is the key of the timeout table, so endpoints sharing a URL share one
		// blocked window.
		String dsLocation = endpoint.getEndpointURL();
		IDbConnection dbConnection = null;
		boolean ignoreDS = false;

		// Was there an earlier connection timeout for this data source?
		synchronized (dsConnectTimeout) {
			Long dsTimeout = dsConnectTimeout.get(dsLocation);
			if (dsTimeout != null) {
				long currentTime = System.currentTimeMillis();
				// The endpoint is blocked up to and including the stored deadline. An expired
				// entry is removed so this call tries to connect again.
				ignoreDS = currentTime <= dsTimeout.longValue();
				if (!ignoreDS) {
					// Timeout has expired, do not ignore the data source just
					// yet
					dsConnectTimeout.remove(dsLocation);
				}
			}
		}

		if (!ignoreDS) {
			// Try to connect to the data source (a couple of times if we fail)
			int connectAttempts = 2; // How many times to try connecting
			// There are at most two attempts. A retryable failure with an attempt left waits 50 ms
			// and retries; any other DbAccessException, or a retryable one on the last attempt,
			// ends the loop.
			while (dbConnection == null && connectAttempts > 0) {
				try {
					connectAttempts--;
					DbAccessProperties dbProperties = createDbAccessProperties(endpoint);
					dbConnection = dbService.getConnection(dbProperties);
				} catch (DbAccessException e) {
					if (e instanceof DbRetrayableAccessException && connectAttempts > 0) {
						// Wait 50ms after a retryable exception and try again
						try {
							Thread.sleep(50L);
						} catch (InterruptedException e1) {
						}
					} else {
						// The connection attempt was unsuccessful or
						// unretryable
						dbConnection = null;
						connectAttempts = 0;

						// Add the data source to our timeout table
						Long dsTimeout = System.currentTimeMillis() + INVALID_DATA_SOURCE_TIMEOUT;
						// This blocks the URL for INVALID_DATA_SOURCE_TIMEOUT ms, so a failure at
						// time 1,000,000 blocks it until 1,300,000. A null connection returned
						// without an exception is never recorded here.
						synchronized (dsConnectTimeout) {
							dsConnectTimeout.put(dsLocation, dsTimeout);
						}
					}
				}
			}
		}

		return dbConnection;
	}

	/**
	 * Compares two SQL queries to see if they have the same column selection.
	 * 
	 * @param sqlQuery1
	 * @param sqlQuery2
	 * @param endpoint
	 * @return true if the queries return the same columns, false if they have
	 *         different columns or if either of them contains invalid SQL
	 */
	public static boolean compareSQLQueries(String sqlQuery1, String sqlQuery2, EndpointBean endpoint) {

		// The result starts as true, so a null or empty query, or a null connection, counts as
		// equal.
		boolean queriesEqual = true;

		if (sqlQuery1 != null && sqlQuery1.length() > 0 && sqlQuery2 != null && sqlQuery2.length() > 0) {

			IDbConnectionService dbService = DbConnectionService.getInstance();
			IDbConnection dbConnection = null;
			PreparedStatement statement1 = null;
			PreparedStatement statement2 = null;
			try {
				DbAccessProperties dbProperties = createDbAccessProperties(endpoint);
				// This uses getConnection directly, so the timeout table and retry logic of
				// getDataSourceConnection do not apply here.
				dbConnection = dbService.getConnection(dbProperties);
				if (dbConnection != null) {
					// If the source uses a schema prefix then perform a modified SQL on each
					// statement in order to run correctly.
					Map<String, String> schemaMapping = getSchemaMappingTable(dbConnection);
					if (schemaMapping != null) {
						SqlQueryParser parser1 = new SqlQueryParser(sqlQuery1);
						SqlQueryParser parser2 = new SqlQueryParser(sqlQuery2);
						sqlQuery1 = parser1.getModifiedSQL(endpoint, schemaMapping);
						sqlQuery2 = parser2.getModifiedSQL(endpoint, schemaMapping);
					}

					statement1 = dbConnection.prepareStatement(sqlQuery1);
					statement2 = dbConnection.prepareStatement(sqlQuery2);

					ResultSetMetaData metaData1 = statement1.getMetaData();
					ResultSetMetaData metaData2 = statement2.getMetaData();

					int numColumns = metaData1.getColumnCount();
					// Columns are compared by position, so the same columns in another order are
					// unequal. A null name from the driver throws, and the catch below reports it
					// as false.
					queriesEqual = (metaData2.getColumnCount() == numColumns);
					for (int i = 1; queriesEqual && i <= numColumns; i++) {
						queriesEqual = metaData1.getColumnName(i).equals(metaData2.getColumnName(i)) && metaData1.getSchemaName(i).equals(metaData2.getSchemaName(i))
								&& metaData1.getTableName(i).equals(metaData2.getTableName(i));
					}
				}
			} catch (Exception e) {
				// Return false for any exception encountered
				queriesEqual = false;
			} finally {
				try {
					if (statement1 != null) {
						statement1.close();
					}
					if (statement2 != null) {
						statement2.close();
					}
					if (dbConnection != null) {
						dbService.releaseConnection(dbConnection);
					}
				} catch (Exception e) {
					// Ignore any exception if we are cleaning up from an exception
				}
			}

		}

		return queriesEqual;
	}

	/**
	 * Find the bind variable names in the select list of an SQL query using
	 * only the SqlQueryParser (does not require a data source).
	 * 
	 * @param parser
	 *            SqlQueryParser parsed for the SQL query
	 * @return A list of all variables referenced in the query
	 */
	private static List<String> getVariablesFromSqlParser(SqlQueryParser parser) {
		// Unlike the metadata path, * items are skipped, null names are dropped, and names are
		// de-duplicated in first-seen order.
		List<String> varNames = new ArrayList<String>();
		for (SqlSelect select : parser.getSelectStatements()) {
			for (SqlSelectItem selectItem : select.getSelectItems()) {
				if (!selectItem.isAllColumns()) {
					String varName = selectItem.getVariableName();
					if (varName != null && !varNames.contains(varName)) {
						varNames.add(varName);
					}
				}
			}
		}
		return varNames;
	}

	/**
	 * Dump the SQL database metadata to the command output (used for debugging
	 * only).
	 * 
	 * @param endpoint
	 *            The SQL endpoint
	 * @throws DbAccessException
	 */
	public static void dumpDatabaseMetadata(EndpointBean endpoint) throws DbAccessException {

		IDbConnectionService dbService = DbConnectionService.getInstance();
		IDbConnection dbConnection = null;

		DbAccessProperties dbProperties = createDbAccessProperties(endpoint);
		// Null properties leave the connection null, which is reported below as not an SQL
		// database.
		if (dbProperties != null) {
			// Make a connection attempt now
			dbConnection = dbService.getConnection(dbProperties);
		}

		if (dbConnection == null) {
			System.out.println("Endpoint '" + endpoint.getTitle() + "' is not an SQL database."); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			try {
				System.out.println("Dump of database tables for endpoint '" + endpoint.getTitle() + "'."); //$NON-NLS-1$ //$NON-NLS-2$
				Set<String> schemaNames = dbConnection.getSchemas();

				for (String schemaName : schemaNames) {
					System.out.println(" ** Schema: " + schemaName); //$NON-NLS-1$
					Set<String> tableNames = dbConnection.tablesInSchema(schemaName);
					for (String tableName : tableNames) {
						System.out.println("    Table: " + tableName); //$NON-NLS-1$
						List<IDbConnection.ColumnData> columns = dbConnection.columnsInTable(schemaName, tableName, null);
						StringBuilder buf = new StringBuilder();
						for (IDbConnection.ColumnData column : columns) {
							buf.append(buf.length() == 0 ? "        " : ", "); //$NON-NLS-1$ //$NON-NLS-2$
							buf.append(column.name + "(" + column.dataTypeName + ")"); //$NON-NLS-1$ //$NON-NLS-2$
						}
						System.out.println(buf.toString());
					}
				}
			} finally {
				// The connection is released even when a metadata call throws.
				dbService.releaseConnection(dbConnection);
			}
		}
	}
	
	/**
	 * Class is just a container for static methods. Constructor does nothing.
	 */
	private DbUtils() {
	}

	/**
	 * Update the SQL query string to disable validation
	 * 
	 * @param queryString
	 *            SQL query
	 * @return string matrix with update query statement and update words.
	 */
	public static String[] updateQueryForValidation(String queryString) {
		// In the result, [0] is the query with every complete region replaced by a quoted random
		// UUID, followed by one placeholder/original pair per region. One region gives length 3.
		// The result is null when there is no complete region.
		String[] result = null;

		// check all occurs
		int startIndex = queryString.toLowerCase(Locale.ENGLISH).indexOf(DbUtils.VALIDATE_OFF_START);
		int total = 0;
		// The first pass only counts regions to size the array. Both passes stop at the first
		// start marker that has no end marker after it.
		while (startIndex > -1) {
			int endIndex = queryString.toLowerCase(Locale.ENGLISH).indexOf(DbUtils.VALIDATE_OFF_END, startIndex);
			if (endIndex != -1) {
				total++;
				startIndex = queryString.toLowerCase(Locale.ENGLISH).indexOf(DbUtils.VALIDATE_OFF_START, startIndex + 1);
			} else {
				break;
			}
		}

		startIndex = queryString.toLowerCase(Locale.ENGLISH).indexOf(DbUtils.VALIDATE_OFF_START);
		int i = 0;
		while (startIndex > -1) {
			int endIndex = queryString.toLowerCase(Locale.ENGLISH).indexOf(DbUtils.VALIDATE_OFF_END, startIndex);
			if (endIndex != -1) {
				endIndex = endIndex + DbUtils.VALIDATE_OFF_END.length();
				String partToReplace = queryString.substring(startIndex, endIndex);
				// A quoted UUID is a plain SQL string literal, so the query stays parseable while
				// the region is out of view, and each placeholder is unique to its pair.
				String replacedPart = "'" + UUID.randomUUID().toString() + "'"; //$NON-NLS-1$ //$NON-NLS-2$
				if (result == null) {
					result = new String[total * 2 + 1];
					// replace substitutes every identical occurrence, so repeated identical
					// regions are all replaced by the first one's placeholder.
					result[0] = queryString.replace(partToReplace, replacedPart);
				} else {
					result[0] = result[0].replace(partToReplace, replacedPart);
				}
				result[i + 1] = replacedPart;
				result[i + 2] = partToReplace;
				i = i + 2;
				startIndex = queryString.toLowerCase(Locale.ENGLISH).indexOf(DbUtils.VALIDATE_OFF_START, startIndex + 1);
			} else {
				break;
			}
		}
		return result;
	}
	
	/**
	 * Creates the mapping table pointing from default schema name to schema name with prefix.
	 * 
	 * @param dbConnection
	 * 		The connection to database.
	 * @return The mapping table
	 */
	public static Map<String, String> getSchemaMappingTable(IDbConnection dbConnection) {
		// The result is null when there is no prefix, and callers then skip the rewrite.
		Map<String, String> schemaMapping = null;
		String prefix = dbConnection.getSchemaPrefix();
		if (prefix != null && prefix.length() > 0) {
			schemaMapping = new HashMap<String, String>();
			// Each fixed schema name maps to prefix plus suffix; with prefix "X", RIODS becomes
			// XODS.
			schemaMapping.put("CONFIG", prefix + "CFG"); //$NON-NLS-1$ //$NON-NLS-2$
			schemaMapping.put("RIODS", prefix + "ODS"); //$NON-NLS-1$ //$NON-NLS-2$
			schemaMapping.put("RIDW", prefix + "DW"); //$NON-NLS-1$ //$NON-NLS-2$
			schemaMapping.put("RICALM", prefix + "CALM"); //$NON-NLS-1$ //$NON-NLS-2$
			schemaMapping.put("RIBA", prefix + "BA"); //$NON-NLS-1$ //$NON-NLS-2$
			schemaMapping.put("RISCHK", prefix + "SCHK"); //$NON-NLS-1$ //$NON-NLS-2$
			schemaMapping.put("RIASSET", prefix + "ASSET"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return schemaMapping;
	}

}
