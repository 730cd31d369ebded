/*
 * Streams a SPARQL XML result document from an HTTP response and turns each result element into a
 * map from binding name to value. The constructor indexes the query's variables by name, opens a
 * StAX reader on the response body and advances it to the first result start tag. Each next() call
 * reads events up to the matching result end tag, transforms the values using the variable
 * metadata, pads columns that are missing, then advances to the following result or closes the
 * reader and response. A static table of enumeration names, filled through addEnumeration and
 * shared by every instance, maps raw string values to display names.
 */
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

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

public class SparqlQueryResultProcessor implements IQueryResultProcessor {
    private static Logger logger = Logger.getLogger(SparqlQueryResultProcessor.class.getName());
    private static final String T_Binding = "binding"; //$NON-NLS-1$
    private static final String T_Literal = "literal"; //$NON-NLS-1$
    private static final String T_Result = "result"; //$NON-NLS-1$
    private static final String A_Name = "name"; //$NON-NLS-1$
    private static final String A_Lang = "lang"; //$NON-NLS-1$
    private static final String NS_XML = "http://www.w3.org/XML/1998/namespace"; //$NON-NLS-1$
    /**
     * Shared by all instances and configured once in the static block; each processor only creates
     * its own event reader from it.
     */
    private static XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    private XMLEventReader reader = null;
    /**
     * True only while the reader sits just past a result start tag; checkForMoreData is the only
     * method that sets it true.
     */
    private boolean hasMoreData;
    /**
     * Keyed by variable name; drives value transformation and the padding of absent columns with
     * empty strings in next().
     */
    private Map<String, VariableBean> variableTable = new HashMap<String, VariableBean>();
    private String endpointURL = null;
    private String configuration = null;
    private String userTimeZone = null;
    private HttpResponse response;
    /**
     * Three levels: endpoint URL, then property id, then value pattern, mapped to the enumeration
     * name used in place of the raw value.
     */
    private static EndpointPropertyIdTable endpointEnums;
    
    private static class EnumValueTable extends HashMap<String, String>
    {
        private static final long serialVersionUID = 1L;
    }
    private static class PropertyIdEnumTable extends HashMap<String, EnumValueTable>
    {
        private static final long serialVersionUID = 2L;
    }
    private static class EndpointPropertyIdTable extends HashMap<String,PropertyIdEnumTable >
    {
        private static final long serialVersionUID = 3L;
    }

    /**
     * Replaces any values already registered for this endpoint and property. Each entry is split
     * at its first '=' into a URI pattern and a name, and entries without '=' or with '=' at
     * position zero are skipped. For example "a||b=Open" stores both "a" and "b" mapped to "Open".
     */
    public static synchronized void addEnumeration(String endpointURL, String propertyId, String[] enums)
    {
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
            // Clearing makes a second registration for the same property a replacement rather than
            // a merge.
            enumPropertyValues.clear();
        }

        for (int i = 0;i < enums.length; i++)
        {
            int equals = enums[i].indexOf('=');
            if (equals > 0) {
                String enumName = enums[i].substring(equals+1);
                String enumUri = enums[i].substring(0, equals);
                if (enumUri.startsWith(QueryBuilderConstants.EnumerationRegex))
                {
                    enumUri = enumUri.substring(QueryBuilderConstants.EnumerationRegex.length());
                }
                // A double vertical bar separates two alternative URIs for the same literal value
                int orSep = enumUri.indexOf("||");
                String altUri = null;
                // orSep must be positive, so a pattern that begins with "||" is stored whole and
                // not split.
                if (orSep > 0)
                {
                    altUri = enumUri.substring(orSep+2);
                    enumUri = enumUri.substring(0, orSep);
                }

                enumPropertyValues.put(enumUri, enumName);
                if (altUri != null) enumPropertyValues.put(altUri, enumName);
            }           
        }
    }
    
    static
    {
        // Coalescing makes a literal's text arrive as one characters event, which next() relies on
        // when it reads the value with a single nextEvent call.
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        inputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
        inputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE);
        inputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        endpointEnums = new EndpointPropertyIdTable();
    }
    
    /**
     * Transforms a raw result value: adds the configuration context to URIs, maps
     * enumeration values to their names, converts date times to the user time zone
     * and durations from milliseconds to minutes.
     */
    private String transformVariableValue ( Map<String, String> resultData, VariableBean variable, String value)
    {
        // Set only by the enumeration and duration branches; when it stays null the possibly
        // rewritten value is returned.
        String newValue = null;

        // The context parameter is cut off and re-added with a value, tried in this order: the one
        // in the URI, the processor's configuration, then the value of the column whose metamodel
        // id is "config".
        if (variable.getType().endsWith("anyURI")
                && value.indexOf("?oslc_config.context=") > 0) //$NON-NLS-1$ //$NON-NLS-2$
        {
            int index = value.indexOf("?oslc_config.context="); //$NON-NLS-1$
            String configUri = value.substring(index+"?oslc_config.context=".length()); //$NON-NLS-1$
            value = value.substring(0,index);
            if (configUri.length() == 0)
                configUri = configuration;
            if (configUri == null || configUri.length() == 0) {
                // resultData holds only bindings already read for this result, so the config
                // column is found only if it came earlier in the document.
                for (VariableBean columnVar: variableTable.values()){
                    if ("config".equals(columnVar.getMetamodelId())){ //$NON-NLS-1$
                        configUri = resultData.get(columnVar.getName());
                        break;
                    }
                }
            }
            if (configUri != null && configUri.length() > 0) {
                try
                {
                    URIBuilder url = new URIBuilder(value);
                    url.addParameter("oslc_config.context", configUri); //$NON-NLS-1$
                    value = url.toString();
                }
                catch (URISyntaxException e)
                {
                	// The URI was already cut at the context marker, so a '?' found here belongs
                	// to an earlier query string and '&' is used.
                	String sep = value.indexOf('?') > 0 ? "&" : "?" ; //$NON-NLS-1$ //$NON-NLS-2$
                    value = value + sep + "oslc_config.context" + '=' + configUri; //$NON-NLS-1$
                }
            }
        }
        else if (variable.getMetamodelId() != null && variable.getType().endsWith("string"))
        {
            EnumValueTable enumPropertyValues = null;
            PropertyIdEnumTable enumProperties = endpointEnums.get(endpointURL);
            if (enumProperties != null)
                enumPropertyValues = enumProperties.get(variable.getMetamodelId());
            if (enumPropertyValues != null) {
                // Keys are tried both as exact strings and as regular expressions, in HashMap
                // order, so when several patterns match, which name wins is not fixed.
                for (String valueRegex : enumPropertyValues.keySet())
                {
                    if (value.equals(valueRegex) || value.matches(valueRegex)) {
                        newValue = enumPropertyValues.get(valueRegex);
                        break;
                    }
                }
            }
        }

        // Special handling for timezones
        if (variable.getType().endsWith("dateTime") && userTimeZone != null){
            value = convertTime(userTimeZone, value);
        }

        // Durations are converted from milliseconds to minutes
        if (!variable.getName().contains('_' + QueryBuilderConstants.custom)
                && ("rtc_cm:timeSpent".equals(variable.getMetamodelId()) //$NON-NLS-1$
                || "rtc_cm:estimate".equals(variable.getMetamodelId()) //$NON-NLS-1$
                || "rtc_cm:correctedEstimate".equals(variable.getMetamodelId()) //$NON-NLS-1$
                || "rqm:estimate".equals(variable.getMetamodelId()) //$NON-NLS-1$
                || "rqm:timeSpent".equals(variable.getMetamodelId()))){ //$NON-NLS-1$
            try{
                Double timeInMs = Double.parseDouble(value);
                newValue = Integer.toString((int)(timeInMs/60000));
            }catch (NumberFormatException ex){
                // DO nothing for invalid value
            }
        }

        return newValue != null ? newValue : value;
    }

    /**
     * A null query leaves variableTable empty and endpointURL null, so no values are transformed
     * or padded.
     */
    public SparqlQueryResultProcessor(HttpResponse response, QueryBean query, String configuration) throws IOException, XMLStreamException {
        if (query != null)
        {
            for (VariableBean variable: query.getDataTypes()) {
                variableTable.put(variable.getName(), variable);
            }
            endpointURL = query.getEndpoint().getEndpointURL();
        }
        this.configuration = configuration;
        this.response = response;
        InputStream is = this.response.getEntity().getContent();
        // At debug level the whole body is buffered so it can be logged and still parsed, since
        // the response stream can be read only once.
        if (logger.isDebugEnabled())
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[16384];

            while ((nRead = is.read(data, 0, data.length)) != -1) 
            {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();
            byte[] bytes = buffer.toByteArray();
            reader = inputFactory.createXMLEventReader(new ByteArrayInputStream(bytes));
            final String s = new String(bytes, "UTF-8"); //$NON-NLS-1$
            logger.debug(s);
        }
        else
        {
            reader = inputFactory.createXMLEventReader(is);
        }
        // Positions the reader at the first result so hasNext() is correct before any next() call;
        // an empty result set closes everything here.
        checkForMoreData();
    }

    @Override
    public boolean hasNext() {
        return hasMoreData;
    }

    @Override
    public QueryResultsEntry next() throws QueryRunningException {
        Map<String,String> resultData = null;
        if (reader != null) {
            try {
                resultData = new HashMap<String, String>();
                boolean processResultData = true;
                while (processResultData && reader.hasNext()) {
                    XMLEvent event = reader.nextEvent();
                    if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals(T_Result))
                    {
                        processResultData = false;
                    }
                    // Binding name identifies the data item
                    else if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(T_Binding))
                    {
                        String varName = event.asStartElement().getAttributeByName(new QName(A_Name)).getValue();
                        if (varName != null && varName.length() > 0) {
                            // The value will be a child literal

                            // Start property element may have an xml:lang attribute
                            event = reader.nextTag();
                            if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(T_Literal)){
                                Attribute attr = ((StartElement)event).getAttributeByName(new QName(NS_XML, A_Lang));
                                if (attr != null) {
                                    String language = attr.getValue();
                                    if (language != null && language.length() > 0)
                                        {
                                            String varNameLang = varName + "_lang"; //$NON-NLS-1$
                                            resultData.put(varNameLang, language);
                                        }
                                }
                            }
                            // An empty literal yields its end tag right away and is stored as an
                            // empty string; other bindings with no text are not added here.
                            event = reader.nextEvent();
                            if (event.isCharacters()) {
                                String varValue = event.asCharacters().getData();
                                VariableBean variable = variableTable.get(varName);
                                if (variable != null)
                                    varValue = transformVariableValue(resultData, variable, varValue);
                                resultData.put (varName, varValue);
                            }
                            else if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals(T_Literal))
                                resultData.put (varName, ""); //$NON-NLS-1$
                        }
                    }
                }
            } catch (XMLStreamException e) {
                throw new QueryRunningException("QueryResults_processor_read_error", e); //$NON-NLS-1$
            } finally{
                // Runs even after a read error, so hasNext() reflects whether another result
                // exists and the stream is closed at the end.
                checkForMoreData();
            }
        }
        if ( resultData != null ) {
            // Guarantees every declared variable has a key; "_lang" keys appear only when a
            // language was present.
            for(String var: variableTable.keySet())
            {
                if (!resultData.containsKey(var))
                    resultData.put (var, "");
            }
        }
        return resultData == null ? null : new QueryResultsEntry(resultData);
    }

    @Override
    public void close() {
        hasMoreData = false;
        if (reader == null)
            return;
        try {
            HttpClientUtils.closeQuietly(response);
            reader.close();
        } catch (XMLStreamException e) {
        }
        reader = null;
    }

    /**
     * Consumes events up to and including the next result start tag, and closes the processor at
     * end of input or on a parse error.
     */
    private void checkForMoreData() {
        hasMoreData = false;
        if (reader != null) {
            try {
                while (!hasMoreData && reader.hasNext()) {
                    XMLEvent event = reader.nextEvent();
                    if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(T_Result))
                    {
                        hasMoreData = true;
                    }
                }
            } catch (XMLStreamException e) {
                hasMoreData = false;
            }
            if (!hasMoreData) {
                close();
            }
        }
    }

    /**
     * Convert the time information retrieved from the server to the time zone set by the user.
     * @param targetTimeZone : the time zone user set
     * @param time : the time retrieved from the server
     * @return : converted time string, or the unchanged time if it cannot be parsed
     */
    private String convertTime(String targetTimeZone, String time){
        // The pattern needs milliseconds and a literal 'Z'; other forms fail to parse and are
        // returned unchanged.
        SimpleDateFormat formart = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); //$NON-NLS-1$
        // The digits are read in the JVM default zone and rewritten in the target zone with the
        // same pattern: 12:00:00.000 read with a UTC default and a target five hours behind
        // becomes 07:00:00.000, still ending in 'Z'.
        formart.setTimeZone(TimeZone.getDefault());
        try {
            Date result = formart.parse(time);
            formart.setTimeZone(TimeZone.getTimeZone(targetTimeZone));
            time = formart.format(result);
        } catch (ParseException e) {
            //Do nothing
        }
        return time;
    }

    @Override
    public void setUserTimeZone(String userTimeZone) {
        this.userTimeZone = userTimeZone;
    }
}
