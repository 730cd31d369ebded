package com.ibm.team.integration.lqe.lib.indexer;

/**
 * Indicates that the corresponding Indexing Agent is busy controlling other data sources and it
 * cannot fulfill the control request.
 */
public class DataSourceBusyException extends Exception {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 6034589098567200441L;

    public DataSourceBusyException() {
        super();
    }

    public DataSourceBusyException(String message) {
        super(message);
    }

    public DataSourceBusyException(Throwable cause) {
        super(cause);
    }

    public DataSourceBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Passes both flags straight to Exception. A false writableStackTrace leaves the exception
     * without a stack trace.
     */
    public DataSourceBusyException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
