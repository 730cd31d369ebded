/*
 * Brings the stored partition and data source entries in line with shape support, then recovers
 * vocabulary metadata. doUpgrade opens one key-value store over the config table. Unless the node
 * is a link index provider, it loads every partition config into a map by name, rewrites
 * "default", and creates or rewrites "shapes". It then copies the original title and type of each
 * tracked provider onto the matching TRS config entry. Partition failures abort the upgrade with
 * UpgradeException; TRS and vocabulary failures are only logged, and the single work unit is
 * reported at the end.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.VocabStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.config.props.TableNames;
import com.ibm.team.jis.lqe.discovery.IDiscoveryHelper;
import com.ibm.team.jis.lqe.discovery.TRSProvider;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.DataPartitionUtil;
import com.ibm.team.jis.lqe.vocab.VocabularyUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

/**
 * Brings the partition and data source configuration up to date for shape support.
 * <ol>
 * <li>Reset the default partition to the default constructor, without an ask
 * filter, copying the source graph</li>
 * <li>Create the shapes partition, or update an existing one to use the shape
 * ask filter without copying the source graph</li>
 * <li>Update the title/type of any registered TRS config from the "displayed"
 * values to the "original" values</li>
 * <li>Recover vocabulary metadata from cache</li>
 * </ol>
 */
public class ShapeSupportHandler implements IUpgradeHandler {

	/**
	 * Used only for warnings from the TRS and vocabulary steps, whose failures do not stop the
	 * upgrade.
	 */
	private static final Log logger = LogFactory.getLog(ShapeSupportHandler.class.getName());

	public ShapeSupportHandler() {
	}

	/**
	 * One unit, matching the single monitor.worked() call at the very end of doUpgrade.
	 */
	@Override
	public int getTotalWorkUnits() {
		return 1;
	}

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor)
			throws UpgradeException {
		DataSource dataSource = provider.getJDBCDataSource();
		TableNames tableNames = provider.getTableNames();
		// This config-table store is shared by the partition step and the TRS step.
		IKeyValueStore<ConfigStoreId> lqeConfigStore = new KeyValueStore<>(dataSource, tableNames.getConfigTable(),
				StoreIdFactory.Config);

		// Link index providers skip both the partition and TRS updates; for them only vocabulary
		// recovery runs.
		if (!provider.isLinkIndexProvider()) {
		    // Update the partitions
            try {
                monitor.setMessage(Messages.getServerString("ShapeSupportHandler.messageUpdatingPartitions")); //$NON-NLS-1$
                // The key is built with "%" in place of the partition name, so find returns every
                // partition config entry.
                List<KeyValuePair> dataPartitionConfigKvps = lqeConfigStore.find(new DataPartitionConfigKey("%").toString(), null, null); //$NON-NLS-1$

                // Entries are indexed by the name parsed from each stored value, not by their
                // storage key; if two values carry the same name, the later one replaces the
                // earlier one in the map.
                Map<String, DataPartitionConfig> dataPartitionConfigs = new HashMap<String, DataPartitionConfig>();
                for (KeyValuePair kvp : dataPartitionConfigKvps) {
                    DataPartitionConfig dataPartitionConfig = new DataPartitionConfig(kvp.value);
                    dataPartitionConfigs.put(dataPartitionConfig.getName(), dataPartitionConfig);
                }

                // Default partition
                monitor.setMessage(MessageFormat.format(Messages.getServerString("ShapeSupportHandler.messageUpdatingPartitionsProcessed"), 0, 2)); //$NON-NLS-1$
                DataPartitionConfig defaultConfig = dataPartitionConfigs.get("default"); //$NON-NLS-1$
                // A missing default partition is left missing; only an existing one is reset.
                if (defaultConfig != null) {
                    defaultConfig.setAskFilter(null);
                    defaultConfig.setConstructTransformer(DatasetConstants.DEFAULT_PARTITION_CONSTRUCTOR);
                    defaultConfig.setCopySourceGraph(true);

                    try {
                        // Written back under the fixed DEFAULT_KEY, overwriting whatever is stored
                        // there.
                        lqeConfigStore.forceSet(DataPartitionConfigKey.DEFAULT_KEY.toString(), defaultConfig.toBytes());
                    } catch (KeyValueStoreException e) {
                        throw new UpgradeException(Messages.getServerString("ShapeSupportHandler.errorUpdatingDefaultPartition"), e); //$NON-NLS-1$
                    } catch (JSONException e) {
                        throw new UpgradeException(Messages.getServerString("ShapeSupportHandler.errorUpdatingDefaultPartition"), e); //$NON-NLS-1$
                    }
                }

                // Shape partition
                monitor.setMessage(MessageFormat.format(Messages.getServerString("ShapeSupportHandler.messageUpdatingPartitionsProcessed"), 1, 2)); //$NON-NLS-1$
                DataPartitionConfig shapesConfig = dataPartitionConfigs.get("shapes"); //$NON-NLS-1$
                // A missing shapes partition is created through DataPartitionUtil, and an existing
                // one is rewritten in place. Any storage, duplicate-key or JSON failure from
                // either path aborts with its own message.
                if (shapesConfig == null) {
                    try {
                        DataPartitionUtil.createShapePartition(lqeConfigStore);
                    } catch (KeyValueStoreException e) {
                        throw new UpgradeException(Messages.getServerString("ShapeSupportHandler.errorCreatingShapePartition"), e); //$NON-NLS-1$
                    } catch (KeyAlreadyExistsException e) {
                        throw new UpgradeException(Messages.getServerString("ShapeSupportHandler.errorCreatingShapePartition"), e); //$NON-NLS-1$
                    } catch (JSONException e) {
                        throw new UpgradeException(Messages.getServerString("ShapeSupportHandler.errorCreatingShapePartition"), e); //$NON-NLS-1$
                    }
                } else {
                    shapesConfig.setAskFilter(DatasetConstants.SHAPE_PARTITION_ASK);
                    shapesConfig.setConstructTransformer("Shapes partition sparql construct has been deprecated."); //$NON-NLS-1$
                    // Unlike the default partition, the shapes partition selects data with the
                    // shape ask filter and does not copy the source graph.
                    shapesConfig.setCopySourceGraph(false);

                    try {
                        lqeConfigStore.forceSet(DataPartitionConfigKey.SHAPE_KEY.toString(), shapesConfig.toBytes());
                    } catch (KeyValueStoreException e) {
                        throw new UpgradeException(Messages.getServerString("ShapeSupportHandler.errorUpdatingShapePartition"), e); //$NON-NLS-1$
                    } catch (JSONException e) {
                        throw new UpgradeException(Messages.getServerString("ShapeSupportHandler.errorUpdatingShapePartition"), e); //$NON-NLS-1$
                    }
                }
                // The three progress messages read 0/2 before the default partition, 1/2 before
                // shapes, and 2/2 once both are written.
                monitor.setMessage(MessageFormat.format(Messages.getServerString("ShapeSupportHandler.messageUpdatingPartitionsProcessed"), 2, 2)); //$NON-NLS-1$
            } catch (KeyValueStoreException e) {
                throw new UpgradeException(Messages.getServerString("ShapeSupportHandler.errorUpdatingPartitions"), e); //$NON-NLS-1$
            } catch (JSONException e) {
                throw new UpgradeException(Messages.getServerString("ShapeSupportHandler.errorUpdatingPartitions"), e); //$NON-NLS-1$
            }

            // Update the data source (TRS config) metadata
            try {
                monitor.setMessage(Messages.getServerString("ShapeSupportHandler.messageUpdatingTrsMetadata")); //$NON-NLS-1$
                IDiscoveryHelper dh = provider.getDiscoveryHelper();
                // Without a discovery helper the TRS step is skipped with a warning, and the
                // upgrade goes on to the vocabularies.
                if (dh != null) {
                    List<KeyValuePair> kvps = lqeConfigStore.find(new TrsConfigKey("%").toString(), null, null); //$NON-NLS-1$
                    Map<String, TRSProvider> providers = dh.getTrackedResourceSetProviders();
                    int processed = 0;
                    monitor.setMessage(MessageFormat.format(Messages.getServerString("ShapeSupportHandler.messageUpdatingTrsMetadataProcessed"), 0, kvps.size())); //$NON-NLS-1$
                    for (KeyValuePair kvp : kvps) {
                        try {
                            TrsConfig trs = new TrsConfig(kvp.value);
                            // Providers are looked up by the URL stored in the config. A config
                            // whose URL matches no tracked provider is left unchanged.
                            TRSProvider trsProvider = providers.get(trs.getUrl());

                            if (trsProvider != null) {
                                trs.setTitle(trsProvider.getOriginalTitle());
                                trs.setType(trsProvider.getOriginalType());

                                // The entry is rewritten under a key rebuilt from its URL,
                                // replacing the existing value.
                                lqeConfigStore.forceSet(new TrsConfigKey(trs.getUrl()).toString(), trs.toBytes());
                            }
                        } catch (JSONException e) {
                            logger.warn(Messages.getServerString("ShapeSupportHandler.errorUpdatingDataSource"), e); //$NON-NLS-1$
                        } catch (KeyValueStoreException e) {
                            logger.warn(Messages.getServerString("ShapeSupportHandler.errorUpdatingDataSource"), e); //$NON-NLS-1$
                        }
                        // The counter advances for every entry, including unmatched or failed
                        // ones. With 5 entries, the last message therefore always reads 5/5.
                        monitor.setMessage(MessageFormat.format(Messages.getServerString("ShapeSupportHandler.messageUpdatingTrsMetadataProcessed"), ++processed, kvps.size())); //$NON-NLS-1$
                    }
                } else {
                    logger.warn(Messages.getServerString("ShapeSupportHandler.errorMissingDiscoveryHelper")); //$NON-NLS-1$
                }
            } catch (KeyValueStoreException e) {
                logger.warn(Messages.getServerString("ShapeSupportHandler.errorUpdatingTrsMetadata"), e); //$NON-NLS-1$
            } catch (IOException e) {
                logger.warn(Messages.getServerString("ShapeSupportHandler.errorUpdatingTrsMetadata"), e); //$NON-NLS-1$
            }
		}

        // Recover the vocabularies
        try {
            monitor.setMessage(Messages.getServerString("ShapeSupportHandler.messageRecoveringVocabularies")); //$NON-NLS-1$
            // This runs for every kind of node, link index providers included.
            IKVStoreReader<VocabStoreId> lqeVocabReader = provider.findReader(StoreIdFactory.Vocab);
            VocabularyUtil.recoverVocabularies(lqeVocabReader);
        } catch (Exception e) {
            logger.warn(Messages.getServerString("ShapeSupportHandler.errorRecoveringVocabularies"), e); //$NON-NLS-1$
        }

		monitor.worked();
	}

}
