/*
 * Fixed table of supported database vendors. Each constant carries a display label, a driver class
 * name, a JDBC URL prefix and an example location. createEmbeddedDerbyProperties reads the
 * embedded entry to build its URL. values() returns the constants in declaration order.
 */
package com.ibm.team.integration.lqe.lib.jdbc;

/**
 * The database vendors the application can store its data in. The JDBC URL of a connection is the
 * vendor's sub-protocol followed by the configured location; getExample shows a location in the
 * vendor's syntax, with the {password} placeholder where the password goes.
 */
public enum Vendor {

    /**
     * The embedded vendor's example is a relative directory rather than a host, because that
     * database lives on local disk.
     */
    DERBY("Derby", "org.apache.derby.jdbc.EmbeddedDriver", "jdbc:derby:", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "conf/lqe/derbyDB"), //$NON-NLS-1$

    DB2("DB2", "com.ibm.db2.jcc.DB2Driver", "jdbc:db2:", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "//localhost:50000/LQE:user=db2admin;password={password};"), //$NON-NLS-1$

    DB2I("DB2 for i", "com.ibm.as400.access.AS400JDBCDriver", "jdbc:as400:", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "//localhost;user=db2admin;password={password};"), //$NON-NLS-1$

    /**
     * This constant shares driver class and sub-protocol with DB2, so a lookup by driver or URL
     * prefix cannot tell the two apart. Only the label and example differ.
     */
    DB2Z("DB2 for z/OS", "com.ibm.db2.jcc.DB2Driver", "jdbc:db2:", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "//localhost:446/LQEDB:user=db2admin;password={password};"), //$NON-NLS-1$

    /**
     * This prefix includes the driver type, and the example begins with the user and password
     * rather than a host.
     */
    ORACLE("Oracle", "oracle.jdbc.OracleDriver", "jdbc:oracle:thin:", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "lqeuser/{password}@//localhost:1521/ORCL"), //$NON-NLS-1$

    POSTGRESQL("PostgreSQL", "org.postgresql.Driver", "jdbc:postgresql:", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "//localhost:5432/lqe?user=lqeuser&password={password}"), //$NON-NLS-1$

    SQLSERVER("SQL Server", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver:", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "//localhost:1433;databaseName=lqe;user=lqeuser;password={password}"); //$NON-NLS-1$

    private final String label;
    private final String driverClass;
    private final String subProtocol;
    /**
     * {password} is literal text in these examples; nothing in this enum substitutes it.
     */
    private final String example;

    private Vendor(String label, String driverClass, String subProtocol, String example) {
        this.label = label;
        this.driverClass = driverClass;
        this.subProtocol = subProtocol;
        this.example = example;
    }

    /**
     * @return the name shown to users
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * @return the class name of the vendor's JDBC driver
     */
    public String getDriverClass() {
        return this.driverClass;
    }

    /**
     * @return the start of the vendor's JDBC URLs, e.g. "jdbc:derby:"
     */
    public String getSubProtocol() {
        return this.subProtocol;
    }

    /**
     * @return an example location, the part of the JDBC URL after the sub-protocol
     */
    public String getExample() {
        return this.example;
    }
}
