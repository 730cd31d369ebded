/*
 * Picks the HTTP context factory for a TRS data source from the "authType" entry in its auth
 * properties. "jts-preconfigured" gets OAuth with the stored consumer key and secret, a JTS token
 * provider and the rewrite pattern. "oauth10a" gets OAuth with tokens looked up by the data source
 * URL in the user-preferences store found through the servlet context. "jsa-sso" uses a bearer
 * token provider factory kept as a servlet context attribute. Any other value, including a missing
 * one, gets a basic factory.
 */
package com.ibm.team.jis.lqe.http;

import com.ibm.team.integration.auth.sdk.BearerTokenProviderFactory;
import com.ibm.team.integration.lqe.lib.httpcontext.BasicHttpContextFactory;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.httpcontext.jsa.JsaHttpContextFactory;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.OAuthHttpContextFactory;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.OAuthConsumerProperties;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.UserPrefsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.util.Map;

import javax.servlet.ServletContext;

public class HttpContextFactoryUtil {

    public static IHttpContextFactory createFactory(ITrsDescription trs, ServletContext sc) {
        Map<String, String> authProps = trs.getAuthProperties();
        // Gives null when the property is absent; the literal-first equals calls below then fall
        // through to the final basic factory without throwing.
        String type = authProps.get("authType");
        if ("jts-preconfigured".equals(type)) {
            return new OAuthHttpContextFactory(new OAuthConsumerProperties(authProps.get("oAuth.consumerKey"),
                                                                                                  authProps.get("oAuth.consumerSecret")),
                                                                new JtsOAuthAccessTokenProvider(),
                                                                authProps.get("rewrite-pattern"));
        } else if ("oauth10a".equals(type)) {
            // The store is resolved from the servlet context, so this branch needs sc to have the
            // user-preferences reader registered.
            final IKVStoreReader<UserPrefsStoreId> userprefconfig = SCUtil.lookupReaderByName(sc, StoreIdFactory.UserPrefs);
            // Unlike the JTS branch, no rewrite pattern is passed here.
            return new OAuthHttpContextFactory(new OAuthConsumerProperties(authProps.get("oAuth.consumerKey"),
                                                                           authProps.get("oAuth.consumerSecret")),
                    new DataSourceOAuthAccessTokenProvider(trs.getUrl(), userprefconfig), null);
        } else if ("jsa-sso".equals(type)) {
            // Whatever sits in this attribute is cast directly; if it is absent, null is passed to
            // the factory.
            return new JsaHttpContextFactory((BearerTokenProviderFactory) sc.getAttribute("lqe.jsa.tokenProviderFactory"));
        } else if ("noauth".equals(type)) {
            return new BasicHttpContextFactory();
        } else {
            // Unknown types get the same result as "noauth".
            return new BasicHttpContextFactory();
        }
    }
}
