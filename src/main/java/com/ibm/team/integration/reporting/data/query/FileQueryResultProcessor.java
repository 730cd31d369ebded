package com.ibm.team.integration.reporting.data.query;

import com.ibm.team.integration.reporting.common.exceptions.QueryRunningException;
import com.ibm.team.integration.reporting.data.messages.ErrorMsgWithCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * <p>
 * Reads and writes query result entries ({@link QueryResultsEntry}) from and
 * to an XML results file. Depending on the constructor flag the processor is
 * either a reader, iterated via hasNext/next, or a writer, fed via
 * writeResultEntry (a null entry ends and closes the document).
 * </p>
 * 
 */
public class FileQueryResultProcessor implements IQueryResultProcessor {
	
	private static final String NO_PREFIX = ""; //$NON-NLS-1$
	private static final String T_Results = "results"; //$NON-NLS-1$
	private static final String T_Result = "result"; //$NON-NLS-1$
	private static final String A_Lang = "lang"; //$NON-NLS-1$
	private static final String XML_NS_URI = "http://www.w3.org/XML/1998/namespace"; //$NON-NLS-1$
	private static final String XML_NS_PREFIX = "xml"; //$NON-NLS-1$

	public static final String T_Var = "var"; //$NON-NLS-1$
	public static final String A_Name = "name"; //$NON-NLS-1$
	
	/**
	 * Shared by all instances and configured once in the static block below.
	 */
	private static XMLInputFactory inputFactory = XMLInputFactory.newInstance();
	private static XMLEventFactory eventFactory = XMLEventFactory.newInstance();
	private static XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();

	private XMLEventWriter writer = null;
	private FileOutputStream writerOS = null;
	
	private XMLEventReader reader = null;
	private FileInputStream readerIS = null;
	
	static {
		// External entities are off. Namespace awareness lets xml:lang be matched by its namespace
		// URI. Coalescing makes each text value arrive as one characters event, which next relies
		// on.
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		inputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
		inputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE);
		inputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
	}
	
	public FileQueryResultProcessor(File file,boolean read) throws IOException, XMLStreamException {
		// Both reading and writing use UTF-8.
		String charset = "UTF-8"; //$NON-NLS-1$

    	if(read) {
			readerIS = new FileInputStream(file);
			reader = inputFactory.createXMLEventReader(readerIS, charset);
			// Moves to the first result element. For a file with none, hasNext is false at once
			// and the reader is already closed.
			checkForMoreData();
    	} else {
    		//write
    		writerOS = new FileOutputStream(file); 
    		OutputStreamWriter osw = new OutputStreamWriter(writerOS,charset);
    		writer = outputFactory.createXMLEventWriter(osw);

    		writer.add(eventFactory.createStartDocument(charset));		
	
    		// write out the start element together with the name spaces
    		List<Namespace> nsList = new ArrayList<Namespace>(2);
    		// The root results element declares the "xs" and "xml" prefixes, so later lang
    		// attributes can be written as xml:lang.
    		nsList.add(eventFactory.createNamespace("xs", "http://www.w3.org/2001/XMLSchema-instance")); //$NON-NLS-1$ //$NON-NLS-2$
    		nsList.add(eventFactory.createNamespace(XML_NS_PREFIX, XML_NS_URI));
    		writer.add(eventFactory.createStartElement(NO_PREFIX, null, T_Results, null, nsList.iterator()));
    		// A writer never yields entries, so hasNext stays false.
    		hasMoreData = false;
    	}
	}
	// reads the result entry at which the reader is currently positioned and
    // publishes the data within it; when the method has returned, the reader
    // will be positioned at the start of the next result entry, if any
    //
    // the returned result entry is a mapping between variables (keys) and their
    // respective values, and the language of a literal value (stored under the
    // variable name with a "_lang" suffix) if available
    @Override
    public QueryResultsEntry next() throws QueryRunningException {
    	Map<String, String> resultData = null;
    	if (reader != null) {
    		// xml:lang, matched by namespace URI rather than by prefix.
    		QName langName = new QName(XML_NS_URI, A_Lang);
    		try {
    			resultData = new HashMap<String, String>();
    			boolean processResultData = true;
    			while (processResultData && reader.hasNext()) {
    				XMLEvent event = reader.nextEvent();
    				// The end of the current result element ends this entry.
    				if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals(T_Result))
    					processResultData = false;
    				else if (event.isStartElement()) {
    					String varName = ((StartElement)event).getName().getLocalPart();
    					if (varName != null && varName.length() > 0) {

    						// writeResultEntry names its tags var0, var1, ... and puts the real
    						// variable name in the name attribute. Any element whose local name
    						// contains "var" and that has this attribute is read this way.
    						if(varName.contains(T_Var) && ((StartElement)event).getAttributeByName(new QName(A_Name))!=null ) {
    							varName = ((StartElement)event).getAttributeByName(new QName(A_Name)).getValue(); //get the real var name
    							Attribute attr = ((StartElement) event).getAttributeByName(langName);
    							if (attr != null) {
    								String language = attr.getValue();
    								if (language != null && language.length() > 0) {
    									// The language goes under the variable name plus "_lang".
    									// For example, title with xml:lang="en" gives
    									// title_lang=en.
    									String varNameLang = varName + "_lang";  //$NON-NLS-1$
    									resultData.put(varNameLang, language);
    								}
    							}
    							
    							// Only the event right after the start tag is read. An element
    							// that closes at once gives an empty string; anything else leaves
    							// the variable unset.
    							event = reader.nextEvent();
    							if (event.isCharacters()) {
    								String varValue = event.asCharacters().getData();
    								resultData.put(varName, varValue);
    							}
    							else if (event.isEndElement())
    								resultData.put(varName, ""); //$NON-NLS-1$
    						}else if (varName.length()>0) {
    							// here is the real data
    							Attribute attr = ((StartElement) event).getAttributeByName(langName);
    							// Any other element is stored under its own local name, with the
    							// same lang and value rules as above.
    							if (attr != null) {
    								String language = attr.getValue();
    								if (language != null && language.length() > 0) {
    									String varNameLang = varName + "_lang";  //$NON-NLS-1$
    									resultData.put(varNameLang, language);
    								}
    							}
    							
    							event = reader.nextEvent();
    							if (event.isCharacters()) {
    								String varValue = event.asCharacters().getData();
    								resultData.put(varName, varValue);
    							}
    							else if (event.isEndElement() && varName.equals(event.asEndElement().getName().getLocalPart()))
    								resultData.put(varName, ""); //$NON-NLS-1$
    						}
    					}
    				}
    			}
    		}catch (XMLStreamException e) {
    			// Parse errors surface as a QueryRunningException; the finally block still moves
    			// on to the next result or closes the reader.
    			throw new QueryRunningException(ErrorMsgWithCode.QueryResults_processor_read_error, e);
    		}
    		finally {
    			checkForMoreData();
    		}
    	}
    	
    	// Null only when the reader was already closed; otherwise an entry is returned, possibly
    	// empty.
    	return resultData == null ? null : new QueryResultsEntry(resultData);
    }

    private boolean hasMoreData;
    
    @Override
    public boolean hasNext() {
        return hasMoreData;
    }
    
    // fast forwards the reader to the start of the next result entry; if there
    // is none, the reader is closed
    private void checkForMoreData() {
    	// Cleared first, so an error or the end of input leaves hasNext false.
    	hasMoreData = false;
    	if (reader != null) {
    		try {
    			while (!hasMoreData && reader.hasNext()) {
    				XMLEvent event = reader.nextEvent();
    				if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(T_Result))
    					hasMoreData = true;
    			}
    		} catch (XMLStreamException e) {
    			// A parse error is treated as the end of data rather than thrown, and the reader
    			// is then closed.
    			hasMoreData = false;
    		}
    		if (!hasMoreData)
    			close();
    	}
    }
    
    @Override
	public void close() {
        // Can be called more than once: after the first call the reader is null and this returns
        // at once. Errors while closing the reader are ignored.
        hasMoreData = false;
    	if (reader == null)
   			return;
   		try {
   			reader.close();
		} catch (XMLStreamException e) {
			// ignore
		}
   		reader = null;
   		if (readerIS != null) {
   			try {
   				readerIS.close();
   			} catch (IOException e) {
   				// ignore
   			}
   			readerIS = null;
   		}
	}
    
	/**
	 * Writes a result entry to the file; a null entry closes the results
	 * document and the underlying file.
	 */
	public void writeResultEntry(QueryResultsEntry resultData) throws XMLStreamException {
		if (writer != null) {
			if (resultData != null) {
				writer.add(eventFactory.createStartElement(NO_PREFIX, null, T_Result));
				// Tag numbering restarts at var0 for each result entry.
				int tagNameNumber = 0;
				for (String varName : resultData.getVariableNames()) {
					// Names ending in "_lang" carry languages. They are written as xml:lang on
					// their variable, not as variables of their own.
					if (!varName.endsWith("_lang")) {  //$NON-NLS-1$
						String language = resultData.get(varName + "_lang"); //$NON-NLS-1$
						String varValue = resultData.get(varName);

						// qualify the <var> tag with the variable name as an attribute
						List<Attribute> attrs = new ArrayList<Attribute>(2);
						NamespaceContext nsContext = writer.getNamespaceContext();
						attrs.add(eventFactory.createAttribute(new QName(A_Name), varName));
						if (language != null)
							attrs.add(eventFactory.createAttribute(new QName(XML_NS_URI, A_Lang, XML_NS_PREFIX), language));

						// The element name is numbered instead of using the variable name, since
						// variable names need not be valid XML names; the name attribute keeps the
						// real name for next.
						StartElement varStartElement = eventFactory.createStartElement(NO_PREFIX, null, T_Var + Integer.toString(tagNameNumber), attrs.iterator(), null, nsContext);// make it valid
						writer.add(varStartElement);
						tagNameNumber++;
						//writing it otherwise content might be lost (in case of non valid xml character)
			            varValue= removeInvalidXML(varValue);
						writer.add(eventFactory.createCharacters(varValue));
						writer.add(eventFactory.createEndElement(NO_PREFIX, null, varName));
					}
				}
				writer.add(eventFactory.createEndElement(NO_PREFIX, null, T_Result));
			}else {
				// A null entry closes the results element and the document. The XML writer is
				// flushed before the file stream so buffered events reach the file; I/O errors
				// while closing are ignored.
				writer.add(eventFactory.createEndElement(NO_PREFIX, null, T_Results));
				writer.add(eventFactory.createEndDocument());
				
				try {
					writer.flush();
					writerOS.flush();
					
					writer.close();
					writerOS.close();
				} catch (IOException e) {
					// ignore
				} 
			}
		}
		
	}
	
	
	// replaces characters that are not valid in XML with '_'
	private static String removeInvalidXML(String s) {
		if (s == null)
			return null;
		
		// The output is never longer than the input, so the extra tenth is only headroom.
		StringBuilder out = new StringBuilder((int)(s.length() * 1.1)); // Used to hold the output.
		char current; // Used to reference the current character.
		// Index of a high surrogate held back until the next char shows whether it starts a pair;
		// -1 when none is pending.
		int hiSurrogateIndex = -1;
		char[] Achars = s.toCharArray();
		int numChars = Achars.length;
		for (int i = 0; i < numChars; i++) {
			current = Achars[i]; // NOTE: No IndexOutOfBoundsException caught here; it should not happen.
			if (!Character.isLetter(current) && !Character.isDigit(current)) {
				if ((current >= 0x0020 && current <= 0xD7FF) || 
					current == 0x0009 || current == 0x000A || current == 0x000D || (current >= 0xE000 && current <= 0xFFFD) || (current >= 0x10000	&& current <= 0x10FFFF)
					) {
					// This is a valid character within a valid range.
					// append it to the buffer
					out.append(current);
				} else {
					// At this point the current char is not the Basic
					// Multilingual Plane and is out of the range and hence
					// should be ignored
					if (hiSurrogateIndex >= 0) {
						// If we have here the high surrogate or the low
						// surrogate following the high surrogate then it's a
						// part of a supplementary character
						if (i == hiSurrogateIndex + 1
								&& (current >= 0xDC00 && current <= 0xDFFF)) {
							// It is the correct surrogate follower
							out.append(Achars[hiSurrogateIndex]);
							// A high surrogate directly followed by a low one is kept as a pair; a
							// high surrogate without that follower is dropped.
							out.append(Achars[i]);
						}
						hiSurrogateIndex = -1;
					} else if ((current >= 0xD800 && current <= 0xDBFF)) {
						// It's the high surrogate - note the index
						hiSurrogateIndex = i;
					} else {
						out.append('_');
					}
				}
			} else {
				// current is a letter or a number so we can just add it, even if it's not in the ASCII,
				// Java will take care of encoding this into UTF-8
				out.append(current);
			}
		}
		return out.toString();
	}

	@Override
	public void setUserTimeZone(String userTimeZone) {
		// User TimeZone not used here, only for request, not response	
	}
	
}
