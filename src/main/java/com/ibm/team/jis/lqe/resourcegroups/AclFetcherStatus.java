/*
 * Collects the result of one access-context-list fetch pass and renders it as JSON. The fetcher
 * sets the pass's start and end times and any pass-level error, and calls addAcl once per ACL,
 * with either the groups read or the exception raised. toJson then derives the overall status,
 * adds error details and lists every ACL entry in the order it was recorded. The addAcl and toJson
 * methods are synchronized, so ACLs can be recorded from several threads while the status is read.
 */
package com.ibm.team.jis.lqe.resourcegroups;

import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * The outcome of one pass of the {@link AccessContextListFetcher}, pushed as the
 * <code>aclFetcherStatus</code> health metric. Its JSON holds <code>status</code>
 * (<code>success</code>, <code>warning</code> when some ACLs failed, <code>error</code> when the
 * pass failed), <code>updateStartTime</code>, <code>updateEndTime</code>, an optional
 * <code>error</code>/<code>errorId</code> and one entry per ACL fetched.
 */
public class AclFetcherStatus {

    /**
     * May be null; then error entries carry a message but no errorId.
     */
    private final IErrorIdProvider errorIdProvider;

    private long updateStartTime;
    private long updateEndTime;
    private Throwable updateError;
    private final List<JSONObject> acls = new ArrayList<JSONObject>();
    /**
     * Set by any failed ACL and never cleared, so one failure keeps the pass at warning.
     */
    private boolean aclFailed;

    public AclFetcherStatus(IErrorIdProvider errorIdProvider) {
        this.errorIdProvider = errorIdProvider;
    }

    public void setUpdateStartTime(long updateStartTime) {
        this.updateStartTime = updateStartTime;
    }

    public void setUpdateEndTime(long updateEndTime) {
        this.updateEndTime = updateEndTime;
    }

    public void setUpdateError(Throwable updateError) {
        this.updateError = updateError;
    }

    /** Records an ACL that was read, with the number of access contexts it holds. */
    public synchronized void addAcl(ITrsDescription trsDesc, String aclUrl, Map<String, IResourceGroup> groups) {
        JSONObject acl = acl(trsDesc, aclUrl);
        set(acl, "status", "success"); //$NON-NLS-1$ //$NON-NLS-2$
        set(acl, "accessContexts", groups == null ? 0 : groups.size()); //$NON-NLS-1$
        acls.add(acl);
    }

    /** Records an ACL that could not be read. */
    public synchronized void addAcl(ITrsDescription trsDesc, String aclUrl, Exception e) {
        JSONObject acl = acl(trsDesc, aclUrl);
        set(acl, "status", "error"); //$NON-NLS-1$ //$NON-NLS-2$
        putError(acl, e);
        acls.add(acl);
        aclFailed = true;
    }

    private static JSONObject acl(ITrsDescription trsDesc, String aclUrl) {
        JSONObject acl = new JSONObject();
        set(acl, "trs", trsDesc == null ? null : trsDesc.getUrl()); //$NON-NLS-1$
        set(acl, "aclUrl", aclUrl); //$NON-NLS-1$
        return acl;
    }

    private void putError(JSONObject json, Throwable e) {
        set(json, "error", String.valueOf(e.getMessage() != null ? e.getMessage() : e.toString())); //$NON-NLS-1$
        if (errorIdProvider != null) {
            set(json, "errorId", errorIdProvider.toErrorId(e)); //$NON-NLS-1$
        }
    }

    /**
     * Rethrows JSONException unchecked, so the builders above need no checked exception handling.
     */
    private static void set(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A pass-level error outranks ACL failures: with three ACLs, one failed and no pass error, the
     * status is warning; add a pass error and it becomes error.
     */
    public String getStatus() {
        if (updateError != null) {
            return "error"; //$NON-NLS-1$
        }
        return aclFailed ? "warning" : "success"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public synchronized JSONObject toJson() {
        JSONObject json = new JSONObject();
        set(json, "status", getStatus()); //$NON-NLS-1$
        set(json, "updateStartTime", updateStartTime); //$NON-NLS-1$
        set(json, "updateEndTime", updateEndTime); //$NON-NLS-1$
        if (updateError != null) {
            putError(json, updateError);
        }
        JSONArray array = new JSONArray();
        // The array is built from the current entries, so later addAcl calls do not change an
        // already returned JSON.
        array.addAll(acls);
        set(json, "acls", array); //$NON-NLS-1$
        return json;
    }

    /**
     * @param verbose indent the JSON for the log
     */
    public String toString(boolean verbose) {
        // verbose is passed straight to the JSON object's toString.
        return toJson().toString(verbose);
    }

    @Override
    public String toString() {
        return toString(false);
    }
}
