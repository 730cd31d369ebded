/*
 * Principal for a request authenticated through a JTS-delegated OAuth principal. The name, roles
 * and token pair are read straight from the wrapped OAuthPrincipal. The user URI, display name and
 * mail are fetched over HTTP on first use and then cached in fields. getUserUri calls the JTS
 * current-user service using an HTTP client and context built for this principal. getUserName and
 * getUserMail both go through getWhoamiData, which needs that URI and reads the user's RDF
 * document with the admin client and a client-credentials context.
 */
package com.ibm.team.jis.lqe.auth.inbound.jtsdelegated;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.impl.PropertyImpl;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpUnauthorizedException;
import com.ibm.team.integration.lqe.lib.httpclient.rdf.RDFModelResponseHandler;
import com.ibm.team.integration.lqe.lib.httpcontext.HttpContextConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.jis.lqe.auth.inbound.AbstractExtendedPrincipal;
import com.ibm.team.jis.lqe.auth.inbound.IExtendedPrincipal;
import com.ibm.team.jis.lqe.discovery.jts.JtsDiscoveryHelper;
import com.ibm.team.jis.lqe.http.HttpClientManager;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.Consts;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class JtsDelegatedAuthPrincipal extends AbstractExtendedPrincipal implements IExtendedPrincipal {

  /**
   * Must be non-null, since the constructor and every delegating getter dereference it.
   */
  private InboundJtsDelegatedAuthHandler.OAuthPrincipal p = null;
  private String                userUri          = null;
  private String                userName         = null;
  private String                userMail         = null;
  /**
   * This is computed once, in the constructor, and never changes afterwards.
   */
  private boolean               funtionalUser    = false;
  private final IHttpContextFactory     httpContextFactory;
  private final JtsDiscoveryHelper jtsDiscoveryHelper;
  
  public JtsDelegatedAuthPrincipal(
      InboundJtsDelegatedAuthHandler.OAuthPrincipal p,
      IHttpContextFactory httpContextFactory,
      JtsDiscoveryHelper jtsDiscoveryHelper) {
    this.p = p;
    this.httpContextFactory = httpContextFactory;
    this.jtsDiscoveryHelper = jtsDiscoveryHelper;
    
    // An empty token and an empty secret give true. A token "abc" with an empty secret gives
    // false. Both values must be non-null, because isEmpty is called on them.
    this.funtionalUser = p.getAccessToken().isEmpty() && p.getTokenSecret().isEmpty();
  }

  @Override
  public String getName() {
    return p.getName();
  }

  @Override
  public String[] getRoles() {
    return p.getRoles();
  }

  public String getAccessToken() {
    return p.getAccessToken();
  }

  public String getTokenSecret() {
    return p.getTokenSecret();
  }
  
  @Override
  public boolean isFunctionalUser() {
    return this.funtionalUser;
  }
  
  @Override
  public boolean equals(Object obj) {
    // Only the name and the token pair are compared, so two principals can be equal even when
    // their roles or cached user data differ.
    if (obj instanceof JtsDelegatedAuthPrincipal) {
      JtsDelegatedAuthPrincipal dap = (JtsDelegatedAuthPrincipal)obj;
      if (dap.getName().equals(this.getName()) &&
          dap.getAccessToken().equals(this.getAccessToken()) &&
          dap.getTokenSecret().equals(this.getTokenSecret())) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  @Override
  public String getUserUri() throws IOException {
    // Null means the URI has not been fetched yet. A failed request leaves the field null, so the
    // next call tries again.
    if (this.userUri == null) {
      URI currentUserServiceUri = URI.create(jtsDiscoveryHelper.getCurrentUserServiceUrl());
      HttpClient httpClient = HttpClientManager.getUserHttpClient(this);
      HttpContext userContext = httpContextFactory.createContext(this);
      // A URI without an explicit port yields -1 here, which HttpHost treats as the scheme's
      // default port.
      HttpHost host = new HttpHost(currentUserServiceUri.getHost(), currentUserServiceUri.getPort(), currentUserServiceUri.getScheme());
      HttpRequest whoamiReq = new HttpGet(currentUserServiceUri.toString());
      HttpResponse whoamiResp = null;
      try { 
        whoamiResp = httpClient.execute(host, whoamiReq, userContext);
        int status = whoamiResp.getStatusLine().getStatusCode();
        // Both 401 and 403 are reported as an auth failure. Any other status outside 200–299, for
        // example 404 or 500, becomes a plain IOException carrying the status.
        if (status == HttpServletResponse.SC_UNAUTHORIZED || status == HttpServletResponse.SC_FORBIDDEN) {
          throw new HttpUnauthorizedException();
        }
        if (status < 200 || status >= 300) {
          throw new IOException("Current user request failed with status " + status);
        }
        // The whole response body, untrimmed, is taken as the user URI.
        this.userUri = EntityUtils.toString(whoamiResp.getEntity());
      } finally {
        // On success toString has already read the entity. This call releases the connection on
        // the error paths.
        if (whoamiResp != null && whoamiResp.getEntity() != null) {
          EntityUtils.consume(whoamiResp.getEntity());
        }
      }
    }
    return this.userUri;
  }
  
  /**
   * Use the uri to retrieve the user information 
   */
  @Override
  public String getUserName() throws IOException {
    // If the user has no FOAF name, the field stays null and every call repeats the fetch.
    if (this.userName == null) {
      getWhoamiData();
    }
    return this.userName;
  }

  @Override
  public String getUserMail() throws IOException {
    if (this.userMail == null) {
      getWhoamiData();
    }
    return this.userMail;
  }
  
  /**
   * Name and mail are filled from one request, so whichever of getUserName or getUserMail runs
   * first also sets the other field when its property exists.
   */
  private void getWhoamiData() throws IOException {
    HttpClient client = HttpClientManager.getAdminHttpClient();
    HttpContext context = httpContextFactory.createContext(HttpContextConstants.CLIENT_CREDS_USER);
    // getUserUri may itself make the first HTTP call, to the current-user service.
    URI userUri = URI.create(getUserUri());
    HttpHost host = new HttpHost(userUri.getHost(), userUri.getPort(), userUri.getScheme());
    HttpRequest userReq = new HttpGet(userUri.toString());
    userReq.setHeader("Accept", "application/rdf+xml");
    
    Model model =  client.execute(host, userReq, new RDFModelResponseHandler(userUri.toString()), context);
    
    // The model returns a resource for the URI even when the document does not describe it. In
    // that case both properties are null and neither field is set.
    Resource userResource = model.getResource(userUri.toString());
    // Jena returns null for a missing property, so a user without a FOAF name or mbox leaves the
    // matching field null.
    Statement nameStatement = userResource.getProperty(new PropertyImpl("http://xmlns.com/foaf/0.1/", "name"));
    Statement mboxStatement = userResource.getProperty(new PropertyImpl("http://xmlns.com/foaf/0.1/", "mbox"));
    if (nameStatement != null) {
      this.userName = nameStatement.getLiteral().getString();
    }
    if (mboxStatement == null) {
      return;
    }
    this.userMail = URLDecoder.decode(URI.create(mboxStatement.getResource().getURI()).toURL().getPath(), Consts.UTF_8.toString());
  }

}
