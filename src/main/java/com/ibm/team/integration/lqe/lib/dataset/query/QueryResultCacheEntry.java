/*
 * Holds one cached query result together with its query string, user and group sets, timing,
 * full-text flag, graph collection scope and tracing counts, plus a payload chosen by the result
 * type: a result set, an RDF model or a boolean. An entry is built either from a live execution,
 * where a result set is drained into JSON bytes at once, or from JSON bytes produced earlier by
 * toJSON. toJSON and the byte constructor mirror each other over the same key constants, so a
 * field added to one must be added to the other for entries to round-trip.
 */
package com.ibm.team.integration.lqe.lib.dataset.query;

import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class QueryResultCacheEntry implements IQueryResultCacheEntry {

    /**
     * These keys form the stored format shared by toJSON and the byte constructor; renaming one
     * makes entries already in the cache unreadable, since required keys are read with get calls.
     */
    private static final String JSON_KEY_CACHE_NAME = "cacheName";

    private static final String JSON_KEY_QUERY_HASH = "queryHash";

    private static final String JSON_KEY_QUERY_STRING = "queryString";

    private static final String JSON_KEY_USER_ID = "userId";

    private static final String JSON_KEY_PRG = "prg";

    private static final String JSON_KEY_URG = "urg";

    private static final String JSON_KEY_ARG = "arg";

    private static final String JSON_KEY_START_TIME = "startTime";

    private static final String JSON_KEY_END_TIME = "endTime";

    private static final String JSON_KEY_IS_FTS = "isFTS";

    private static final String JSON_KEY_RESULT_TYPE = "resultType";

    private static final String JSON_KEY_RESULT_SET = "resultSet";

    private static final String JSON_KEY_MODEL_RESULT = "modelResult";

    private static final String JSON_KEY_BOOLEAN_RESULT  = "booleanResult";
    
    private static final String JSON_KEY_GC_SCOPE  = "gcScope";
    
    private static final String JSON_KEY_GC_MISSING = "gcMissing";
    
    private static final String JSON_KEY_GC_SKIPPED = "gcSkipped";
    
    private static final String JSON_KEY_GC_INVALID = "gcInvalid";

    /** name of the cache */
    private final String cacheName;

    /** hash code of the query string */
    private final int queryHash;

    /** unaltered original query string */
    private final String queryString;

    /** user id that executed the query */
    private final String userId;

    /** principal groups */
    private final Set<String> prg;

    /** universal read groups */
    private final Set<String> urg;

    /** authorization groups */
    private final Set<String> arg;

    /** start time of the query execution */
    private final Timestamp startTime;

    /** end time of the query execution */
    private final Timestamp endTime;

    /** is full text search query */
    private final Boolean isFTS;

    /** type of result when executing the query */
    private final ResultType resultType;

    /** the result of the query when it is a result set, otherwise null */
    private final byte[] resultSetBytes;

    /** the result of the query when it is a model, otherwise null */
    private final Model modelResult;

    /** the result of the query when it is a boolean, otherwise null */
    private final Boolean booleanResult;
    
    /** the graph collection we are scoping on */
    private final String gcScope;
    
    /** -1 if unmeasured, otherwise the number of missing entries */
    private final int gcMissing;
    
    /** -1 if unmeasured, otherwise the number of skipped entries */
    private final int gcSkipped;
    
    /** -1 if unmeasured, otherwise the number of invalid entries */
    private final int gcInvalid;

    /**
     * Every reference argument except cacheName and gcScope must be non-null, and the payload
     * matching resultType must be present; payloads for other types are still accepted and kept if
     * given. Pass -1 for any tracing count that was not measured.
     */
    public QueryResultCacheEntry(String cacheName, int queryHash, String queryString, String userId, Set<String> prg, Set<String> urg, Set<String> arg, Timestamp startTime, Timestamp endTime, ResultType resultType,
            ResultSet resultSet, Model modelResult, Boolean booleanResult, boolean isFTS, String gcScope, int gcMissing, int gcSkipped, int gcInvalid) {
        super();

        this.cacheName = cacheName;

        this.queryHash = queryHash;

        if (queryString == null) {
            throw new IllegalArgumentException("queryString must not be null");
        }
        this.queryString = queryString;

        if (userId == null) {
            throw new IllegalArgumentException("userId must not be null");
        }
        this.userId = userId;

        if (prg == null) {
            throw new IllegalArgumentException("prg must not be null");
        }
        this.prg = prg;

        if (urg == null) {
            throw new IllegalArgumentException("urg must not be null");
        }
        this.urg = urg;

        if (arg == null) {
            throw new IllegalArgumentException("arg must not be null");
        }
        this.arg = arg;

        if (startTime == null) {
            throw new IllegalArgumentException("startTime must not be null");
        }
        this.startTime = startTime;

        if (endTime == null) {
            throw new IllegalArgumentException("endTime must not be null");
        }
        this.endTime = endTime;

        if (resultType == null) {
            throw new IllegalArgumentException("resultType must not be null");
        }
        this.resultType = resultType;

        // A Jena ResultSet is a one-pass iterator, so it is drained into JSON bytes here and the
        // caller's result set is exhausted afterwards. Keeping bytes lets getResultSet hand out a
        // fresh iterator on every call.
        if (resultSet == null && resultType.equals(ResultType.RESULT_SET)) {
            throw new IllegalArgumentException("resultSet must not be null");
        }
        if (resultSet == null) {
            resultSetBytes = null;
        } else {
            ByteArrayOutputStream resultSetOut = new ByteArrayOutputStream();
            ResultSetFormatter.outputAsJSON(resultSetOut, resultSet);

            resultSetBytes = resultSetOut.toByteArray();
        }

        if (modelResult == null && resultType.equals(ResultType.MODEL)) {
            throw new IllegalArgumentException("modelResult must not be null");
        }
        this.modelResult = modelResult;

        if (booleanResult == null && resultType.equals(ResultType.BOOLEAN)) {
            throw new IllegalArgumentException("booleanResult must not be null");
        }
        this.booleanResult = booleanResult;

        // The Boolean field can never be null here because the value arrives as a primitive.
        this.isFTS = isFTS;
        this.gcScope = gcScope;
        this.gcMissing = gcMissing;
        this.gcSkipped = gcSkipped;
        this.gcInvalid = gcInvalid;
    }

    /**
     * Rebuilds an entry from JSON written by toJSON. Required keys are read with get calls, which
     * throw JSONException when absent; gcScope and the three counts use opt calls defaulting to
     * null and -1, so JSON without them still loads.
     */
    public QueryResultCacheEntry(byte[] serialized) throws JSONException {
        JSONObject jsonObject = new LqeJsonObject(new ByteArrayInputStream(serialized));

        cacheName = jsonObject.getString(JSON_KEY_CACHE_NAME);

        queryHash = jsonObject.getInt(JSON_KEY_QUERY_HASH);

        queryString = jsonObject.getString(JSON_KEY_QUERY_STRING);

        userId = jsonObject.getString(JSON_KEY_USER_ID);

        // read principal groups
        JSONArray jsonPrg = jsonObject.getJSONArray(JSON_KEY_PRG);
        // Copying into a HashSet drops duplicate group names and does not keep the array's order.
        prg = new HashSet<String>(jsonPrg);

        // read universal groups
        JSONArray jsonUrg = jsonObject.getJSONArray(JSON_KEY_URG);
        urg = new HashSet<String>(jsonUrg);

        // read authorization groups
        JSONArray jsonArg = jsonObject.getJSONArray(JSON_KEY_ARG);
        arg = new HashSet<String>(jsonArg);

        // Times are epoch milliseconds, as toJSON writes them from Timestamp.getTime, so precision
        // below a millisecond is lost in a round trip.
        startTime = new Timestamp(jsonObject.getLong(JSON_KEY_START_TIME));

        endTime = new Timestamp(jsonObject.getLong(JSON_KEY_END_TIME));

        isFTS = jsonObject.getBoolean(JSON_KEY_IS_FTS);
        
        gcScope = jsonObject.optString(JSON_KEY_GC_SCOPE, null);

        // valueOf throws IllegalArgumentException, not JSONException, for a name that is not a
        // ResultType constant.
        resultType = ResultType.valueOf(jsonObject.getString(JSON_KEY_RESULT_TYPE));
        
        gcMissing = jsonObject.optInt(JSON_KEY_GC_MISSING, -1);
        gcSkipped = jsonObject.optInt(JSON_KEY_GC_SKIPPED, -1);
        gcInvalid = jsonObject.optInt(JSON_KEY_GC_INVALID, -1);
        
        // Only the payload field for the stored type is filled; the other two are set to null.
        switch (resultType) {
        case RESULT_SET:
            JSONObject resultSetObject = jsonObject.getJSONObject(JSON_KEY_RESULT_SET);
            try {
                // The nested result set object is rendered back to compact JSON and kept as bytes,
                // the form getResultSet parses with ResultSetFactory.fromJSON.
                resultSetBytes = resultSetObject.toString(false).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }

            modelResult = null;
            booleanResult = null;
            break;
        case MODEL:
            resultSetBytes = null;
            modelResult = ModelFactory.createDefaultModel();
            booleanResult = null;

            InputStream modelResultIn;
            try {
                // The model is stored as a string; with a null base and no language given,
                // Model.read parses it as RDF/XML, the same default Model.write uses in toJSON.
                modelResultIn = new ByteArrayInputStream(jsonObject.getString(JSON_KEY_MODEL_RESULT).getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }

            modelResult.read(modelResultIn, null);
            break;
        case BOOLEAN:
            resultSetBytes = null;
            modelResult = null;
            booleanResult = jsonObject.getBoolean(JSON_KEY_BOOLEAN_RESULT);
            break;
        // Any result type without a case above is rejected here.
        default:
            throw new IllegalArgumentException("missing query result");
        }
    }

    @Override
    public String getCacheName() {
        return cacheName;
    }

    @Override
    public int getQueryHash() {
        return queryHash;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public Set<String> getPRG() {
        return prg;
    }

    @Override
    public Set<String> getURG() {
        return urg;
    }

    @Override
    public Set<String> getARG() {
        return arg;
    }

    @Override
    public Timestamp getStartTime() {
        return startTime;
    }

    @Override
    public Timestamp getEndTime() {
        return endTime;
    }

    @Override
    public boolean isFTS() {
        // Unboxing cannot fail, since both constructors set isFTS from a primitive or from
        // getBoolean.
        return isFTS;
    }

    @Override
    public ResultType getResultType() {
        return resultType;
    }

    @Override
    public ResultSet getResultSet() {
        // Parses the stored bytes into a new ResultSet on each call, so repeated calls each get a
        // full iterator. It needs stored result set bytes; when they are null the stream
        // constructor throws NullPointerException.
        return ResultSetFactory.fromJSON(new ByteArrayInputStream(resultSetBytes));
    }

    @Override
    public Model getModel() {
        // The same Model instance is returned on every call, so a caller's changes are seen by
        // later calls and by toJSON.
        return modelResult;
    }

    @Override
    public boolean getBoolean() {
        // Needs a stored boolean, as for BOOLEAN entries; a null booleanResult throws
        // NullPointerException when unboxed.
        return booleanResult.booleanValue();
    }
    
    @Override
    public String getGCScope() {
        return gcScope;
    }

    /**
     * Builds the object that the byte constructor reads back; QueryResultCache stores it as
     * compact text.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject result = new JSONObject();

        result.put(JSON_KEY_CACHE_NAME, cacheName);

        result.put(JSON_KEY_QUERY_HASH, queryHash);

        result.put(JSON_KEY_QUERY_STRING, queryString);

        result.put(JSON_KEY_USER_ID, userId);

        result.put(JSON_KEY_PRG, new JSONArray(prg));
        result.put(JSON_KEY_URG, new JSONArray(urg));
        result.put(JSON_KEY_ARG, new JSONArray(arg));

        result.put(JSON_KEY_START_TIME, startTime.getTime());
        result.put(JSON_KEY_END_TIME, endTime.getTime());

        result.put(JSON_KEY_IS_FTS, isFTS);

        result.put(JSON_KEY_RESULT_TYPE, resultType.name());

        // gcScope is left out when null, and the reader's optString then restores null.
        if(gcScope != null) {
            result.put(JSON_KEY_GC_SCOPE, gcScope);
        }
        
        result.put(JSON_KEY_GC_MISSING, gcMissing);
        result.put(JSON_KEY_GC_SKIPPED, gcSkipped);
        result.put(JSON_KEY_GC_INVALID, gcInvalid);
        
        switch (resultType) {
        case RESULT_SET:
            JSONObject resultSetObject;
            try {
                // The stored bytes are parsed back into a JSONObject so the result set nests as an
                // object, which the reader fetches with getJSONObject; a plain string under this
                // key would fail that read.
                resultSetObject = new JSONObject(new String(resultSetBytes, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            result.put(JSON_KEY_RESULT_SET, resultSetObject);
            break;
        case MODEL:
            ByteArrayOutputStream modelResultOut = new ByteArrayOutputStream();
            // Model.write with no language gives RDF/XML, stored as a UTF-8 string that the byte
            // constructor parses back the same way.
            modelResult.write(modelResultOut);
            try {
                result.put(JSON_KEY_MODEL_RESULT, new String(modelResultOut.toByteArray(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            break;
        case BOOLEAN:
            result.put(JSON_KEY_BOOLEAN_RESULT, booleanResult);
            break;
        }

        return result;
    }

    @Override
    public boolean containsTracingCounts() {
        // True when at least one count was measured; counts -1, -1 and 0 give true, while all
        // three at -1 give false.
        if ((gcMissing >= 0) || (gcSkipped >= 0) || (gcInvalid >= 0)) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public int getGCMissing() {
        return gcMissing;
    }

    @Override
    public int getGCSkipped() {
        return gcSkipped;
    }

    @Override
    public int getGCInvalid() {
        return gcInvalid;
    }

}
