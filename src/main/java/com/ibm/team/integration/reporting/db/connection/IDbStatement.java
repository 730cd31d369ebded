/*
 * JDBC statement that also reports the wrapped connection it belongs to.
 */
package com.ibm.team.integration.reporting.db.connection;

import java.sql.Statement;

public interface IDbStatement extends Statement{
		
	public IDbConnection getDbConnection();
}
