/*
 * Contract for running Gremlin scripts on a graph. Eval streams results through the exchange's
 * writer, the internal methods return collected text or JSON, set applies new configuration, and
 * close releases resources.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs.query;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsConfig;

import java.io.Closeable;
import java.util.List;

import org.apache.wink.json4j.JSONObject;

public interface IPgsQueryProvider extends Closeable {

    public List<String> internalEval(String query) throws DatasetProviderException;

    public JSONObject internalSelect(String query) throws DatasetProviderException;

    /*
     * The caller of this method needs to serialize as desired.
     */

    public void eval(GremlinExchange conneg) throws DatasetProviderException;

    void set(IPgsConfig pgsConfig);
}
