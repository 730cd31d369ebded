/*
 * Marks a DatasetProviderException as retryable by its type alone; callers that retry must catch
 * this subtype before the general parent. The constructors only delegate to the parent.
 */
package com.ibm.team.integration.lqe.lib.dataset;

public class RetryableDatasetProviderException extends DatasetProviderException {

   private static final long serialVersionUID = 1L;

   public RetryableDatasetProviderException() {
      super();
   }

   public RetryableDatasetProviderException(String message) {
      super(message);
   }

   public RetryableDatasetProviderException(Throwable cause) {
      super(cause);
   }

   public RetryableDatasetProviderException(String message, Throwable cause) {
      super(message, cause);
   }

}
