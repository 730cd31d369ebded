/*
 * Serves per-node incremental compaction settings over HTTP. GET returns the JSON that
 * CompactionWebUtil builds from the config and metrics stores. POST reads a JSON body, checks its
 * nodeid against the stored node records through getNodeId, then either records an immediate
 * compaction request in that node's compaction state or saves the node's weekly schedule in its
 * compaction config. Both records live in the config store under keys derived from the node id,
 * and each write passes back the version read, so a concurrent change is refused and reported as a
 * 400 asking the user to refresh.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.backup.IBackupState;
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
import com.ibm.team.jis.lqe.compaction.CompactionConfig;
import com.ibm.team.jis.lqe.compaction.CompactionConfigKey;
import com.ibm.team.jis.lqe.compaction.CompactionException;
import com.ibm.team.jis.lqe.compaction.CompactionState;
import com.ibm.team.jis.lqe.compaction.CompactionStateKey;
import com.ibm.team.jis.lqe.compaction.CompactionWebUtil;
import com.ibm.team.jis.lqe.compaction.ICompactionConfig;
import com.ibm.team.jis.lqe.compaction.ICompactionState;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * {@link CompactionServlet} provides a servlet for managing incremental compaction configuration via the web.
 */
public class CompactionServlet extends AbstractServlet {

    private static final long serialVersionUID = 1L;
    IBackupState state;

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        ServletContext sc = getServletContext();
        JSONObject allStatuses = new JSONObject();
        try {
            IKeyValueStore<ConfigStoreId> store = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
            // Either lookup may yield null; both results are handed as they are to
            // CompactionWebUtil.
            IKeyValueStore<MetricsStoreId> metrics = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);

            allStatuses = CompactionWebUtil.getCompactionJson(store, metrics);

        } catch (JSONException e) {
            // throw io exception to bubble error out
            throw new IOException(e);
        }
        // Send back a 200 response and all compactions for all nodes of JIS deployment
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(ContentType.APPLICATION_JSON.toString());
        response.getWriter().write(allStatuses.toString(false));
        response.flushBuffer();
    }

    /**
     * Same check as the backup servlet uses: nodeid must be present and a node record must exist
     * under its NodeKey; the stored value is not used and the raw id is returned. Both failures
     * raise CompactionException, which doPost reports as a 400 with the localized text.
     */
    private String getNodeId(IKeyValueStore<ConfigStoreId> store, JSONObject json, HttpServletRequest request) throws KeyValueStoreException, CompactionException {
        String id = json.optString("nodeid");

        // Check if the nodeid parameter was missing
        if (id == null || id.isEmpty()) {
            throw new CompactionException(Messages.getClientString("CompactionServlet.noCompactionNodeid", request));
        }

        // Check if the nodeid parameter is valid
        NodeKey key = new NodeKey(id);
        try {
            store.get(key.toString());
            // It is a valid key, so return the original string (leaves open possibility that old format is used)
            return id;
        } catch (KeyNotFoundException e) {
            // Else the nodeid parameter doesn't match any of the nodes
            throw new CompactionException(Messages.getClientString("CompactionServlet.badCompactionNodeid", request));
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            ServletContext sc = getServletContext();
            String type = request.getParameter("type");
            IKeyValueStore<ConfigStoreId> store = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);

	    // The body is parsed and nodeid validated before branching, so both immediate and schedule
	    // requests need a known nodeid.
	    JSONObject json = new LqeJsonObject(request.getInputStream());
	    String nodeId = getNodeId(store, json, request);
            if(type != null && type.equals("now")) { //$NON-NLS-1$
                // immediately compact data
                KeyValuePair kvp = null;
		// State is kept per node; a missing key leaves kvp null, which gives the default state and
		// version 0, so setCompactionNow adds the key.
		try {kvp = store.get(new CompactionStateKey(nodeId).toString());}catch(KeyNotFoundException e){}
                long expectedVersion = (kvp == null) ? 0 : kvp.version;
		ICompactionState currentCompactionState = (kvp == null) ? CompactionState.DEFAULT_STATE : new CompactionState(kvp.value);

		// The running and preparing flags and last start time are copied from the current state;
		// only the node id and the progress text "progress" come from this request.
		setCompactionNow(store, expectedVersion, currentCompactionState.isRunning(), currentCompactionState.isPreparing(),
                                currentCompactionState.getLastStartTime(), nodeId, "progress");
                // Immediate requests answer 204 with no body, while schedule updates answer 200.
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            } else {
                // set the compaction schedule for this node
                KeyValuePair kvp = null;
                // With no config stored for this node, DISABLED_CONFIG supplies the values and
                // version 0 leads to an add.
                try{kvp = store.get(new CompactionConfigKey(nodeId).toString());}catch(KeyNotFoundException e){}
                long expectedVersion = (kvp == null) ? 0 : kvp.version;
                ICompactionConfig currentCompactionConfig = (kvp == null) ? CompactionConfig.DISABLED_CONFIG : new CompactionConfig(kvp.value);

                // The flag decides whether the schedule fields come from the stored config or from
                // the body.
                Boolean enabled = json.getBoolean("enabled");
                // The key written is built from the request nodeid. When disabling, the stored
                // body also takes its node id from the request nodeid.
                if(!enabled) {
                	// disabled just maintain the existing compaction for this node.
                	setCompactionSchedule(store, expectedVersion, nodeId, enabled, currentCompactionConfig.getHour(), currentCompactionConfig.getMinute(),
                        			currentCompactionConfig.isSunday(), currentCompactionConfig.isMonday(), currentCompactionConfig.isTuesday(), currentCompactionConfig.isWednesday(),
                        			currentCompactionConfig.isThursday(), currentCompactionConfig.isFriday(), currentCompactionConfig.isSaturday());
                } else {
                        // Enabling takes hour, min and the seven day flags from the body; no
                        // directory or compress field is read for compaction.
                        setCompactionSchedule(store, expectedVersion, nodeId, enabled, json.getInt("hour"), json.getInt("min"), json.getBoolean("sunday"),
									json.getBoolean("monday"), json.getBoolean("tuesday"), json.getBoolean("wednesday"),
									json.getBoolean("thursday"), json.getBoolean("friday"), json.getBoolean("saturday"));
                }

                response.setStatus(HttpServletResponse.SC_OK);
            }
        } catch(NullPointerException e) {
            // Any NullPointerException, for example from calling get on a store lookup that
            // returned null, yields a 400 with the missing compaction directory message.
            String msg = Messages.getClientString("TaskConfigServlet.noCompactionDir", request);
            send400Response(msg, response);
        } catch(IOException e)  {
            // IOException, such as a failure reading the request body, is reported with the
            // invalid compaction directory message.
            send400Response(Messages.getClientString("TaskConfigServlet.invalidCompactionDir", request), response);
        } catch(SecurityException e)  {
            send400Response(Messages.getClientString("TaskConfigServlet.inaccessibleCompactionDir", request), response);
        } catch(CompactionException e) {
            send400Response(e.getMessage(), response);
        } catch(NumberFormatException e) {
            // Caught before its superclass IllegalArgumentException so the number error keeps its
            // own message.
            send400Response(e.getLocalizedMessage(), response);
        } catch(IllegalArgumentException e) {
            // This also catches the null-store check in the two write helpers.
            send400Response(Messages.getClientString("TaskConfigServlet.badCompactionConfig", request), response);
        } catch (JSONException e) {
            send400Response(e.getMessage(), response);
        } catch (KeyAlreadyExistsException e) {
            // These three come from the versioned add or set, when another writer created, removed
            // or changed the node's record after it was read.
            send400Response("Another user has setup the compaction configuration while you were editing it. Please refresh and try again.",response);
        } catch (KeyNotFoundException e) {
            send400Response("Another user has removed the compaction configuration while you were editing it. Please refresh and try again.",response);
        } catch (VersionMismatchException e) {
            send400Response("Another user has changed the compaction configuration while you were editing it. Please refresh and try again.",response);
        }
    }

    /**
     * Sends a 400 response to the client, with the given string as the body
     * @param message - the string to return to the client
     * @throws IOException
     */
    private void send400Response(String message, HttpServletResponse response) throws IOException {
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
     * Writes a new CompactionConfig for nodeId under its CompactionConfigKey. An expectedVersion
     * of 0 or below means nothing was read, so the key is added; otherwise set succeeds only while
     * the stored version still equals expectedVersion, for example 3 read and 3 still stored.
     */
    private static void setCompactionSchedule(IKeyValueStore<ConfigStoreId> store, long expectedVersion, String nodeId, boolean enabled, int hour,
                                              int minute, boolean sunday, boolean monday, boolean tuesday, boolean wednesday,
                                              boolean thursday, boolean friday, boolean saturday) throws
            KeyValueStoreException, KeyAlreadyExistsException,
            JSONException, KeyNotFoundException, VersionMismatchException {
        if (store == null) {
            throw new IllegalArgumentException("store can not be null");
        }

        CompactionConfig config = new CompactionConfig(nodeId, enabled, hour, minute, sunday, monday, tuesday, wednesday, thursday, friday, saturday);


        if (expectedVersion <= 0) {
            store.add(new CompactionConfigKey(nodeId).toString(), config.toBytes());
        } else {
            store.set(new CompactionConfigKey(nodeId).toString(), config.toBytes(), expectedVersion);
        }
    }

    /**
     * Writes a new CompactionState for nodeId under its CompactionStateKey with the same
     * add-or-set versioning; doPost fills the waiting argument from the current state's preparing
     * flag.
     */
    private void setCompactionNow(IKeyValueStore<ConfigStoreId> store, long expectedVersion, boolean running,
                                               boolean waiting, long startTime, String nodeId, String progress) throws KeyValueStoreException,
            KeyAlreadyExistsException, JSONException, KeyNotFoundException, VersionMismatchException {
        if (store == null) {
            throw new IllegalArgumentException("store can not be null");
        }
        CompactionState state = new CompactionState(running, waiting, startTime, nodeId, progress);
        if (expectedVersion <= 0) {
            store.add(new CompactionStateKey(nodeId).toString(), state.toBytes());
        } else {
            store.set(new CompactionStateKey(nodeId).toString(), state.toBytes(), expectedVersion);
        }
    }
}
