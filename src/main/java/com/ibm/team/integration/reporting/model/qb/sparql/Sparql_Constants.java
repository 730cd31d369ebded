package com.ibm.team.integration.reporting.model.qb.sparql;

/**
 * Entries with {n} are MessageFormat patterns. A single quote in them would be taken as
 * MessageFormat quoting, not as a literal.
 */
public interface Sparql_Constants {

	
	public static final String SECTION_START = "{";
	public static final String SECTION_END = "}";
	/**
	 * This closes the current branch and opens the next, so it is only valid inside an open
	 * SECTION_START.
	 */
	public static final String SECTION_UNION = "} UNION {";
	public static final String OPTIONAL = "OPTIONAL {";
	public static final String NOT_EXISTS = "FILTER NOT EXISTS {";
	
	// The following are generic binds and the MessageFormat parameters are strings so no string concat
	public static final String BIND_START = "BIND(";
	public static final String BIND_END = " as {0})";
	public static final String BIND_NO_VALUE = BIND_START + " \"\"" + BIND_END;
	public static final String BIND_ONE_VALUE = BIND_START + "{0} as {1})";
	public static final String BIND_COALESCE = BIND_START + " COALESCE({0}, {1}) as {2})";
	
	// For binding names
	public static final String BIND_ENUM_NAME = "IF(bound({0}), {0}, COALESCE({1}, \"\"))";
	/**
	 * When {2} is bound the name is "str({2})/str({0})". Otherwise the BIND_ENUM_NAME rule applies
	 * to {0} and {1}.
	 */
	public static final String BIND_TREE_NAME = "IF(bound({2}), concat(str({2}),  \"/\", str({0})), " + BIND_ENUM_NAME + ")";
	
	// version count.  param1 is the version variable
	public static final String VERSION_COUNT = "COUNT(DISTINCT COALESCE({0}, \"1\"))";
	
}
