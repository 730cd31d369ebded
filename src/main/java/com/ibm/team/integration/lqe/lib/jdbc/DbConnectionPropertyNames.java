package com.ibm.team.integration.lqe.lib.jdbc;

/**
 * System property keys for connection settings. They differ from the DataSourcePropertyNames keys,
 * e.g. "db.schema.prefix" here versus the qualified schemaPrefix key there.
 */
public class DbConnectionPropertyNames {
    /**
     * The name for system property {@value} which is used to identify the database vendor.
     */
    public static final String VENDOR      = "db.vendor";
    /**
     * The name for system property {@value} which is used to identify the location of the database.
     */
    public static final String LOCATION    = "db.location";
    /**
     * The name for system property {@value} which is used to identify the password for the connection to the database.
     */
    public static final String PASSWORD    = "db.password";
    /**
     * The name for system property {@value} which is used to identify the schema prefix.
     */
    public static final String SCHEMA_PREFIX    = "db.schema.prefix";
    /**
     * The name for system property {@value} which is used to identify the schema name.
     */
    public static final String SCHEMA_NAME    = "db.schema.name";
    /**
     * The name for system property {@value} which is used to identify the database name.
     */
    public static final String DB_NAME    = "db.name";
    
}
