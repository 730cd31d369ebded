package com.ibm.team.integration.reporting.db.jdbcdriver;

import com.ibm.team.integration.reporting.db.exception.DbAccessException;

import java.util.Properties;

/**
 * Location strings are produced by filling ${name} variables in the templates below from values
 * taken by parseLocationString.
 */
public interface IJDBCLocation {
	// get the JDBC driver string
	public String getJDBCString() throws DbAccessException;

	// get a unique-for-this-dbtype string for comparisons of data location
	public String getUniqueLocationString() throws DbAccessException;

	// get a db location (unique) string that is suitable for display and
	// editing (i.e. no passwords, but enough info to identify the location)
	public String getMaskedLocationString() throws DbAccessException;
	
	// get a custom db location string
	public String getCustomString(String template, boolean strict) throws DbAccessException;
	/**
	 * The given props supply values only for names that match no location property.
	 */
	public String getCustomString(String template, Properties props, boolean strict) throws DbAccessException;

	public boolean isCaseSensitive();
	public void setCaseSensitive(boolean flag);
	
	public Properties getProperties();
	
	public void setProperties(Properties props);
	
	public String getJdbcStringTemplate();
	
	public void setJdbcStringTemplate(String jdbcStringTemplate);
	
	public String getMaskedLocationTemplate();
	
	public void setMaskedLocationTemplate(String maskedLocationTemplate);
	
	public String getParsingTemplate();
	
	public void setParsingTemplate(String parsingTemplate);
	
	public void setUniqueLocationTemplate(String uniqueLocationTemplate);
	
	public String getUniqueLocationTemplate();

	/**
	 * Uses the parsing template, which must be set before this call.
	 */
	public void parseLocationString(String templateToParse) throws DbAccessException;
}
