/*
 * JDBC result set that also reports its wrapped statement and connection.
 */
package com.ibm.team.integration.reporting.db.connection;

import java.sql.ResultSet;

public interface IDbResultSet extends ResultSet{

	IDbStatement getDbStatement();
	IDbConnection getDbConnection();

}
