/*
 * Builds the upgrade plan for data coming from a given version. Each known release gate is checked
 * in turn, and if `from` is older than the gate, one or more upgrade handlers are filed under that
 * gate's version. The plan lives in a TreeMap ordered by VersionComparator, so iterating it
 * follows version rank rather than the order of the blocks in the source. Within a gate, the
 * handlers sit in an ArrayList in the order they were added. Many steps are StoreTableHandler
 * instances, each built from a table name, a target table, a store, a key pattern and a
 * transformer. The rest are single-purpose handlers constructed with few or no arguments.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade;

import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.notify.INotificationConfig;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.AppConfig;
import com.ibm.team.jis.lqe.config.pojo.DatasetProviderConfig;
import com.ibm.team.jis.lqe.config.pojo.InboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.IndexerConfig;
import com.ibm.team.jis.lqe.config.pojo.QueryConfig;
import com.ibm.team.jis.lqe.config.pojo.Version;
import com.ibm.team.jis.lqe.config.props.ConfigPropertyFactory;
import com.ibm.team.jis.lqe.config.props.TableNames;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.AddSelectionsModelsToTdb;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.AuthConfig2001Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.BackupConfig20S9Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.BackupNodeId20S10Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.BackupNow20Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.BatchSize60M9Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.ClockMetricUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.CombinedMinorShapeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.CustomerKeysHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.DataSourceRename70Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.DropLegacyTablesHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.EncryptionHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.HistoryMetricUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.KVStoreJsonValueHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Lucene7ReindexHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.LuceneReindexHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.MergeQueryStringIntoQueryMetricHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.MetricsAddPartitionHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.MetricsStoreMoveHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.MetricsStoreNodeIdHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.RemoveMetricsPrefixHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.RemoveProxy60M10Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.RenameAppConfigKeysHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.RenameTrsDescriptionKeyHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.SelectionsRdbMoveHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.SetupHistoricalMetricHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.ShapeSupportHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.SkippedResourceKeyHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.StateErrorStoreMoveHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.StateStoreMoveHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.StateStoreNodeIdHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.StoreRefactorHandler20S10;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.StoreTableHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.TrsOperationHandler20S10;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.VersionPartitionHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.VersionedResourceShapeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab20Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab601IFix3Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab601M2Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab601M3Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab601M5Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab601RC1Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab602M1Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab602M2Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab602M3Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab603M4Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab604RC1Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab605RC1Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab6061RC3Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab6061RC4Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab606M5Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab60M11Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab60M8Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab70M2Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab70M5Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab70M6Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab70M7Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab70RC1Handler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.VocabDbHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.AccessTokenTransformer;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.AppConfigTransformer;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.BackupConfigTransformer;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.BackupStateTransformer;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.DatasetProviderConfigTransformer;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.InboundAuthConfigTransformer;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.IndexerConfigTransformer;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.NotificationConfigTransformer;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.QueryConfigTransformer;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.ResourceErrorTransformer;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.StringTransformer;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.TrsDescriptionTransformer;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.TrsStateTransformer;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.UserPreferencesTransformer;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.VersionTransformer;
import com.ibm.team.jis.lqe.maintenance.upgrade.transformer.VocabTransformer;
import com.ibm.team.jis.lqe.nls.Messages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds only a static factory method. Each call builds a new map and new handler objects, so two
 * callers never receive the same handler instances.
 */
public class UpgradeHandlerFactory {

	/**
	 * Returns the handlers needed to carry data from `from` through every later gate. Each gate is
	 * tested independently with a strict less-than against `from`, so a `from` equal to a gate
	 * gives compare 0 and skips that gate. For example, with `from` equal to V60M9, the V60M9
	 * block is skipped, and V60M10 and V60M11 are included only if the comparator ranks them above
	 * V60M9.
	 */
	public static final Map<IVersion, List<IUpgradeHandler>> createHandlers(
			IVersion from) {
		// Keys are ordered by VersionComparator, so run order comes from each key's rank, not from
		// where its block appears below. For example, V103S05 is put after V103S11 but iterates
		// first if the comparator ranks it lower. Keys the comparator treats as equal share one
		// entry, and a later put on such a key replaces the earlier list.
		Map<IVersion, List<IUpgradeHandler>> handlers = new TreeMap<IVersion, List<IUpgradeHandler>>(
				new VersionComparator());
		// Checked before any gate is evaluated, because every comparison below passes `from` as
		// the comparator's first argument. A null `from` therefore fails here with a plain message
		// rather than deep inside a compare call.
		if (from == null) {
			throw new IllegalArgumentException(
					"from version can not be null"); //$NON-NLS-1$
		}
		// Every gate that passes rebinds this variable to its own new list before adding anything.
		List<IUpgradeHandler> upgradeHandlers = new ArrayList<IUpgradeHandler>();
		// Supplies the target table names handed to the StoreTableHandler steps. This one instance
		// serves both getMetricsTable and getConfigTable below.
		TableNames tableNames = new TableNames("lqe",  true); //$NON-NLS-1$

		// This gate compares against V103S11 but files its list under Version.V10. The reindex
		// step therefore takes V10's position in the sorted map while being included under the
		// same condition as the next block.
		if (new VersionComparator().compare(from, Version.V103S11) < 0) {
			// A fresh list per gate matters because the map keeps a reference to the list it was
			// given. Adding to a list that was already put would also change an earlier version's
			// steps.
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			upgradeHandlers.add(new LuceneReindexHandler());
			handlers.put(Version.V10, upgradeHandlers);
		}

		// Same condition as the block above, but filed under V103S11 itself. A `from` older than
		// V103S11 therefore gets both the reindex step and the auth config step under two separate
		// keys.
		if (new VersionComparator().compare(from, Version.V103S11) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			upgradeHandlers.add(new AuthConfig2001Handler());
			handlers.put(Version.V103S11, upgradeHandlers);
		}

		// This gate has its own threshold, V103S05. A `from` that sits between V103S05 and V103S11
		// skips the vocabulary step yet still gets the two steps above.
		if (new VersionComparator().compare(from, Version.V103S05) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			upgradeHandlers.add(new Vocab20Handler());
			handlers.put(Version.V103S05, upgradeHandlers);
		}

		// 10.0.4
		if (new VersionComparator().compare(from, Version.V104S6) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();

			// The six StoreTableHandler arguments, by position, are: a table name literal, a table
			// name from tableNames, a store name, a store id, a key pattern and a transformer.
			// This call is the only one using the "LQE_STRING_CONFIG" literal and the Metrics
			// store id. Later calls use "LQE_BLOB_CONFIG" with the UserPrefs or Config store.
			upgradeHandlers.add(new StoreTableHandler(
					"LQE_STRING_CONFIG", tableNames.getMetricsTable(), StoreIdFactory.Metrics.getName(), StoreIdFactory.Metrics,
					"metric%", new StringTransformer())); //$NON-NLS-1$
			handlers.put(Version.V104S6, upgradeHandlers);
		}
		if (new VersionComparator().compare(from, Version.V104S7) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();

			// Two handlers over the same table literal and the UserPrefs store, differing only in
			// key pattern and transformer. The ArrayList keeps them in the order added.
			upgradeHandlers.add(new StoreTableHandler(
					"LQE_BLOB_CONFIG", tableNames.getConfigTable(), StoreIdFactory.UserPrefs.getName(), StoreIdFactory.UserPrefs,
					"accesstoken%", new AccessTokenTransformer())); //$NON-NLS-1$
			upgradeHandlers
					.add(new StoreTableHandler("LQE_BLOB_CONFIG", tableNames.getConfigTable(), StoreIdFactory.UserPrefs.getName(), StoreIdFactory.UserPrefs,
							"userpreferences%", new UserPreferencesTransformer())); //$NON-NLS-1$
			handlers.put(Version.V104S7, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V104S7_20131120) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Unlike its neighbours, this call passes the literal store name
			// "lqe.oauth.accessTokens" instead of the store id's own getName(). It pairs that with
			// the broadest pattern "%" and a plain StringTransformer.
			upgradeHandlers.add(new StoreTableHandler(
					"LQE_BLOB_CONFIG", tableNames.getConfigTable(),
					"lqe.oauth.accessTokens", StoreIdFactory.UserPrefs, "%",
					new StringTransformer()));
			handlers.put(Version.V104S7_20131120, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V104S7_20131203) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();

			// Both handlers target the Config store. The backupstate handler is added before the
			// backupconfig handler.
			upgradeHandlers.add(new StoreTableHandler(
					"LQE_BLOB_CONFIG", tableNames.getConfigTable(), StoreIdFactory.Config.getName(), StoreIdFactory.Config,
					"backupstate%", new BackupStateTransformer())); //$NON-NLS-1$
			upgradeHandlers.add(new StoreTableHandler(
					"LQE_BLOB_CONFIG", tableNames.getConfigTable(), StoreIdFactory.Config.getName(), StoreIdFactory.Config,
					"backupconfig%", new BackupConfigTransformer())); //$NON-NLS-1$
			handlers.put(Version.V104S7_20131203, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V104S8) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();

			// Six handlers under one gate: the first uses "notificationconfig%", and the other
			// five all use "appconfig%". Those five differ only in transformer, so the same key
			// pattern is handed to five separate steps, one per configuration type, in the order
			// added.
			upgradeHandlers.add(new StoreTableHandler(
					"LQE_BLOB_CONFIG", tableNames.getConfigTable(), StoreIdFactory.Config.getName(), StoreIdFactory.Config,
					"notificationconfig%", new NotificationConfigTransformer())); //$NON-NLS-1$
			upgradeHandlers.add(new StoreTableHandler(
					"LQE_BLOB_CONFIG", tableNames.getConfigTable(), StoreIdFactory.Config.getName(), StoreIdFactory.Config,
					"appconfig%", new AppConfigTransformer())); //$NON-NLS-1$
			upgradeHandlers.add(new StoreTableHandler(
					"LQE_BLOB_CONFIG", tableNames.getConfigTable(), StoreIdFactory.Config.getName(), StoreIdFactory.Config,
					"appconfig%", new InboundAuthConfigTransformer())); //$NON-NLS-1$
			upgradeHandlers.add(new StoreTableHandler(
					"LQE_BLOB_CONFIG", tableNames.getConfigTable(), StoreIdFactory.Config.getName(), StoreIdFactory.Config,
					"appconfig%", new IndexerConfigTransformer())); //$NON-NLS-1$
			upgradeHandlers.add(new StoreTableHandler(
					"LQE_BLOB_CONFIG", tableNames.getConfigTable(), StoreIdFactory.Config.getName(), StoreIdFactory.Config,
					"appconfig%", new DatasetProviderConfigTransformer())); //$NON-NLS-1$
			upgradeHandlers.add(new StoreTableHandler(
					"LQE_BLOB_CONFIG", tableNames.getConfigTable(), StoreIdFactory.Config.getName(), StoreIdFactory.Config,
					"appconfig%", new QueryConfigTransformer())); //$NON-NLS-1$
			handlers.put(Version.V104S8, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V104S9) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();

			// The only step under V104S9, pairing the "namespacemanifest%" pattern with
			// VocabTransformer against the Config store.
			upgradeHandlers.add(new StoreTableHandler(
					"LQE_BLOB_CONFIG", tableNames.getConfigTable(), StoreIdFactory.Config.getName(), StoreIdFactory.Config,
					"namespacemanifest%", new VocabTransformer())); //$NON-NLS-1$
			handlers.put(Version.V104S9, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V104S9_20140115) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();

			// Two steps over the Config store with distinct patterns, "resourceerror%" then
			// "releaseversion%", each with its own transformer.
			upgradeHandlers.add(new StoreTableHandler(
					"LQE_BLOB_CONFIG", tableNames.getConfigTable(), StoreIdFactory.Config.getName(), StoreIdFactory.Config,
					"resourceerror%", new ResourceErrorTransformer())); //$NON-NLS-1$
			upgradeHandlers.add(new StoreTableHandler(
					"LQE_BLOB_CONFIG", tableNames.getConfigTable(), StoreIdFactory.Config.getName(), StoreIdFactory.Config,
					"releaseversion%", new VersionTransformer())); //$NON-NLS-1$
			handlers.put(Version.V104S9_20140115, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V20S9) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();

			// Every RenameAppConfigKeysHandler call in this method passes null as the second
			// argument. The first argument is a config section's KEY constant, and the third is
			// the matching key-change table taken from a static field of the handler class.
			upgradeHandlers.add(new RenameAppConfigKeysHandler(
					InboundAuthConfig.KEY, null,
					RenameAppConfigKeysHandler.s9InboundAuthConfigKeyChange));
			upgradeHandlers.add(new RenameAppConfigKeysHandler(
					QueryConfig.KEY, null,
					RenameAppConfigKeysHandler.s9QueryConfigKeyChange));
			handlers.put(Version.V20S9, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V20S9_20140121) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Sole step under V20S9_20140121, constructed with no arguments.
			upgradeHandlers.add(new BackupNow20Handler());
			handlers.put(Version.V20S9_20140121, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V20S9_20140124) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Same handler type as the V20S9 gate, here applied to AppConfig.KEY with the
			// s9AppConfigKeyChange table.
			upgradeHandlers.add(new RenameAppConfigKeysHandler(AppConfig.KEY,
					null, RenameAppConfigKeysHandler.s9AppConfigKeyChange));
			handlers.put(Version.V20S9_20140124, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V20S9_20140128) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Mixes a dedicated handler with a StoreTableHandler in one gate, with
			// BackupConfig20S9Handler first in the list.
			upgradeHandlers.add(new BackupConfig20S9Handler());
			upgradeHandlers.add(new StoreTableHandler(
					"LQE_BLOB_CONFIG", tableNames.getConfigTable(), StoreIdFactory.Config.getName(), StoreIdFactory.Config,
					"trsdescription%", new TrsDescriptionTransformer())); //$NON-NLS-1$

			handlers.put(Version.V20S9_20140128, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V20S10) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();

			// "LQE_TRS_STATE"
			upgradeHandlers.add(new StoreTableHandler(
					"LQE_BLOB_CONFIG", tableNames.getConfigTable(), StoreIdFactory.Config.getName(), StoreIdFactory.Config,
					"trsstate%", new TrsStateTransformer())); //$NON-NLS-1$

			// Added to the list after the trsstate StoreTableHandler, so it comes second in this
			// gate's list.
			upgradeHandlers.add(new DropLegacyTablesHandler()); 

			handlers.put(Version.V20S10, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V20S10_20140204) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();

			// if we find a metric.* item, remove the prefix
			upgradeHandlers.add(new RemoveMetricsPrefixHandler());

			// fix up the stored auth type value "JSA"
			upgradeHandlers.add(new KVStoreJsonValueHandler(StoreIdFactory.Config, InboundAuthConfig.KEY, ConfigPropertyFactory.FACTORY.getProperty(IInboundAuthConfig.LQE_AUTH_TYPE.toString()).getStorageKey(), "JSA", IInboundAuthConfig.AuthType.JSA.toString()));  //$NON-NLS-1$
			
			handlers.put(Version.V20S10_20140204, upgradeHandlers);
		}
		
		if (new VersionComparator().compare(from, Version.V20S10_20140205) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();

			// move the internal state and metrics into dedicated stores
			upgradeHandlers.add(new StateStoreMoveHandler());
			// Added right after StateStoreMoveHandler, so the state move comes before the metrics
			// move in this gate's list. The two key renames that follow come after both moves.
			upgradeHandlers.add(new MetricsStoreMoveHandler());

			// rename overhauled keys
			upgradeHandlers.add(new RenameAppConfigKeysHandler(DatasetProviderConfig.KEY, null, RenameAppConfigKeysHandler.s10DatasetProviderConfigKeyChange)); 
			// Same shape as the dataset provider rename above, with IndexerConfig.KEY and its own
			// s10 key-change table.
			upgradeHandlers.add(new RenameAppConfigKeysHandler(IndexerConfig.KEY, null, RenameAppConfigKeysHandler.s10IndexerConfigKeyChange)); 

			handlers.put(Version.V20S10_20140205, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V20S10_20140207) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();

			// merge the QUERY_STRING column into the query metric
			upgradeHandlers.add(new MergeQueryStringIntoQueryMetricHandler());

			// Placed after the query metric merge in the same gate, with the notification config
			// key-change table.
			upgradeHandlers.add(new RenameAppConfigKeysHandler(INotificationConfig.KEY, null, RenameAppConfigKeysHandler.s10NotificationConfigKeyChange)); 
			
			handlers.put(Version.V20S10_20140207, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V20S10_20140212) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();

			// Three steps under V20S10_20140212, kept in the order added: state store, then
			// metrics store, then TrsOperationHandler20S10.
			upgradeHandlers.add(new StateStoreNodeIdHandler());
			upgradeHandlers.add(new MetricsStoreNodeIdHandler());
			upgradeHandlers.add(new TrsOperationHandler20S10());

			handlers.put(Version.V20S10_20140212, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V20S10_20140213) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();

			// Sole step under V20S10_20140213, constructed with no arguments.
			upgradeHandlers.add(new BackupNodeId20S10Handler());

			handlers.put(Version.V20S10_20140213, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V20S10_20140214) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			upgradeHandlers.add(new RenameTrsDescriptionKeyHandler());
			handlers.put(Version.V20S10_20140214, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V20S10_20140214) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			upgradeHandlers.add(new RenameTrsDescriptionKeyHandler());
			handlers.put(Version.V20S10_20140214, upgradeHandlers);
		}

		// make sure to put this at the end as things change the vocab
		if (new VersionComparator().compare(from, Version.V20S10_20140219) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// As with every gate, where this list runs relative to the others follows from
			// V20S10_20140219's rank under VersionComparator.
			upgradeHandlers.add(new VocabDbHandler());
			handlers.put(Version.V20S10_20140219, upgradeHandlers);
		}

		// consolidate the two KVStores into a single one
		if (new VersionComparator().compare(from, Version.V20S10_20140221) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Sole step under V20S10_20140221, a no-argument StoreRefactorHandler20S10.
			upgradeHandlers.add(new StoreRefactorHandler20S10());
			handlers.put(Version.V20S10_20140221, upgradeHandlers);
		}
		
		// rebuild all Lucene indices
		if (new VersionComparator().compare(from, Version.V201S2_20140605) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Same handler class as the V10 entry, filed again under a later key. Any `from` older
			// than both gates receives two LuceneReindexHandler instances, one under each key.
			upgradeHandlers.add(new LuceneReindexHandler());
			handlers.put(Version.V201S2_20140605, upgradeHandlers);
		}

		// BEGIN -- 6.0.x versions start at 60MXX
		
		if (new VersionComparator().compare(from, Version.V60M8) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// First of the 6.0.x gates. Each of the four blocks down to V60M11 adds a single
			// no-argument handler.
			upgradeHandlers.add(new Vocab60M8Handler());
			handlers.put(Version.V60M8, upgradeHandlers);
		}
		
		if (new VersionComparator().compare(from, Version.V60M9) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Sole step under V60M9, a no-argument BatchSize60M9Handler.
			upgradeHandlers.add(new BatchSize60M9Handler());
			handlers.put(Version.V60M9, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V60M10) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Remove proxy_configuration_property table
			upgradeHandlers.add(new RemoveProxy60M10Handler());
			handlers.put(Version.V60M10, upgradeHandlers);
		}
		
		if (new VersionComparator().compare(from, Version.V60M11) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Sole step under V60M11, closing the 6.0.x group.
			upgradeHandlers.add(new Vocab60M11Handler());
			handlers.put(Version.V60M11, upgradeHandlers);
		}

		// END of 6.0.x fixes
		
		if (new VersionComparator().compare(from, Version.V601M2) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// From here the gates continue with V601 constants, each tested independently against
			// `from`.
			upgradeHandlers.add(new Vocab601M2Handler());
			handlers.put(Version.V601M2, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V601M3) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			upgradeHandlers.add(new Vocab601M3Handler());
			handlers.put(Version.V601M3, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V601M5) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Three steps in this gate, in the order added: StateErrorStoreMoveHandler,
			// ShapeSupportHandler, then Vocab601M5Handler.
			upgradeHandlers.add(new StateErrorStoreMoveHandler());
			upgradeHandlers.add(new ShapeSupportHandler());
			upgradeHandlers.add(new Vocab601M5Handler());
			handlers.put(Version.V601M5, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V601RC1) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			upgradeHandlers.add(new Vocab601RC1Handler());
			// Added after the vocabulary step for V601RC1, so it comes second in this gate's list.
			upgradeHandlers.add(new SelectionsRdbMoveHandler());
			handlers.put(Version.V601RC1, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V601IFix3) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Sole step under V601IFix3, a no-argument Vocab601IFix3Handler.
			upgradeHandlers.add(new Vocab601IFix3Handler());
			handlers.put(Version.V601IFix3, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V602M1) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// The three V602 milestone gates each file a single vocabulary handler under their own
			// key.
			upgradeHandlers.add(new Vocab602M1Handler());
			handlers.put(Version.V602M1, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V602M2) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			upgradeHandlers.add(new Vocab602M2Handler());
			handlers.put(Version.V602M2, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V602M3) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			upgradeHandlers.add(new Vocab602M3Handler());
			handlers.put(Version.V602M3, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V602RC1) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Sole step under V602RC1, a no-argument EncryptionHandler.
			upgradeHandlers.add(new EncryptionHandler());
			handlers.put(Version.V602RC1, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V603M4) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// CustomerKeysHandler is added before Vocab603M4Handler in this gate's list.
			upgradeHandlers.add(new CustomerKeysHandler());
			upgradeHandlers.add(new Vocab603M4Handler());
			handlers.put(Version.V603M4, upgradeHandlers);
		}
		if (new VersionComparator().compare(from, Version.V603M6) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Collects four job id strings. As a HashSet, it drops duplicates, and its iteration
			// order does not follow the order of the add calls.
			Set<String> jobIds = new HashSet<String>();
			jobIds.add("TestCaseResultIterationTotals");  //$NON-NLS-1$
			jobIds.add("RequirementTotals");  //$NON-NLS-1$
			jobIds.add("RequirementTotalsWithTestPlan");  //$NON-NLS-1$
			jobIds.add("RequirementWithCollectionTotals");  //$NON-NLS-1$
			// The step's title is read from the server message bundle under the key
			// "HistoryMetricUpgradeHandler603M6.title", and the job id set is passed along with
			// it.
			upgradeHandlers.add(new HistoryMetricUpgradeHandler(Messages.getServerString("HistoryMetricUpgradeHandler603M6.title"), jobIds));
			// Passed true here. The V605M3 gate passes false to the same handler type, and each of
			// the two gates pairs it with a HistoryMetricUpgradeHandler added just before it.
			upgradeHandlers.add(new SetupHistoricalMetricHandler(true));
			handlers.put(Version.V603M6, upgradeHandlers);
		}
		if (new VersionComparator().compare(from, Version.V604RC1) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Sole step under V604RC1, a no-argument Vocab604RC1Handler.
			upgradeHandlers.add(new Vocab604RC1Handler());
			handlers.put(Version.V604RC1, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V605M3) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Same pattern as the V603M6 gate, but with a single job id and its own message key
			// for the title.
			Set<String> jobIds = new HashSet<String>();
			jobIds.add("ExtraResourceShapeEnumDetails");  //$NON-NLS-1$
			upgradeHandlers.add(new HistoryMetricUpgradeHandler(Messages.getServerString("HistoryMetricUpgradeHandler605M3.title"), jobIds));
			upgradeHandlers.add(new SetupHistoricalMetricHandler(false));
			handlers.put(Version.V605M3, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V605M5) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Sole step under V605M5, a no-argument ClockMetricUpgradeHandler.
			upgradeHandlers.add(new ClockMetricUpgradeHandler());
			handlers.put(Version.V605M5, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V605RC1) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Sole step under V605RC1, a no-argument Vocab605RC1Handler.
			upgradeHandlers.add(new Vocab605RC1Handler());
			handlers.put(Version.V605RC1, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V606M5) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Sole step under V606M5, a no-argument Vocab606M5Handler.
			upgradeHandlers.add(new Vocab606M5Handler());
			handlers.put(Version.V606M5, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V606iFix003) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Sole step under V606iFix003, a no-argument VersionPartitionHandler.
			upgradeHandlers.add(new VersionPartitionHandler());
			handlers.put(Version.V606iFix003, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V6061M1) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// Sole step under V6061M1, a no-argument MetricsAddPartitionHandler.
			upgradeHandlers.add(new MetricsAddPartitionHandler());
			handlers.put(Version.V6061M1, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V6061RC2) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// A different handler class from the LuceneReindexHandler used at the V10 and
			// V201S2_20140605 gates.
			upgradeHandlers.add(new Lucene7ReindexHandler());
			handlers.put(Version.V6061RC2, upgradeHandlers);
		}

		if (new VersionComparator().compare(from, Version.V6061RC3) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// The V6061RC3 and V6061RC4 gates below each add one vocabulary handler under their
			// own key.
			upgradeHandlers.add(new Vocab6061RC3Handler());
			handlers.put(Version.V6061RC3, upgradeHandlers);
		}
		
		if (new VersionComparator().compare(from, Version.V6061RC4) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			upgradeHandlers.add(new Vocab6061RC4Handler());
			handlers.put(Version.V6061RC4, upgradeHandlers);
		}
		
		if (new VersionComparator().compare(from, Version.V70M1) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			
			// The nested gate picks exactly one of two handlers for V70M1. For example, a `from`
			// below V6061RC2_INTERIM gets CombinedMinorShapeHandler. A `from` at or above
			// V6061RC2_INTERIM but below V70M1 gets VersionedResourceShapeHandler. A `from` at or
			// above V70M1 skips the block entirely.
			if (new VersionComparator().compare(from, Version.V6061RC2_INTERIM) < 0) {
				// add all shapes
				upgradeHandlers.add(new CombinedMinorShapeHandler());
			} else {
				// update existing shapes; add source shapes
				upgradeHandlers.add(new VersionedResourceShapeHandler());
			}
			handlers.put(Version.V70M1, upgradeHandlers);
		}
		
		if (new VersionComparator().compare(from, Version.V70M2) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			// The V70M2, V70M5 and V70M6 gates each add one vocabulary handler, following the same
			// pattern as the 6.0.x milestones.
			upgradeHandlers.add(new Vocab70M2Handler());
			handlers.put(Version.V70M2, upgradeHandlers);
		}
		
		if (new VersionComparator().compare(from, Version.V70M5) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			upgradeHandlers.add(new Vocab70M5Handler());
			handlers.put(Version.V70M5, upgradeHandlers);
		}
		
		if (new VersionComparator().compare(from, Version.V70M6) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			upgradeHandlers.add(new Vocab70M6Handler());
			handlers.put(Version.V70M6, upgradeHandlers);
		}
		
		if (new VersionComparator().compare(from, Version.V70M7) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			upgradeHandlers.add(new Vocab70M7Handler());
			// Three steps under V70M7, kept in the order added: the vocabulary handler,
			// DataSourceRename70Handler, then AddSelectionsModelsToTdb.
			upgradeHandlers.add(new DataSourceRename70Handler());
			upgradeHandlers.add(new AddSelectionsModelsToTdb());
			handlers.put(Version.V70M7, upgradeHandlers);
		}
		
		if (new VersionComparator().compare(from, Version.V70RC1) < 0) {
			upgradeHandlers = new ArrayList<IUpgradeHandler>();
			upgradeHandlers.add(new Vocab70RC1Handler());
			// Last gate in this method. SkippedResourceKeyHandler is added after
			// Vocab70RC1Handler.
			upgradeHandlers.add(new SkippedResourceKeyHandler());
			handlers.put(Version.V70RC1, upgradeHandlers);
		}
		
		// The map is empty when `from` is not older than any gate tested above. Otherwise callers
		// iterate it in VersionComparator order, with each value list in the order its handlers
		// were added.
		return handlers;
	}

}
