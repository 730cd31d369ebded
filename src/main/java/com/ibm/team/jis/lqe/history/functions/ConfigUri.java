/*
 * SPARQL function with no arguments that returns, as a URI node, the metric configuration URI held
 * in the query context, or a fixed placeholder URI when the context holds none.
 */
package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.function.FunctionBase0;
import com.hp.hpl.jena.sparql.util.Context;
import com.ibm.team.integration.lqe.lib.dataset.query.ServiceUtil;

public class ConfigUri extends FunctionBase0 {

    @Override
    public NodeValue exec() {
        final Context ctx = getContext();
        // Checking isDefined first means an absent symbol never reaches createURI.
        if (ctx.isDefined(ServiceUtil.symMetricConfigUri)) {
            return NodeValue.makeNode(NodeFactory.createURI(getContext().getAsString(ServiceUtil.symMetricConfigUri)));
        }
        //fallback when no configuration is set in the context
        return NodeValue.makeNode(NodeFactory.createURI("http://jazz.net/ns/lqe/metrics/gensym/no-configuration")); //$NON-NLS-1$
    }

}
