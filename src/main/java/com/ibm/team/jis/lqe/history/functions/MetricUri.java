/*
 * SPARQL function with no arguments that wraps the string stored in the query context under
 * ServiceUtil.symMetricUri in a URI node.
 */
package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.function.FunctionBase0;
import com.ibm.team.integration.lqe.lib.dataset.query.ServiceUtil;

/**
 * Returns the URI of the current metric metadata.
 */
public class MetricUri extends FunctionBase0 {

    @Override
    public NodeValue exec() {
        return NodeValue.makeNode(NodeFactory.createURI(getContext().getAsString(ServiceUtil.symMetricUri)));
    }

}
