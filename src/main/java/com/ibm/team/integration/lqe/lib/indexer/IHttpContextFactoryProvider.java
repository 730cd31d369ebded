/*
 * Hands out the IHttpContextFactory through one getter.
 */
package com.ibm.team.integration.lqe.lib.indexer;

import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;

public interface IHttpContextFactoryProvider {

    IHttpContextFactory getHttpContextFactory();
}
