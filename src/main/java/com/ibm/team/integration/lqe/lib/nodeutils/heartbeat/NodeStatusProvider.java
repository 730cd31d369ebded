package com.ibm.team.integration.lqe.lib.nodeutils.heartbeat;

import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.integration.lqe.lib.nodeutils.INodeStatusProvider;
import com.ibm.team.integration.lqe.lib.nodeutils.pojo.HeartbeatKey;
import com.ibm.team.integration.lqe.lib.nodeutils.pojo.Node;
import com.ibm.team.integration.lqe.lib.nodeutils.pojo.NodeKey;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.wink.json4j.JSONException;

/**
 * Provides information about LQE node's status: whether the node is alive,
 * whether it is actively indexing, and whether it controls the Property Graph
 * indexing function. This class does not contain any policy about whether some
 * state a node is interesting or acceptable. Instead making decisions about if
 * the node is sufficiently available is up to the caller.
 *
 */
public class NodeStatusProvider implements INodeStatusProvider {

    private final IKVStoreReader<ConfigStoreId> kvreader;
    private final String localNodeId;
    /**
     * Atomic so setMaxTimeNoHeartbeat can change the limit while isAlive reads it on other
     * threads.
     */
    private final AtomicInteger maxTimeNoHeartbeat;
    private static final String PGS_NODE_ID = "PropertyGraph";

    /**
     * @param localNodeId         the current node Id
     * @param kvreader            config store reader, which contains all nodes' HB keys
     * @param heartbeatInterval   the HB interval
     * @param missedHeartbeatsAllowed the number of allowed missed HB
     */

    public NodeStatusProvider(String localNodeId,
                              IKVStoreReader<ConfigStoreId> kvreader,
                              int heartbeatInterval,
                              int missedHeartbeatsAllowed) {

        // Required because isAlive calls equals on localNodeId.
        if (localNodeId == null) {
            throw new IllegalArgumentException("Argument localNodeId must not be null");
        }
        if (kvreader == null) {
            throw new IllegalArgumentException("Argument kvreader must not be null");
        }

        this.kvreader = kvreader;
        this.localNodeId = localNodeId;
        /** maxTimeNoHeartbeat = (missedHeartbeatsAllowed + 1) * heartbeatInterval **/
        this.maxTimeNoHeartbeat = new AtomicInteger((heartbeatInterval) * (missedHeartbeatsAllowed + 1));
    }


    /**
     * Set maximum allowable time between heartbeats before a node is considered
     * no longer alive.
     *
     * @param heartbeatInterval       interval, in ms, between heartbeats
     * @param missedHeartbeatsAllowed number of heartbeats that can be missed before node is considered not alive
     */
    public void setMaxTimeNoHeartbeat(int heartbeatInterval, int missedHeartbeatsAllowed) {
        // Example: an interval of 5000 ms with 2 missed heartbeats allowed gives 3 * 5000 = 15000
        // ms. The product is computed in int, so it must stay within Integer.MAX_VALUE.
        maxTimeNoHeartbeat.set((heartbeatInterval) * (missedHeartbeatsAllowed + 1));
    }

    @Override
    public boolean isAlive(String nodeId) throws IOException {

        /** short circuit for local checks **/
        if(localNodeId.equals(nodeId)) {
            // The local node is always reported alive without reading its own heartbeat key.
            return true;
        }

        long localTime;

        // The store's latest timestamp is used as "now" when it has one, so the heartbeat age is
        // measured on the store's clock rather than this node's. The local clock is used only when
        // the store returns no timestamp.
        Timestamp latestTime = kvreader.getLatestTimestamp();

        if(latestTime == null) {
            localTime = System.currentTimeMillis();
        } else {
            localTime = latestTime.getTime();
        }

        try {
        	
            KeyValuePair targetNodeKvp = kvreader.getKeyValueStore().get(new HeartbeatKey(nodeId).toString());
            long diff = localTime - targetNodeKvp.timestamp.getTime();

            // The comparison is strict. For example, now = 100000 and heartbeat = 88000 give a
            // diff of 12000 < 15000, so the node is alive, while a diff of exactly 15000 counts as
            // not alive.
            if(diff < maxTimeNoHeartbeat.get()) {
                return true;
            }

            return false;
        }
        /** Key not found: no key, no HB -> not alive **/
        catch (KeyNotFoundException e){
            return false;
        }
    }

    /**
     * Get the latest heartbeat. Will be null if no heartbeat was written for the node.
     *
     * @param nodeId the node to get the heartbeat for
     */
    @Override
    public Timestamp getLastHeartbeat(String nodeId) throws IOException {

        try {
			// Returns the store's timestamp of the last heartbeat write, not a value inside the
			// entry.
			return kvreader.getKeyValueStore().get(new HeartbeatKey(nodeId).toString()).timestamp;
		} catch (KeyNotFoundException e) {
			return null;
		}
    }

    /**
     * @param nodeId - the nodeId of the node to check if it is indexing
     * @return whether the node is indexing
     */
    @Override
    public boolean isIndexing(String nodeId) {

        KeyValuePair kvp = kvreader.get(new NodeKey(nodeId).toString());
        // Here a missing key comes back as null, not as KeyNotFoundException.
        if (kvp == null) {
            // no node status, consider it not indexing
            return false;
        }

        Node node;
        try {
            node = new Node(kvp.value);
        } catch (JSONException e) {
            // bad node info, must not be indexing
            return false;
        }

        return node.isIndexing();
    }

    /**
     * @return whether one of the nodes is indexing Property Graph data
     */
    @Override
    public boolean isPgsAvailable() {

        try {
            for (INode node : getLqeNodes(kvreader).values()) {
                if (node.isPgsIndexing()) {
                    return true;
                }
            }
        } catch (JSONException e) {
            // A single unparsable node entry makes the whole answer false, even if another node is
            // indexing Property Graph data.
            return false;
        }

        return false;
    }

    private static Map<String, INode> getLqeNodes(IKVStoreReader<ConfigStoreId> lqeConfigReader) throws JSONException {
        if (lqeConfigReader == null) {
            throw new IllegalArgumentException("lqeConfigReader can not be null");
        }

        Map<String, INode> nodes = new HashMap<String, INode>(); // nodeId -> node
        // Get all of the node keys from the config store
        List <KeyValuePair> kvps = lqeConfigReader.find("node%");
        for(KeyValuePair kvp : kvps) {
            // extract the node id
            NodeKey nodeKey = NodeKey.fromKey(kvp.key);
            // The PropertyGraph entry also matches "node%" but is not an LQE node, so it is
            // skipped.
            if(nodeKey.getNodeId().equals(PGS_NODE_ID))
                continue;
            // Instantiate a node
            INode node = new Node(kvp.value);
            // If two keys give the same node id, the later one replaces the earlier.
            nodes.put(nodeKey.getNodeId(), node);
        }

        return nodes;
    }
}
