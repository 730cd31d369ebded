/*
 * Parses, inspects and renders StringTemplate query templates. getTemplate turns any parse failure
 * into an STParseException. The getVariables methods walk chunks and expression trees to list
 * attribute names, and getTemplateString renders a template from a map. Before parsing,
 * "enumerationList$" is rewritten to "enumerationList#", and getString reverses this on output, so
 * that marker's '$' never acts as a delimiter. getTemplateString holds back string values ending
 * in IS NULL, renders a $key$ placeholder in their place, and splices the original values in
 * afterwards.
 */
package com.ibm.team.integration.reporting.common.utils;

import antlr.collections.AST;

import com.ibm.team.integration.reporting.common.exceptions.STParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.language.ASTExpr;
import org.antlr.stringtemplate.language.ConditionalExpr;

public class StringtemplateUtil
{
	public static StringTemplate getTemplate(String stringTemplate) throws STParseException
	{
		try
		{
			stringTemplate = stringTemplate.replace("enumerationList$", "enumerationList#");
			StringTemplate template = new StringTemplate();
			// Errors reported during setTemplate are only stored by the listener, so they are
			// rethrown here to reach the same handler as thrown exceptions.
			MyStringTemplateErrorListener mySTErrorListener = new MyStringTemplateErrorListener();
			template.setErrorListener(mySTErrorListener);
			template.setTemplate(stringTemplate);
			if(mySTErrorListener.getStException()!=null)
			{
				throw mySTErrorListener.getStException();
			}
			return template;
		}catch(Exception e)
		{
			// handleParseException always throws, so the null return only satisfies the compiler;
			// it receives the rewritten text containing "enumerationList#".
			handleParseException(e, stringTemplate);
			return null;
		}
	
	}
	
	public static String getString(StringTemplate stringTemplate){
		    return stringTemplate.toString().replace("enumerationList#", "enumerationList$");
		
	}
	
	/**
	 * Looks for names written as $name$, '$name$' or "$name$". For the first name that starts with
	 * a digit or holds a character other than a letter, digit, underscore or hyphen (such as
	 * $1abc$ or $a.b$), it throws the invalid-variable error carrying that name. Otherwise the
	 * generic error carries the cause's class name.
	 */
	private static void handleParseException(Exception e, String queryString) throws STParseException {
		String errorMsg = "StringtemplateUtil_invalid_template";
		String templateVar = null;
		int count = queryString.length();
		for(int i=0; i<count; i++){
			char ch = queryString.charAt(i);
			if(ch == '$'){
				int end = queryString.indexOf('$', i+1);
				if(end > i){//instance of $...$
					templateVar = queryString.substring(i+1, end);
					i = end;
				}
			}else if(ch == '\'' || ch == '"'){
				i++;
				int end = queryString.indexOf(ch, i);
				if(end > i){
					char ch1 = (i+1)<(end-1) ? queryString.charAt(i) : 0;
					char ch2 = queryString.charAt(end-1);
					if(ch1 == '$' && ch2 == '$'){//instance of '$...$' or "$...$"
						templateVar = queryString.substring(i+1, (end-1));
					}
					i = end;
				}
			}
			if(templateVar != null){//check for template variable name
				for(int index=0; index < templateVar.length(); index++){
					ch = templateVar.charAt(index);
					if((ch >= '0' && ch <= '9' ? 
							index <= 0 : 
								!((ch >= 'a' && ch <= 'z') ||
						          (ch >= 'A' && ch <= 'Z')||
						          ch == '_' || ch == '-')))
						{
							errorMsg = "StringtemplateUtil_invalid_template_variable";
							throw new STParseException(errorMsg, e, templateVar);				
						}
				}
				templateVar = null;
			}
		}
		throw new STParseException(errorMsg, e, e.getClass().getName());
	}
	
	
	 /**
     * @return all the attributes  used in stringTemplate
     */
    public static List<String> getVariables(String stringTemplate) throws STParseException{
    	StringTemplate template = getTemplate(stringTemplate);
    	List<String> variables = new ArrayList<String>(); 
    	getVariables(template, variables);
    	return  variables;
    }
    
    /**
     * Adds names to the caller's list in first-seen order without duplicates; plain text chunks
     * add nothing.
     */
    public static void getVariables(StringTemplate template, List<String> variables ){
    	@SuppressWarnings("unchecked")
    	List<Object> chunks = template.getChunks();
    	if(chunks == null) return;
    	for(Object c:chunks){
    		// ConditionalExpr is tested first so that a conditional's expression and both of its
    		// branch subtemplates are walked.
    		if(c instanceof ConditionalExpr){
    			ConditionalExpr ce = (ConditionalExpr)c;
    			getVariables(ce.getAST(), variables);
    			StringTemplate subTemplate = ce.getSubtemplate();
    			if(subTemplate != null){
    				getVariables(subTemplate, variables);
    			}
    			StringTemplate elseSubTemplate = ce.getElseSubtemplate();
    			if(elseSubTemplate != null){
    				getVariables(elseSubTemplate, variables);
    			}
    		}else 
    			if(c instanceof ASTExpr ){
    			ASTExpr e = (ASTExpr)c;
    			getVariables(e.getAST(), variables);
    		}
    	}
    }
    
    /**
     * Walks the tree depth-first through first-child and next-sibling links. A type 20 node adds
     * its trimmed text and the walk continues. A type 25 node adds only its first child's text,
     * and the walk goes no further from that node.
     */
    private static void getVariables(AST ast, List<String> variables){
    	int curATSType = 0;
    	
    	if( ast == null) return;
    	
    	curATSType = ast.getType();
    	
    	if(20 == curATSType){//variable or a template
    		String variable = ast.getText().trim();
    		if(!variables.contains(variable)){
    			variables.add(variable);
    		}
    	}
    	
    	if(25 == curATSType){//complex variable
    		AST firstChildAST = ast.getFirstChild();    		    		
    		String variable = firstChildAST.getText();
    		if(!variables.contains(variable)){
    			variables.add(variable);    			
    		}    		 
    	}else{
    		getVariables(ast.getFirstChild(), variables);    		
    		getVariables(ast.getNextSibling(), variables);
    	}
    }
    
	/**
	 * get template string with attributes is string template
	 * note: handle attribute with 'Is NULL' or 'IS NULL' condition specially
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String getTemplateString(String templateString, Map<String, Object> attributesMap) throws STParseException{
		StringTemplate template = getTemplate(templateString);
		if(template == null || attributesMap == null) return null;
		Map<String, String> unassignedMap = new HashMap<String, String>();
		String unassigned = " IS NULL";
		char tempVarSeparator = '$';
		Map<String, Object> tempValueMap = new HashMap<String, Object>();
		// Only String values are examined. For example, "col is null" uppercases to end with " IS
		// NULL", so key p renders as the literal text $p$ and the original value is held back.
		for(String key : attributesMap.keySet()){
			Object value = attributesMap.get(key);
			if(value instanceof String){
				String paramValue = value.toString();
				if(paramValue.toUpperCase().endsWith(unassigned)){//field IS NULL or field is null
					String tempVarName = new StringBuilder(String.valueOf(tempVarSeparator)).append(key).append(tempVarSeparator).toString();
					unassignedMap.put(tempVarName, paramValue);
					value = tempVarName;//attribute name has the form: $key$, then no more condition determination in string template.
				}
			}
			tempValueMap.put(key, value);
			
		}
		template.setAttributes(tempValueMap);
		if(unassignedMap.isEmpty()){
			return getString(template);
		}
		StringBuffer sb = new StringBuffer(getString(template));
		// Only the first occurrence of each placeholder in the rendered text is replaced.
		for(String name : unassignedMap.keySet()){
			int i = sb.indexOf(name);
			if(i > 0){
				String value = unassignedMap.get(name);
				char ch1 = 0, ch2; 
				int end = i+name.length();
				ch1 = sb.charAt(i-1);
				if((i+name.length()) < sb.length()){
					ch2 = sb.charAt(end);
				}else{
					ch2 = 0;
				}
				// If matching quotes surround the placeholder and the value holds an odd number of
				// that quote character, the closing quote is consumed too. For example, '$p$' with
				// p = a' OR f IS NULL gives 'a' OR f IS NULL.
				if(ch1 == ch2 && (ch1 == '\'' || ch1 == '"') && value.toUpperCase().endsWith(unassigned)){
					int quoteCount = 0;
					for(int j=0; j<value.length(); j++){
						if(ch1 == value.charAt(j)) quoteCount++;
					}
					if(quoteCount%2 == 1){
						end += 1;
					}				
				}
				sb.replace(i, end, value);
			}
		}		
		return sb.toString();
	}
	
}
