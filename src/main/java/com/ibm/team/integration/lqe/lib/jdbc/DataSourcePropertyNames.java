/*
 * Constant holder pairing configuration key names for a pooled JDBC data source with default
 * values; each PROP_NAME_ key has a matching DEFAULT_ value, and every default is a string,
 * numbers and booleans included, so a reader must parse them.
 */
package com.ibm.team.integration.lqe.lib.jdbc;

public class DataSourcePropertyNames {
    /**
     * The database name and schema prefix keys use a full dotted namespace, unlike the plain pool
     * keys below.
     */
    public static final String PROP_NAME_DB      = "com.ibm.team.integration.lqe.db.dbname";
    public static final String PROP_NAME_SCHEMA  = "com.ibm.team.integration.lqe.db.schemaPrefix";
    
    public static final String PROP_NAME_DRIVER  = "driverClassName";
    public static final String PROP_NAME_URL     = "url";
    
    public static final String PROP_NAME_MAXACTIVE = "maxActive"; 
    public static final String PROP_NAME_MAXWAIT = "maxWait"; 
    public static final String PROP_NAME_MINIDLE = "minIdle"; 
    public static final String PROP_NAME_INITIALSIZE= "initialSize";
    public static final String PROP_NAME_POOLPREPAREDSTATEMENTS = "poolPreparedStatements"; 
    public static final String PROP_NAME_REMOVEABANDONED = "removeAbandoned"; 
    
    public static final String PROP_NAME_DEFAULTTRANSACTIONISOLATION = "defaultTransactionIsolation";
    /**
     * Numeric form of the isolation level, taken from java.sql.Connection; the textual default
     * below names the same level.
     */
    public static final int DB_DEFAULT_TRANSACTION_ISOLATION          = java.sql.Connection.TRANSACTION_READ_COMMITTED; 
    
    public static final String DEFAULT_MAXACTIVE =  "10"; 
    public static final String DEFAULT_MAXWAIT = "10000"; 
    public static final String DEFAULT_MINIDLE  = "30"; 
    public static final String DEFAULT_INITIALSIZE = "10";
    public static final String DEFAULT_POOLPREPAREDSTATEMENTS = "true"; 
    public static final String DEFAULT_REMOVEABANDONED = "true"; 
    
    public static final String DEFAULT_DEFAULTTRANSACTIONISOLATION = "READ_COMMITTED";
}
