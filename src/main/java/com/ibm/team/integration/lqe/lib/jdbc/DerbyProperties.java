package com.ibm.team.integration.lqe.lib.jdbc;

/**
 * These are JVM-wide system properties, so the most recent call decides the log file for every
 * context.
 */
public class DerbyProperties {

    /**
     * Sets the Derby system properties for the given context.
     * @param contextPath the name of the context. used as a filename prefix.
     * @exception IllegalArgumentException is thrown when contextPath is null or empty
     */
    public static void setForContextPath(String contextPath){
        // An empty name would give "logs/-derby.log", one file shared by all contexts.
        if(contextPath==null || contextPath.isEmpty()){
            throw new IllegalArgumentException("context can not be null or empty");
        }
        // write the Derby log to a separate file per context
        System.setProperty("derby.stream.error.file","logs/" + contextPath + "-derby.log");
        // log only messages above severity 45000
        System.setProperty("derby.stream.error.logSeverityLevel","45001");
    }
}
