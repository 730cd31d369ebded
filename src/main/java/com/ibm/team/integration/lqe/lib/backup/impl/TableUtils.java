/*
 * Backs up database tables as CSV text and loads them back. exportTableToFile streams a query
 * result through writeRow, writing a header line of column names and then one line per row.
 * importTableFromFile reads that header with readRow, builds a parameterized insert from it, and
 * feeds each later row to a batched prepared statement. Table-specific SQL comes from an
 * ISqlProvider made by provider. The import only inserts, so rows already in the table stay unless
 * clearTable deletes them first.
 */
package com.ibm.team.integration.lqe.lib.backup.impl;

import com.ibm.team.integration.lqe.lib.jdbc.JDBCUtilities;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.sql.ISqlProvider;
import com.ibm.team.integration.lqe.lib.kvstore.sql.SqlProviderFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

/**
 * Copies database tables to and from CSV files. The first line of a file names the columns; every
 * value is quoted (a quote inside is doubled), and an unquoted empty field is a null.
 */
final class TableUtils {

	/**
	 * Used as the JDBC fetch size on export, and as the number of rows sent per executeBatch on
	 * import.
	 */
	private static final int BATCH_SIZE = 500;

	private TableUtils() {
	}

	/**
	 * Writes the given columns of every row of the table, ordered by the primary key columns.
	 */
	static void exportTableToFile(String table, String[] columns, DataSource ds, File destination, String[] primaryKeys)
			throws SQLException, IOException {
		final ISqlProvider provider = provider(table, ds);
		// The column and key names are joined as they are into the SQL text. Ordering by the
		// primary key makes the row order of the file repeatable.
		final String sql = String.format("SELECT %s FROM %s ORDER BY %s", //$NON-NLS-1$
				StringUtils.join(columns, ", "), provider.getTableSelector(), StringUtils.join(primaryKeys, ", ")); //$NON-NLS-1$ //$NON-NLS-2$
		JDBCUtilities.logStart(sql);
		final long start = System.currentTimeMillis();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// The file is opened before a connection is taken, so a file that cannot be created never
		// holds a connection.
		final Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destination), StandardCharsets.UTF_8));
		try {
			// The header holds the names that importTableFromFile uses as its insert column list.
			writeRow(out, Arrays.asList(columns));
			conn = JDBCUtilities.getConnection(ds);
			pstmt = conn.prepareStatement(sql);
			pstmt.setFetchSize(BATCH_SIZE);
			rs = pstmt.executeQuery();
			final List<String> row = new ArrayList<String>(columns.length);
			while (rs.next()) {
				row.clear();
				for (int i = 1; i <= columns.length; i++) {
					// Every column is read as a string. SQL NULL comes back as null, which
					// writeRow writes as an empty unquoted field.
					row.add(rs.getString(i));
				}
				writeRow(out, row);
			}
			conn.commit();
		}
		finally {
			// The file is closed first. Database resources are then released even if closing the
			// file throws.
			out.close();
			JDBCUtilities.logEnd(start);
			JDBCUtilities.close(conn, Arrays.asList(rs), Arrays.asList(pstmt));
		}
	}

	/**
	 * Removes every row of the table.
	 */
	static void clearTable(String table, DataSource ds) throws SQLException {
		JDBCUtilities.executeStatement(ds, provider(table, ds).generateDeleteAllRowsSql());
	}

	/**
	 * Inserts the rows of a file written by exportTableToFile, in one transaction.
	 */
	static void importTableFromFile(String table, DataSource ds, File csv) throws SQLException, IOException {
		final ISqlProvider provider = provider(table, ds);
		final Reader in = new BufferedReader(new InputStreamReader(new FileInputStream(csv), StandardCharsets.UTF_8));
		Connection conn = null;
		final List<PreparedStatement> stmts = new ArrayList<PreparedStatement>(1);
		try {
			final List<String> header = readRow(in);
			// An empty file inserts nothing and returns before any connection is opened.
			if (header == null) {
				return;
			}
			// There is one placeholder per header column. For a header a, b, c the values part is
			// "?, ?, ?".
			final String[] markers = new String[header.size()];
			Arrays.fill(markers, "?"); //$NON-NLS-1$
			final String sql = provider.generateInsertFullRowSql(StringUtils.join(header, ", "), StringUtils.join(markers, ", ")); //$NON-NLS-1$ //$NON-NLS-2$
			conn = JDBCUtilities.getConnection(ds);
			final PreparedStatement pstmt = conn.prepareStatement(sql);
			stmts.add(pstmt);
			// A one-element array lets the anonymous handler update the count of rows waiting in
			// the batch.
			final int[] pending = { 0 };
			final ITableRowHandler handler = new ITableRowHandler() {
				@Override
				public void handleRow(List<String> columnValues) throws IOException {
					try {
						for (int i = 0; i < header.size(); i++) {
							// Rows shorter than the header are padded with nulls, and values
							// beyond the header width are ignored.
							pstmt.setString(i + 1, i < columnValues.size() ? columnValues.get(i) : null);
						}
						pstmt.addBatch();
						// A batch is executed every 500 rows, and the rows still pending after the
						// loop are sent separately.
						if (++pending[0] >= BATCH_SIZE) {
							pstmt.executeBatch();
							pending[0] = 0;
						}
					}
					catch (SQLException e) {
						throw new IOException(e);
					}
				}
			};
			List<String> row;
			while ((row = readRow(in)) != null) {
				handler.handleRow(row);
			}
			if (pending[0] > 0) {
				pstmt.executeBatch();
			}
			// Commit happens only after every batch has run. The catch below rolls back the whole
			// transaction on any failure and rethrows the original exception.
			conn.commit();
		}
		catch (SQLException | IOException e) {
			if (conn != null) {
				conn.rollback();
			}
			throw e;
		}
		finally {
			in.close();
			JDBCUtilities.close(conn, null, stmts);
		}
	}

	private static ISqlProvider provider(String table, DataSource ds) throws SQLException {
		try {
			return SqlProviderFactory.createProvider(table, ds);
		}
		catch (KeyValueStoreException e) {
			// Wrapping the factory's KeyValueStoreException keeps every method here limited to
			// SQLException and IOException.
			throw new SQLException(e);
		}
	}

	/**
	 * A null is written as nothing between the commas, while an empty string is written as "".
	 * This lets readRow tell the two apart. For example, the values a"b, null and the empty string
	 * give "a""b",,"" as the line.
	 */
	static void writeRow(Writer out, List<String> values) throws IOException {
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				out.write(',');
			}
			final String value = values.get(i);
			if (value != null) {
				out.write('"');
				out.write(value.replace("\"", "\"\"")); //$NON-NLS-1$ //$NON-NLS-2$
				out.write('"');
			}
		}
		out.write('\n');
	}

	/**
	 * @return the next row, or null at the end of the input
	 */
	static List<String> readRow(Reader in) throws IOException {
		// Reads one character at a time, so newlines inside quotes stay part of the value. An
		// empty line gives a row holding one null, not the end of input.
		int c = in.read();
		if (c == -1) {
			return null;
		}
		final List<String> values = new ArrayList<String>();
		while (true) {
			if (c == '"') {
				final StringBuilder sb = new StringBuilder();
				while (true) {
					c = in.read();
					if (c == -1) {
						throw new IOException("Unterminated quoted value"); //$NON-NLS-1$
					}
					if (c == '"') {
						c = in.read();
						// A quote followed by another quote is an escaped quote. Any other
						// character ends the value, and c keeps that following character for the
						// separator checks below.
						if (c != '"') {
							break;
						}
					}
					sb.append((char) c);
				}
				values.add(sb.toString());
			}
			else {
				values.add(null);
			}
			if (c == ',') {
				c = in.read();
				continue;
			}
			// Only '\n' ends a row, so a "\r\n" line ending reaches the malformed-row exception.
			if (c == '\n' || c == -1) {
				return values;
			}
			// This is reached when something other than a comma, newline or end of input follows a
			// value, such as a character after a closing quote.
			throw new IOException("Malformed CSV row"); //$NON-NLS-1$
		}
	}
}
