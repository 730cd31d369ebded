package com.ibm.team.jis.lqe.pgs;

import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsConfig;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.jis.lqe.config.pojo.PgsConfig;
import com.ibm.team.jis.lqe.util.NodeUtil;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

/**
 * Initialize and activate LQE for PGS as a data store.
 */
public class PgsSetup {
	private static final Log logger =
			LogFactory.getLog(PgsSetup.class.getName());

	/**
	 * The presence of this key marks activation; its stored value is not inspected.
	 */
	private static final String ACTIVATION_KEY =
			StorageKeyFactory.createStorageKey("pgsActivationComplete", null); //$NON-NLS-1$

	/**
	 * Is activation complete?
	 *
	 * @return <code>true</code> if activation is complete.
	 */
	public static boolean isActivated(ServletContext sc) {
		// The servlet attribute caches the result. Once set, it is returned without consulting the
		// store.
		Boolean activated = (Boolean) sc.getAttribute("lqe.pgs.activation"); //$NON-NLS-1$

		if (activated != null) {
			return activated.booleanValue();
		}

		try {
			IKeyValueStore<ConfigStoreId> lqeConfigStore =
						SCUtil.lookupStoreByName(
								sc,
								StoreIdFactory.Config);

			if (lqeConfigStore == null) {
				return false;
			}

			try {
				// Any stored value counts as activated.
				return lqeConfigStore.get(ACTIVATION_KEY) != null;
			} catch (KeyNotFoundException e) {
				// A missing key means activation has not completed.
				return false;
			}
		} catch (Exception e) {
			PgsSetup.logger.error("", e); //$NON-NLS-1$
			// Any lookup failure is treated as not activated.
			return false;
		}
	}

	/**
	 * Initialize the activation value.
	 */
	public static void initialize(ServletContext sc) {
		// The attribute is always set, to FALSE on any failure. After that, isActivated no longer
		// reads the store until activate sets TRUE.
		Boolean activated = Boolean.FALSE;

		try {
			IKeyValueStore<ConfigStoreId> lqeConfigStore =
						SCUtil.lookupStoreByName(
								sc,
								StoreIdFactory.Config);

			// A null store makes this call throw, and the outer catch leaves activated as FALSE.
			try {
				if (lqeConfigStore.get(ACTIVATION_KEY) != null) {
					activated = Boolean.TRUE;
				}
			} catch (KeyNotFoundException e) {
				// A missing key means activation has not completed.
			}
		} catch (Exception e) {
			PgsSetup.logger.error("", e); //$NON-NLS-1$
		}

		sc.setAttribute("lqe.pgs.activation", activated); //$NON-NLS-1$
	}

	/**
	 * Activate LQE for PGS and record the activation in the KeyValueStore.
	 *
	 * @throws KeyValueStoreException
	 * @throws JSONException
	 * @throws InterruptedException
	 */
	public static void activate(ServletContext sc) throws KeyValueStoreException, JSONException, InterruptedException {
		IKeyValueStore<ConfigStoreId> lqeConfigStore =
					SCUtil.lookupStoreByName(
							sc,
							StoreIdFactory.Config);

		IKVStoreReader<ConfigStoreId> lqeConfigReader =
					SCUtil.lookupReaderByName(
							sc,
							StoreIdFactory.Config);

		// Enable PGS as a graph store on all source nodes
		NodeUtil.setNodeIndexing(lqeConfigStore, "PropertyGraph", true); //$NON-NLS-1$

		// Enable PGS indexing on every LQE node
		Map<String, INode> lqeNodes =
				NodeUtil.getLqeNodes(lqeConfigReader);

		for (String nodeId : lqeNodes.keySet()) {
			// PGS indexing is switched on for every LQE node found in the config reader.
			NodeUtil.setNodePgsIndexing(lqeConfigStore, nodeId, true);
		}

		// Enable PGS in the stored PGS configuration; failures are logged
		// and activation continues.
		try {
			PgsConfig config = ConfigUtil.getPgsConfig(lqeConfigStore);
			config.set(IPgsConfig.PGS_ENABLED, true);

			lqeConfigStore.forceSet(PgsConfig.KEY, config.toStorageBytes());
		} catch (Exception e) {
			PgsSetup.logger.error("", e); //$NON-NLS-1$
		}

		// Wait two seconds before recording the activation.
		Thread.sleep(2000);

		// The activation key is written only after the node settings and the config step. An
		// exception from earlier steps, other than the config step, or an interrupted sleep,
		// leaves activation unrecorded. The attribute is set only after this write succeeds.
		lqeConfigStore.forceSet(ACTIVATION_KEY, Boolean.TRUE.toString().getBytes());

		sc.setAttribute("lqe.pgs.activation", Boolean.TRUE); //$NON-NLS-1$
	}
}
