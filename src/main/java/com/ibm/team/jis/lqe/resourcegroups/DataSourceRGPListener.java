/*
 * Keeps stored permissions in step with registered data sources: when a data source is removed,
 * the permissions stored under its id are deleted through RGPListenerUtil. Add and update events
 * are deliberately no-ops.
 */
package com.ibm.team.jis.lqe.resourcegroups;

import com.ibm.team.integration.lqe.lib.indexer.IDataSourcesListener;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deletes the permissions of a data source's resource group when the data source is removed, so
 * a data source registered again under the same URL starts with the default permissions.
 */
public class DataSourceRGPListener implements IDataSourcesListener {

    private static final Log log = LogFactory.getLog(DataSourceRGPListener.class);

    private final IResourceGroupPermissionsStore rgpStore;

    public DataSourceRGPListener(IResourceGroupPermissionsStore rgpStore) {
        if (rgpStore == null) {
            throw new IllegalArgumentException("rgpStore must not be null"); //$NON-NLS-1$
        }
        this.rgpStore = rgpStore;
    }

    @Override
    public void addedDataSource(ITrsDescription description) {
        // new data sources start with the default permissions
    }

    @Override
    public void updatedDataSource(ITrsDescription description) {
        // the group id (the TRS URL) does not change
    }

    @Override
    public void removedDataSource(String id) {
        // The id is used directly as the group id, matching DataSourceRGProvider, which uses the
        // TRS URL as a data source group's id; null ids and groups without stored permissions are
        // silently skipped.
        RGPListenerUtil.deletePermissions(rgpStore, id, log);
    }
}
