package com.ibm.team.jis.lqe.http;

import com.ibm.team.integration.lqe.lib.httpcontext.oauth.IOAuthAccessTokenProvider;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.IAccessToken;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.UserPrefsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.jis.lqe.config.pojo.AccessToken;
import com.ibm.team.jis.lqe.config.pojo.AccessTokenKey;

import java.io.IOException;
import java.security.Principal;

import org.apache.wink.json4j.JSONException;

/**
 * Implementation of the {@link IOAuthAccessTokenProvider} that uses the KeyValueStore
 */
public class DataSourceOAuthAccessTokenProvider implements IOAuthAccessTokenProvider {

    private final String dataSourceUrl;
    private final IKVStoreReader<UserPrefsStoreId> userprefconfig;

    /**
     * Constructor
     *
     * @param dataSourceUrl the URL of the data source the tokens belong to
     * @param userprefconfig the user preferences store holding the tokens
     */
    public DataSourceOAuthAccessTokenProvider(String dataSourceUrl, IKVStoreReader<UserPrefsStoreId> userprefconfig) {
        this.dataSourceUrl = dataSourceUrl;
        this.userprefconfig = userprefconfig;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.httpcontext.oauth.IOAuthAccessTokenProvider#getToken(java.security.Principal)
     */
    @Override
    public IAccessToken getToken(Principal principal) throws IOException {
        // Tokens are stored per user and per data source URL, so one user holds a separate token
        // for each data source. A null principal throws NullPointerException.
        KeyValuePair kvp = userprefconfig.get(new AccessTokenKey(principal.getName(), dataSourceUrl).toString());
        if (kvp == null) {
            // No stored entry means the user has no token for this data source. This is not an
            // error.
            return null;
        }

        try {
            return new AccessToken(kvp.value);
        } catch (JSONException e) {
            // A stored value that is not valid token JSON is wrapped in IOException, the only
            // checked exception getToken declares.
            throw new IOException(e);
        }
    }
}
