/*
 * Checked exception offering Exception's no-argument, message, and message-with-cause
 * constructors; nothing in this file throws or catches it.
 */
package com.ibm.team.jis.lqe.config.utils;

public class ReleaseConfigException extends Exception {
    private static final long serialVersionUID = 1L;

    public ReleaseConfigException(){
        super();
    }

    public ReleaseConfigException( String message, Throwable t){
        super(message, t);
    }

    public ReleaseConfigException( String message ){
        super(message);
    }

}
