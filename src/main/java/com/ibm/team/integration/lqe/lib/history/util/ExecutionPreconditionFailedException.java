package com.ibm.team.integration.lqe.lib.history.util;

/**
 * Signals the main precondition for execution failed.
 */
public class ExecutionPreconditionFailedException extends Exception
{
  private static final long serialVersionUID = 6503825888018250090L;

  /**
   * Carries only a message; no cause is attached.
   */
  public ExecutionPreconditionFailedException(String message)
  {
    super(message);
  }
}
