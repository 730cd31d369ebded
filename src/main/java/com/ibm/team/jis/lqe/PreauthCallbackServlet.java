/*
 * Completes an OAuth 1.0a authorization for the calling user against a TRS whose URL arrives in
 * the "trs" query parameter. doGet reads that TRS's configuration from the config store and hands
 * on only when its authType is "jts-preconfigured" or "oauth10a". The inner helper finds the
 * request-token secret that the temp store holds under the returned oauth_token. It exchanges
 * token, secret and verifier for an access token through its inherited AbstractOAuthConsumer
 * logic, then saves the result in the user-preferences store, keyed by user name and TRS. The
 * request token is then deleted, and the reply is an HTML page whose script closes its own window.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.AbstractOAuthConsumer;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.IAccessToken;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.OAuthConsumerProperties;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.OAuthProviderProperties;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.OAuthRequestToken;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.TempStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.UserPrefsStoreId;
import com.ibm.team.jis.lqe.config.pojo.AccessToken;
import com.ibm.team.jis.lqe.config.pojo.AccessTokenKey;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpResponseException;
import org.apache.wink.json4j.JSONException;

/**
 * Catches the oauth callback after an end-user is redirected for authorization.
 * 
 */
public class PreauthCallbackServlet extends AbstractServlet {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(PreauthCallbackServlet.class);

	/**
	 * For any other authType, or a TRS URL with no stored configuration, the method returns
	 * without setting a status or writing a body, leaving the container's default response. A
	 * missing trs parameter is the only case that yields 400. A stored configuration that fails to
	 * parse as JSON surfaces as an IOException.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServletContext sc = getServletContext();
		
		String trsUrl = request.getParameter("trs");
		if(trsUrl != null)
		{
			// If the authType is not preconfigured or oauth10a, it is invalid so just return...
			IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
			try {
				KeyValuePair trsDescKvp = lqeConfigStore.get(new TrsConfigKey(trsUrl).toString());
				TrsConfig trs = new TrsConfig(trsDescKvp.value);
				String authType = trs.getAuthProperties().get("authType");
				if(!"jts-preconfigured".equals(authType) && !"oauth10a".equals(authType))
					return;
				
				// A fresh helper is built for each callback; it has no fields of its own.
				new OAuthHelperForPreauthCallback().handleCallback(request, response);
			} catch (JSONException e) {
				throw new IOException(e);
			} catch (KeyNotFoundException e) {
				logger.warn(MessageFormat.format(Messages.getServerString("PreauthCallbackServlet.trsUrl"), trsUrl));
			}
		}
		else
		{
			// No TRS parameter provided.  Respond 400 Bad Request...
			logger.debug(MessageFormat.format("Received an invalid authorization callback.  No 'trs' parameter was specified.  Request URL: {0}", request.getRequestURL()));
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * The helper is non-static so it can use the enclosing servlet's private static logger; that
	 * access from an inner class is what the synthetic-access warning concerns.
	 */
	@SuppressWarnings("synthetic-access")
	private class OAuthHelperForPreauthCallback extends AbstractOAuthConsumer
	{

		public OAuthHelperForPreauthCallback() 
		{
		}

		/**
		 * A token that is absent, or has no entry in the temp store, skips verification without
		 * error. The method still returns the window-closing page with 200, so the popup closes
		 * whether or not an access token was saved. If verifyCallback throws, the IOException
		 * propagates, the request token stays in the temp store and no page is written.
		 */
		public void handleCallback(HttpServletRequest request,
				HttpServletResponse response) throws IOException 
        { 
			String token = request.getParameter("oauth_token");
			String verifier = request.getParameter("oauth_verifier");
			ServletContext sc = request.getServletContext();
			
			// Find the request token and secret
			IKeyValueStore<TempStoreId> requestTokenStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Temp);
			KeyValuePair secretKvp = null;
			try
			{
				// Without a token there is nothing to look up, so secretKvp stays null and the
				// standard case below is skipped.
				if(token != null)
					secretKvp = requestTokenStore.get(token);
			}
			catch(KeyNotFoundException e)
			{
				logger.trace(e);
			}
			
			IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
			IKeyValueStore<UserPrefsStoreId> userprefsstore = SCUtil.lookupStoreByName(sc, StoreIdFactory.UserPrefs);
			String trs = request.getParameter("trs");
			if(trs != null)
			{
				// Standard case
				if(token != null && secretKvp != null)
				{
					// The temp store holds the secret as raw bytes, decoded here as UTF-8.
					String secret = IOUtils.toString(secretKvp.value, "UTF-8");
					
					// Requires an authenticated principal, whose name is used here and later as
					// part of the access-token key; the secret is masked in the log.
					logger.debug(MessageFormat.format("Received an authorization callback request for {0} to {1} with token {2} and secret {3}. Verifying direct authorization...", request.getUserPrincipal().getName(), trs, token, "****"));
					verifyCallback(request.getUserPrincipal(), trs, new OAuthRequestToken(token, secret, verifier), lqeConfigStore, userprefsstore);
					
					// Blow away the request token
					try
					{
						// Deletion follows a successful exchange only; a failure to delete is
						// logged as a warning and does not change the 200 reply.
						requestTokenStore.forceDelete(token);
					}
					catch(KeyValueStoreException e)
					{
						logger.warn("", e);
					}
				}
				
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("text/html");
				response.getWriter().write("<html><script type=\"text/javascript\">self.close()</script></html>");
			}
			else
			{
				// No TRS parameter provided.  Respond 400 Bad Request...
				logger.debug(MessageFormat.format("Received an invalid authorization callback.  No 'trs' parameter was specified.  Request URL: {0}", request.getRequestURL()));
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
		}
		
		
		/**
		 * Reads the TRS auth properties under keys prefixed "oAuth.". From them it builds the
		 * provider endpoints (request-token, user-authorization and access-token URLs) and the
		 * consumer key and secret. It then exchanges the request token and stores the resulting
		 * token and secret for this user and TRS. Every checked failure is rethrown as an
		 * IOException. URI and HTTP errors become its cause through initCause, with no message of
		 * its own; the other exceptions are wrapped directly.
		 */
		private void verifyCallback(final Principal principal, final String trs, final OAuthRequestToken requestToken, final IKeyValueStore<ConfigStoreId> lqeConfigStore, final IKeyValueStore<UserPrefsStoreId> userStore) throws IOException
		{
			try
			{
				KeyValuePair trsDescKvp = lqeConfigStore.get(new TrsConfigKey(trs).toString());
				TrsConfig trsDescription = new TrsConfig(trsDescKvp.value);
				Map<String,String> props = trsDescription.getAuthProperties();
				IAccessToken accessToken = null;
				
				logger.debug(MessageFormat.format("Verifying callback for {0} to {1}", principal.getName(), trs));
				
				// The consumer secret and the access token are printed as "****" rather than their
				// values.
				logger.debug(MessageFormat.format("Exchanging request token for access token using the following oauth properties:\n\tKey: {0}\n\tSecret: {1}\n\tRequest Token URL: {2}\n\tUser Authorization URL: {3}\n\tAccess Token URL: {4}\n\tRequest token: {5}\n\tAccess token: {6}",
						 props.get("oAuth.consumerKey"), "****", props.get("oAuth.requestTokenURL"), props.get("oAuth.userAuthorizationURL"),
						 props.get("oAuth.accessTokenURL"), requestToken.token, "****"));
				
				accessToken = exchangeRequestTokenForAccessToken(
						new OAuthProviderProperties(props.get("oAuth.requestTokenURL"),props.get("oAuth.userAuthorizationURL"),props.get("oAuth.accessTokenURL")),
						new OAuthConsumerProperties(props.get("oAuth.consumerKey"),props.get("oAuth.consumerSecret")),
						requestToken);
				
				logger.debug(MessageFormat.format("Received access token {0} and secret {1}", accessToken.getToken(), "****"));
				
				// The key pairs the principal's name with the TRS URL, so each user holds one
				// token entry per TRS.
				AccessTokenKey atk = new AccessTokenKey(principal.getName(), trs);
				AccessToken at = new AccessToken(accessToken.getToken(), accessToken.getSecret());

				logger.debug(MessageFormat.format("Saving new access token for {0} to {1}", principal.getName(), trs));
				// If add reports the key already exists with KeyAlreadyExistsException, the catch
				// below turns it into an IOException that propagates out of handleCallback.
				userStore.add(atk.toString(), at.toBytes());
			}
			catch(URISyntaxException e)
			{
				logger.debug("URISyntaxException while attempting to exchange request token for access token", e);
				IOException ioe = new IOException();
				ioe.initCause(e);
				throw ioe;
			}
			catch(HttpResponseException e)
			{
				logger.debug("HttpResponseException while attempting to exchange request token for access token", e);
				IOException ioe = new IOException();
				ioe.initCause(e);
				throw ioe;
			}
			catch(JSONException e){
				throw new IOException(e);
			}catch(KeyNotFoundException e){
				throw new IOException(e);
			}catch (KeyAlreadyExistsException e) {
				throw new IOException(e);
			}
		}
	}
	
	/**
	 * Only GET is permitted, since the callback arrives as a browser redirect carrying its values
	 * as query parameters.
	 */
	@SuppressWarnings("static-method")
	@Override
	protected String[] getAllowedMethods() {
		return new String[] {"GET"};
	}
}
