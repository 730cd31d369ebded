/*
 * Static helpers for the backup web layer. They check whether the stored backup state names a node
 * as running, and turn the backup config and state into JSON for the client. They also format the
 * scheduled backup time with localized patterns and list cluster nodes with their labels and time
 * zone offsets. None of them keeps state besides the logger.
 */
package com.ibm.team.jis.lqe.web;

import com.ibm.team.integration.lqe.lib.backup.IBackupConfig;
import com.ibm.team.integration.lqe.lib.backup.IBackupState;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.jis.lqe.backup.BackupUtils;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.NodeUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class BackupUtil {

    public static final Log logger = LogFactory.getLog(BackupUtil.class);



    /**
     * Check if the backup is running on the specified node
     * 
     * @param lqeConfigStore
     *            the config store holding the backup state
     * @param nodeId
     *            the node id
     * @param includePreparing
     *            also count a backup that is still preparing
     * @return true if a backup is running on the node
     * @throws IOException
     *             if the backup state can not be read
     */
    public static boolean isBackupRunningOnNode(final IKeyValueStore<ConfigStoreId> lqeConfigStore, final String nodeId, final boolean includePreparing) throws IOException {
        // A null store or an empty node id is rejected before the state is read.
        if (lqeConfigStore == null) {
            throw new IllegalArgumentException("store can not be null"); //$NON-NLS-1$
        }
        if (nodeId == null || nodeId.isEmpty()) {
            throw new IllegalArgumentException("nodeId can not be null or empty"); //$NON-NLS-1$
        }

        final IBackupState state = BackupUtils.getState(lqeConfigStore);
        // With includePreparing false, a preparing backup counts as not running. Example: a
        // running, preparing backup on "n1" gives false for ("n1", false) and true for ("n1",
        // true).
        if (includePreparing || !state.isPreparing()) {
            if(state.isRunning() && state.getNodeId().equals(nodeId)) {
                return true;
            }
        }
        return false;
    }

    public static JSONObject getBackupConfig(final IBackupConfig config, final IBackupState state) throws JSONException {
        JSONObject json = new JSONObject();
        // If either input is null the result is an empty object, not an exception.
        if (config == null || state == null) {
            return json;
        }

        json.put("nodeid", config.getNodeId()); //$NON-NLS-1$
        json.put("activity", state.getActivity().name()); //$NON-NLS-1$
        json.put("enabled", config.isEnabled()); //$NON-NLS-1$
        json.put("compress", config.isCompressed()); //$NON-NLS-1$

        String now = state.getBackupNowDirectoryPath();
        // "requested" is true only when a backup-now path is set and non-empty and no backup is
        // running. A set path while a backup runs gives false.
        boolean requested = (now != null && !now.equals("") && !state.isRunning()); //$NON-NLS-1$
        json.put("requested", requested); //$NON-NLS-1$

        // JSON keys are case-sensitive, so "nodeid" (from the config) and "nodeId" (from the
        // state) are separate entries.
        json.put("nodeId", state.getNodeId()); //$NON-NLS-1$

        // The schedule and directory are sent only for an enabled config; a disabled one omits
        // hour, min, the weekday flags and dir.
        if (config.isEnabled()) {
            json.put("hour", config.getHour()); //$NON-NLS-1$
            json.put("min", config.getMinute()); //$NON-NLS-1$
            json.put("sunday", config.isSunday()); //$NON-NLS-1$
            json.put("monday", config.isMonday()); //$NON-NLS-1$
            json.put("tuesday", config.isTuesday()); //$NON-NLS-1$
            json.put("wednesday", config.isWednesday()); //$NON-NLS-1$
            json.put("thursday", config.isThursday()); //$NON-NLS-1$
            json.put("friday", config.isFriday()); //$NON-NLS-1$
            json.put("saturday", config.isSaturday()); //$NON-NLS-1$
            json.put("dir", config.getBackupDirectoryPath()); //$NON-NLS-1$
        }

        return json;
    }

    public static String getBackupTime(final IBackupConfig config, final HttpServletRequest request) {
        if (config.getMinute() < 10) {
            // single digit minutes, print leading zero
            return MessageFormat.format(Messages.getClientString("hours_minutes_lt10", request), config.getHour(), config.getMinute()); //$NON-NLS-1$
        }
        // Minutes of 10 or more use the plain "hours_minutes" pattern. For example, 14 and 30 are
        // passed as hour and minute.
        return MessageFormat.format(Messages.getClientString("hours_minutes", request), config.getHour(), config.getMinute()); //$NON-NLS-1$
    }

    /**
     * Builds one entry per node id holding a label and, when known, a time zone offset, plus a
     * "validValues" array of those ids. On a store or JSON error, it logs and returns whatever was
     * added so far.
     */
    public static JSONObject getNodes(final IKeyValueStore<ConfigStoreId> lqeConfigStore) {
        JSONObject json = new JSONObject();
        try {
            JSONArray vals = new JSONArray();
            Map<String, INode> nodes = NodeUtil.getNodesFromStorage(lqeConfigStore);

            for(Map.Entry<String, INode> node : nodes.entrySet()) {
                // skip pgs nodes
                if (node.getKey().equals("PropertyGraph")) { //$NON-NLS-1$
                    continue;
                }

                logger.trace(new StringBuilder("NodeId:").append(node.getKey()).append(", NodeLabel:").append(node.getValue().getName()).append(", Timezone: ").append(node.getValue().getTimezoneId()).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                vals.add(node.getKey());

                JSONObject nodeData = new JSONObject();
                // Node names are HTML-escaped, since the label goes to the client page.
                nodeData.put("label", StringEscapeUtils.escapeHtml4(node.getValue().getName())); //$NON-NLS-1$

                if (node.getValue().getTimezoneId() != null) {
                    // The offset is in milliseconds at the current moment, so it includes daylight
                    // saving. "Europe/Paris" gives 3600000 in winter, and TimeZone maps an unknown
                    // id to GMT, giving 0.
                    final TimeZone tz = TimeZone.getTimeZone(node.getValue().getTimezoneId());
                    nodeData.put("timezoneOffset", tz.getOffset(System.currentTimeMillis()));  //$NON-NLS-1$
                }

                json.put(node.getKey(), nodeData);
            }
            // Added only after every node is processed, so a failed listing returns no
            // "validValues" key.
            json.put("validValues", vals); //$NON-NLS-1$
            return json;

        } catch (KeyValueStoreException e) {
            NodeUtil.logger.error(Messages.getServerString("Web.metadata"), e); //$NON-NLS-1$
        } catch (JSONException e) {
            NodeUtil.logger.error(Messages.getServerString("Web.metadata"), e); //$NON-NLS-1$
        }
        return json;
    }


}
