package com.ibm.team.integration.reporting.data.utils;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.STParseException;
import com.ibm.team.integration.reporting.common.utils.StringtemplateUtil;
import com.ibm.team.integration.reporting.common.xpath.FieldsParameterParser;
import com.ibm.team.integration.reporting.common.xpath.XPathCondition;
import com.ibm.team.integration.reporting.common.xpath.XPathElement;
import com.ibm.team.integration.reporting.common.xpath.XPathException;
import com.ibm.team.integration.reporting.data.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.TemplateVariableBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.constants.ServletConstants;
import com.ibm.team.integration.reporting.model.constants.StringTemplateDataType;
import com.ibm.team.integration.reporting.model.constants.XSDTypeMap;
import com.ibm.team.integration.reporting.model.exceptions.GremlinParseException;
import com.ibm.team.integration.reporting.model.exceptions.IncongruentVariableException;
import com.ibm.team.integration.reporting.model.exceptions.InfoInsufficientException;
import com.ibm.team.integration.reporting.model.exceptions.InvalidDataTypeException;
import com.ibm.team.integration.reporting.model.exceptions.SPARQLRuntimeException;
import com.ibm.team.integration.reporting.model.exceptions.SparqlParseException;
import com.ibm.team.integration.reporting.model.qb.QueryBuilderParser_QB;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderParser_SPARQL;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderParser_SQL;
import com.ibm.team.integration.reporting.model.utils.FilterUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class Utils extends com.ibm.team.integration.reporting.model.utils.Utils {

	private static Logger logger = Logger
			.getLogger(Utils.class.getName());


	/**
	 * @param query Sparql query bean
	 * @param fields xpath query parameter
	 * @return query string after modified with xpath, fields, etc.
	 * @throws SparqlParseException 
	 * @throws IncongruentVariableException
	 * @throws InfoInsufficientException
	 */
	public static String modifyQueryForFields(QueryBean query, String fields, int limit) throws SparqlParseException, InfoInsufficientException, IncongruentVariableException {
		String queryString = query.getQueryString();
		if (queryString != null && fields != null && fields.length() > 0) {

			XPathCondition fieldsCondition = null;
			try {
				fields = URLDecoder.decode(fields, "UTF-8");
			} catch (Exception e) {
			}
			FieldsParameterParser fieldParser = new FieldsParameterParser(fields);
			try {
				XPathElement root = fieldParser.parse();
				if (root.hasNestedElements() && root.getNestedElements().get(0).getElementName().equals("results")) {
					XPathElement subdir = root.getNestedElements().get(0);
					if (subdir.hasNestedElements() && subdir.getNestedElements().get(0).getElementName().equals("result")) {
						XPathElement result = subdir.getNestedElements().get(0);
						fieldsCondition = result.getFilterCondition();
					}
				}
			} catch (XPathException e1) {
				IncongruentVariableException qe = new IncongruentVariableException("DataService_updateQuery_invalidVariable", e1, new String[]{e1.getClass().getName()});
				logger.info(qe.getMessage());
				throw qe;
			}

			if (query.isSparqlQuery()) {
				queryString = SparqlUtils.modifySparql(query, fieldsCondition, null, limit);
			} else if (query.isGremlinQuery()) {
				// no-op
			} else if (query.isSqlQuery()) {
				queryString = SqlUtils.modifySqlQuery(query, fieldsCondition, null, limit);
			}
		}
		return queryString;
	}

	
	/**
	 * @param query Sparql query bean
	 * @param httpParameterMap HTTP filter parameters, key: field name, value: field values
	 * @return query string after modified with filter
	 * @throws IncongruentVariableException
	 * @throws SparqlParseException 
	 */
	public static String modifyQueryForHttpParameters(QueryBean query, Map<String, String[]> httpParameterMap, int limit) throws SparqlParseException, InfoInsufficientException, IncongruentVariableException {
		String queryString = query.getQueryString();
		if (queryString != null && httpParameterMap != null && httpParameterMap.size() > 0) {
			Map<String, String> httpParameters = Utils.getQueryVariableParameters(query, httpParameterMap);
			if (httpParameters.size() > 0) {
				if (query.isSparqlQuery()) {
					queryString = SparqlUtils.modifySparql(query, null, httpParameters, limit);
				} 
				if (query.isGremlinQuery()) {
					// no-op
				} else if (query.isSqlQuery()) {
					queryString = SqlUtils.modifySqlQuery(query, null, httpParameters, limit);
				} 
				
			}
		}
		return queryString;
	}
	
	/**
	 * @param endpoint endpoint for running query
	 * @return the configured default query result limit
	 */
	public static int getQueryResultsLimit(EndpointBean endpoint) {
		int limit = 0;

		limit = AppConfiguration.getInstance().getQueryResultsLimit();
		return limit;
	}

	/**
	 * @param query Sparql query bean
	 * @param limit limit value
	 * @return query string after modified with limit parameter
	 * @throws SparqlParseException 
	 * @throws IncongruentVariableException
	 * @throws InfoInsufficientException
	 */
	public static String modifyQueryForLimitParameter(QueryBean query, int limit) throws SparqlParseException, InfoInsufficientException, IncongruentVariableException {
		String queryString = query.getQueryString();
		if (queryString != null && limit > 0) {
			if (query.isSparqlQuery()) {
				queryString = SparqlUtils.modifySparql(query, null, null, limit);
			} else {
				if (query.isGremlinQuery()) {
					// no-op
				} else if (query.isSqlQuery()) {
					queryString = SqlUtils.modifySqlQuery(query, null, null, limit);
				}
			}
		}
		return queryString;
	}


	/**
	 * @param queryB QueryBean instance
	 * @param httpParameters parameter map from http request
	 * @return map with defined query variables only
	*  @throws IncongruentVariableException 			
	 */
	private static Map<String, String> getQueryVariableParameters(QueryBean queryB, Map<String, String[]> httpParameters) throws IncongruentVariableException {
		Map<String, String> newParameters = new HashMap<String, String>();

		Set<String> pKeys = httpParameters.keySet();
		for (String pKey : pKeys) {
			if (!"pName".equals(pKey) && !"pVal".equals(pKey)) {
				logger.debug(SGSMessages.getString(SGSMessages.RestDataService_parameter,
						new String[]{pKey}));
				String validatedKey = validateFilterField(queryB, pKey);
				if(validatedKey != null) {
					String pVal = httpParameters.get(validatedKey)[0];
					newParameters.put(validatedKey, pVal);
					logger.debug(SGSMessages.getString(SGSMessages.RestDataService_realParameter,
							new String[]{validatedKey, pVal}));
				}
			}
		}
		return newParameters;
	}

	/**
	 * Get all variable names and values as a map from query bean
	 * @param query
	 * @param params
	 * @return
	 * @throws SPARQLRuntimeException
	 * @throws InvalidDataTypeException
	 */
	public static Map<String, Object> getQueryParameterValues(QueryBean query, Map<String, String[]> params) throws SPARQLRuntimeException, InvalidDataTypeException{

		Map<String, Object> parameterValues = new HashMap<String, Object>();
		boolean isRelmQuery = query.isRelmQuery();

		List<TemplateVariableBean> templateParameters = query.getTemplateVariables();

		if (!query.isTemplate() || (templateParameters == null) || (templateParameters.size() <= 0)) {
			return parameterValues;
		}

		Map<String, Object> runtimeValuesFromRequest = Utils.getTemplatevarMap(params);

		if (runtimeValuesFromRequest.size() <= 0) {
			return parameterValues;
		}

		Map<String, Object> defaultValuesFromQuery = Utils.getDefaultTemplatevarMap(query);

		for (TemplateVariableBean tempParam : templateParameters) {
			String paramName = tempParam.getName();
			Object paramValue = runtimeValuesFromRequest.get(paramName);

			if (paramValue == null) {
				// If no values were specified, check whether there is a list
				// of comma separated name/values
				String prefix = paramName + FilterUtil.VARIABLE_NAME_SEPARATOR;
				for (String key : runtimeValuesFromRequest.keySet()) {
					if (key.startsWith(prefix)) {
						paramValue = runtimeValuesFromRequest.get(key);
						break;
					}
				}
			}

			if (paramValue == null) {
				// Still nothing found
				paramValue = defaultValuesFromQuery.get(paramName);			
			}
			if (paramValue != null) {
				if (isRelmQuery && (paramValue instanceof String)) {
					// RELM does not need single quotes 
					String strParamValue = (String) paramValue;
					if (strParamValue.startsWith("'") && strParamValue.endsWith("'") && strParamValue.length() >= 2) {
						paramValue = strParamValue.substring(1, strParamValue.length() - 1);
					}
				} else if (query.isManual() && query.getTemplateString() != null && query.getTemplateString().length() > 0) {
					// Run a manual query with the generated template string
					String value = null;
					String templateString = query.getTemplateString();
					if (paramValue instanceof List<?>) {
						List<?> possibleValuesList = (List<?>) paramValue;						
						value = createTemplateParameterValue(paramName, possibleValuesList, templateString, query.isSparqlQuery(), query.isGremlinQuery(), query.isSqlQuery());
					} else if (paramValue instanceof String) {
						value = (String) paramValue;
						List<String> values = FilterUtil.parseCommaSeparatedItems(value);
						if (values.size() > 0) {
							value = createTemplateParameterValue(paramName, values, templateString, query.isSparqlQuery(), query.isGremlinQuery(), query.isSqlQuery());
						}
					}
					if (value != null) {
						paramValue = value;
					}
				} 
				StringTemplateDataType.validateDataTypeWithVal(paramName, paramValue, tempParam.getDataType());
				parameterValues.put(paramName, paramValue);
			}
		}
		return parameterValues;
	}

	/**
	 * Create the template parameter value specific to the query context
	 * 
	 * E.g. For SPARQL query string, "?role dcterms:title <$role$>" and =="1","2", it should generate
	 * "?role dcterms:title <1> || ?role dcterms:title <2>"
	 * 
	 * @param possibleValuesList
	 * @param templateString
	 * @param isSparql
	 * @return
	 */
	private static String createTemplateParameterValue(String templateVariableName, List<?> possibleValuesList, String templateString, boolean isSparql, boolean isGremlin, boolean isSql) throws InvalidDataTypeException {
		String paramValue = null;

		// Normalize any whitespace.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < templateString.length(); ++i) {
			char ch = templateString.charAt(i);
			if (Character.isWhitespace(ch)) ch = ' ';
			sb.append(ch);
		}
		templateString = sb.toString();

		String templateVar = new StringBuilder().append('$').append(templateVariableName).append('$').toString();
		int i = templateString.indexOf(templateVar);
		int varEndIndex = 0;
		char startQuote = 0;
		char endQuote = 0;
		if (i > 0) {
			varEndIndex = i + templateVar.length();
			final char ch = templateString.charAt(i - 1);
			if (ch == '\'' || ch == '"' || ch == '<') {
				startQuote = ch;
				endQuote = templateString.charAt(varEndIndex);
				++varEndIndex;
			}
			--i;
		}
		// Find the next token
		while (i-- > 0) {
			char ch = templateString.charAt(i);
			if (ch == '(' || Character.isWhitespace(ch)) {
				// Continue
			} else {
				break;
			} 
		}
		int end = i;
		int start = end >= 0 ? skipToNextToken(templateString, end, true) : -1;
		if (start >= 0 && start <= end) {
			String operator = templateString.substring(start, end + 1).trim();
			String leftOperand = null;
			boolean templateVarIsLeftOperand = false;
			String OrOperator = isSparql ? " || " : " OR ";
			String AndOperator = isSparql ? " && " : " AND ";
			String AndOrOperator = OrOperator;
			if (isValidOperator(operator)) {
				int startOperatorIndex = start - 1;
				start = skipToNextToken(templateString, startOperatorIndex, true);
				// include the SPARQL variable indicator in the operand
				if (isSparql && start > 0 && templateString.charAt(start - 1) == '?') {
					start--;
				}
				leftOperand = templateString.substring(start, startOperatorIndex + 1).trim();
				// looking for a NOT
				if (Character.isLetter(operator.charAt(0)) && leftOperand.equalsIgnoreCase("not")) {
					// negative operator
					AndOrOperator = AndOperator;
					operator = templateString.substring(start, end + 1);
					startOperatorIndex = start - 1;
					start = skipToNextToken(templateString, startOperatorIndex, true);
					leftOperand = templateString.substring(start, startOperatorIndex).trim();
				} else if (operator.equals("!=") || operator.equals("<>")) {
					AndOrOperator = AndOperator;
				}
			} else {
				// We may have an operand on the right side of the template
				templateVarIsLeftOperand = true;
				start = varEndIndex;
				end = skipToNextToken(templateString, start, false);
				operator = templateString.substring(start, end + 1).trim();
				if (isCompareOperator(operator)) {
					start = end + 1;
					end = skipToNextToken(templateString, start, false);
					leftOperand = templateString.substring(start, end + 1).trim();
				}
			}
			if (leftOperand == null || operator.equalsIgnoreCase("IN") || operator.toUpperCase().endsWith(" IN")) {
				// Combine all possible values into one list expression
				String separator = ",";
				if (startQuote != 0 && endQuote != 0) {
					separator = new StringBuilder().append(endQuote).append(separator).append(startQuote).toString();
				}
				sb = new StringBuffer();
				for (Object value : possibleValuesList) {
					if (sb.length() > 0) {
						sb.append(separator);
					}
					if (value instanceof String) {
						value = escapeQuote((String) value, startQuote, isSparql, templateVariableName);
					}
					sb.append(value);
				}
				paramValue = sb.toString();
			} else {
				// Expand the template expression for each possible value with
				// AND/OR operator
				boolean likeOperator = operator.toUpperCase().endsWith("LIKE");
				sb = new StringBuffer();	
				int count = possibleValuesList.size();
				if (templateVarIsLeftOperand && count > 1) {
					// For interval queries
					sb = new StringBuffer();
					for (int index = 0; index < count; ++index) {
						Object value = possibleValuesList.get(index);
						if (value instanceof String) {
							String s = escapeQuote((String) value, startQuote, isSparql, templateVariableName);
							if (likeOperator) {
								// Replace wildcard for like operator
								s = s.replace("*", "%");
							}
							if (startQuote != 0 && endQuote != 0) {
								s = new StringBuilder().append(startQuote).append(s).append(endQuote).toString();
							}
							value = s;
						}
						if (index == 0) {
							sb.append(value).append(' ').append(operator).append(' ').append(leftOperand);
						} else if (index + 1 < count) {
							sb.append(AndOrOperator).append(leftOperand).append(' ').append(operator).append(' ').append(value);
						} else {
							sb.append(AndOrOperator).append(value);
						}
					}
				} else {
					// For select queries
					for (Object value : possibleValuesList) {
						boolean isUnassigned = (value instanceof String && QueryBuilderConstants.filterUnassigned.equalsIgnoreCase((String)value));
						if (isUnassigned) {
							value = "-1";
						}							

						if (sb.length() > 0) {
							// Multiple match - generate a boolean expression
							sb.append(AndOrOperator).append(leftOperand).append(' ').append(operator).append(' ');
							if (startQuote != 0) {
								sb.append(startQuote);
							}
						}
						if (value instanceof String) {
							String s = escapeQuote((String) value, startQuote, isSparql, templateVariableName);
							if (likeOperator) {
								// Replace wildcard for like operator
								s = s.replace("*", "%");
							} 
							value = s;
						}
						sb.append(value);
						if (endQuote != 0) {
							sb.append(endQuote);
						}
						if (isUnassigned && !isSparql) {
							sb.append(AndOrOperator).append(leftOperand).append(" IS NULL");
						}
					}
				}
				if (startQuote != 0 && endQuote != 0) {
					if (sb.charAt(0) == startQuote) {
						sb.deleteCharAt(0);
					}
					if (sb.charAt(sb.length() - 1) == endQuote) {
						sb.setLength(sb.length() - 1);
					}
				}
				paramValue = sb.toString();
			}
		}
		if (paramValue == null) {
			// Fall back - get the first value
			if (!possibleValuesList.isEmpty()) {
				Object value = possibleValuesList.get(0);
				if (value != null) {
					paramValue = String.valueOf(value);
				}
			}
		}
		return paramValue;
	}

	/**
	 * Escape any single and double quotes. A value not in quotes must be an IRI where it stands
	 * inside <...> of SPARQL; elsewhere a number, a boolean or, in SPARQL, an IRI in <...>
	 */
	private static String escapeQuote(String s, char quote, boolean isSparql, String name) throws InvalidDataTypeException {
		s = s.trim();
		// strip existing quotes
		if (s.length() >= 2) {
			for (String q : new String[]{"'", "\""}) {
				if (s.startsWith(q) && s.endsWith(q)) {
					s = s.substring(1, s.length() - 1);
					break;
				}
			}
		}
		
		// escape all quotes
		if (quote == '\'' || quote == '"') {
			if (s.indexOf(quote) != -1) {
				if (isSparql) {
					String quoteString = String.valueOf(quote);
					s = s.replace(quoteString, new StringBuilder().append('\\').append(quoteString).toString());				
				} else {
					String quoteString = String.valueOf(quote);
					s = s.replace(quoteString, new StringBuilder().append(quoteString).append(quoteString).toString());				
				}
			}
		} else {
			boolean isIri = quote == '<' && isSparql;
			String iri = "[^\\x00-\\x20<>\"{}|^`\\\\]*";
			if (!s.matches(isIri ? iri : "[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?|(?i:true|false)" + (isSparql ? "|<" + iri + ">" : ""))) {
				throw new InvalidDataTypeException("DataService_invalid_dataType", name, s, isIri ? "uri" : "decimal");
			}
		}
		return s.trim();
	}
	
	/**
	 * @param s string
	 * @param startIndex starting point to skip
	 * @param reverse direction of skipping
	 * @return next index for variable, number, or zero
	 */
	private static int skipToNextToken(String s, int startIndex, boolean reverse) {
		int increment = reverse ? -1 : 1;
		int start = startIndex;
		// Skip white space
		while (start >= 0 && start < s.length() && Character.isWhitespace(s.charAt(start))) {
			start += increment;
		}
		char ch = s.charAt(start);
		String operators = "!=<>";
		// Skip safe operators
		if (operators.indexOf(ch) != -1) {
			int nextIndex = start + increment;
			if (nextIndex >= 0 && nextIndex < s.length()) {
				ch = s.charAt(start + increment);
				if (operators.indexOf(ch) != -1) {
					return nextIndex;
				} else {
					return start;
				}
			}
		}
		int bracketCount = 0;
		while (start >= 0 && start < s.length()) {
			ch = s.charAt(start);
			if (Character.isLetterOrDigit(ch) || ch == '.' || ch == '_') {
				// Skip letters
				start += increment;
				continue;
			}
			if (ch == '(') {
				// Skip opening brackets
				bracketCount += increment;	
				if (bracketCount == 0 && reverse) {
					start += increment;
					continue;
				}
			} else if (ch == ')') {
				// Skip closing brackets
				bracketCount -= increment;
			} else if (bracketCount == 0) {
				start -= increment;
			}
			if (bracketCount > 0) {
				start += increment;
				continue;
			}
			if (bracketCount < 0) { 
				start -= increment;
			}
			break;
		}
		if (start < 0) {
			start = 0;
		}
		return start;
	}

	/**
	 * @param operator operator to be checked
	 * @return true if it's a comparison operator
	 */
	private static boolean isCompareOperator(String operator) {
		final String[] operators = {"=", "<>", "!=", ">", ">=", "<", "<="};
		operator = operator.trim();
		for (String op : operators) {
			if (operator.equals(op)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param operator operator to be checked
	 * @return true if it's one of the operators
	 */
	private static boolean isValidOperator(String operator) {
		operator = operator.trim();
		if (isCompareOperator(operator)) {
			return true;
		}
		final String[] operators = {"IN", "LIKE"};
		for (String op : operators) {
			if (operator.equalsIgnoreCase(op)) {
				return true;
			}
		}
		return false;
	}

	public static void updateQueryBeanForTemplateInRuntime(QueryBean tempBean,
			Map<String, String[]> params) throws SPARQLRuntimeException, STParseException, ModelHandleException, SparqlParseException, GremlinParseException, InfoInsufficientException, InvalidDataTypeException {
		if (tempBean.isTemplate()) {

			String templateString = tempBean.getTemplateString();
			Map<String, Object> parameterValues = Utils.getQueryParameterValues(tempBean, params);
			String updatedQueryString;

			if (!parameterValues.isEmpty()) {
				updatedQueryString = StringtemplateUtil.getTemplateString(templateString, parameterValues);

				//check for variable names in query with the names defined in VariableBeans
				List<VariableBean> varBeansFromQueryBean = tempBean.getDataTypes();
				// From updatedQueryString, get the variable names (not @variablenames)
				List<String> varsFromQuery = getVarsFromQueryString(updatedQueryString, tempBean.getEndpoint());

				List<String> resultVars = new LinkedList<String>();
				List<Integer> varPos = new LinkedList<Integer>() ;
				for (VariableBean x : varBeansFromQueryBean) {
					resultVars.add(x.getName());
					varPos.add(x.getPosition());
				}
				// Compare the two lists. If they are different, construct a new VariableBeans object using the query
				// string vars and dataTypes from QueryBean@tempBean.

				if(!resultVars.equals(varsFromQuery)){
					List<VariableBean> newVarBeans =  new LinkedList<VariableBean>() ;
					for (int i = 0; i < varsFromQuery.size(); i++) {
						String varNameFromSparql = varsFromQuery.get(i);
						boolean found  = false;
						for(VariableBean varBean : varBeansFromQueryBean){
							if(varNameFromSparql.equalsIgnoreCase(varBean.getName())){
								newVarBeans.add(new VariableBean(varBean.getName(), varBean.getType(), varBean.getLabel(), i));
								found = true;
								break;
							}				
						}
						if(!found){
							newVarBeans.add(new VariableBean(varNameFromSparql, XSDTypeMap.getInstance().getDefaultTypeName(), "", i));
						}
					}
					// update varBeansFromQueryBean
					tempBean.setDataTypes(newVarBeans);
				}

			} else {
				Map<String, Object> defaultTempVarMap = Utils.getDefaultTemplatevarMap(tempBean);
				updatedQueryString = StringtemplateUtil.getTemplateString(templateString, defaultTempVarMap);
			} 

			tempBean.setQueryString(updatedQueryString);

		}

	}

	/**
	 * @param tempBean
	 * @return modified query string with filtered clause
	 */
	public static String updateDynamicallyFilteredQueryString(QueryBean tempBean, UserAccountBean userAccount, Map<String, String[]> params) throws ModelHandleException, SPARQLRuntimeException {
		String queryString = null;
		if (tempBean.isManual()) {
			queryString = updateDynamicallyFilteredManualQueryString(tempBean, params);
			tempBean.setQueryString(queryString);
			return queryString;
		} else {
			if (tempBean.isSparqlQuery()) {
				boolean useOldSparqlGenerator = AppConfiguration.getInstance().overrideQbGenerator();
				boolean testingQB = tempBean.getTitle() != null && tempBean.getTitle().startsWith("QB:");
				if (useOldSparqlGenerator && !testingQB) {
					queryString = QueryBuilderParser_SPARQL.getRuntimeQuery(tempBean, userAccount, params);
				} else {
					queryString = QueryBuilderParser_QB.getRuntimeQuery(tempBean, userAccount, params);
				}
			} else if (tempBean.isGremlinQuery()) {				
				queryString = QueryBuilderParser_QB.getRuntimeQuery(tempBean, userAccount, params);
			} else if (tempBean.isSqlQuery()) {
				queryString = QueryBuilderParser_SQL.getRuntimeQuery(tempBean, userAccount, params);
			}
		}
		tempBean.setQueryString(queryString);

		return queryString;
	}

	/**
	 * Want to ensure that the name provided is used by the query and used as a filter
	 * @param queryB querybean instance
	 * @param fieldName field name to be validated
	 * @return the same field name if valid
	 * @throws IncongruentVariableException
	 */
	private static String validateFilterField(QueryBean queryB, String fieldName)
			throws IncongruentVariableException {

		// Do not modify the query for these internal parameters
		if (ServletConstants.RESERVED_PARANETERS.contains(fieldName)) {
			return null;
		}
		List<VariableBean> variables = queryB.getDataTypes();

		//check if the variable name matches with one from the list
		for (VariableBean v: variables) 
		{
			if (v.getName().equals(fieldName))
			{
				return fieldName;
			    
			}
		}

		IncongruentVariableException qe = new IncongruentVariableException(
				"DataService_updateQuery_variableNotMatch", new String[]{fieldName});
		logger.info(qe.getMessage());
		throw qe;
	}

	/**
	 * @param query
	 * @return
	 * @throws SPARQLRuntimeException
	 */
	private static String updateDynamicallyFilteredManualQueryString( QueryBean query, Map<String, String[]> runtimeParams) throws SPARQLRuntimeException {		
		Map<String, ArrayList<String>> nameValuePairs = getRuntimeVarsFromParameterMap(runtimeParams, true, false);
		Map<String, List<String>> filterNameAndValues = new HashMap<String, List<String>>();
		for (String name : nameValuePairs.keySet()) {
			ArrayList<String> values = nameValuePairs.get(name);
			if (values != null && values.size() > 0) {
				filterNameAndValues.put(name, values);
			}
		}
		
		String queryString = query.getQueryString();
		try {
			if (query.isSparqlQuery()) {
				queryString = SparqlUtils.modifySparql(query, filterNameAndValues);
			} else if (query.isGremlinQuery()) {
				// no-op
			} else if (query.isSqlQuery()) {
				queryString = SqlUtils.modifySqlQuery(query, filterNameAndValues);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return queryString;
	}

}
