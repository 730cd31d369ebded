package com.ibm.team.jis.lqe.rest;

import com.ibm.icu.text.MessageFormat;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.OAuthProviderProperties;
import com.ibm.team.integration.lqe.lib.indexer.ITrsIndexingState;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateErrorStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.InboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCore;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCoreKey;
import com.ibm.team.jis.lqe.discovery.jts.JtsDiscoveryHelper;
import com.ibm.team.jis.lqe.discovery.jts.JtsFriendsHelper;
import com.ibm.team.jis.lqe.indexer.TrsState;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.LQEUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class DataSourceConfigUtil {

	private static final Log _logger = LogFactory.getLog(DataSourceConfigUtil.class);

	/**
	 * Fills in the auth properties of a data source that uses the preconfigured JTS settings.
	 * If the friends helper knows auth properties for the TRS URL, those are used, with LQE's
	 * consumer key/secret swapped in when the authorization URL matches the JTS provider.
	 * Otherwise the JTS OAuth provider properties are used. For JSA auth the auth type is
	 * switched to JSA SSO.
	 *
	 * @param json parsed json object from the request data body
	 * @param configKvStore store holding the inbound auth configuration
	 * @param friendsHelper helper used to look up auth properties for the TRS
	 * @throws JSONException if the json is malformed in some way
	 * @throws IOException on I/O failure
	 * @throws KeyNotFoundException if the inbound auth configuration is missing
	 */
	public static void populateAuthProperties(JSONObject json, IKeyValueStore<ConfigStoreId> configKvStore,
			JtsFriendsHelper friendsHelper) throws JSONException, IOException, KeyNotFoundException {
		JSONObject authProps = json.optJSONObject("authProperties");
		// Only data sources whose authType is "jts-preconfigured" are changed. Any other authType
		// leaves authProperties exactly as the request sent them.
		if (authProps != null && authProps.containsKey("authType") && "jts-preconfigured".equals(authProps.getString("authType"))) {
			KeyValuePair kv = configKvStore.get(InboundAuthConfig.KEY);
			IInboundAuthConfig inboundAuthConfig = (new InboundAuthConfig(kv.value));
			if (inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE) == IInboundAuthConfig.AuthType.JTS) {
				String trsUrl = json.getString("url");
				JtsDiscoveryHelper dh = new JtsDiscoveryHelper(inboundAuthConfig.get(IInboundAuthConfig.JTS_DISCOVERY_SERVICE));
				OAuthProviderProperties provider = dh.getOAuthProviderProperties();
				// get auth properties for the TRS via the friends helper, if available
				Map<String, String> fhAuthProps = null;
				// A friends-helper I/O failure is only logged. fhAuthProps then stays null, and
				// the JTS OAuth provider properties in the else branch are used instead.
				try {
					fhAuthProps = friendsHelper.getAuthPropertiesForTrs(trsUrl);
				} catch (IOException e) {
					_logger.warn(Messages.getServerString("DataSourceConfigUtil.friendsHelperError"), e);//$NON-NLS-1$
				}

				if (fhAuthProps != null) {
					// When the friends helper supplies the properties, any rewrite-pattern is
					// dropped. Only the fallback branch adds one, and only when auth is not
					// delegated to JTS.
					authProps.remove("rewrite-pattern");
					// The friends helper's consumer key and secret are overwritten only when its
					// authorization URL equals the JTS provider's. For any other provider they are
					// kept as returned.
					if (provider.userAuthorizationURL.equals(fhAuthProps.get("oAuth.userAuthorizationURL"))) {
						// use LQE creds if LQE delegation was set, otherwise use whatever the FriendsHelper returned
						fhAuthProps.put("oAuth.consumerKey", inboundAuthConfig.get(InboundAuthConfig.JTS_CONSUMER_KEY));
						fhAuthProps.put("oAuth.consumerSecret", inboundAuthConfig.get(InboundAuthConfig.JTS_CONSUMER_SECRET));
					}
					authProps.putAll(fhAuthProps);
				} else {
					authProps.put("oAuth.consumerKey", (Object) inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_KEY));
					authProps.put("oAuth.consumerSecret", (Object) inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_SECRET));
					authProps.put("oAuth.requestTokenURL", provider.requestTokenURL);
					authProps.put("oAuth.accessTokenURL", provider.accessTokenURL);
					authProps.put("oAuth.userAuthorizationURL", provider.userAuthorizationURL);
					if (!LQEUtil.isAuthDelegatedToJTS(dh, authProps, json.getString("url"))) {
						authProps.put("rewrite-pattern", LQEUtil.getJtsProxyRewritePattern(dh));
					}
				}
			}
			// This check is separate from the JTS branch above. For JSA the other auth properties
			// are left as sent and only authType becomes "jsa-sso".
			if (inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE) == IInboundAuthConfig.AuthType.JSA) {
				authProps.put("authType", "jsa-sso");
			}
		}
	}

	/**
	 * Missing or too-small refresh rates are replaced by the minimum. The minimum is
	 * lqe.minimum.trs.refresh.rate, or 60 if it is unset or there is no file config. For example,
	 * "30" with a minimum of 60 is stored as 60. Values at or above the minimum are left as sent,
	 * so a string stays a string.
	 */
	public static void validateRefreshRate(JSONObject json, ServletContext sc) throws JSONException {
		Object objRefreshRate = json.opt("refreshRate");
		Configuration fileConfig = (Configuration) sc.getAttribute("lqe.fileconfig");
		Long minRefreshRate = (fileConfig == null) ? 60L : fileConfig.getLong("lqe.minimum.trs.refresh.rate",
				60L);
		if (objRefreshRate != null) {
			// A non-numeric string is rejected outright rather than clamped.
			if ((objRefreshRate instanceof String && !NumberUtils.isNumber((String) objRefreshRate))) {
				throw new JSONException(Messages.getServerString("TrsConfigServlet.invalidRefresh"));
			}
			// A string is parsed as a number. Any other value is read as a Number.
			Double refreshRate = (objRefreshRate instanceof String) ? Double.parseDouble(((String) objRefreshRate)) : ((Number) objRefreshRate).doubleValue();

			if (refreshRate < minRefreshRate) {
				json.put("refreshRate", minRefreshRate);
			}
		} else {
			json.put("refreshRate", minRefreshRate);
		}
	}

	/**
	 * Returns true if a init operation is scheduled/completed for the given data source URL.
	 * This either means that the operation is running, or will be run.
	 * Also returns true if the state could not be checked.
	 *
	 * @param sc
	 * @param trsUrl
	 * @param requestedOp
	 * @return true/false
	 */
	public static boolean dataSourceInitializationDoneOrScheduled(ServletContext sc, String trsUrl, JSONObject requestedOp) {
		// A requested operation that is present and not cancelled counts as scheduled and skips
		// the store lookup. Only a null or cancelled request checks the stored state.
		if (requestedOp == null || requestedOp.optBoolean("cancelled")) {
			IKeyValueStore<StateStoreId> stateStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.State);
			IKeyValueStore<StateErrorStoreId> errorStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.StateError);
			List<KeyValuePair> kvps;
			try {
				// The "%" node id matches the state entry of every node indexing this URL.
				kvps = stateStore.find((new TrsStateCoreKey("%", trsUrl)).toString(), null, null);
			} catch (KeyValueStoreException e) {
				_logger.error(MessageFormat.format(Messages.getServerString("DataSourceConfigUtil.initCheckError"), new Object[] { trsUrl }), e);
				// If the state cannot be read, this errs toward "done or scheduled" and returns
				// true.
				return true;
			}
			for (KeyValuePair kvp : kvps) {
				TrsStateCoreKey key = TrsStateCoreKey.fromKey(kvp.key);
				String nodeId = key.getNodeId();
				try {
					ITrsIndexingState state = new TrsState(nodeId, trsUrl, new TrsStateCore(kvp.value), stateStore, errorStore, false);
					// One node with a latest operation is enough to report the initialization as
					// done or scheduled.
					if (state.getLatestOperation() != null) {
						return true;
					}
				} catch (IOException e) {
					_logger.error(MessageFormat.format(Messages.getServerString("DataSourceConfigUtil.initCheckError"), new Object[] { trsUrl }), e);
					return true;
				} catch (JSONException e) {
					_logger.error(MessageFormat.format(Messages.getServerString("DataSourceConfigUtil.initCheckError"), new Object[] { trsUrl }), e);
					return true;
				}
			}
			// No state entries, or none with an operation, means no initialization has run or been
			// queued.
			return false;
		}
		return true;
	}

}
