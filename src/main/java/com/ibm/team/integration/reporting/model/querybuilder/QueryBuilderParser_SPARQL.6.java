package com.ibm.team.integration.reporting.model.querybuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.metamodel.EnumerationValue;
import com.ibm.team.integration.reporting.common.metamodel.IMetaData;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.model.utils.FilterUtil;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds SPARQL filter text for query builder filters. Generated predicate variable names are
 * tracked per instance, so one parser instance never hands out the same indirection variable
 * twice.
 */
public class QueryBuilderParser_SPARQL extends QueryBuilderParser{
	
	/**
	 * Characters that cannot appear in a SPARQL variable name: '#', '%', ':', '.', '-' and the
	 * full-width and half-width forms ranges. Each one is replaced by '_'.
	 */
	private static String REGEX_INVALID_VAR_CHARS="[#%:.\uff01-\uff60\uffe0-\uffe6-]";
    private static String EMPTY_STRING="\"\"";
	
    private Map<String, QueryStatement> predicateIndirectionStatements = new HashMap<String, QueryStatement>();
    
	private String convertShortId(String shortId, IMetaData metaData, QueryStatement[] predicateStatement){
		if(metaData instanceof IMetaProperty &&((IMetaProperty)metaData).obtainValueIndirectly() &&predicateStatement!=null){
			String predicateVar = new StringBuilder("?").append(shortId.replaceAll(REGEX_INVALID_VAR_CHARS,"_")).toString();
			String newPredicateVar;
			int i = 1;
			// Finds the first free numbered variable. For example "dcterms:title" gives
			// "?dcterms_title1", or "?dcterms_title2" if the first is already registered.
			for(newPredicateVar = new StringBuilder(predicateVar).append(i++).toString(); predicateIndirectionStatements.get(newPredicateVar) !=null; newPredicateVar = new StringBuilder(predicateVar).append(i++).toString()){}
			predicateVar = newPredicateVar;
			
			String externalUri = new StringBuilder(String.valueOf('<')).append(metaData.getURI()).append('>').toString();
			QueryStatement  computePredicateStatement;
			// The union binds the variable to any resource declared owl:sameAs the external URI,
			// or to the external URI itself through BIND.
			UnionStatement union = new UnionStatement();
			union.add(new RdfTriple(predicateVar,"owl:sameAs", externalUri));
			String bindExternalUri = MessageFormat.format("BIND({0} as {1})", externalUri, predicateVar);
			union.add(new QueryStatement(bindExternalUri));
            computePredicateStatement = union;
            
			predicateIndirectionStatements.put(predicateVar,computePredicateStatement);
			shortId = predicateVar;
			// The caller receives the statement through slot 0. With a null array an indirect
			// property is not rewritten here and falls through to the later branches.
			predicateStatement[0] = computePredicateStatement;
		}else if("jrs:type".equals(shortId) && metaData instanceof IMetaProperty){
			IMetaType propertyOwner = (IMetaType)metaData.getOwner();
			// A property owned by a type with no supertypes maps to oslc:instanceShape; any other
			// owner maps to rdf:type.
			if(propertyOwner.getAllSuperTypes().size()==0){
				shortId = "oslc:instanceShape";
			}else{
				shortId = "rdf:type";
			}
		}else{
			  // for resource shape metamodels, rebuild the short id from the full URI using the short id's prefix
			if(metaData!=null && (metaData.getMetaModelKind()==IMetaModel.MetaModelKind.LQE_ResourceShape || metaData.getMetaModelKind()==IMetaModel.MetaModelKind.LQE_MergedShape)){
				IMetaModel metaModel=metaData.getMetaModel();
				String metaModelUri = metaModel.getURI();
				String metaDataUri = metaData.getURI();
				if(metaDataUri.startsWith(metaModelUri)){
					String metaModelPrefix = shortId.substring(0,shortId.indexOf(":")+1);
					shortId = metaDataUri.replace(metaModelUri, metaModelPrefix); 
				}
				
			}
			if(metaData!=null && "http://open-services.net/ns/rm#validatedByTestPlan".equals(metaData.getURI())){
	        	// Cuts the short id before "TestPlan", so "oslc_rm:validatedByTestPlan" becomes
	        	// "oslc_rm:validatedBy". A match at position 0 is left unchanged.
	        	int index = shortId.indexOf("TestPlan");
				if(index>0){
					shortId = shortId.substring(0,index);
				}				
			}
		}
		return shortId;
	}
	
	/**
	 * Check whether the given filter node is configured as Unassigned
	 * @param node the filter node
	 * @param isDate true if this is a date filter, false if this is an enumeration filter
	 * @return true if the filter specifies a filterUnassigned value
	 */
	private boolean isFilterUnassigned(JsonNode node, boolean isDate){		
		String filterValue = null;
		
		if (isDate) {
			JsonNode relativeDateOpNode = node.get(QueryBuilderConstants.filterRelativeDateOp);
			if (relativeDateOpNode != null) {
				filterValue = relativeDateOpNode.textValue();
			}
			else {
				return false;
			}
		}
		else {
			JsonNode values = node.get(QueryBuilderConstants.filterValue);
			if (values != null) {
				// Array entries are trimmed before the comparison; the single value and the date
				// operator are compared as they are.
				if (values instanceof ArrayNode) {
					ArrayNode valueArray = (ArrayNode) values;
					for (int i = 0; i < valueArray.size(); i++) {
						String v = valueArray.get(i).textValue();
						if (v != null && QueryBuilderConstants.filterUnassigned.equalsIgnoreCase(v.trim())) {
							return true;
						}
					}
					return false;
				} else {
					filterValue = values.get(0).textValue();
				}
			}
			else {
				return false;
			}
		}
				
		if(filterValue != null && filterValue.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned)) 
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Parses values chosen in an enumeration filter and applies to the filter string
	 * @param node the JSON node that contains the filter information
	 * @param values the selected values 
	 * @param possibleValues possible values for the property
	 * @param propertyVariable the property variable (NOT NULL)
	 * @param user the user bean if the property gets current user value
	 * @param filterStr the filter string that we add additional filter to
	 * @param valueliList collects the values used in the filter
	 */
	private void parseFilterEnumeration(
			JsonNode node, 
			JsonNode values, 
			List<EnumerationValue> possibleValues, 
			String propertyVariable,
			UserAccountBean user,
			StringBuilder filterStr,
			List<String> valueliList)
	{
		String operator = node.get(QueryBuilderConstants.filterOperator).textValue();
		boolean operatorIsNot = operator.equals(QueryBuilderConstants.filterIsNotAnyOf) || operator.equals(QueryBuilderConstants.filterIsNotInSubtree) || operator.equals(QueryBuilderConstants.filterIsNot);
		int valueSize = values.size();
		if(valueSize > 1) 
		{
			filterStr.append(QueryBuilderConstants.openBrace);
		}
		boolean propertyValueISNOTModifierAdded = false;
		for(int j = 0; j < valueSize; j++)
		{
			if(j>0) 
			{
				// filterIsNotInSubtree is negated, yet its values are still joined with ||; only
				// filterIsNotAnyOf and filterIsNot use &&.
				if(operator.equals(QueryBuilderConstants.filterIsNotAnyOf) || operator.equals(QueryBuilderConstants.filterIsNot)) 
				{
					filterStr.append(" && ");
				}
				else 
				{
					filterStr.append(" || ");
				}
			}
			
			String filterValue = values.get(j).textValue();
			// Maps an enumeration id to its value. The first match wins, and an id with no match
			// is used as given.
			if(possibleValues!=null){
				for(EnumerationValue enumValue: possibleValues){
					if(enumValue.getId().equals(filterValue)){
						filterValue = enumValue.getValue();
						break;
					}
				}
			}
			if(filterValue.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned))
			{
				// Unassigned is expressed through boundness: a negated operator requires the
				// property to be bound, any other operator requires it to be unbound.
				if(operatorIsNot) 
				{
					filterStr.append("bound(").append(propertyVariable).append(QueryBuilderConstants.closedBrace);
				}
				else 
				{
					filterStr.append("!bound(").append(propertyVariable).append(QueryBuilderConstants.closedBrace);
				}
			}
			else 
			{
				// use regex in the filter to handle a special case where user selects a value
				// for a rich text property with a regular expression represented by matchesRegex()
				// either filtered by matchesRegex() or matchesRegex() || matchesRegex() 
				// User displayName format: matchesRegex(<UIValue>) || matchesRegex(<UIValue>)
				// Cast it to a filter value format: EnumerationRegex<Value1>||<Vaue2>
				if(filterValue.startsWith(QueryBuilderConstants.EnumerationRegex)) 
				{
					String regexValue = filterValue.substring(QueryBuilderConstants.EnumerationRegex.length());
					// based on the case the filterValue can contain ||
					int orSep = regexValue.indexOf("||");
					String altRegexValue=null;
					// The value is split only at the first "||", and only when that "||" is not at
					// the start. The negation '!' then covers both regexes, which are wrapped in
					// parentheses.
					if (orSep > 0) {
						altRegexValue = regexValue.substring(orSep + 2);
						regexValue = regexValue.substring(0,orSep);
					}
					
					regexValue = escapeQuote(regexValue);
					if (altRegexValue != null) {
						altRegexValue = escapeQuote(altRegexValue);
					}
					if(operatorIsNot) 
					{
						filterStr.append("!");
					}
					if (altRegexValue == null) {
						filterStr.append("regex(str(").append(propertyVariable).append("), ").append("\"").append(regexValue).append("\")");					
					}else {
						filterStr.append("(");
						filterStr.append("regex(str(").append(propertyVariable).append("), ").append("\"").append(regexValue).append("\")");
						filterStr.append(" || ");
						filterStr.append("regex(str(").append(propertyVariable).append("), ").append("\"").append(altRegexValue).append("\")");
						filterStr.append(")");
					}
				} 
				else 
				{
					// if the property value is a resource it's a URL, that is starting with http 
					boolean isUrl = filterValue.indexOf("http")==0;
					if(user==null || isUrl){
						// COALESCE makes an unbound property compare as "", so unassigned items
						// pass a "not equal" test. The variable is reassigned, and the flag keeps
						// later values from wrapping it a second time.
						if(operatorIsNot &&!propertyValueISNOTModifierAdded){
							propertyVariable = MessageFormat.format("COALESCE({0} , {1})", propertyVariable, EMPTY_STRING);
							propertyValueISNOTModifierAdded=true;
						}
						filterStr.append(propertyVariable);
					}else{
						if(operatorIsNot){
							// With a user bean the comparison uses str(). For negated operators an
							// unbound property is accepted explicitly; the parenthesis opened here
							// is closed after the value.
							filterStr.append("(!bound(").append(propertyVariable).append(") || ");
						}
						filterStr.append("str(").append(propertyVariable).append(')');
					}
					if(operatorIsNot) 
					{
						filterStr.append("!");
					}
					filterStr.append("=");
					if(filterValue.equals(QueryBuilderConstants.filterCurrentuser)){
						String userMbox = user.getUserMbox();
						// The user's mailbox is prefixed with "mailto:" unless it already starts
						// with it.
						if(userMbox.indexOf("mailto:")!=0){
							userMbox = new StringBuilder("mailto:").append(userMbox).toString();
						}
						String userValue = new StringBuilder("\"").append(escapeQuote(userMbox)).append("\"").toString(); 
						filterStr.append(userValue);	
						valueliList.add(userValue);
					}else{
						String literalValue = isUrl ? escapeIri(filterValue) : escapeQuote(filterValue);
						String oneValue = new StringBuilder(String.valueOf(isUrl==true?'<':'\"')).append(literalValue).append(isUrl==true?'>':'\"').toString();
						filterStr.append(oneValue);
						// The collected value list receives an IRI for URLs and a typed xsd:string
						// literal for everything else.
						if(isUrl){
							valueliList.add(MessageFormat.format("<{0}>", literalValue));
						}else{
							valueliList.add(MessageFormat.format("\"{0}\"^^xsd:string", literalValue));
						}
						
					}
					if(user!=null && !isUrl && operatorIsNot){
						filterStr.append(')');
					}
				}
			}
		}
		
		// match the open brace
		if(valueSize > 1) 
		{
			filterStr.append(QueryBuilderConstants.closedBrace);
		}
	}

	/**
	 * Parsing string properties, plain text and rich text, for the filter expression based on the filter node.
	 * @param node the filter node
	 * @param propertyVariable the property variable name parsed for string property 
	 * NOT NULL
	 * @param valueStr the filter value
	 * @param filterStr the string buffer that accumulates filter expression for the string property
	 * @param valueliList holds the extracted according to the node and property variable
	 * @param multiValueSeparator for property which is id of resource which is displayed as plain text, the separator between multiple values
	 * @param isUrl true if the value is added as a resource URI
	 */
	private void parseFilterString(
			JsonNode node, 
			String propertyVariable, 
			String valueStr,
			StringBuilder filterStr,
			List<String> valueliList,
			String multiValueSeparator,
			boolean isUrl)
	{
		String customMultipleFilterStr=valueStr;
		Boolean entitiesPresent= Boolean.valueOf(false);
		// "&" must be encoded first so the entities added below are not encoded again. A value
		// that already held "&quot;" is restored to a quote and then encoded back.
		if(valueStr.indexOf("&")!=-1){
			entitiesPresent= Boolean.valueOf(true);
			valueStr = valueStr.replaceAll("&", "&amp;");
		}
		if(valueStr.indexOf("&")!=-1 && valueStr.indexOf("&amp;quot;")!=-1){
			entitiesPresent= Boolean.valueOf(true);
			valueStr = valueStr.replaceAll("&amp;quot;", "\"");
		}
		if(valueStr.indexOf("<")!=-1){
			entitiesPresent= Boolean.valueOf(true);
			valueStr = valueStr.replaceAll("<", "&lt;");
		}
		if(valueStr.indexOf(">")!=-1){
			entitiesPresent= Boolean.valueOf(true);
			valueStr = valueStr.replaceAll(">", "&gt;");
		}
		if(valueStr.indexOf("\"")!=-1){
			entitiesPresent= Boolean.valueOf(true);
			valueStr = valueStr.replaceAll("\"", "&quot;");
		}
		// When anything was encoded, the original text is appended after ", ", so the value
		// matches either stored form. For example "a<b" becomes "a&lt;b, a<b".
		if(entitiesPresent){
			if(customMultipleFilterStr.indexOf("\"")!=-1){
				customMultipleFilterStr=customMultipleFilterStr.replaceAll("\"", "\\\\\"");
			}
			if(customMultipleFilterStr.indexOf("&quot;")!=-1){
				customMultipleFilterStr=customMultipleFilterStr.replaceAll("&quot;", "\\\\\"");
			}
			valueStr=valueStr.concat(new StringBuilder(", ").append(customMultipleFilterStr).toString());
		}
		// Lowercasing uses English when no locale is set.
		Locale locale = getLocale() == null ? Locale.ENGLISH : getLocale();
		
		String operator = node.get(QueryBuilderConstants.filterOperator).textValue();
		String lowerValue = escapeQuote(valueStr.toLowerCase(locale));
		if(valueStr.equalsIgnoreCase(QueryBuilderConstants.filterUnassigned))
		{
			// For strings, an empty string counts as unassigned just like an unbound property.
			if(operator.equals(QueryBuilderConstants.filterIsNot) || operator.equals(QueryBuilderConstants.filterDoesNotContain)) 
			{
				filterStr.append("(bound(").append(propertyVariable).append(") && str(").append(propertyVariable).append(")!= \"\")");
			}
			else 
			{
				filterStr.append("(!bound(").append(propertyVariable).append(") || str(").append(propertyVariable).append(")= \"\")");
			}
		}
		else 
		{
			if(operator.equals(QueryBuilderConstants.filterContains)) 
			{
				
				filterStr.append(createTextFilterExpression(propertyVariable, valueStr, locale, true, false));
			}
			else if(operator.equals(QueryBuilderConstants.filterDoesNotContain)) 
			{
				// COALESCE lets items with no value pass "does not contain".
				propertyVariable = MessageFormat.format("COALESCE({0} , {1})", propertyVariable, EMPTY_STRING);
				filterStr.append(createTextFilterExpression(propertyVariable, valueStr, locale, true, true));
				
			}
			else if(operator.equals(QueryBuilderConstants.filterStartWith)) 
			{
				filterStr.append("strstarts(lcase(str(").append(propertyVariable).append(")), ").append("\"").append(lowerValue).append("\")");
				if(multiValueSeparator!=null){
					filterStr.append("|| contains(lcase(str(").append(propertyVariable).append(")), ").
					append("\"").append(multiValueSeparator).append(lowerValue).append("\")");
				}
	
				
			}
			else if(operator.equals(QueryBuilderConstants.filterEndsWith)) 
			{
				filterStr.append("strends(lcase(str(").append(propertyVariable).append(")), ").append("\"").append(lowerValue).append("\")");
				if(multiValueSeparator!=null){
					filterStr.append("|| contains(lcase(str(").append(propertyVariable).append(")), ").
					append("\"").append(lowerValue).append(multiValueSeparator).append("\")");
				}
				
			}
			else if(operator.equals(QueryBuilderConstants.filterIs)) 
			{
				// With a separator, "is" matches the whole value, the first item, a middle item or
				// the last item. For separator ";" and value "ab", it matches "ab", "ab;..",
				// "..;ab;.." and "..;ab".
				if(multiValueSeparator==null){
					filterStr.append(createTextFilterExpression(propertyVariable, valueStr, locale, false, false));
				}else{
					filterStr.append("lcase(str(").append(propertyVariable).append("))=\"").append(lowerValue).append("\" "); //$NON-NLS-1$
					filterStr.append("|| strstarts(lcase(str(").append(propertyVariable).append(")), ").append("\"").append(lowerValue).append(multiValueSeparator).append("\") "); //$NON-NLS-1$
					filterStr.append("|| contains(lcase(str(").append(propertyVariable).append(")), ").
						append("\"").append(multiValueSeparator).append(lowerValue).append(multiValueSeparator).append("\") "); //$NON-NLS-1$
					filterStr.append("|| strends(lcase(str(").append(propertyVariable).append(")), ").append("\"").append(multiValueSeparator).append(lowerValue).append("\")"); //$NON-NLS-1$
	
				}
				
			}
			else if(operator.equals(QueryBuilderConstants.filterIsNot)) 
			{
				propertyVariable = MessageFormat.format("COALESCE({0} , {1})", propertyVariable, EMPTY_STRING);
				if(multiValueSeparator==null){
					filterStr.append(createTextFilterExpression(propertyVariable, valueStr, locale, false, true));
				}else{
					filterStr.append("lcase(str(").append(propertyVariable).append("))!=\"").append(lowerValue).append("\" "); //$NON-NLS-1$
					filterStr.append("&& !strstarts(lcase(str(").append(propertyVariable).append(")), ").append("\"").append(lowerValue).append(multiValueSeparator).append("\") "); //$NON-NLS-1$
					filterStr.append("&& !contains(lcase(str(").append(propertyVariable).append(")), ").
						append("\"").append(multiValueSeparator).append(lowerValue).append(multiValueSeparator).append("\") "); //$NON-NLS-1$
					filterStr.append("&& !strends(lcase(str(").append(propertyVariable).append(")), ").append("\"").append(multiValueSeparator).append(lowerValue).append("\")"); //$NON-NLS-1$
				}
				
			}				
		}

		// valueStr here is the encoded form, including any appended original.
		if (isUrl) {
			valueliList.add(MessageFormat.format("<{0}>", escapeIri(valueStr)));
		} else {
			valueliList.add(MessageFormat.format("\"{0}\"^^xsd:string", escapeQuote(valueStr)));				
		}		
	}
	
	/**
	 * Create a text filter expression with given original string value.
	 * 
	 * The value is split into comma separated items whose expressions are joined
	 * with || (or with && when negated). An item wrapped in quotes is matched as is;
	 * for a contains expression, an item holding * wildcards and otherwise only
	 * letters, digits and white space becomes a case-insensitive regex.
	 */
	private static String createTextFilterExpression(String variable, String originalStr, Locale locale, boolean isContainsExpression, boolean isNot){
		StringBuffer filterStr = new StringBuffer();
		List<String> results = FilterUtil.parseCommaSeparatedItems(originalStr);
		int rCount = results.size();
		for(int index= 0; index< rCount; index++){
			String orignalStr = results.get(index);
			if(index> 0){
				if(isNot){
					filterStr.append(" && ");
				}else{
					filterStr.append(" || ");
				}
			}
			// Only a pair of matching quotes (', ", \' or \") is stripped, checked in that order.
			// The quoted text is lowercased and matched as is, and it never becomes a regex.
			if(orignalStr.length()>=2){// at least 2 quotes for preserving empty string
				boolean doneFlag= false;
				for(String quote: new String[]{"'", "\"", "\\'", "\\\""}){
					if(orignalStr.startsWith(quote) && orignalStr.endsWith(quote)){ //$NON-NLS-1$
						// removing preceding and trailing quotes strip out quotes in the original filter string
						if(orignalStr.length()> quote.length()){
							orignalStr = orignalStr.substring(quote.length(), orignalStr.length()-quote.length());
						}
						orignalStr = escapeQuote(orignalStr.toLowerCase(locale));
						if(isContainsExpression){
							if(isNot){
								filterStr.append('!');
							}
							filterStr.append("contains(lcase(str(").append(variable).append(")), ").append("\"").append(orignalStr).append("\")"); //$NON-NLS-1$
						}else{
							if(isNot){
								filterStr.append("str(").append(variable).append(")!=\"").append(orignalStr).append("\" "); //$NON-NLS-1$
							}else{
								filterStr.append("str(").append(variable).append(")=\"").append(orignalStr).append("\" "); //$NON-NLS-1$
							}
						}
						doneFlag= true;
						break;
					}
				}	
				if(doneFlag){
					continue;
				}
			}
			
			// count the kinds of characters in the value
			int numericCharCount= 0;
			int wildcardCharCount= 0;
			int compatibleCharCount= 0;//	alphabetic and white space
			int strLen= orignalStr.length();
			for(int i=0; i< strLen; i++){
		    	char c = orignalStr.charAt(i);		    
		        if (Character.isDigit(c)) {
		        	numericCharCount++;
		        } else if (Character.isLetter(c) || Character.isWhitespace(c)) {
		        	compatibleCharCount++;
		        }else if(c== '*'){
		        	wildcardCharCount++;
		        }
			}
			int incompatibleCharCount= strLen- numericCharCount- compatibleCharCount- wildcardCharCount;
			
			// wildcard value: build a regex
			if(isContainsExpression && wildcardCharCount> 0 && incompatibleCharCount== 0){
				boolean onlyNumericNWildcard= false;
				// Values made only of digits and '*' are anchored. "12*" gives "^[1][2]", "*12"
				// gives ".*[1][2]$" and "ab*c" gives ".*[a][b].*[c]". A trailing '*' adds nothing.
				if(numericCharCount+ wildcardCharCount== strLen){
					onlyNumericNWildcard= true;
				}
				StringBuffer stringBuffer= new StringBuffer();
				for(int i=0; i< strLen; i++){
					char c = orignalStr.charAt(i);	
					boolean isLastChar= false;
					if(i+ 1== strLen){
						isLastChar= true;
					}
					if(c== '*'){
						if(!isLastChar){
							stringBuffer.append(".*");
						}
					}else{
						if(i== 0){
							if(onlyNumericNWildcard){
								stringBuffer.append('^');
							}else{
								stringBuffer.append(".*");
							}
						}
						stringBuffer.append('[').append(c).append(']');
						if(isLastChar){
							if(onlyNumericNWildcard){
								stringBuffer.append('$');
							}
						}
					}
				}
				if(isNot){
					filterStr.append('!');
				}
				filterStr.append("regex(str(").append(variable).append("), ").append("\"").append(escapeQuote(stringBuffer.toString().toLowerCase(locale))).append("\",\"i\")"); //$NON-NLS-1$
			}else{
				if(isContainsExpression){
					if(isNot){
						filterStr.append('!');
					}
					filterStr.append("contains(lcase(str(").append(variable).append(")), ").
				  		append("\"").append(escapeQuote(orignalStr.toLowerCase(locale))).append("\")"); //$NON-NLS-1$
				}else{
					// Unquoted equality is case-sensitive, unlike the quoted and contains forms.
					if(isNot){
						filterStr.append("str(").append(variable).append(")!=\"").append(escapeQuote(orignalStr)).append("\" "); //$NON-NLS-1$
					}else{
						filterStr.append("str(").append(variable).append(")=\"").append(escapeQuote(orignalStr)).append("\" "); //$NON-NLS-1$
					}
				}				
					
			}
		}
		return filterStr.toString();
	}
	
	/**
	 * Escapes text for a SPARQL string literal. A backslash already followed by t, b, n, r, f, a
	 * quote or a backslash is kept as an escape pair, so pre-escaped input is not escaped twice.
	 * Any other backslash is doubled: "a\qb" becomes "a\\qb", and "it's" becomes "it\'s".
	 */
	private static String escapeQuote(String s){
		int len= s.length();
		StringBuilder sb= new StringBuilder(len);
		for(int i=0; i< len; i++){
			char c= s.charAt(i);
			if(c== '\\'){
				if(i+ 1< len && "tbnrf\"'\\".indexOf(s.charAt(i+ 1))>= 0){
					sb.append(c).append(s.charAt(++i));
				}else{
					sb.append("\\\\");
				}
			}else if(c== '\'' || c== '\"'){
				sb.append('\\').append(c);
			}else if(c== '\n'){
				sb.append("\\n");
			}else if(c== '\r'){
				sb.append("\\r");
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Percent-encodes space, control characters and <>"{}|^`\ so the text can sit inside <...>. A
	 * space becomes "%20".
	 */
	private static String escapeIri(String s){
		StringBuilder sb= new StringBuilder(s.length());
		for(int i=0; i< s.length(); i++){
			char c= s.charAt(i);
			if(c<= ' ' || "<>\"{}|^`\\".indexOf(c)>= 0){
				sb.append('%').append(String.format("%02X", Integer.valueOf(c)));
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
}
