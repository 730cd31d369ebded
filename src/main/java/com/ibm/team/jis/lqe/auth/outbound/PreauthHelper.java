/*
 * Checks before a query that the user holds a stored access token for every data source whose auth
 * properties name type oauth10a. It walks all data source descriptions, skips the other auth
 * types, and looks up each needed token by a key built from the user's name and the source URL.
 * The first missing token ends the walk with false.
 */
package com.ibm.team.jis.lqe.auth.outbound;

import com.ibm.team.integration.lqe.lib.kvstore.id.UserPrefsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.jis.lqe.config.pojo.AccessTokenKey;
import com.ibm.team.jis.lqe.indexer.DataSources;
import com.ibm.team.jis.lqe.indexer.TrsDescription;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;

/**
 * Checks before a query whether the user has authorized this application at every data source
 * that needs the user's own OAuth authorization (auth type <code>oauth10a</code>).
 */
public class PreauthHelper {

    /**
     * Only static methods, so no instances are made.
     */
    private PreauthHelper() {
    }

    /**
     * Optimistic: only the presence of a stored access token is checked, not whether the data
     * source still accepts it.
     *
     * @param principal the user who queries
     * @param ignoreAccessControl when true, no authorization is needed
     * @param dataSources the registered data sources
     * @param userPrefsReader the store of the users' access tokens
     * @return false if a data source needs the user's authorization and has none
     */
    public static boolean optimisticPreauthCheck(Principal principal, boolean ignoreAccessControl, DataSources dataSources,
            IKVStoreReader<UserPrefsStoreId> userPrefsReader) throws IOException {
        if (ignoreAccessControl) {
            return true;
        }
        Map<String, TrsDescription> descriptions = dataSources.getTrsDescriptions();
        for (TrsDescription desc : descriptions.values()) {
            Map<String, String> authProps = desc.getAuthProperties();
            // Sources with no auth properties, or with any other authType, need no token.
            if (authProps == null || !"oauth10a".equals(authProps.get("authType"))) { //$NON-NLS-1$ //$NON-NLS-2$
                continue;
            }
            // A null principal or reader fails only when some oauth10a source exists. With none,
            // the result is true even for a null principal.
            if (principal == null || userPrefsReader == null
                    || userPrefsReader.get(new AccessTokenKey(principal.getName(), desc.getUrl()).toString()) == null) {
                return false;
            }
        }
        return true;
    }
}
