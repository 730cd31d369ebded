/*
 * Query-specific subtype of DatasetProviderException, so a catch of the parent also catches it;
 * the four constructors pass the message and cause straight to the parent.
 */
package com.ibm.team.integration.lqe.lib.dataset;

public class QueryProviderException extends DatasetProviderException {

   /** Generated Serial Version UID */
   private static final long serialVersionUID = 1L;

   public QueryProviderException() {
      super();
   }

   public QueryProviderException(String message) {
      super(message);
   }

   public QueryProviderException(Throwable cause) {
      super(cause);
   }

   public QueryProviderException(String message, Throwable cause) {
      super(message, cause);
   }

}
