package com.ibm.team.integration.lqe.lib.nodeutils.heartbeat;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.nodeutils.nls.Messages;
import com.ibm.team.integration.lqe.lib.nodeutils.pojo.HeartbeatKey;
import com.ibm.team.integration.lqe.lib.utils.service.FixedIntervalService;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;

import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONObject;

/**
 * The heartbeat is a service that periodically updates the nodes status keys
 * in a key-value store with an empty JSON value.
 *
 */
 
public class Heartbeat extends FixedIntervalService {


  	private static final Log logger = LogFactory.getLog(Heartbeat.class.getName());   // logger
  	private final String nodeId; // the node to write the heartbeat for
	private final IKeyValueStore<ConfigStoreId> store; // the store to write the heartbeats to
	 // the UTF-8 encoded, empty json
  	private static final byte[] EMPTY_JSON = new JSONObject().toString().getBytes(Charset.forName("UTF-8"));

    /**
     * Construct a new heartbeat for the given nodeId, writing the given kvstore
     * every intervalMs
     *
     * @param nodeId     The nodeId to use for writing the heartbeat
     * @param store      The store to write the heartbeats to
     * @param intervalMs The interval in which the heartbeats are written in milliseconds
     *
     */
    public Heartbeat(String nodeId,
                     IKeyValueStore<ConfigStoreId> store,
                     int intervalMs) {

        /** Heartbeat service currently runs on FixedIntervalService **/
        super(Heartbeat.class.getSimpleName(), intervalMs, TimeUnit.MILLISECONDS);


        // Rejected because nodeId becomes the heartbeat key.
        if((nodeId == null) || nodeId.isEmpty()) {
            throw new IllegalArgumentException("nodeId must not be null or empty");
        }

        if (store == null) {
            throw new IllegalArgumentException("store must not be null");
        }

        this.nodeId = nodeId;
        this.store = store;

        // Called only after nodeId and store are assigned, because the runnable it schedules reads
        // both fields.
        start();
    }

    /**
     * Create a new Runnable
     * @param taskController This is required in order to use Heartbeat as a FixedIntervalService.
     *
     */
    @Override
    @SuppressWarnings("unused")
    protected Runnable createNewRunnable(ITaskController taskController) {
        // Scheduled runs go through Heartbeat.run(), so they share its lock with direct calls.
        return new Writer(this);
    }

    // change the task interval
    public void setHeartbeatInterval(Integer heartbeatInterval) {
        // This only changes how often the heartbeat is written. The liveness limit in
        // NodeStatusProvider is set separately through setMaxTimeNoHeartbeat.
        setInterval(heartbeatInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * A runnable to run the heartbeat.
     */
    private static class Writer implements Runnable {

        private final Heartbeat hb;

        private Writer(Heartbeat hb) {
            this.hb = hb;
        }

        @Override
        public void run() {
            hb.run();
        }


    } // end : Writer

    /**
     * Writes the heartbeat key of this node to the KV store.
     */
    public synchronized void run() {
        HeartbeatKey heartbeatKey = new HeartbeatKey(nodeId);
        try {
            // The value is always the same empty JSON. The store's timestamp on this key is what
            // NodeStatusProvider reads as the node's last heartbeat.
            store.forceSet(heartbeatKey.toString(), EMPTY_JSON);
            logger.trace(MessageFormat.format("Reported heartbeat for node {0}", nodeId));
        } catch (KeyValueStoreException e) {
            // Every exception is caught so run() never throws; a failed write is logged and the
            // next interval still tries again. Store errors log the node and interval, with the
            // stack trace only at debug.
            logger.error(Messages.MsgKey.HEARTBEAT_ERROR.format(nodeId, repeatInterval));
            logger.debug("", e);
        } catch (Exception e) {
            logger.error("", e);
        }
    }


}
