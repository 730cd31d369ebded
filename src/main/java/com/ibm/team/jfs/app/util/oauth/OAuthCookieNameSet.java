package com.ibm.team.jfs.app.util.oauth;

import com.ibm.team.jfs.app.http.util.HostUtil;
import com.ibm.team.jfs.app.oauth.OAuthHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeaderValueParser;

/**
 * This class permits us to establish unique cookie names for a particular host
 * and provider. A mapping from host to cookie index is kept in a cookie.
 * <p>
 * The current cookie set used to translate a host into cookie names is of the
 * format:
 *
 * jfs-oauth-realm-mapping - {@link #REALM_MAPPINGS}
 * jfs-oauth-access-token[0-9]+ - {@link #ACCESS_TOKEN_PREFIX}
 * jfs-oauth-access_token-secret[0-9]+ - {@link #ACCESS_TOKEN_SECRET_PREFIX}
 * jfs-oauth-request_token-secret[0-9]+ - {@link #REQUEST_TOKEN_SECRET_PREFIX}
 *
 */
public class OAuthCookieNameSet {

  private static final String ACCESS_TOKEN_PREFIX = "jfs-oauth-access-token"; //$NON-NLS-1$
  private static final String ACCESS_TOKEN_SECRET_PREFIX = "jfs-oauth-access_token-secret"; //$NON-NLS-1$
  private static final String REALM_MAPPINGS = "jfs-oauth-realm-mapping"; //$NON-NLS-1$
  private static final String REQUEST_TOKEN_SECRET_PREFIX = "jfs-oauth-request_token-secret"; //$NON-NLS-1$

  public final String _cnAccessToken;
  public final String _cnAccessTokenSecret;
  public final String _cnRequestTokenSecret;

  private Map<HttpHost, Integer> _realmMappings;
  private final String _cookiePath;

  /**
   * Create a set of cookie names based upon the host and provider being used.
   *
   * @param request
   *          Used to obtain the cookie value for the mapping if present
   * @param response
   *          Used to establish the cookie if the mapping changed
   * @param targetHost
   *          The host whose cookie index determines the cookie names
   * @param cookiePath
   *          The path of the cookies.
   * @param oauthConfiguredProviders
   *          a list of the providers/hosts that have oauth enabled.
   */
  @Deprecated
  public OAuthCookieNameSet(HttpRequest request, HttpResponse response, HttpHost targetHost, String cookiePath,
      Set<HttpHost> oauthConfiguredProviders) {
    if (request == null) {
      throw new IllegalArgumentException("request must not be null"); //$NON-NLS-1$
    }
    if (response == null) {
      throw new IllegalArgumentException("response must not be null"); //$NON-NLS-1$
    }
    if (targetHost == null) {
      throw new IllegalArgumentException("host must not be null"); //$NON-NLS-1$
    }
    // A null set counts as empty, which drops every mapping.
    if (oauthConfiguredProviders == null) {
      oauthConfiguredProviders = new HashSet<HttpHost>();
    }
    _cookiePath = cookiePath;
    // Get the realm mappings from the realm mapping cookie in the request
    _realmMappings = parseRealmMappings(request);

    // Only a changed mapping is written back, so an unchanged one adds no Set-Cookie header.
    boolean realmsChanged = syncCookieRealmsWithConfiguredRealms(oauthConfiguredProviders);
    if (realmsChanged) {
      setNewRealmMappingCookie(response);
    }

    // This lookup comes after syncing, so a newly configured host already has an index. targetHost
    // must be among oauthConfiguredProviders; otherwise get returns null and intValue throws
    // NullPointerException.
    int cookieIndex = _realmMappings.get(targetHost).intValue();

    // Names are a prefix plus the host's index, e.g. index 2 gives "jfs-oauth-access-token2".
    _cnAccessToken = new StringBuilder(ACCESS_TOKEN_PREFIX).append(cookieIndex).toString();
    _cnAccessTokenSecret = new StringBuilder(ACCESS_TOKEN_SECRET_PREFIX).append(cookieIndex).toString();
    _cnRequestTokenSecret = new StringBuilder(REQUEST_TOKEN_SECRET_PREFIX).append(cookieIndex).toString();
  }

  /**
   * Return the NameValuePair associated with a cookie name,val in a request, if present
   *
   * @param request
   * @param name
   *          The name of the cookie
   * @return null if the cookie is not found, otherwise the name-value pair of the cookie
   */
  private NameValuePair getCookieNVP(HttpRequest request, String name) {
    Header[] headers = request.getHeaders("Cookie"); //$NON-NLS-1$
    for (Header header : headers) {
      // Each Cookie header is split into name=value pairs. Names compare case-sensitively, and the
      // first match across all headers wins.
      NameValuePair[] nameValues = BasicHeaderValueParser.parseParameters(header.getValue(), null);
      for (NameValuePair nameValue : nameValues) {
        if (nameValue.getName().equals(name)) {
          return nameValue;
        }
      }
    }
    return null;
  }

  private static final URLCodec _codec = new URLCodec();

  /**
   * Parse the host to cookie index mappings from the realm mapping cookie of
   * the request.
   *
   * @return the mappings found, empty if the cookie is missing or invalid
   */
  private Map<HttpHost, Integer> parseRealmMappings(HttpRequest request) {
    Map<HttpHost, Integer> realmMappings = new HashMap<HttpHost, Integer>(23);
    NameValuePair nvpRealmMappings = getCookieNVP(request, REALM_MAPPINGS);
    if (nvpRealmMappings == null) {
      // There's no cookie
      return realmMappings;
    }

    String cvRealmMappings = nvpRealmMappings.getValue();
    String realmMappingsDecoded = null;
    try {
      // The value is decoded as a whole, because setNewRealmMappingCookie encodes the full
      // "uri=index&..." list as one value.
      realmMappingsDecoded = _codec.decode(cvRealmMappings);
    } catch (DecoderException e) {
      // There's an invalid cookie value, return an empty mapping
      return realmMappings;
    }
    StringTokenizer stPairs = new StringTokenizer(realmMappingsDecoded, "&"); //$NON-NLS-1$
    while (stPairs.hasMoreTokens()) {
      String pair = stPairs.nextToken();
      // Each pair splits on its first '='. A pair without one, or whose host or index does not
      // parse, is skipped and the rest are kept.
      int equalIndex = pair.indexOf('=');
      if (equalIndex == -1) {
        continue;
      }
      String realm = pair.substring(0, equalIndex);
      String index = pair.substring(equalIndex + 1);
      try {
        realmMappings.put(HostUtil.uriToHost(realm), Integer.parseInt(index));
      } catch (Exception e) {
        // Invalid realm mapping, skip it
      }
    }
    return realmMappings;
  }

  /**
   * Sets a cookie in the response that contains all of the realm to host name
   * mappings.
   *
   * @param response
   *          The response that contains the Set-Cookie header.
   */
  private void setNewRealmMappingCookie(HttpResponse response) {
    StringBuffer sb = new StringBuffer();

    boolean isFirst = true;
    for (Map.Entry<HttpHost, Integer> cookieHostEntry : _realmMappings.entrySet()) {

      if (isFirst) {
        isFirst = false;
      } else {
        sb.append('&');
      }
      sb.append(cookieHostEntry.getKey().toURI());
      sb.append('=');
      sb.append(cookieHostEntry.getValue());
    }

    String encodedCookie = null;
    try {

      encodedCookie = _codec.encode(sb.toString());
      String cookieValue = new StringBuilder(REALM_MAPPINGS).append('=').append(encodedCookie).toString();
      // The path attribute is added only for a non-empty path, and Secure only when OAuthHelper
      // asks for it.
      if (_cookiePath != null && _cookiePath.length() > 0) {
        cookieValue = new StringBuilder(cookieValue).append("; path=").append(_cookiePath).toString();
      }
      if (OAuthHelper.shouldUseSecureModeForCookies()) {
        cookieValue = new StringBuilder(cookieValue).append("; Secure").toString();
      }
      response.addHeader("set-cookie", cookieValue); //$NON-NLS-1$

    } catch (EncoderException e) {
      // On an encoding failure only a warning is logged and no cookie is sent; the new mapping
      // still applies to this instance.
      _logger.warn(e.getMessage());
    }
  }

  /**
   * Any configured realms that aren't present in {@code _realmMappings} cause
   * a new value to be included in {@code _realmMappings}. Any realms that
   * aren't configured are eliminated from {@code _realmMappings}.
   *
   * @param oauthConfiguredProviders
   *          the providers/hosts that we're authorizing against.
   * @return true iff the values in {@code _realmMappings} changed.
   */
  private boolean syncCookieRealmsWithConfiguredRealms(Set<HttpHost> oauthConfiguredProviders) {
    Set<HttpHost> cookieHosts = _realmMappings.keySet();
    Set<HttpHost> configuredHosts = oauthConfiguredProviders;
    // cookieHosts is a view of the map's keys, so retainAll removes unconfigured hosts from
    // _realmMappings itself and returns true if any were removed.
    boolean realmCookieContainedExtra = cookieHosts.retainAll(configuredHosts);
    Set<HttpHost> newHosts = new HashSet<HttpHost>(configuredHosts);
    newHosts.removeAll(cookieHosts);

    boolean isDifferent =  realmCookieContainedExtra || newHosts.size() > 0;
    if (isDifferent) {
      int maxIndex = -1;
      Map<HttpHost, Integer> newRealmMappings = new HashMap<HttpHost, Integer>(23);
      // Kept hosts keep their index, so their cookie names stay the same. New hosts get numbers
      // above the highest kept one: kept {A=0, C=2} with new B gives B=3, and with none kept the
      // first new host gets 0. Among several new hosts, order follows HashSet iteration.
      for (HttpHost cookieHost : cookieHosts) {
        Integer curVal = _realmMappings.get(cookieHost);
        maxIndex = Math.max(maxIndex, curVal.intValue());
        newRealmMappings.put(cookieHost, curVal);
      }

      for (HttpHost newHost : newHosts) {
        newRealmMappings.put(newHost, new Integer(++maxIndex));
      }

      _realmMappings.clear();
      _realmMappings = newRealmMappings;
    }
    return isDifferent;
  }

  public String getAccessToken() {
    return _cnAccessToken;
  }

  public String getCookiePath() {
    return _cookiePath;
  }

  public String getAccessTokenSecret() {
    return _cnAccessTokenSecret;
  }

  public String getRequestTokenSecret() {
    return _cnRequestTokenSecret;
  }

  private static final Log _logger = LogFactory.getLog(OAuthCookieNameSet.class);
}
