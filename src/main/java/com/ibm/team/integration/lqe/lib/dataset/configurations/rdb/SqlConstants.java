/*
 * Holds the column names, column types and String.format templates the providers fill in to build
 * their SQL, along with a check that recognises constraint-violation errors across drivers. Each
 * %s in a template takes a table selector, column name, type or option string in the order
 * written. Each ? marks a JDBC parameter, and %d marks a row count.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rdb;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;

import org.apache.derby.shared.common.error.DerbySQLIntegrityConstraintViolationException;

public class SqlConstants {


	final static String CREATE_OPTS = "";
	final static String CREATE_OPTS_MYSQL = "ENGINE=InnoDB DEFAULT CHARSET=utf8";
	final static String CREATE_OPTS_DB2 = "IN DATABASE %s";
	/**
	 * Arguments run as follows: the table, then four column-and-type pairs with only the first two
	 * NOT NULL, the constraint name suffix, the key column, and the create options, which may be
	 * empty.
	 */
	public static final String CREATE_SELECTIONS_SQL = "CREATE TABLE %s (%s %s NOT NULL, %s %s NOT NULL, %s %s, %s %s, CONSTRAINT sys_pk_%s PRIMARY KEY (%s)) %s";
	/**
	 * Three NOT NULL column-and-type pairs with a primary key over two columns, so each pair of
	 * values in those columns appears at most once.
	 */
	public static final String CREATE_SELECTS_SQL = "CREATE TABLE %s (%s %s NOT NULL, %s %s NOT NULL, %s %s NOT NULL, CONSTRAINT sys_pk_%s PRIMARY KEY (%s, %s)) %s";

	public static final String SELECTIONS_HASH_COL = "SELECTIONS_HASH";
	public static final String SELECTIONS_COL = "SELECTIONS";
	public static final String ETAG_COL = "ETAG";
	public static final String TRS_HASH_COL = "TRS_HASH";
	
	public static final String SELECTS_HASH_COL = "SELECTS_HASH";
	public static final String SELECTS_COL = "SELECTS";

	public static final String SELECTIONS_HASH_COL_TYPE = "CHAR(32)";
	public static final String SELECTIONS_COL_TYPE = "VARCHAR(4000)";
	public static final String SELECTS_HASH_COL_TYPE = "CHAR(32)";
	public static final String SELECTS_COL_TYPE = "VARCHAR(4000)";
	public static final String ETAG_COL_TYPE = "VARCHAR(4000)";
	public static final String TRS_HASH_COL_TYPE = "CHAR(32)";

	public static final String SELECTIONS_COL_TYPE_ORACLE = "VARCHAR2(4000)";
	public static final String SELECTS_COL_TYPE_ORACLE = "VARCHAR2(4000)";
	public static final String ETAG_COL_TYPE_ORACLE = "VARCHAR2(4000)";

	/**
	 * Joins two tables on a shared column and returns a column of the second (alias a) for rows
	 * where a column of the first (alias b) equals the parameter.
	 */
	static final String SELECT_SELECTIONS_FOR_SELECTED = "SELECT a.%s FROM %s b JOIN %s a ON b.%s=a.%s WHERE b.%s=?";
	public static final String SELECT_SELECTIONS_SQL = "SELECT %s FROM %s WHERE %s=?";
	public static final String SELECT_ETAG_SQL = "SELECT %s FROM %s WHERE %s=?";
	public static final String UPDATE_ETAG_SQL = "UPDATE %s SET %s=? WHERE %s=?";
	public static final String SELECT_TRS_SELECTIONS_SQL = "SELECT %s FROM %s WHERE %s=?";
	
	public static final String INSERT_SELECTIONS_SQL = "INSERT INTO %s (%s, %s, %s, %s) VALUES(?, ?, ?, ?)";
	
	public static final String DELETE_SELECTIONS_SQL = "DELETE FROM %s WHERE %s=?";
	public static final String DELETE_TRS_SELECTIONS_SQL = "DELETE FROM %s WHERE %s=?";

	
	public static final String INSERT_SELECTS_SQL = "INSERT INTO %s (%s, %s, %s) VALUES(?, ?, ?)";
	/**
	 * Appended once per extra row after INSERT_SELECTS_SQL, so an n-row insert has 3n parameters.
	 */
	public static final String INSERT_SELECTS_SQL_CONT = ", (?, ?, ?)";
	
	public static final String INSERT_SELECTS_SQL_ORACLE = "INSERT INTO %s (%s, %s, %s) select ?, ?, ? from dual";
	public static final String INSERT_SELECTS_SQL_CONT_ORACLE = " union all select ?, ?, ? from dual";
	
	/**
	 * Deletes at most %d rows per statement, so a large delete can be repeated in batches until
	 * nothing matches.
	 */
	public static final String DELETE_TOPN_SELECTS_SQL = "DELETE FROM %s WHERE %s=? AND %s IN (SELECT %s FROM %s WHERE %s=? FETCH FIRST %d ROWS ONLY)";
	public static final String DELETE_TOPN_SELECTS_SQLSERVER_SQL = "DELETE TOP(%d) FROM %s WHERE %s=?";
	public static final String DELETE_TOPN_SELECTS_SQL_ORACLE = "DELETE FROM %s WHERE %s=? AND %s IN (SELECT %s FROM %s WHERE %s=? AND rownum <= %d)";
	
	public static final String DELETE_SELECTS_SQL = "DELETE FROM %s WHERE %s=? AND %s=?";
	
	/**
	 * Check if an SQLException, or any exception chained to it, represents a constraint violation.
	 */
	public static boolean isConstraintViolation(SQLException e) {
		if(e == null) return false;
		if(e instanceof SQLIntegrityConstraintViolationException) return true;
		if(e instanceof DerbySQLIntegrityConstraintViolationException) return true;
		String state = e.getSQLState();
		if(state != null) {
			// Unique violation state, for drivers that do not map it to
			// SQLIntegrityConstraintViolationException
			if(state.equals(SQLINTEGRITYCONSTRAINTVIOLATION_POSTRESQL)) return true;
			// Generic integrity constraint violation state, covers more than
			// unique violations
			if(state.equals(SQLINTEGRITYCONSTRAINTVIOLATION_SQLSERVER)) return true;
		}
		// Chained here means getNextException, followed recursively; getCause is not examined.
		SQLException next = e.getNextException();
		if(next != null) return isConstraintViolation(next);
		return false;
	}
	
	private static final String SQLINTEGRITYCONSTRAINTVIOLATION_POSTRESQL = "23505";
	private static final String SQLINTEGRITYCONSTRAINTVIOLATION_SQLSERVER = "23000";
	
}
