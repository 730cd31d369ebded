/*
 * Keeps one or two heartbeat senders and the node status checker in step with the application
 * configuration entry in the key-value store. Changes to any other key are ignored. An added or
 * updated entry is parsed; its heartbeat interval goes to both heartbeats, and its interval and
 * limit go to the status provider. Removing the entry sets the heartbeats back to the interval of
 * a default AppConfig.
 */
package com.ibm.team.jis.lqe.heartbeat;

import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.integration.lqe.lib.nodeutils.heartbeat.Heartbeat;
import com.ibm.team.integration.lqe.lib.nodeutils.heartbeat.NodeStatusProvider;
import com.ibm.team.jis.lqe.config.pojo.AppConfig;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.nls.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class HeartbeatConfigListener implements IKVStoreChangeListener {

    private final static Log logger = LogFactory.getLog(HeartbeatConfigListener.class);

    /**
     * heartbeat2 is optional and may be null, since the constructor checks only heartbeat and
     * nodeStatusProvider; every use of it is guarded.
     */
    private final Heartbeat heartbeat, heartbeat2;
    private final NodeStatusProvider nodeStatusProvider;

    public HeartbeatConfigListener(Heartbeat heartbeat, Heartbeat heartbeat2, NodeStatusProvider nodeStatusProvider) {

        if (heartbeat == null) {
            throw new IllegalArgumentException("heartbeat can not be null");
        }
        if (nodeStatusProvider == null) {
            throw new IllegalArgumentException("nodeStatusProvider can not be null");
        }
        this.heartbeat = heartbeat;
        this.heartbeat2 = heartbeat2;
        this.nodeStatusProvider = nodeStatusProvider;

    }

    @Override
    public void added(KeyValuePair added) {
        // A first-time add is handled exactly like an update, so the initial configuration takes
        // effect through the same path.
        updated(added);
    }

    @Override
    public void updated(KeyValuePair updated) {
        // Only the application config entry matters here; updated.key must be non-null because
        // equals is called on it.
        if (!updated.key.equals(AppConfig.KEY)) {
            return;
        }

        try {
            AppConfig appConfig = new AppConfig(updated.value);

            heartbeat.setHeartbeatInterval(appConfig.get(IAppConfig.LQE_HEARTBEAT_INTERVAL));
            if (heartbeat2 != null) {
                heartbeat2.setHeartbeatInterval(appConfig.get(IAppConfig.LQE_HEARTBEAT_INTERVAL));
            }
            // The status provider receives the interval and the limit narrowed to int with
            // intValue().
            nodeStatusProvider.setMaxTimeNoHeartbeat(appConfig.get(IAppConfig.LQE_HEARTBEAT_INTERVAL).intValue(),
                                                     appConfig.get(IAppConfig.LQE_HEARTBEAT_LIMIT).intValue());

        }
        catch (JSONException e) {
            // A value that fails to parse is only logged, and the previously applied intervals
            // stay in effect.
            logger.error(Messages.getServerString("HeartbeatConfigListener.err"), e); //$NON-NLS-1$
        }
    }

    @Override
    public void removed(String keyRemoved) {
        if (!keyRemoved.equals(AppConfig.KEY)) {
            return;
        }

        // Only the heartbeat intervals revert to the defaults here; the status provider keeps the
        // values it last received.
        heartbeat.setHeartbeatInterval(new AppConfig().get(IAppConfig.LQE_HEARTBEAT_INTERVAL));
        if (heartbeat2 != null) {
            heartbeat2.setHeartbeatInterval(new AppConfig().get(IAppConfig.LQE_HEARTBEAT_INTERVAL));
        }
    }

}
