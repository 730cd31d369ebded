/*
 * Package-private string constants for the compaction code: a metadata directory name, backup
 * properties and config manifest file names, backup time and node id keys, TDB and text index
 * directory names, an encoding, a metric type, and restore property keys and file name.
 */
package com.ibm.team.jis.lqe.compaction;

class Constants {

	static final String META_DIR = "metadata";

	static final String PROP_FILE_NAME = "backup.properties";

	static final String MANIFEST_FILE_NAME = "config_manifest.json";

	static final String BACKUP_PROP = "backup.time";

	static final String BACKUP_NODE_ID = "backup.nodeid";
	
	static final String INDEX_DIR_NAME = "indexTdb";

	static final String LUCENE_DIR_NAME = "textIndex";
	
	static final String PERCENT = "%"; //$NON-NLS-1$

	static final String UTF8_ENCODING = "UTF-8"; //$NON-NLS-1$
	
	static final String METRIC_TYPE_SPARQL_QUERY_LOG = "sparqlquery"; //$NON-NLS-1$

	static final String EMPTY_STRING = ""; //$NON-NLS-1$

	static final String CONFIG_RESTORE = "lqe.restore"; //$NON-NLS-1$

	static final String CONFIG_RESTORE_NODE_ID = "lqe.restore.node"; //$NON-NLS-1$

	static final String LQE_CONFIG_FILENAME = "lqe.properties"; //$NON-NLS-1$

	/**
	 * The next two constants differ only in letter case; BackupState reads and writes the
	 * lower-case form as its JSON key.
	 */
	static final String nodeId = "nodeId"; //$NON-NLS-1$

	static final String nodeid = "nodeid"; //$NON-NLS-1$

}
