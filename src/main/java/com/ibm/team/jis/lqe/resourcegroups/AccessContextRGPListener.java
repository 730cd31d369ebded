/*
 * Keeps stored permissions in step with access context groups by reacting only to removals: when
 * the access context list reports a group gone, its permissions are deleted through
 * RGPListenerUtil. Additions and updates are deliberately no-ops.
 */
package com.ibm.team.jis.lqe.resourcegroups;

import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissionsStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deletes the permissions of an access context group when the access context goes away.
 */
public class AccessContextRGPListener implements IAccessContextListener {

    private static final Log log = LogFactory.getLog(AccessContextRGPListener.class);

    private final IResourceGroupPermissionsStore rgpStore;

    public AccessContextRGPListener(IResourceGroupPermissionsStore rgpStore) {
        if (rgpStore == null) {
            throw new IllegalArgumentException("rgpStore must not be null"); //$NON-NLS-1$
        }
        this.rgpStore = rgpStore;
    }

    @Override
    public void accessContextAdded(IResourceGroup added) {
        // new groups start with the default permissions
    }

    @Override
    public void accessContextUpdated(IResourceGroup updated) {
        // the group id does not change
    }

    @Override
    public void accessContextRemoved(IResourceGroup removed) {
        // The helper skips a null id, ignores a group with nothing stored, and logs other
        // failures, so removal handling never throws back to the notifier.
        RGPListenerUtil.deletePermissions(rgpStore, removed.getGroupId(), log);
    }
}
