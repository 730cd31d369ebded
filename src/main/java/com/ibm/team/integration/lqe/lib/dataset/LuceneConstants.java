/*
 * Holds the shared names for free-text search: Lucene document field names, SPARQL variables for
 * matched objects and scores, the default result sort, and context symbol keys.
 */
package com.ibm.team.integration.lqe.lib.dataset;

import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.util.Symbol;

import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;

public class LuceneConstants {
   
   // --- Fields for Lucene documents ---
   public static final String FIELD_GRAPH_KEY = "graphKey";
   /**
    * Lucene matches fields by exact name, so renaming one of these constants would stop it finding
    * fields stored under the old spelling.
    */
   public static final String FIELD_NODE_HASH = "nodeHash";
   public static final String FIELD_LEX       = "lex";
   public static final String FIELD_LANG      = "lang";
   public static final String FIELD_DATATYPE  = "datatype";
   public static final String FIELD_GNODE_ID  = "gNodeId";
   public static final String FIELD_PNODE_ID  = "pNodeId";
   public static final String FIELD_ONODE_ID  = "oNodeId";
   
   // --- Special Vars ---
   public static final Var VAR_OBJECT = Var.alloc("object");
   /**
    * Var.alloc takes the name without a question mark, so these stand for ?object and ?score in a
    * query.
    */
   public static final Var VAR_SCORE = Var.alloc("score");
   
   // --- Constants used for Lucene search ---
   public final static Sort DEFAULT_SEARCH_SORT = new Sort(new SortField[] { SortField.FIELD_SCORE, SortField.FIELD_DOC }); // relevance, then docid
   
   /**
    * Each symbol below is this prefix followed by its key, for example x-lqe-fts-v1:matchVar, so
    * changing the prefix renames all seven at once.
    */
   public final static String tempFtsNS = "x-lqe-fts-v1:";
   public final static Symbol LUCENE_MATCH_VAR = Symbol.create(tempFtsNS + "matchVar");
   public final static Symbol LUCENE_SCORE_VAR = Symbol.create(tempFtsNS + "scoreVar");
   public final static Symbol LUCENE_DIRECTORY = Symbol.create(tempFtsNS + "indexDir");
   public final static Symbol LUCENE_QUERY_ANALYZER = Symbol.create(tempFtsNS + "queryAnalyzer");
   public final static Symbol LUCENE_MAX_BINDINGS = Symbol.create(tempFtsNS + "maxBindings");
   public final static Symbol LUCENE_MIN_SCORE = Symbol.create(tempFtsNS + "minScore");
   public final static Symbol LUCENE_QUERY_SORT = Symbol.create(tempFtsNS + "querySort");
   
}
