/*
 * Declares the typed property ids through which the inbound authentication configuration is read.
 * It holds the choice among the three AuthType values plus the settings for JTS-delegated and
 * JSA-delegated authentication, and each id pairs a store key with a null default.
 */
package com.ibm.team.jis.lqe.auth.inbound;

import com.ibm.team.integration.lqe.lib.utils.props.ConfigPropertyId;
import com.ibm.team.integration.lqe.lib.utils.props.IPropertiesConfig;

public interface IInboundAuthConfig extends IPropertiesConfig {
    String LQE_AUTH_TYPE_VALUE_JTSDELEGATED = "lqe.auth.type.jtsdelegated"; //$NON-NLS-1$
    String LQE_AUTH_TYPE_VALUE_JSADELEGATED = "lqe.auth.type.jsadelegated"; //$NON-NLS-1$
    String LQE_AUTH_TYPE_VALUE_CONTAINERBASED = "lqe.auth.type.containerbased"; //$NON-NLS-1$

    /**
     * InboundAuthFilter bypasses its own authentication only when LQE_AUTH_TYPE is JSA; any other
     * value, null included, goes through the installed handler.
     */
    enum AuthType {
        JTS, JSA, CONTAINER;
    }

    /**
     * With a null default, an unset auth type reads as null, which InboundAuthFilter treats the
     * same as a non-JSA type.
     */
    ConfigPropertyId<AuthType> LQE_AUTH_TYPE = new ConfigPropertyId<>("lqe.authType", null); //$NON-NLS-1$

    ConfigPropertyId<String> JTS_CONSUMER_KEY = new ConfigPropertyId<>("jts.consumerKey", null); //$NON-NLS-1$
    ConfigPropertyId<String> JTS_CONSUMER_SECRET = new ConfigPropertyId<>("jts.consumerSecret", null); //$NON-NLS-1$
    ConfigPropertyId<String> JTS_DISCOVERY_SERVICE = new ConfigPropertyId<>("jts.discoveryService", null); //$NON-NLS-1$
    ConfigPropertyId<String> JTS_ROOT_SERVICES = new ConfigPropertyId<>("jts.rootServices", null); //$NON-NLS-1$
    ConfigPropertyId<String> JTS_ROOT_URL = new ConfigPropertyId<>("jts.rootUrl", null); //$NON-NLS-1$

    ConfigPropertyId<String> JSA_AUTHSERVER_URL = new ConfigPropertyId<>("jsa.authServerUrl", null); //$NON-NLS-1$
    ConfigPropertyId<String> JSA_CLIENT_ID = new ConfigPropertyId<>("jsa.authServerClientId", null); //$NON-NLS-1$
    ConfigPropertyId<String> JSA_SECRET = new ConfigPropertyId<>("jsa.authServerSecret", null); //$NON-NLS-1$
    ConfigPropertyId<String> JSA_JTS_DISCOVERY_SERVICE = new ConfigPropertyId<>("jsa.discoveryServiceUrl", null); //$NON-NLS-1$
}
