package com.ibm.team.jis.lqe.maintenance.upgrade;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

import org.apache.wink.json4j.JSONException;

/**
 * Version contains the information used to identify which version of the Jazz application (optionally with
 * integration) was the last one completely started and fully initialized. During upgrades, the upgrade task
 * applies the migration handlers needed to bring data and configuration up to the running version.
 */
public interface IVersion
{
    /**
     * Single entry holding the version of the stored data, not of the running application.
     */
    public static final String TYPE = "releaseversion";

    /**
     * Built from TYPE with no key parameters, so each config store has exactly one version entry.
     */
    public static final String KEY = StorageKeyFactory.createStorageKey(TYPE, new LinkedHashMap<String, String>());

    /**
     * Returns the release identifier (e.g. 4.0.1 or 2.0)
     * null is returned if unknown
     * @return
     */
    String getRelease();

    /**
     * Returns the milestone (e.g. M1, M2, M2a, 3.0.1.2)
     * null is returned if unknown
     * @return
     */
    String getMilestone();

    // Returns the iteration build tag (20111129-1442), for official releases this will be RELEASE
    // null is returned if unknown
    String getBuildId();

    /**
     * The bytes UpgradeTask writes under KEY. UpgradeUtil reads them back with new Version(bytes).
     */
    byte[] toBytes() throws JSONException;
}
