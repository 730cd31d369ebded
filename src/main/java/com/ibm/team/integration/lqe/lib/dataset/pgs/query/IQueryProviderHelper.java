/*
 * Supplies the strings a query is checked against: the access contexts for a user and the
 * selections for a query.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs.query;

import com.ibm.team.integration.lqe.lib.dataset.QueryProviderException;

import java.security.Principal;
import java.util.Collection;

public interface IQueryProviderHelper {

    public Collection<String> getAccessContexts(Principal user) throws QueryProviderException;

    public Collection<String> getSelects(String query) throws QueryProviderException;

}
