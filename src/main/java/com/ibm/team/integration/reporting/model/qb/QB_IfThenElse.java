/*
 * Holds a condition and then/else expressions for a subclass to render; initialize succeeds only
 * when both branches are non-null, and it turns off the default class-name comment.
 */
package com.ibm.team.integration.reporting.model.qb;

/**
 * A Query Builder abstraction for an expression running different code
 * depending upon a condition.
 */
abstract public class QB_IfThenElse extends QB_Expression
{
  private QB_Expression condition;
  private QB_Expression thenExpr;
  private QB_Expression elseExpr;

  public QB_IfThenElse(QB_GlobalData globalData)
  {
    super(globalData);

    // SPARQL expressions
    this.condition = null;
    this.thenExpr = null;
    this.elseExpr = null;
  }

  public boolean initialize(QB_Expression condition,
          QB_Expression thenExpression, QB_Expression elseExpression)
  {
    // The condition may be null; only the two branches are required.
    boolean initOK = (thenExpression != null && elseExpression != null);

    this.condition = condition;
    this.thenExpr = thenExpression;
    this.elseExpr = elseExpression;
    // All three fields are stored even when the check fails, so getters can return partial state
    // after a false result.
    if (initOK && super.initialize(false))
      return true;

    return false;
  }

  public QB_Expression getCondition()
  {
    return this.condition;
  }

  public QB_Expression getThenExpression()
  {
    return this.thenExpr;
  }

  public QB_Expression getElseExpression()
  {
    return this.elseExpr;
  }
}
