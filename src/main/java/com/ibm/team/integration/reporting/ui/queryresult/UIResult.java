/*
 * Turns an HTML result table, read line by line, into a list of rewritten row strings, then serves
 * it back one page at a time as HTML with pagination controls. The constructor runs parseResult
 * once. For each row, parseResult sanitizes CDATA content, adds drill-down anchors, merges URI
 * cells into their label cells, joins grouped cells, blanks removed cells and drops consecutive
 * duplicate rows. It also records the column count, the grouping sort order and the highlight
 * conditions. getPartialResult then reads request parameters, checks that the query is unchanged
 * and calls buildTableRows. buildTableRows reuses permutations from sortIndexMap across calls and
 * can wrap the rows in the full table with headers. enableGadgetMode and setTruncationCount only
 * take effect if called before getPartialResult.
 */
package com.ibm.team.integration.reporting.ui.queryresult;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.utils.AppUtils;
import com.ibm.team.integration.reporting.common.utils.Utils;
import com.ibm.team.integration.reporting.data.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ReportVisualizationBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.constants.XSDTypeMap;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.DayOfWeekFormat;
import com.ibm.team.integration.reporting.model.utils.JSONUtils;
import com.ibm.team.integration.reporting.model.utils.MonthOfYearFormat;
import com.ibm.team.integration.reporting.model.utils.QuarterOfYearFormat;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.ui.utils.ResultServiceUtil;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.jfs.app.util.nls.NLS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.servlet.http.HttpServletRequest;

import org.owasp.html.Sanitizers;

public class UIResult {
  public static final String PAGE_INDEX_PARAM = "pageIndex"; //$NON-NLS-1$
  public static final String MAX_ROWS_PARAM = "maxRows"; //$NON-NLS-1$

  private static final String MAX_PAGES_PARAM = "maxPages"; //$NON-NLS-1$
  private static final String SORT_COLUMN_INDEX = "sort"; //$NON-NLS-1$
  private static final String QUERY_MODIFIED_TAG = "tag"; //$NON-NLS-1$
  private static final String TOTAL_ROW_COUNT = "totalRowCount"; //$NON-NLS-1$

  private static final int DEFAULT_MAX_ROWS_COUNT = 20;

  private static final int DEFAULT_MAX_PAGES_COUNT = 10;
  private static final int MAX_PAGES_LIMIT = 100;

  private static final String CDATA_START = "<![CDATA["; //$NON-NLS-1$

  private static final String CDATA_END = "]]>"; //$NON-NLS-1$

  public static final String CLEAR_CACHE_PARAM = "clearCache"; //$NON-NLS-1$
  public static final String CLEAR_CACHE_URI_PARAM = "clearCache=true"; //$NON-NLS-1$

  /**
   * Sort key for one row in one column. It keeps the row's position in tableRows, the cell's plain
   * text and, for typed columns, a parsed value set by buildSortIndexArray. The value stays null
   * for column types with no parser.
   */
  static class ComparableValue implements Comparable<ComparableValue>
  {
    /**
     * Index into tableRows. Once sorted, these indices form the row permutation that is cached in
     * sortIndexMap.
     */
    private final int rowIndex;

    private final String text;
    
    private Comparable value;
    
    public ComparableValue(int rowIndex, String text) {
      this.rowIndex = rowIndex;
      this.text = text;
    }

    public void setValue(Comparable<?> value) {
      this.value = value;
    }

    public Comparable getValue() {
      return value;
    }

    /**
     * Picks the first rule that applies. Texts made only of digits compare as longs, so "9" sorts
     * before "10". Parsed values of the same class compare naturally. Anything else falls back to
     * plain string order, so a Long compared with a Float is ordered by its text.
     */
    public int compareTo(ComparableValue other) {
      // Treat numeric strings as numbers.
      Pattern p = Pattern.compile("^[0-9]++$"); //$NON-NLS-1$
      if (p.matcher(text).find() && p.matcher(other.text).find()) {
        Long longThis = Long.valueOf(this.text);
        Long longOther = Long.valueOf(other.text);
        return longThis.compareTo(longOther);
      }

      // Both sides must be parsed and of the same class, because Comparable is raw here and
      // comparing a Date with a Long would throw ClassCastException.
      if (value != null && other.value != null) {
        if (value.getClass().equals(other.value.getClass())) {
          return value.compareTo(other.value);
        }
      }

      return text.compareTo(other.text);
    }

    public int getRowIndex() {
      return rowIndex;
    }
  }

  //
  // Class data
  //

  private List<String> tableRows = new ArrayList<String>();

  /**
   * Cache of row permutations, one per sort request, filled lazily by buildTableRows. The key is
   * the column index, with a trailing "-" for descending: "2" and "2-" are separate entries for
   * the same column.
   */
  private final Map<String, int[]> sortIndexMap = new HashMap<String, int[]>();
  
  /**
   * Query whose column list (getDataTypes) and query builder JSON drive every column decision. Its
   * modified stamp also produces the tag sent to the client.
   */
  private final QueryBean queryBean;

  private final ReportVisualizationBean reportViz;

  private final ReportDefinitionBean reportBean;

  /**
   * Number of cells in the first kept row after removed columns are blanked. It is used for
   * colspan values and to bound the sort column index.
   */
  private int columnCount;

  /**
   * When positive, buildTableRows adds a warning icon whose tooltip carries this count.
   */
  private int truncationCount = 0;

  /**
   * Visible-column indices of the grouping columns, in their sort order. parseResult fills it
   * once. It stays null when the query builder output defines no grouping columns.
   */
  int[] sortOrderColumnIndices = null;
  
  // highlight conditions
  List<UIResultTable.HighlightCondition> highlightConditions;

  /**
   * Field initializers run before this body, so the preview and reconfigure values assigned here
   * are not reset by the declarations placed below. parseResult is called last because it reads
   * hiddenVariables and drillDownInfo.
   */
  public UIResult(QueryBean queryBean, ReportDefinitionBean reportBean, ReportVisualizationBean reportViz, BufferedReader resultReader, boolean preview, boolean reconfigure) throws IOException
  {
    this.reportViz = reportViz;
    this.reportBean = reportBean;
    this.queryBean = queryBean;
    this.hiddenVariables = ResultServiceUtil.getHiddenVariables(queryBean.getDataTypes(), reportBean);
    this.drillDownInfo = null;
    this.preview = preview;
    this.reconfigure = reconfigure;

    // Look up the drill down information of the report.
    if (reportBean != null)
    {
      // The drill-down lookup needs the resource store kept as the servlet context attribute
      // "model2". This constructor must therefore run on a thread with a current
      // ServletThreadContext.
      ITDBResourceStore model2 = (ITDBResourceStore) ServletThreadContext.getCurrent().getServlet().getServletContext().getAttribute("model2"); //$NON-NLS-1$
      // Without a visualization, the empty string is passed as its ID.
      this.drillDownInfo = reportBean.getDrillDownInfos(model2, reportViz != null ? reportViz.getID() : ""); //$NON-NLS-1$
    }

    this.parseResult(resultReader);
  }

  /**
   * Gadget mode changes the rendered markup: no preselected page size, a "gadget" class on the
   * pagination sections, an unstyled table viewport and extra closing tags after the table.
   */
  private boolean gadgetMode = false;

  /**
   * Variables whose cells are blanked in every row and whose headers are omitted, keyed as
   * returned by ResultServiceUtil.getHiddenVariables.
   */
  private Map<String, VariableBean> hiddenVariables;

  /**
   * Drill-down definitions of the report. It is null when there is no report bean, and
   * processForDrilldown then does nothing.
   */
  private ReportDefinitionBean.DrillDownInfo drillDownInfo;
  public void enableGadgetMode(boolean mode)
  {
    this.gadgetMode = mode;
  }

  private boolean preview = false;
  private boolean reconfigure = false;


  /**
   * Only lines starting with "<tr" count as rows, so table, header and body tags in the input are
   * ignored. Per-row steps must keep their order. Drill-down anchors and column merges use
   * original cell positions, so cells are blanked only at the end, in getRowEnd. The results go
   * into tableRows and columnCount only after the whole input has been read.
   */
  private void parseResult(BufferedReader resultReader) throws IOException {

    // Remove URI columns for which there is a corresponding label column.
    Map<VariableBean, VariableBean> labelToUriVariableMap = ResultServiceUtil.findLabelToCorrespondingUriVariables(queryBean.getDataTypes());

    // Combine the values of consecutive columns with the same label.
    Map<String, List<VariableBean>> groupNameToVariablesMap = ResultServiceUtil.findConsecutiveVariablesWithSameLabel(queryBean.getDataTypes(),
      queryBean.getQueryBuilderOutput());

    int numberOfColumns = 0;
    List<String> rows = new ArrayList<String>();
    // Maps each data-varname attribute to its cell position. It is built from the first row only,
    // so every later row is assumed to keep the same column order.
    Map<String, Integer> mapVarNameToColumn = new HashMap<String, Integer>();
    String row = resultReader.readLine();
    String prevRowContent = null;

    List<VariableBean> varBeans = queryBean.getDataTypes();
    List<VariableBean> visibleColumns = null;

    while (row != null) {
      row = row.trim();
      if (row.startsWith("<tr ") || row.startsWith("<tr>")) { //$NON-NLS-1$ //$NON-NLS-2$
        int cdataStart;
        int cdataEnd;
        String before, cdata, after;
        // Only &amp; is unescaped, and across the whole row, before any CDATA content goes through
        // the sanitizer.
        row = row.replace("&amp;", "&");

        /* Replace CDATA sections inside <td> elements with their sanitized content */
        cdataStart = row.indexOf(CDATA_START);
        // Each pass handles the first remaining CDATA section. The search then restarts from the
        // beginning of the rebuilt row, because the offsets changed. If no end marker follows the
        // start marker, cdataEnd is -1 or not past the start and the loop stops.
        while (cdataStart >= 0) {
          cdataEnd = row.indexOf(CDATA_END, cdataStart);
          if (cdataEnd <= cdataStart) {
            cdataStart = -1;
          } else {
            before = row.substring(0, cdataStart);
            cdata = row.substring(cdataStart + CDATA_START.length(), cdataEnd);
            after = row.substring(cdataEnd + CDATA_END.length());
            
            // The OWASP sanitizer is built from its formatting, block, image and link policies. An
            // empty result, for example for content made only of disallowed elements, switches to
            // Utils.getSafeHTMLStr on the raw CDATA text.
            String cdataSanitized = Sanitizers.FORMATTING.and(Sanitizers.BLOCKS).and(Sanitizers.IMAGES).and(Sanitizers.LINKS).sanitize(cdata);
            if (cdataSanitized.isEmpty()){
              //fall back to default
              cdataSanitized = Utils.getSafeHTMLStr(cdata);
            }

            row = before + cdataSanitized + after;
            cdataStart = row.indexOf(CDATA_START);
          }
        }

        
        // ColumnsInfo splits the row into one string per cell, each ending with "</td>". The steps
        // below modify these cells in place by position.
        ColumnsInfo ci = new ColumnsInfo(row);
        if (mapVarNameToColumn.isEmpty()) {
          for (int i = 0; i < ci.columns.size(); ++i) {
            String column = ci.columns.get(i);
            StringUtils.ParseResult colRes = StringUtils.parseDelimitedString(column, "data-varname=\"", "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            mapVarNameToColumn.put(colRes.content, i);
          }
        }

        // Runs before the merges so that the drill-down anchor is added to the display cell before
        // that cell can be copied into a combined cell. The same call also strips the data-varname
        // attributes from every cell.
        processForDrilldown(ci, mapVarNameToColumn);

        if (!labelToUriVariableMap.isEmpty()) {
          this.combineUriAndLabelColumn(ci, labelToUriVariableMap, mapVarNameToColumn);
        }

        if (!groupNameToVariablesMap.isEmpty()) {
          this.combineValueOfConsecutiveVariablesWithSameLabel(ci, groupNameToVariablesMap, mapVarNameToColumn);
        }

        // Remove the hidden columns, the URI columns merged into label columns
        // and the columns merged into the first column of their group.

        List<VariableBean> removeVariables = new ArrayList<VariableBean>();
        // The removal list is rebuilt for every row even though its contents never change. It
        // holds hidden variables, URI variables already merged into labels, and every group member
        // except the first, whose cell now holds the joined text.
        removeVariables.addAll(hiddenVariables.values());
        removeVariables.addAll(labelToUriVariableMap.values());

        for (List<VariableBean> list : groupNameToVariablesMap.values()) {
          List<VariableBean> removeList = new ArrayList<VariableBean>(list);
          removeList.remove(0);
          removeVariables.addAll(removeList);
        }

        StringBuffer rowStart = ci.getRowStart();
        // getRowEnd blanks cells by each VariableBean's getPosition, not by the data-varname map.
        // Because it modifies ci.columns, it must be called only once per row.
        String rowContent = ci.getRowEnd(removeVariables);

        row = rowStart.append(rowContent).toString();

        // Compares the cell content without the "<tr ...>" start tag, so rows differing only in tr
        // attributes count as duplicates. Only adjacent repeats are dropped: the contents A, A, B,
        // A keep A, B, A.
        if (!row.isEmpty() && !rowContent.equals(prevRowContent)) {
          rows.add(row);
        }
        prevRowContent = rowContent;
        if (numberOfColumns == 0) {
          // Counts the "</td>" tags left after blanking, so removed columns are not counted.
          numberOfColumns = countColumnsInRow(row);
        }

        if (visibleColumns == null) {
          visibleColumns = new ArrayList<VariableBean>(varBeans);
          visibleColumns.removeAll(removeVariables);
        }

        // While no grouping columns are found this stays null, so the query builder JSON is parsed
        // again on every row. Example: variables [a, b, c, d] with b hidden and grouping columns
        // [1, 3]. Position 1 (b) is not visible and steps back to a, giving 0; position 3 (d)
        // gives 2. The result is [0, 2].
        if (sortOrderColumnIndices == null) {
          String jsonStr = queryBean.getQueryBuilderOutput();
          List<Integer> columnIndices = getGroupColumnIndices(jsonStr);
          //if grouping column field is deleted ,still retrive original sort order
          if(columnIndices != null && columnIndices.size() > 0) {
              List<Integer> sortOrderColumnIndexList = new ArrayList<Integer>();
              for (int i = 0; i < columnIndices.size(); ++i) {
                Integer columnIndex = columnIndices.get(i);
                //Copy position index to modify         
                int pos = columnIndex.intValue();
                if (pos >= 0 && pos < varBeans.size()) {
                  VariableBean vb = varBeans.get(pos);
                  int actualPos = visibleColumns.indexOf(vb);
                  //If the column is not visible, the index is -1; then fall back to the nearest preceding visible column.
                  //Check next available column for same sort order e.g. (column1, column2 , sort1)  column1 deleted reduced logic to column2, sort1
                  while (actualPos == -1 && --pos >= 0) {
                    vb = varBeans.get(pos);
                    actualPos = visibleColumns.indexOf(vb);
                  }
                  Integer actualPosIntVal = actualPos; 
                  //check for uniqueness
                  if (sortOrderColumnIndexList.contains(actualPosIntVal) == false && actualPos > -1) {
                    sortOrderColumnIndexList.add(actualPosIntVal);
                  }
                }
              }
              //Convert from list to array
              sortOrderColumnIndices = new int[sortOrderColumnIndexList.size()];
              for (int i = 0; i < sortOrderColumnIndices.length; i++) {
                sortOrderColumnIndices[i] = sortOrderColumnIndexList.get(i).intValue();
              }
          }
        }
      }
      row = resultReader.readLine();
    }    
    // Process highlight conditions, recording the table column index associated with each condition.
    highlightConditions = getHighlightConditions();
    if (highlightConditions != null && !highlightConditions.isEmpty()) {
      // For each of the highlight conditions, we need to update the column index associated with the condition to
      // match the actual displayed column index.
      // If visibleColumns is null, it means we were unable to determine which columns we will be displaying, so
      // we can't apply any of the highlight conditions.
      // If there were no merged or hidden columns, then we know the column indices defined in the highlight conditions can be
      // used directly.
      if (visibleColumns != null && (!labelToUriVariableMap.isEmpty() || !groupNameToVariablesMap.isEmpty()
          || !hiddenVariables.isEmpty())) {
        // Example: variables [label, uri, x] with the uri merged into the label give the mapping
        // [0, 0, 1]. A condition on x moves from index 2 to 1, one on the uri moves to 0, and a
        // hidden variable maps to -1, which removes its condition.
        int[] columnIndexMapping = computeColumnIndexMapping(labelToUriVariableMap, groupNameToVariablesMap,
            visibleColumns);
        // Remove all highlight conditions where the column is not displayed, and update the column indices
        // of the columns that are displayed.
        for (Iterator<UIResultTable.HighlightCondition> it = highlightConditions.iterator(); it.hasNext();) {
          UIResultTable.HighlightCondition condition = it.next();
          int index = condition.getcolumnIndex();
          if (index < 0 || index >= columnIndexMapping.length) {
            continue; // This should never happen
          }
          int displayColumnIndex = columnIndexMapping[index];
          if (displayColumnIndex != index) {
            if (displayColumnIndex < 0 || displayColumnIndex >= columnIndexMapping.length) {
              // The column associated with this condition is not displayed, so remove this condition
              it.remove();
              continue;
            } else {
              // The column associated with this condition has been merged, so use the new column index
              condition.setColumnIndex(displayColumnIndex);
            }
          }
        }
      }
    }

    this.tableRows = rows;
    this.columnCount = numberOfColumns;
  }

  /**
   * A non-empty result is valid only if its first kept row had at least one cell.
   */
  public boolean isValid()
  {
    return (this.tableRows.size() == 0 || (this.tableRows.size() > 0 && this.columnCount > 0));
  }

  /**
   * Counts occurrences of "</td>". For "<tr><td>a</td><td>b</td></tr>" the count is 2.
   */
  private int countColumnsInRow(String row) {
    int nColumns = 0;
    int i = 0;
    do {
      i = row.indexOf("</td>", i); //$NON-NLS-1$
      if (i != -1) {
        i += "</td>".length(); //$NON-NLS-1$
        ++nColumns;
      }
    } while (i != -1);

    return nColumns;
  }

  /**
   * Splits a row after the first '>', which ends the "<tr ...>" tag, into chunks that each end
   * with "</td>". For "<tr class='x'><td>a</td><td>b</td></tr>" the columns are "<td>a</td>" and
   * "<td>b</td>". Any text between cells stays at the front of the next chunk, and the closing
   * "</tr>" is dropped. The start and end fields are also used as scratch offsets by
   * combineUriAndLabelColumn.
   */
  private static class ColumnsInfo {
    String row;
    int start;
    int end;

    ColumnsInfo(String row) {
      this.row = row;
      start = row.indexOf('>') + 1;
      String endTag = "</td>"; //$NON-NLS-1$

      do {
        end = row.indexOf(endTag, start);
        if (end != -1) {
          end += endTag.length();
          columns.add(row.substring(start, end));
          start = end;
        }
      } while (end != -1);
    }

    List<String> columns = new ArrayList<String>();

    /**
     * Returns the row text up to and including the first '>', i.e. the row's start tag, and resets
     * start.
     */
    StringBuffer getRowStart() {
      StringBuffer resultRow = new StringBuffer();

      start = row.indexOf('>') + 1;
      resultRow.append(row.substring(0, start));

      return resultRow;
    }

    /**
     * Despite the parameter name, the list holds every variable whose cell must vanish. Positions
     * past the last cell are ignored, and a blanked cell contributes nothing to the joined text.
     * The closing tag dropped by the constructor is added back here.
     */
    String getRowEnd(List<VariableBean> hiddenVariables) {
      StringBuffer resultRow = new StringBuffer();

      for (VariableBean variable : hiddenVariables) {
        int pos = variable.getPosition();
        if (columns.size() > pos) {
          columns.set(pos, "");
        }
      }

      for (String column : columns) {
        resultRow.append(column);
      }

      resultRow.append("</tr>"); //$NON-NLS-1$
      return resultRow.toString();
    }
  }

  private void combineUriAndLabelColumn(ColumnsInfo ci, Map<VariableBean, VariableBean> labelToUriVariableMap, Map<String, Integer> mapVarNameToColumn)
  {
    int startHref = -1;

    for (Map.Entry<VariableBean, VariableBean> pair : labelToUriVariableMap.entrySet()) {
      VariableBean uriVariable = pair.getValue();
      VariableBean labelVariable = pair.getKey();

      int pos = mapVarNameToColumn.get(uriVariable.getName()).intValue();
      String uri = ci.columns.get(pos);

      startHref = uri.indexOf("href="); //$NON-NLS-1$
      if (ci.start != -1) {
        // ci.start becomes the offset just past the anchor tag's '>', and ci.end the offset of
        // "</a>". Both are offsets in the URI cell, not in the row.
        ci.start = uri.indexOf('>', startHref) + 1;
        ci.end = uri.indexOf("</a>", ci.start); //$NON-NLS-1$

        if (ci.start > 0 && ci.end > ci.start) {
          int labelVarIndex = mapVarNameToColumn.get(labelVariable.getName()).intValue();
          String label = ResultServiceUtil.extractPlainText(ci.columns.get(labelVarIndex));
          StringBuffer sb = new StringBuffer();

          sb.append(uri.substring(0, startHref));
          // The five characters skipped are "href=". The slice therefore still holds the opening
          // quote and ends with the tag's '>'.
          String href = uri.substring(startHref + 5, ci.start);
          // Getting application name from the url.
          String app = null;
          if (href.toLowerCase(Locale.ENGLISH).contains("projectarea"))
            app = null;
          else {
            String inputURL = href.startsWith("\"") ? href.substring(1, href.length()) : href;
            String appContext = inputURL.split("/")[3];
            app = AppUtils.getApplicationName(appContext);
          }
          // Project-area links never receive an application name and get an empty data-compact
          // attribute. Otherwise the metamodel ID is tried first, then fixed URL patterns.
          if (app == null && !href.toLowerCase(Locale.ENGLISH).contains("projectarea")) {
            if (uriVariable.getMetamodelId() != null && uriVariable.getMetamodelId().length() > 0) {
              app = uriVariable.getMetamodelId().toLowerCase(Locale.ENGLISH);
              if (app.indexOf(QueryBuilderConstants.underscore) > -1) {
                // Keeps only the part after the first QueryBuilderConstants.underscore in the
                // lower-cased metamodel ID, so an ID ending in "_cm" yields "cm".
                app = app.substring(app.indexOf(QueryBuilderConstants.underscore) + 1);
              }
              if (app.equals("cm")) { // Get item name for CM property enumeration field
                if (!href.contains("/resource/itemName"))
                  app = null;
              }
            } else {
              if (href.contains("/ccm/") || href.contains("/resource/itemName")) {
                app = "cm";
              } else if (href.contains("/qm/") || href.contains("/oslc_qm/contexts/")) {
                app = "qm";
                if (href.contains("/resources/com.ibm.rqm.keyword.Keyword/")) {
                  // Keyword links return from the whole method. Any label/URI pairs not yet
                  // visited are left unmerged for this row.
                  return;
                }
              } else if (href.contains("/rm/") || href.contains("/resources/")) {
                app = "rm";
              }
            }
          }
          // Update application attribute.
          if (app != null && app.length() > 0) {
            sb.append(" data-compact=\"").append(app).append("\" ");
          } else {
            sb.append(" data-compact=\"").append("\" ");
          }
          sb.append(uri.substring(startHref, ci.start)); //$NON-NLS-1$
          sb.append(label);
          sb.append(uri.substring(ci.end));
          ci.columns.set(labelVarIndex, sb.toString());
        }
      }
    }
  }

  /**
   * For each group of two or more variables, the first member's cell keeps the content, and the
   * non-empty inner text of each later member is appended to it. Cells "<td>Alice</td>" and
   * "<td>Bob</td>" become "<td>Alice, Bob</td>". If the first cell is "<td></td>", the result is
   * "<td>Bob</td>".
   */
  private void combineValueOfConsecutiveVariablesWithSameLabel(ColumnsInfo ci, Map<String, List<VariableBean>> groupNameToVariablesMap, Map<String, Integer> mapVarNameToColumn)
  {
    for (String groupName : groupNameToVariablesMap.keySet()) {
      List<VariableBean> variables = groupNameToVariablesMap.get(groupName);
      if (variables.size() < 2) {
        continue;
      }

      int groupIndex = -1;
      for (VariableBean var : variables) {
        int pos = mapVarNameToColumn.get(var.getName()).intValue();
        if (pos == -1) {
          continue;
        }

        if (groupIndex == -1) {
          groupIndex = pos;

          // The joined cell holds text rather than a single number, so its numberCell class is
          // removed.
          if (ci.columns.get(groupIndex) != null) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(ci.columns.get(groupIndex));
            buffer = removeIntegerProperty(buffer);
            ci.columns.set(groupIndex, buffer.toString());
          }
          continue;
        }

        String content = ci.columns.get(pos);
        int end = content.lastIndexOf("</td>"); //$NON-NLS-1$
        int start = 0;
        int len = content.length();

        // Finds the '>' that closes the cell's opening tag, skipping over quoted attribute values
        // so that a '>' inside quotes is not taken as the end of the tag.
        while (start++ < len) {
          char ch = content.charAt(start);
          if (ch == '>') {
            break;
          }
          if (ch == '\'' || ch == '"') {
            while (start++ < len && ch != content.charAt(start)) {
            }
          }
        }

        if  (start == -1 || end <= start) {
          continue;
        }

        // The appended text is the inner HTML between the opening tag and the last "</td>", so
        // markup such as an anchor is carried over unchanged.
        String text = content.substring(start + 1, end).trim();
        if (text.length() <= 0) {
          continue;
        }

        StringBuffer sb = new StringBuffer();
        sb.append(ci.columns.get(groupIndex));
        int index = sb.lastIndexOf("</td>"); //$NON-NLS-1$
        if (index == -1) {
          continue;
        }

        // A separator is needed only when real text precedes "</td>". If the last non-space
        // character is '>', the first cell is empty or ends with a tag, and no comma is inserted.
        boolean needSeparator = true;
        for (int i = index - 1; i > 0; --i) {
          char ch = sb.charAt(i);
          if (Character.isWhitespace(ch)) {
            continue;
          } else {
            if (ch == '>') {
              needSeparator = false;
            }
            break;
          }
        }

        if (needSeparator) {
          text = ", " + text; //$NON-NLS-1$
        }
        sb.insert(index, text);
        ci.columns.set(groupIndex, sb.toString());
      }
    }
  }

  /**
   * Deletes the first occurrence of class="numberCell" in place and returns the same buffer,
   * leaving the surrounding spaces in the tag.
   */
  private StringBuffer removeIntegerProperty(StringBuffer buffer)
  {
    StringBuffer sb = buffer;
    int indexOfNumberCell = sb.indexOf("class=\"numberCell\""); //$NON-NLS-1$
    if (indexOfNumberCell != -1) {
      sb.delete(indexOfNumberCell, indexOfNumberCell +
        "class=\"numberCell\"".length()); //$NON-NLS-1$
    }
    return sb;
  }

  /**
   * The early returns also skip the data-varname stripping at the end, so rows keep those
   * attributes when the report has no drill-down items.
   */
  private void processForDrilldown(ColumnsInfo ci, Map<String, Integer> map)
  {
    if (drillDownInfo == null) {
      return;
    }
    if (drillDownInfo.getDataItems().size() == 0) {
      return;
    }
    // Add drill down links
    Set<String> displayVariableNames = new HashSet<String>();
    for (ReportDefinitionBean.DrillDownDataItem dataItem : drillDownInfo.getDataItems())
    {
      if ((dataItem == null) || (dataItem.subreportUrl == null))
      {
        continue;
      }
      // Collects every display variable that has a subreport, so that each link can leave out the
      // display variables of the other links.
      displayVariableNames.add(dataItem.displayVariable);
    }
    for (ReportDefinitionBean.DrillDownDataItem dataItem : drillDownInfo.getDataItems())
    {
      if ((dataItem == null) || (dataItem.subreportUrl == null))
      {
        continue;
      }

      // Add drill down link to display column
      Integer colIndex = map.get(dataItem.displayVariable);
      if ((colIndex == null) || (ci.columns.size() <= colIndex.intValue()))
      {
        continue;
      }
      String columnTD = ci.columns.get(colIndex.intValue());
      // parseDelimitedString with the delimiters '>' and '<' yields prefix, content and suffix.
      // Only the content is wrapped in the anchor; the prefix and suffix stay around it.
      StringUtils.ParseResult parsed = StringUtils.parseDelimitedString(columnTD, ">", "<"); //$NON-NLS-1$ //$NON-NLS-2$

      if (parsed == null)
      {
        continue;
      }

      Set<String> otherVariableNames = new HashSet<String>();
      otherVariableNames.addAll(displayVariableNames);
      otherVariableNames.remove(dataItem.displayVariable);

      // data-varnames lists the report's drill-down variables minus the other items' display
      // variables. With items on a and b and variables [a, b, c], the link on a carries "a,c".
      List<String> variableNames = new ArrayList<String>();
      variableNames.addAll(drillDownInfo.getVariableNames());
      for (String varName : otherVariableNames) {
        variableNames.remove(varName);
      }

      StringBuffer sb = new StringBuffer();
      sb.append(parsed.prefix).append("<a class='drilldown'") //$NON-NLS-1$
        .append(" data-varnames='") //$NON-NLS-1$
        .append(encodeAttributeValue(StringUtils.join(variableNames, ","))) //$NON-NLS-1$
        .append("'") //$NON-NLS-1$
        .append(" data-variable='") //$NON-NLS-1$
        .append(encodeAttributeValue(dataItem.displayVariable))
        .append("'") //$NON-NLS-1$
        .append(" data-var-label='") //$NON-NLS-1$
        .append(encodeAttributeValue(dataItem.displayVarLabel))
        .append("'") //$NON-NLS-1$
        .append(" data-reporturl='") //$NON-NLS-1$
        .append(encodeAttributeValue(dataItem.subreportUrl))
        .append("'") //$NON-NLS-1$
        .append(" data-valueConstraint='") //$NON-NLS-1$
        .append(encodeAttributeValue(dataItem.valueConstraint))
        .append("'") //$NON-NLS-1$
        .append(" href='javascript:void(0)'>") //$NON-NLS-1$
        .append(parsed.content)
        .append("</a>") //$NON-NLS-1$
        .append(parsed.suffix);
      ci.columns.set(colIndex.intValue(), sb.toString());
    }
    // Cuts out the data-varname span that parseDelimitedString locates, from firstIndex to
    // lastIndex, in every cell. The attribute must remain until here because parseResult builds
    // its column map from it on the first row.
    for (int i = 0; i < ci.columns.size(); i++) {
      String column = ci.columns.get(i);
      StringUtils.ParseResult result = StringUtils.parseDelimitedString(column, "data-varname=\"", "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      if (result != null) {
        column = column.substring(0, result.firstIndex) + column.substring(result.lastIndex);
      }
      ci.columns.set(i, column);
    }
  }
  
  /**
   * String.valueOf turns null into the text "null" before HTML encoding.
   */
  private static String encodeAttributeValue(Object value)
  {
    return Utils.encodeForHTML(String.valueOf(value));
  }

  protected QueryBean getQueryBean()
  {
    return this.queryBean;
  }
  
  /**
   * Parses the JSON and follows the given keys in order. toJSON(s, "a", "b") returns the node at
   * a.b. Returns null when a key is missing or parsing fails.
   */
  public static JsonNode toJSON(String jsonStr, String ...names) 
  { 
    try {
    JsonFactory factory = new JsonFactory();
    JsonParser parser = factory.createJsonParser(new StringReader(jsonStr));
    ObjectMapper mapper = new ObjectMapper(factory);
    JsonNode root = mapper.readTree(parser);
    for (String name : names) {
      root = root.get(name);
      if (root == null) {
        return null;
      }
    }
    return root; 
    } catch (Exception e) {
      return null;
    }
  } 
  
  /**
   * Unparsable input counts as 0. For 3723004 ms: H = 1, M = 62 - 60 = 2, S = 3723 - 62*60 = 3,
   * which gives the hours message. Values below one second use the milliseconds message with the
   * raw count.
   */
  public static String formatMilliSeconds (String sMilli, HttpServletRequest request) {
      long milli = 0; 
     
      try {
          milli = Long.parseLong(sMilli);
      }  catch (NumberFormatException nfe) {
           //ignore
      }
      long H = milli / (1000 * 60 * 60);
      long M = milli / (1000 * 60) - (H * 60);
      long S = milli / 1000 - (H * 60 + M) * 60;
      if (H > 0) {
          return SGSMessages.getClientString("UIResult_Hours", request, new Object[] { Long.toString(H),Long.toString(M),Long.toString(S) }); //$NON-NLS-1$
      } else if (M > 0) {
          return SGSMessages.getClientString("UIResult_Minutes", request, new Object[] { Long.toString(M), Long.toString(S) }); //$NON-NLS-1$
      } else if (S > 0) {
          return SGSMessages.getClientString("UIResult_Seconds", request, new Object[] { Long.toString(S) }); //$NON-NLS-1$
      } else {
          return SGSMessages.getClientString("UIResult_Milliseconds", request, new Object[] { Long.toString(milli) }); //$NON-NLS-1$
      }
  }

  public String getPartialResult(QueryBean query, String requestUri, HttpServletRequest request, boolean initTable, int resultsAge, boolean isLQECacheHit, String sQueryExecTime)
    throws UnsupportedEncodingException, ModelHandleException
  {
    StringBuffer sb = new StringBuffer();

    // Use the posted parameters; fall back to the parameters of the request URI.
    Map<String, String[]> postData = request.getParameterMap();

    Map<String, ArrayList<String>> params = new HashMap<String, ArrayList<String>>();
    for (Map.Entry<String, String[]> entry : postData.entrySet()) {
      ArrayList<String> value = new ArrayList<String>();
      Collections.addAll(value, entry.getValue());
      params.put(entry.getKey(), value);
    }

    Map<String, ArrayList<String>> requestParams = getParameters(requestUri);
    if (params.isEmpty()) {
      params = requestParams;
    } else {
      String fields = getParam(requestParams, "fields");
      if ((fields != null) && (fields.length() > 0)) {
        ArrayList<String> valueSet = new ArrayList<String>(Collections.singleton(fields));
        params.put("fields", valueSet);
      }

    }

    // The defaults are page 0, 20 rows per page and a 10-page window.
    int pageIndex = parseInt(getParam(params, PAGE_INDEX_PARAM), 0);
    int rowCount = parseInt(getParam(params, MAX_ROWS_PARAM), DEFAULT_MAX_ROWS_COUNT);
    int maxPagesCount = parseInt(getParam(params, MAX_PAGES_PARAM), DEFAULT_MAX_PAGES_COUNT);

    // If the parameter tag exists (QUERY_MODIFIED_TAG), then
    // it must match the current modified time of the query.
    // Report if it does not match.
    String tag = getParam(params, QUERY_MODIFIED_TAG);
    boolean queryChanged = this.isQueryChanged(query);
    String queryTag = getQueryTag(query);
    // A supplied tag must equal the CRC tag of the current query's modified stamp. A mismatch, or
    // a real query change, returns a message row instead of data.
    if (!queryChanged && tag != null && queryTag != null && !tag.equals(queryTag)) {
      queryChanged = true;
    }
    if (queryChanged) {
      return createMessage(SGSMessages.getClientString(SGSMessages.UIResult_QueryResourceChanged, request));
    }

    // The fragment, including '#', is kept so it can be appended after the page number in every
    // generated link.
    String uriHash;
    int i = requestUri.lastIndexOf('#');
    if (i != -1) {
      uriHash = requestUri.substring(i);
    } else {
      uriHash = "";
    }

    // Page links are built on the URI up to "/partial", or up to "?action=preview". A URI
    // containing neither yields an empty result.
    i = requestUri.indexOf("/partial"); //$NON-NLS-1$
    if (i == -1) {
      i = requestUri.indexOf("?action=preview"); //$NON-NLS-1$
      if (i == -1) {
        return sb.toString();
      }
    }

    // Remove some parameters from the URI that are not used to
    // complete the partial result request.
    Set<String> keepParams = params.keySet();
    // keySet is a view of the map, so these removals delete the entries from params itself.
    // pageIndex and the tag were read above for this reason. clearCache is dropped so it is not
    // carried into every page link.
    keepParams.remove(PAGE_INDEX_PARAM);
    keepParams.remove(QUERY_MODIFIED_TAG);
    keepParams.remove(UIResult.CLEAR_CACHE_PARAM);

    // The prefix ends in "pageIndex=", so a link is this prefix, then the page number, then the
    // fragment. Values are URL-encoded with '+' replaced by "%20"; names are not encoded.
    // Parameter order follows the HashMap.
    sb.append(requestUri.substring(0, i)).append('?');

    for (String paramName : keepParams) {
      ArrayList<String> values = params.get(paramName);
      for (String value : values) {
        if (value != null) {
          value = URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20");
          sb.append(paramName).append('=').append(value).append('&');
        }
      }
    }

    sb.append(PAGE_INDEX_PARAM).append('=');
    // Leading digits select the column, and any later non-digit means descending. "3-" sorts
    // column 3 descending, "3" ascending, and "-3" becomes an empty value, so parsing returns -1
    // and the rows stay unsorted.
    String sortValue = getParam(params, SORT_COLUMN_INDEX);
    boolean ascending = true;
    if (sortValue != null) {
      for (int index = 0; index < sortValue.length(); ++index) {
        if (!Character.isDigit(sortValue.charAt(index))) {
          ascending = false;
          sortValue = sortValue.substring(0, index);
          break;
        }
      }
    }
    int sortColumnIndex = parseInt(sortValue, -1);
    String tableRows = buildTableRows(pageIndex, rowCount, sortColumnIndex, ascending, maxPagesCount, sb.toString(), uriHash, 
        request, resultsAge, isLQECacheHit);  
    // Follow-up page requests outside gadget and preview mode carry the execution time as a hidden
    // row. The timeInMs attribute holds the localized, formatted message, not a number.
    if (initTable  == false && sQueryExecTime != null && sQueryExecTime.length() > 0 && gadgetMode == false && preview == false) {
        tableRows = tableRows + "<tr class='queryExceutionTimeData hidden' timeInMs='" + SGSMessages.getClientString("UIResult_LQE_ExecutionTime", request, new Object[] {formatMilliSeconds(sQueryExecTime, request)}) + "' ></tr>";        
    }
    // Follow-up page requests receive only rows and pagination. Preview and initial loads receive
    // the whole table below.
    if ((this.preview == false) && (initTable == false)) {
      return tableRows;
    }
    StringBuffer tableBuffer = new StringBuffer(""); //$NON-NLS-1$
    if (initTable) {
        StringBuffer queryTimeString = new StringBuffer("");
        if (sQueryExecTime != null && sQueryExecTime.length() > 0 && gadgetMode == false && preview == false) {
          queryTimeString.append("<div style=\"float:right;font-size: 12px; position: relative; right: 5%; margin-top: -1px;\">");
          queryTimeString.append("<span id=\"Exec-Time\" style=\"vertical-align: sub;\">");
          queryTimeString.append(SGSMessages.getClientString("UIResult_LQE_ExecutionTime", request, new Object[] {formatMilliSeconds(sQueryExecTime, request)}));
          queryTimeString.append("</span>");
          queryTimeString.append("</div>");
        }
      // The page-size selector offers 10, 20, 50 and All (999999). Twenty is preselected except in
      // gadget mode.
      tableBuffer.append(
          "<div style=\"position: absolute;background: white;z-index: 10;" + //$NON-NLS-1$
          "width: 100%;\">" + //$NON-NLS-1$
          "<div style=\"float:left; position:relative; height:24px;\"><span class=\"items-per-page\" style=\"vertical-align: middle;\">" + //$NON-NLS-1$
          "<select id=\"selectMaxRows\" style=\"margin-right: 5px;\">" + //$NON-NLS-1$
            "<option value=\"10"+"\">" + 10 + "</option>" + //$NON-NLS-1$
            "<option value=\"" + 20 + "\"" + (!this.gadgetMode ? " selected=\"selected\"" : "") + ">" +  20 + "</option>" + //$NON-NLS-1$
            "<option value=\"50" + "\">" +  50 + "</option>" + //$NON-NLS-1$
            "<option value=\"999999\">" +  SGSMessages.getClientString("WebUI_All", request) + "</option>" + //$NON-NLS-1$
          "</select>" + SGSMessages.getClientString("WebUI_ItemsPerPage", request) + "</span>" + //$NON-NLS-1$
        "</div>" +
        queryTimeString.toString() + //$NON-NLS-1$
        "<div id=\"pagination-top\" class=\"pagination-section" + //$NON-NLS-1$
        (this.gadgetMode ? " gadget" : "") + "\"></div>" + //$NON-NLS-1$
        "</div>"); //$NON-NLS-1$
    }

    tableBuffer.append("<table style='width:100%;'> <tr><td style='height:10px;'><div id=\"subHeader\"></div>"); //$NON-NLS-1$
    if (this.preview == false) {
      tableBuffer.append("<br/><div id=\"tableLoadingProgress\" class=\"hide\" style=\"padding:20px;height:10px;\">" + //$NON-NLS-1$
      "<h3>" + SGSMessages.getString(SGSMessages.WebUI_LoadingPleaseWait) + //$NON-NLS-1$
      "<span id=\"table-widget-content-spinner\" style=\"position:relative; left:25px;\">" + //$NON-NLS-1$
      "</span></h3></div>"); //$NON-NLS-1$
    }
    tableBuffer.append("</td></tr>"); //$NON-NLS-1$

    if (gadgetMode) {
      tableBuffer.append("<tr><td>" + //$NON-NLS-1$
        "<br/><div id=\"table-viewport\" >"); //$NON-NLS-1$
    } else
    {
      tableBuffer.append("<tr><td>" + //$NON-NLS-1$
        "<br/><div id=\"table-viewport\" style=\"width: 95%;overflow: auto;position: absolute;\">"); //$NON-NLS-1$
    }
    tableBuffer.append("<table id=\"table-header-container\" class=\"table table-condensed-widget query-results-table"); //$NON-NLS-1$
    
    if(this.preview == true) {
          tableBuffer.append(" table-bordered\" data-resizable-columns-id=\"preview-table"); //$NON-NLS-1$
    } else {
      tableBuffer.append(" table-bordered\" data-resizable-columns-id=\"runReport-table"); //$NON-NLS-1$
    }
      
    tableBuffer.append("\">\n"); //$NON-NLS-1$

    Map<VariableBean, VariableBean> labelToUriVariableMap = ResultServiceUtil.findLabelToCorrespondingUriVariables(queryBean.getDataTypes());

    // Header columns must match the cells kept in parseResult: grouped members, URI variables and
    // hidden variables are removed before building the headers.
    List<VariableBean> dataTypes = reportBean != null ? reportBean.getDataTypes(queryBean) : queryBean.getDataTypes();

    Set<VariableBean> toBeRemoved = new HashSet<VariableBean>();
    toBeRemoved.addAll(ResultServiceUtil.getConsecutiveVariablesWithSameLabelToBeRemoved(dataTypes, queryBean.getQueryBuilderOutput()));
    toBeRemoved.addAll(ResultServiceUtil.getUriVariablesToBeRemoved(dataTypes));
    dataTypes.removeAll(toBeRemoved);
    ResultServiceUtil.removeHiddenVariables(dataTypes, hiddenVariables);

    List<VariableBean> columnHeaders = new ArrayList<VariableBean>();

    Set<VariableBean> uris = new HashSet<VariableBean>();
    uris.addAll(labelToUriVariableMap.values());

    for (VariableBean bean : dataTypes) {
      if (uris.contains(bean) == false) {
        columnHeaders.add(bean);
      }
    }

    tableBuffer.append("<thead><tr>"); //$NON-NLS-1$
    Map<String, Double> widthsMap = new Hashtable<String, Double>();
    // Column widths from the query builder output are keyed by variable name and rendered as
    // percentages on the matching header.
    JsonNode resultColumns = toJSON(queryBean.getQueryBuilderOutput(), QueryBuilderConstants.queryBuilder, QueryBuilderConstants.resultColumns);
    if (resultColumns != null && resultColumns.isArray()) {
      ArrayNode resultColumnArray = (ArrayNode)resultColumns;
      for (int c = 0; c < resultColumnArray.size(); ++c) {
        JsonNode resultColumnNode = resultColumnArray.get(c).get(QueryBuilderConstants.resultColumn);
        if (resultColumnNode != null) {
          JsonNode width = resultColumnNode.get(QueryBuilderConstants.width);
          if (width != null) {
            widthsMap.put(resultColumnNode.get(QueryBuilderConstants.variableName).textValue(), width.doubleValue());
          }
        }
      }
    }

    for (VariableBean columnHeader : columnHeaders) {
      String columnName = columnHeader.getName();
      tableBuffer.append("<th class=\"sortable\" data-resizable-column-id=\"" + encodeAttributeValue(columnName) + "\""); //$NON-NLS-1$
      Double width = widthsMap.get(columnName);
      if (width != null) {
        tableBuffer.append(" style=\"width: " + width.doubleValue() + "%;\""); //$NON-NLS-1$
      }
      tableBuffer.append(">\n"); //$NON-NLS-1$

      String label = columnHeader.getLabel();
      if (label == null || label.isEmpty()) {
        label = columnHeader.getName();
      }

      if (this.preview) {
        for (VariableBean bean : labelToUriVariableMap.keySet()) {
          if (bean.getName().equals(columnHeader.getName())) {
            label = SGSMessages.getClientString("WebUI_URLLinked", request, new Object[] {label});
            break;
          }
        }
      }

      if (this.preview == false) {
        tableBuffer.append("<span data-column-id='" + encodeAttributeValue(columnName) + "' class=\"column-filter\"></span>"); //$NON-NLS-1$
      }
      // Decoding before encoding keeps labels that are already encoded from being encoded twice:
      // "A &amp; B" becomes "A & B" and is written as "A &amp; B".
      label = Utils.decodeForHTML(label);
      tableBuffer.append("<span>" + Utils.encodeForHTML(label)+ "</span>\n"); //$NON-NLS-1$
      if (this.preview == false) {
        tableBuffer.append("<span class=\"sort-direction-indicator\">&nbsp;</span>"); //$NON-NLS-1$
      }
    }

    tableBuffer.append("</tr></thead>"); //$NON-NLS-1$
    tableBuffer.append("<tbody id=\"_resultBody\">" + tableRows + "</tbody></table>");    
    if (this.gadgetMode) {
      tableBuffer.append("</div></td></tr>"); //$NON-NLS-1$
    }
    if (initTable) {
    tableBuffer.append("</td></tr>"); //$NON-NLS-1$
    tableBuffer.append("<tr style='height:10px;'><td>");
      
      tableBuffer.append("<div id=\"pagination-bottom-wrapper\" style=\"position: absolute; width: 100%; z-index: -1;\">"); //$NON-NLS-1$
      tableBuffer.append("<div id=\"pagination-bottom\" style=\"position: relative;\" class=\"pagination-section" + //$NON-NLS-1$
        (this.gadgetMode ? " gadget" : "") + "\"></div>"); //$NON-NLS-1$
     tableBuffer.append("</div></td></tr></table>");
    }

    return tableBuffer.toString();
  }

  /**
   * One row spanning columnCount columns, followed by an empty pagination row, so the client finds
   * the same structure as on a normal page.
   */
  private String createMessage(String message)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<tr><td colspan='");
    sb.append(this.columnCount).append("'>");
    sb.append(message);
    sb.append("</td></tr>");
    addStartPaginationDiv(sb);
    addEndPaginationDiv(sb);
    return sb.toString();
  }

  /**
   * Reports a change only when both modified stamps exist and differ, and in addition the query
   * strings or the template strings are both present and differ. A null query, or a new stamp with
   * identical text, counts as unchanged.
   */
  public boolean isQueryChanged(QueryBean newQuery)
  {
    if (newQuery != null){
      String t1 = queryBean.getModified();
      String t2 = newQuery.getModified();

      if ((t1 != null) && (t2 != null) && !t1.equals(t2)) {
        // Check QueryString to see if they are different.
        String q1 = queryBean.getQueryString();
        String q2 = newQuery.getQueryString();
        if ((q1 != null) && (q2 != null)) {   
          if (!q1.equals(q2)) {
            return true;
          }                 
        } 
        // Check QueryTemplateString
        q1 = queryBean.getQueryTemplateString();
        q2 = newQuery.getQueryTemplateString();
        
        if ((q1 != null) && (q2 != null)) { 
          if (!q1.equals(q2)) {
            return true;
          }                
        }
      }
    }

    return false;
  }

  /**
   * A null, empty or non-numeric value gives the default, so "abc" with a default of 20 yields 20.
   */
  private int parseInt(String value, int defaultValue)
  {
    try {
      if ((value == null) || (value.length() == 0)) {
        return defaultValue;
      }
      return Integer.parseInt(value);
    } catch (Exception e) {
    }
    return defaultValue;
  }

  private String buildTableRows(int pageIndex, int rowsPerPageCount, int sortColumnIndex, boolean ascending, 
    int maxPagesCount, String pageLinkPrefix, String pageLinkSuffix, HttpServletRequest request,
    int resultsAge, boolean isLQECache)
  {
    StringBuffer sb = new StringBuffer();

    if (this.tableRows.isEmpty()) {
      return createMessage(SGSMessages.getClientString(SGSMessages.UIResult_EmptyResult, request));
    }

    // -1 means "all": one page starting at index 0 whose size equals the row count, which also
    // makes allEntries true. Zero and other negatives fall back to 20 rows.
    if (rowsPerPageCount == -1) {
      pageIndex = rowsPerPageCount = 0;
      rowsPerPageCount = this.tableRows.size();
    } else if (rowsPerPageCount < 1) {
      rowsPerPageCount = DEFAULT_MAX_ROWS_COUNT;
    }
    if (maxPagesCount < 1) {
      maxPagesCount = 1;
    } else if (maxPagesCount > MAX_PAGES_LIMIT) {
      maxPagesCount = MAX_PAGES_LIMIT;
    }

    int totalRowCount = this.tableRows.size();
    boolean allEntries = rowsPerPageCount == totalRowCount;
    // Rounds up: 45 rows at 20 per page give 2 full pages plus one partial, so 3.
    int pageCount = totalRowCount / rowsPerPageCount;
    if (totalRowCount % rowsPerPageCount != 0) {
      ++pageCount;
    }
    if (pageCount < 1) {
      return sb.toString();
    }
    if (pageIndex > pageCount - 1) {
      pageIndex = pageCount - 1;
    }

    // For page index 2 with 20 rows per page and 45 rows, start is 40 and end is 60, clamped below
    // to 45.
    int start = pageIndex * rowsPerPageCount;
    int end = start + rowsPerPageCount;

    if (end > totalRowCount) {
      end = totalRowCount;
    }

    String pageNumberBarStyle = "pagination-item-range";
    boolean printMode = false;
    boolean viewletMode = false;
    // Links under "/view" without showTotalItems=true select print mode if showTitle=true, and
    // viewlet mode otherwise. Print mode turns anchors into spans and shows "page X of N"; viewlet
    // mode shows only the item range.
    if ((pageLinkPrefix.indexOf("/view") != -1) && (pageLinkPrefix.indexOf("showTotalItems=true") == -1)) {
      if (pageLinkPrefix.indexOf("showTitle=true") != -1)
        printMode = true;
      else {
        viewletMode = true;
      }
      pageNumberBarStyle = "pagination-page-range";
    }

    int[] rowIndexArray = null;
    // A column outside the displayed range leaves the rows in stored order. Otherwise the
    // permutation is built once per column and direction, then reused from the cache.
    if ((sortColumnIndex < 0) || (sortColumnIndex >= this.columnCount))
    {
      rowIndexArray = null;
    }
    else {
      String key = String.valueOf(sortColumnIndex);
      if (!ascending) {
        key = key + "-"; //$NON-NLS-1$
      }
      rowIndexArray = this.sortIndexMap.get(key);
      if (rowIndexArray == null) {
        rowIndexArray = this.buildSortIndexArray(sortColumnIndex, ascending, request);
        sortIndexMap.put(key, rowIndexArray);
      }
    }

    String itemRangeLabel = SGSMessages.getClientString(SGSMessages.UIResult_ItemsRange, request);
    // The range label is 1-based and inclusive; the example above gives 41, 45 and 45.
    itemRangeLabel = NLS.bind(itemRangeLabel, String.valueOf(start + 1), new Object[] { String.valueOf(end), String.valueOf(totalRowCount) });

    UIResultTable columnGroupingTable = null;
    List<UIResultTable.HtmlRow> htmlRows = null;
    // Rows are collected into a UIResultTable rather than appended directly in two cases: grouping
    // applies (no explicit sort and grouping columns exist) or highlight conditions exist. That
    // table then writes the HTML.
    if ((sortColumnIndex < 0 && sortOrderColumnIndices != null && sortOrderColumnIndices.length > 0) ||
        (highlightConditions != null && highlightConditions.size() > 0)) {
      columnGroupingTable = new UIResultTable();
      htmlRows = columnGroupingTable.getRows();
    }

    RowIterator iterator = new RowIterator(this.tableRows, rowIndexArray, start, end);

    while (iterator.hasNext()) {
      String row = iterator.next();

      if (printMode) {
        row = this.replaceHtmlAnchors(row);
      }

        if (htmlRows != null) {
          htmlRows.add(new UIResultTable.HtmlRow(row));
        } else {
          sb.append(row);
        }
    }
    
    if (columnGroupingTable != null) {
      columnGroupingTable.buildColumnGroups(sortColumnIndex, sortOrderColumnIndices);
      columnGroupingTable.processHighlightConditions(highlightConditions, request.getLocale());
      columnGroupingTable.outputHtmlText(sb);
    }

    int lastPage = pageCount - 1;

    // Print and viewlet views showing every row get no pagination controls.
    if (allEntries && (printMode || viewletMode)) {
      return sb.toString();
    }

    addStartPaginationDiv(sb);

    sb.append("<span class='pagination-page' ");
    // The hidden span returns the query tag that the client sends back as "tag", which
    // getPartialResult compares, together with the total row count.
    sb.append(QUERY_MODIFIED_TAG).append("='").append(getQueryTag(this.queryBean)).append("' ");
    sb.append(TOTAL_ROW_COUNT).append("='").append(totalRowCount).append("'></span>");

    // Centers a window of maxPagesCount pages on the current page and shifts it back from the last
    // page. With page index 7, 10 pages and last page 8: start is 2, end 11 is clamped to 8, and
    // start becomes -1, clamped to 0.
    start = pageIndex - (maxPagesCount / 2);
    if (start < 0) {
      start = 0;
    }
    end = start + maxPagesCount - 1;
    if (end > lastPage) {
      end = lastPage;
      start = end - maxPagesCount + 1;
      if (start < 0) {
        start = 0;
      }
    }

    String disableIconStyle = " style='opacity:0.4;filter:alpha(opacity=40)'";
    String label;
    String tooltip;
    // First and previous are disabled on the first page or when all rows are shown. A null URI
    // makes addPageLink render a span with the disabled class.
    if ((allEntries) || (pageIndex <= 0)) {
      label = "<img src='../graphics/first.png' " + disableIconStyle + ">";
      if (this.gadgetMode) {
        label = "<img src='../graphics/first.png' " + disableIconStyle + ">";
      }
      tooltip = SGSMessages.getClientString(SGSMessages.UIResult_FirstPageTooltip, request);
      addPageLink(sb, null, label, tooltip, printMode);

      label = SGSMessages.getClientString(SGSMessages.UIResult_PreviousPageLabel, request);
      tooltip = SGSMessages.getClientString(SGSMessages.UIResult_PreviousPageTooltip, request);
      addPageLink(sb, null, label, tooltip, printMode);
    } else {
      String link = pageLinkPrefix + 0 + pageLinkSuffix;
      String tooltip1 = SGSMessages.getClientString(SGSMessages.UIResult_FirstPageTooltip, request);
      String label1 = "<img src='../graphics/first.png'>";
      if (this.gadgetMode) {
        label1 = "<img src='../graphics/first.png'>";
      }
      addPageLink(sb, link, label1, tooltip1, printMode);
      label1 = SGSMessages.getClientString(SGSMessages.UIResult_PreviousPageLabel, request);
      link = pageLinkPrefix + (pageIndex - 1) + pageLinkSuffix;
      tooltip1 = SGSMessages.getClientString(SGSMessages.UIResult_PreviousPageTooltip, request);
      addPageLink(sb, link, label1, tooltip1, printMode);
    }

    sb.append("\n<div class='").append(pageNumberBarStyle).append("'>");
    // Numbered links appear only for more than one page. A leading "..." marks hidden pages before
    // the window, and a trailing one marks pages after it.
    if (pageCount > 1) {
      if (viewletMode) {
        sb.append(itemRangeLabel);
      } else if (printMode == false) {
        if (start > 0) {
          sb.append(" ... "); //$NON-NLS-1$
        }
        for (int i = start; i <= end; i++) {
          if (i == pageIndex) {
            sb.append(" <span class='pagination-current-page' title='");
            sb.append(itemRangeLabel).append("'> ");
            sb.append(i + 1).append(" [").append(itemRangeLabel).append("]").append("</span>");
          } else {
            String link = pageLinkPrefix + i + pageLinkSuffix;
            tooltip = SGSMessages.getClientString(SGSMessages.UIResult_GotoPage, request);
            tooltip = NLS.bind(tooltip, String.valueOf(i + 1), new Object[0]);
            addPageLink(sb, link, String.valueOf(i + 1), tooltip, printMode);
          }
        }
        if ((end != lastPage) && (maxPagesCount > 1))
          sb.append(" ... ");
      }
      else {
        label = SGSMessages.getClientString(SGSMessages.UIResult_PageLabel, request);
        label = NLS.bind(label, new StringBuilder().append(String.valueOf(pageIndex + 1)).append(" [").append(itemRangeLabel).append("]").toString(), new Object[] { 
          Integer.valueOf(pageCount) });
        sb.append("<span title='").append(itemRangeLabel).append("'>");
        sb.append(label).append("</span>");
      }
    } else
    {
      sb.append(itemRangeLabel);
    }
    sb.append("</div>\n");

    if (this.truncationCount > 0) {
      tooltip = SGSMessages.getString("UIResult_Truncation", new String[]{ Integer.toString(this.truncationCount) });
      label = " <img src='../graphics/warn_obj.gif'> ";
      if (this.gadgetMode) {
        label = " <img src='../graphics/warn_obj.gif'> ";
      }
      addPageLink(sb, null, label, tooltip, printMode);
    }

    if ((allEntries) || (pageIndex >= lastPage)) {
      label = SGSMessages.getClientString(SGSMessages.UIResult_NextPageLabel, request);
      tooltip = SGSMessages.getClientString(SGSMessages.UIResult_NextPageTooltip, request);
      addPageLink(sb, null, label, tooltip, printMode);
      label = "<img src='../graphics/last.png' " + disableIconStyle + ">";
      if (this.gadgetMode) {
        label = "<img src='../graphics/last.png' " + disableIconStyle + ">";
      }
      tooltip = SGSMessages.getClientString(SGSMessages.UIResult_LastPageTooltip, request);
      addPageLink(sb, null, label, tooltip, printMode);
    } else {
      label = SGSMessages.getClientString(SGSMessages.UIResult_NextPageLabel, request);
      String link = pageLinkPrefix + (pageIndex + 1) + pageLinkSuffix;
      tooltip = SGSMessages.getClientString(SGSMessages.UIResult_NextPageTooltip, request);
      addPageLink(sb, link, label, tooltip, printMode);
      link = pageLinkPrefix + lastPage + pageLinkSuffix;
      tooltip = SGSMessages.getClientString(SGSMessages.UIResult_LastPageTooltip, request);
      label = " <img src='../graphics/last.png'> ";
      if (this.gadgetMode) {
        label = " <img src='../graphics/last.png'> ";
      }
      addPageLink(sb, link, label, tooltip, printMode);
    }
    // Shown for cached results or a result age above 5. The link reloads the same page with
    // clearCache=true, and the tooltip shows the age divided by 60 with one decimal, so 150
    // becomes "2.5".
    if (isLQECache || (resultsAge > 5)) {
      String link = pageLinkPrefix + pageIndex + '&' + CLEAR_CACHE_URI_PARAM + pageLinkSuffix;
      label = " <img src='../graphics/cache.gif'> ";
      if (this.gadgetMode) {
        label = " <img src='../graphics/cache.gif'> ";
      }
      tooltip = isLQECache
        ? SGSMessages.getClientString(SGSMessages.UIResult_LQE_Cached, request)
        : SGSMessages.getString("UIResult_CacheTime", new String[]{String.format("%.1f", (new Float(resultsAge)).floatValue()/60.0F)});
      addPageLink(sb, link, label, tooltip, printMode);
    }

    if (this.reconfigure) {
      sb.append("<img class='reconfig-warning' title='");
      sb.append(SGSMessages.getClientString(SGSMessages.UIResult_Reconfigure, request));
      sb.append("' src='../graphics/error_obj.gif' style='padding-left:10px'>");
    }

    // In print mode the pagination bar gets an inline close control that hides its parent element.
    if (printMode) {
      sb.append("<span class='pagination-close' onclick='this.parentNode.style.display=\"none\"' title='");
      sb.append(SGSMessages.getClientString(SGSMessages.UIResult_RemovePaginationTooltip, request));
      sb.append("'> x </span>");
    }

    addEndPaginationDiv(sb);

    return sb.toString();
  }

  /**
   * Builds the variable list the same way as the displayed columns, so sortColumnIndex picks that
   * column's type. Rows whose text fails to parse are set aside: they come first when ascending
   * and last when descending. Values [5, "x", 2] in an integer column give [1, 2, 0] ascending and
   * [0, 2, 1] descending.
   */
  private int[] buildSortIndexArray(int sortColumnIndex, final boolean ascending, HttpServletRequest request)
  {
    int[] rowIndexArray = null;
    List<VariableBean> variables = new ArrayList<VariableBean>(this.queryBean.getDataTypes());
    ResultServiceUtil.removeUriVariables(variables);
    ResultServiceUtil.removeConsecutiveVariablesWithSameLabel(variables, queryBean.getQueryBuilderOutput());
    ResultServiceUtil.removeHiddenVariables(variables, hiddenVariables);

    if ((sortColumnIndex < 0) || (sortColumnIndex >= variables.size())) {
      return rowIndexArray;
    }

    boolean bInteger = false;
    boolean bDate = false;
    boolean bDateTime = false;
    boolean bTime = false;
    boolean bFloat = false;
    boolean bPecentage = false;
    boolean bCurrency = false;
    boolean bDayOfWeek = false;
    boolean bMonthOfYear = false;
    boolean bQuarterOfYear = false;

    NumberFormat numberFormat = null;
    DateFormat dateFormat = null;
    DayOfWeekFormat dayOfWeekFormat = null;
    MonthOfYearFormat monthOfYearFormat = null;
    QuarterOfYearFormat quarterOfYearFormat = null;

    String type = variables.get(sortColumnIndex).getType();

    Locale locale = request.getLocale();

    // Selects the locale-dependent format for the column's type. Types matching no branch and not
    // counted as integers get no parser, so their rows keep a null value and sort by text or
    // digits in ComparableValue.
    if ((type.equals("xsd:long")) || (type.equals("xsd:unsignedLong"))) //$NON-NLS-1$ //$NON-NLS-2$
    {
      bInteger = true;
      numberFormat = (NumberFormat)XSDTypeMap.getFormatForType("integer", locale); //$NON-NLS-1$
    }
    else if ((type.equals("xsd:decimal")) || (type.equals("xsd:float")) || (type.equals("xsd:double"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    {
      bFloat = true;
      numberFormat = (NumberFormat)XSDTypeMap.getFormatForType("decimal", locale); //$NON-NLS-1$
    }
    else if (type.equals("xsd:date")) //$NON-NLS-1$
    {
      bDate = true;
      dateFormat = (DateFormat)XSDTypeMap.getFormatForType("date", locale);//$NON-NLS-1$
    }
    else if (type.equals("xsd:dateTime")) //$NON-NLS-1$
    {
      bDateTime = true;
      dateFormat = (DateFormat)XSDTypeMap.getFormatForType("dateTime", locale); //$NON-NLS-1$
    }
    else if (type.equals("xsd:time")) //$NON-NLS-1$
    {
      bTime = true;
      dateFormat = (DateFormat)XSDTypeMap.getFormatForType("time", locale); //$NON-NLS-1$
    }
    else if (type.equals("gw:percentage")) //$NON-NLS-1$
    {
      bPecentage = true;
      numberFormat = (NumberFormat)XSDTypeMap.getFormatForType("percentage", locale); //$NON-NLS-1$
    }
    else if (type.equals("gw:currency")) //$NON-NLS-1$
    {
      bCurrency = true;
      numberFormat = (NumberFormat)XSDTypeMap.getFormatForType("currency", locale); //$NON-NLS-1$
    }
    else if (type.equals("gw:dayOfWeek")) //$NON-NLS-1$
    {
      bDayOfWeek = true;
      dayOfWeekFormat = (DayOfWeekFormat)XSDTypeMap.getFormatForType("dayOfWeek", locale); //$NON-NLS-1$
    }
    else if (type.equals("gw:monthOfYear")) //$NON-NLS-1$
    {
      bMonthOfYear = true;
      monthOfYearFormat = (MonthOfYearFormat)XSDTypeMap.getFormatForType("monthOfYear", locale); //$NON-NLS-1$
    }
    else if (type.equals("gw:quarterOfYear")) //$NON-NLS-1$
    {
      bQuarterOfYear = true;
      quarterOfYearFormat = (QuarterOfYearFormat)XSDTypeMap.getFormatForType("quarterOfYear", locale); //$NON-NLS-1$
    }
    else {
      bInteger = isIntegerType(type);
      if (bInteger) {
        numberFormat = (NumberFormat)XSDTypeMap.getFormatForType("integer", locale); //$NON-NLS-1$
      }
    }
    List<ComparableValue> rowInfos = new LinkedList<ComparableValue>();
    List<ComparableValue> unassignedRowInfos = new LinkedList<ComparableValue>();

    int count = this.tableRows.size();
    for (int i = 0; i < count; ++i) {
      String rowData = this.tableRows.get(i);
      String text = extractTableColumnText(rowData, sortColumnIndex);
      ComparableValue rowInfo = new ComparableValue(i, text);
      try
      {
        if (bInteger) {
          // Empty numeric cells count as zero, but an empty date or time cell fails to parse and
          // joins the set-aside rows.
          if (text.length() == 0) {
            rowInfo.setValue(Long.valueOf(0L));
          }
          else
            rowInfo.setValue(Long.valueOf(numberFormat.parse(text).longValue()));
        }
        else if (bFloat) {
          if (text.length() == 0) {
            rowInfo.setValue(Float.valueOf(0.0F));
          }
          else
            rowInfo.setValue(Float.valueOf(numberFormat.parse(text).floatValue()));
        }
        else if (bDate)
          rowInfo.setValue(dateFormat.parse(text));
        else if (bDateTime)
          rowInfo.setValue(dateFormat.parse(text));
        else if (bTime)
          rowInfo.setValue(dateFormat.parse(text));
        else if (bDayOfWeek)
          rowInfo.setValue(dayOfWeekFormat.parseObject(text, null));
        else if (bMonthOfYear)
          rowInfo.setValue(monthOfYearFormat.parseObject(text, null));
        else if (bQuarterOfYear)
          rowInfo.setValue(quarterOfYearFormat.parseObject(text, null));
        else if (bPecentage) {
          if (text.length() == 0) {
            rowInfo.setValue(Float.valueOf(0.0F));
          }
          else
            rowInfo.setValue(Float.valueOf(numberFormat.parse(text).floatValue()));
        }
        else if (bCurrency) {
          if (text.length() == 0) {
            rowInfo.setValue(Float.valueOf(0.0F));
          }
          else {
            rowInfo.setValue(Float.valueOf(numberFormat.parse(text).floatValue()));
          }
        }
        rowInfos.add(rowInfo);
      } catch (Exception e) {
        unassignedRowInfos.add(rowInfo);
      }
    }

    // Collections.sort is stable, so rows with equal values keep their stored order in both
    // directions.
    Collections.sort(rowInfos, new Comparator<UIResult.ComparableValue>() {
      public int compare(UIResult.ComparableValue o1, UIResult.ComparableValue o2) {
        if (ascending) {
          return o1.compareTo(o2);
        }

        return o2.compareTo(o1);
      }

    });
    int validRowsCount = rowInfos.size();
    int unassignedRowsCount = unassignedRowInfos.size();

    rowIndexArray = new int[validRowsCount + unassignedRowsCount];

    int unassignedStartIndex = ascending ? 0 : validRowsCount;
    int validRowsStartIndex = ascending ? unassignedRowsCount : 0;

    Iterator<UIResult.ComparableValue> validRowsItr = rowInfos.iterator();
    Iterator<UIResult.ComparableValue> unassignedRowsItr = unassignedRowInfos.iterator();

    while (unassignedRowsItr.hasNext()) {
      rowIndexArray[(unassignedStartIndex++)] = unassignedRowsItr.next().getRowIndex();
    }

    while (validRowsItr.hasNext()) {
      rowIndexArray[(validRowsStartIndex++)] = validRowsItr.next().getRowIndex();
    }

    return rowIndexArray;
  }

  /**
   * Counts as integer any "xsd:" type whose name contains "integer", such as nonNegativeInteger,
   * any unsigned type not ending in "long", and exactly int, byte or short. "xsd:long" and
   * "xsd:unsignedLong" return false here; callers check them before calling.
   */
  private static boolean isIntegerType(String type) {
    if (type.startsWith("xsd:")) {
      String typeName = type.substring(4).toLowerCase(Locale.ENGLISH);
      if (typeName.indexOf("integer") != -1) {
        return true;
      }
      if (typeName.startsWith("unsigned")) {
        if (!(typeName.endsWith("long")))
          return true;
      }
      else {
        String[] types = { "int", "byte", "short" };
        for (String t : types) {
          if (t.equals(typeName)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Skips columnIndex cells by their "</td>" ends, then takes the inner text of the next cell with
   * every <...> tag removed. For "<tr><td>a</td><td><b>7</b></td></tr>" and index 1 the result is
   * "7". It returns null when the row has too few cells. The text is not trimmed and entities stay
   * encoded.
   */
  private static String extractTableColumnText(String rowData, int columnIndex)
  {
    int start = 0;
    int end;
    for (int i = 0; i <= columnIndex; ++i) {
      end = rowData.indexOf("</td>", start); //$NON-NLS-1$
      if (end != -1)
        if (i >= columnIndex)
        {
          start = rowData.indexOf("<td", start);

          start = rowData.indexOf('>', start) + 1;

          StringBuffer sb = new StringBuffer(rowData.substring(start, end));
          do {
            start = sb.indexOf("<");
            if (start != -1) {
              end = sb.indexOf(">", start);
              if (end == -1) {
                break;
              }
              sb.delete(start, end + 1);
            }
          }while (start != -1);

          return sb.toString();
        }
        else {
          start = end + "</td>".length(); //$NON-NLS-1$
        }
    }
    return null;
  }

  /**
   * Each "</a>" is paired with the nearest preceding "<a ". <a href='x'>L</a> becomes <span
   * class='query-results-link' href='x'>L</span>. The end tag is replaced first because edits
   * after start leave the start offset valid.
   */
  private String replaceHtmlAnchors(String text)
  {
    String startTag = "<a ";

    String endTag = "</a>";

    int end = text.indexOf(endTag);
    if (end == -1) {
      return text;
    }

    StringBuffer sb = new StringBuffer(text);

    while (end != -1) {
      int start = sb.lastIndexOf("<a ", end);
      if (start == -1) {
        break;
      }
      int i = sb.indexOf(">", start);
      if (i == -1) {
        break;
      }
      sb.delete(end, end + endTag.length());
      sb.insert(end, "</span>");

      sb.delete(start, start + startTag.length());
      sb.insert(start, "<span class='query-results-link' ");

      end = sb.indexOf(endTag);
    }
    return sb.toString();
  }

  /**
   * Decimal CRC32 of the modified stamp's bytes in the platform default charset. It is null when
   * the query has no modified stamp.
   */
  private static String getQueryTag(QueryBean query)
  {
    String tag = query.getModified();
    if (tag != null) {
      CRC32 crc = new CRC32();
      crc.update(tag.getBytes());
      tag = String.valueOf(crc.getValue());
    }
    return tag;
  }

  /**
   * Opens a hidden row spanning columnCount columns. Every call must be followed by
   * addEndPaginationDiv to close the div, cell and row.
   */
  private void addStartPaginationDiv(StringBuffer sb)
  {
    sb.append("\n" + "<tr class='new-pagination-controls hidden'>"
      + "<td colspan='" + this.columnCount + "'>"); //$NON-NLS-1$

    sb.append("<div class='pagination-section-controls'>");
  }

  private void addEndPaginationDiv(StringBuffer sb)
  {
    sb.append("</div></td></tr>"); //$NON-NLS-1$
  }

  private void addPageLink(StringBuffer sb, String uri, String label, String tooltip, boolean printMode)
  {
    String style = "pagination-page-link";
    if (uri == null) {
      style = "pagination-page-link-disabled";
    }
    addPageLink(sb, uri, label, tooltip, style, printMode);
  }

  /**
   * A span is used when there is no URI or in print mode; there, a URI is kept only as an inert
   * href attribute. The URI is HTML-encoded, while the tooltip and label are written as given,
   * which lets labels carry image markup.
   */
  private void addPageLink(StringBuffer sb, String uri, String label, String tooltip, String styleClass, boolean printMode)
  {
    sb.append('\n');
    String endTag;
    if ((printMode) || (uri == null)) {
      if (uri != null) {
        sb.append("<span href='");
        sb.append(Utils.encodeForHTML(uri)).append("' ");
      }
      else {
        sb.append("<span ");
      }
      endTag = "</span>";
    } else {
      sb.append("<a href=\"");
      sb.append(Utils.encodeForHTML(uri)).append("\" ");
      endTag = "</a>";
    }
    if (tooltip != null) {
      sb.append(" title='").append(tooltip).append("' ");
    }
    if (styleClass != null) {
      sb.append(" class='").append(styleClass).append("' ");
    }
    sb.append(">").append(label);
    sb.append(endTag).append('\n');
  }

  /**
   * Reads the query text between '?' and the last '#' and splits it on '&'. Pairs without '=' are
   * ignored. Names and values are URL-decoded as UTF-8, and repeated names collect several values,
   * so "a=1&a=2" maps a to [1, 2].
   */
  protected static Map<String, ArrayList<String>> getParameters(String uri)
  {
    Map<String, ArrayList<String>> params = new HashMap<String, ArrayList<String>>();
    int i = uri.indexOf('?');
    if (i != -1) {
      int end = uri.lastIndexOf('#');
      if (end == -1) {
        end = uri.length();
      }
      String[] nameValuePairs = uri.substring(i + 1, end).split("&");
      for (i = 0; i < nameValuePairs.length; ++i) {
        String pair = nameValuePairs[i];
        int index = pair.indexOf('=');
        if (index != -1) {
          String name = pair.substring(0, index);
          ArrayList<String> array = params.get(name);
          try {
            if (array == null) {
              array = new ArrayList<String>();
              params.put(URLDecoder.decode(name, "UTF-8"), array);
            }
            array.add(URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
          } catch (UnsupportedEncodingException e) {
          }
        }
      }
    }
    return params;
  }

  protected String getParam(Map<String, ArrayList<String>> params, String name)
  {
    return this.getParam(params, name, 0);
  }

  /**
   * Returns null when the name is absent or has fewer than index + 1 values.
   */
  protected String getParam(Map<String, ArrayList<String>> params, String name, int index)
  {
    ArrayList<String> list = params.get(name);
    if (list == null) {
      return null;
    }
    if (index >= list.size()) {
      return null;
    }
    return list.get(index);
  }

  public void setTruncationCount(int truncationCount)
  {
    this.truncationCount = truncationCount;
  }

  private static List<Integer> getGroupColumnIndices(final String jsonStr)
  {
    // Collect the indices of the result columns that have both a sort order
    // and a custom label, ordered by their sort order. Consecutive columns
    // with the same label are counted once.
    if ((jsonStr == null) || (jsonStr.length() == 0)) {
      return null;
    }
    ArrayNode columnNodes = null;
    JsonFactory factory = new JsonFactory();
    JsonParser parser = null;
    ObjectMapper mapper = null;
    JsonNode rootNode = null;
    try {
      parser = factory.createJsonParser(new StringReader(jsonStr));
      mapper = new ObjectMapper(factory);
      rootNode = mapper.readTree(parser);
      
      JsonNode node = rootNode.get(QueryBuilderConstants.queryBuilder).get(QueryBuilderConstants.resultColumns);

      if ((node != null) && node.isArray()) {
        columnNodes = (ArrayNode)node;
        if (columnNodes.size() == 0) {
          return null;
        }
      }
    } catch (Exception e) {
      return null;
    }

    final List<Integer> groupColumnIndices = new ArrayList<Integer>();
    final List<Integer> sortOrders = new ArrayList<Integer>();
    String prevLabel = "";

    // Only the first column of a run with the same custom label counts, matching how those columns
    // are merged. A column without a label does not reset prevLabel, so labels X, none, X skip the
    // second X. Columns whose sort order is not an integer are left out.
    for (int i = 0; i < columnNodes.size(); i++) {
      JsonNode columnNode = columnNodes.get(i).get(QueryBuilderConstants.resultColumn);
      JsonNode sortOrderNode = columnNode.get(QueryBuilderConstants.sortOrder);
      JsonNode labelNode = columnNode.get(QueryBuilderConstants.customLabel);
      if (labelNode != null) {
        String label = labelNode.textValue();
        if (prevLabel.equals(label)) {
          continue;
        }
        prevLabel = label;
      }
      // Grouping column should have sortOrder as well as customLabel
      if (sortOrderNode != null && labelNode != null) {
        try {
          int sortOrder = Integer.parseInt(sortOrderNode.textValue());
          sortOrders.add(Integer.valueOf(sortOrder));
          groupColumnIndices.add(Integer.valueOf(i));
        } catch (NumberFormatException e) {
        }
      }      
    }

    final List<Integer> originalIndices = new ArrayList<Integer>(groupColumnIndices);
    // Orders the column indices by their sort orders. Columns 0 (sort 2) and 1 (sort 1) give [1,
    // 0]. The sort is stable, so equal sort orders keep column order.
    Collections.sort(groupColumnIndices, new Comparator<Integer>() {
      public int compare(Integer o1, Integer o2) {
        int index1 = originalIndices.indexOf(o1);
        int index2 = originalIndices.indexOf(o2);
        Integer sortOrder1 = sortOrders.get(index1);
        Integer sortOrder2 = sortOrders.get(index2);
        return sortOrder1.compareTo(sortOrder2);
      }
    });

    return groupColumnIndices;
  }
  
  private List<UIResultTable.HighlightCondition> getHighlightConditions() {
    String jsonStr = queryBean.getQueryBuilderOutput();
    if (jsonStr == null || jsonStr.length() == 0) {
      return null;
    }
    
    List<VariableBean> variables = queryBean.getDataTypes();
    List<UIResultTable.HighlightCondition> highlightColumns = new ArrayList<UIResultTable.HighlightCondition>();
    
    // The variable index stored in each condition is its position in queryBean.getDataTypes(), not
    // its displayed column. parseResult remaps it afterwards.
    JsonNode rootNode = JSONUtils.load(jsonStr);
    
    JsonNode node = rootNode.get(QueryBuilderConstants.queryBuilder);
    if (node != null) {
      node = node.get(QueryBuilderConstants.resultColumns);
    }
    if (node == null) {
      return highlightColumns;
    }
    
    Iterator<JsonNode> it = node.elements();
    while (it.hasNext()) {
      JsonNode resultColumn = it.next();
      JsonNode column = resultColumn.get(QueryBuilderConstants.resultColumn);

      // get highlightConditions for resultColumn
      JsonNode highlightNode = column.get(QueryBuilderConstants.highlightConditions);
      if (highlightNode != null && highlightNode.isArray()) {
        String columnLabel = JSONUtils.getString(column, QueryBuilderConstants.customLabel);        
        ArrayNode conditions = (ArrayNode)highlightNode;
        for (JsonNode  condition : conditions) {
          JsonNode highlightColumn = condition.get(QueryBuilderConstants.highlightCondition);
          String textColor = JSONUtils.getString(highlightColumn, QueryBuilderConstants.textColor);
          String backgroundColor = JSONUtils.getString(highlightColumn, QueryBuilderConstants.backgroundColor);
          String textColorOpacity = JSONUtils.getString(highlightColumn, QueryBuilderConstants.textColorOpacity);
          String backgroundColorOpacity = JSONUtils.getString(highlightColumn, QueryBuilderConstants.backgroundColorOpacity);
          String highlightElement = JSONUtils.getString(highlightColumn, QueryBuilderConstants.highlightElement);
          String compareOperator = JSONUtils.getString(highlightColumn, QueryBuilderConstants.compareOperator);
          String columnValue  = JSONUtils.getString(highlightColumn, QueryBuilderConstants.columnValue);
          String highlightOrderString = JSONUtils.getString(highlightColumn, QueryBuilderConstants.highlightOrder);
          // Without a valid highlightOrder the condition gets the largest possible priority value.
          int highlightPriority = Integer.MAX_VALUE;
          if (highlightOrderString != null) {
            try {
              highlightPriority = Integer.parseInt(highlightOrderString);
            } catch (NumberFormatException e) {
              highlightPriority = Integer.MAX_VALUE;
            }
          }
          // Only the "is" and "is not" operators may omit the compared value, which then becomes
          // the empty string. Other operators without a value are skipped, as are conditions whose
          // variable is not in the query.
          if (columnValue == null && 
              (QueryBuilderConstants.filterIs.equals(compareOperator) || QueryBuilderConstants.filterIsNot.equals(compareOperator))) {            
              columnValue = "";
          }
          if (columnValue == null) {
            continue;
          }
          String type = null;
          int variableIndex = -1;
          String varName  = JSONUtils.getString(column, QueryBuilderConstants.variableName);
          if (varName != null) {
            for (int i = 0; i < variables.size(); i++) {
              VariableBean var = variables.get(i);
              if (varName.equals(var.getName())) {
                variableIndex = i;
                type = var.getXSDType();
                break;
              }
            }
          }
          if (variableIndex == -1) {
            continue;
          }
          if (type == null){
            type = JSONUtils.getString(column, QueryBuilderConstants.variableType);
          }
          
          boolean isInteger = false;
          if (type.equals("xsd:long") || type.equals("xsd:unsignedLong")) { //$NON-NLS-1$ //$NON-NLS-2$
            isInteger = true;
          } else {
            isInteger = isIntegerType(type);
          }
          HighlightColor textHighlightColor = createColor(textColor, getOpacityValue(textColorOpacity));
          HighlightColor bgHighlightColor = createColor(backgroundColor, getOpacityValue(backgroundColorOpacity));
          UIResultTable.HighlightCondition highlightCondition = new UIResultTable.HighlightCondition(variableIndex, columnLabel, columnValue, 
              compareOperator, textHighlightColor, bgHighlightColor, highlightElement, highlightPriority, type, isInteger);
          highlightColumns.add(highlightCondition);
        }        
      }
    }
    return highlightColumns;
  }
  
  /**
   * Only "#" colors are read. Three digits are doubled ("#abc" becomes "aabbcc"), shorter strings
   * are padded with zeros ("#12" becomes "120000"), and only the first six digits are used. A zero
   * opacity, a missing color or non-hex digits give null, meaning no color.
   */
  private static HighlightColor createColor(String color, float opacity) {
    if (opacity == 0.0f || color == null) {
      return null;
    }
    if (color.startsWith("#")) { //$NON-NLS-1$
      StringBuffer sb = new StringBuffer(color.substring(1));
      if (sb.length() == 3) {
        // Convert three hex digit rgb string into six hex digit equivalent
        char ch0 = sb.charAt(0);
        char ch1 = sb.charAt(1);
        char ch2 = sb.charAt(2);
        sb.insert(0, ch0);
        sb.insert(2, ch1);
        sb.insert(4, ch2);
      }
      
      // Pad rgb string to six digits if it is shorter
      while (sb.length() < 6) {
        sb.append('0');        
      }
      
      int[] rgb = new int[3];
      for (int i = 0; i < rgb.length; i++) {
        try {
          rgb[i] = Integer.parseInt(sb.substring(i * 2, i * 2 + 2), 16);
        } catch (NumberFormatException e) {
          return null;
        }        
      }
      return new HighlightColor(rgb[0], rgb[1], rgb[2], opacity);
    }
    return null;
  }
  
  /**
   * Converts a percentage to a fraction clamped to 0..1: "50" gives 0.5 and "150" gives 1. A
   * missing or unparsable value means fully opaque.
   */
  private static float getOpacityValue(String opacity) {
    float value = 1.0f;
    if (opacity != null && opacity.length() > 0) {
      try {
        value = Float.parseFloat(opacity) / 100.0f;
        if (value > 1.0f) {
          value = 1.0f;
        } else if (value < 0.0f) {
          value = 0.0f;
        }
      } catch (NumberFormatException e) {
        value = 1.0f;
      }
    }
    return value;
  }

  /**
   * This method builds an array of integers, one for each variable in the result, whose ith value is the column index 
   * where that variable's column is displayed in the HTML table. If the variable's column was merged into another
   * column of the table, then the value will be the index of the column containing the other variable. This also
   * applies to the case where the variable's column is hidden, in which case the column index will have a negative value.
   * @param labelToUriVariableMap - a mapping of variables designated as column labels to their associated uri columns.
   * @param groupNameToVariablesMap - a mapping of variables that where merged into a single column, grouped by the name of the group.
   * @param visibleVariables - the list of variables in the query that are visible in the HTML table.
   * @return an array of integers equal to the number of variables in the query, whose ith value is the column index 
   * where that variable's column is displayed in the HTML table.
   */
  private int[] computeColumnIndexMapping(Map<VariableBean, VariableBean> labelToUriVariableMap,
      Map<String, List<VariableBean>> groupNameToVariablesMap, List<VariableBean> visibleVariables) {
    List<VariableBean> variables = queryBean.getDataTypes();
    // First, initialize the columns list so that every variable is associated with its own column
    List<List<VariableBean>> columns = new ArrayList<List<VariableBean>>();
    for (VariableBean var : variables) {
      List<VariableBean> list = new ArrayList<VariableBean>();
      list.add(var);
      columns.add(list);
    }
    // Combine the columns into groups, using the first variable in each group as the column header
    for (List<VariableBean> group : groupNameToVariablesMap.values()) {
      VariableBean firstOfGroup = group.get(0);
      int firstOfGroupIndex = variables.indexOf(firstOfGroup);
      List<VariableBean> list = columns.get(firstOfGroupIndex);
      for (int i = 1; i < group.size(); i++) {
        // Add the ith member of the group to the list, and set its column to null
        VariableBean groupMember = group.get(i);
        int groupMemberIndex = variables.indexOf(groupMember);
        list.add(groupMember);
        columns.set(groupMemberIndex, null);
      }
    }
    // Assign uri variables to their label column. Set the uri column to null.
    for (VariableBean labelVar : labelToUriVariableMap.keySet()) {
      VariableBean uriVar = labelToUriVariableMap.get(labelVar);
      int labelVarIndex = variables.indexOf(labelVar);
      int uriVarIndex = variables.indexOf(uriVar);
      List<VariableBean> list = columns.get(labelVarIndex);
      if (list != null) {
        list.add(uriVar);
      }
      columns.set(uriVarIndex, null);
    }
    // Create mapping of variable to the list of variables in its column
    Map<VariableBean, List<VariableBean>> varToList = new HashMap<VariableBean, List<VariableBean>>();
    for (Iterator<List<VariableBean>> it = columns.iterator(); it.hasNext();) {
      List<VariableBean> list = it.next();
      // Only the head of each column list is checked for visibility, since the merged members were
      // removed from display by design.
      if (list == null || !visibleVariables.contains(list.get(0))) {
        // List has been merged into another column, or its column is hidden
        it.remove();
        continue;
      }
      for (VariableBean var : list) {
        varToList.put(var, list);
      }
    }
    
    // Look up the index of the column that holds each variable
    
    int[] varTargetColumnIndex = new int[variables.size()];
    for (int i = 0; i < varTargetColumnIndex.length; i++) {
      VariableBean var = variables.get(i);
      List<VariableBean> list = varToList.get(var);
      varTargetColumnIndex[i] = columns.indexOf(list);
    }
    
    return varTargetColumnIndex;
  }


}
