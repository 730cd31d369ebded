package com.ibm.team.integration.reporting.model.qb;

import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A Query Builder abstraction for a query expression.
 */
abstract public class QB_Expression extends QB_Base
{
  // The expression type is used to determine how it combines with a list of
  // SPARQL expressions.
  // Required expressions do not match SPARQL lists, but when combined with
  // Optional will force them to be optional.
  // Optional expressions test for existence when in a SPARQL list, and then know
  // if they need to be wrapped in a OPTIONAL block.
  // NOT_EXISTS expressions are in a SPARQL list and indicate that their children
  // have been converted into a NOT EXISTS expression. They will be ignored if
  // they are converted into a single expression.
  public enum QB_ExpressionType
  {
    Required, Optional, NotExists
  }


  /**
   * Every expression starts as Required; only subclasses can change it through setExpressionType.
   */
  private QB_ExpressionType expressionType;

  private boolean initialized = false;

  private boolean injectClassComment = true;

  // Indentation is two spaces
  private static final String indentationSpaces = "  ";

  // Line comment prefix
  // Depends on the language of the query
  protected String commentPrefix;

  private Set<QB_Variable> variables = new HashSet<QB_Variable>();

  public QB_Expression(QB_GlobalData globalData)
  {
    super(globalData);

    // The comment prefix is fixed once, at construction. Any language other than SPARQL or GREMLIN
    // gets the SQL "-- " prefix.
    QB_Base.QB_QueryLanguage queryKind = getQueryLanguage();
    if (queryKind == QB_Base.QB_QueryLanguage.SPARQL)
      // SPARQL comments start with #
      this.commentPrefix = "# ";
    else if (queryKind == QB_Base.QB_QueryLanguage.GREMLIN)
      this.commentPrefix = "// ";
    else
      // SQL comments start with --
      this.commentPrefix = "-- ";

    this.expressionType = QB_ExpressionType.Required;
  }

  /**
   * Subclasses call this from their own initialize after checking their inputs. It always returns
   * true, and generateQuery writes nothing until it has run.
   */
  protected boolean initialize(boolean addDefaultComment)
  {
    initialized = true;

    setInjectClassComment(addDefaultComment);

    return initialized;
  }


  @Override
  public boolean equals(Object obj)
  {
    // Same object?
    boolean isEqual = false;

    // SPARQL expressions are created by each type they represent, and most of
    // them cannot have more than 1 instance in a query - the only exception is
    // a group resource. So the assumption to determine equality is that the
    // types are the same. Since this method is not used other then when
    // generating the SPARQL query anyway, this approximation is good enough.
    if (obj instanceof QB_Expression)
    {
      QB_Expression that = (QB_Expression) obj;
      // Equality depends only on the concrete class, so two instances of the same class are equal
      // whatever their content. Subclasses that can occur more than once in a query narrow this by
      // also comparing their own fields.
      isEqual = this.getClass().equals(that.getClass());
    }

    return isEqual;
  }

  /**
   * Set whether to have this expression include a comment of its class name.
   * By default it will be generated. Comments can be turned off by calling
   * this to set the flag to false.
   * 
   * @param addDefaultComment
   *          True if a default comment should be generated for this expression,
   *          false otherwise.
   */
  protected void setInjectClassComment(boolean addDefaultComment)
  {
    this.injectClassComment = addDefaultComment;
  }

  /**
   * @return The type of this expression.
   */
  public QB_ExpressionType getExpressionType()
  {
    return expressionType;
  }

  protected void setExpressionType(QB_ExpressionType type)
  {
    this.expressionType = type;
  }

  /**
   * Create a variable used in this expression, and add it to the list.
   * 
   * @param name
   *          Name to use for the new variable.
   * @return A new variable.
   */
  protected QB_Variable createVariable(String name)
  {
    QB_Variable variable = this.createAbstractionInstance(QB_Variable.class);
    variable.initialize(name);
    // Variables go into a HashSet, so a variable equal to one already recorded is not added a
    // second time.
    this.variables.add(variable);

    return variable;
  }

  /**
   * Returns the set of variables used in this expression.
   * 
   * @return The variables added by calls to createVariable().
   */
  public Set<QB_Variable> getVariablesUsed()
  {
    // This is a read-only view, not a copy, so variables created later still show up in it.
    return Collections.unmodifiableSet(this.variables);
  }

  /**
   * Gets the query support formatter, using the global data stored in this
   * class.
   * 
   * @return The formatter object.
   */
  protected QB_Formatter getFormatter()
  {
    return this.getGlobalData(QB_Formatter.class);
  }

  public String formatShortId(String shortId)
  {
    return getFormatter().formatShortId(shortId);
  }

  /**
   * Implement this method to generate the SPARQL query in this abstraction
   * object to the stream. Note that the semantics of the expression type of
   * this object is handled by the containing class compound.
   * 
   * @param query
   *          Stream to write to.
   * @param indent
   *          Indentation level to use.
   */
  abstract public void doGenerateQuery(StringBuilder query, int indent);

  public final void generateQuery(StringBuilder query, int indent)
  {
    // A null builder or an uninitialized instance writes nothing and only logs an error.
    if (query == null || !this.initialized)
    {
      logError("Abstraction instance was not initialized.", null);
      return;
    }

    // Switch on an expression comment
    if (this.injectClassComment)
      injectComment(query, indent, null);

    // Generate the query in the derived class
    doGenerateQuery(query, indent);
  }

  /**
   * A null comment writes the prefix plus toString(). Otherwise it writes the simple class name, a
   * colon and the text. For example, a SPARQL QB_CompoundAND with "x" gives "# QB_CompoundAND: x".
   * A newline comes first only when the builder already holds text, so the output never starts
   * with a blank line.
   */
  public void injectComment(StringBuilder query, int indent, String comment)
  {
    // Need a newline except for start of empty stream
    if (query.length() > 0)
      appendNewline(query, indent);

    // Write out the comment
    if (comment == null)
    {
      String commentStr = this.commentPrefix + this.toString();
      query.append(commentStr);
    }
    else
    {
      String commentStr = this.commentPrefix + this.getClass().getSimpleName() + ": ";
      query.append(commentStr).append(comment);
    }
  }

  /**
   * Each indent level adds two spaces, so indent 3 gives a newline and six spaces. An indent of
   * zero or less adds no spaces.
   */
  public void appendNewline(StringBuilder query, int indent)
  {
    // Need a newline
    query.append(QueryBuilderConstants.newLine);

    // Add indentation
    for (int i = 0; i < indent; i++)
      query.append(indentationSpaces);
  }
}
