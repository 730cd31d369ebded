package com.ibm.team.integration.lqe.lib.httpclient;

import java.io.IOException;

/**
 * Receives each response body as an in-memory string, together with the URL it came from.
 */
public interface IResponseDelegate
{
  /**
   * Delegate to handle a response body.
   * @param responseContent
   * @param url
   * @throws IOException
   */
  void delegate(String responseContent, String url) throws IOException;
}
