/*
 * Rewrites a SPARQL query string by adding a filter built from request input, and optionally a
 * LIMIT. Both modifySparql entry points parse the text with Utils.createQuery. They build a Jena
 * expression from plain name/value parameters, an XPath condition tree, or multi-valued lists. The
 * expression is attached as HAVING when the query groups or aggregates, otherwise as a FILTER in
 * the WHERE group or around the compiled algebra. Each filter name passes through
 * validateVariableName, and names it rejects are silently dropped rather than failing the request.
 */
package com.ibm.team.integration.reporting.data.utils;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.algebra.AlgebraGenerator;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.OpAsQuery;
import com.hp.hpl.jena.sparql.algebra.op.OpFilter;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.core.VarExprList;
import com.hp.hpl.jena.sparql.expr.E_Add;
import com.hp.hpl.jena.sparql.expr.E_Bound;
import com.hp.hpl.jena.sparql.expr.E_Coalesce;
import com.hp.hpl.jena.sparql.expr.E_Equals;
import com.hp.hpl.jena.sparql.expr.E_Function;
import com.hp.hpl.jena.sparql.expr.E_GreaterThan;
import com.hp.hpl.jena.sparql.expr.E_GreaterThanOrEqual;
import com.hp.hpl.jena.sparql.expr.E_LessThan;
import com.hp.hpl.jena.sparql.expr.E_LessThanOrEqual;
import com.hp.hpl.jena.sparql.expr.E_LogicalAnd;
import com.hp.hpl.jena.sparql.expr.E_LogicalNot;
import com.hp.hpl.jena.sparql.expr.E_LogicalOr;
import com.hp.hpl.jena.sparql.expr.E_NotEquals;
import com.hp.hpl.jena.sparql.expr.E_Regex;
import com.hp.hpl.jena.sparql.expr.E_Str;
import com.hp.hpl.jena.sparql.expr.E_StrContains;
import com.hp.hpl.jena.sparql.expr.E_StrLowerCase;
import com.hp.hpl.jena.sparql.expr.Expr;
import com.hp.hpl.jena.sparql.expr.ExprAggregator;
import com.hp.hpl.jena.sparql.expr.ExprFunction1;
import com.hp.hpl.jena.sparql.expr.ExprTransformCopy;
import com.hp.hpl.jena.sparql.expr.ExprTransformer;
import com.hp.hpl.jena.sparql.expr.ExprList;
import com.hp.hpl.jena.sparql.expr.ExprVar;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.expr.nodevalue.NodeValueString;
import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.sparql.syntax.ElementBind;
import com.hp.hpl.jena.sparql.syntax.ElementFilter;
import com.hp.hpl.jena.sparql.syntax.ElementGroup;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;
import com.ibm.team.integration.reporting.common.xpath.XPathCondition;
import com.ibm.team.integration.reporting.common.xpath.XPathLogicalOperator;
import com.ibm.team.integration.reporting.common.xpath.XPathRelationalOperator;
import com.ibm.team.integration.reporting.common.xpath.interfaces.ILogicalOperator;
import com.ibm.team.integration.reporting.common.xpath.interfaces.IRelationalOperator;
import com.ibm.team.integration.reporting.data.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.TemplateVariableBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.constants.ServletConstants;
import com.ibm.team.integration.reporting.model.exceptions.IncongruentVariableException;
import com.ibm.team.integration.reporting.model.exceptions.InfoInsufficientException;
import com.ibm.team.integration.reporting.model.exceptions.SparqlParseException;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderParser;
import com.ibm.team.integration.reporting.model.utils.FilterUtil;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Holds only static helpers; the single static field is the logger, so calls share no mutable
 * state.
 */
public class SparqlUtils {
	private static Logger logger = Logger.getLogger(SparqlUtils.class.getName());
	
	/**
	 * Non-empty httpParameters win over fieldsCondition, so an XPath condition is ignored whenever
	 * any plain parameter is present. Returns the original query text unchanged when neither
	 * yields an expression and no limit is applied.
	 */
	public static String modifySparql(QueryBean query, XPathCondition fieldsCondition, Map<String, String> httpParameters, int limit) throws SparqlParseException, IncongruentVariableException, InfoInsufficientException {
		String queryString = query.getQueryString();
		
		// Update the query according to the filter
		Expr expr = null;
		if (httpParameters != null && httpParameters.size() > 0) {
			expr = generateSparqlFunction(query, httpParameters);
		} else if (fieldsCondition != null) {
			expr = generateSparqlFunction(query, fieldsCondition);
		}
		
		Query sparqlQuery = Utils.createQuery(queryString);
		
		// The limit is added only when the query has no positive LIMIT of its own, so a stored
		// LIMIT is never overridden.
		if (limit > 0 && sparqlQuery.getLimit() <= 0) {
			sparqlQuery.setLimit(limit);
			queryString = sparqlQuery.toString();
		}
		
		// sparqlQuery already carries any limit set above, so each branch below re-serializes it
		// and keeps that LIMIT.
		if (expr != null) {
			List<ExprAggregator> aggList = sparqlQuery.getAggregators();
			VarExprList groupByList = sparqlQuery.getGroupBy();
			
			// Apply HAVING - if we have an Aggregate or a GROUP BY in the Query, apply as HAVING,
			//   otherwise apply as a FILTER
			
			if (groupByList.size() > 0 || aggList.size() > 0) {
				sparqlQuery.addHavingCondition(expr);
				queryString = sparqlQuery.toString();
				
			} else {
			
				ElementFilter filter = new ElementFilter(expr);
	
				// updateURL sparql filters that are not in aggregate query.
				Element queryEle = sparqlQuery.getQueryPattern();
				
				// A plain group pattern can take extra elements directly; any other pattern shape
				// goes through the algebra branch below.
				if (queryEle instanceof ElementGroup) {
					ElementGroup whereClause = (ElementGroup) queryEle;
					Set<Var> ddFilterVars = expr.getVarsMentioned();
					final Map<String, ExprVar> ddFilterBindVars = new HashMap<>();
					// we have expression variables, perform BIND
					for (Var ddFilterVar : ddFilterVars) {
						ExprVar ddFilterBINDVar = new ExprVar(ddFilterVar.getVarName() + "_ddFilter");
						ddFilterBindVars.put(ddFilterVar.getVarName(), ddFilterBINDVar);
						ExprList expList = new ExprList(new ExprVar(ddFilterVar.getVarName()));
						// for null values, return blank string as value
						expList.add(new NodeValueString(""));
						E_Coalesce coalesce = new E_Coalesce(expList);
						whereClause.addElement(new ElementBind(ddFilterBindVars.get(ddFilterVar.getVarName()).asVar(), coalesce));
					}
					// replace expression variables with BINDed variables, except inside bound()
					filter = new ElementFilter(ExprTransformer.transform(new ExprTransformCopy() {
						@Override
						public Expr transform(ExprFunction1 func, Expr expr1) {
							if (func instanceof E_Bound) {
								return func;
							}
							return super.transform(func, expr1);
						}
						@Override
						public Expr transform(ExprVar nv) {
							if (ddFilterBindVars.containsKey(nv.getVarName())) {
								return ddFilterBindVars.get(nv.getVarName());
							}
							return nv;
						}
					}, expr));
					whereClause.addElement(filter);
					logger.debug(SGSMessages.getString(SGSMessages.RestDataService_updateURL, new String[] { sparqlQuery.toString() }));
					queryString = sparqlQuery.toString();
				} else {
					// Query body is not group, then use the algebra operations to restructure query
					AlgebraGenerator ag = new AlgebraGenerator();
					// Compiles the query to algebra, wraps it in a filter op, and turns it back
					// into a query, so patterns that are not an ElementGroup can still be
					// filtered.
					Op op = ag.compile(sparqlQuery);				
					op = OpFilter.filter(expr, op);
					Query query2 = OpAsQuery.asQuery(op);
					logger.debug(SGSMessages.getString(SGSMessages.RestDataService_updateURL, new String[] { query2.toString() }));
					queryString = query2.toString();
				}
			}
		}
		
		return queryString;
	}

	/**
	 * Applies filters from names mapped to value lists, without the limit handling or the COALESCE
	 * rebinding used by the other overload. Unbound variables therefore fail the filter here.
	 */
	public static String modifySparql(QueryBean query, Map<String, List<String>> filterNameAndValues) throws SparqlParseException, IncongruentVariableException, InfoInsufficientException {
		String queryString = query.getQueryString();
		
		Query sparqlQuery = Utils.createQuery(queryString);
		
		// Update the query according to the filter
		Expr expr = null;
		if (filterNameAndValues != null && filterNameAndValues.size() > 0) {
			expr = generateSparqlMultiValueFunction(query, filterNameAndValues);
		} 
	
		
		if (expr != null) {
			List<ExprAggregator> aggList = sparqlQuery.getAggregators();
			VarExprList groupByList = sparqlQuery.getGroupBy();
			
			// Apply HAVING - if we have an Aggregate or a GROUP BY in the Query, apply as HAVING,
			//   otherwise apply as a FILTER
			
			if (groupByList.size() > 0 || aggList.size() > 0) {
				sparqlQuery.addHavingCondition(expr);
				queryString = sparqlQuery.toString();
				
			} else {
			
				ElementFilter filter = new ElementFilter(expr);
	
				// updateURL sparql filters that are not in aggregate query.
				Element queryEle = sparqlQuery.getQueryPattern();
				if (queryEle instanceof ElementGroup) {
					ElementGroup whereClause = (ElementGroup) queryEle;
					whereClause.addElement(filter);
					
					logger.debug(SGSMessages.getString(SGSMessages.RestDataService_updateURL, new String[] { sparqlQuery.toString() }));
					queryString = sparqlQuery.toString();
				} else {
					AlgebraGenerator ag = new AlgebraGenerator();
					Op op = ag.compile(sparqlQuery);				
					op = OpFilter.filter(expr, op);
					Query query2 = OpAsQuery.asQuery(op);
					logger.debug(SGSMessages.getString(SGSMessages.RestDataService_updateURL, new String[] { query2.toString() }));
					queryString = query2.toString();
				}
			}
		}
		
		return queryString;
	}

	/**
	 * Converts an XPath condition tree recursively into a Jena expression. Returns null when
	 * nothing usable remains, for example when every field name is rejected or an operator has no
	 * mapping.
	 */
	private static Expr generateSparqlFunction(QueryBean query, XPathCondition fieldsCondition) throws IncongruentVariableException, SparqlParseException {
		logger.debug(SGSMessages.getString(SGSMessages.RestDataService_xpathFilterCondition, new String[] { fieldsCondition.toString() }));
		
		Object result = null;

		if (fieldsCondition instanceof XPathLogicalOperator) {
			XPathLogicalOperator logical = (XPathLogicalOperator) fieldsCondition;

			// A logical node needs at least two nested conditions, since the first two are read by
			// index.
			List<XPathCondition> list = logical.getNestedConditions();

			Expr left = generateSparqlFunction(query, list.get(0));
			Expr right = generateSparqlFunction(query, list.get(1));
			
			// Index 1 is removed before index 0 so that the second removal still targets the
			// original first item. The caller's nested list is shortened, so converting the same
			// object a second time sees fewer conditions.
			list.remove(1);
			list.remove(0);

			// Null sides are skipped, so an AND whose one side was dropped reduces to the other
			// side alone. Any remaining conditions are then folded in left to right.
			if (logical.getLogicalComparsionType().equals(ILogicalOperator.LogicalOperator.AND)) {
				if (left != null && right != null) {
					result = new E_LogicalAnd(left, right);
				} else if (left != null) {
					result = left;
				} else if (right != null) {
					result = right;
				}

				// Extra conditions are folded only when the first two produced something; if both
				// were null, the rest are ignored.
				if (result != null && !logical.getNestedConditions().isEmpty()) {
					for (XPathCondition condition : list) {
						Expr nestedRight = generateSparqlFunction(query, condition);
						if (nestedRight != null) {
							result = new E_LogicalAnd((Expr) result, nestedRight);
						}
					}
				}
			} else if (logical.getLogicalComparsionType().equals(ILogicalOperator.LogicalOperator.OR)) {
				if (left != null && right != null) {
					result = new E_LogicalOr(left, right);
				} else if (left != null) {
					result = left;
				} else if (right != null) {
					result = right;
				}

				if (result != null && !logical.getNestedConditions().isEmpty()) {
					for (XPathCondition condition : list) {
						Expr nestedRight = generateSparqlFunction(query, condition);
						if (nestedRight != null) {
							result = new E_LogicalOr((Expr) result, nestedRight);
						}
					}
				}

			}
		} else if (fieldsCondition instanceof XPathRelationalOperator) {
			XPathRelationalOperator relational = (XPathRelationalOperator) fieldsCondition;

			// A null name means the field is not a query variable; the whole condition is then
			// dropped.
			String name = validateVariableName(query, relational.getFieldName());
			String value = relational.getValue();
			value = Utils.decodeForHTML(value);

			// ignore non-existent variables.
			if (name != null && value != null) {
				IRelationalOperator.RelationalOperator operator = relational.getOperator();

				// The sentinel values map onto bound(): "= IS_NULL" becomes !bound(?v) and "!=
				// IS_NULL" becomes bound(?v). Any other operator with a sentinel leaves result
				// null.
				if ("IS_NULL".equalsIgnoreCase(value)) {
					
					Expr variable = new ExprVar(name);
					Expr bound = new E_Bound(variable);
					if (operator.equals(IRelationalOperator.RelationalOperator.Equals)) {
						result = new E_LogicalNot(bound);
					} else if (operator.equals(IRelationalOperator.RelationalOperator.NotEquals)) {
						result = bound;
					}
				} else if ("IS_NOT_NULL".equalsIgnoreCase(value)) {
					
					Expr variable = new ExprVar(name);
					Expr bound = new E_Bound(variable);
					if (operator.equals(IRelationalOperator.RelationalOperator.Equals)) {
						result = bound;
					} else if (operator.equals(IRelationalOperator.RelationalOperator.NotEquals)) {
						result = new E_LogicalNot(bound);
					}
				} else {

					// By default the variable is compared as a string via str(?v) against a plain
					// string literal.
					Object lhs = new E_Str(new ExprVar(name));
					Expr exprRight = new NodeValueString(value);
					// For a yyyy-MM-dd value, the local midnight is shifted by getTimeZoneDelta
					// and printed with a literal Z. Example: a delta of {-5, -30} turns 2020-03-15
					// into 2020-03-14T18:30:00.000Z. The variable side is then cast with
					// xsd:dateTime.
					if (isDateString(value)) {
						// convert to appropriate timezone.
						int offsetArr[] = getTimeZoneDelta();
						 // Create Date from provided string from URL
					      SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
					      try{
						      java.util.Date date = dateformat.parse(value);
						      // shift the date by the timezone delta and print it as a UTC dateTime
						      Calendar fixedDate = GregorianCalendar.getInstance();
						      fixedDate.setTime(date);
						      if(offsetArr!=null && (offsetArr[0]!=0 || offsetArr[1]!=0)){
						    	  fixedDate.add(Calendar.HOUR_OF_DAY, offsetArr[0]);
						    	  fixedDate.add(Calendar.MINUTE, offsetArr[1]);
						      }
						      SimpleDateFormat printFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
							  Expr valueDTZ = NodeValue.makeDateTime(printFormat.format(fixedDate.getTime()));
							  exprRight = valueDTZ;
					      } catch (ParseException e){
					    	  // An unparseable date-shaped value aborts the whole conversion with
					    	  // this message key rather than dropping the condition.
					    	  throw new SparqlParseException("SaveQueryBuilder_InvalidFilterNumber");
					      }
					  
						lhs = new E_Function("http://www.w3.org/2001/XMLSchema#dateTime",new ExprList(new ExprVar(name)));
					}
					
					// Date comparisons treat the value as a whole day [d, d+P1D): "=" tests both
					// bounds, ">" starts at the next day, "<=" ends before the next day, and "!="
					// falls outside the day. ">=" and "<" need no adjustment and share the plain
					// branches.
					if (operator.equals(IRelationalOperator.RelationalOperator.Equals)) {
						if(isDateString(value)) {
							result = new E_LogicalAnd(
								new E_GreaterThanOrEqual((Expr)lhs, exprRight),
								new E_LessThan((Expr)lhs, new E_Add(exprRight, NodeValue.makeDuration("P1D")))					
								);			
						} else {
							result = new E_Equals((Expr)lhs, exprRight);
						}
					} else if (operator.equals(IRelationalOperator.RelationalOperator.GreaterThan)) {
						if(isDateString(value)) {
							result = new E_GreaterThanOrEqual((Expr)lhs, new E_Add(exprRight, NodeValue.makeDuration("P1D")));
						} else {
							result = new E_GreaterThan((Expr)lhs, exprRight);
						}
					} else if (operator.equals(IRelationalOperator.RelationalOperator.GreaterThanOrEqual)) {
						result = new E_GreaterThanOrEqual((Expr)lhs, exprRight);
					} else if (operator.equals(IRelationalOperator.RelationalOperator.LessThan)) {
						result = new E_LessThan((Expr)lhs, exprRight);
					} else if (operator.equals(IRelationalOperator.RelationalOperator.LessThanOrEqual)) {
						if(isDateString(value)) {
							result = new E_LessThan((Expr)lhs, new E_Add(exprRight, NodeValue.makeDuration("P1D")));
						} else {
							result = new E_LessThanOrEqual((Expr)lhs, exprRight);
						}
					} else if (operator.equals(IRelationalOperator.RelationalOperator.NotEquals)) {
						if(isDateString(value)) {
							result = new E_LogicalOr(
									new E_LessThan((Expr)lhs, exprRight),
									new E_GreaterThanOrEqual((Expr)lhs, new E_Add(exprRight, NodeValue.makeDuration("P1D")))
									);			
									
						} else {
							result = new E_NotEquals((Expr)lhs, exprRight);
						}
					}
				}
			}
		}

		if (result != null) {
			logger.debug(SGSMessages.getString(SGSMessages.RestDataService_generateFilterExpr, new String[] { result.toString() }));
		}
		return (Expr) result;
	}

	/**
	 * Builds str(?name) = "value" for each accepted parameter and ANDs them in the map's iteration
	 * order. Null values and rejected names are skipped, and an empty result returns null.
	 */
	private static Expr generateSparqlFunction(QueryBean query, Map<String, String> httpParameters) throws IncongruentVariableException {
		Set<String> varNames = httpParameters.keySet();

		Object result = null;

		for(String name : varNames) {
			String varName = validateVariableName(query, name);
			String varValue = httpParameters.get(name);
			
			// ignore non-existent variables.
			if (varName != null && varValue != null) {
				E_Equals equals = new E_Equals(new E_Str(new ExprVar(varName)),new NodeValueString(varValue));
				result = result == null ? equals : new E_LogicalAnd((Expr) result, (Expr) equals);
			}
		}
		
		if (result != null) {
			logger.debug(SGSMessages.getString(SGSMessages.RestDataService_generateFilterExpr, new String[] { result.toString() }));
		}
		return (Expr) result;
	}
	
	/**
	 * Each variable's values are combined into one OR or range expression, and the per-variable
	 * expressions are ANDed. Template variable names are skipped entirely.
	 */
	private static Expr generateSparqlMultiValueFunction(QueryBean query, Map<String, List<String>> filterNameAndValues) throws IncongruentVariableException {
		Set<String> varNames = filterNameAndValues.keySet();

		Object result = null;

		List<TemplateVariableBean> templateVars = query.getTemplateVariables();
		
		for(String name : varNames) {
			String varName = null;
			
			// ignore template variables
			if (templateVars != null) {
				boolean isTemplateVar = false;
				for (TemplateVariableBean v : templateVars) {
					String s = v.getName();
					if (name.equals(s)) {
						isTemplateVar = true;
						break; 
					}
				}
				if (isTemplateVar) {
					continue;
				}
			}

			if (varName== null) {
				varName = validateVariableName(query, name);
			}
			
			List<String> values = filterNameAndValues.get(name);
			
			// ignore non-existent variables.
			if (values != null && values != null && varName != null) {
				Object valueExpr = null;
				
				// A single value is split into items by FilterUtil.parseCommaSeparatedItems, and
				// each item becomes a text match. Example: "open,closed" gives a contains test on
				// "open" OR one on "closed".
				if (values.size() == 1) {
					// are multiple, comma separated values specified
					List<String> multiValues = FilterUtil.parseCommaSeparatedItems(values.get(0));
					for (int index = 0; index < multiValues.size(); index++) {
						String text = multiValues.get(index);
						Expr filterExpr = createTextFilterExpression(varName, text);
						valueExpr = valueExpr == null ? filterExpr : new E_LogicalOr((Expr)valueExpr, filterExpr);	
					}
				
				} else if (values.size() == 2 && findFilterType(varName, query)  == QueryBuilderParser.NodeFilterType.Date
						&& isDateString(values.get(0)) && isDateString(values.get(1))) {
					// genrate code for date intervals
					StringBuffer sb = new StringBuffer("T00:00:00Z"); //$NON-NLS-1$
					// Two date-shaped values on a date-typed variable form the inclusive range
					// [from, to+P1D) against the raw variable, with no time zone shift. Example:
					// 2020-01-01 and 2020-01-31 keep values before 2020-02-01T00:00:00Z.
					NodeValue fromDate = NodeValue.makeDateTime(values.get(0) + sb.toString());
					NodeValue toDate = NodeValue.makeDateTime(values.get(1) + sb.toString());
					ExprVar var = new ExprVar(varName);
					Expr subExpr1 = new E_GreaterThanOrEqual(var,fromDate);
					Expr subExpr2 = new E_LessThan(var, new E_Add(toDate, NodeValue.makeDuration("P1D")));
					valueExpr = new E_LogicalAnd(subExpr1, subExpr2);
					
				} else {
			
					// multiple values for a variable are ORed together
					for (String value : values) {
						// Any other list is matched by exact string equality, with the values
						// ORed.
						E_Equals equals = new E_Equals(new E_Str(new ExprVar(varName)),new NodeValueString(value));
						valueExpr = valueExpr == null ? equals : new E_LogicalOr((Expr) valueExpr, (Expr) equals);
					}
				}
				result = result == null ? valueExpr : new E_LogicalAnd((Expr) result, (Expr) valueExpr);
			}
		}
		
		if (result != null) {
			logger.debug(SGSMessages.getString(SGSMessages.RestDataService_generateFilterExpr, new String[] { result.toString() }));
		}
		return (Expr) result;
	}

	
	/**
	 * Chooses between a case-insensitive substring test and a case-insensitive regex built from
	 * '*' wildcards.
	 */
	private static Expr createTextFilterExpression(String varName, String value) {
		Expr leftExp = new E_Str(new ExprVar(varName));
		
		// quoted value check
		if (value.length() >= 2) {
			for (String q : new String[] {"'", "\""}) {
				if (value.startsWith(q) && value.endsWith(q)) {
					// strip the quotes and match as a plain substring
					value = value.substring(1, value.length() - 1);
					
					return new E_StrContains(new E_StrLowerCase(leftExp), new NodeValueString(value.toLowerCase()));
				}
			}
		}
		
		int digitCount = 0;
		int wildCardCount = 0;
		int letterAndSpaces = 0;
		int length = value.length();
		for (int i = 0; i < length; i++) {
			char ch = value.charAt(i);
			if (Character.isDigit(ch)) {
				digitCount++;
			} else if (Character.isLetter(ch) || Character.isWhitespace(ch)) {
				letterAndSpaces++;
			} else if (ch == '*') {
				wildCardCount++;
			} 
		}
		
		// Wildcard mode is used only when the text has at least one '*' and nothing but digits,
		// letters, whitespace and '*'. A value like "a-b*" therefore falls through to a literal
		// substring match.
		int otherCharacters = length - digitCount - letterAndSpaces - wildCardCount;
		if (wildCardCount > 0 && otherCharacters == 0) {
			// wildcard processing
			boolean digitAndWildcard = false;
			// Values made only of digits and '*' are anchored at both ends; values with letters
			// are not.
			if (digitCount  + wildCardCount == length) {
				digitAndWildcard = true;
			}
						 
			StringBuffer sb = new StringBuffer();
			// Each literal character is wrapped in [ ] so it matches itself, and each '*' except a
			// trailing one becomes ".*". Example: "ab*" gives ".*[a][b]", and "12*3" gives
			// "^[1][2].*[3]$". A leading '*' already yields ".*", so no second prefix is added.
			for (int i = 0; i < length; i++) {
				char ch  = value.charAt(i);
				boolean last = i +1 == length;			
				if (ch == '*') {
					if (!last) {
						sb.append(".*");   //$NON-NLS-1$
					}
				} else {
					if (i == 0) {
						if (digitAndWildcard) {
							sb.append('^');
						} else {
							sb.append(".*");  //$NON-NLS-1$
						}
					}
					sb.append('[').append(ch).append(']');
					if (last) {
						if (digitAndWildcard) {
							sb.append('$');
						}
					}
				}
			}
			return new E_Regex(leftExp, sb.toString(), "i"); //$NON-NLS-1$
		}
		// otherwise, match string 
		return new E_StrContains(new E_StrLowerCase(leftExp), new NodeValueString(value.toLowerCase()));
	}
	
	/**
	 * Checks only the shape dddd-dd-dd; null returns false.
	 */
	private static boolean isDateString(String dateString) {
		if (dateString != null && dateString.matches("\\d{4}-\\d{2}-\\d{2}")) { //$NON-NLS-1$
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The first data type entry with a matching name decides the result. xsd:date and xsd:dateTime
	 * give Date; any other type, or no match, gives Text.
	 */
	private static QueryBuilderParser.NodeFilterType findFilterType(String varName, QueryBean query) {
		for (VariableBean var : query.getDataTypes()) {
			if (varName.equals(var.getName())) {
				String type = var.getType();
				if (type.equals("xsd:date") || type.equals("xsd:dateTime")) {  //$NON-NLS-1$  //$NON-NLS-2$
					return QueryBuilderParser.NodeFilterType.Date; 
				} else {
					break;
				}
			}
		}
		
		return QueryBuilderParser.NodeFilterType.Text;
	}
	
	 
	/**
	 * Returns the name when it is accepted and null when the caller should ignore it. Reserved
	 * request parameter names are always rejected first.
	 */
	private static String validateVariableName(QueryBean query, String varName) throws IncongruentVariableException {
		if (ServletConstants.RESERVED_PARANETERS.contains(varName)) {
			return null;
		}
		
		List<VariableBean> variables = query.getDataTypes();
		for (VariableBean v : variables) {
			if (v.getName().equals(varName)) {
				return varName;
			}
		}
		
		// A name not listed in the data types is still accepted when "?name)" appears at a
		// position after the first character of the query text.
		String queryString = query.getQueryString();
		// also accept a variable that appears directly before a closing parenthesis in the query text
		int index= queryString.indexOf(Character.valueOf('?') + varName + ')');
		if (index > 0) {
			return varName;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the negated offset of the calendar's time zone as {hours, minutes}, including
	 * daylight saving if active now. The calendar built with a Locale carries the default time
	 * zone. Example: +05:30 is 19800000 ms, giving {-5, -30}.
	 */
	private static int[] getTimeZoneDelta(){
		int[] ofSet = new int[2];
	  	Locale locale = ServletThreadContext.getCurrent().getServletRequest().getLocale();
	  	if ( locale != null ) {
	  		java.util.Calendar c = new java.util.GregorianCalendar(locale);
	    	TimeZone tz = c.getTimeZone();
	    	// timezone related logic to set the back date
	    	int offsetMillis = tz.getRawOffset();
	    	// check for daylightSavings.
	    	if(tz.inDaylightTime(new Date()))
	    		offsetMillis = offsetMillis + tz.getDSTSavings(); 
	    	// negated offset split into hours and minutes
	    	ofSet[0]= -(offsetMillis/1000/60/60);
	    	// The minus applies before %, so the minutes keep the same sign as the hours.
	    	ofSet[1]= -(offsetMillis/1000/60)%60;
	  	}
	  	else{
	  		// Without a locale, the array stays {0, 0}, and the caller then skips the date shift.
	  		logger.error("SparqlUtils.getTimeZoneDelta() : Unable to determine locale. Using GMT timzone");
	  	}
	
		return ofSet;
	 }	

}
