/*
 * Tells the backup process what to export: every key of seven key-value stores found through the
 * servlet context, chosen columns of two config tables, and no datasets. Every lookup goes through
 * the ServletContext given to the constructor, which must hold the "lqe.tableNames" attribute
 * before the table methods are called.
 */
package com.ibm.team.jis.lqe.backup;

import com.ibm.team.integration.lqe.lib.backup.IBackupAdvisor;
import com.ibm.team.integration.lqe.lib.backup.impl.BackupException;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.jis.lqe.config.props.TableNames;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

public class ExportAdvisor implements IBackupAdvisor {
	
	private ServletContext sc = null;

	
	public ExportAdvisor(ServletContext sc) {
		if (sc == null) {
			throw new IllegalArgumentException("sc must not be null");
		}
		this.sc = sc;
	}

		
	@Override
	public Map<IKeyValueStore, List<String>> getStoresToBackup() throws BackupException {
		// Keyed by store object; if two lookups returned the same store, the later put would
		// replace the earlier entry.
		Map<IKeyValueStore, List<String>> storeMap = new HashMap<IKeyValueStore, List<String>>();
		// This one list with its single "%" pattern is shared by every map entry, so changing it
		// for one store would change it for all.
		List<String> allPrefixes = new ArrayList<String>(1);
		allPrefixes.add("%");

		// backup lqe config kv store
		IKeyValueStore lqeStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		storeMap.put(lqeStore, allPrefixes);

		// backup lqe user preferences kv store
		IKeyValueStore userStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.UserPrefs);
		storeMap.put(userStore, allPrefixes);

		// backup lqe temp kv store
		IKeyValueStore tempStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Temp);
		storeMap.put(tempStore, allPrefixes);


		IKeyValueStore stateKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.State);
		storeMap.put(stateKVStore, allPrefixes);

		IKeyValueStore stateErrorKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.StateError);
		storeMap.put(stateErrorKVStore, allPrefixes);

		IKeyValueStore metricsKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);
		storeMap.put(metricsKVStore, allPrefixes);

		IKeyValueStore vocabKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Vocab);
		storeMap.put(vocabKVStore, allPrefixes);

		return storeMap;
	}
	
	@Override
	public Collection<IDatasetProvider> getDatasetsToBackup() {
		// No dataset providers are backed up; only stores and tables are.
		return Collections.emptySet();
	}

	@Override
	public Map<String, String[]> getTablesToBackup() {
		// Without the "lqe.tableNames" attribute, tableNames is null and the first put below
		// throws NullPointerException.
		TableNames tableNames = (TableNames)sc.getAttribute( "lqe.tableNames" ); //$NON-NLS-1$
		Map<String,String[]> list = new HashMap<String, String[]>( 2 );

		// JIS config tables
		list.put( tableNames.getConfigSelectionsTable(), new String[]{ "SELECTIONS_HASH", "SELECTIONS", "ETAG", "TRS_HASH" } ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		list.put( tableNames.getConfigSelectsTable(),    new String[]{ "SELECTIONS_HASH", "SELECTS_HASH", "SELECTS" } );         //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		return list;
	}

	@Override
	public DataSource getDataSource() {
		return null;
	}

	@Override
	public Map<String, String[]> getTablePrimaryKeys() {
		TableNames tableNames = (TableNames)sc.getAttribute( "lqe.tableNames" ); //$NON-NLS-1$
		Map<String,String[]> list = new HashMap<String, String[]>( 2 );

		list.put( tableNames.getConfigSelectionsTable(), new String[]{ "SELECTIONS_HASH"                  } ); //$NON-NLS-1$
		list.put( tableNames.getConfigSelectsTable(),    new String[]{ "SELECTIONS_HASH", "SELECTS_HASH"  } ); //$NON-NLS-1$ //$NON-NLS-2$

		return list;
	}

}
