package com.ibm.team.integration.reporting.model.qb.sparql;

import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_IfThenElse;

public class Sparql_IfThenElse extends QB_IfThenElse
{
    /**
     * Construct a new instance
     * @param globalData
     */
    public Sparql_IfThenElse(QB_GlobalData globalData)
    {
        super(globalData);
    }

    /**
     * Write the SPARQL expression for the IF THEN ELSE
     * @param query the builder to write the query
     * @param indent the outline indent
     */
    @Override
    public void doGenerateQuery(StringBuilder query, int indent)
    {
        // Without a condition, COALESCE yields the then expression when it is bound and without
        // error, otherwise the else expression. Then and else expressions must be set in both
        // forms.
        if (getCondition() == null) {
            // no condition: take the then expression if bound, else the else expression
            query.append("COALESCE( ");
            getThenExpression().generateQuery(query, indent);
            query.append(", ");
            getElseExpression().generateQuery(query, indent);
            query.append(")");
        } else {
            query.append("IF( ");
            getCondition().generateQuery(query, indent);
            query.append(", ");
            getThenExpression().generateQuery(query, indent);
            query.append(", ");
            getElseExpression().generateQuery(query, indent);
            query.append(")");
        }

    }
}
