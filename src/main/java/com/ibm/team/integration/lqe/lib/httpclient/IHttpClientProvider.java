package com.ibm.team.integration.lqe.lib.httpclient;

import java.security.Principal;

import org.apache.http.client.HttpClient;

/**
 * Supplies clients whose requests carry the credentials of a given principal.
 */
public interface IHttpClientProvider
{
  /**
   * Return an http client acting as the supplied user.
   * @param user User to impersonate
   * @return An HttpClient with all of the required credentials to act
   *         as the supplied user
   */
  HttpClient getHttpClient(Principal user);
}
