package com.ibm.team.integration.lqe.lib.trsparser;

/**
 * Checked exception, so every method that can raise it must declare or catch it.
 */
public class TruncatedChangeLogException
      extends Exception {

   private static final long serialVersionUID = -2940013907809278050L;

   /**
    * TruncatedChangeLogException 생성자
    * 
    * @param message <code>String</code> type change log message.
    */
   public TruncatedChangeLogException(final String message) {
      super(message);
   }
}
