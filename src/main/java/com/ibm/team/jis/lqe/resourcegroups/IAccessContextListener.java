/*
 * Receives notice when an access context group is added, changed or removed, with the group
 * concerned.
 */
package com.ibm.team.jis.lqe.resourcegroups;

import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;

/**
 * Told by the {@link AccessContextListFetcher} when an access context group is added, changed or
 * removed.
 */
public interface IAccessContextListener {

    void accessContextAdded(IResourceGroup added);

    void accessContextUpdated(IResourceGroup updated);

    void accessContextRemoved(IResourceGroup removed);
}
