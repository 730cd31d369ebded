/*
 * Serves the backup settings over HTTP: GET gathers the stored backup config and state, the node
 * list and, when a metrics store is registered, the latest backup metrics into one JSON object,
 * while POST either records a request to back up now or saves the weekly backup schedule. POST
 * bodies arrive as JSON or as form fields converted to JSON, then pass to handlePostRequest, which
 * validates the node id and target directory through getNodeId and getBackupLocation. Writes go to
 * the config key-value store with the version that was read, so a concurrent change is refused and
 * reported as a 400 asking the user to refresh instead of silently overwriting.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.backup.BackupActivity;
import com.ibm.team.integration.lqe.lib.backup.IBackupConfig;
import com.ibm.team.integration.lqe.lib.backup.IBackupState;
import com.ibm.team.integration.lqe.lib.backup.impl.BackupException;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.nodeutils.pojo.NodeKey;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.backup.BackupUtils;
import com.ibm.team.jis.lqe.config.pojo.BackupConfig;
import com.ibm.team.jis.lqe.config.pojo.BackupState;
import com.ibm.team.jis.lqe.health.metrics.AllHealthMetricsKVReader;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.http.HttpParseUtil;
import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.http.MediaRange;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.BackupUtil;
import com.ibm.team.jis.lqe.web.DataSourceUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * {@link BackupServlet} provides a servlet for managing backup configuration via the web.
 */
public class BackupServlet extends AbstractServlet
{

    private static final long serialVersionUID = 1L;

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletContext sc = getServletContext();

        // The config store may be absent from the servlet context; in that case the config and
        // nodes sections are simply left out of the reply.
        IKeyValueStore<ConfigStoreId> store = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);

        // Get the config, state, and node list
        JSONObject allStatuses = new JSONObject(); JSONObject backupJson = null;

        // Each section is added only when its store exists, so with neither store registered the
        // client receives an empty object {} with status 200.
        try {
            if (store != null) {
                IBackupConfig backup = BackupUtils.getConfig(store);
                IBackupState state = BackupUtils.getState(store);

                // Config and state are merged into one JSON object and placed under "config".
                backupJson = BackupUtil.getBackupConfig(backup, state);
                allStatuses.put("config", backupJson);
                JSONObject nodes = BackupUtil.getNodes(store);
                allStatuses.put("nodes", nodes);
            }

            IKeyValueStore<MetricsStoreId> metrics = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);
            if (metrics != null) {
                // History is read independently of the config store, so it can appear even when
                // "config" and "nodes" do not.
                JSONObject history = DataSourceUtil.getLatestBackupMetrics(new AllHealthMetricsKVReader(metrics));
                allStatuses.put("history", history);
            }
        } catch (JSONException e) {
            // JSON building failures are rethrown as IOException so they leave through doGet's
            // declared exceptions; this happens before any status or body is written.
            throw new IOException(e);
        }

        // Send back a 200 response and the config, state, node list, and history (if present)
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(ContentType.APPLICATION_JSON.toString());
        response.getWriter().write(allStatuses.toString(false));
        response.flushBuffer();
    }

    /**
     * Reads "nodeid" from the body and accepts it only if a node record exists under the NodeKey
     * built from it; the stored value is ignored, only its presence matters, and the caller gets
     * back the raw id rather than the key string. A missing, empty or unknown id raises
     * BackupException, which handlePostRequest turns into a 400 with the localized text.
     */
    private String getNodeId(IKeyValueStore<ConfigStoreId> store, JSONObject json, HttpServletRequest request) throws BackupException, KeyValueStoreException {
        String id = json.optString("nodeid");

        // Check if the nodeid parameter was missing
        if (id == null || id.isEmpty()) {
            throw new BackupException(Messages.getClientString("BackupServlet.noBackupNodeid", request));
        }

        // Check if the nodeid parameter is valid
        NodeKey key = new NodeKey(id);
        try {
            // Any store failure other than a missing key propagates to the caller unchanged.
            store.get(key.toString());
            // It is a valid key, so return the original string (leaves open possibility that old format is used)
            return id;
        } catch (KeyNotFoundException e) {
            // Else the nodeid parameter doesn't match any of the nodes
            throw new BackupException(Messages.getClientString("BackupServlet.badBackupNodeid", request));
        }
    }

    /**
     * Validates the "dir" field as an existing, writable path on this server and returns it
     * unchanged; for example "/backups" that exists but is read-only fails with the noWriteAccess
     * message filled in with that path.
     */
    private String getBackupLocation(JSONObject json, HttpServletRequest request) throws BackupException, IOException {
        String dir = json.optString("dir");

        // Check if the backup location is present
        if (dir == null || dir.isEmpty()) {
            throw new BackupException(Messages.getClientString("TaskConfigServlet.badBackupDir", request));
        }

        // Check if the backup location is valid
        File test = new File(dir);
        // The result is discarded; the call matters because it throws IOException for a path that
        // cannot be resolved, which handlePostRequest reports as an invalid backup directory.
        test.getCanonicalPath();
        // exists and canWrite can throw SecurityException when a security manager denies access;
        // handlePostRequest reports that as an inaccessible backup directory.
        if (!test.exists()) {
            throw new BackupException(Messages.getClientString("TaskConfigServlet.badBackupDir", request));
        }

        if (!test.canWrite()) {
            throw new BackupException(
                    MessageFormat.format(Messages.getClientString("TaskConfigServlet.noWriteAccess", request), test.toString()));
        }

        return dir;
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // If the Content-Type header cannot be parsed, the request ends with a not-acceptable
        // error before the body is read.
        MediaRange[] contentType = null;
        try {
            contentType = MediaRange.parse(HttpParseUtil.getHeaderValue("Content-Type", request));
        } catch (Exception e) {
            HttpErrorWriter.notAcceptable(request, response, "");   // $NON-NLS-1$
            return;
        }

        /*
         * Check if the request content type is application/json
         */
        MediaRange[] offers = MediaRange.parse("application/json");
        try {
            // Errors from parsing or building the JSON end in the JSONException handler below as a
            // 400 carrying the exception's message.
            if (MediaRange.match(contentType, offers) != null) {
                JSONObject json = new LqeJsonObject(request.getInputStream());
                handlePostRequest(request, response, json);
            } else {
                /*
                 * This "else" is the work around to support application/x-www-form-urlencoded.
                 * Values that parse as ints are stored as ints, all others are kept as strings.
                 */

                // Check if request content type is application/x-www-form-urlencoded
                offers = MediaRange.parse("application/x-www-form-urlencoded");
                if (MediaRange.match(contentType, offers) != null) {
                    // Each form field keeps a single value; a value that parses as an int becomes
                    // a JSON number and anything else stays a string, so hour=5 becomes 5 while
                    // compress=true stays the string "true".
                    Map<String, String> params = HttpRequestUtil.getSingleValueQueryParams(request.getInputStream());
                    JSONObject json = new JSONObject();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        try {
                            int numericVal = Integer.parseInt(entry.getValue());
                            json.put(entry.getKey(), numericVal);
                        } catch (NumberFormatException e) {
                            json.put(entry.getKey(), entry.getValue());
                        }
                    }
                    handlePostRequest(request, response, json);
                    // Returning here keeps the invalid content type 400 below from also being
                    // written.
                    return;
                }
                // The request is not one of the accepted types, so send back a 400
                send400Response("The request uses an invalid content type", response);//$NON-NLS-1$
            }

        } catch (NullPointerException e)  {
            // Any NullPointerException raised while handling the body is answered with a 400
            // carrying the missing backup directory message.
            String msg = Messages.getClientString("TaskConfigServlet.noBackupDir", request);
            send400Response(msg, response);
        } catch (JSONException e) {
            send400Response(e.getMessage(), response);
        }
    }

    /**
     * Dispatches on the "type" query parameter: "now" records an immediate backup request, and
     * anything else, including no parameter, updates the schedule. Expected failures are each
     * mapped to a 400 with a specific message; on success only the 200 status is set and no body
     * is written.
     */
    private void handlePostRequest(HttpServletRequest request, HttpServletResponse response, JSONObject json) throws ServletException,
            IOException {

        ServletContext sc = getServletContext();

        // Retrieve the type of the post
        String type = request.getParameter("type"); //$NON-NLS-1$

        try {
            IKeyValueStore<ConfigStoreId> store = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);

            // Check whether it is a backup now post or a backup reschedule post
            if (type != null && type.equals("now")) { //$NON-NLS-1$
                // Node and directory are validated before the running check, so a bad nodeid or
                // dir is reported first even while a backup is running.
                String nodeId = getNodeId(store, json, request);
                String dir = getBackupLocation(json, request);
                // Make sure there isn't already a backup going on concurrently

                KeyValuePair kvp = null;
                // A missing state key is not an error: kvp stays null, the default state and
                // expected version 0 are used, and setBackupNow then adds the key instead of
                // updating it.
                try{kvp = store.get(BackupState.KEY);}catch(KeyNotFoundException e){}
                long expectedVersion = (kvp == null) ? 0 : kvp.version;
                IBackupState currentBackupState = (kvp == null) ? BackupState.DEFAULT_STATE : new BackupState(kvp.value);
                // Only a NOT_RUNNING activity allows a new request; anything else is rejected with
                // BackupException before anything is written.
                if (currentBackupState.getActivity() != BackupActivity.NOT_RUNNING) {
                    throw new BackupException(Messages.getServerString("BackupServlet.running"));
                }

                // If no backup is running, save the parameters as the backup state
                setBackupNow(store, expectedVersion, currentBackupState.getActivity(), currentBackupState.getLastStartTime(),
                             currentBackupState.getLastLocation(), dir, json.getBoolean("compress"), nodeId);
            } else {
                KeyValuePair kvp = null;
                // Same read pattern as for the state: an absent config falls back to
                // DISABLED_CONFIG with version 0. A config read at version 7 is written back with
                // expectedVersion 7, and if another user saved in between, the store rejects it
                // with VersionMismatchException and the client is told to refresh.
                try{kvp = store.get(BackupConfig.KEY);}catch(KeyNotFoundException e){}
                long expectedVersion = (kvp == null) ? 0 : kvp.version;
                IBackupConfig currentBackupConfig = (kvp == null) ? BackupConfig.DISABLED_CONFIG : new BackupConfig(kvp.value);
                
                
                Boolean enabled = json.getBoolean("enabled");
                if (enabled == null) {
                    throw new IllegalArgumentException();
                }

                // If we're disabling the backup job, then keep the nodeid, location, etc. but set enabled to false
                if (!enabled) {
                    // Disabling copies every stored field, so hour, days, node, directory and
                    // compression survive for a later re-enable, and the body needs no nodeid or
                    // dir.
                    setBackupSchedule(store, expectedVersion,  currentBackupConfig.getNodeId(), enabled,
                                      currentBackupConfig.getHour(), currentBackupConfig.getMinute(),
                                      currentBackupConfig.isSunday(), currentBackupConfig.isMonday(), currentBackupConfig.isTuesday(),
                                      currentBackupConfig.isWednesday(), currentBackupConfig.isThursday(), currentBackupConfig.isFriday(),
                                      currentBackupConfig.isSaturday(), currentBackupConfig.getBackupDirectoryPath(),
                                      currentBackupConfig.isCompressed());
                } else {
                    // Enabling requires a valid nodeid and dir, and reads hour, min, the seven day
                    // flags and compress from the body with the throwing getters, so their errors
                    // end as a 400.
                    String nodeId = getNodeId(store, json, request);
                    String dir = getBackupLocation(json, request);

                    // If we're enabling the backup job, save all of the post parameters
                    setBackupSchedule(store, expectedVersion, nodeId, enabled, json.getInt("hour"), json.getInt("min"),
                                      json.getBoolean("sunday"), json.getBoolean("monday"), json.getBoolean("tuesday"),
                                      json.getBoolean("wednesday"), json.getBoolean("thursday"), json.getBoolean("friday"),
                                      json.getBoolean("saturday"), dir, json.getBoolean("compress"));
                }
            }

            // Reached only after the write succeeded; the body stays empty.
            response.setStatus(HttpServletResponse.SC_OK);

        } catch (IOException e)  {
            // IOException, such as from resolving the directory's canonical path, is reported as
            // an invalid backup directory.
            send400Response(Messages.getClientString("TaskConfigServlet.invalidBackupDir", request), response);
        } catch (SecurityException e)  {
            send400Response(Messages.getClientString("TaskConfigServlet.inaccessibleBackupDir", request), response);
        } catch (BackupException e) {
            send400Response(e.getMessage(), response);
        } catch (NumberFormatException e) {
            // NumberFormatException has to be caught before its superclass
            // IllegalArgumentException, so it keeps its own message instead of the generic
            // bad-config text.
            send400Response(e.getLocalizedMessage(), response);
        } catch (IllegalArgumentException e) {
            // This also covers the null-store check in setBackupSchedule and setBackupNow.
            send400Response(Messages.getClientString("TaskConfigServlet.badBackupConfig", request), response);
        } catch (JSONException e) {
            send400Response(e.getMessage(), response);
        } catch (KeyAlreadyExistsException e) {
            // The three store exceptions here come from the versioned write: add when the key was
            // absent at read time, set otherwise.
            send400Response("Another user has setup the backup configuration while you were editing it. Please refresh and try again.",response);
        } catch (KeyNotFoundException e) {
            send400Response("Another user has removed the backup configuration while you were editing it. Please refresh and try again.",response);
        } catch (VersionMismatchException e) {
            send400Response("Another user has changed the backup configuration while you were editing it. Please refresh and try again.",response);
        }
    }


    /**
     * Sends a 400 response to the client, with the given string as the body
     * @param message - the string to return to the client
     * @throws IOException
     */
    private void send400Response(String message, HttpServletResponse response) throws IOException {
        // Status and content type are set before the writer is obtained, so the error object goes
        // out as JSON with code 400.
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.setContentType(ContentType.APPLICATION_JSON.toString());

        // Creating a top level error JSON object with the error message
        JSONObject errObj = new JSONObject();
        try {
            errObj.put("error", message);
            errObj.write(response.getWriter());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        response.flushBuffer();

    }

    @Override
    protected String[] getAllowedMethods() {
        // Only GET and POST are listed for this servlet.
        return new String[] {"GET", "POST"}; //$NON-NLS-1$//$NON-NLS-2$
    }

    /**
     * Builds a fresh BackupConfig from the arguments and stores it under BackupConfig.KEY. An
     * expectedVersion of 0 or below means no config was found when read, so the key is added and
     * fails with KeyAlreadyExistsException if someone created it meanwhile; a positive version is
     * passed to set as the version the stored value must still have.
     */
    private static void setBackupSchedule(IKeyValueStore<ConfigStoreId> store, long expectedVersion, String nodeId, boolean enabled, int hour,
                                          int minute, boolean sunday, boolean monday, boolean tuesday, boolean wednesday,
                                          boolean thursday, boolean friday, boolean saturday, String backupPath, boolean compressBackup)
            throws KeyValueStoreException, KeyAlreadyExistsException, JSONException, KeyNotFoundException, VersionMismatchException {
        if (store == null) {
            throw new IllegalArgumentException("store can not be null");
        }

        BackupConfig config = new BackupConfig(nodeId, enabled, hour, minute, sunday, monday, tuesday, wednesday, thursday, friday, saturday,
                                               backupPath, compressBackup);

        if (expectedVersion <= 0) {
            store.add(BackupConfig.KEY, config.toBytes());
        } else {
            store.set(BackupConfig.KEY, config.toBytes(), expectedVersion);
        }
    }

    /**
     * Stores a new BackupState under BackupState.KEY, carrying over the current activity, last
     * start time and last location while setting the requested directory, compression and node,
     * with the same add-or-set versioning as setBackupSchedule.
     */
    private void setBackupNow(IKeyValueStore<ConfigStoreId> store, long expectedVersion, BackupActivity activity, long startTime,
                                     String location, String dir, boolean compress, String nodeId) throws KeyValueStoreException, KeyAlreadyExistsException, JSONException, KeyNotFoundException, VersionMismatchException {
        if (store == null) {
            throw new IllegalArgumentException("store can not be null");
        }

        BackupState state = new BackupState(activity, startTime, location, dir, compress, nodeId);
        if (expectedVersion <= 0) {
            store.add(BackupState.KEY, state.toBytes());
        } else {
            store.set(BackupState.KEY, state.toBytes(), expectedVersion);
        }
    }

}
