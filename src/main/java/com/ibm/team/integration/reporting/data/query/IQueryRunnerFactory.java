/*
 * Declares how a BaseQueryRunner is obtained for a query id and an EndpointBean.
 */
package com.ibm.team.integration.reporting.data.query;

import com.ibm.team.integration.reporting.model.beans.EndpointBean;

public interface IQueryRunnerFactory {

    public BaseQueryRunner createQueryRunner(String queryId, EndpointBean endpoint) ;

}
