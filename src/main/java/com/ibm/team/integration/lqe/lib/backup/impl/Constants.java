/*
 * Shared names for the backup layout and its restore: the metadata directory and its properties
 * file, the per-dataset JSON manifest with its two keys, the property keys for backup time and
 * node id, and the restore flags in the node's config file. BackupTask and RestoreTask both rely
 * on these matching.
 */
package com.ibm.team.integration.lqe.lib.backup.impl;

/**
 * Backup Constants class.
 */
class Constants {

    static final String META_DIR = "metadata"; //$NON-NLS-1$

    static final String PROP_FILE_NAME = "backup.properties"; //$NON-NLS-1$

    /**
     * The same file name is used for each dataset's manifest and for the advisor manifest under
     * metadata.
     */
    static final String MANIFEST_FILE_NAME = "config_manifest.json"; //$NON-NLS-1$

    static final String BACKUP_PROP = "backup.time"; //$NON-NLS-1$

    static final String BACKUP_NODE_ID = "backup.nodeid"; //$NON-NLS-1$

    // JSON fields
    static final String INDEX_DIR_NAME = "indexTdb"; //$NON-NLS-1$

    static final String LUCENE_DIR_NAME = "textIndex"; //$NON-NLS-1$

    static final String PERCENT = "%"; //$NON-NLS-1$

    static final String UTF8_ENCODING = "UTF-8"; //$NON-NLS-1$

    static final String METRIC_TYPE_SPARQL_QUERY_LOG = "sparqlquery"; //$NON-NLS-1$

    static final String EMPTY_STRING = ""; //$NON-NLS-1$

    static final String CONFIG_RESTORE = "lqe.restore"; //$NON-NLS-1$

    static final String CONFIG_RESTORE_NODE_ID = "lqe.restore.node"; //$NON-NLS-1$

    static final String LQE_CONFIG_FILENAME = "lqe.properties"; //$NON-NLS-1$

    static final String nodeId = "nodeId"; //$NON-NLS-1$

    static final String nodeid = "nodeid"; //$NON-NLS-1$

}
