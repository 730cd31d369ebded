package com.ibm.team.integration.reporting.data.query;

import com.ibm.team.integration.reporting.common.exceptions.QueryRunningException;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.http.HttpResponse;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;

/**
 * A class to process the result of a gemlin query.  The result is a gremlin+xml document.  This 
 * class will parse the document and return entries via the next() method one at a time.
 */
public class GremlinQueryResultProcessor implements IQueryResultProcessor {
    /**
     * Shared across instances; only static configuration happens at class load.
     */
    private static Logger logger = Logger.getLogger(GremlinQueryResultProcessor.class.getName());
	
    private static final String T_Binding = "binding";
    private static final String T_Literal = "literal";
    private static final String T_Result  = "result";
    private static final String A_Name    = "name";
    private static final String A_Lang    = "lang";
    private static final String NS_XML    = "http://www.w3.org/XML/1998/namespace";

    // An xml stream reader to accumulate the parsed data from the input stream
    private static XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    private XMLEventReader reader = null;
    
    // Used to determine if there is more data available
    private boolean hasMoreData;
    
    // List of sparql variables and some basic meta data expected to be in the gremlin
    // result set.  This list is used to determine the data type of each variable.
    private Map<String, VariableBean> variableTable = new HashMap<String, VariableBean>();
    
    // Information we pull out of the query bean in order to recoginize and perform
    // substitution with domain/metamodel gemlin variables and the configuration.
    private String endpointURL = null;
    private String configuration = null;
    
    // The http response being processed
    private HttpResponse response;
    
    static {
        // Initialize the input factory without external entity resolution, with namespace awareness,
        // entity reference replacement and coalescing of adjacent character strings.
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // Keep namespace awareness on: next() finds xml:lang only by qualifying the attribute with
        // NS_XML.
        inputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
        inputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE);
        // Coalescing delivers each binding's text as one Characters event, so next() reads a whole
        // value with a single nextEvent(). Without it, a value split at an entity or buffer
        // boundary would be cut short.
        inputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
    }
    
    /*
     * Classes used to manage metamodel property enumeration values per endpoint
     */
    private static class EnumValueTable extends HashMap<String,String> { private static final long serialVersionUID = 1L; }
    private static class PropertyIdEnumTable extends HashMap<String,EnumValueTable> { private static final long serialVersionUID = 2L; }
    private static class EndpointPropertyIdTable extends HashMap<String, PropertyIdEnumTable> { private static final long serialVersionUID = 3L; }
    /**
     * Static, keyed by endpoint URL, then metamodel property id, then value key. Mappings
     * registered once apply to every processor for the same endpoint.
     */
    private static EndpointPropertyIdTable endpointEnums = new EndpointPropertyIdTable();
    
    /**
     * Update the set of known property id - enumeration name/value mappings.  This data is used to make the
     * results more user friendly in situations where gremlin returns numeric values but we want to show strings 
     * in the results grid.
     * 
     * @param endpointURL The endpoint URL associated with the query (the table scopes the values to a specific endpoint)
     * @param propertyId The metamodel property id
     * @param enums The enumeration names expressed as value=name strings
     */
    public static synchronized void addEnumeration(String endpointURL, String propertyId, String[] enums) {
    	PropertyIdEnumTable enumProperties = endpointEnums.get(endpointURL);
    	if (enumProperties == null) {
    		enumProperties = new PropertyIdEnumTable();
    		endpointEnums.put(endpointURL, enumProperties);
    	}
    	EnumValueTable enumPropertyValues = enumProperties.get(propertyId);
    	if (enumPropertyValues == null) {
    		enumPropertyValues = new EnumValueTable();
    		enumProperties.put(propertyId, enumPropertyValues);
    	} else {
    		enumPropertyValues.clear();
    	}
    	for (int i = 0; i < enums.length; i++) {
    		int equals = enums[i].indexOf('=');
    		if (equals > 0) {
    			String enumName = enums[i].substring(equals+1);
    			String enumUri = enums[i].substring(0,equals);
    			if (enumUri.startsWith(QueryBuilderConstants.EnumerationRegex)) {
    				enumUri = enumUri.substring(QueryBuilderConstants.EnumerationRegex.length());
    			}
    			// A key "a||b" stores both "a" and "b" mapped to the same name. A leading "||"
    			// (orSep 0) stays part of the key.
    			int orSep = enumUri.indexOf("||");
    			String altUri = null;
    			if (orSep > 0) {
    				altUri = enumUri.substring(orSep+2);
    				enumUri = enumUri.substring(0,orSep);
    			}
    			enumPropertyValues.put(enumUri, enumName);
    			if (altUri != null) {
    				enumPropertyValues.put(altUri, enumName);
    			}
    		}
    	}
    }
    
    /**
     * Transform the variable value to provide a better user experience when viewing the
     * gremlin results.
     * 
     * @param resultData The result data for the current result entry
     * @param variable The bean associated with the variable currently being processed
     * @param value The value of the variable
     * 
     * @return The transformed value
     */
    private String transformVariableValue(Map<String, String> resultData, VariableBean variable, String value) {
    	// Transform the value if it is the name of an enumeration
    	String newValue = null;
    	
    	// The marker must not be at index 0. Its own value wins, then the constructor's
    	// configuration, then a "config" column from this result.
    	if (variable.getType().endsWith("anyURI") && value.indexOf("?oslc_config.context=") > 0) {
    		// The value is a URL and we have configuration parameters to add to it
    		int index = value.indexOf("?oslc_config.context=");
    		String configUri = value.substring(index+"?oslc_config.context=".length());
    		// The marker is stripped even if no configuration is found, so the URL is returned
    		// without it.
    		value = value.substring(0,index);
    		if (configUri.length() == 0) {
    			configUri = configuration;
    		}
    		if (configUri == null || configUri.length() == 0) {
    			// Does the user have a config column variable that we can use to update the url config
    			configUri = null;
    			for (VariableBean columnVar : variableTable.values()) {
    				if ("config".equals(columnVar.getMetamodelId())) {
    					// resultData holds only bindings already parsed in this result. A config
    					// column that appears after the URL binding is not seen.
    					configUri = resultData.get(columnVar.getName());
    					break;
    				}
    			}
    		}
    		if (configUri != null && configUri.length() > 0) {
	    		try {
	    			URIBuilder url = new URIBuilder(value);
	    			url.addParameter("oslc_config.context", configUri);
	    			value = url.toString();
	    		} catch (URISyntaxException ue) {
	    			// Value is not a valid URI so append the configuration parameter to it directly
	    			String sep = value.indexOf('?') > 0 ? "&" : "?";
	    			value += sep + "oslc_config.context" + '=' + configUri;
	    		}
    		}
    	} else {
    		// All other values are strings.  Presently we only want to do property value mapping
    		// on string data
	    	if (variable.getMetamodelId() != null) {
		    	if (variable.getType().endsWith("string")) {
		    		EnumValueTable enumPropertyValues = null;
		    		PropertyIdEnumTable enumProperties = endpointEnums.get(endpointURL);
		    		if (enumProperties != null) {
		    			enumPropertyValues = enumProperties.get(variable.getMetamodelId());
		    		}
		    		if (enumPropertyValues != null) {
		    			// We should have an enumeration for the property so see if we have
		    			// a transform for the value.
		    			for (String valueRegex : enumPropertyValues.keySet()) {
		    				// Each key is tried as a literal, then as a whole-string regex. If
		    				// several keys match, HashMap iteration order decides which name is
		    				// used.
		    				if (value.equals(valueRegex) || value.matches(valueRegex)) {
		    					newValue = enumPropertyValues.get(valueRegex);
		    					break;
		    				}
		    			}
		    		}
		    	}
	    	}
    	}
    	
    	// Convert time values to minutes for readability in the output
    	// Time values will be in milliseconds so stating with Integer as to
    	// not deal with too many digits.
    	if (!variable.getName().contains(String.valueOf('_')+QueryBuilderConstants.custom)
    			&& ("rtc_cm:timeSpent".equals(variable.getMetamodelId())
    					|| "rtc_cm:estimate".equals(variable.getMetamodelId())
    					|| "rtc_cm:correctedEstimate".equals(variable.getMetamodelId())
    					|| "rqm:estimate".equals(variable.getMetamodelId())
    					|| "rqm:timeSpent".equals(variable.getMetamodelId()))) {
	    	try {
	    		// Example: "5400000.0" gives 90. Division truncates, so 119999 gives 1. Values
	    		// past the int range saturate to Integer.MAX_VALUE, giving 35791.
	    		Integer timeInMs = (int)java.lang.Double.parseDouble(value);
	    		int timeInMin = timeInMs / 60000;
	    		newValue = Integer.toString(timeInMin);
	    	} catch (NumberFormatException e) {
	    		// If this is not a number just leave the original value alone
	    	}
	    }
    	
    	return newValue != null ? newValue : value;
    }

	/**
	 * With a null query no variables are typed, so every value passes through untransformed.
	 */
	public GremlinQueryResultProcessor(HttpResponse gremlinResponse, QueryBean query, String configurationUri) throws IOException, XMLStreamException {
		if (query != null) {
			for (VariableBean variable : query.getDataTypes()) {
				variableTable.put(variable.getName(), variable);
			}
			endpointURL = query.getEndpoint().getEndpointURL();
		}
		configuration = configurationUri;
		
    	response = gremlinResponse;
		InputStream is = response.getEntity().getContent();
		
		// Create an event reader to parse the incoming data as results are requested
		if (logger.isDebugEnabled()) {
			// First copy the stream to a byte array in case we need it for debugging
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[16384];
			int nRead;
			while ((nRead = is.read(data, 0, data.length)) != -1) {
			  buffer.write(data, 0, nRead);
			}
			buffer.flush();
			byte[] bytes = buffer.toByteArray();			
			// Now use the accumulated byte stream in place of the original to generate a
			// StreamReader and dump the bytes "just before" we start using the reader
			reader = inputFactory.createXMLEventReader(new ByteArrayInputStream(bytes));
			// Only the log output assumes UTF-8; the parser reads the bytes itself.
			String s = new String(bytes, "UTF-8");
			logger.debug(s);
		} else {
			reader = inputFactory.createXMLEventReader(is);
		}
		
		// Leaves the reader just past the first <result> tag, so hasNext() is valid before the
		// first next(). An empty result set closes the response here.
		checkForMoreData();
	}

	@Override
	public boolean hasNext() {
		return hasMoreData;
	}

	@Override
	public QueryResultsEntry next() throws QueryRunningException {
		// Returns null only once the processor is closed.
		Map<String, String> resultData = null;

		if (reader != null) {
			try {
				resultData = new HashMap<String, String>();
				// Scroll to the next 'result' tag
				boolean processResultData = true;
				while (processResultData && reader.hasNext()) {
					XMLEvent event = reader.nextEvent();
					// The matching start tag was already consumed by checkForMoreData().
					if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals(T_Result)) {
						processResultData = false;
					} else if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(T_Binding)) {
						String varName = event.asStartElement().getAttributeByName(new QName(A_Name)).getValue();
						if (varName != null && varName.length() > 0) {
							// If there is an xml:lang attribute get it because I need to know if this
							// string value is localized or not
							event = reader.nextTag();
							if (event.isStartElement()) {
								if (event.asStartElement().getName().getLocalPart().equals(T_Literal)) {
									Attribute attr  = ((StartElement)event).getAttributeByName(new QName(NS_XML, A_Lang));
									if (attr != null) {
										String language = attr.getValue();
										if (language != null && language.length() > 0) {
											String varNameLang = varName + "_lang";
											resultData.put(varNameLang, language);
										}
									}
								}
							}
							// An empty element yields an end event. Only an empty literal is
							// recorded, as ""; other empty values leave no entry.
							event = reader.nextEvent();
							if (event.isCharacters()) {
								String varValue = event.asCharacters().getData();
								VariableBean variable = variableTable.get(varName);
								if (variable != null) {
									varValue = transformVariableValue(resultData, variable, varValue);
								}
								resultData.put(varName, varValue);
							} else if (event.isEndElement()) {
								if (event.asEndElement().getName().getLocalPart().equals(T_Literal)) {
									resultData.put(varName, "");
								}
							}
						}
					}
				}
			} catch (XMLStreamException e) {
				throw new QueryRunningException("QueryResults_processor_read_error", e);
			} finally {
				// Always advances to the next result, even after an error, so hasNext() reflects
				// what remains or the response gets released.
				checkForMoreData();
			}
		}
		return resultData == null ? null : new QueryResultsEntry(resultData);
	}

	@Override
	public void close() {
		// Repeated calls do nothing once the reader is null.
		hasMoreData = false;
		if (reader != null) {
			try { 
				HttpClientUtils.closeQuietly(response);
				reader.close();
			} catch (XMLStreamException e) {
				// something bad happened but we don't care
			}
			reader = null;
		}
	}
	
	/**
	 * Scroll to the next start of the next 'result' tag to see if we have any more data available
	 */
	private void checkForMoreData() {
		hasMoreData = false;
		if (reader != null) {
			try {
				while (!hasMoreData && reader.hasNext()) {
					XMLEvent event = reader.nextEvent();
					if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(T_Result)) {
						hasMoreData = true;
					}
				}
			} catch (XMLStreamException e) {
				// Pretty much any error means we can stop processing now and bail
				hasMoreData = false;
			}
			
			// If we reached the end of the data then clean up now and release the reader
			if (!hasMoreData) {
				// Releases the HTTP connection without waiting for the caller to call close().
				close();
			}
		}
	}

	@Override
	public void setUserTimeZone(String userTimeZone) {
	}
}
