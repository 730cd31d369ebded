/*
 * Serves HTTP GET and POST for tracked resource set (TRS) configuration on an indexing node. GET
 * either reports the latest operation of one TRS, read from the state store by node id and URL, or
 * lists discovered providers that are not yet stored, together with the labels of the stored ones.
 * POST reads an action parameter and an optional schedule from the JSON body. It then rewrites
 * each TRS config found in the config store with a requested operation, or with a per-node
 * operation for each known node, or it hands registration to DataSourceSetupUtil. Errors come back
 * as JSON objects with one "error" field.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.core.common.http.HttpConstants;
import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus;
import com.ibm.team.integration.lqe.lib.indexer.NodeOperation;
import com.ibm.team.integration.lqe.lib.indexer.Operation;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateErrorStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.trsparser.INodeOperation;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCore;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCoreKey;
import com.ibm.team.jis.lqe.discovery.IDiscoveryHelper;
import com.ibm.team.jis.lqe.discovery.TRSProvider;
import com.ibm.team.jis.lqe.indexer.DataSources;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.NodeUtil;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class TrsConfigServlet extends AbstractServlet {

    /**
     * Shared logger, used only by doPost to record store and JSON failures before it returns a
     * 500.
     */
    private final static Log logger = LogFactory.getLog(TrsConfigServlet.class.getName());
    private static final long serialVersionUID = 1L;

    /**
     * Name of the request parameter that selects the POST action. The values below are matched
     * against it with case-sensitive equals, so "Reindex" matches nothing.
     */
    private static final String ACTION = "action";
    private static final String PAUSE = "pause";
    private static final String REINDEX = "reindex";
    private static final String RESUME = "resume";
    private static final String REMOVE = "remove";
    private static final String REGISTER = "register";
    private static final String REGISTER_MISSING = "registerMissing";
    /**
     * Key read from the POST JSON body, not from the query string; its value is a string holding
     * epoch milliseconds.
     */
    private static final String SCHEDULE = "schedule";
    private static final String CLEANUP = "cleanup";
    private static final String VALIDATION = "validation";

    public TrsConfigServlet() {
        super();
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletContext sc = getServletContext();
        // The node id falls back to the servlet context attribute when the parameter is absent or
        // empty, so both the state key and the DataSources lookup default to this node.
        String nodeId = request.getParameter("nodeId");
        if (nodeId == null || nodeId.isEmpty()) {
            nodeId = (String) sc.getAttribute("lqe.node.id");
        }

        // The config and state readers and the state-error store feed DataSources in the listing
        // branch, while the state store is read directly for the single-TRS status.
        IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
        IKeyValueStore<StateStoreId> lqeStateStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.State);
        IKVStoreReader<StateStoreId> lqeStateReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.State);
        IKeyValueStore<StateErrorStoreId> lqeStateErrorStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.StateError);

        String trsUrl = request.getParameter("url");

        String datasources = request.getParameter("datasources");
        // The url parameter takes priority: when both url and datasources are given, only the
        // status branch runs.
        if (trsUrl != null && !trsUrl.isEmpty()) {
            // get status for one trs, 404 if doesn't exist or get json
            try {
                // The key combines node id and TRS URL, so each node can hold its own state for
                // the same TRS. A missing key throws KeyNotFoundException and ends in a 404 with
                // no body.
                KeyValuePair trsStateCoreKvp = lqeStateStore.get(new TrsStateCoreKey(nodeId, trsUrl).toString());
                TrsStateCore trsState = new TrsStateCore(trsStateCoreKvp.value);
                JSONObject json = new JSONObject();

                // With no latest operation the response is still 200, with the empty object "{}".
                IOperationStatus curOp = trsState.getLatestOperation();
                if (curOp != null) {
                    JSONObject curOpJson = new JSONObject();
                    curOpJson.put("name", curOp.getType().name());
                    curOpJson.put("status", curOp.getStatus().name());
                    curOpJson.put("taskInProgress", curOp.getTaskInProgress().name());
                    json.put("operation", curOpJson);
                }
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType(ContentType.APPLICATION_JSON.toString());
                // toString(false) writes compact JSON with no indentation.
                response.getWriter().write(json.toString(false));
                response.flushBuffer();
            } catch (KeyNotFoundException e) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // no trs url given: list the discovered data sources that are not registered yet
        } else if (datasources != null && Boolean.parseBoolean(datasources)) {
            // "preferred" chooses between the preferred provider set and the full set; a missing
            // parameter parses as false and selects the full set.
            boolean preferred = Boolean.parseBoolean(request.getParameter("preferred"));
            JSONObject json = new JSONObject();
            // The discovery helper is optional in the context; when it is absent the reply is only
            // {"discoveryAvailable": false}.
            IDiscoveryHelper dh = (IDiscoveryHelper) sc.getAttribute("lqe.discoveryHelper");
            try {
                // build final json object
                if (dh != null) {
                    try {
                        // Set to true first and overwritten with false if discovery throws
                        // IOException. Both lists are put only after all building succeeds, so a
                        // failed discovery never returns partial lists.
                        json.put("discoveryAvailable", true);

                        // build discovered list
                        Map<String, TRSProvider> discoveredProviderMap = new HashMap<String, TRSProvider>(preferred ? dh.getPreferredTrackedResourceSetProviders()
                                : dh.getTrackedResourceSetProviders());

                        // build existing list
                        List<String> existingLabels = new ArrayList<String>();
                        // Removal works on the HashMap copy made above, so the helper's map is not
                        // changed. Each stored TRS drops the discovered entry keyed by its URL and
                        // adds its label once; stored TRSs labelled B, A, B yield existinglabels
                        // [A, B] after the sort.
                        for (ITrsDescription trs : new DataSources(nodeId, lqeConfigReader, lqeStateReader, lqeStateErrorStore).getTrsDescriptionsFromStorage().values()) {
                            // drop providers that are already stored
                            discoveredProviderMap.remove(trs.getUrl());
                            if (!existingLabels.contains(trs.getLabel()))
                                existingLabels.add(trs.getLabel());
                        }

                        Collections.sort(existingLabels);
                        JSONArray existingLabelsArray = new JSONArray(existingLabels.size());
                        existingLabelsArray.addAll(existingLabels);

                        // create JSONArray from discovered list
                        JSONArray discoveredProviders = new JSONArray(discoveredProviderMap.size());
                        // Keys are sorted so discovered providers come out in a stable key order
                        // rather than in HashMap order.
                        List<String> discoveredProviderKeys = new ArrayList<String>(discoveredProviderMap.keySet());
                        Collections.sort(discoveredProviderKeys);
                        for (String curTrs : discoveredProviderKeys) {
                            TRSProvider provider = discoveredProviderMap.get(curTrs);
                            JSONObject providerJSON = new JSONObject();
                            providerJSON.put("trsUrl", provider.getTrsUrl());
                            // Optional provider fields are written only when non-null, so clients
                            // must read a missing key as unset; publicAccess is always written.
                            if (provider.getAclUrl() != null)
                                providerJSON.put("aclUrl", provider.getAclUrl());
                            if (provider.getDiagnosticUrl() != null)
                                providerJSON.put("diagnosticUrl", provider.getDiagnosticUrl());
                            if (provider.getDescription() != null)
                                providerJSON.put("description", provider.getDescription());
                            if (provider.getPublisher() != null)
                                providerJSON.put("publisher", provider.getPublisher());
                            if (provider.getTitle() != null)
                                providerJSON.put("title", provider.getTitle());

                            providerJSON.put("publicAccess", provider.isPublicAccess());

                            discoveredProviders.add(providerJSON);
                        }
                        // include the discovered providers and the known labels in the returned json object
                        json.put("discoveredProviders", discoveredProviders);
                        json.put("existinglabels", existingLabelsArray);
                    } catch (IOException e) {
                        json.put("discoveryAvailable", false);
                    }
                } else {
                    json.put("discoveryAvailable", false);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }

            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType(ContentType.APPLICATION_JSON.toString());
            response.getWriter().write(json.toString(false));
            response.flushBuffer();
        } else {
            // A request with neither url nor datasources=true gets a 400 with a localized
            // missing-URL message.
            send400Response(Messages.getClientString("TrsConfigServlet.missingTrsUrl", request), response);
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String action = request.getParameter(ACTION);
        // A missing or empty action gets a 400 with an empty error message before the body is
        // read.
        if (action == null || action.isEmpty()) {
            send400Response("", response);
            return;
        }

        Date scheduleDate = null;

        try {
            // The body is parsed for every action, but the schedule only reaches the four global
            // operations; pause, resume and the two register actions ignore it.
            LqeJsonObject json = new LqeJsonObject(request.getInputStream());
            String schedule = json.optString(SCHEDULE, null);
            if (schedule != null) {
                try {
                    // Values below zero mean unscheduled. "-1" leaves scheduleDate null, "0"
                    // schedules at the epoch, and a non-numeric value such as "soon" returns a 500
                    // and runs no action.
                    long parseLong = Long.parseLong(schedule);
                    if (parseLong > -1)
                        scheduleDate = new Date(parseLong);
                } catch (NumberFormatException ioe) {
                    String clientString = Messages.getClientString("IndexManagerServlet.scheduleError", request);
                    send500Response(clientString, response);
                    return;
                }
            }
        } catch (JSONException e) {
            // a missing or unreadable schedule body is ignored; the action runs without a schedule
        }

        // Actions are compared in order. A value that matches none of them does nothing and writes
        // no body, which leaves the container's default status.
        try {
            if (action.equals(REINDEX)) {
                setGlobalOperationAll(IOperation.OpType.REINDEX, scheduleDate);
            } else if (action.equals(VALIDATION)) {
                setGlobalOperationAll(IOperation.OpType.VALIDATION, scheduleDate);
            } else if (action.equals(REMOVE)) {
                setGlobalOperationAll(IOperation.OpType.REMOVE, scheduleDate);
            } else if (action.equals(CLEANUP)) {
                setGlobalOperationAll(IOperation.OpType.CLEANUP, scheduleDate);
            } else if (action.equals(PAUSE)) {
                setGlobalNodeOperationAll(INodeOperation.NodeOpType.PAUSE_INDEXING);
            } else if (action.equals(RESUME)) {
                setGlobalNodeOperationAll(INodeOperation.NodeOpType.RESUME_INDEXING);
            } else if (action.equals(REGISTER)) {
                DataSourceSetupUtil.registerPreferredDataSources(getServletContext(), SCUtil.lookupStoreByName(getServletContext(), StoreIdFactory.Config), false);
            } else if (action.equals(REGISTER_MISSING)) {
                // For a link index provider, registerMissing is refused with a 400; otherwise only
                // the missing preferred data sources are registered.
                if (ConfigUtil.isLinkIndexProvider(getServletContext()))
                    send400Response("", response);
                else
                    DataSourceSetupUtil.registerMissingPreferredDataSources(getServletContext(), SCUtil.lookupStoreByName(getServletContext(), StoreIdFactory.Config));
            }
        } catch (JSONException e) {
            // Store and JSON failures are logged with their stack trace and reported as a 500
            // carrying the exception message. A failure partway through a loop leaves the configs
            // written before it already changed.
            logger.error("", e);
            send500Response(e.getMessage(), response);
        } catch (KeyValueStoreException e) {
            logger.error("", e);
            send500Response(e.getMessage(), response);
        }
    }

    /**
     * Stamps one requested operation on each config returned by the find over the "%" key and
     * writes each one back with forceSet. The schedule becomes epoch milliseconds, or null when
     * none was given. REINDEX and VALIDATION also raise the config version by one, so version 3 is
     * stored as 4; REMOVE and CLEANUP keep the version.
     */
    private void setGlobalOperationAll(IOperation.OpType opType, Date scheduleDate) throws JSONException, KeyValueStoreException {
        ServletContext sc = getServletContext();
        IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
        for (KeyValuePair kvp : lqeConfigStore.find(new TrsConfigKey("%").toString(), null, null)) {
            TrsConfig trs = new TrsConfig(kvp.value);
            trs.setRequestedOperation(new Operation(opType, (scheduleDate == null ? null : scheduleDate.getTime())));
            if (opType == IOperation.OpType.REINDEX || opType == IOperation.OpType.VALIDATION) {
                trs.setVersion(trs.getVersion() + 1);
            }
            // Writes the serialized config under the key rebuilt from its own URL.
            lqeConfigStore.forceSet(new TrsConfigKey(trs.getUrl()).toString(), trs.toStorageBytes());
        }
    }

    /**
     * Requests the same node operation for every node id found in the config store, on every TRS
     * config, and writes each config back. With no nodes stored, the configs are rewritten
     * unchanged. The version rises by one only when the operation is a node REINDEX or VALIDATION
     * and at least one node exists.
     */
    private void setGlobalNodeOperationAll(INodeOperation.NodeOpType nodeOp) throws KeyValueStoreException, JSONException {
        ServletContext sc = getServletContext();
        IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);

        // also remember to update the version if this is a reindex update
        Set<String> nodes = NodeUtil.getNodesFromStorage(lqeConfigStore).keySet();

        for (KeyValuePair kvp : lqeConfigStore.find(new TrsConfigKey("%").toString(), null, null)) {
            TrsConfig trs = new TrsConfig(kvp.value);
            boolean bump = false;
            for (String nodeId : nodes) {
                trs.setRequestedNodeOperation(nodeId, new NodeOperation(nodeOp));
                if (nodeOp == INodeOperation.NodeOpType.REINDEX || nodeOp == INodeOperation.NodeOpType.VALIDATION)
                    bump = true;
            }
            if (bump) {
                trs.setVersion(trs.getVersion() + 1);
            }
            lqeConfigStore.forceSet(new TrsConfigKey(trs.getUrl()).toString(), trs.toStorageBytes());
        }
    }

    /**
     * Writes {"error": message} as JSON with status 400; a JSON failure is rethrown as
     * IOException.
     */
    private void send400Response(String message, HttpServletResponse response) throws IOException {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.setContentType(ContentType.APPLICATION_JSON.toString());
        JSONObject errObj = new JSONObject();
        try {
            errObj.put("error", message);
            errObj.write(response.getWriter());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        response.flushBuffer();
    }

    /**
     * Same body as send400Response, but with status 500.
     */
    private void send500Response(String message, HttpServletResponse response) throws IOException {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setContentType(ContentType.APPLICATION_JSON.toString());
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
        // Declares GET and POST as the allowed methods, the two handlers this servlet overrides.
        return new String[] { HttpConstants.HttpMethod.GET.name(), HttpConstants.HttpMethod.POST.name() };
    }
}
