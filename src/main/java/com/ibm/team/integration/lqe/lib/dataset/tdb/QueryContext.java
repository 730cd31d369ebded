/*
 * Stores full-text search settings in a Jena query Context under LuceneConstants keys and reads
 * them back with typed static getters. init has to run on a context before the getters are used:
 * each getter casts whatever its key holds, so on a context init never set they return null for
 * object types, while getLuceneMaxBindings and getLuceneMinScore throw NullPointerException when
 * unboxing.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.util.Context;
import com.ibm.team.integration.lqe.lib.dataset.LuceneConstants;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;

import java.io.File;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Sort;

/**
 * Context support for TDB query processing.
 */
public class QueryContext {

    /**
     * Every argument is checked for null first, so a failure leaves the context untouched.
     */
    public static void init(Context context, IQueryConfig config, String luceneDir, Analyzer analyzer) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        if (config == null) {
            throw new IllegalArgumentException("config == null");
        }
        if (luceneDir == null) {
            throw new IllegalArgumentException("luceneDir == null");
        }
        if (analyzer == null) {
            throw new IllegalArgumentException("analyzer == null");
        }
        // intValue and floatValue fix the stored types, and boxing in Context.set makes them
        // Integer and Float, matching the casts in getLuceneMaxBindings and getLuceneMinScore.
        int maxBindings = config.get(IQueryConfig.LQE_FTS_MAX_BINDINGS).intValue();
        float minScore = config.get(IQueryConfig.LQE_FTS_MIN_SCORE).floatValue();
        // The match and score variables are constants here; init gives callers no way to choose
        // them.
        context.set(LuceneConstants.LUCENE_MATCH_VAR, LuceneConstants.VAR_OBJECT);
        context.set(LuceneConstants.LUCENE_SCORE_VAR, LuceneConstants.VAR_SCORE);
        // The path is wrapped in a File as given; it is not checked to exist.
        context.set(LuceneConstants.LUCENE_DIRECTORY, new File(luceneDir));
        context.set(LuceneConstants.LUCENE_QUERY_ANALYZER, analyzer);
        context.set(LuceneConstants.LUCENE_MAX_BINDINGS, maxBindings);
        context.set(LuceneConstants.LUCENE_MIN_SCORE, minScore);
        // Always sets the default sort, replacing any sort already in the context.
        context.set(LuceneConstants.LUCENE_QUERY_SORT, LuceneConstants.DEFAULT_SEARCH_SORT);
    }

    /**
     * Each getter rejects a null context with IllegalArgumentException before reading its key.
     */
    public static Var getLuceneMatchVar(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        return (Var) context.get(LuceneConstants.LUCENE_MATCH_VAR);
    }

    public static Var getLuceneScoreVar(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        return (Var) context.get(LuceneConstants.LUCENE_SCORE_VAR);
    }

    public static File getLuceneDirectory(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        return (File) context.get(LuceneConstants.LUCENE_DIRECTORY);
    }

    public static Analyzer getLuceneQueryAnalyzer(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        return (Analyzer) context.get(LuceneConstants.LUCENE_QUERY_ANALYZER);
    }

    public static int getLuceneMaxBindings(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        return (Integer) context.get(LuceneConstants.LUCENE_MAX_BINDINGS);
    }

    public static float getLuceneMinScore(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        return (Float) context.get(LuceneConstants.LUCENE_MIN_SCORE);
    }

    public static Sort getLuceneQuerySort(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        return (Sort) context.get(LuceneConstants.LUCENE_QUERY_SORT);
    }

}
