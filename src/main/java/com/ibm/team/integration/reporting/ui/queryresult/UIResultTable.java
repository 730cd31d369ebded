/*
 * Holds one page of result rows as HtmlRow objects and rewrites their cells in place before
 * outputHtmlText joins them back into HTML. Each HtmlRow is parsed from the row's HTML into a tr
 * start, its td cells and a tail. buildColumnGroups blanks repeated grouping cells, and
 * processHighlightConditions adds span wrappers and style declarations. Both read cells through
 * getCellText, so if grouping runs first, the highlight conditions see the emptied cells. The rows
 * list is the only shared state, and callers fill it through getRows.
 */
package com.ibm.team.integration.reporting.ui.queryresult;

import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * One page of result rows that are changed before they are written: cells of grouping columns
 * that repeat the row above are emptied, and highlight conditions colour cells, rows or text.
 */
public class UIResultTable {

  /**
   * Every cell string is expected to end with this tag: HtmlRow splits on it, and getCellContent
   * cuts exactly its length off the end.
   */
  private static final String TD_END = "</td>"; //$NON-NLS-1$

  /**
   * Callers fill this through getRows, and it is changed in place; output follows list order.
   */
  private final List<HtmlRow> rows = new ArrayList<HtmlRow>();

  public List<HtmlRow> getRows() {
    return rows;
  }

  /**
   * Applies the grouping only in table order (no sort column chosen). A cell of a grouping column
   * is emptied when it and the cells of every earlier grouping column hold the same text as in
   * the row above. Example: grouping columns 0 and 1 with rows (A, x), (A, x), (A, y), (B, y) show
   * (A, x), ( , ), ( , y), (B, y).
   */
  public void buildColumnGroups(int sortColumnIndex, int[] sortOrderColumnIndices) {
    // Any chosen sort column turns grouping off, and so does a missing or empty list of grouping
    // columns.
    if (sortColumnIndex >= 0 || sortOrderColumnIndices == null || sortOrderColumnIndices.length == 0) {
      return;
    }
    // All texts are read before any cell is emptied, so each row is compared with the row above as
    // it was. Without this, row 3 of the example would be compared with the blanked row 2 and
    // would keep its A.
    List<String[]> texts = new ArrayList<String[]>();
    for (HtmlRow row : rows) {
      String[] rowTexts = new String[row.cells.size()];
      for (int i = 0; i < rowTexts.length; i++) {
        rowTexts[i] = row.getCellText(i);
      }
      texts.add(rowTexts);
    }
    // Starts at the second row, because the first has nothing above it.
    for (int r = 1; r < rows.size(); r++) {
      String[] previous = texts.get(r - 1);
      String[] current = texts.get(r);
      // Walks the grouping columns in their given order and stops at the first one that is out of
      // range or differs, so a column is blanked only while all earlier ones matched. In the
      // example, row 3 blanks column 0 (A equals A) and stops at column 1 (y differs from x).
      for (int column : sortOrderColumnIndices) {
        if (column < 0 || column >= current.length || column >= previous.length || !current[column].equals(previous[column])) {
          break;
        }
        // Only the content between the td tags is replaced, so the cell keeps its attributes.
        rows.get(r).setCellContent(column, ""); //$NON-NLS-1$
      }
    }
  }

  /**
   * Colours the rows that match the conditions. Matching conditions are layered in order of
   * priority, so the condition with the lowest highlight order is on top. Text colour and
   * background are mixed separately.
   */
  public void processHighlightConditions(List<HighlightCondition> conditions, Locale locale) {
    if (conditions == null || conditions.isEmpty()) {
      return;
    }
    // The list is copied so that sorting does not reorder the caller's list.
    List<HighlightCondition> ordered = new ArrayList<HighlightCondition>(conditions);
    // Stable sort, highest order value first.
    Collections.sort(ordered, new Comparator<HighlightCondition>() {
      public int compare(HighlightCondition c1, HighlightCondition c2) {
        // c2 is compared with c1 so that larger priorities come first: priorities 1, 3, 2 are
        // visited as 3, 2, 1, which means the lowest value is mixed in last.
        return Integer.compare(c2.priority, c1.priority);
      }
    });

    for (HtmlRow row : rows) {
      int cellCount = row.cells.size();
      // Four slots per cell, reset for each row. Cell colours go onto the td style attribute and
      // span colours wrap the cell content; null means nothing was set.
      HighlightColor[] cellText = new HighlightColor[cellCount];
      HighlightColor[] cellBackground = new HighlightColor[cellCount];
      HighlightColor[] spanText = new HighlightColor[cellCount];
      HighlightColor[] spanBackground = new HighlightColor[cellCount];
      boolean changed = false;
      for (HighlightCondition condition : ordered) {
        int column = condition.columnIndex;
        // A condition on a column the row does not have is skipped rather than failing. Matching
        // uses the cell's plain text, not its HTML.
        if (column < 0 || column >= cellCount || !condition.matches(row.getCellText(column), locale)) {
          continue;
        }
        changed = true;
        // Row highlighting colours every cell of the row, and text highlighting wraps the content
        // of the condition's column in a span. Any other element value colours only that column's
        // cell.
        if (QueryBuilderConstants.highlightRow.equals(condition.highlightElement)) {
          for (int i = 0; i < cellCount; i++) {
            cellText[i] = mix(cellText[i], condition.textColor);
            cellBackground[i] = mix(cellBackground[i], condition.backgroundColor);
          }
        } else if (QueryBuilderConstants.highlightText.equals(condition.highlightElement)) {
          spanText[column] = mix(spanText[column], condition.textColor);
          spanBackground[column] = mix(spanBackground[column], condition.backgroundColor);
        } else {
          cellText[column] = mix(cellText[column], condition.textColor);
          cellBackground[column] = mix(cellBackground[column], condition.backgroundColor);
        }
      }
      // Rows that no condition matched are left exactly as parsed.
      if (!changed) {
        continue;
      }
      // The span goes inside the cell content and the style goes onto the td tag, so one cell can
      // get both.
      for (int i = 0; i < cellCount; i++) {
        String spanStyle = style(spanText[i], spanBackground[i]);
        if (spanStyle.length() > 0) {
          row.setCellContent(i, "<span style='" + spanStyle + "'>" + row.getCellContent(i) + "</span>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        String cellStyle = style(cellText[i], cellBackground[i]);
        if (cellStyle.length() > 0) {
          row.addCellStyle(i, cellStyle);
        }
      }
    }
  }

  /**
   * Folds one condition's colour into a slot. A null colour leaves the slot as it is, and an empty
   * slot starts from color.duplicate() rather than the condition's own object, because later
   * conditions call mixColor on whatever object the slot holds.
   */
  private static HighlightColor mix(HighlightColor base, HighlightColor color) {
    if (color == null) {
      return base;
    }
    if (base == null) {
      return color.duplicate();
    }
    base.mixColor(color);
    return base;
  }

  /**
   * Background comes first, then text colour, each ending with a semicolon; if both are null the
   * result is an empty string, which callers treat as nothing to apply.
   */
  private static String style(HighlightColor text, HighlightColor background) {
    StringBuilder sb = new StringBuilder();
    if (background != null) {
      sb.append("background-color:").append(background.getRgbString()).append(';'); //$NON-NLS-1$
    }
    if (text != null) {
      sb.append("color:").append(text.getRgbString()).append(';'); //$NON-NLS-1$
    }
    return sb.toString();
  }

  /**
   * Appends each row's rebuilt HTML in list order, with no separator between rows.
   */
  public void outputHtmlText(StringBuffer sb) {
    for (HtmlRow row : rows) {
      sb.append(row.toString());
    }
  }

  /**
   * One table row split into its opening tr tag, its cells (each running to and including its
   * "</td>") and whatever follows the last cell.
   */
  public static class HtmlRow {
    private final String rowStart;
    private final List<String> cells = new ArrayList<String>();
    private final String rowEnd;

    /**
     * Everything up to the first '>' becomes rowStart, each run ending in "</td>" becomes one
     * cell, and whatever follows the last one becomes rowEnd. Example:
     * "<tr><td>a</td><td>b</td></tr>" gives "<tr>", the cells "<td>a</td>" and "<td>b</td>", and
     * "</tr>". If there is no '>', indexOf gives -1, so parsing starts at 0 and rowStart is empty.
     */
    public HtmlRow(String row) {
      int start = row.indexOf('>') + 1;
      int end;
      while ((end = row.indexOf(TD_END, start)) != -1) {
        end += TD_END.length();
        cells.add(row.substring(start, end));
        start = end;
      }
      rowStart = row.substring(0, row.indexOf('>') + 1);
      rowEnd = row.substring(start);
    }

    /**
     * Index just past the opening td tag of the cell, or -1.
     */
    private int contentStart(String cell) {
      int td = cell.indexOf("<td"); //$NON-NLS-1$
      // A "<td" with no '>' after it yields 0, which callers treat the same as -1.
      return td == -1 ? -1 : cell.indexOf('>', td) + 1;
    }

    String getCellContent(int index) {
      String cell = cells.get(index);
      int start = contentStart(cell);
      // Content runs from after the td tag to just before the closing tag. A cell without a td tag
      // reads as empty.
      return start <= 0 ? "" : cell.substring(start, cell.length() - TD_END.length()); //$NON-NLS-1$
    }

    void setCellContent(int index, String content) {
      String cell = cells.get(index);
      int start = contentStart(cell);
      if (start > 0) {
        // Rebuilds the cell from its own opening tag, the new content and a fresh closing tag. A
        // cell without a td tag is left unchanged.
        cells.set(index, cell.substring(0, start) + content + TD_END);
      }
    }

    /**
     * The cell's text without tags, with the common entities decoded and trimmed.
     */
    String getCellText(int index) {
      // Tags are removed before entities are decoded, so an encoded "&lt;b&gt;" stays as text
      // instead of being stripped. "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not
      // "<".
      String content = getCellContent(index).replaceAll("<[^>]*>", ""); //$NON-NLS-1$ //$NON-NLS-2$
      content = content.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
          .replace("&#39;", "'").replace("&#x27;", "'").replace("&nbsp;", " ").replace("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
      return content.trim();
    }

    /**
     * Appends the declarations to the cell's style attribute, adding one when it has none.
     */
    void addCellStyle(int index, String css) {
      String cell = cells.get(index);
      int start = contentStart(cell);
      if (start <= 0) {
        return;
      }
      String tag = cell.substring(0, start);
      String rest = cell.substring(start);
      // style= is looked for only in the opening tag, and the character after '=' is taken as the
      // quote. Example: <td style='color:red'> with css "color:blue;" gives <td
      // style='color:red;color:blue;'>; the semicolon is added because the old value did not end
      // with one.
      int styleAt = tag.indexOf("style="); //$NON-NLS-1$
      if (styleAt != -1 && styleAt + 6 < tag.length()) {
        char quote = tag.charAt(styleAt + 6);
        int valueEnd = tag.indexOf(quote, styleAt + 7);
        String value = tag.substring(styleAt + 7, valueEnd);
        String separator = value.trim().isEmpty() || value.trim().endsWith(";") ? "" : ";"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        tag = tag.substring(0, valueEnd) + separator + css + tag.substring(valueEnd);
      } else {
        // Without a style attribute, one is inserted just before the tag's closing '>', so <td
        // class='c'> becomes <td class='c' style='...'>.
        tag = tag.substring(0, tag.length() - 1) + " style='" + css + "'>"; //$NON-NLS-1$ //$NON-NLS-2$
      }
      cells.set(index, tag + rest);
    }

    @Override
    public String toString() {
      // Reassembles the row from the possibly changed cells, between the untouched start and end.
      StringBuilder sb = new StringBuilder(rowStart);
      for (String cell : cells) {
        sb.append(cell);
      }
      return sb.append(rowEnd).toString();
    }
  }

  /**
   * A condition on the text of one column. Numeric columns compare as numbers read in the
   * request locale; others compare as text, ignoring case for contains, starts with and ends with.
   */
  public static class HighlightCondition {
    /**
     * Not final, because setColumnIndex can remap the column after construction;
     * processHighlightConditions reads it again for every row.
     */
    private int columnIndex;
    private final String columnLabel;
    private final String columnValue;
    private final String compareOperator;
    private final HighlightColor textColor;
    private final HighlightColor backgroundColor;
    private final String highlightElement;
    private final int priority;
    private final String type;
    private final boolean isInteger;

    public HighlightCondition(int columnIndex, String columnLabel, String columnValue, String compareOperator,
        HighlightColor textColor, HighlightColor backgroundColor, String highlightElement, int priority, String type,
        boolean isInteger) {
      this.columnIndex = columnIndex;
      this.columnLabel = columnLabel;
      this.columnValue = columnValue;
      this.compareOperator = compareOperator;
      this.textColor = textColor;
      this.backgroundColor = backgroundColor;
      this.highlightElement = highlightElement;
      this.priority = priority;
      this.type = type;
      this.isInteger = isInteger;
    }

    public int getcolumnIndex() {
      return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
      this.columnIndex = columnIndex;
    }

    /**
     * An integer column is numeric whatever its type. Otherwise the type, lower-cased in English,
     * must end with decimal, double or float, so a null type counts as text.
     */
    private boolean isNumeric() {
      if (isInteger) {
        return true;
      }
      String t = type == null ? "" : type.toLowerCase(Locale.ENGLISH); //$NON-NLS-1$
      return t.endsWith("decimal") || t.endsWith("double") || t.endsWith("float"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * The locale format's result is accepted only when it consumed the whole text, so "1,5abc" is
     * not read as a number. Otherwise Double.valueOf is tried, whose format does not depend on the
     * locale. Null or empty text gives null.
     */
    private static Double parse(String text, NumberFormat format) {
      if (text == null || text.isEmpty()) {
        return null;
      }
      ParsePosition pos = new ParsePosition(0);
      Number n = format.parse(text, pos);
      if (n != null && pos.getIndex() == text.length()) {
        return n.doubleValue();
      }
      try {
        return Double.valueOf(text);
      } catch (NumberFormatException e) {
        return null;
      }
    }

    boolean matches(String cellText, Locale locale) {
      // A null operator counts as "is", and a null locale falls back to the JVM default.
      // columnValue is trimmed and lower-cased without a null check, so it must be set.
      String op = compareOperator == null ? QueryBuilderConstants.filterIs : compareOperator;
      Locale loc = locale != null ? locale : Locale.getDefault();
      int comparison;
      Double cellNumber = null;
      Double valueNumber = null;
      if (isNumeric()) {
        NumberFormat format = NumberFormat.getInstance(loc);
        cellNumber = parse(cellText, format);
        valueNumber = parse(columnValue.trim(), format);
      }
      // Numeric comparison is used only when both sides parse; otherwise a case-sensitive
      // String.compareTo is used. Example: cell "10" against value "9" compares 10.0 with 9.0, so
      // "greater than" matches, whereas as text "10" sorts before "9" and would not match.
      if (cellNumber != null && valueNumber != null) {
        comparison = cellNumber.compareTo(valueNumber);
      } else {
        comparison = cellText.compareTo(columnValue);
      }
      String lowerCell = cellText.toLowerCase(loc);
      String lowerValue = columnValue.toLowerCase(loc);

      // "Is" and "is not" use the comparison, so they are case-sensitive for text. Contains,
      // starts with and ends with always use the lower-cased strings.
      if (QueryBuilderConstants.filterIs.equals(op)) {
        return comparison == 0;
      } else if (QueryBuilderConstants.filterIsNot.equals(op)) {
        return comparison != 0;
      } else if (QueryBuilderConstants.filterContains.equals(op)) {
        return lowerCell.contains(lowerValue);
      } else if (QueryBuilderConstants.filterDoesNotContain.equals(op)) {
        return !lowerCell.contains(lowerValue);
      } else if (QueryBuilderConstants.filterStartWith.equals(op)) {
        return lowerCell.startsWith(lowerValue);
      } else if (QueryBuilderConstants.filterEndsWith.equals(op)) {
        return lowerCell.endsWith(lowerValue);
      } else if (QueryBuilderConstants.filterGreaterThan.equals(op) || QueryBuilderConstants.filterAfter.equals(op)) {
        return comparison > 0;
      } else if (QueryBuilderConstants.filterGreaterThanOrEquals.equals(op) || QueryBuilderConstants.filterAfterIncluding.equals(op)) {
        return comparison >= 0;
      } else if (QueryBuilderConstants.filterLessThan.equals(op) || QueryBuilderConstants.filterBefore.equals(op)) {
        return comparison < 0;
      } else if (QueryBuilderConstants.filterLessThanOrEquals.equals(op) || QueryBuilderConstants.filterBeforeIncluding.equals(op)) {
        return comparison <= 0;
      }
      // An operator not listed above never matches.
      return false;
    }

    @Override
    public String toString() {
      return columnLabel + " " + compareOperator + " " + columnValue; //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
}
