package com.ibm.team.integration.lqe.lib.dataset.query;

import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;

import java.sql.Timestamp;
import java.util.Set;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * An entry of a cached query result.
 * <p>
 * See {@link ResultType} for the kinds of results an entry can hold.
 */
public interface IQueryResultCacheEntry {

    /**
     * The kinds of results a cached entry can hold.
     */
    public enum ResultType {
        /**
         * getResultType tells which of getResultSet, getModel or getBoolean holds this entry's
         * result.
         */
        RESULT_SET, MODEL, BOOLEAN
    };

    /**
     * @return The hash of the query of this entry.
     */
    int getQueryHash();

    /**
     * @return The original query used for this cached entry
     */
    String getQueryString();

    /**
     * @return The id of the user of this entry
     */
    String getUserId();

    /**
     * @return The PRG used for this query execution.
     */
    Set<String> getPRG();

    /**
     * @return The URG used for this query execution.
     */
    Set<String> getURG();

    /**
     * @return The ARG used for this query execution.
     */
    Set<String> getARG();

    /**
     * @return The start time of the cached entry
     */
    Timestamp getStartTime();

    /**
     * @return The end time of the cached entry
     */
    Timestamp getEndTime();

    /**
     * @return one of the values listed in {@link ResultType}
     * @see ResultType
     */
    ResultType getResultType();

    /**
     * @return The ResultSet of this query result.
     */
    ResultSet getResultSet();

    /**
     * @return The Model of this query result.
     */
    Model getModel();

    /**
     * @return The boolean result of this query result.
     */
    boolean getBoolean();

    /**
     * @return JSON representation of this entry.
     * @throws JSONException
     *         if the JSON can not be built
     */
    JSONObject toJSON() throws JSONException;

    /**
     * The boolean here matches the isFTSQuery flag that lookup and delete take in
     * IQueryResultCache.
     */
    boolean isFTS();

    String getGCScope();

    String getCacheName();

    /**
     * The three GC counts below line up with the missing, skipped and invalid counts on
     * ISelectedArtifacts.
     */
    boolean containsTracingCounts();

    int getGCMissing();

    int getGCSkipped();

    int getGCInvalid();

}
