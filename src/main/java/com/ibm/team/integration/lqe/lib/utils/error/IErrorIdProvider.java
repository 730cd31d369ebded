package com.ibm.team.integration.lqe.lib.utils.error;

/**
 * 
 * Converts a throwable to an error id which is sent to the consumers<br/>
 * 
 */
public interface IErrorIdProvider {
	/**
	 * @return An integer error id that represents this error.
	 */
	int toErrorId(Throwable th);
    
}
