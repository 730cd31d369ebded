/*
 * Round-trips a Derby table through a CSV file with TableUtils and checks that the rows come back
 * exactly as they were. The rows helper reads the table in key order, so the before and after
 * lists compare element by element.
 */
package com.ibm.team.integration.lqe.lib.backup.impl;

import static org.junit.Assert.assertEquals;

import com.ibm.team.integration.lqe.lib.jdbc.JDBCUtilities;
import com.ibm.team.integration.lqe.lib.kvstore.DerbyStores;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A table backed up to CSV and restored, through the SQL provider Derby gets.
 */
public class TableUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads every row ordered by HASH as "hash=selections"; a SQL NULL reads back as null and
     * appears as "null", so it stays distinct from an empty string.
     */
    private static List<String> rows(DataSource ds) throws Exception {
        List<String> rows = new ArrayList<String>();
        Connection conn = JDBCUtilities.getConnection(ds);
        Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT HASH, SELECTIONS FROM SELS ORDER BY HASH");
        while (rs.next()) {
            rows.add(rs.getString(1) + "=" + rs.getString(2));
        }
        conn.commit();
        JDBCUtilities.close(conn, null, null);
        return rows;
    }

    @Test
    public void exportedRowsAreRestoredExactly() throws Exception {
        DataSource ds = DerbyStores.newDataSource();
        JDBCUtilities.executeStatement(ds, "CREATE TABLE SELS (HASH VARCHAR(64) NOT NULL PRIMARY KEY, SELECTIONS VARCHAR(200))");
        // Row b holds double quotes, a comma and a newline to exercise CSV quoting, and row c
        // holds a NULL that must be restored as NULL.
        JDBCUtilities.executeStatement(ds, "INSERT INTO SELS VALUES ('a', 'plain'), ('b', 'with \"quotes\", commas\nand lines'), ('c', NULL)");
        List<String> before = rows(ds);

        File csv = new File(folder.getRoot(), "TABLESELS.csv");
        TableUtils.exportTableToFile("SELS", new String[] { "HASH", "SELECTIONS" }, ds, csv, new String[] { "HASH" });
        TableUtils.clearTable("SELS", ds);
        // Checks that the table is empty, so the rows compared below can only have come from the
        // file.
        assertEquals(0, rows(ds).size());

        TableUtils.importTableFromFile("SELS", ds, csv);
        assertEquals(before, rows(ds));
    }
}
