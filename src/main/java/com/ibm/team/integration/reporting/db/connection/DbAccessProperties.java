/*
 * Holds the settings for reaching one database. The vendor name, location and password are fixed
 * at construction. A schema prefix and pool tuning values keep their defaults until a setter
 * changes them.
 */
package com.ibm.team.integration.reporting.db.connection;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;

public class DbAccessProperties {
	
	private String vendorName;
	private String location;
	private String password;
	
	private String schemaPrefix = ""; //$NON-NLS-1$
	/**
	 * The default is read from the application-wide per-DW JDBC connection limit each time an
	 * instance is built.
	 */
	private int poolSize = AppConfiguration.getInstance().getMaxJdbcConnectionsPerDW();
	private int connectionWait = 3000;
	/**
	 * The default is 3,600,000, the product 60 * 60 * 1000.
	 */
	private int connectionMaxAge = 60 * 60 * 1000;
	
	/**
	 * The asserts run only when the JVM has assertions enabled; otherwise null arguments are
	 * stored as given.
	 */
	public DbAccessProperties(String vendorName, String location, String password){
		assert(vendorName != null);
		assert(location != null);
		assert(password != null);
		
		this.vendorName = vendorName;
		this.location = location;
		this.password = password;
	}

	public String getVendorName() {
		return vendorName;
	}
	
	public String getLocation() {
		return location;
	}
	
	public String getPassword() {
		return password;
	}

	public String getSchemaPrefix() {
		return schemaPrefix;
	}

	public void setSchemaPrefix(String value) {
		this.schemaPrefix = value;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public void setPoolSize(int value) {
		this.poolSize = value;
	}

	public int getConnectionWait() {
		return connectionWait;
	}

	public void setConnectionWait(int value) {
		this.connectionWait = value;
	}
	
	public int getConnectionMaxAge() {
		return connectionMaxAge;
	}

	public void setConnectionMaxAge(int value) {
		this.connectionMaxAge = value;
	}
}
