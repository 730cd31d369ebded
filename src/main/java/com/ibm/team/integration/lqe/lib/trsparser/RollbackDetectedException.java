package com.ibm.team.integration.lqe.lib.trsparser;

/**
 * Exception to indicate a rollback in the AuditService has been detected
 * 
 */
public class RollbackDetectedException extends Exception
{

    private static final long serialVersionUID = 7976508063817972232L;


    /**
     * Carries a message only, with no cause attached.
     */
    public RollbackDetectedException(String string)
    {
        super(string);
    }

}
