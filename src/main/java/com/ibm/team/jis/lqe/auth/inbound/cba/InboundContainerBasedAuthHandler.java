package com.ibm.team.jis.lqe.auth.inbound.cba;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpUnauthorizedException;
import com.ibm.team.jis.lqe.auth.inbound.IExtendedPrincipal;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthHandler;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;

/**
 * Handler that leaves Basic authentication to the servlet container and maps the container's roles
 * onto the two roles in allRoles.
 */
public class InboundContainerBasedAuthHandler implements IInboundAuthHandler {

  private static Log          logger    =
                                            LogFactory.getLog(InboundContainerBasedAuthHandler.class);

  private static final String allRoles[] = new String[] {"JazzUsers", "JazzAdmins" };

  public final static String LOGOUT_REQUESTED = "lqe.auth.inbound.cba.logoutRequested";

  @Override
  public void respondWithChallenge(HttpServletRequest req, HttpServletResponse resp,
      HttpUnauthorizedException t) throws IOException {
    // look for our custom cookie attached to the request, which indicates that a logout was attempted
    Cookie authCookie = null;
    // getCookies() returns null when the request carries no cookies.
    Cookie[] cookies = req.getCookies();
    if (cookies != null) {
      for (Cookie c : cookies) {
        if ("lqe.authIdentifier".equals(c.getName())) {
          authCookie = c;
          break;
        }
      }
    }
    // Return HTTP_UNAUTORIZED (401) with Authorization header: "BASIC"
    // This should cause browsers to discard credentials
    resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    // A bare "Basic" challenge with no realm.
    resp.setHeader("WWW-Authenticate", "Basic");

    // logout-requested cookie found, expire the auth cookie
    if ((authCookie != null) && LOGOUT_REQUESTED.equals(authCookie.getValue())) {
      authCookie.setValue("");
      authCookie.setMaxAge(0); // for remove we have to set age 0
      resp.addCookie(authCookie);
    }

  }

  /**
   * Every failure ends in HttpUnauthorizedException: a missing header, a header that does not
   * decode to "id:password", a pending logout cookie, or a failed container login.
   */
  @Override
  public IExtendedPrincipal getPrincipal(HttpServletRequest req)
    throws HttpUnauthorizedException {
    String header = req.getHeader("Authorization");
    if (header != null) {
      // look for our custom cookie value comming from a logout attempt
      Cookie[] cookies = req.getCookies();
      if (cookies != null) {
        for (Cookie c : cookies) {
          if ("lqe.authIdentifier".equals(c.getName())
              && LOGOUT_REQUESTED.equals(c.getValue())) {
            // A pending logout wins over any credentials the browser resends, so the client keeps
            // getting challenged until respondWithChallenge expires the cookie.
            throw new HttpUnauthorizedException();
          }
        }
      }
      String[] userIdAndPass = getUserIdAndPasswordFromBasicAuthHeader(header);
      // Decoded credentials with no colon split into one element and are rejected here.
      if (userIdAndPass != null && userIdAndPass.length == 2) {
        try {
          // Log in when the container has no identity yet, or log out and in again when the
          // existing identity is another user; the servlet API throws ServletException if login
          // is called once an identity exists.
          if (req.getUserPrincipal() == null) {
            req.login(userIdAndPass[0], userIdAndPass[1]);
          } else if (!userIdAndPass[0].equals(req.getUserPrincipal().getName())) {
            req.logout();
            req.login(userIdAndPass[0], userIdAndPass[1]);
          }

          // We can now try to set the roles.
          List<String> roles = new ArrayList<String>();
          // is role check disabled?
          boolean roleCheckDisabled = Boolean.parseBoolean(System.getProperty("lqe.cba.roleCheckDisabled"));
          // When the system property lqe.cba.roleCheckDisabled is "true" (any case), every user
          // gets both roles. Any other value, or no value, uses the container's role checks.
          for (String r : allRoles) {
            if (roleCheckDisabled || req.isUserInRole(r)) {
              roles.add(r);
            }
          }

          return new CbaPrincipal(
              userIdAndPass[0],
              userIdAndPass[1], roles.toArray(new String[roles.size()]));

        } catch (ServletException se) {
          throw new HttpUnauthorizedException();
        }
      }
    }
    throw new HttpUnauthorizedException();
  }

  @Override
  public void handleCallback(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // Not used
  }

  /**
   * Returns null when the header is not "Basic <token>" or decoding fails. Otherwise returns one
   * or two elements, e.g. "user:pa:ss" gives "user" and "pa:ss".
   */
  private static String[] getUserIdAndPasswordFromBasicAuthHeader(String header) {
    StringTokenizer st = new StringTokenizer(header);
    if (st.hasMoreTokens()) {
      String basic = st.nextToken();
      // The scheme matches in any case. Tokens after the encoded credentials are ignored.
      if (basic.equalsIgnoreCase("basic") && st.hasMoreTokens()) {
        try {
          String credentials = new String(Base64.decodeBase64(st.nextToken()), Consts.UTF_8);

          // split on the first colon only, the password may contain colons
          return credentials.split(":", 2);
        } catch (Exception e) {
          // The warning has no exception detail; the stack trace is logged only at debug level.
          logger.warn(Messages.getServerString("InboundContainerBasedAuthHandler.exceptionDecodingAuthHeader")); //$NON-NLS-1$
          logger.debug("", e); //$NON-NLS-1$
        }
      }
    }
    return null;
  }
}
