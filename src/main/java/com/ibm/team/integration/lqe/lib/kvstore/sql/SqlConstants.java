/*
 * Holds the SQL fragments the providers fill in with String.format: %s slots take identifiers,
 * column types and literal SQL such as the current-timestamp expression, %d slots take fetch
 * sizes, and ? markers stay in the output for JDBC binding. Variants with a database suffix
 * replace the generic form where that database needs different types or paging syntax. It also
 * classifies SQLExceptions as constraint violations across drivers.
 */
package com.ibm.team.integration.lqe.lib.kvstore.sql;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;

public class SqlConstants {
	/**
	 * These repeat the column names in ISqlProvider; NAME_COL has no counterpart there.
	 */
	static final String COUNT_VAR = "count";
	static final String NAME_COL = "aname";
	static final String KEY_COL = "akey";	
	static final String VALUE_COL = "avalue";
	static final String TS_COL = "changetimestamp";
	static final String VER_COL = "aversion";
	
	static final String NAME_COL_TYPE = "VARCHAR(256) NOT NULL";
	static final String NAME_COL_TYPE_MYSQL = "VARCHAR(255) NOT NULL";
	static final String NAME_COL_TYPE_ORACLE = "VARCHAR2(256) NOT NULL";
	
	static final String KEY_COL_TYPE = "VARCHAR(1048) NOT NULL";
	static final String KEY_COL_TYPE_MYSQL = "VARCHAR(255) NOT NULL";
	static final String KEY_COL_TYPE_ORACLE = "VARCHAR2(1048) NOT NULL";
	
	static final String VALUE_COL_TYPE_BLOB = "BLOB";
	static final String VALUE_COL_TYPE_BLOB_SQLSERVER = "VARBINARY(MAX)";
	static final String VALUE_COL_TYPE_BLOB_MYSQL = "LONGBLOB";
	static final String VALUE_COL_TYPE_BLOB_POSTGRESQL = "bytea";
	static final String VALUE_COL_TYPE_BLOB_DB2 = "BLOB(1G)";
	
	static final String TS_COL_TYPE = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP";
	static final String TS_COL_TYPE_SQLSERVER = "DATETIME DEFAULT CURRENT_TIMESTAMP";
	/**
	 * Unlike the other timestamp types, the DB2 column has no default, so its value comes only
	 * from the statement that writes the row.
	 */
	static final String TS_COL_TYPE_DB2 = "TIMESTAMP DEFAULT NULL";
	
	static final String VER_COL_TYPE = "BIGINT DEFAULT 1";
	static final String VER_COL_TYPE_ORACLE = "NUMBER(19) DEFAULT 1";
	
	static final String RENAME_SQL = "INSERT INTO %s SELECT * FROM %s";
	static final String COPY_SQL = "INSERT INTO %s SELECT * FROM %s WHERE %s=? AND %s LIKE ?";
	static final String UPDATE_COL_SQL = "UPDATE %s SET %s=? WHERE %s=?";
	/**
	 * Ten slots pair five column names with their types, one slot completes the constraint name
	 * sys_pk_..., two slots name the primary key columns, and the last takes the create options,
	 * which are empty by default.
	 */
	static final String CREATE_SQL = "CREATE TABLE %s (%s %s, %s %s, %s %s, %s %s, %s %s, CONSTRAINT sys_pk_%s PRIMARY KEY (%s, %s)) %s";
	
	static final String CREATE_OPTS = "";
	static final String CREATE_OPTS_MYSQL = "ENGINE=InnoDB DEFAULT CHARSET=utf8";
	static final String CREATE_OPTS_DB2 = "IN DATABASE %s";
	
	static final String DROP_SQL = "DROP TABLE %s";
		
	/**
	 * The fourth value is literal SQL rather than a marker, so a column can be set to an
	 * expression such as CURRENT_TIMESTAMP.
	 */
	static final String INSERT_SQL = "INSERT INTO %s (%s, %s, %s, %s) VALUES(?, ?, ?, %s)";
	static final String IMPORT_SQL = "INSERT INTO %s (%s, %s, %s, %s, %s) VALUES(?, ?, ?, ?, ?)";
	/**
	 * There are three WHERE markers; if the row no longer matches all three, the update affects no
	 * rows.
	 */
	static final String UPDATE_SQL = "UPDATE %s SET %s=?, %s=%s, %s=? WHERE %s=? AND %s=? AND %s=?";
	/**
	 * Increments a column by one instead of binding it, so each forced update counts up from the
	 * current value.
	 */
	static final String UPDATE_FORCE_SQL = "UPDATE %s SET %s=?, %s=%s, %s=%s + 1 WHERE %s=? AND %s=?";
	
	//Update sql that uses a provided timestamp instead of CURRENT_TIME
	static final String UPDATE_FORCE_SQL_WITH_TIMESTAMP = "UPDATE %s SET %s=?, %s=?, %s=%s + 1 WHERE %s=? AND %s=?";  
	
	static final String DELETE_SQL = "DELETE FROM %s WHERE %s=? AND %s=? AND %s=?";
	static final String DELETE_FORCE_SQL = "DELETE FROM %s WHERE %s=? AND %s=?";
	static final String DELETE_LIKE_SQL = "DELETE FROM %s WHERE %s=? AND %s LIKE ?";
	static final String DELETE_TS_SQL = "DELETE FROM %s WHERE %s=? AND %s LIKE ? AND %s < ?";
	static final String SELECT_SQL = "SELECT %s, %s, %s, %s FROM %s WHERE %s=? AND %s=?";
	static final String EXISTS_SQL = "SELECT %s FROM %s WHERE %s=? AND %s=?";
	static final String SELECT_KEYS_SQL = "SELECT %s, %s FROM %s WHERE %s=? ORDER BY %s DESC";
	static final String SELECT_LIKE_NO_VER_SQL = "SELECT %s, %s, %s FROM %s WHERE %s=? AND %s LIKE ? ORDER BY %s DESC";
	static final String SELECT_LIKE_SQL = "SELECT %s, %s, %s, %s FROM %s WHERE %s=? AND %s LIKE ? ORDER BY %s DESC";
	static final String SELECT_COUNT_SQL = "SELECT COUNT(%s) AS %s FROM %s WHERE %s=? AND %s LIKE ?";
	static final String FIND_KEYS_SQL = "SELECT %s FROM %s WHERE %s=? AND %s LIKE ?";

	static final String SELECT_TS_SQL = "SELECT %s, %s, %s, %s FROM %s WHERE %s=? AND %s LIKE ? AND %s >= ? ORDER BY %s DESC";
	static final String SELECT_TS_OLDER_SQL = "SELECT %s, %s, %s, %s FROM %s WHERE %s=? AND %s LIKE ? AND %s < ? ORDER BY %s DESC";
	/**
	 * This is the only range query sorted ascending, and both of its bounds are inclusive.
	 */
	static final String SELECT_TS_BETWEEN_SQL = "SELECT %s, %s, %s, %s FROM %s WHERE %s=? AND %s LIKE ? AND %s >= ? AND %s <= ? ORDER BY %s ASC";
	static final String COUNT_LIKE_SQL = "SELECT COUNT(*) FROM %s WHERE %s=? AND %s LIKE ?";
	static final String COUNT_TS_SQL = "SELECT COUNT(*) FROM %s WHERE %s=? AND %s LIKE ? AND %s >= ?";
	
	static final String LIMIT_SQL = "SELECT %s FROM %s WHERE %s=? AND %s LIKE ? ORDER BY %s DESC OFFSET ? ROWS FETCH NEXT ROW ONLY";
	static final String LIMIT_SQL_MYSQL = "SELECT %s FROM %s WHERE %s=? AND %s LIKE ? ORDER BY %s DESC LIMIT 1 OFFSET ?";
	static final String LIMIT_SQL_SQLSERVER = "SELECT %s FROM %s WHERE %s=? AND %s LIKE ? ORDER BY %s DESC OFFSET ? ROWS FETCH NEXT 1 ROWS ONLY";
	/**
	 * ROW_NUMBER() starts at 1, so (?+1) turns a zero-based offset into a row number; binding 10
	 * to both markers selects only the eleventh newest row.
	 */
	static final String LIMIT_SQL_DB2 = "SELECT %s FROM (SELECT ROW_NUMBER() OVER(ORDER BY %s DESC) AS rn, %s FROM %s WHERE %s=? AND %s LIKE ?) AS t WHERE rn BETWEEN (?+1) AND (?+1)";
	static final String LIMIT_SQL_ORACLE = "SELECT %s FROM (SELECT ROW_NUMBER() OVER(ORDER BY %s DESC) rn, %s FROM %s WHERE %s=? AND %s LIKE ?) t WHERE rn >= (?+1) AND rn <= (?+1)";
	
	static final String OFFSET_LIKE_SQL = "SELECT %s, %s, %s, %s FROM %s WHERE %s=? AND %s LIKE ? ORDER BY %s DESC OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
	static final String OFFSET_LIKE_SQL_MYSQL = "SELECT %s, %s, %s, %s FROM %s WHERE %s=? AND %s LIKE ? ORDER BY %s DESC OFFSET ? LIMIT ?";
	/**
	 * Binding 10 and 19 to the bounds returns rows 11 through 20, ten rows starting at zero-based
	 * offset 10.
	 */
	static final String OFFSET_LIKE_SQL_DB2 = "SELECT %s, %s, %s, %s FROM (SELECT ROW_NUMBER() OVER(ORDER BY %s DESC) AS rn, %s, %s, %s, %s FROM %s WHERE %s=? AND %s LIKE ?) AS t WHERE rn BETWEEN (?+1) AND (?+1)";
	static final String OFFSET_LIKE_SQL_ORACLE = "SELECT %s, %s, %s, %s FROM (SELECT ROW_NUMBER() OVER(ORDER BY %s DESC) rn, %s, %s, %s, %s FROM %s WHERE %s=? AND %s LIKE ?) t WHERE rn >= (?+1) AND rn <= (?+1)";
	
	static final String SELECT_COL_SEEK_SQL = "SELECT %s, %s FROM %s WHERE %s=? AND %s LIKE ? AND %s < ? ORDER BY %s DESC";

	static final String CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";
	static final String CURRENT_TIMESTAMP_DB2 = "CURRENT TIMESTAMP";
	
	private static final String SQLINTEGRITYCONSTRAINTVIOLATION_POSTRESQL = "23505";
	private static final String SQLINTEGRITYCONSTRAINTVIOLATION_SQLSERVER = "23000";
	public static final int DEFAULTFETCHSIZE = 100;
	
	/**
	 * Checks the exception type, then the SQL state, then recurses down getNextException; e.g. an
	 * exception with a null state whose next exception has state 23000 returns true, and a chain
	 * with no match returns false at its last link.
	 */
	public static boolean isConstraintViolation(SQLException e) {
		if (e == null)
			return false;

		// Drivers that raise the standard subclass are recognised without looking at SQL states.
		if (e instanceof SQLIntegrityConstraintViolationException)
			return true;

		String state = e.getSQLState();
		if (state != null) {
			if (state.equals(SQLINTEGRITYCONSTRAINTVIOLATION_POSTRESQL)) {
				return true;
			}
			
			if (state.equals(SQLINTEGRITYCONSTRAINTVIOLATION_SQLSERVER)) {
				return true;
			}
		}

		SQLException next = e.getNextException();
		if (next != null)
			return isConstraintViolation(next);
		else
			return false;

	}
	
	static final String SELECT_ALL_SEEK_SQL = "SELECT %s FROM %s WHERE %s < ? ORDER BY %s DESC FETCH FIRST %d ROWS ONLY";          
	/**
	 * Expresses (a,b) < (x,y) without row values when a fills the first two column slots and b the
	 * third: a row passes if a < x, or if a = x and b < y, so with x=5 and y=3 the row (5,2)
	 * passes and (5,3) does not.
	 */
	static final String SELECT_ALL_SEEK2_SQL = "SELECT %s FROM %s WHERE %s <= ? AND NOT (%s = ? AND %s >= ?) ORDER BY %s DESC, %s DESC FETCH FIRST %d ROWS ONLY";         

	static final String SELECT_ALL_SEEK_SQL_DB2 = "SELECT %s FROM %s WHERE %s < ? ORDER BY %s DESC FETCH FIRST %d ROWS ONLY";          
	static final String SELECT_ALL_SEEK2_SQL_DB2 = "SELECT %s FROM %s WHERE (%s,%s) < (?,?) ORDER BY %s DESC, %s DESC FETCH FIRST %d ROWS ONLY"; 

	/**
	 * The SQL Server variants add OFFSET 0 ROWS because SQL Server accepts FETCH only after an
	 * OFFSET clause.
	 */
	static final String SELECT_ALL_SEEK_SQL_SQLSERVER = "SELECT %s FROM %s WHERE %s < ? ORDER BY %s DESC OFFSET 0 ROWS FETCH FIRST %d ROWS ONLY";          
	static final String SELECT_ALL_SEEK2_SQL_SQLSERVER = "SELECT %s FROM %s WHERE %s <= ? AND NOT (%s = ? AND %s >= ?) ORDER BY %s DESC, %s DESC OFFSET 0 ROWS FETCH FIRST %d ROWS ONLY"; 
	
	static final String SELECT_ALL_OFFSET_LIMIT_SQL = "SELECT %s FROM %s ORDER BY %s OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
	static final String SELECT_ALL_OFFSET_LIMIT_SQL_MYSQL = "SELECT %s FROM %s ORDER BY %s OFFSET ? LIMIT ?";
	static final String SELECT_ALL_OFFSET_LIMIT_SQL_POSTGRESQL = "SELECT %s FROM %s ORDER BY %s OFFSET ? LIMIT ?";
	/**
	 * Unlike the generic and MySQL forms, the DB2 and Oracle forms always sort the order key
	 * descending and return rn as an extra leading column.
	 */
	static final String SELECT_ALL_OFFSET_LIMIT_SQL_DB2 = "SELECT * FROM (SELECT (ROW_NUMBER() OVER(ORDER BY %s DESC)) AS rn, %s FROM %s) AS t WHERE rn BETWEEN (?+1) AND (?+1)";
	static final String SELECT_ALL_OFFSET_LIMIT_SQL_ORACLE = "SELECT * FROM (SELECT (ROW_NUMBER() OVER(ORDER BY %s DESC)) rn, %s FROM %s) t WHERE rn >= (?+1) AND rn <= (?+1)";
	
	/**
	 * The column list and the values are spliced in as text, so the values slot must already hold
	 * markers or literals written in SQL.
	 */
	static final String INSERT_ALL = "INSERT INTO %s (%s) VALUES (%s) "; 
	
	static final String DELETE_ALL = "DELETE FROM %s";
}
