/*
 * Holds a filter's settings as string entries in a Properties table, which starts empty, starts as
 * a copy of a given table, or is built by parse from comma-separated key=value text. Typed getters
 * read that table on demand: visibility defaults to true, required defaults to false, the type
 * string maps to a node filter type, and the default value splits into a list of initial values.
 * Setters write straight back into the same table.
 */
package com.ibm.team.integration.reporting.model.utils;

import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class FilterAnnotation {
	
	public static final String FILTER_PROPERTY_ID = "propertyid";
	public static final String FILTER_VISIBILITY = "visible";
	public static final String FILTER_REQUIRED = "required";	
	public static final String FILTER_TYPE = "type";
	public static final String FILTER_VALUE_VARIABLE = "valuevariable";
	public static final String FILTER_LABEL = "label";
	public static final String FILTER_DEFAULT_VALUE = "defaultvalue";
	
	/**
	 * Never null after construction; every getter and setter reads or writes this table.
	 */
	private Properties properties = null;
	
	public FilterAnnotation() {
		properties = new Properties();
	}
	
	public FilterAnnotation (Properties filterProperties)
	{
		properties = new Properties();
		if (filterProperties != null)
		{
			// Copies the entries, so later puts or removes on the caller's table do not reach this
			// annotation.
			properties.putAll(filterProperties);
		}
	}
	
	public static FilterAnnotation parse(String text) {
		
		// Null or empty input yields null rather than an empty annotation, as does text with no
		// usable pairs.
		if (text == null || text.length() == 0) {
			return null;
		}
		
		text = text.trim();
		
		List<String> pairs = FilterUtil.parseCommaSeparatedItems(text);
		
		Properties p = new Properties();
		
		for (String pair : pairs) {
			// Pairs without '=' are skipped; only the first '=' splits, so 'label=a=b' gives the
			// value 'a=b'.
			int i = pair.indexOf('=');
			if (i != -1) {
				String key = pair.substring(0, i).trim();
				String value = pair.substring(i + 1).trim();
				// A pair with an empty key or value is dropped, e.g. 'label=' adds nothing.
				if (key.length() > 0 && value.length() > 0) {
					value = value.trim();
					if (value.length() >= 2) {
						char ch1 = value.charAt(0);
						char ch2 = value.charAt(value.length()-1);
						// Strips one matching pair of enclosing quotes, so 'x' or "x" becomes x,
						// while a value that opens with ' and closes with " keeps both.
						if (ch1 == ch2 && (ch1 == '\'' || ch1 == '\"')) {
							value = value.substring(1, value.length()-1);
						}
					}
					
					// Collapse doubled quote characters
					value = value.replaceAll("''", "'");
					value = value.replaceAll("\"\"", "\"");
					
					// Keys are lower-cased so they match the lower-case constants; a repeated key
					// keeps its last value.
					p.put(key.toLowerCase(Locale.ENGLISH), value);
				}
			}
		}
		
		
		if (!p.isEmpty()) {
			return new FilterAnnotation(p);
		}
		return null;
	}
	
	public Properties getProperties()  {
		return properties;
	}
	
	public String getPropertyId() {
		return properties.getProperty(FILTER_PROPERTY_ID);
	}
	
	public void setPropertyId(String id) {
		properties.put(FILTER_PROPERTY_ID, id);
	}
	
	public boolean isVisible() {
		String value = properties.getProperty(FILTER_VISIBILITY);
		if (value != null && Boolean.FALSE.toString().equalsIgnoreCase(value)) {
			return false;
		}
		return true;
	}
	
	public boolean isRequired() {
		String value = properties.getProperty(FILTER_REQUIRED);
		// Only a case-insensitive 'true' makes the filter required; values such as 'yes' or '1'
		// count as false.
		if (value != null && Boolean.TRUE.toString().equalsIgnoreCase(value)) {
			return true;
		}
		return false;
	}
	
	public void setRequired(boolean required) {
		properties.put(FILTER_REQUIRED,Boolean.valueOf(required).toString());
	}
	
	public String getValueVariable() {
		return properties.getProperty(FILTER_VALUE_VARIABLE);
	}
	
	public void setValueVariable(String valueVariableName) {
		properties.put(FILTER_VALUE_VARIABLE,valueVariableName);
	}
	public String getFilterType() {		
		return properties.getProperty(FILTER_TYPE);
	}
	
	public void setFilterType(String filterType) {						
		properties.put(FILTER_TYPE,filterType);			
	}	
	
	public QueryBuilderParser.NodeFilterType getNodeFilterType() {		
		QueryBuilderParser.NodeFilterType filterType = null; 
		String type = properties.getProperty(FILTER_TYPE);
		if (type != null) {
			// Type names match case-insensitively; an unknown or missing type returns null, and
			// 'project' maps to Projects.
			if ("enumeration".equalsIgnoreCase(type)) {
				filterType = QueryBuilderParser.NodeFilterType.Enumeration;
			} else if ("user".equalsIgnoreCase(type)) {
				filterType = QueryBuilderParser.NodeFilterType.User;
			} else if ("date".equalsIgnoreCase(type)) {
				filterType = QueryBuilderParser.NodeFilterType.Date;
			} else if ("boolean".equalsIgnoreCase(type)) {
				filterType = QueryBuilderParser.NodeFilterType.Boolean;
			} else if ("project".equalsIgnoreCase(type)) {
				filterType = QueryBuilderParser.NodeFilterType.Projects;
			} else if ("text".equalsIgnoreCase(type)) {
				filterType = QueryBuilderParser.NodeFilterType.Text;
			}
		}
		return filterType;
	}
	
	public String getLabel() {	
		return properties.getProperty(FILTER_LABEL);
	}	

	public String getDefaultValue() {		
		return properties.getProperty(FILTER_DEFAULT_VALUE);
	}
	
	public List<String> getInitialValues() {
		String s = getDefaultValue();
		if (s != null) {
			List<String> values = new ArrayList<String>();
			List<String> items = FilterUtil.parseCommaSeparatedItems(s);
			for (String item : items) {
				// Items that FilterUtil reports as quoted lose their first and last characters; a
				// missing default value gives null rather than an empty list.
				if (FilterUtil.isBetweenQuotes(item)) {
					item = item.substring(1, item.length() - 1);
				}
				values.add(item);
			}
			return values;
		}
		return null;
	}
	
	
	
}
