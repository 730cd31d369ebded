/*
 * Writes query results as UTF-8 CSV: a header row of variable labels, then one line for each
 * non-empty result entry. Each value is localized by type for the constructor's locale and then
 * escaped. processQueryResults merges consecutive columns that share a label and records them in
 * mergeColumn, which addRow reads, so rows depend on the header pass running first.
 */
package com.ibm.team.integration.reporting.ui.utils;

import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.data.utils.DataServiceUtil;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CSVExporter{

	private static final String LINE_SEPERATOR = System.getProperty("line.separator"); //$NON-NLS-1$
	private DataServiceUtil.TypeFormatsForLocale typeFormats = null;
	private boolean[] mergeColumn; 
	
	public CSVExporter(Locale locale){
		typeFormats = new DataServiceUtil.TypeFormatsForLocale(locale);
	}
	
	public void export(QueryBean query, IQueryResults queryResults, OutputStream outputStream) throws IOException{
		processQueryResults(query, queryResults, outputStream);
		outputStream.flush();
	}
	
	/**
	 * Number-like values come back unquoted and reparsed, so "1,234" gives 1234, "1,234.50" gives
	 * 1234.5 and "12345678.5" gives 1.23456785E7. The '.' must follow at least one character, and
	 * integers beyond int range fail to parse, so ".5" and "3000000000" are quoted as text. Other
	 * text has its quotes doubled and is wrapped in quotes; null gives the bare word null.
	 */
	private String escape(String value) {
		if (value == null) { 
			return "null";
			} 
		if(value.contains(",")) {
			String tmp =value.replaceAll(",", "");
			try {
				if (tmp.indexOf('.') > 0) { 
					double val = Double.parseDouble(tmp);
					return String.valueOf(val);
				} else {
					int val = Integer.parseInt(tmp);
					return String.valueOf(val);
				}
			} catch (NumberFormatException e) {}
		}else {
			try {
				if (value.indexOf('.') > 0) { 
					double val = Double.parseDouble(value);
					return String.valueOf(val);
				} else {
					int val = Integer.parseInt(value);
					return String.valueOf(val);
				}
			} catch (NumberFormatException e) {}
		}
		if (value.contains("\"")) {
			value = value.replaceAll("\"", "\"\"");
		}
		StringBuilder sb = new StringBuilder(value.length() + 2);
		sb.append('"');
		sb.append(value);
		sb.append('"');
		return sb.toString();
		
	}
	

	private void processQueryResults(QueryBean query, IQueryResults queryResults, OutputStream exporter) throws IOException {
		List<VariableBean> variables = query.getDataTypes();
		mergeColumn = new boolean[variables.size()];
		StringBuilder sb = new StringBuilder();
		
		// Only consecutive duplicates merge: labels A, A, B give the header "A","B" with
		// mergeColumn false, true, false, while A, B, A give three columns. The first column never
		// merges.
		boolean first = true;
		String last = "";
		int column = -1;
		for( VariableBean vb: variables) {
			column++;
			String tmp = vb.getLabel();
			if (!first) {
				if (last.equals(tmp)) {
					mergeColumn[column] = true;
					continue;
				} else {
					sb.append(',');
				}
			} else {
				first = false;
			}
			last = tmp;
			sb.append(escape(last));
		}
		sb.append(LINE_SEPERATOR);
		exporter.write(sb.toString().getBytes("UTF-8")); //$NON-NLS-1$
		sb.setLength(0);
		Iterator<QueryResultsEntry> iter = queryResults.iterator();
		while (iter.hasNext()) {
			QueryResultsEntry resultData = iter.next();
			if (!resultData.isEmpty()) { 
				addRow(variables, resultData, sb);
				exporter.write(sb.toString().getBytes("UTF-8")); //$NON-NLS-1$
				sb.setLength(0);
			}
		}
	}
	
	
	
	private void addRow(List<VariableBean> variables, QueryResultsEntry resultData, StringBuilder sb){
		if(resultData.isEmpty()) return;
		int column = -1;
		for (VariableBean variable : variables) {
			String varName = variable.getName();
			column++;
			String cellText = resultData.get(varName);
			// A merged column adds no comma, so its value is appended to the previous cell's text.
			// A null cell still gets its comma, which keeps later values in their columns.
			if (column > 0 && !mergeColumn[column]) {
				sb.append(',');//unencoded on purpose
			}
			if (cellText == null) {
				continue; //nothing to report
			}

			cellText = DataServiceUtil.getLocalizedValueForType(varName, variable.getType(), cellText, null, typeFormats);

			sb.append(escape(cellText));
		}
		sb.append(LINE_SEPERATOR);
	}

}
