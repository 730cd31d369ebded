/*
 * Deletes a resource group's stored permissions on behalf of both permission listeners, so data
 * source and access context removals behave the same. Any failure is swallowed, so a listener
 * never throws back to whoever notified it.
 */
package com.ibm.team.jis.lqe.resourcegroups;

import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceNotFoundException;

import org.apache.commons.logging.Log;

/**
 * Shared by the permission listeners.
 */
final class RGPListenerUtil {

    private RGPListenerUtil() {
    }

    /**
     * Deletes the stored permissions of a group whatever their version; a group without stored
     * permissions is left alone, other failures are logged.
     */
    static void deletePermissions(IResourceGroupPermissionsStore rgpStore, String groupId, Log log) {
        // A null id is ignored rather than passed to the store.
        if (groupId == null) {
            return;
        }
        try {
            // The null second argument is what the method comment describes as deleting regardless
            // of version.
            rgpStore.deletePermissions(groupId, null);
        } catch (ResourceNotFoundException e) {
            // nothing stored for the group
        } catch (Exception e) {
            // Logged at warn level and not rethrown, so the stale permissions remain until removed
            // some other way.
            log.warn("Could not delete the permissions of resource group " + groupId, e); //$NON-NLS-1$
        }
    }
}
