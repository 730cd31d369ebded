/*
 * Finds the OAuth settings for a TRS URL by reading the JTS friends list and the root services
 * document of the friend that owns the URL. getAuthPropertiesForTrs fetches the friends over HTTP,
 * FriendResponseHandler turns each values element of the XML reply into a Friend, and the first
 * Friend whose OAuth domain prefixes the TRS URL supplies the consumer key and secret. That
 * friend's root services model then supplies the three OAuth token URLs, and the result is
 * returned only if all six properties were found.
 */
package com.ibm.team.jis.lqe.discovery.jts;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.ibm.team.integration.lqe.lib.httpcontext.HttpContextConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.utils.XmlUtil;
import com.ibm.team.jis.lqe.http.HttpClientManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JtsFriendsHelper {
	/**
	 * The query asks the friends service to include internal friends and secrets, and the path is
	 * appended directly to the JTS root URL in the constructor.
	 */
	private static final String FRIENDS_ENDPOINT_PATH = "/service/com.ibm.team.repository.service.internal.discovery."
			+ "IFriendsAdminRestService/friends?includeInternal=true&includeSecrets=true";
	
	private final String friendsEndpoint;
	private final IHttpContextFactory jtsHttpContextFactory;
	
	/**
	 * Parses the friends reply; parser setup and XML errors are rethrown as IOException, and the
	 * entity is consumed whether parsing succeeds or fails.
	 */
	private static class FriendResponseHandler implements ResponseHandler<List<Friend>>
	{

		@Override
		public List<Friend> handleResponse(HttpResponse response) throws ClientProtocolException, IOException
		{
			List<Friend> friends = new ArrayList<Friend>();
			HttpEntity entity = response.getEntity();
			try
			{
				Document d = XmlUtil.parse(entity.getContent());
				// getElementsByTagName searches all descendants, so every values element in the
				// document becomes one Friend in document order, and a reply with none gives an
				// empty list.
				NodeList valuesList = d.getElementsByTagName("values");
				for (int i = 0; i<valuesList.getLength();i++)
				{
					friends.add(FriendResponseHandler.createFriend((Element)valuesList.item(i)));
				}
				return friends;
			} catch (ParserConfigurationException e)
			{
				throw new IOException(e);
			} catch (SAXException e)
			{
				throw new IOException(e);
			} finally
			{
				// Explicitly consume quietly to ensure connection is released
				EntityUtils.consumeQuietly(entity);
			}
		}
		
		/**
		 * A single-valued field is taken only when exactly one matching element lies under the
		 * values element; with zero or several it stays null. Domains collect every
		 * oAuthDomainUris text, and the set merges duplicates.
		 */
		private static Friend createFriend(Element e)
		{
			String rootServicesUrl = null;
			String oauthConsumerKey = null;
			String oauthConsumerSecret = null;
			Set<String> oauthDomains = new HashSet<String>();
			
			NodeList rootServicesList = e.getElementsByTagName("rootServicesURL");
			if (rootServicesList.getLength() == 1)
			{
				rootServicesUrl = rootServicesList.item(0).getTextContent();
			}
			
			NodeList oauthConsumerKeyList = e.getElementsByTagName("oAuthConsumerKey");
			if (oauthConsumerKeyList.getLength() == 1)
			{
				oauthConsumerKey = oauthConsumerKeyList.item(0).getTextContent();
			}
			
			NodeList oauthConsumerSecretList = e.getElementsByTagName("oAuthConsumerSecret");
			if (oauthConsumerSecretList.getLength() == 1)
			{
				oauthConsumerSecret = oauthConsumerSecretList.item(0).getTextContent();
			}
			
			NodeList oauthDomainUris = e.getElementsByTagName("oAuthDomainUris");
			for (int i = 0; i<oauthDomainUris.getLength();i++)
			{
				oauthDomains.add(oauthDomainUris.item(i).getTextContent());
			}
			return new Friend(rootServicesUrl, oauthConsumerKey, oauthConsumerSecret, oauthDomains);
		}
		
	}

	
	public JtsFriendsHelper (String jtsRootUrl, IHttpContextFactory jtsHttpContextFactory)
	{
		if (jtsRootUrl == null)
		{
			throw new IllegalArgumentException("jtsRootUrl must not be null");
		}
		if (jtsHttpContextFactory == null)
		{
			throw new IllegalArgumentException("jtsHttpContextFactory must not be null");
		}
		
		// The path already starts with a slash and is concatenated as is.
		this.friendsEndpoint = jtsRootUrl + FRIENDS_ENDPOINT_PATH;
		this.jtsHttpContextFactory = jtsHttpContextFactory;
		
	}
	
	/**
	 * Map of auth type, consumer key, consumer secret, and request, auth, and access oauth
	 * token URLs
	 * 
	 * @param trsUrl
	 *            TRS URL matched against the friends' OAuth domains
	 * @return the auth properties, or {@code null} if not all of them could be found
	 * @throws IOException
	 *             if the friends or root services cannot be read
	 */
	public Map<String, String> getAuthPropertiesForTrs(String trsUrl) throws IOException
	{
		// Friends are read with the admin HTTP client and a context for the client-credentials
		// user.
		HttpClient httpClient = HttpClientManager.getAdminHttpClient();
		HttpContext httpContext =
						jtsHttpContextFactory.createContext(HttpContextConstants.CLIENT_CREDS_USER);
		Map<String, String> authProps = new HashMap<String, String>();
		for (Friend f: httpClient.execute(new HttpGet(friendsEndpoint), new FriendResponseHandler(),
						httpContext))
		{
			// Only the first matching friend is used: once its properties are gathered the loop
			// breaks, so friends later in the reply are never checked.
			if (f.urlMatchesDomains(trsUrl))
			{
				authProps.put("authType", "jts-preconfigured");
				authProps.put("oAuth.consumerKey", f.getConsumerKey());
				authProps.put("oAuth.consumerSecret", f.getConsumerSecret());
				
				// Get request, auth, and access token URLs to get properties of form
				// oAuth.XXXURL
				Model rsModel = RootServicesHelper.getModelFromRootServices(f.getRootServicesUrl());
				// Each token URL is the first object of its property in the jfs namespace, read as
				// a resource URI; a missing property leaves its key out of the map, and each
				// iterator is closed after use.
				NodeIterator reqTokenIterator = rsModel
								.listObjectsOfProperty(rsModel.getProperty(
												"http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
												"oauthRequestTokenUrl"));
				if (reqTokenIterator.hasNext())
				{
					authProps
									.put("oAuth.requestTokenURL",
													reqTokenIterator.next().asResource().getURI());
				}
				reqTokenIterator.close();
				
				NodeIterator userAuthIterator = rsModel
								.listObjectsOfProperty(rsModel.getProperty(
												"http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
												"oauthUserAuthorizationUrl"));
				if (userAuthIterator.hasNext())
				{
					authProps
									.put("oAuth.userAuthorizationURL",
													userAuthIterator.next().asResource().getURI());
				}
				userAuthIterator.close();
				
				NodeIterator accessTokenIterator = rsModel
								.listObjectsOfProperty(rsModel.getProperty(
												"http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
												"oauthAccessTokenUrl"));
				if (accessTokenIterator.hasNext())
				{
					authProps
									.put("oAuth.accessTokenURL",
													accessTokenIterator.next().asResource().getURI());
				}
				accessTokenIterator.close();
				break;
			}
		}
		// containsKey is true for a key mapped to null, so a friend whose consumer key or secret
		// element was absent still passes; only missing token URLs or no matching friend lead to
		// null.
		if (authProps.containsKey("authType") && authProps.containsKey("oAuth.consumerKey") &&
						authProps.containsKey("oAuth.consumerSecret") &&
						authProps.containsKey("oAuth.requestTokenURL") &&
						authProps.containsKey("oAuth.userAuthorizationURL") &&
						authProps.containsKey("oAuth.accessTokenURL"))
		{
			return authProps;
		}
		return null;
	}
	
	/**
	 * Holds one friend's root services URL, OAuth consumer key and secret, and its OAuth domains;
	 * the constructor copies the domain set.
	 */
	private static class Friend
	{

		private final String rootServicesUrl;
		private final String oauthConsumerKey;
		private final String oauthConsumerSecret;
		private final Set<String> oauthDomains;
		
		public Friend(String rootServicesUrl, String oauthConsumerKey, String oauthConsumerSecret,
						Set<String> oauthDomains)
		{
			this.rootServicesUrl = rootServicesUrl;
			this.oauthConsumerKey = oauthConsumerKey;
			this.oauthConsumerSecret = oauthConsumerSecret;
			this.oauthDomains = new HashSet<String>(oauthDomains);
		}
		
		public boolean urlMatchesDomains(String url)
		{
			// The URL belongs to this friend if it starts with one of its OAuth domains
			if (oauthDomains != null)
			{
				for (String domain : oauthDomains)
				{
					// Matching is a plain string prefix test, so a domain ending in /ccm also
					// matches a URL whose path starts with /ccm2 on the same host.
					if (url.startsWith(domain))
					{
						return true;
					}
				}
			}
			return false;
		}
		
		public String getRootServicesUrl()
		{
			return rootServicesUrl;
		}
		
		public String getConsumerKey()
		{
			return this.oauthConsumerKey;
		}
		
		public String getConsumerSecret()
		{
			return this.oauthConsumerSecret;
		}
		
	}
	
	
}
