/*
 * Renders a conditional expression as one Gremlin step. With no condition it emits coalesce(then,
 * else); with a condition it emits choose(condition, then, else). Each argument is generated and
 * then trimmed with Gremlin_Utils.removeLastPeriod before a comma or the closing parenthesis. The
 * closing ")." lets the next step chain on.
 */
package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.ibm.team.integration.reporting.model.qb.QB_Expression;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_IfThenElse;
import com.ibm.team.integration.reporting.model.qb.QB_Variable;

public class Gremlin_IfThenElse extends QB_IfThenElse {

   public Gremlin_IfThenElse(QB_GlobalData globalData) {
      super(globalData);
   }

   @Override
   public void doGenerateQuery(StringBuilder query, int indent) {
      // A null condition selects coalesce, which takes the then branch if it yields results and
      // the else branch otherwise.
      if (getCondition() == null) {
         query.append("coalesce( ");
         formatExpressionString(getThenExpression(), query, indent);
         Gremlin_Utils.removeLastPeriod(query);
         query.append(", ");
         formatExpressionString(getElseExpression(), query, indent);
         Gremlin_Utils.removeLastPeriod(query);
         query.append(").");
      } else {
         query.append("choose( ");
         formatExpressionString(getCondition(), query, indent);
         Gremlin_Utils.removeLastPeriod(query);
         query.append(", ");
         formatExpressionString(getThenExpression(), query, indent);
         Gremlin_Utils.removeLastPeriod(query);
         query.append(", ");
         formatExpressionString(getElseExpression(), query, indent);
         Gremlin_Utils.removeLastPeriod(query);
         query.append(").");
      }
   }

   /**
    * A variable is written as a select(...) of its string form, not generated, so the branch reads
    * a value bound earlier in the traversal.
    */
   private void formatExpressionString(QB_Expression expression, StringBuilder query, int indent) {
      if (expression instanceof QB_Variable) {
         QB_Variable variable = (QB_Variable) expression;
         query.append("select(").append(variable).append(").");
      } else {
         expression.generateQuery(query, indent);
      }
   }

}
