/*
 * JDBC prepared statement that also reports its owning wrapped connection.
 */
package com.ibm.team.integration.reporting.db.connection;

import java.sql.PreparedStatement;

public interface IDbPreparedStatement extends IDbStatement, PreparedStatement{

}
