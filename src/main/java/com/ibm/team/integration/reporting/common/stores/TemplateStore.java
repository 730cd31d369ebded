/*
 * Base class that holds one StringTemplate group and renders named templates from it with a
 * caller's attribute map. Subclasses must call loadTemplateStore first, because until then
 * templateStore is null and getTemplateString throws NullPointerException.
 */
package com.ibm.team.integration.reporting.common.stores;

import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;

import java.util.Map;

import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.StringTemplateGroup;
import org.antlr.stringtemplate.language.DefaultTemplateLexer;
import org.apache.log4j.Logger;

public class TemplateStore {
	private static Logger myLogger = Logger.getLogger(TemplateStore.class.getName());
	protected StringTemplateGroup templateStore;
	
	protected void loadTemplateStore(String name, String storeDir) {
		templateStore = new StringTemplateGroup(name, storeDir, DefaultTemplateLexer.class);
		
	}

	protected String getTemplateString(String templateName, Map<String, Object> attributesMap) throws ModelHandleException {
		StringTemplate template = null;
		template = templateStore.getInstanceOf(templateName, attributesMap);
		
		if(template != null) 
		{
			String r = template.toString();
			// Logs the full rendered text, which appears only at trace level.
			myLogger.trace("return template " + templateName + " string, \n" + r);
			
			return r;
		}
		// A null template becomes a ModelHandleException keyed SPARQLQueryStore_TemplateNotFound
		// with the template name; it is logged as an error, then thrown.
		ModelHandleException e = new ModelHandleException("SPARQLQueryStore_TemplateNotFound", new String[] {templateName});
		myLogger.error(e.getMessage());
		throw e;
	
	}
	
}
