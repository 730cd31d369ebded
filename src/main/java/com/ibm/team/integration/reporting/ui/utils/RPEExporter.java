package com.ibm.team.integration.reporting.ui.utils;

import com.ibm.team.integration.reporting.common.utils.Utils;
import com.ibm.team.integration.reporting.data.cache.ExportDataCache;
import com.ibm.team.integration.reporting.data.utils.DataServiceUtil;
import com.ibm.team.integration.reporting.data.utils.ExportUtil;
import com.ibm.team.integration.reporting.data.utils.XSDGenerateUtil;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

/**
 * Exporter for query to RPE
 * 
 */
public class RPEExporter {

    private final static String P_QueryTitle = "%QueryTitle%";
    private final static String P_QueryDescription = "%QueryDescription%";
    private final static String P_QuerySchema = "%QuerySchema%";
    private final static String P_QuerySchemaXSD = "%QuerySchemaXSD%";
    private final static String P_QueryURL = "%QueryURL%";
    private final static String P_QueryHeaderRow = "%QueryHeaderRow%";
    private final static String P_QueryDataRow = "%QueryDataRow%";
    private final static String P_QueryVar = "%QueryVar%";
    private final static String P_QueryVarDisplay = "%QueryVarDisplay%";
    private static final String P_QueryVarHeader = "%QueryVarHeader%";
    private final static String P_QueryVarCellId = "%QueryVarCellId%";
    private final static String P_QueryVarTextId = "%QueryVarTextId%";
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Method called to generate RPE template
     * 
     * @param query
     * @param response
     * @param servletContext
     * @throws IOException
     */
    public void exportRPETemplate(QueryBean query, HttpServletResponse response, ServletContext servletContext) throws IOException{
        String schemaName = ExportUtil.computeQuerySchemaName(query);
        String xsdString = XSDGenerateUtil.generateXSDRPE(query, "UTF-8", DataServiceUtil.getDataServiceNameSpace(query.getIndex()));

        // create the body of the data cell table
        List<VariableBean> variables = query.getDataTypes();
        // Maps a label variable to its URI variable. Only the values (the URI variables) are left
        // out of both rows.
        Map<VariableBean,VariableBean> labelToUriMap = ResultServiceUtil.findLabelToCorrespondingUriVariables(variables);
        // Element ids start at 100. The header row takes two ids per variable (cell, then text),
        // so the data row's first id is 100 + 2 * variables.size().
        int elementId = 100;
        String queryHeaderRowXML = createTableHeaderRow(servletContext, variables, elementId, labelToUriMap);
        // The offset counts every variable, including the URI variables the header skips, so
        // header and data ids never overlap. Example: 5 variables gives header ids within 100..109
        // and data ids from 110.
        elementId += variables.size() * 2;
        String queryDataRowXML = createTableDataRow(servletContext, variables, elementId, labelToUriMap);

        // load parameters map, parameter / value
        Map<String, String> params = new HashMap<String, String>();
        params.put(P_QueryTitle, query.getTitle4UI());
        params.put(P_QueryDescription, query.getDescription4UI());
        params.put(P_QuerySchema, schemaName);
        params.put(P_QuerySchemaXSD, xsdString);
        params.put(P_QueryHeaderRow, queryHeaderRowXML);
        params.put(P_QueryDataRow, queryDataRowXML);
        params.put(P_QueryURL, query.getDataservice());

        // Location of DTA template
        String rpeTemplateFilePath = servletContext.getRealPath("/WEB-INF/templates/RPE_QueryTemplate.dta");

        // create a new directory to hold the document
        File tempFolder = ExportDataCache.INSTANCE.createExportFolder("rpe_template");
        // The template is unpacked first so that substituteFile can rewrite the extracted files in
        // place before they are zipped again.
        ExportUtil.unzip(rpeTemplateFilePath, tempFolder.getAbsolutePath());
        ExportUtil.substituteFile(tempFolder, params, null);

        String fileName = ExportUtil.computeQueryFilename(query, ".dta");
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/download");
        // The same computed name goes into both the plain filename and the UTF-8 filename*
        // parameter.
        response.setHeader("Content-Disposition", new StringBuilder("attachment; filename=\"").append(fileName).append("\"; filename*=UTF-8''").append(fileName).toString());

        // Streams the zip of the substituted folder as the response body. The folder must stay
        // until this returns, because it is read here.
        ExportUtil.createZipFromDirectory(response, tempFolder);

        // delete the temporary directory
        ExportDataCache.INSTANCE.deleteExportFolder(tempFolder);
    }

    /**
     * Method called to generate RPE specification
     * 
     * @param query
     * @param response
     * @param servletContext
     * @throws IOException
     */
    public void exportRPESpecification(QueryBean query, HttpServletResponse response, ServletContext servletContext) throws IOException{
        String schemaName = ExportUtil.computeQuerySchemaName(query);
        String rpeSpecificationFilePath = servletContext.getRealPath("/WEB-INF/templates/RPE_QueryTemplate.dsx");

        // create the RPE specification from the template
        String specificationContent = ExportUtil.readFile(new File(rpeSpecificationFilePath));
        String queryURL = query.getDataservice();
        // The data service URL is HTML-encoded for the .dsx text. The .dta export passes it
        // unencoded.
        queryURL = Utils.encodeForHTML(queryURL);

        // load parameters map, parameter / value
        Map<String, String> params = new HashMap<String, String>();
        params.put(P_QuerySchema, schemaName);
        params.put(P_QueryURL, queryURL);
        
        // HashMap iteration order is unspecified, so a substituted value that itself contains a
        // placeholder token could be replaced or left as is.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            specificationContent = specificationContent.replace(entry.getKey(), entry.getValue());
        }
        
        String fileName = ExportUtil.computeQueryFilename(query, ".dsx");
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/download");
        response.setHeader("Content-Disposition", new StringBuilder("attachment; filename=\"").append(fileName).append("\"; filename*=UTF-8''").append(fileName).toString());

        OutputStream os = response.getOutputStream();
        // The bytes are encoded in UTF-8 to match the encoding declared on the response.
        os.write(specificationContent.getBytes(UTF8_CHARSET));
        os.flush();
    }

    /**
     * Create the table headers for RPE
     * 
     * @param servletContext
     * @param variables list of QueryVariables
     * @param elementId Starting element id for this function
     * @param labelToUriMap Map of collection variables which should be displayed in their xxxLabel format
     * @return a string of the table headers
     */
    private String createTableHeaderRow(ServletContext servletContext, List<VariableBean> variables, int elementId, Map<VariableBean,VariableBean> labelToUriMap) {
        // One map is reused for every cell. All four keys are overwritten on each pass, so no
        // value carries over from the previous variable.
        Map<String, String> params = new HashMap<String, String>();

        // RPE header cell template
        String cellFormatFile = servletContext.getRealPath("/WEB-INF/templates/RPE_QueryHeaderCell.xml");
        String cellFormat = ExportUtil.readFile(new File(cellFormatFile));
        
        // generate the text for all the headers
        StringBuilder rowContent = new StringBuilder();

        for(VariableBean variable: variables) {
            // Don't include collection URIs in the list of headers since their names
            // will be displayed in the header but not their value
            if (labelToUriMap.values().contains(variable)) {
                continue;
            }
            String label = variable.getLabel();
            // A null or empty label falls back to the variable name.
            if (label == null || label.length() == 0) {
                label = variable.getName();
            }
            params.put(P_QueryVarHeader, label);
            params.put(P_QueryVar, variable.getName());
            // Post-increment assigns consecutive ids: the cell gets n and its text gets n + 1.
            params.put(P_QueryVarCellId, Integer.toString(elementId++));
            params.put(P_QueryVarTextId, Integer.toString(elementId++));

            // Now substitute all data for this cell
            String result = cellFormat;	
            for (Map.Entry<String, String> entry : params.entrySet()) {
                result = result.replace(entry.getKey(), entry.getValue());
            }
            rowContent.append(result);
        }

        return rowContent.toString();
    }

    /**
     * Create the table data row for RPE
     * 
     * @param servletContext
     * @param variables list of QueryVariables
     * @param elementId Starting element id for this function
     * @param labelToUriMap Map of collection variables which should be displayed in their xxxLabel format
     * @return a string of the table data row
     */
    private String createTableDataRow(ServletContext servletContext, List<VariableBean> variables, int elementId, Map<VariableBean,VariableBean> labelToUriMap) {
        // Reused across cells. P_QueryVarDisplay is set only for link cells and stays in the map
        // afterwards, so text cells also substitute it if their template has that token.
        Map<String, String> params = new HashMap<String, String>();

        // RPE text data cell template
        String textCellFormatFile = servletContext.getRealPath("/WEB-INF/templates/RPE_QueryDataTextCell.xml");
        String textCellFormat = ExportUtil.readFile(new File(textCellFormatFile));

        // RPE hyperlink data cell template
        String linkCellFormatFile = servletContext.getRealPath("/WEB-INF/templates/RPE_QueryDataLinkCell.xml");
        String linkCellFormat = ExportUtil.readFile(new File(linkCellFormatFile));

        // generate the text for all the data rows
        String result;
        StringBuilder rowContent = new StringBuilder();
        for(VariableBean variable: variables) {
            // Don't include collection URIs as separate cells since they are
            // used as the link of their label's cell
            if (labelToUriMap.values().contains(variable)) {
                continue;
            }
            result = textCellFormat;	
            params.put(P_QueryVar, variable.getName());
            // Ids are taken before the link check, so link cells and text cells both use two ids.
            params.put(P_QueryVarCellId, Integer.toString(elementId++));
            params.put(P_QueryVarTextId, Integer.toString(elementId++));

            // If this variable is a collection found in the URI map, display the link in the result
            VariableBean uriVariable = labelToUriMap.get(variable);
            if (uriVariable != null) {
                // Put the corresponding link HTML URI
                params.put(P_QueryVar, uriVariable.getName());
                // Put the collection variable label
                params.put(P_QueryVarDisplay, variable.getName());
                result = linkCellFormat;
            }

            // Now substitute all data for this cell
            for (Map.Entry<String, String> entry : params.entrySet()) {
                result = result.replace(entry.getKey(), entry.getValue());
            }
            rowContent.append(result);
        }
        return rowContent.toString();
    }
}
