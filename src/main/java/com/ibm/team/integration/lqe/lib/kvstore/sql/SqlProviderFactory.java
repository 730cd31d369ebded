package com.ibm.team.integration.lqe.lib.kvstore.sql;

import com.ibm.team.integration.lqe.lib.jdbc.DatabaseInfo;
import com.ibm.team.integration.lqe.lib.jdbc.JDBCUtilities;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;

import java.sql.SQLException;

import javax.sql.DataSource;

public class SqlProviderFactory {

    /**
     * Creates a provider instance for generating SQL statements towards the data source passed in.
     *
     * @param tableName the name of the table
     * @param ds        the data source towards which the produced SQL statements are to be executed.
     * @return a new instance of {@link ISqlProvider} mapping to the specified database parameters.
     * @throws KeyValueStoreException if the database info could not be extracted from ds.
     * @throws IllegalArgumentException if tableName is {@code null} or an empty string, or ds is {@code null}.
     */
    public static ISqlProvider createProvider(String tableName, DataSource ds) throws KeyValueStoreException {

        if(tableName == null || tableName.isEmpty())
            throw new IllegalArgumentException("tableName must not be null or empty");
        if(ds == null)
            throw new IllegalArgumentException("ds must not be null");

        DatabaseInfo product;
        try {
            product = JDBCUtilities.getVendor(ds);
        } catch (SQLException e) {
            throw new KeyValueStoreException(e);
        }
        final String db = JDBCUtilities.getDatabase(ds);
        final String schema = JDBCUtilities.getSchema(ds);


        String productName = product.getProductName();
        if(productName == null || productName.isEmpty())
            throw new UnsupportedOperationException("Unsupported DBMS Vendor");

        // Everything from the first "/" on is dropped, so only the text before it is matched
        // against the vendor names below.
        int idx = productName.indexOf("/");
        if (idx != -1) {
            productName = productName.substring(0, idx);
        }
        // Whitespace is removed and the name lowercased so a reported "SQL Server" becomes
        // "sqlserver" and matches the checks below regardless of spacing or case.
        productName = productName.replaceAll("\\s", "").toLowerCase();

        // The first substring match wins, so the order of these checks decides the provider when a
        // name contains more than one vendor token.
        if (productName.contains("derby")) {
            return new StandardSqlProvider(db, schema, tableName);
        } else if (productName.contains("db2")) {
            return new Db2Provider(db, schema, tableName);
        } else if (productName.contains("sqlserver")) {
            return new SqlServerProvider(db, schema, tableName);
        } else if (productName.contains("mysql")) {
            return new MySqlProvider(db, schema, tableName);
        } else if(productName.contains("postgresql")) {
            return new PostgreSQLProvider(db, schema, tableName);
        } else if (productName.contains("oracle")) {
            // Only the Oracle provider also receives the full vendor info, not just the database,
            // schema and table.
            return new OracleProvider(product, db, schema, tableName);
        } else {
            throw new UnsupportedOperationException("Unsupported DBMS Vendor");
        }
    }
}
