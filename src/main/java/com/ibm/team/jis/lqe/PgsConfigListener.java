/*
 * Keeps live PGS components in step with the PGS config entry of a key-value store. Each added or
 * updated value is parsed and compared with the last config seen; reconfiguration happens only
 * when they differ. If the enabled flag flips, the shared connection either gets a configuration
 * built from the new settings or is closed. In every differing case the query provider and the
 * graph store provider receive the new config. All these objects come from servlet context
 * attributes, and removals of the entry are ignored.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.dataset.IPgsGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsConfig;
import com.ibm.team.integration.lqe.lib.dataset.pgs.PgsConnection;
import com.ibm.team.integration.lqe.lib.dataset.pgs.query.IPgsQueryProvider;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.jis.lqe.config.pojo.PgsConfig;
import com.ibm.team.jis.lqe.nls.Messages;

import javax.servlet.ServletContext;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class PgsConfigListener implements IKVStoreChangeListener {
    private static Log logger = LogFactory.getLog(PgsConfigListener.class);

    /**
     * Baseline for change detection. It starts as the constructor's config and is replaced only
     * after a value is parsed and handled without exception.
     */
    private IPgsConfig previousConfig;
    private ServletContext sc;

    public PgsConfigListener(IPgsConfig initialConfig, ServletContext sc) {
        previousConfig = initialConfig;
        this.sc = sc;
    }

    @Override
    public void added(KeyValuePair added) {
        // The first write of the entry is handled exactly like a later update.
        updated(added);
    }

    @Override
    public void updated(KeyValuePair updated) {
        try {
            PgsConfig updatedConfig = new PgsConfig(updated.value);
            if (!updatedConfig.equals(previousConfig)) {
                boolean prevEnabled = previousConfig.get(IPgsConfig.PGS_ENABLED);
                boolean upEnabled = updatedConfig.get(IPgsConfig.PGS_ENABLED);

                // update the persisted triple store as needed
                if (prevEnabled != upEnabled) {
                    PgsConnection conn = (PgsConnection) sc.getAttribute("lqe.pgs.connection"); //$NON-NLS-1$

                    // Enabling builds the connection configuration from the new PGS config
                    // combined with the file configuration stored in the context.
                    if (upEnabled) {
                        // start processing using the new config
                        ILqeFileConfiguration lqeConfig = (ILqeFileConfiguration) sc.getAttribute("lqe.fileconfig"); //$NON-NLS-1$
                        conn.setConfiguration(PgsConfig.createPgsConfiguration(updatedConfig, lqeConfig));
                    } else {
                        // stop using persisted triple store.
                        conn.close();
                    }
                }

                // update the query providers to use the new config
                IPgsQueryProvider queryProvider = (IPgsQueryProvider) sc.getAttribute("lqe.pgs.query.provider"); //$NON-NLS-1$
                queryProvider.set(updatedConfig);

                // update the other providers
                @SuppressWarnings("rawtypes")
                IPgsGraphStoreProvider provider = (IPgsGraphStoreProvider) sc.getAttribute("lqe.pgs.store.provider"); //$NON-NLS-1$
                provider.setConfig(updatedConfig);
            }
            // When parsing or configuration building fails, this line is skipped, so the next
            // update is compared against the older config. A ConfigurationException thrown at the
            // connection step also leaves both providers unchanged.
            previousConfig = updatedConfig;
        } catch (JSONException e) {
            logger.error(Messages.getServerString("QueryConfigListener.json"), e); //$NON-NLS-1$
        } catch (ConfigurationException e) {
            logger.error("", e);
        }
    }

    @Override
    public void removed(String keyRemoved) {
        // removal of the configuration is ignored
    }
}
