/*
 * Builds an Excel workbook from query results. It unzips a template workbook into a temporary
 * folder and rewrites its XML parts with StAX event streams: the results worksheet, the shared
 * strings table and the core document properties; it also edits the styles part through a DOM to
 * add a date cell format. Each rewritten part is streamed to a temp file while the original is
 * deleted, then streamed back to its original path. The shared strings writer stays open while the
 * sheet is written, because every text cell appends its string to it and stores the resulting
 * index. All of this state lives in instance fields, so one instance carries one export at a time.
 */
package com.ibm.team.integration.reporting.ui.utils;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.Utils;
import com.ibm.team.integration.reporting.data.cache.ExportDataCache;
import com.ibm.team.integration.reporting.data.messages.SGSMessages;
import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.data.utils.DataServiceUtil;
import com.ibm.team.integration.reporting.data.utils.ExportUtil;
import com.ibm.team.integration.reporting.data.utils.HTMLDetector;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.constants.XSDTypeMap;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Exports query results into an Excel workbook built from a template,
 * filling the results sheet, the shared strings and the document properties.
 * 
 */
public class ExcelExporter {
	/**
	 * Column kind that addColumn uses to choose a cell encoding: an inline number, a date serial
	 * with the date style, or a shared string.
	 */
	private enum DATA_TYPES {
		NUMERIC, DATE, STRING;
	};

	private static Logger excelLogger = Logger.getLogger("ExcelExporter");

	private static final String BLANK = "";
	private static final String UTF_8 = "UTF-8";

	/**
	 * The live template is a macro-enabled workbook, and each extension constant keeps the
	 * download name matching the template chosen with it.
	 */
	private static final String Live_Workbook_Template = "/WEB-INF/templates/ExcelWorkbook_live.xlsm";
	private static final String Live_Workbook_Extension = ".xlsm";

	private static final String Static_Workbook_Template = "/WEB-INF/templates/ExcelWorkbook_static.xlsx";
	private static final String Static_Workbook_Extension = ".xlsx";

	/**
	 * Subfolder of the temp folder that receives the unzipped template. Only this subfolder is
	 * zipped into the response, so the temp files named below, which sit beside it in the temp
	 * folder, never reach the download.
	 */
	private static final String WorkbookFolder = "workbook";

	/**
	 * The results are always written into the worksheet part sheet2.xml of the unzipped template.
	 */
	private static final String QueryResults_Sheet = WorkbookFolder + "/xl/worksheets/sheet2.xml";
	private static final String Styles_Sheet = WorkbookFolder + "/xl/styles.xml";
	private static final String QueryResults_Temp = "sheet2.temp";

	private static final String SharedStrings_File = WorkbookFolder + "/xl/sharedStrings.xml";
	private static final String SharedStrings_Temp = "sharedStrings.temp";

	private static final String DocProperties_File = WorkbookFolder + "/docProps/core.xml";
	private static final String DocProperties_Temp = "docProps_core.temp";

	/**
	 * Local element and attribute names of SpreadsheetML. Matching compares only local parts, so
	 * any namespace prefix the template uses is ignored.
	 */
	private static final String T_C = "c";
	private static final String T_Col = "col";
	private static final String T_Cols = "cols";
	private static final String T_Row = "row";
	private static final String T_SheetData = "sheetData";
	private static final String T_V = "v";

	private static final String A_R = "r";
	private static final String A_Spans = "spans";
	private static final String A_T = "t";

	/**
	 * Namespace of the dyDescent attribute written on each data row.
	 */
	private static final String X14AC_NsURI = "http://schemas.microsoft.com/office/spreadsheetml/2009/9/ac";
	private static final String X14AC_Prefix = "x14ac";

	private static final String T_NumFormats = "numFmts";
	private static final String T_NumFormat = "numFmt";
	private static final String T_NumFormatCount = "count";
	private static final String T_NumFormatID = "numFmtId";
	private static final String T_NumFormatCode = "formatCode";

	private static final String T_cellXFS = "cellXfs";
	private static final String T_cellxf = "xf";
	private static final String T_CellfontId = "fontId";
	private static final String T_CellFillId = "fillId";
	private static final String T_CellBorderId = "borderId";
	private static final String T_CellxfId = "xfId";
	private static final String T_CellApplyNumberFormat = "applyNumberFormat";
	private static final String T_CellxfCount = "count";

	private static final String T_SI = "si";
	private static final String T_SST = "sst";
	private static final String T_T = "t";

	private static final String A_Count = "count";
	private static final String A_UniqueCount = "uniqueCount";

	/**
	 * Placeholder texts in the templates. A shared string or core.xml text node is replaced only
	 * when its whole text equals one of these.
	 */
	private static final String P_QueryTitle = "%QueryTitle%";
	private static final String P_QueryDescription = "%QueryDescription%";
	private static final String P_QueryURL = "%QueryURL%";
	private static final String P_UserName = "%UserName%";
	private static final String P_CreateDate = "%CreateDate%";

	/**
	 * Configured once in the constructor and reused for every reader, writer and event of the
	 * export.
	 */
	private XMLInputFactory inputFactory = null;
	private XMLOutputFactory outputFactory = null;
	private XMLEventFactory eventFactory = null;
	
	/**
	 * Each rewritten part has the same five fields: the file read, the file written, the reader
	 * and writer over them, and the writer's output stream, which flushAndClose closes. The old
	 * and new roles swap between the first pass (original to temp) and the second pass (temp back
	 * to original).
	 */
	private File oldSheetFile;
	private File newSheetFile;
	private XMLEventReader sheetReader;
	private XMLEventWriter sheetWriter;
	private FileOutputStream sheetOutputStream;

	private File oldStringsFile;
	private File newStringsFile;
	private XMLEventReader stringsReader;
	private XMLEventWriter stringsWriter;
	private FileOutputStream stringsOutputStream;

	private File oldDocPropFile;
	private File newDocPropFile;
	private XMLEventReader docPropReader;
	private XMLEventWriter docPropWriter;
	private FileOutputStream docPropOutputStream;

	/** The file stream under each open reader, closed together with it. */
	private Map<XMLEventReader, FileInputStream> readerStreams = new HashMap<XMLEventReader, FileInputStream>();

	/** The label used for each column */
	private Map<String, String> translatedLabels = new HashMap<String, String>();

	private File tempFolder;
	private File workbookFolder;
	/**
	 * Next free index in the shared strings table. It counts the template entries kept or re-added
	 * plus every string written since, and it becomes both count and uniqueCount of sst.
	 */
	private int sharedStringIndex = 0;
	/**
	 * Longest text length seen per column, 1-based so slot 0 is unused. addColumn caps each value
	 * at 100, and closeResultsSheet turns the values into col widths.
	 */
	private int columnWidth[];
	/**
	 * Locale formats used to localize non-date values and to compare consecutive result entries.
	 */
	private DataServiceUtil.TypeFormatsForLocale typeFormats = null;
    /**
     * Custom date format code per language. Languages not listed fall back to the built-in number
     * format 14 in addAStyle.
     */
    private static Map<String, String> langToFormatMap = new HashMap<String, String>();
    /**
     * The cellXfs index of the date style added by addAStyle, written as the s attribute of each
     * date cell below the header.
     */
    private int styleIndex = 0;
	/**
	 * Current sheet row; the header is row 1, and addRow increments it before writing each
	 * non-empty entry.
	 */
	private int rowNum = 0;

	/**
	 * Coalescing makes each text node arrive as one Characters event, and the whole-text
	 * placeholder comparisons rely on that. External entities in the template XML are not
	 * resolved.
	 */
	public ExcelExporter() {
		inputFactory = XMLInputFactory.newInstance();
		eventFactory = XMLEventFactory.newInstance();
		outputFactory = XMLOutputFactory.newInstance();
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		inputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
		inputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE);
		inputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
	}
	
    static {
        // Backslashes mark literal characters in these Excel format codes.
        langToFormatMap.put("cs", "yyyy\\-mm\\-dd;@");
        langToFormatMap.put("de", "yyyy\\-mm\\-dd;@");
        langToFormatMap.put("es", "yyyy\\-mm\\-dd;@");
        langToFormatMap.put("fr", "yyyy\\-mm\\-dd;@");
        langToFormatMap.put("hu", "yyyy/\\ m/\\ d\\.;@");
        langToFormatMap.put("it", "yyyy\\-mm\\-dd;@");
        langToFormatMap.put("ja", "yyyy\\-mm\\-dd;@");
        langToFormatMap.put("ko", "yyyy\\-mm\\-dd;@");
        langToFormatMap.put("pl", "yyyy/mm/dd;@");
        langToFormatMap.put("pt", "yyyy\\-mm\\-dd;@");
        langToFormatMap.put("ru", "yyyy\\-mm\\-dd;@");
        langToFormatMap.put("tr", "yyyy\\-mm\\-dd;@");
        langToFormatMap.put("zh", "yyyy\\-mm\\-dd;@");
    }
	/**
	 * Writes an Excel document populated with the query results in a zip
	 * file that will be written to the response.
	 * 
	 * @param query
	 *            the query for which the data is being exported
	 * @param request
	 *            - the servlet request
	 * @param response
	 *            - the servlet response, to which the zip workbook will be
	 *            written
	 * @param queryResults
	 *            the query results
	 * @param liveWorkbook
	 *            set to <code>true</code> for an Excel workbook to be
	 *            exported that will support live reporting
	 * @throws Exception
	 */
	public void exportExcelWorkbook(QueryBean query, HttpServletRequest request,
			HttpServletResponse response, IQueryResults queryResults, boolean liveWorkbook,ReportDefinitionBean reportDefinition) throws Exception {

		// Fallback display name taken from a UI message, used in the document properties when the
		// request carries no user account.
		String userName = SGSMessages.getClientString("navbar.title", request); //$NON-NLS-1$;
		UserAccountBean user = null;
		user=HttpUtil.getUserAccountFromRequest(request);
		if(user!=null){
			userName=user.getUserName();
		}
			
		// Every workbook part is rewritten on disk under the temp folder before any header or byte
		// of the response is set.
		createExcel(query, request.getLocale(), queryResults, liveWorkbook,reportDefinition,user,userName,ServletThreadContext.getCurrent().getServlet().getServletContext());

		String workbookExtension = liveWorkbook ? Live_Workbook_Extension : Static_Workbook_Extension;
		String fileName = ExportUtil.computeQueryFilename(query, workbookExtension);

        response.setCharacterEncoding(UTF_8);
        response.setContentType("application/download");
		// The name is sent both as a plain filename parameter and as an extended filename*
		// parameter tagged UTF-8.
		response.setHeader("Content-Disposition", new StringBuilder("attachment; filename=\"").append(fileName).append(
            		"\"; filename*=UTF-8''").append(fileName).toString());

		// Zips the workbook folder straight into the response, then removes the whole temp folder,
		// which includes the workbook folder.
		ExportUtil.createZipFromDirectory(response, workbookFolder);
		ExportDataCache.INSTANCE.deleteExportFolder(tempFolder);
	}

	/**
	 * The order of steps matters here. Translated labels must exist before the header row and the
	 * shared string placeholders are written. The strings writer must be open before the sheet,
	 * because header cells add strings. Strings are closed only after all rows, so the counts are
	 * final.
	 */
	public File createExcel(QueryBean query, Locale locale, IQueryResults queryResults, boolean liveWorkbook,ReportDefinitionBean reportDefinition, UserAccountBean userBean,
			String userName,ServletContext servletContext) throws Exception {
		String workbookTemplate = liveWorkbook ? Live_Workbook_Template : Static_Workbook_Template;
		typeFormats = new DataServiceUtil.TypeFormatsForLocale(locale);
		buildTranslatedStrings(reportDefinition, query, locale);

		// The template is unpacked into a fresh folder from ExportDataCache, so each export edits
		// its own copy.
		InputStream wbStream = servletContext.getResourceAsStream(workbookTemplate);
		tempFolder = ExportDataCache.INSTANCE.createExportFolder("excel_export"); //$NON-NLS-1$
		workbookFolder = new File(tempFolder.getAbsolutePath() + '/' + WorkbookFolder);
		workbookFolder.mkdirs();
		ExportUtil.unzip(wbStream, workbookFolder.getAbsolutePath());

		openSharedStringsFile(query);
		openResultsSheet(query);

		processQueryResults(query, queryResults, locale);
		
		closeResultsSheet();
		closeSharedStringsFile();
		updateDocPropertiesFile(locale, userBean, userName);

		return workbookFolder;
	}

	/**
	 * First pass over sheet2.xml. It copies the template up to sheetData, replaces the template's
	 * first row with a header row, drops the rest of the grid, and leaves sheetWriter open just
	 * after the header so processQueryResults can append data rows.
	 */
	private void openResultsSheet(QueryBean query) throws Exception {
		oldSheetFile  = new File(tempFolder, QueryResults_Sheet);
		newSheetFile = new File(tempFolder, QueryResults_Temp);
		sheetReader = createReader(oldSheetFile);
		sheetOutputStream = new FileOutputStream(newSheetFile);
		OutputStreamWriter osw = new OutputStreamWriter(sheetOutputStream, UTF_8);
		sheetWriter = outputFactory.createXMLEventWriter(osw);
		boolean copyXmlData = true;
		while (copyXmlData && sheetReader.hasNext()) {
			XMLEvent event = sheetReader.nextEvent();
			// The sheetData start tag is written, and nextTag then moves to its first element
			// child, skipping whitespace.
			if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(T_SheetData)) {
				sheetWriter.add(event);
				event = sheetReader.nextTag();
				// The header is built only when the grid's first child is a row; otherwise no
				// header is written and rowNum keeps its current value.
				if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(T_Row)) {
					List<VariableBean> variables = query.getDataTypes();
					// One slot per variable plus the unused slot 0, each starting at width 1.
					// Merged columns leave trailing slots that still produce col entries.
					columnWidth = new int[variables.size() + 1];
					for (int i = 0; i < columnWidth.length; i++) {
						columnWidth[i] = 1;
					}
					// For example, four variables give spans "1:4".
					String spansValue = new StringBuilder("1:").append(variables.size()).toString();
					StartElement rowStart = event.asStartElement();
					List<Attribute> rowAttrs = new ArrayList<Attribute>();

					Iterator<?> iter = rowStart.getAttributes();
					while (iter.hasNext()) {
						Attribute attribute = (Attribute) iter.next();
						if (attribute.getName().getLocalPart().equals(A_Spans)) {
							// Only spans is replaced; other row attributes from the template, such
							// as r, are kept.
							attribute = eventFactory.createAttribute(new QName(A_Spans), spansValue);
						}
						rowAttrs.add(attribute);
					}

					rowStart = eventFactory.createStartElement(BLANK, null, T_Row, rowAttrs.iterator(), null);
					sheetWriter.add(rowStart);

					// The first template cell's attributes other than r and t, such as its style,
					// are copied onto each header cell.
					List<Attribute> colAttrs = new ArrayList<Attribute>();

					event = sheetReader.nextTag();
					// Only an element child that is a c is read; otherwise the header cells get no
					// extra attributes.
					if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(T_C)) {
						iter = event.asStartElement().getAttributes();
						while (iter.hasNext()) {
							Attribute attribute = (Attribute) iter.next();
							if (!(attribute.getName().getLocalPart().equals(A_R) || attribute.getName()
									.getLocalPart().equals(A_T))) {
								colAttrs.add(attribute);
							}
						}
					}

					// The header is row 1, and addColumn treats row 1 as text for every type.
					rowNum = 1;
					int column = 0;
					String previousCellText = null;
					// Adjacent variables with equal translated header text produce one header
					// cell. This matches the merged cells in addRow, which compare the variables'
					// own labels.
					for (VariableBean variable : variables) {
						// The header text is the translated label for the variable name, falling
						// back to the name itself when no label is known.
						String cellText = translatedLabels.get(variable.getName());
						if (cellText == null || cellText.length() == 0) {
							cellText = variable.getName();
						}

						// if the variable label is the same as the previous
						// we don't need to create a new column
						if (previousCellText != null && previousCellText.equals(cellText)) {
							continue;
						}
						previousCellText = cellText;
						column++;

						DATA_TYPES type = getDataType(variable);

						addColumn(rowNum, column, cellText, type, colAttrs);
					}

					EndElement endElement = eventFactory.createEndElement(BLANK, null, T_Row);
					sheetWriter.add(endElement);
				}
				// Discards the template's remaining grid content. skipXmlUpToTag peeks, so the
				// sheetData end tag remains unread and is copied with the rest of the part by
				// flushAndClose in closeResultsSheet.
				skipXmlUpToTag(sheetReader, T_SheetData, false);
				copyXmlData = false;
			} else {
				sheetWriter.add(event);
			}
		}
	}

	/**
	 * Finishes the sheet in two passes. The first copies the rest of the template, from the
	 * sheetData end tag onward, into the temp file and deletes sheet2.xml. The second streams the
	 * temp file back to sheet2.xml, inserting a cols element with the computed widths immediately
	 * before sheetData.
	 */
	private void closeResultsSheet() throws Exception {
		flushAndClose(sheetReader, sheetWriter, sheetOutputStream, oldSheetFile);
		oldSheetFile = new File(tempFolder, QueryResults_Temp);
		newSheetFile = new File(tempFolder, QueryResults_Sheet);
		sheetReader = createReader(oldSheetFile);
		sheetOutputStream = new FileOutputStream(newSheetFile);
		OutputStreamWriter osw = new OutputStreamWriter(sheetOutputStream, UTF_8);
		sheetWriter = outputFactory.createXMLEventWriter(osw);
        
		XMLEvent sheetData = null;
		// Copies everything before sheetData and holds the sheetData start event so that cols can
		// be written first.
		while (sheetData == null && sheetReader.hasNext()) {
			XMLEvent event = sheetReader.nextEvent();
			if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(T_SheetData)) {
				sheetData = event;
			} else {
				sheetWriter.add(event);
			}
		}

		// Add the column widths
		sheetWriter.add(eventFactory.createStartElement(BLANK, null, T_Cols));
		// Starts at 1 because slot 0 of columnWidth is unused. min and max are both i, so each col
		// element covers exactly one column.
		for (int i = 1; i < columnWidth.length; i++) {
			// add 2 for a bit of extra space
			// multiply by 1.2 to better match expected Excel column widths
			int width = columnWidth[i] + 2;
			// Example: a longest text of 10 gives (10 + 2) * 1.2 = 14.4, truncated to 14. The cap
			// of 100 gives at most 122.
			width =  (int) (width * 1.2);

			List<Attribute> colAttrs = new ArrayList<Attribute>(4);
			colAttrs.add(eventFactory.createAttribute(new QName("min"), Integer.toString(i)));
			colAttrs.add(eventFactory.createAttribute(new QName("max"), Integer.toString(i)));
			colAttrs.add(eventFactory.createAttribute(new QName("width"), Integer.toString(width)));
			colAttrs.add(eventFactory.createAttribute(new QName("customWidth"), "1"));

			StartElement cellStart = eventFactory.createStartElement(BLANK, null, T_Col, colAttrs.iterator(), null);
			sheetWriter.add(cellStart);
			sheetWriter.add(eventFactory.createEndElement(BLANK, null, T_Col));
		}
		sheetWriter.add(eventFactory.createEndElement(BLANK, null, T_Cols));

		// The held sheetData start is written after cols. flushAndClose then copies the data rows
		// and everything after them, and deletes the temp file.
		sheetWriter.add(sheetData);
		flushAndClose(sheetReader, sheetWriter, sheetOutputStream, oldSheetFile);
	}

	/**
	 * Adds the date style once, before any row. It then writes each entry, skipping null entries
	 * and entries that isEqual reports equal to the entry just before, so only consecutive
	 * duplicates are dropped.
	 */
	private void processQueryResults(QueryBean query, IQueryResults queryResults, Locale locale) throws Exception {
		List<VariableBean> variables = query.getDataTypes();
		styleIndex = addAStyle(locale);
		Iterator<QueryResultsEntry> iter = queryResults.iterator();
		QueryResultsEntry previousResultData = null;
		while (iter.hasNext()) {
			QueryResultsEntry resultData = iter.next();
			if (resultData != null && !resultData.isEqual(variables, previousResultData, null, typeFormats)){
				addRow(variables, resultData);
			}
			// The comparison is always against the immediately preceding entry, even when that
			// entry was null or skipped.
			previousResultData = resultData;
		}
	}

    /**
     * Writes one sheet row for an entry. Variables whose labels repeat consecutively are merged
     * into one text cell, with their non-empty values joined by ", ". Example: labels A, B, B, C
     * with values x, y, z, w. A writes x in column 1. The first B sees the next label is equal, so
     * it only reserves column 2 and stores y. The second B joins this to "y, z". C first writes
     * "y, z" to column 2, then w to column 3.
     */
    private void addRow(List<VariableBean> variables, QueryResultsEntry resultData) throws XMLStreamException { 
		// Empty entries return before rowNum moves, so row numbers stay without gaps.
		if(resultData.isEmpty()){
			return;
		}
		rowNum++;

		// spans = "1:number of columns"
		String spans = new StringBuilder("1:").append(Integer.toString(variables.size())).toString();

		NamespaceContext nsContext = sheetWriter.getNamespaceContext();

		List<Attribute> rowAttrs = new ArrayList<Attribute>(3);
		rowAttrs.add(eventFactory.createAttribute(new QName(A_R), Integer.toString(rowNum)));
		// spans counts variables, not written columns, so it is unchanged when columns are merged.
		rowAttrs.add(eventFactory.createAttribute(new QName(A_Spans), spans));
		// The writer's current namespace context goes with the row start element, since the row
		// carries an x14ac-prefixed attribute.
		rowAttrs.add(eventFactory.createAttribute(new QName(X14AC_NsURI, "dyDescent", X14AC_Prefix), "0.25"));

		sheetWriter.add(eventFactory.createStartElement(BLANK, null, T_Row, rowAttrs.iterator(), null, nsContext));

		String previousLabel = null;
        List<String> cellTextList = new ArrayList<String>();
		int column = 0;
		boolean isCombined = false;

		for (int i = 0; i < variables.size(); i++) {
			VariableBean variable = variables.get(i);
			VariableBean nextVariable = null;
			if (i + 1 < variables.size()) {
				nextVariable = variables.get(i + 1);
			}
			String varName = variable.getName();
			String varType = variable.getType();
			String label = variable.getLabel();
			String nextLable = null;
			
			if(nextVariable != null) {
				nextLable  = nextVariable.getLabel();
			}
			
			String cellText = resultData.get(varName);
			if (cellText == null) {
				cellText = BLANK;
			}
	        // Date values stay as raw text here so convertToOADate can parse them; every other
	        // type is localized with typeFormats and trimmed.
	        if (XSDTypeMap.isDateType(varType)) {
	            // dates are converted later, when the cell is written
	        }else{
	            cellText = DataServiceUtil.getLocalizedValueForType(varName, varType, cellText, null, typeFormats).trim();
	        }
			// Types ending in "string" also have their HTML character encoding decoded.
			if(varType.endsWith("string")) {
				cellText = Utils.decodeForHTML(cellText);
			}
			
			// if the variable label is the same as the previous we need to combine the columns
			if (i > 0 && previousLabel != null && label != null && label.equals(previousLabel)) {
				//combine the columns and then move along
			    int lastIndex = cellTextList.size() - 1;
			    // Merged cells only ever hold text: a date in a merged run stays as raw text, and
			    // the cell is written as STRING.
			    String combineColumnText = cellTextList.get(lastIndex);
			    // Empty values are kept out of the join: "" followed by "z" gives "z", and "y"
			    // followed by "" stays "y".
			    if (combineColumnText.length() > 0) {
				    	if (cellText.length() > 0) {
				    		combineColumnText += ", " + cellText;
						}
				} else {
					combineColumnText = cellText;
				}
			    cellTextList.set(lastIndex, combineColumnText);
				previousLabel = label;
                isCombined = true;
				// When the run ends the variable list, nothing later would write it, so the merged
				// cell is written here.
				if (i ==  variables.size() - 1) {
                    String combinedColumnString = cellTextList.get(cellTextList.size() - 1);
                    addColumn(rowNum, column, combinedColumnString, DATA_TYPES.STRING, null);
				}
                continue;
			}

            // A pending merged cell is written before the current variable so that columns stay in
            // order; column still points at the slot reserved for it.
            if (isCombined) {
                //need to add combined column first
                String combinedColumnString = cellTextList.get(cellTextList.size() - 1);
                addColumn(rowNum, column, combinedColumnString, DATA_TYPES.STRING, null);
                isCombined = false;
            }
            // The first variable of a run reserves the next column and stores its value; the cell
            // itself is written once the run ends.
            if (nextLable != null && label.equals(nextLable)) {
                // the column is written once the following variables have been combined
                column++;
                cellTextList.add(cellText);
                previousLabel = label;
                continue;
            }

            if (XSDTypeMap.isDateType(varType)) {
                // Dates become Excel serial numbers, or an empty string when the text cannot be
                // parsed.
                cellText = convertToOADate(cellText);
            }
            boolean isNumeric = XSDTypeMap.isNumericType(varType);
            if (!isNumeric) {
                // Non-numeric values that contain HTML are reduced to their text.
                if(HTMLDetector.isHTMLText(cellText)){
                    cellText = HTMLDetector.stripHTMLTags(cellText);
                }
            }
            DATA_TYPES type = getDataType(variable);
            column++;
            addColumn(rowNum, column, cellText, type, null);

            previousLabel = label;
            // Each written value is kept so that a following variable with the same label can
            // still be merged into it.
            cellTextList.add(cellText);
		}

		EndElement endElement = eventFactory.createEndElement(BLANK, null, T_Row);
		sheetWriter.add(endElement);
    }

    /**
     * Writes one c element at the given row and column and widens the column to fit cellText. Row
     * 1 always gets a shared string. Below it, numbers go inline with t="n", dates go inline as
     * serial numbers with the date style in s, and everything else is added to the shared strings
     * table, with t="s" and the index as the value.
     */
    private void addColumn(int row, int column, String cellText, DATA_TYPES type, List<Attribute> extraAttrs) throws XMLStreamException {
		String cellRef = computeCellReference(row, column);
		int stringIndex = 0;

		// TODO Size the columns based on the font and other parameters
		int width = Math.max(columnWidth[column], cellText.length());
		// Width tracks the character count of the longest text, at most 100.
		columnWidth[column] = Math.min(width, 100);

		List<Attribute> cellAttrs = new ArrayList<Attribute>(3);

		cellAttrs.add(eventFactory.createAttribute(new QName(A_R), cellRef));
		if (type.equals(DATA_TYPES.NUMERIC) && row > 1) {
			cellAttrs.add(eventFactory.createAttribute(new QName(A_T), "n"));
		}
		else if (type.equals(DATA_TYPES.DATE) && row > 1) {
            cellAttrs.add(eventFactory.createAttribute(new QName("s"), new StringBuilder(String.valueOf(styleIndex)).toString()));
		}
		else {
			stringIndex = addSharedString(cellText);
			cellAttrs.add(eventFactory.createAttribute(new QName(A_T), "s"));
		}

		if (extraAttrs != null) {
			// The extra attributes, which are the header's copies from the template cell, come
			// after r and t.
			cellAttrs.addAll(extraAttrs);
		}
		StartElement cellStart = eventFactory.createStartElement(BLANK, null, T_C, cellAttrs.iterator(), null);
		sheetWriter.add(cellStart);
		
		sheetWriter.add(eventFactory.createStartElement(BLANK, null, T_V));
		if ((type.equals(DATA_TYPES.NUMERIC) || type.equals(DATA_TYPES.DATE)) && row > 1) {
			sheetWriter.add(eventFactory.createCharacters(cellText));
		}
		else {
			sheetWriter.add(eventFactory.createCharacters(Integer.toString(stringIndex)));
		}
		sheetWriter.add(eventFactory.createEndElement(BLANK, null, T_V));

		sheetWriter.add(eventFactory.createEndElement(BLANK, null, T_C));
	}

	/**
	 * Converts a 1-based column number to letters. Column 1 gives "A"; column 27 gives 26 / 26 = 1
	 * and 26 % 26 = 0, so "AA"; column 28 gives "AB". At most two letters are produced, and the
	 * prefix letter comes from the quotient.
	 */
	private String computeCellReference(int row, int column) {
		// compute the column name based off the column number
		column--;
		int colDiv = column / 26;
		int colMod = column % 26;
		int colChar = 65 + colMod;
		StringBuilder cellRef = new StringBuilder();
		cellRef.append((char) colChar);
		cellRef.append(row);

		if (colDiv > 0) {
			int prefixChar =  65 + colDiv - 1;
			cellRef.insert(0, (char) prefixChar);
		}

		return cellRef.toString();
	}

	/**
	 * First pass over sharedStrings.xml. It copies every entry of the template table, replacing
	 * plain placeholder entries with their values, and stops before the sst end tag so
	 * addSharedString can append new entries to the open writer. Entries keep their positions, so
	 * the indices the template sheets use remain valid.
	 */
	private void openSharedStringsFile(QueryBean query) throws Exception {
		oldStringsFile  = new File(tempFolder, SharedStrings_File);
		newStringsFile = new File(tempFolder, SharedStrings_Temp);
		sharedStringIndex = 0;

		stringsReader = createReader(oldStringsFile);
		stringsOutputStream = new FileOutputStream(newStringsFile);
		OutputStreamWriter osw = new OutputStreamWriter(stringsOutputStream, UTF_8);
		stringsWriter = outputFactory.createXMLEventWriter(osw);

		boolean processEvents = true;
		while (processEvents && stringsReader.hasNext()) {
			// peek leaves the sst end tag unread; flushAndClose copies it later.
			XMLEvent event = stringsReader.peek();
			if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals(T_SST)) {
				// no more elements to process
				// for now, nothing to check for in <sst> tag
				processEvents = false;
			} else {
				event = stringsReader.nextEvent();
				if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(T_SI)) {
					event = stringsReader.nextTag();
					if (event.isStartElement()) {
						StartElement start = event.asStartElement();
						// Only a t child with no attributes is checked for placeholders; rich
						// text, or a t with attributes, is copied unchanged.
						if (start.getName().getLocalPart().equals(T_T) && !start.getAttributes().hasNext()) {

							// Need to replace some directly coded values like %QueryTitle% with
							// the appropriate actual values
							String cellString = null;
							event = stringsReader.nextEvent();
							// If the t element is empty, the next event is its end tag, cellString
							// stays null, and a blank entry is written.
							if (event.isCharacters()) {
								cellString = event.asCharacters().getData();
								// Text that matches no placeholder is kept as it is; a missing
								// translated title or description becomes blank below.
								if(P_QueryTitle.equals(cellString)){
									cellString = translatedLabels.get(P_QueryTitle);
								}else if(P_QueryDescription.equals(cellString)){
									cellString = translatedLabels.get(P_QueryDescription);
								}else if(P_QueryURL.equals(cellString)){
									cellString = query.getDataservice();
								}
							}

							// skip up to the end tag, and ignore everything found 
							boolean skipData = true;
							// The rest of the original entry is dropped, because addSharedString
							// writes the replacement at the same index.
							while (skipData && stringsReader.hasNext()) {
								event = stringsReader.nextEvent();
								if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals(T_SI)) {
									skipData = false;
								}
							}

							if (cellString == null) {
								cellString = BLANK;
							}

							// add cellString value to the existing sharedStrings.xml file
							addSharedString(cellString);
						}
						else {
							// Copied entries still take an index, so the counter keeps matching
							// entry positions. The si start tag was already consumed, so a new one
							// is written.
							sharedStringIndex++;
							stringsWriter.add(eventFactory.createStartElement(BLANK, null, T_SI));
							stringsWriter.add(event);

							// just continue on until the end of the si
							boolean copyToSi = true;
							while (copyToSi && stringsReader.hasNext()) {
								event = stringsReader.nextEvent();
								if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals(T_SI)) {
									copyToSi = false;
								}
								stringsWriter.add(event);
							}
						}
					}
				} else {
					stringsWriter.add(event);
				}
			}
		}
	}

	/**
	 * Finishes the shared strings in two passes, like the sheet. The first copies the sst end tag
	 * and the rest into the temp file and deletes the original. The second rewrites from the temp
	 * file, setting count and uniqueCount on sst to sharedStringIndex. Both get the same value
	 * because repeated texts are added as separate entries.
	 */
	private void closeSharedStringsFile() throws Exception {
		flushAndClose(stringsReader, stringsWriter, stringsOutputStream, oldStringsFile);

		oldStringsFile = new File(tempFolder, SharedStrings_Temp);
		newStringsFile = new File(tempFolder, SharedStrings_File);
		stringsReader = createReader(oldStringsFile);
		stringsOutputStream = new FileOutputStream(newStringsFile);
		OutputStreamWriter osw = new OutputStreamWriter(stringsOutputStream, UTF_8);
		stringsWriter = outputFactory.createXMLEventWriter(osw);

		// Now that all the strings have been added, update the <sst> entries with the
		// counts once we find the <sst> entry
		boolean processEvents = true;
		while (processEvents && stringsReader.hasNext()) {
			XMLEvent event = stringsReader.nextEvent();
			if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(T_SST)) {
				StartElement sstStart = event.asStartElement();

				String count = Integer.toString(sharedStringIndex);

				List<Attribute> sstAttrs = new ArrayList<Attribute>(3);

				Iterator<?> iter = sstStart.getAttributes();
				while (iter.hasNext()) {
					Attribute attribute = (Attribute) iter.next();
					if (attribute.getName().getLocalPart().equals(A_Count)) {
						attribute = eventFactory.createAttribute(new QName(A_Count), count);
					}
					else if (attribute.getName().getLocalPart().equals(A_UniqueCount)) {
						attribute = eventFactory.createAttribute(new QName(A_UniqueCount), count);
					}
					sstAttrs.add(attribute);
				}

				// The rebuilt start tag keeps sst's namespace URI and namespace declarations, and
				// its attributes keep their order.
				sstStart = eventFactory.createStartElement(BLANK, sstStart.getName().getNamespaceURI(), T_SST, sstAttrs.iterator(), sstStart.getNamespaces());
				stringsWriter.add(sstStart);
				processEvents = false;
				// don't write out the end of the tag, which will be handled by
				// the flushAndClose call
			}
			else {
				stringsWriter.add(event);
			}
		}


		flushAndClose(stringsReader, stringsWriter, stringsOutputStream, oldStringsFile);
	}



	/**
	 * Appends one si entry and returns its index, or returns -1 for null without adding anything.
	 * It may only be called while stringsWriter is open, between openSharedStringsFile and
	 * closeSharedStringsFile.
	 */
	private int addSharedString(String cellString) throws XMLStreamException {
		int index = -1;
		if (cellString != null) {
			index = sharedStringIndex++;
			stringsWriter.add(eventFactory.createStartElement(BLANK, null, T_SI));
			stringsWriter.add(eventFactory.createStartElement(BLANK, null, T_T));
			stringsWriter.add(eventFactory.createCharacters(cellString));
			stringsWriter.add(eventFactory.createEndElement(BLANK, null, T_T));
			stringsWriter.add(eventFactory.createEndElement(BLANK, null, T_SI));
		}
		return index;
	}

	/**
	 * Replaces the %UserName% and %CreateDate% text in core.xml with the user name and the current
	 * time in UTC. It then copies the result back to core.xml in a second pass with no changes,
	 * since the first pass deletes the original.
	 */
	private void updateDocPropertiesFile(Locale locale, UserAccountBean userBean, String userName) throws Exception {
		// The pattern ends in a literal Z and the formatter uses GMT, so the text is a UTC
		// timestamp in ISO 8601 form.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// The calendar holds the current instant; the locale does not change the formatted value.
		Calendar date = Calendar.getInstance(locale);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String createDate = dateFormat.format(date.getTime());

		oldDocPropFile  = new File(tempFolder, DocProperties_File);
		newDocPropFile = new File(tempFolder, DocProperties_Temp);
		docPropReader = createReader(oldDocPropFile);
		docPropOutputStream = new FileOutputStream(newDocPropFile);

		OutputStreamWriter osw = new OutputStreamWriter(docPropOutputStream, UTF_8);
		docPropWriter = outputFactory.createXMLEventWriter(osw);

		// core.xml has a single %UserName% and a single %CreateDate%; each has a single child node, and so can be found by scanning for
		// the TextData in the node
		while (docPropReader.hasNext()) {
			XMLEvent event = docPropReader.nextEvent();
			// Only a text node whose whole content equals a placeholder is replaced; other text
			// passes through unchanged.
			if (event.isCharacters()) {
				boolean modified = false;
				String propString = event.asCharacters().getData();
				if(P_UserName.equals(propString)){
					propString = userName;
					modified = true;
				}else if(P_CreateDate.equals(propString)){
					propString = createDate;
					modified = true;
				}
				if (modified) {
					event = eventFactory.createCharacters(propString);
				}			
			}
			docPropWriter.add(event);
		}

		flushAndClose(docPropReader, docPropWriter, docPropOutputStream, oldDocPropFile);

		oldDocPropFile = new File(tempFolder, DocProperties_Temp);
		newDocPropFile = new File(tempFolder, DocProperties_File);
		docPropReader = createReader(oldDocPropFile);
		docPropOutputStream = new FileOutputStream(newDocPropFile);
		osw = new OutputStreamWriter(docPropOutputStream, UTF_8);
		docPropWriter = outputFactory.createXMLEventWriter(osw);

		// This pass only copies the temp file to core.xml and deletes the temp file.
		flushAndClose(docPropReader, docPropWriter, docPropOutputStream, oldDocPropFile);
	}

	/**
	 * Consumes events up to, but not including, the first start tag (when start is true) or end
	 * tag (when start is false) with the given local name. It returns that tag still unread, or
	 * null once the reader runs out.
	 */
	private XMLEvent skipXmlUpToTag(XMLEventReader reader, String tag, boolean start) throws XMLStreamException {
		XMLEvent tagEvent = null;
		while (tagEvent == null && reader.hasNext()) {
			XMLEvent event = reader.peek();
			if ((start && event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(tag)) ||
				(!start && event.isEndElement() && event.asEndElement().getName().getLocalPart().equals(tag))) {
				tagEvent = event;
			} else {
				event = reader.nextEvent();
			}
		}
		return tagEvent;
	}

	/**
	 * Copies all remaining events from reader to writer, then closes the reader, its file stream,
	 * the writer and the writer's stream, and deletes fileToDelete. The file's content is replaced
	 * with a one-line note before the delete, so a file left behind no longer holds the old XML.
	 */
	private void flushAndClose(XMLEventReader reader, XMLEventWriter writer, FileOutputStream writerOS, File fileToDelete) throws Exception {
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			writer.add(event);
		}
		reader.close();
		// Closing a StAX reader does not close its input source, so the stream recorded by
		// createReader is closed here.
		FileInputStream readerIS = readerStreams.remove(reader);
		if (readerIS != null) {
			readerIS.close();
		}
		writer.flush();
		writerOS.flush();
		writer.close();
		writerOS.close();
		if (fileToDelete != null) {
			FileWriter fw = new FileWriter(fileToDelete);
			fw.write("# This file should have been deleted.\n");
			fw.flush();
			fw.close();
			fw = null;
			fileToDelete.delete();
		}
	}

	/**
	 * Opens a UTF-8 event reader on a file and records its stream so that flushAndClose can close
	 * it.
	 */
	private XMLEventReader createReader(File file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		XMLEventReader reader = inputFactory.createXMLEventReader(in, UTF_8);
		readerStreams.put(reader, in);
		return reader;
	}

	/**
	 * Numeric is tested before date; every other type counts as a string.
	 */
	private DATA_TYPES getDataType(VariableBean variable) {
		if (XSDTypeMap.isNumericType(variable.getType())) {
			return DATA_TYPES.NUMERIC;
		}
		else if (XSDTypeMap.isDateType(variable.getType())) {
			return DATA_TYPES.DATE;
		}
		else {
			return DATA_TYPES.STRING;
		}
	}

	/**
	 * Fills translatedLabels with the title, the description and a label per variable name. With a
	 * report definition, these come from the report and from each column's dcterms:title whose
	 * language tag prefixes the locale string, so tag "de" matches "de_DE". Without one, the
	 * query's title and description are used.
	 */
	private void buildTranslatedStrings(ReportDefinitionBean report, QueryBean query, Locale locale) {
		String language = locale.toString();
		if (report != null) {
			// if a report definition, use the report level translations
			report.setLocale(language);
			translatedLabels.put(P_QueryTitle, report .getTitle());
			translatedLabels.put(P_QueryDescription, report.getDescription());
			Model repDefModel = report.getReportDefinitionModel();
			ResIterator columns = repDefModel.listResourcesWithProperty(RDF.type,
					SparqlReporting.ReportQueryDataItem);
			while (columns.hasNext()) {
				Resource column = columns.next();
				String columnTitle = null;
				String defaultTitle = null;
				Statement variableProperty = column
						.getProperty(SparqlReporting.reportQueryDisplayValueVariable);
				if (variableProperty != null) {
					String variableName = variableProperty.getString();
					StmtIterator titleIter = column.listProperties(DCTerms.title);
					while (titleIter.hasNext()) {
						Statement stmt = titleIter.next();
						String lang = stmt.getLanguage();
						String title = stmt.getString();
						if (lang == null || lang.length() == 0) {
							// An untagged title is kept only as a fallback; a matching tag ends
							// the search.
							defaultTitle = title;
						} else if (language.startsWith(lang)) {
							columnTitle = title;
							break;
						}
					}
					if (columnTitle == null) {
						columnTitle = defaultTitle;
					}
					// This may store null when no title fits; the loop below then fills the label
					// from the variable.
					translatedLabels.put(variableName, columnTitle);
				}
			}
		} else {
			// This is an ad-hoc query, just use the default title and description for the query
			translatedLabels.put(P_QueryTitle, query.getTitle());
			translatedLabels.put(P_QueryDescription, query.getDescription());
		}

		// populate the information for each column
		for (VariableBean variable : query.getDataTypes()) {
			// A variable still without a non-empty label takes the variable's own label, which may
			// itself be null; the header then falls back to the name.
			String existingLabel = translatedLabels.get(variable.getName());
			if (existingLabel != null && existingLabel.length() != 0) {
				continue;
			}
			translatedLabels.put(variable.getName(), variable.getLabel());

		}

	}

    /**
     * Parses the unzipped styles.xml into a DOM for addAStyle to edit.
     */
    private Document openStylesSheet() throws Exception {
        excelLogger.trace("Enter openStylesSheet");
        File newStringsFile = new File(tempFolder, Styles_Sheet);
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        return docBuilder.parse(new FileInputStream(newStringsFile));
    }
    
    /**
     * Serializes the edited DOM over styles.xml, replacing the file.
     */
    private void writeStylesSheetBack(Document doc) throws Exception {
        excelLogger.trace("Enter writeStylesSheetBack");
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(
                new File(tempFolder, Styles_Sheet));
        transformer.transform(source, result);
    }
    
    /**
     * Adds a cell format for date cells to styles.xml and returns its index in cellXfs, which date
     * cells use as their s attribute. The lookup uses the locale's language, so "de" and "de_DE"
     * both find a format; other languages get the built-in format 14.
     */
    private synchronized int addAStyle(Locale locale) throws Exception{
        excelLogger.debug("Enter addAStyle for locale  : " + locale.toString());
        // styles.xml is read, edited and rewritten as a whole, so the returned index refers to the
        // file written below.
        Document doc = openStylesSheet();
        String localeStr = locale.getLanguage();
        int numFormatID = 0;
        String formatCode = langToFormatMap.get(localeStr);
        if (formatCode == null) {
            // no custom date format for this locale, use the built-in format 14
            numFormatID = 14;
        }else{
            numFormatID = addANumberFormatForDate(doc, formatCode);
        }
        excelLogger.debug("formatCode added is " + numFormatID);
        int nCellAdded = addCellStyleXfs(doc, numFormatID);
        excelLogger.debug("addCellStyleXfs returned  " + nCellAdded);

        writeStylesSheetBack(doc);
        return nCellAdded;
    }

    /**
     * Appends an xf to cellXfs, creating cellXfs with count 0 at the end of the root if it is
     * absent. The new xf applies numFormatID with font, fill, border and base style 0. The method
     * increments count and returns the child count before the append. Example: cellXfs with 3 xf
     * children returns 3, the new xf's zero-based index, and count goes from 3 to 4.
     */
    private int addCellStyleXfs(Document doc, int numFormatID) {
        excelLogger.debug("addCellStyleXfs enter " + numFormatID);
        Node root = doc.getFirstChild();
        NodeList numFormats = doc.getElementsByTagName(T_cellXFS);
        if (numFormats.getLength() == 0) {
            Element e = doc.createElement(T_cellXFS);
            root.appendChild(e);
            e.setAttribute(T_NumFormatCount, "0");
        }
        
        Node n = doc.getElementsByTagName(T_cellXFS).item(0);

        int countOfStyles = Integer.parseInt(n.getAttributes()
                .getNamedItem(T_NumFormatCount).getNodeValue());
        NodeList nList = n.getChildNodes();
        int lastNodeID = nList.getLength();

        Element newNode = doc.createElement(T_cellxf);

        newNode.setAttribute(T_NumFormatID, new StringBuilder(
                String.valueOf(numFormatID)).toString());
        newNode.setAttribute(T_CellfontId, "0");
        newNode.setAttribute(T_CellFillId, "0");
        newNode.setAttribute(T_CellBorderId, "0");
        newNode.setAttribute(T_CellxfId, "0");
        newNode.setAttribute(T_CellApplyNumberFormat, "1");
        n.appendChild(newNode);
        n.getAttributes().getNamedItem(T_NumFormatCount)
                .setNodeValue((++countOfStyles) + "");
        return lastNodeID;

    }

    /**
     * Adds a numFmt for formatCode to numFmts, creating numFmts with count 0 as the root's first
     * child if it is absent. The new id is one past the id of the last child, or 166 when numFmts
     * is empty. Example: if the last numFmt has id 170, the new one gets 171 and count rises by
     * one.
     */
    private int addANumberFormatForDate(Document doc, String formatCode)
            throws Exception {
        excelLogger.debug("Enter addANumberFormatForDate for " + formatCode);
        Node root = doc.getFirstChild();
        NodeList numFormats = doc.getElementsByTagName(T_NumFormats);
        if (numFormats.getLength() == 0) {
            Element e = doc.createElement(T_NumFormats);
            root.insertBefore(e, root.getFirstChild());
            e.setAttribute(T_NumFormatCount, "0");
        }
        Node n = doc.getElementsByTagName(T_NumFormats).item(0);
        int countOfnumFmts = Integer.parseInt(n.getAttributes()
                .getNamedItem(T_NumFormatCount).getNodeValue());

        NodeList nList = n.getChildNodes();
        int lastNodeID = 165;
        if (nList.getLength() != 0) {
            Node lastNode = nList.item(nList.getLength() - 1);
            lastNodeID = Integer.parseInt(lastNode.getAttributes()
                    .getNamedItem(T_NumFormatID).getNodeValue());
        }

        Element newNode = doc.createElement(T_NumFormat);

        newNode.setAttribute(T_NumFormatID, new StringBuilder(
                String.valueOf(lastNodeID + 1)).toString());
        newNode.setAttribute(T_NumFormatCode, formatCode);
        n.appendChild(newNode);
        n.getAttributes().getNamedItem(T_NumFormatCount)
                .setNodeValue((++countOfnumFmts) + "");
        excelLogger.debug("Enter addANumberFormatForDate returning "
                + (lastNodeID + 1) );
        return lastNodeID + 1;

    }

	/**
	 * Converts an xsd:dateTime string to an Excel serial date: the whole days since the base date
	 * below, plus the time of day as a fraction. Example: noon on the day after the base gives 1
	 * day plus 12 / 24, so "1.5". Any parse failure returns an empty string.
	 */
	private String convertToOADate(String inputDateStr) {
		double oaDate = 0;

		excelLogger.debug("Entering convertToOADate for " + inputDateStr);
		try {
			Date date = DatatypeConverter.parseDateTime(
					inputDateStr).getTime(); // Calendar to Date


			Long days;
			SimpleDateFormat myFormat = new SimpleDateFormat("dd MM yyyy");
			// The base is midnight of that day in the default time zone.
			Date baseDate = myFormat.parse("30 12 1899");
			// The conversion truncates, so a partial day is dropped here; the time of day is added
			// back from the date's hours, minutes and seconds.
			days = TimeUnit.DAYS.convert(date.getTime() - baseDate.getTime(),
					TimeUnit.MILLISECONDS);

			oaDate = days + (double) (date.getHours()) / 24
					+ (double) (date.getMinutes()) / (24 * 60)
					+ (double) (date.getSeconds()) / (24 * 60 * 60);

		} catch (Exception e) {
			excelLogger.error("An exception has happened, make it empty string"
					+ e.getMessage());
			return BLANK;
		}

		excelLogger.debug("convertToOADate returns " + oaDate);
		return String.valueOf(oaDate);
	}


}
