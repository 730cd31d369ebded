/*
 * Reports a failed Lucene search as a Jena QueryException, which is unchecked, so it can pass
 * through Jena query execution without being declared.
 */
package com.ibm.team.integration.lqe.lib.dataset;

import com.hp.hpl.jena.query.QueryException;

public class LuceneSearchException extends QueryException {
   
   /** Generated Serial Version UID */
   private static final long serialVersionUID = 1L;

   public LuceneSearchException() {
      super();
   }

   public LuceneSearchException(Throwable e) {
      super(e);
   }

   public LuceneSearchException(String message) {
      super(message);
   }
   
   public LuceneSearchException(String message, Throwable t) {
      super(message,t);
   }

}
