/*
 * Records indexing requests for one TRS by changing its stored TrsConfig in the configuration
 * key-value store. A POST names the TRS and an action, and may add a node id and a schedule. The
 * handler loads the config and its store version, sets either a cluster-wide requested operation
 * or per-node operations, and writes it back guarded by the version it read. A missing TRS config
 * or an unknown action gives 400, a bad schedule gives 500 with a JSON error, and a concurrent
 * change gives 409.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.indexer.NodeOperation;
import com.ibm.team.integration.lqe.lib.indexer.Operation;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.trsparser.INodeOperation;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.NodeUtil;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Servlet which is responsible for managing indexing operations.
 */
public class IndexManagerServlet extends AbstractServlet{
	/**
	 * ACTION, TRS, NODEID and SCHEDULE are request parameter names; every other string constant
	 * here is an accepted value of the action parameter.
	 */
	private static final String ACTION = "action";
	private static final String PAUSE = "pause";
	private static final String REINDEX = "reindex";
	private static final String RESUME = "resume";
	private static final String UPDATE = "update";
	private static final String TRS = "trs";
	private static final String NODEID = "nodeId";
	private static final String SCHEDULE = "schedule";
	private static final String IGNORE_WARNINGS = "ignore-warnings";
	private static final String CLEAR_WARNINGS = "clear-warnings";
	private static final String CLEAR_PATCHES = "clear-patches";
	private static final String RETRY_SKIPPED = "retry-skipped";
	private static final String CLEANUP = "cleanup";
	private static final String VALIDATION = "validation";

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String action = req.getParameter(ACTION);
		String trsUri = req.getParameter(TRS);
		String actionNodeId = req.getParameter(NODEID);
		String schedule = req.getParameter(SCHEDULE);
		// Both trs and action are required; without either the reply is a bare 400 and nothing is
		// read or written.
		if (trsUri == null || action == null) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		} else {
			Date scheduleDate = null;
			if (schedule != null) {
				try {
					// The schedule is epoch milliseconds. For example, "5000" gives Date(5000),
					// "-1" or any negative value leaves scheduleDate null, and "abc" gives a 500
					// JSON error.
					long time = Long.parseLong(schedule);
					if (time > -1) {
						scheduleDate = new Date(time);
					}
				} catch (NumberFormatException e) {
					String clientString = Messages.getClientString(
							"IndexManagerServlet.scheduleError", req);
					send500Response(clientString, resp);
					return;
				}
			}
			TrsConfig trsDescription = null;
			ServletContext sc = this.getServletContext();
			// The store is used to read and write the TRS entry; the reader serves only to list
			// the known nodes through NodeUtil.getNodes.
			IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
			IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc,StoreIdFactory.Config);
			KeyValuePair trsDescKvp;
			try {
				// The returned pair keeps the store version that every later set call passes back.
				// An unknown TRS gives 400, and unparsable stored JSON is rethrown as IOException.
				trsDescKvp = lqeConfigStore.get(new TrsConfigKey(trsUri).toString());
				trsDescription = new TrsConfig(trsDescKvp.value);
			} catch (KeyNotFoundException e) {
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			} catch (JSONException e) {
				throw new IOException(e);
			}
			try {
				// Pause and resume apply to every known node and ignore both the nodeId and
				// schedule parameters.
				if (action.equals(PAUSE)) {
					for(String nodeId : NodeUtil.getNodes(lqeConfigReader).keySet()) {
						trsDescription.setRequestedNodeOperation(nodeId, new NodeOperation(INodeOperation.NodeOpType.PAUSE_INDEXING));
					}
					// The set succeeds only if the entry still has the version read above. If
					// another request wrote it in between, VersionMismatchException gives 409 and
					// this change is dropped.
					lqeConfigStore.set(new TrsConfigKey(trsUri).toString(),trsDescription.toBytes(), trsDescKvp.version);
					resp.setStatus(HttpServletResponse.SC_OK);
					return;
				} else if (action.equals(RESUME)) {
					for(String nodeId : NodeUtil.getNodes(lqeConfigReader).keySet()) {
						trsDescription.setRequestedNodeOperation(nodeId, new NodeOperation(INodeOperation.NodeOpType.RESUME_INDEXING));
					}
					lqeConfigStore.set(new TrsConfigKey(trsUri).toString(),trsDescription.toBytes(), trsDescKvp.version);
					resp.setStatus(HttpServletResponse.SC_OK);
					return;
				} else if (action.equals(REINDEX)) {
					// Bumps the TrsConfig's own version, which is separate from the store version;
					// for example, 3 becomes 4. The schedule applies only to the cluster-wide
					// request. A per-node reindex instead clears any cluster-wide requested
					// operation.
					trsDescription.setVersion(trsDescription.getVersion() + 1);
					// if no nodeId parameter is specified
					if (actionNodeId == null) {
						trsDescription.setRequestedOperation(new Operation(IOperation.OpType.REINDEX,scheduleDate == null ? null : scheduleDate.getTime()));
					} else {
						trsDescription.setRequestedNodeOperation(actionNodeId,new NodeOperation(INodeOperation.NodeOpType.REINDEX));
						trsDescription.setRequestedOperation(null);
					}
					lqeConfigStore.set(new TrsConfigKey(trsUri).toString(),trsDescription.toBytes(), trsDescKvp.version);
					resp.setStatus(HttpServletResponse.SC_OK);
				} else if (action.equals(VALIDATION)) {
					// Same pattern as reindex: the version is bumped, and either a scheduled
					// cluster-wide validation or one node's validation is set, clearing the
					// cluster-wide request.
					trsDescription.setVersion(trsDescription.getVersion() + 1);
					// if no nodeId parameter is specified
					if (actionNodeId == null) {
						trsDescription.setRequestedOperation(new Operation(IOperation.OpType.VALIDATION,scheduleDate == null ? null : scheduleDate.getTime()));
					} else {
						trsDescription.setRequestedNodeOperation(actionNodeId,new NodeOperation(INodeOperation.NodeOpType.VALIDATION));
						trsDescription.setRequestedOperation(null);
					}
					lqeConfigStore.set(new TrsConfigKey(trsUri).toString(),trsDescription.toBytes(), trsDescKvp.version);
					resp.setStatus(HttpServletResponse.SC_OK);
				} else if (action.equals(CLEANUP)) {
					// Unlike reindex and validation, cleanup neither bumps the version nor clears
					// the cluster-wide request when a single node is targeted.
					if (actionNodeId == null) {
						trsDescription.setRequestedOperation(new Operation(IOperation.OpType.CLEANUP,scheduleDate == null ? null : scheduleDate.getTime()));
					} else {
						trsDescription.setRequestedNodeOperation(actionNodeId,new NodeOperation(INodeOperation.NodeOpType.CLEANUP));
					}
					lqeConfigStore.set(new TrsConfigKey(trsUri).toString(),trsDescription.toBytes(), trsDescKvp.version);
					resp.setStatus(HttpServletResponse.SC_OK);
				}  else if (action.equals(IGNORE_WARNINGS)) {
					// This action and the three that follow target the node serving this request,
					// read from the "lqe.node.id" context attribute, and ignore the nodeId
					// parameter. The mapping is: ignore-warnings to CONTINUE_CHANGELOG,
					// clear-warnings to CLEAR_SKIPPED, clear-patches to CLEAR_INVALID and
					// retry-skipped to RETRY_SKIPPED.
					String nodeId = (String) sc.getAttribute("lqe.node.id");
					trsDescription.setRequestedNodeOperation(nodeId,new NodeOperation(INodeOperation.NodeOpType.CONTINUE_CHANGELOG));
					lqeConfigStore.set(new TrsConfigKey(trsUri).toString(),trsDescription.toBytes(), trsDescKvp.version);
					resp.setStatus(HttpServletResponse.SC_OK);
				} else if (action.equals(CLEAR_WARNINGS)) {
					String nodeId = (String) sc.getAttribute("lqe.node.id");
					trsDescription.setRequestedNodeOperation(nodeId,new NodeOperation(INodeOperation.NodeOpType.CLEAR_SKIPPED));
					lqeConfigStore.set(new TrsConfigKey(trsUri).toString(),trsDescription.toBytes(), trsDescKvp.version);
					resp.setStatus(HttpServletResponse.SC_OK);
				} else if (action.equals(CLEAR_PATCHES)) {
					String nodeId = (String) sc.getAttribute("lqe.node.id");
					trsDescription.setRequestedNodeOperation(nodeId,new NodeOperation(INodeOperation.NodeOpType.CLEAR_INVALID));
					lqeConfigStore.set(new TrsConfigKey(trsUri).toString(),trsDescription.toBytes(), trsDescKvp.version);
					resp.setStatus(HttpServletResponse.SC_OK);
				} else if (action.equals(RETRY_SKIPPED)) {
					String nodeId = (String) sc.getAttribute("lqe.node.id");
					trsDescription.setRequestedNodeOperation(nodeId,new NodeOperation(INodeOperation.NodeOpType.RETRY_SKIPPED));
					lqeConfigStore.set(new TrsConfigKey(trsUri).toString(),trsDescription.toBytes(), trsDescKvp.version);
					resp.setStatus(HttpServletResponse.SC_OK);
				} else if (action.equals(UPDATE)) {
					if (actionNodeId == null) {
						// request a forced update on every node
						for(String nodeId : NodeUtil.getNodes(lqeConfigReader).keySet()) {
							trsDescription.setRequestedNodeOperation(nodeId, new NodeOperation(INodeOperation.NodeOpType.FORCE_UPDATE));
						}
					} else {
						// With a nodeId, only that node is asked to force an update.
						trsDescription.setRequestedNodeOperation(actionNodeId,new NodeOperation(INodeOperation.NodeOpType.FORCE_UPDATE));
					}
					lqeConfigStore.set(new TrsConfigKey(trsUri).toString(),trsDescription.toBytes(), trsDescKvp.version );
					resp.setStatus(HttpServletResponse.SC_OK);
				} else {
					// An unrecognized action is rejected before anything is written back.
					resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} catch (VersionMismatchException | KeyNotFoundException e) {
				resp.setStatus(HttpServletResponse.SC_CONFLICT);
			}
		}
	}

	/**
	 * Writes {"error": message} with status 500; the content type is set before getWriter so that
	 * the writer uses its charset.
	 */
	private void send500Response(String message, HttpServletResponse resp)
			throws IOException {
		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		resp.setContentType(ContentType.APPLICATION_JSON.toString());
		JSONObject errObj = new JSONObject();
		try {
			errObj.put("error", message);
			errObj.write(resp.getWriter());
		} catch (JSONException e) {
			throw new IOException(e);
		}
		resp.flushBuffer();
	}

	@Override
	protected String[] getAllowedMethods() {
		return new String[] { "POST"};
	}
}
