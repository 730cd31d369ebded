/*
 * Immutable snapshot of the database product name and version. It is filled either directly or
 * from JDBC DatabaseMetaData, and toString joins name and version for log messages.
 */
package com.ibm.team.integration.lqe.lib.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * The product name and version of the database behind a data source.
 */
public class DatabaseInfo {

    private final String productName;
    private final String productVersion;
    private final int productMajorVersion;
    private final int productMinorVersion;

    public DatabaseInfo(String productName, String productVersion, int productMajorVersion, int productMinorVersion) {
        this.productName = productName;
        this.productVersion = productVersion;
        this.productMajorVersion = productMajorVersion;
        this.productMinorVersion = productMinorVersion;
    }

    /**
     * Reads the four metadata values once, so the object stays usable after its connection is
     * closed. Any driver SQLException propagates to the caller.
     */
    public DatabaseInfo(DatabaseMetaData metaData) throws SQLException {
        this(metaData.getDatabaseProductName(), metaData.getDatabaseProductVersion(),
                metaData.getDatabaseMajorVersion(), metaData.getDatabaseMinorVersion());
    }

    public String getProductName() {
        return this.productName;
    }

    public String getProductVersion() {
        return this.productVersion;
    }

    public int getProductMajorVersion() {
        return this.productMajorVersion;
    }

    public int getProductMinorVersion() {
        return this.productMinorVersion;
    }

    @Override
    public String toString() {
        // A null name or version prints as the word null.
        return this.productName + " " + this.productVersion; //$NON-NLS-1$
    }
}
