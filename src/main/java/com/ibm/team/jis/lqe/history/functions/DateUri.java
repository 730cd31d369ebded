package com.ibm.team.jis.lqe.history.functions;

import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.function.FunctionBase0;
import com.ibm.team.integration.lqe.lib.dataset.query.ServiceUtil;

/**
 * Returns the metric date URI set in the query context.
 */
public class DateUri extends FunctionBase0 {

    /**
     * Unlike ConfigUri, this applies no fallback when the date URI symbol is missing from the
     * context.
     */
    @Override
    public NodeValue exec() {
        return NodeValue.makeNode(NodeFactory.createURI(getContext().getAsString(ServiceUtil.symMetricDateUri)));
    }

}
