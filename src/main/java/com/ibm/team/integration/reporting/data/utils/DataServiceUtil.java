/*
 * Turns query results into HTTP response bodies: a raw copy of an upstream response, reportable
 * REST XML in plain, Excel and RPE variants, a Cognos XML dataset, and bare HTML table rows for
 * the UI. doTransformationStAX sets the Content-Type header and installs an EntityTemplate. Its
 * ContentProducer calls runStAXTransformation only when the entity is written, and that method
 * picks a writer method from the target data service string. Each writer method streams StAX
 * events over an OutputStreamWriter and flushes after every row. Values are made locale-specific
 * through getLocalizedValueForType, using a TypeFormatsForLocale built once per transformation,
 * and the HTML table also samples its first rows to size the columns.
 */
package com.ibm.team.integration.reporting.data.utils;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.utils.HttpErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.data.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.data.messages.SGSMessages;
import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.constants.XSDTypeMap;
import com.ibm.team.integration.reporting.model.exceptions.InvalidEndpointException;
import com.ibm.team.integration.reporting.model.utils.DayOfWeekFormat;
import com.ibm.team.integration.reporting.model.utils.MonthOfYearFormat;
import com.ibm.team.integration.reporting.model.utils.QuarterOfYearFormat;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.Namespace;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.log4j.Logger;
import org.owasp.html.Sanitizers;

/**
 * Holds only static members; apart from the logger and ColumnWidthSpec's static table it keeps no
 * state between calls.
 */
public class DataServiceUtil {

	/**
	 * Chooses the variant of the reportable REST output. Excel gets a placeholder row and numbered
	 * element names, RPE gets sanitized HTML written as raw markup, and Other gets HTML inside
	 * CDATA.
	 */
	public enum RestTargetApp {Excel, RPE, Other};

	private static Logger logger = Logger.getLogger(DataServiceUtil.class.getName());


	public static String getUserName(String userUri) {
		String userName = userUri;
		if (userUri.endsWith("/")) {
			userUri = userUri.substring(0, userUri.length() - 1);
		}
		int lastSegmentIndex = userUri.lastIndexOf('/');
		if (lastSegmentIndex > 0) {
			userName = userUri.substring(lastSegmentIndex + 1);
		}
		return userName;
	}

	/**
	 * Copies the status line and all headers of the upstream response, then installs an entity
	 * that re-encodes the upstream body in the charset named by its Content-Type header. The body
	 * is read only when the new entity is written.
	 */
	public static void doTransformationRaw(HttpRequest httpRequest,
			HttpResponse httpResponse, HttpResponse queryResultResponse) throws InvalidEndpointException, IOException {

		logger.trace("Enter doTransformationRaw");


		//sets the status code on the response to code
		httpResponse.setStatusLine(queryResultResponse.getStatusLine());

		//add the headers to response
		httpResponse.setHeaders(queryResultResponse.getAllHeaders());

		//get encoding from the content type header. If not found use UTF-8

		final String conType = HttpUtil.getContentType(queryResultResponse);
		// Status and headers are already copied at this point, but no entity is set before the
		// exception is thrown.
		if (conType == null) {
			InvalidEndpointException ie = new InvalidEndpointException(
					"DataServiceUtil_Unexpected_response_contentType"); //$NON-NLS-1$
			logger.warn(ie.getMessage());
			throw ie;

		}

		String charset;
		try {
			// Takes the text after '=' in the second ';' part: "text/xml; charset=ISO-8859-1"
			// gives "ISO-8859-1". "text/xml" has no second part, so indexing throws and the
			// charset falls back to UTF-8.
			charset = conType.split(";")[1].split("=")[1]; //$NON-NLS-1$ //$NON-NLS-2$
		} catch(ArrayIndexOutOfBoundsException ex) {
			charset = "UTF-8";  //$NON-NLS-1$
		}
		catch(NullPointerException e) {
			charset = "UTF-8";  //$NON-NLS-1$
		}

		// Anonymous classes may capture only final or effectively final locals, and charset is
		// assigned in three places, so a final copy is needed.
		final String final_charset = charset;
		logger.trace("doTransformationRaw obtained charset: " + final_charset); //$NON-NLS-1$

		// The stream is taken now but read only in writeTo, whose finally block closes it, so the
		// entity's content can be produced only once.
		final InputStream is = queryResultResponse.getEntity().getContent();

		ContentProducer cp = new ContentProducer() {
			public void writeTo(OutputStream outstream) throws IOException {
				logger.trace("doTransformationRaw enter ContentProducer write"); //$NON-NLS-1$
				try { 
					Writer writer = new OutputStreamWriter(outstream, final_charset);

					InputStreamReader reader = new InputStreamReader(is, final_charset);
					BufferedReader in = new BufferedReader(reader);

					String inputLine;

					while ((inputLine = in.readLine()) != null) {
						logger.trace("doTransformationRaw read a line " + inputLine); //$NON-NLS-1$
						writer.write(inputLine);
						// Flushing after each line pushes the data to the client as it is read
						// instead of holding it in the writer's buffer.
						writer.flush();
					}
				} finally {
					// Closes the source stream even if the copy fails. The writer is not closed,
					// so the output stream stays under the control of the HTTP layer that passed
					// it in.
					if (is != null) {
						is.close();
						logger.trace(SGSMessages.getString("HTTPCLient_CloseIS")); //$NON-NLS-1$
					}
				}
			}
		};
		// EntityTemplate runs the producer when the response entity is written, not here.
		HttpEntity entity = new EntityTemplate(cp);
		httpResponse.setEntity(entity);
		
	}

	/**
	 * Sets the response Content-Type to XML in the results' charset and installs a lazily written
	 * entity. Errors raised while writing are handled inside runStAXTransformation, which is why
	 * the request and response are passed along.
	 */
	public static void doTransformationStAX(HttpRequest httpRequest,
			HttpResponse httpResponse, final IQueryResults queryResults, final QueryBean query, String targetDataService)
					throws IOException, InvalidEndpointException {

		logger.debug(
				SGSMessages.getString(SGSMessages.RestDataService_startStAXTransformation,
						new String[]{ targetDataService}));


		final String charset = queryResults.getResultsCharSet();


		logger.debug(
				SGSMessages.getString(SGSMessages.RestDataService_transformation_charset,
						new String[]{charset}));

		// addHeader appends a header, so a Content-Type already on the response is kept next to
		// this one.
		httpResponse.addHeader("Content-Type", "application/xml; charset=" + charset); //ensure the correct charset header is in the response //$NON-NLS-1$ //$NON-NLS-2$

		// The same charset value goes to both the header and the writer, so the declared and
		// actual encodings match.
		ContentProducer cp = getStAXContentProducer(httpRequest, httpResponse, queryResults,
				charset, query, targetDataService);
		HttpEntity entity = new EntityTemplate(cp);
		httpResponse.setEntity(entity);

	}

	/**
	 * add the headers into httpResponse. If it is Content-Type, then override it to specify charset
	 * 
	 * @param headers
	 * @param charset
	 * @param httpResponse
	 */
	public static void addHeaders(Header[] headers, String charset, HttpResponse httpResponse) {
		// Every Content-Type header is replaced by XML with the given charset; every other header
		// is copied unchanged. A null array throws.
		for (Header header : headers) {
			String name = header.getName();
			if ("Content-Type".equals(name)) { //$NON-NLS-1$
				httpResponse.addHeader("Content-Type", "application/xml; charset=" + charset); //ensure the correct charset header is in the response //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				httpResponse.addHeader(header);			
			}
		}
	}

	/**
	 * Writes a results document whose namespace and schemaLocation come from the query index, then
	 * one result element per emitted entry with one child element per column. Adjacent entries
	 * that compare equal are skipped, and runs of columns sharing a label are joined into one
	 * element.
	 */
	public static void runStAXTransformation4ReportableRD(
			IQueryResults queryResults, OutputStream outstream,
			String charset, QueryBean query, RestTargetApp targetApp) throws XMLStreamException, IOException {

		
		logger.trace(
				SGSMessages.getString(SGSMessages.RestDataService_runStAXTransformation,
						new String[]{"REPORTABLE_REST_DATA_SERVICE"})); //$NON-NLS-1$

		// The locale comes from the current servlet request, so this method must run on a thread
		// where ServletThreadContext.getCurrent() has a request.
		final Locale locale = ServletThreadContext.getCurrent().getServletRequest().getLocale();
		final TypeFormatsForLocale typeFormats = new TypeFormatsForLocale(locale);
		final int queryIndex = query.getIndex();

		Writer writer = new OutputStreamWriter(outstream, charset);

		XMLEventWriter ewXML = null;
		XMLOutputFactory outputFactory = null;
		XMLEventFactory efXML = null;

		// Get an XMLOutputFactory
		outputFactory = XMLOutputFactory.newInstance();

		// Create the XMLEventWriter
		ewXML = outputFactory.createXMLEventWriter(writer);

		// Create an XMLEventFactory
		efXML = XMLEventFactory.newInstance();

		List<VariableBean> variables = query.getDataTypes();

		int count = 0;

		ewXML.add(efXML.createStartDocument(charset));

		// Created without a prefix, so it becomes the default namespace of the results element.
		Namespace ns = efXML.createNamespace(getDataServiceNameSpace(queryIndex));

		// The xs prefix is bound here to the XMLSchema-instance namespace, which is where the
		// schemaLocation attribute below belongs.
		Namespace msi_ns = efXML.createNamespace("xs", "http://www.w3.org/2001/XMLSchema-instance"); //$NON-NLS-1$ //$NON-NLS-2$

		LinkedList<Namespace> NamespaceList = new LinkedList<Namespace>();

		NamespaceList.add(ns);
		NamespaceList.add(msi_ns);

		// schemaLocation holds a space-separated pair of namespace and schema URL, for example
		// "<appURL>query/3/dataservice/ns <appURL>query/3/dataservice/xsd" for query index 3.
		Attribute schemaLocAttribute = efXML.createAttribute("xs:schemaLocation", getDataServiceNameSpace(queryIndex) + " " + getDataServiceXSDLocation(queryIndex)); //$NON-NLS-1$ //$NON-NLS-2$

		LinkedList<Attribute> AttributeList = new LinkedList<Attribute>();
		AttributeList.add(schemaLocAttribute);


		//add the start element "results"
		ewXML.add(efXML.createStartElement("", getDataServiceNameSpace(queryIndex), "results", AttributeList.iterator(), NamespaceList.iterator())); //	 //$NON-NLS-1$ //$NON-NLS-2$


		if (targetApp == RestTargetApp.Excel) {
			/****
			 * Excel gets a first "result" row with placeholder data
			 * for every column, e.g. <a001...>x</a001><a002...>x</a002>
			 ****/

			final String fakeData = "x"; //$NON-NLS-1$

			ewXML.add(efXML.createStartElement("", null, "result")); //$NON-NLS-1$ //$NON-NLS-2$

			int varNum = 0;
			for (VariableBean variable : variables) {
				varNum++;

				// prefix the name with a001, a002, ...
				String varName = variable.getName();
				// Pads the column number to three digits and appends the variable name: column 3
				// named id gives "a003id", column 42 gives "a042id" and column 123 gives "a123id".
				// Two variables with the same name therefore still get distinct element names.
				String excelVarName = (varNum < 10 ? "a00"  //$NON-NLS-1$
						: varNum < 100 ? "a0" : "a")  //$NON-NLS-1$ //$NON-NLS-2$
						+ Integer.toString(varNum) + varName;
				ewXML.add(efXML.createStartElement("", null, excelVarName)); //$NON-NLS-1$
				ewXML.add(efXML.createCharacters(fakeData));
				ewXML.add(efXML.createEndElement("", null, excelVarName)); //$NON-NLS-1$
			}

			ewXML.add(efXML.createEndElement("", null, "result")); //$NON-NLS-1$ //$NON-NLS-2$

			/*** End of placeholder row for excel **/
		}

		// Entry i is true when column i+1 has the same label as column i. Labels [A, A, B] give
		// [true, false, false], so columns 0 and 1 become one element.
		boolean[] toBeMergedToNextColumn = new boolean[variables.size()];

		String prevLabel = ""; //$NON-NLS-1$
		int columCnt = 0;
		for (VariableBean variable : variables) {
			// Labels must not be null here, because equals is called on them.
			if (columCnt > 0 && variable.getLabel().equals(prevLabel)) {
				// keep only information of the first of columns with the same label
				toBeMergedToNextColumn[columCnt - 1] = true;
			}
			prevLabel = variable.getLabel();
			columCnt++;
		}

		logger.trace("runStAXTransformation finish initialization."); //$NON-NLS-1$


		Iterator<QueryResultsEntry> iter = queryResults.iterator();

		QueryResultsEntry previousResultData = null;

		//iterate over all the results
		while(iter != null &&iter.hasNext()) {

			QueryResultsEntry result = iter.next();

			// Null entries are skipped. An entry is also skipped when isEqual reports it equal to
			// the last entry actually written, so only adjacent duplicates are dropped.
			// previousResultData advances only for written entries.
			if (result != null && !result.isEqual(variables, previousResultData, locale, typeFormats)) {

				previousResultData = result;

				//add the start element "result"
				ewXML.add(efXML.createStartElement("", null, "result")); //$NON-NLS-1$ //$NON-NLS-2$

				int varNum = 0;
				String prevVarName = ""; //$NON-NLS-1$
				// Collects the non-empty values of a run of merged columns, each followed by ", ".
				StringBuilder finalString = new StringBuilder();

				//new document elements
				for (VariableBean variable : variables) {
					varNum++;
					String varName = variable.getName();
					String varType = variable.getType();
					String value = result.get(varName);
					if (value != null && value.length() > 0) {
						finalString.append(value + ", "); //$NON-NLS-1$
					}
					// A flagged column writes nothing; it records the first name of the run and
					// moves on. With labels [A, A, B] and values x, y, z, column 1 leaves "x, ",
					// column 2 makes "x, y, ", and its trailing ", " is cut so the element holds
					// "x, y". Column 3 holds "z".
					if (toBeMergedToNextColumn[varNum - 1]) {
						if (prevVarName.length() == 0) {
							prevVarName = varName;
						}
						continue;
					} else if (finalString.length() > 0) {
						if (finalString.toString().endsWith(", ")) { //$NON-NLS-1$
							value = finalString.delete(finalString.length() - 2, finalString.length()).toString();
						} else {
							value = finalString.toString();
						}
					}
					// The joined element takes the name of the first column in the run. The type
					// and varNum still belong to the last column, so labels [A, A, B] give an
					// Excel element named "a002" plus the first column's name.
					if (prevVarName.length() > 0) {
						varName = prevVarName;
						prevVarName = ""; //$NON-NLS-1$
					}
					// Clears the buffer so the next column or run starts empty.
					finalString.setLength(0);

					boolean isNumeric = XSDTypeMap.isNumericType(varType);

					// Names ending in _dbid, in any case, are written without localization or HTML
					// decoding.
					if (!isDwIdField(varName)) { //skip dw_dbid
						//xs dates are not localized here
						if (! XSDTypeMap.isDateType(varType)) {
							value = getLocalizedValueForType(varName, varType, value, locale, typeFormats);
						} 
	
						if (targetApp==RestTargetApp.Excel || targetApp==RestTargetApp.RPE) {
							if (varType.endsWith("string")) {
								value = com.ibm.team.integration.reporting.common.utils.Utils.decodeForHTML(value);
							}
						}
					}
						
					String excelVarName = (varNum < 10 ? "a00"  //$NON-NLS-1$
							: varNum < 100 ? "a0" : "a")  //$NON-NLS-1$ //$NON-NLS-2$
							+ Integer.toString(varNum) + varName;
					ewXML.add(efXML.createStartElement("", null, //$NON-NLS-1$
							(targetApp==RestTargetApp.Excel ? excelVarName : varName)));

					String xmlString = (value != null ? value : ""); //$NON-NLS-1$
					
					// Numeric values and text that HTMLDetector does not treat as HTML are written
					// as escaped characters. HTML text has its tags stripped for Excel, goes in as
					// raw sanitized markup for RPE and is wrapped in CDATA for Other.
					if (isNumeric || !HTMLDetector.isHTMLText(xmlString)) {
						ewXML.add(efXML.createCharacters(xmlString));
					} else if (targetApp==RestTargetApp.Excel) {
						xmlString = HTMLDetector.stripHTMLTags(xmlString);
						ewXML.add(efXML.createCharacters(xmlString));
					} else if (targetApp==RestTargetApp.RPE) {
						xmlString = xmlString.replaceAll("\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
						xmlString = xmlString.replaceAll("\r", ""); //$NON-NLS-1$ //$NON-NLS-2$
						// Adding an empty characters event makes the event writer finish the open
						// start tag, so the markup written straight to writer below lands inside
						// the element.
						ewXML.add(efXML.createCharacters(""));
						// writer.write skips XML escaping, so only the sanitizer's output is
						// written. The policy keeps formatting, block, image and link elements. An
						// empty result falls back to Utils.getSafeHTMLStr on the original text.
						String sanitized = Sanitizers.FORMATTING.and(Sanitizers.BLOCKS).and(Sanitizers.IMAGES).and(Sanitizers.LINKS).sanitize(xmlString);
						if (sanitized.isEmpty()) {
							sanitized = com.ibm.team.integration.reporting.common.utils.Utils.getSafeHTMLStr(xmlString);
						}
						writer.write(sanitized);
					} else {
						// CDATA keeps the HTML markup without escaping for the Other target.
						ewXML.add(efXML.createCData(xmlString));
					}
					ewXML.add(efXML.createEndElement("", null,  //$NON-NLS-1$
							(targetApp==RestTargetApp.Excel ? excelVarName : varName)));

				}

				//add the end element "result"
				ewXML.add(efXML.createEndElement("", null, "result"));  //$NON-NLS-1$ //$NON-NLS-2$

				//increase the document count
				if (logger.isDebugEnabled()) 
					count ++;

				//flush the document
				writer.flush();
			}
		}

		//all document(s) processed, add the end element "results"
		ewXML.add(efXML.createEndElement("", null, "results"));  //$NON-NLS-1$ //$NON-NLS-2$

		logger.debug("doTransformationSTAX: Processed " + count +" result entries"); //$NON-NLS-1$ //$NON-NLS-2$
		ewXML.flush();
		// Closing an XMLEventWriter does not close its underlying output, so the response stream
		// stays open for the HTTP layer.
		ewXML.close();

	}

	/**
	 * Built once per transformation and passed to every getLocalizedValueForType call. Its
	 * package-private fields are read directly there, so formats are not looked up again for each
	 * value.
	 */
	public static class TypeFormatsForLocale {

		DateFormat  dateFormat;
		DateFormat  dateTimeFormat;
		DateFormat  timeFormat;
		NumberFormat integerFormat;
		NumberFormat decimalFormat;
		NumberFormat percentageFormat;
		NumberFormat currencyFormat;
		MonthOfYearFormat monthOfYearFormat;
		DayOfWeekFormat dayOfWeekFormat;
		QuarterOfYearFormat quarterOfYearFormat;

		public TypeFormatsForLocale(Locale locale) {
			dateFormat = (DateFormat) XSDTypeMap.getFormatForType("date", locale); //$NON-NLS-1$
			dateTimeFormat = (DateFormat) XSDTypeMap.getFormatForType("dateTime", locale); //$NON-NLS-1$
			timeFormat = (DateFormat) XSDTypeMap.getFormatForType("time", locale);  //$NON-NLS-1$

			integerFormat = new NumberFormatterExcludeIgnoreValue(
					(NumberFormat) XSDTypeMap.getFormatForType("integer", locale)); //$NON-NLS-1$
			decimalFormat = (NumberFormat) XSDTypeMap.getFormatForType("decimal", locale); //$NON-NLS-1$
			// Decimal values are written without grouping separators.
			decimalFormat.setGroupingUsed(false);  // no grouping separator
			percentageFormat = (NumberFormat) XSDTypeMap.getFormatForType("percentage", locale); //$NON-NLS-1$
			currencyFormat = (NumberFormat) XSDTypeMap.getFormatForType("currency", locale);  //$NON-NLS-1$
			monthOfYearFormat = (MonthOfYearFormat) XSDTypeMap.getFormatForType("monthOfYear", locale); //$NON-NLS-1$
			dayOfWeekFormat = (DayOfWeekFormat) XSDTypeMap.getFormatForType("dayOfWeek", locale); //$NON-NLS-1$
			quarterOfYearFormat = (QuarterOfYearFormat) XSDTypeMap.getFormatForType("quarterOfYear", locale);  //$NON-NLS-1$
		}
	}

	/**
	 * Writes only tr elements, with no table wrapper or XML declaration. Each non-null entry gives
	 * one row whose data-values attribute carries the whole entry, and each variable gives one td.
	 * Column widths are worked out from the first 10 entries before any row is written.
	 */
	public static void runStAXTransformation4HTMLTable(
			IQueryResults queryResults, OutputStream outstream,
			String charset, QueryBean query, Locale locale) throws XMLStreamException, IOException {

		logger.trace(
				SGSMessages.getString(SGSMessages.RestDataService_runStAXTransformation,
						new String[]{"COGNOS_DATA_SERVICE"})); //$NON-NLS-1$

		final TypeFormatsForLocale typeFormats = new TypeFormatsForLocale(locale);

		Writer writer = new OutputStreamWriter(outstream, charset);

		XMLEventWriter ewXML = null;
		XMLOutputFactory outputFactory = null;
		XMLEventFactory efXML = null;

		// Get an XMLOutputFactory
		outputFactory = XMLOutputFactory.newInstance();

		// Create the XMLEventWriter
		ewXML = outputFactory.createXMLEventWriter(writer);

		// Create an XMLEventFactory
		efXML = XMLEventFactory.newInstance();

		List<VariableBean> variables = query.getDataTypes();

		// Reading all entries into a list lets the width sampling look at rows before they are
		// written, at the cost of holding every entry in memory.
		List<QueryResultsEntry> resultList = 
				extractResultEntries(queryResults);
		final Map<String, ColumnWidthSpec> colPercentWidths = 
				getApproxColPercentWidths(resultList, variables, 10, locale, typeFormats);

		int count = 0;

		Iterator<QueryResultsEntry> iter = resultList.iterator();

		while(iter != null &&iter.hasNext()) {

			QueryResultsEntry result = iter.next();

			if (result == null)
				continue;

			ewXML.add(efXML.createStartElement("", null, "tr")); //$NON-NLS-1$  //$NON-NLS-2$

			// Attributes can still be added here because the tr start tag stays open until the
			// next element or character event.
			ewXML.add(efXML.createAttribute("data-values", encodeRowValues(result)));  //$NON-NLS-1$
			for (VariableBean variable : variables) {

				ewXML.add(efXML.createStartElement("", null, "td")); //$NON-NLS-1$  //$NON-NLS-2$

				String varName = variable.getName();
				String varType = variable.getType();
				String value = result.get(varName);

				// Adds the style and data-varname attributes to the td; this must come before any
				// text or child element so they attach to the td.
				addWidth(ewXML, efXML, colPercentWidths, varName);

				if (value == null) {
					ewXML.add(efXML.createCharacters("")); //$NON-NLS-1$
				} else if (varType.endsWith("anyURI") && !hasWebScheme(value)) { //$NON-NLS-1$
					ewXML.add(efXML.createCharacters(value));
				} else if (varType.endsWith("anyURI")) { //$NON-NLS-1$
					// URL values are rendered as a link opening in a new window

					Attribute hrefAttribute = efXML.createAttribute("href", value); //$NON-NLS-1$
					Attribute targetAttribute = efXML.createAttribute("target", "_blank");  //$NON-NLS-1$  //$NON-NLS-2$
					Attribute classAttribute = efXML.createAttribute("class", "bidiAware query-results-url");  //$NON-NLS-1$  //$NON-NLS-2$
					Attribute styleAttribute = efXML.createAttribute("style", "white-space: pre-wrap;");  //$NON-NLS-1$  //$NON-NLS-2$

					LinkedList<Attribute> AttributeList = new LinkedList<Attribute>();
					AttributeList.add(hrefAttribute);
					AttributeList.add(targetAttribute);
					AttributeList.add(classAttribute);
					AttributeList.add(styleAttribute);
					// A null namespace iterator is passed because the a element declares no
					// namespaces.
					ewXML.add(efXML.createStartElement(new QName("a"), AttributeList.iterator(), null)); //$NON-NLS-1$
					ewXML.add(efXML.createCharacters(value));
					ewXML.add(efXML.createEndElement("", null, "a")); //$NON-NLS-1$  //$NON-NLS-2$

				} else 	{

					boolean isNumeric = XSDTypeMap.isNumericType(varType);

					if (isNumeric) {
						ewXML.add(efXML.createAttribute("class", "numberCell"));  //$NON-NLS-1$  //$NON-NLS-2$
					}

					String localizedValue;
					// Numeric fields whose metamodel id ends in shortid keep their raw digits; all
					// other values go through getLocalizedValueForType.
					if (! isNumeric || !isShortIdField(variable.getMetamodelId())) { //shortids are not localised
						localizedValue = getLocalizedValueForType(varName, varType, value, locale, typeFormats);
					} else {
						localizedValue = value;
					}

					// The bidiAware class is added only for string text that is not HTML.
					if (varType.endsWith("string") && !HTMLDetector.isHTMLText(localizedValue)) { //$NON-NLS-1$
						ewXML.add(efXML.createAttribute("class", "bidiAware")); //$NON-NLS-1$ //$NON-NLS-2$
					} 

					// Carriage returns are removed from all values. Line feeds then become <br/>
					// in HTML, which is sanitized into CDATA, or a space in plain text.
					localizedValue = localizedValue.replace("\r", ""); //$NON-NLS-1$  //$NON-NLS-2$

					Characters xmlString;
					if (!isNumeric && HTMLDetector.isHTMLText(localizedValue)) { //$NON-NLS-1$
						//will be put in a cdata later we need <br/> not \n
						localizedValue = localizedValue.replace("\n","<br/>"); //$NON-NLS-1$ //$NON-NLS-2$
						String sanitized = Sanitizers.FORMATTING.and(Sanitizers.BLOCKS).and(Sanitizers.IMAGES).and(Sanitizers.LINKS).sanitize(localizedValue);
						if (sanitized.isEmpty()) {
							sanitized = com.ibm.team.integration.reporting.common.utils.Utils.getSafeHTMLStr(localizedValue);
						}
						xmlString = efXML.createCData(sanitized);
					}
					else { 
						localizedValue = localizedValue.replace("\n"," ");   //avoid \n in any text //$NON-NLS-1$ //$NON-NLS-2$
						xmlString = efXML.createCharacters(localizedValue);
					}

					ewXML.add(xmlString);
				}

				ewXML.add(efXML.createEndElement("", null, "td")); //$NON-NLS-1$  //$NON-NLS-2$

			}
			ewXML.add(efXML.createEndElement("", null, "tr")); //$NON-NLS-1$  //$NON-NLS-2$
			// A line feed after each row separates the tr elements in the output.
			ewXML.add(efXML.createCharacters("\n")); //$NON-NLS-1$


			if (logger.isDebugEnabled())
				count ++;

			//flush the document
			writer.flush();
		}

		logger.debug("doTransformationSTAX: Processed " + count + " events"); //$NON-NLS-1$  //$NON-NLS-2$

		ewXML.flush();
		ewXML.close();
	}

	private static boolean hasWebScheme(String url) {
		StringBuilder sb = new StringBuilder();
		for (char c : url.toCharArray()) {
			if (c > ' ') {
				sb.append(c);
			}
		}
		String compact = sb.toString();
		for (int i = 0; i < compact.length(); i++) {
			char c = compact.charAt(i);
			if (c == ':') {
				String scheme = compact.substring(0, i).toLowerCase(Locale.ENGLISH);
				return "http".equals(scheme) || "https".equals(scheme); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (c == '/' || c == '?' || c == '#') {
				return true;
			}
		}
		return true;
	}

	/**
	 * True when the part after the last ':' equals shortid, ignoring case: "ns:shortId" gives true
	 * and null gives false.
	 */
	private static boolean isShortIdField(String metamodelId) {
		if (metamodelId != null) {
			String lowercaseId = metamodelId.toLowerCase();

			int i = lowercaseId.lastIndexOf(':');
			if (i != -1)
				lowercaseId = lowercaseId.substring(i+1);

			if (lowercaseId.equals("shortid")) //$NON-NLS-1$
				return true;
		}

		return false;
	}

	/**
	 * True when the name ends in _dbid in any case, for example "ITEM_DBID"; null gives false.
	 */
	private static boolean isDwIdField(String fieldname) {
		if (fieldname != null) {
			String lowercaseId = fieldname.toLowerCase();

			if (lowercaseId.endsWith("_dbid")) //$NON-NLS-1$
				return true;
		}

		return false;
	}


	/**
	 * Puts every key and value of the entry into a JSON object, including keys that have no
	 * displayed column, then HTML-encodes the text so it can sit in an attribute.
	 */
	private static String encodeRowValues(QueryResultsEntry resultEntry) {
		JSONObject jsonObject = new JSONObject();
		
		Set<Entry<String, String>> set = resultEntry.entrySet();
		for (Entry<String, String> entry : set) {
			jsonObject.put(entry.getKey(), entry.getValue());
		}
		return com.ibm.team.integration.reporting.common.utils.Utils.encodeForHTML(jsonObject.toString(false));
	}


	private static void addWidth(XMLEventWriter ewXML, XMLEventFactory efXML,
			final Map<String, ColumnWidthSpec> colPercentWidths, String varName) throws XMLStreamException {
		// Each variable name needs an entry in the map, otherwise spec is null and the call below
		// throws. getApproxColPercentWidths stores one under every variable name.
		ColumnWidthSpec spec = colPercentWidths.get(varName);
		ewXML.add(efXML.createAttribute("style", spec.getStyleValue()));  //$NON-NLS-1$

		ewXML.add(efXML.createAttribute("data-varname", varName));  //$NON-NLS-1$
	}

	/**
	 * Writes a dataset in the Cognos namespace: a metadata list of item name and xs type pairs,
	 * then a data section with one row per entry and one value per variable in the same order.
	 * Unlike the reportable output, no rows are skipped and labels are not merged.
	 */
	public static void runStAXTransformation4CognosDataSrvice( // http://developer.cognos.com/schemas/xmldata/1/
			IQueryResults queryResults, OutputStream outstream,
			String charset, QueryBean query) throws XMLStreamException, IOException {
		logger.trace(
				SGSMessages.getString(SGSMessages.RestDataService_runStAXTransformation,
						new String[]{"COGNOS_DATA_SERVICE"})); //$NON-NLS-1$

		Writer writer = new OutputStreamWriter(outstream, charset);

		XMLEventWriter ewXML = null;
		XMLOutputFactory outputFactory = null;
		XMLEventFactory efXML = null;

		// Get an XMLOutputFactory
		outputFactory = XMLOutputFactory.newInstance();

		// Create the XMLEventWriter
		ewXML = outputFactory.createXMLEventWriter(writer);

		// Create an XMLEventFactory
		efXML = XMLEventFactory.newInstance();

		List<VariableBean> variables = query.getDataTypes();

		int count = 0;

		ewXML.add(efXML.createStartDocument(charset));

		Namespace ns = efXML.createNamespace("http://developer.cognos.com/schemas/xmldata/1/"); //$NON-NLS-1$

		Namespace msi_ns = efXML.createNamespace("xs", "http://www.w3.org/2001/XMLSchema-instance"); //$NON-NLS-1$ //$NON-NLS-2$

		LinkedList<Namespace> NamespaceList = new LinkedList<Namespace>();

		NamespaceList.add(ns);
		NamespaceList.add(msi_ns);
		// The Cognos namespace is the default namespace of dataset, and xs is declared next to it.
		ewXML.add(efXML.createStartElement(new QName(ns.getNamespaceURI(), "dataset"), null, NamespaceList.iterator())); //$NON-NLS-1$
		logger.trace("hit sparql start element, then add a start element event dataset"); //$NON-NLS-1$

		ewXML.add(efXML.createStartElement("", null, "metadata")); //$NON-NLS-1$  //$NON-NLS-2$

		for (VariableBean variable : variables) {
			//				<item name="URI" type="xs:string"/>
			String varName = variable.getName();
			String varType = getVarType(variable);

			logger.trace("output variable " + varName + " and its type " + varType);  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$

			Attribute varNameAttribute = efXML.createAttribute("name", varName); //$NON-NLS-1$
			Attribute varTypeAttribute = efXML.createAttribute("type", varType); //$NON-NLS-1$

			LinkedList<Attribute> AttributeList = new LinkedList<Attribute>();
			AttributeList.add(varNameAttribute);
			AttributeList.add(varTypeAttribute);

			ewXML.add(efXML.createStartElement(new QName("item"), AttributeList.iterator(), null)); //$NON-NLS-1$
			ewXML.add(efXML.createEndElement("", null, "item")); //$NON-NLS-1$  //$NON-NLS-2$

		}

		ewXML.add(efXML.createEndElement("", null, "metadata"));  //$NON-NLS-1$  //$NON-NLS-2$

		ewXML.add(efXML.createStartElement("", null, "data")); //$NON-NLS-1$  //$NON-NLS-2$

		logger.trace("runStAXTransformation finish initialization."); //$NON-NLS-1$

		Iterator<QueryResultsEntry> iter = queryResults.iterator();

		while(iter != null &&iter.hasNext()) {

			QueryResultsEntry result = iter.next();

			ewXML.add(efXML.createStartElement("", null, "row")); //$NON-NLS-1$  //$NON-NLS-2$

			for (VariableBean variable : variables) {
				String varName = variable.getName();
				String value = result.get(varName);

				ewXML.add(efXML.createStartElement("", null, "value")); //$NON-NLS-1$  //$NON-NLS-2$
				// Missing values become an empty value element, so each row's value positions keep
				// lining up with the metadata items.
				ewXML.add(efXML.createCharacters(value != null ? value : "")); //$NON-NLS-1$
				ewXML.add(efXML.createEndElement("", null, "value")); //$NON-NLS-1$  //$NON-NLS-2$
			}

			//end point, add an end element "row"
			ewXML.add(efXML.createEndElement("", null, "row"));  //$NON-NLS-1$  //$NON-NLS-2$

			if (logger.isDebugEnabled())
				count ++;

			//flush the document
			writer.flush();
		}

		//all document(s) processed, add the end elements "data" and "dataset"
		ewXML.add(efXML.createEndElement("", null, "data"));   //$NON-NLS-1$  //$NON-NLS-2$

		ewXML.add(efXML.createEndElement("", null, "dataset"));   //$NON-NLS-1$  //$NON-NLS-2$

		logger.debug("doTransformationSTAX: Processed " + count + " result entries"); //$NON-NLS-1$  //$NON-NLS-2$
		ewXML.flush();
		ewXML.close();

	}

	/**
	 * Replaces any prefix with xs: "xsd:dateTime" gives "xs:dateTime" and "string" gives
	 * "xs:string". A colon at the very end is left in place, so "xsd:" gives "xs:xsd:".
	 */
	private static String getVarType(VariableBean variable) {
		String type = variable.getXSDType();
		int i = type.indexOf(":");
		if (i >= 0 && (i+1)<type.length()) {
			type = type.substring(i+1);
		}

		return "xs:" + type; //$NON-NLS-1$
	}


	private static ContentProducer getStAXContentProducer(
			final HttpRequest httpRequest, final HttpResponse httpResponse, 
			final IQueryResults queryResults, final String charset, final QueryBean query,  final String targetDataService) {
		// The producer captures the request and response so that a failure while the entity is
		// being written can still be reported through HttpErrHandler.
		ContentProducer cp = new ContentProducer() {
			//write the transformed results to the response
			public void writeTo(OutputStream os) throws IOException {
				logger.trace("doTransformationStAX enter  ContentProducer write"); //$NON-NLS-1$

				runStAXTransformation(httpRequest, httpResponse, queryResults, os, charset,
						query, targetDataService);
			}
		};

		return cp;
	}

	/**
	 * Sends the output to a writer method chosen by exact match on targetDataService; an unknown
	 * value writes nothing. Any exception is logged and handed to HttpErrHandler.internalError,
	 * and by then rows may already have been flushed to os.
	 */
	public static void runStAXTransformation(HttpRequest httpRequest,
			HttpResponse httpResponse, IQueryResults queryResults,
			OutputStream os, String charset, QueryBean query, String targetDataService) throws IOException {
		try { //catching all exceptions here
			if ("REPORTABLE_REST_DATA_SERVICE".equals(targetDataService)) { //$NON-NLS-1$
				runStAXTransformation4ReportableRD(queryResults, os,charset, query, RestTargetApp.Other);				
			} else if ("REPORTABLE_REST_DATA_SERVICE_EXCEL".equals(targetDataService)) { //$NON-NLS-1$
				runStAXTransformation4ReportableRD(queryResults, os,charset, query, RestTargetApp.Excel);
			} else if ("REPORTABLE_REST_DATA_SERVICE_RPE".equals(targetDataService)) { //$NON-NLS-1$
				runStAXTransformation4ReportableRD(queryResults, os,charset, query, RestTargetApp.RPE);
			} else if ("COGNOS_DATA_SERVICE".equals(targetDataService)) { //$NON-NLS-1$
				runStAXTransformation4CognosDataSrvice(queryResults, os,charset, query);									
			} else if ("UI_DATA_SERVICE".equals(targetDataService)) { //$NON-NLS-1$
				// The UI output takes the request locale here, while the reportable output reads
				// it inside its own method.
				final Locale locale = ServletThreadContext.getCurrent().getServletRequest().getLocale();
				runStAXTransformation4HTMLTable(queryResults, os,charset, query, locale);									
			}
		}
		catch (Exception e) {
			logger.error(ErrorMsgWithCode.getExceptionMsg("DataServiceUtil_catch_exception_whenTransform"), e); //$NON-NLS-1$
			HttpErrHandler.internalError(httpRequest, httpResponse, 
					ErrorMsgWithCode.getExceptionCode("DataServiceUtil_catch_exception_whenTransform"), //$NON-NLS-1$
					ErrorMsgWithCode.getClientExceptionMsg("DataServiceUtil_catch_exception_whenTransform", ServletThreadContext.getCurrent().getServletRequest()), e); 	 //$NON-NLS-1$		
		}
	}

	/**
	 * Builds "<appURL>query/<index>/dataservice/ns": index 3 gives
	 * "<appURL>query/3/dataservice/ns". The same string is used as the results namespace and the
	 * first half of schemaLocation.
	 */
	public static String getDataServiceNameSpace(int queryIndex) {
		return AppConfiguration.getInstance().getAppURL() + "query" + "/" +queryIndex + "/" + "dataservice" + "/ns"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Same base path as the namespace but ending in /xsd: index 3 gives
	 * "<appURL>query/3/dataservice/xsd".
	 */
	public static String getDataServiceXSDLocation(int queryIndex) {
		return AppConfiguration.getInstance().getAppURL() + "query" + "/" +queryIndex + "/" + "dataservice" + "/" + "xsd"; 			 //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Keeps null entries, which the callers skip, and returns an empty list when the iterator is
	 * null.
	 */
	private static List<QueryResultsEntry> extractResultEntries(
			IQueryResults queryResults) {
		List<QueryResultsEntry> list = new ArrayList<QueryResultsEntry>();
		Iterator <QueryResultsEntry> iter =	queryResults.iterator();

		while(iter != null && iter.hasNext()) {
			list.add(iter.next());
		}
		return list;
	}

	/**
	 * Holds one column's share of the total average text length as a percentage, plus a minimum
	 * pixel width picked from minWidthsByMaxCharCount.
	 */
	static class ColumnWidthSpec {
		public double widthPercent;
		public long minWidth;

		public ColumnWidthSpec(double avgCharCount, double totalCharCount) {

			// An average of 25 out of a total of 100 gives 25.0. A total of zero makes this
			// division produce NaN.
			widthPercent = (avgCharCount/totalCharCount) * 100.0;

			// Takes the first row whose limit is at least the average. An average of 25 gives 60
			// px, 10 gives 15 px and 55 reaches the -1 row and gives 100 px, so minWidth is always
			// set.
			for (long[]items : minWidthsByMaxCharCount) {
				double maxCharCount = (double) items[0];
				if (maxCharCount== -1 || avgCharCount <= maxCharCount) {
					minWidth = items[1];
					break;
				}
			}
		}

		public String getStyleValue() {
			return ""; //$NON-NLS-1$
		}

		//long[0] = maxCharCount; -1 uses as infinit, long[1] minWidth in px
		private static long[][] minWidthsByMaxCharCount = {{10, 15} , {20, 30}, 
			{30, 60}, {40,80}, {50, 90}, 
			{-1, 100}};


		private static DecimalFormat df = new DecimalFormat("#.##");
	}

	/**
	 *  
	 *  @param resultList The currently loaded query results
	 *  @param variables The columns of the result
	 *  @param maxNumberOfRowsUsed To reduce times columns will be calculated by position sample only
	 *  
	 *  @return Map<String, ColumnWidthSpec> based on variable name
	 */
	private static Map<String, ColumnWidthSpec> getApproxColPercentWidths(
			List<QueryResultsEntry> resultList,	List<VariableBean> variables, int maxNumberOfRowsUsed, Locale locale,
			TypeFormatsForLocale typeFormats) {

		// Averages, for each column, the label length plus the localized lengths of non-empty
		// values in the sampled rows. Each average is divided by the sum of all averages to get a
		// percentage. Label "Owner" (5) with values "ab" and "abcdef" gives (5+2+6)/3 = 4.33.
		Map<String, Double> map = new HashMap<String, Double>();
		double totalCharCount = 0;

		//build map for result scan
		HashMap<String, VariableBean> columnsByName = new HashMap<String, VariableBean>();
		for (VariableBean variable : variables)
		{
			columnsByName.put(variable.getName(), variable);
		}

		// With 25 entries and a limit of 10, only entries 0 to 9 are sampled.
		int numberOfRowsUsed = Math.min(maxNumberOfRowsUsed, resultList.size());

		//add data from record for columns
		for (VariableBean variable : variables) 
		{
			String varName = variable.getName();
			String varType = variable.getType();

			String originalVarName = varName; /* save for map key*/

			// A URI column is measured by its <name>_title companion when one exists, but the
			// result is still stored under the URI column's own name.
			if (varType.endsWith("anyURI")) {  //$NON-NLS-1$

				//get the title variable from map
				String titleVarName = varName + "_title"; //$NON-NLS-1$
				VariableBean titleVariable = columnsByName.get(titleVarName);

				//found the counter part - overwrite varibles to use this counterpart
				if (titleVariable != null) {
					varName = titleVariable.getName();
					varType = titleVariable.getType();
					variable = titleVariable;
				}
			}
			String varLabel = variable.getLabel(); //see if a label is available
			// A null or blank label falls back to the name being measured, which is the title
			// variable's name for a redirected URI column.
			if (varLabel == null || varLabel.trim().isEmpty()) {
				varLabel = varName;
			}

			double sumCharCount = varLabel.length();
			double cntCharCount = 0;

			// The label counts as one sample when it is non-empty, so a column with no values
			// still gets its label length as its average.
			if (sumCharCount > 0) {
				cntCharCount += 1; //not really a character but simplifies it here
			}

			for (int i = 0; i < numberOfRowsUsed; i++) {
				QueryResultsEntry result = resultList.get(i);

				//resultset may contain null enties to indicate progress to client 
				if (result == null) {
					logger.trace("Unexpected null result at index: " + i + " of " + numberOfRowsUsed + ". Continuing..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					continue;
				}

				String value = result.get(varName);
				if (value != null){
					value = value.trim();
					if (!value.isEmpty()) {
						value = getLocalizedValueForType(varName, varType, value,
								locale, typeFormats);
						sumCharCount += value.length();
						cntCharCount++;
					}
				}
			}

			// If the label and every sampled value are empty, this is 0/0 and the average is NaN.
			double avgCharCount = sumCharCount / cntCharCount;

			map.put(originalVarName, avgCharCount);

			totalCharCount = totalCharCount + avgCharCount;
		}

		Map<String, ColumnWidthSpec> specMap = new HashMap<String, ColumnWidthSpec>();

		// HashMap order does not matter here, because each spec needs only its own average and the
		// shared total.
		for (Entry<String, Double> entry : map.entrySet()) {
			double avgNumChar = entry.getValue();
			specMap.put(entry.getKey(), new ColumnWidthSpec(avgNumChar, totalCharCount));
		}

		return specMap;
	}


	/**
	 * Passes a null name, so the TAGS formatting never applies through this overload.
	 */
	public static String getLocalizedValueForType(String varType, String value, 
			Locale locale, TypeFormatsForLocale typeFormats) {
		return getLocalizedValueForType(null, varType, value, locale, typeFormats);
	}
	/**
	 * Chooses a format by case-sensitive suffix of varType, checked in order: date, dateTime,
	 * time, integer kinds, decimal kinds, percentage, currency, monthOfYear, dayOfWeek,
	 * quarterOfYear, then TAGS strings. "xs:dateTime" does not end in "date" or "time", and
	 * "unsignedShort" matches "hort". Null or empty input and unmatched types return the value
	 * unchanged.
	 */
	public static String getLocalizedValueForType(String varName, String varType, String value, 
			Locale locale, TypeFormatsForLocale typeFormats) {
		String localizedValue = value;

		if (varType != null && value != null) {
			if (value.isEmpty()) {
				return value;
			}

			try {
				if (varType.endsWith("date")) { //$NON-NLS-1$
					// DatatypeConverter parses the XML lexical form into a Calendar, and getTime
					// turns it into the Date that the locale format takes.
					localizedValue = typeFormats.dateFormat.format(DatatypeConverter.parseDateTime(value).getTime());
				}
				else if (varType.endsWith("dateTime")) { //$NON-NLS-1$
					localizedValue = typeFormats.dateTimeFormat.format(DatatypeConverter.parseDateTime(value).getTime());
				}
				else if (varType.endsWith("time")) { //$NON-NLS-1$
					localizedValue = typeFormats.timeFormat.format(DatatypeConverter.parseDateTime(value).getTime());
				}
				else if (varType.endsWith("integer") || varType.endsWith("int") || //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						varType.endsWith("Int") || varType.endsWith("Integer") ||  //$NON-NLS-1$//$NON-NLS-2$
						varType.endsWith("hort") || varType.endsWith("yte") ||  //$NON-NLS-1$ //$NON-NLS-2$
						varType.endsWith("ong")) {  //$NON-NLS-1$
					// Integers are parsed as decimals, so a lexical form like "12.0" is still
					// accepted before it is formatted.
					localizedValue = typeFormats.integerFormat.format(DatatypeConverter.parseDecimal(value));
				}
				else if (varType.endsWith("decimal") ||  //$NON-NLS-1$
						varType.endsWith("float") || //$NON-NLS-1$
						varType.endsWith("double")) { //$NON-NLS-1$
					localizedValue = typeFormats.decimalFormat.format(DatatypeConverter.parseDecimal(value));		
				}
				else if (varType.endsWith("percentage")) { //$NON-NLS-1$
					localizedValue = typeFormats.decimalFormat.format(DatatypeConverter.parseDecimal(value)); //$NON-NLS-1$
					// The value is scaled by 100 and given one decimal: 0.256
					// becomes 25.6.
					localizedValue = String.format("%.1f", DatatypeConverter.parseDecimal(value).floatValue()*100); //$NON-NLS-1$
				}
				else if (varType.endsWith("currency")) { //$NON-NLS-1$
					localizedValue = typeFormats.currencyFormat.format(DatatypeConverter.parseDecimal(value));
				}

				else if (varType.endsWith("monthOfYear")) { //$NON-NLS-1$
					// parseInt fails on input such as "3.0", and the catch below then keeps the
					// raw value.
					localizedValue = typeFormats.monthOfYearFormat.format(DatatypeConverter.parseInt(value));
				}
				else if (varType.endsWith("dayOfWeek")) {  //$NON-NLS-1$
					localizedValue = typeFormats.dayOfWeekFormat.format(DatatypeConverter.parseInt(value));
				}
				else if (varType.endsWith("quarterOfYear")) { //$NON-NLS-1$
					localizedValue = typeFormats.quarterOfYearFormat.format(DatatypeConverter.parseInt(value));
				}
				else if (varName != null && "TAGS".equals(varName) && varType.endsWith("string")) { //$NON-NLS-1$ //$NON-NLS-2$
					// value looks like: b2b|-|AppDev|-|Application Integration|-|Utilities|-|Examples|-|General|-|HowTo|-|Incubation
					String[] tags = value.split("\\|"); //$NON-NLS-1$
					StringBuffer sb = new StringBuffer();
					for (String tag : tags) {
						if (tag != null) {
							tag = tag.trim();
							if (tag.length()>0 && !"-".equals(tag)) { //$NON-NLS-1$
								if (sb.length()>0) {
									sb.append(", "); //$NON-NLS-1$
								}
								sb.append(tag);
							}
						}
					}
					localizedValue = sb.toString();
				}
			}
			catch (Exception e) {
				// On any parse or format failure localizedValue is still the original value,
				// because each branch assigns only after formatting succeeds.
				logger.debug("Localized Value " + value + "cannot be converted for type " + varType); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return localizedValue;
	}
}
