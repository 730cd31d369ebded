/*
 * Exposes the VersionInfo of a resource; IRestResource extends this interface.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

public interface HasVersionInfo {
    VersionInfo getVersionInfo();
}
