/*
 * Serves query and report results as HTML tables, chart pages and chart images. doResultsGet and
 * doResultsUIGet choose a route from the end of the request URI, run the query through the
 * IResultService, and then forward to a JSP, render an image, or write a partial HTML table built
 * by buildUIResult. For charts, modifyChartConfigurationParameters reads a settings map and calls
 * getChartData, which folds result rows into per-category, per-series totals held in a ChartData.
 * ChartData.getJSONData then serialises those totals, and the chosen settings are written back
 * into the same map. The static helpers at the end pair label variables with URI variables, group
 * consecutive columns that share a label, and filter hidden variables.
 */
package com.ibm.team.integration.reporting.ui.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.exceptions.STParseException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.restservices.WhoAmIService;
import com.ibm.team.integration.reporting.common.utils.HttpErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.data.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.data.messages.SGSMessages;
import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.data.query.QueryResults;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.data.query.QueryRunner;
import com.ibm.team.integration.reporting.data.restservices.IResultService;
import com.ibm.team.integration.reporting.data.utils.DataServiceUtil;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelManager;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ReportVisualizationBean;
import com.ibm.team.integration.reporting.model.beans.TemplateVariableBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.constants.XSDTypeMap;
import com.ibm.team.integration.reporting.model.exceptions.IncongruentVariableException;
import com.ibm.team.integration.reporting.model.exceptions.InfoInsufficientException;
import com.ibm.team.integration.reporting.model.exceptions.InvalidDataTypeException;
import com.ibm.team.integration.reporting.model.exceptions.InvalidEndpointException;
import com.ibm.team.integration.reporting.model.exceptions.SPARQLRuntimeException;
import com.ibm.team.integration.reporting.model.exceptions.SparqlParseException;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.integration.reporting.model.utils.JSONUtils;
import com.ibm.team.integration.reporting.model.utils.RelmQueryUtils;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.integration.reporting.ui.image.ChartRenderProvider;
import com.ibm.team.integration.reporting.ui.queryresult.UIResult;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.apache.wink.json4j.JSONException;
import org.xml.sax.SAXException;

/**
 * View related utilities used by Result service
 */
public class ResultServiceUtil {
	
	/**
	 * Marker for a group, count or series that is chosen from the results rather than named by the
	 * user; getChartData and the request handlers compare settings against it.
	 */
	private static final String AUTOMATIC = "__auto__"; //$NON-NLS-1$
	
	/**
	 * Holds the same text as AUTOMATIC, so comparing a count against either constant matches the
	 * same value.
	 */
	private static final String MANUAL_COUNT = "__auto__"; //$NON-NLS-1$

	/**
	 * The JSP paths below are forward targets passed to AppContainerServletUtil.forwardRequest.
	 */
	private static final String JSP_ROOT = "/WEB-INF/jsp"; //$NON-NLS-1$
	private static final String CHART_PARTIAL_JSP = JSP_ROOT + "/query-chart-partial.jsp"; //$NON-NLS-1$
	private static final String CHART_VIEW_PARTIAL_JSP = JSP_ROOT + "/query-view-chart-partial.jsp"; //$NON-NLS-1$
	/**
	 * Path suffixes that the request handlers test with endsWith against the tail of the request
	 * URI.
	 */
	private static final String QUERY_PATH = "/query"; //$NON-NLS-1$
	private static final String PARTIAL_PATH = "/partial"; //$NON-NLS-1$
	private static final String PARTIAL_CHART_PATH = "/partialChart"; //$NON-NLS-1$
	private static final String CHART_VIEW_JSP = JSP_ROOT + "/query-view-chart-page.jsp"; //$NON-NLS-1$
	private static final String TABLE_VIEW_JSP = JSP_ROOT + "/query-view-table-page.jsp"; //$NON-NLS-1$
	private static final String RESULTS_PARTIAL_JSP = JSP_ROOT + "/query-results-partial.jsp"; //$NON-NLS-1$
	/**
	 * Has no leading slash, so RESULTS_PATH + PARTIAL_PATH gives "results/partial" and
	 * RESULTS_PATH + PARTIAL_CHART_PATH gives "results/partialChart".
	 */
	private static final String RESULTS_PATH = "results"; //$NON-NLS-1$
	private static final String RESULTS_JSP = JSP_ROOT + "/query-results-page.jsp"; //$NON-NLS-1$
	/**
	 * Category key used for rows whose group value is empty. getJSONData shows it as an empty
	 * label, and the automatic-selection step in getChartData treats a count equal to it
	 * specially.
	 */
	private static final String EMPTY_CATEGORY = "__empty__"; //$NON-NLS-1$
	/**
	 * Series setting with no entries. It selects the "need input" message for time series and lets
	 * doResultsUIGet skip querying the endpoint.
	 */
	private static final String EMPTY_SERIES = "[]"; //$NON-NLS-1$
	private static final String GADGET_PATH = "/gadget"; //$NON-NLS-1$

	/**
	 * Parses a cell as a number, and accepts the exact strings "true" and "false" as 1 and 0. For
	 * example "2.5" gives 2.5 and "true" gives 1.0. "TRUE" or "abc" rethrows the original
	 * NumberFormatException, which callers catch to skip the cell.
	 */
	private static double getCount(String value) throws NumberFormatException {
		double dCount;
		try {
			dCount = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			if (Boolean.FALSE.toString().equals(value) || Boolean.TRUE.toString().equals(value)) {
				boolean boolVal = Boolean.parseBoolean(value);
				dCount = boolVal ? 1 : 0;
			} else {
				throw e;
			}
		}
		return dCount;
	}

	/**
	 * Utility class for JSON data for charts
	 */
	static class ChartData {
		
		/**
		 * Created only inside ResultServiceUtil. getChartData fills the fields,
		 * modifyChartConfigurationParameters adjusts them, and getJSONData reads them to produce
		 * the chart JSON.
		 */
		private ChartData() {}

		/**
		 * Category to (series name to summed value). Insertion order is the default category order
		 * in the JSON. CategoryValue equality uses only the name, so putting an equal key again
		 * replaces the value but keeps the first key object, including its href and colour.
		 */
		public Map<CategoryValue, Map<String, Double>>   mapGroupToCount = new LinkedHashMap<CategoryValue, Map<String, Double>>();
		/**
		 * Used only for scatterplots: each category keeps every individual value as one dot
		 * instead of a sum.
		 */
		public Map<CategoryValue, List<Double>>          mapGroupToArrayOfCount = new LinkedHashMap<CategoryValue, List<Double>>();
		/**
		 * Variable names or bracketed lists such as "[a,b]"; count may be AUTOMATIC or empty, and
		 * series may be empty.
		 */
		public String group, series, colors, count;
		public boolean side;
		public String sort;
		public String reportTitle;
		public String chartType;
		public boolean isTimeSeries;
		public String dateScale;
		public boolean noValZero;
		public String calcs;
		public String seriesTypes;
		public String seriesYAxes;
		public String seriesSorts;
		public boolean includesAverage;

		/**
		 * Drill-down data per category. getChartData fills it keyed by the category value, and
		 * getJSONData looks it up by the category's display label.
		 */
		public Map<String,JSONObject> mapDrilldownValues = new HashMap<String, JSONObject>();
		/**
		 * Series name to colour (the colour may be null), in display order. getChartData assigns
		 * the caller's map here, so series it discovers are visible to the caller, and the
		 * reordering in modifyChartConfigurationParameters changes this same map.
		 */
		private Map<String, String> seriesVals;
		public boolean emptyResult = false;
		public String errorMessage = null;

		/**
		 * Builds the chart JSON. It first fixes the series order, then derives the date range for
		 * goal lines and date lines, emits one series entry per series, and emits one data item
		 * per category holding one value per series. Goal lines and date lines add categories to
		 * mapGroupToCount as a side effect, so the method changes this object's state. When
		 * emptyResult is true, only group, an empty series array, an empty data array and
		 * reportTitle are written.
		 */
		public String getJSONData(HttpServletRequest request, Map<String, String> groupToLabelMap, Map<String, String> groupToTypeMap,
				ReportDefinitionBean.DrillDownInfo drilldown, String reportSeries, String reportColors, String reportGraphYAxes,
				boolean emptyResult, boolean sortSeries, List<String> categoryNames) {
			List<String> sortedSeries = new ArrayList<String>();
			Map<String, Map<String, Double>> allGoalLineValues = new HashMap<String, Map<String, Double>>();
			Date maxDate = null;
			Date minDate = null;

			List<String> seriesList = null;
			// The saved series list has the form "[a,b,c]". When its length equals the number of
			// series found in the data, it is kept only if it contains every key of seriesVals.
			// When the lengths differ, it is used as it is. For example, "[a,b]" against keys
			// {b,a} gives the order a,b, while the same list against {a,c} is dropped.
			if ((null != reportSeries) && reportSeries.startsWith("[")) {
				reportSeries = reportSeries.substring(1, reportSeries.length() - 1);
				seriesList = Arrays.asList(reportSeries.split(","));
				if (seriesList.size() == seriesVals.size()) {
					// the saved series names must match the series of the chart data
					for (String seriesVal : seriesVals.keySet()){
						if (!seriesList.contains(seriesVal)) {
							seriesList = null;
							break;
						}
					}
					
				}
			}
			List<String> colorList = null;
			if (null != seriesList) {
				sortedSeries = seriesList;
				// Colours are taken by position from the saved list only when the saved series
				// order is in use; otherwise each series takes its colour from seriesVals.
				if((null != reportColors) && (reportColors.length() > 1)){
					reportColors = reportColors.substring(1, reportColors.length()-1);
					colorList = Arrays.asList(reportColors.split(","));
				}
			} else {
				// Without a usable saved list, the order is the insertion order of seriesVals. A
				// single "" placeholder keeps one value column per category when there are no
				// series.
				if (!reportSeries.isEmpty()) {
					for (String seriesVal : seriesVals.keySet()) {
						sortedSeries.add(seriesVal);
					}
				}
				if (sortedSeries.isEmpty()) {
					sortedSeries.add("");
				}
				
				// The caller passes true when no per-series sort is configured, which gives an
				// alphabetical order.
				if (sortSeries) {
					Collections.sort(sortedSeries);
				}
			}
			
			List<String> yAxisList = null;
			// Y axes are taken by position in the same bracket format, for example "[Y,Y2]", and
			// are matched to sortedSeries by index further down.
			if ((null != reportGraphYAxes) && reportGraphYAxes.startsWith("[") && reportGraphYAxes.endsWith("]")) {
				reportGraphYAxes = reportGraphYAxes.substring(1, reportGraphYAxes.length() - 1);
				yAxisList = Arrays.asList(reportGraphYAxes.split(","));
			}

			JSONArray jsonSeries = new JSONArray();
			JSONArray data = new JSONArray();
			JSONObject jsonData = new JSONObject();
			jsonData.put("group", group);
			jsonData.put("series", jsonSeries);
			jsonData.put("data", data);

			if (reportTitle != null) {
				jsonData.put("reportTitle", reportTitle);
			}

			// The first pass over the series only collects minDate and maxDate, which goal lines
			// and date lines need before any of them can be generated in the second pass.
			if (!emptyResult) {
	            // Find the date range covered by goal lines and date lines
				for (String seriesVal : sortedSeries) {
	                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			        // For goal lines, the range spans every category name that parses as a
			        // yyyy-MM-dd date; categories that fail to parse are skipped silently.
			        if (isGoalLine(seriesVal)) {
			            Set<CategoryValue> allValues = mapGroupToCount.keySet();
			           
			            for (CategoryValue catVal: allValues) {
	                        try {
								Date catDate = formatter.parse(catVal.name);
								if (maxDate == null || maxDate.before(catDate)) {
									maxDate = (Date)catDate.clone();
								}
								if (minDate == null || minDate.after(catDate)) {
									minDate = (Date)catDate.clone();
								}
							} catch (ParseException e) {
							}
	                    }
			         }
			        else if(isDateLine(seriesVal)){
                        // A date-line series such as "__DL__ V__-21 OP__Months_Ago" gives the
                        // value text between "V__" and "OP__", and the operator "Months Ago" with
                        // underscores turned into spaces. The resulting absolute time is parsed as
                        // yyyy-MM-dd and widens the range.
                        String valueConstraint = "";
                        String relativeDateOp = "";
                        int valIdx = seriesVal.indexOf("V__");
                        int val2Idx = seriesVal.indexOf("OP__");
                        int valEnd = val2Idx;
                        if (valEnd == -1) {
                            valEnd = seriesVal.length();
                        }
                        if (valIdx != -1) {
                             valueConstraint = seriesVal.substring(valIdx+3, valEnd);	
                        }
                        if (val2Idx != -1) {
                            relativeDateOp = seriesVal.substring(val2Idx+4, seriesVal.length()).replace("_", " ");
                        }

                        try {
							String date = ReportDefinitionBean.getAbsoluteTime(valueConstraint,
							        relativeDateOp, QueryBuilderConstants.filterIs);
							
					         Date catDate = formatter.parse(date);
			                 if (maxDate == null || maxDate.before(catDate)) {
			                        maxDate = (Date)catDate.clone();
			                 }
			                 if (minDate == null || minDate.after(catDate)) {
			                        minDate = (Date)catDate.clone();
			                 }
						} catch (ParseException e) {
						}
			        }
                 }

				// i is the position of the series in sortedSeries, and it indexes both the saved
				// colour list and the y-axis list.
				int i = -1;
				for (String seriesVal : sortedSeries) {
					String seriesLabel = groupToLabelMap.get(seriesVal);
					if(null == seriesLabel){
						// no label for the series, so show the series value instead
						seriesLabel = seriesVal;
					}
					String color = null;
					i++;
					// A position beyond the saved colours falls back to the colour stored in
					// seriesVals; the literal "null" is later treated as no colour.
					if(colorList == null || i >= colorList.size())
						color = seriesVals.get(seriesVal);
					else 
						color = colorList.get(i);
					
					String yAxis = null;
					if ((yAxisList != null) && (i >= 0) && (i < yAxisList.size())) {
						yAxis = yAxisList.get(i);
					}
					// Every labelled series gets an axis, "Y" by default. The empty placeholder
					// series gets none unless one was listed.
					if (seriesLabel.length() > 0) {
						if ((yAxis == null) || "null".equalsIgnoreCase(yAxis)) {
							yAxis = "Y";
						}
					}
					JSONObject seriesItem = new JSONObject();
					seriesItem.put("varName", Utils.encodeForHTML(seriesVal)); //$NON-NLS-1$
					seriesItem.put("label", Utils.encodeForHTML(seriesLabel)); //$NON-NLS-1$
					if((color != null)&&(!color.equals("null"))){ //$NON-NLS-1$
						seriesItem.put("color", color); //$NON-NLS-1$
					}
					if (yAxis != null) {
						seriesItem.put("graphYAxis", yAxis); //$NON-NLS-1$
					}
					jsonSeries.add(seriesItem);
					// A non-fixed drill-down creates a data item for any series that lacks one,
					// pointing at the default subreport; a fixed drill-down adds "subreport" only
					// for series that are already configured.
					if (drilldown != null) {
						ReportDefinitionBean.DrillDownDataItem drillDownDataItem = drilldown.getDataItem(seriesVal);
						if (!drilldown.isFixedDrillDown()) {
							if (drillDownDataItem == null) {
								drillDownDataItem = drilldown.newDataItem(seriesVal, null);
								drillDownDataItem.subreportUrl = drilldown.getDefaultSubReportURL();
							}
						}
	
						if (drillDownDataItem != null) {
							seriesItem.put("subreport", drillDownDataItem.subreportUrl);
						}
					}
					// Goal-line points are generated once per series and merged into
					// mapGroupToCount. Dates not already present are appended as new categories,
					// after the existing ones in insertion order. The computation needs the
					// minDate and maxDate found in the first pass.
					if (isGoalLine(seriesVal)) {
						Map<String, Double> goalLineValues = allGoalLineValues.get(seriesVal);
						if(goalLineValues == null){
							goalLineValues = generateGoalLineValues(seriesVal, minDate, maxDate);
							allGoalLineValues.put(seriesVal, goalLineValues);
	
							 for (String dateLabel : goalLineValues.keySet()) {
								 CategoryValue catVal = new CategoryValue(dateLabel);
	                             Map<String, Double> goalSeriesMap = mapGroupToCount.get(catVal);
	                             if (goalSeriesMap == null) {
	                                 goalSeriesMap = new HashMap<String, Double>();
	                                 mapGroupToCount.put(catVal, goalSeriesMap);
	                             }
	                             goalSeriesMap.put(seriesVal, goalLineValues.get(dateLabel));
	                         }
						}
					} else if (isDateLine(seriesVal)) {

		                // The date line gets entries at the first and last date of the graph, without values
	                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	                    // A date line gets null values on the first and last dates of the range,
	                    // so the chart can draw it across the whole axis without a data value.
	                    CategoryValue catVal = new CategoryValue(formatter.format(minDate));
	                    Map<String, Double> dateSeriesMap = mapGroupToCount.get(catVal);
                        if (dateSeriesMap == null) {
                            dateSeriesMap = new HashMap<String, Double>();
                            mapGroupToCount.put(catVal, dateSeriesMap);
                        }
                        dateSeriesMap.put(seriesVal, null);
                        catVal = new CategoryValue(formatter.format(maxDate));
                        dateSeriesMap = mapGroupToCount.get(catVal);
                        if (dateSeriesMap == null) {
                            dateSeriesMap = new HashMap<String, Double>();
                            mapGroupToCount.put(catVal, dateSeriesMap);
                        }
                        dateSeriesMap.put(seriesVal, null);
	                }
	
				}
	
				// Without series, a single configured colour is used for the group
				if (seriesVals.isEmpty() && (null != group) && (group.length() > 0)){
					// A single configured colour (no comma in the text) colours every bar when
					// there is a group but no series.
					if((null != reportColors) && (reportColors.indexOf(",") == -1)){
						jsonData.put("groupColor", reportColors);
					}
				}
	
				// Create array representing data
				DataServiceUtil.TypeFormatsForLocale typeFormats = new DataServiceUtil.TypeFormatsForLocale(Locale.ENGLISH);
				Set<CategoryValue> categoryLinks = null;
				// Scatterplots take their categories from the dot lists; all other types take them
				// from the summed map, which may now include goal-line and date-line dates.
				if(("scatterplot").equals(chartType)){ 
					categoryLinks = mapGroupToArrayOfCount.keySet(); 
				} else {
					categoryLinks = (mapGroupToCount != null) ? mapGroupToCount.keySet() : new HashSet<CategoryValue>();
				}
			     
				int totalCount = 0;
				double totalValue = 0.0;
	
				List<String> orderedCategoryNames = new ArrayList<String>();
				// Without user rules, categories keep insertion order. When no sort is set and the
				// series names are exactly the category names (same count, all contained),
				// categories follow the series order. For example, categories [B,A] with series
				// [A,B] become [A,B].
				if(categoryNames == null){
					// There are no user defined rules, the legacy code still applies
					for(CategoryValue categoryLink : categoryLinks){
					    orderedCategoryNames.add(categoryLink.name);
					}
		
					// if sort argument is not specified and seriesVals was passed in from the UI, sort the
					// categories based on the order of seriesVals for bar and pie charts with multiple category values
					if (sort == null && seriesVals != null && seriesVals.size() == orderedCategoryNames.size() && orderedCategoryNames.containsAll(seriesVals.keySet())) {
						final List<String> sortedColumnNames = new ArrayList<String>(seriesVals.keySet());
						Collections.sort(orderedCategoryNames, new Comparator<String>() {
							@Override
	                        public int compare(String o1, String o2) {
								int index1 = sortedColumnNames.indexOf(o1);
								int index2 = sortedColumnNames.indexOf(o2);
								return index1 - index2;
	                        }
						});
					}
				} else {
					// User defined the rules, use them
					List<String> validNames = new ArrayList<String>();
					for(CategoryValue categoryLink : categoryLinks){
						validNames.add(categoryLink.name);
					}
					for(String name : categoryNames){
						if(validNames.contains(name)){
							orderedCategoryNames.add(name);
							validNames.remove(name);
						}
					}
					orderedCategoryNames.addAll(validNames);
				}
	
				// Generate a map based on the CategoryValue
				Map<String, CategoryValue> nameToCategoryValueMap = new HashMap<String, CategoryValue>();
				for(CategoryValue categoryLink : categoryLinks){
					nameToCategoryValueMap.put(categoryLink.name, categoryLink);
				}
				
				for (String name : orderedCategoryNames) {
					CategoryValue categoryLink = nameToCategoryValueMap.get(name);
					String categoryVal = categoryLink.name;
					// The internal empty-category key is shown as an empty label.
					if((EMPTY_CATEGORY).equals(categoryVal)){
						categoryVal = "";
					}
					String label = groupToLabelMap.get(categoryVal);
					if (null == label) {
						label = categoryVal;
					}
					JSONObject dataItem = new JSONObject();
					data.add(dataItem);
	
					// Get drilldown values for this category
					JSONObject drilldownValues = mapDrilldownValues.get(label);
					if (drilldownValues != null) {
						dataItem.put("drilldown", drilldownValues);
					}
	
					dataItem.put("label", Utils.encodeForHTML(label)); //$NON-NLS-1$
					if (categoryLink.href != null) {
						dataItem.put("href", categoryLink.href); //$NON-NLS-1$
					}
					if (categoryLink.colour != null) {
						dataItem.put("colour", categoryLink.colour); //$NON-NLS-1$
					}
					// A category axis is set only together with a category colour from pie or bar
					// settings. Otherwise a series with the same name as the category lends its
					// colour.
					if (categoryLink.yAxis != null) {
						dataItem.put("graphYAxis", categoryLink.yAxis); //$NON-NLS-1$
					} else if (seriesVals.get(categoryLink.name) != null) { 
						// Without a y axis on the category, use the colour configured for the matching series
						dataItem.put("colour",seriesVals.get(categoryLink.name)); //$NON-NLS-1$
					}
	
					JSONArray dataValues = new JSONArray();
					dataItem.put("value", dataValues); //$NON-NLS-1$
	
					// Each dot is added with the count column's type, or integer when that column
					// has no type. The running totals feed the optional average.
					if(("scatterplot").equals(chartType)){
						List<Double> dotList = mapGroupToArrayOfCount.get(categoryLink);
						String valueType = groupToTypeMap.get(count);
						if(valueType == null)
							valueType = "integer";
	
						for(Double val : dotList){
							addOneValue(valueType, val, typeFormats, dataValues);
							totalCount ++;
							totalValue += val.doubleValue();
						}
					}else{
						// Iterate through series in the request order and collect the values
						Map<String, Double> seriesMap = mapGroupToCount.get(categoryLink);
						for (String seriesVal : sortedSeries) {
							String valueType = groupToTypeMap.get(seriesVal);
							if (valueType == null) {
								if(!AUTOMATIC.equals(count))
									valueType = groupToTypeMap.get(count);
								else
									valueType = "integer";
							}
							Double val = seriesMap.get(seriesVal);
							addOneValue(valueType, val, typeFormats, dataValues);
						}
					}
				}
	
				// With includesAverage set and no dots at all, the division is 0.0/0 and the
				// average is NaN.
				if(("scatterplot").equals(chartType) && includesAverage){
					jsonData.put("average", (totalValue/totalCount)); //$NON-NLS-1$
				}
			}

			return jsonData.toString(false);
		}

		/**
		 * Turns a curve defined on 0..1 into three shapes used by goal lines: as is, mirrored, or
		 * mirrored for the second half only.
		 */
		class CurveTransform
			{
			private TrajectoryCalculation subCalc;

			public CurveTransform(TrajectoryCalculation subCalc)
				{
				this.subCalc = subCalc;
				}

			// curve in for the first half, curve out for the second half
			public double doSCurve(double prog)
				{
				// For quad: 0.25 gives quad(0.5)/2 = 0.125, 0.5 gives (2 - quad(1))/2 = 0.5, and
				// 0.75 gives (2 - quad(0.5))/2 = 0.875. The two halves meet at 0.5 and end at 0
				// and 1.
				return (prog < .5) ? subCalc.doCalculation(prog * 2) / 2 // 0 - .5
					: (2 - subCalc.doCalculation(2 * (1 - prog))) / 2; // .5 - 1
				}

			// mirrored curve
			public double doCurveOut(double prog)
				{
				// For quad, 0.5 gives 1 - 0.25 = 0.75, so the line rises fast first and then
				// flattens.
				return 1 - subCalc.doCalculation(1 - prog);
				}

			// curve as is
			public double doCurveIn(double prog)
				{
				return subCalc.doCalculation(prog);
				}
			}

		/**
		 * A function on the progress fraction 0..1 that returns the progress fraction;
		 * generateGoalLineValues composes these.
		 */
		interface TrajectoryCalculation
			{
			double doCalculation(double value);
			}

		// inverse Cos, shifted
		final double circ(double value)
			{
			// Equals 1 - sqrt(1 - x*x) on -1..1. For example 0 gives 0, 0.5 gives about 0.134, and
			// 1 gives 1. Outside -1..1, Math.acos returns NaN.
			return 1 - Math.sin(Math.acos(value));
			}

		// cube
		final double cube(double value)
			{
			return Math.pow(value, 3.0);
			}

		// square
		final double quad(double value)
			{
			return Math.pow(value, 2.0);
			}

		// check if given seriesVal is a goal line
		// argument format: "__GL__ V__1 VT__5 TP__s-curve"
		private boolean isGoalLine(String seriesVal) {
			// The marker must be at index 0; a "__GL__" found later in the name does not count.
			if (seriesVal != null && seriesVal.indexOf("__GL__") == 0)
			{
				return true;
			}
			return false;
		}
		
		// check if given seriesVal is a date line
		//    arument format example:  __DL__ V__-21 OP__Months_Ago
		private boolean isDateLine(String seriesVal) {
		    // Same prefix rule as goal lines, with the "__DL__" marker.
		    if (seriesVal != null && seriesVal.indexOf("__DL__") == 0)
		    {
		        return true;
		    }
		    return false;
		}		

		// parse goal line series into a list of date and category values
		//  argument format:  __GL__ V__1 VT__5 TP__s-curve
		private Map<String, Double> generateGoalLineValues(String seriesVal, Date minDate, Date maxDate) {
			// Parses a goal-line series into one value per day from minDate to maxDate. For
			// "__GL__ V__1 VT__5 TP__...", the start is 1 and the target is 5. A bad number keeps
			// 0.0, or the start value for the target. Without "VT__", the line is flat at the
			// start value.
			double fromVal = 0.0;
			double toVal = 0.0;
			TrajectoryCalculation transformFunc = null;

			String goalType = "linear"; //default to straight line if can't parse curve type

			// Double.valueOf trims surrounding whitespace, so the spaces before "VT__" and "TP__"
			// do not break parsing.
			if (isGoalLine(seriesVal)) {
				int valIdx = seriesVal.indexOf("V__");
				int val2Idx = seriesVal.indexOf("VT__");
				int gtIdx = seriesVal.indexOf("TP__");

				int valEnd = val2Idx;
				if (valEnd == -1) {
					valEnd = seriesVal.length();
				}

				if (valIdx != -1) {
					String value = seriesVal.substring(valIdx + 3, valEnd);
					try {
						fromVal = Double.valueOf(value);
						toVal = fromVal;
					} catch (NumberFormatException e) {
					}
				}

				if (val2Idx != -1) {
					String value = seriesVal.substring(val2Idx + 4, gtIdx);
					try {
						toVal = Double.valueOf(value);
					} catch (NumberFormatException e) {
					}
				}

				if (gtIdx != -1) {
					goalType = seriesVal.substring(gtIdx + 4, seriesVal.length());
				}
			}

			//need at least the 'to' value and the goal type to 'curve'
			if (goalType.indexOf("linear") == 0 || fromVal == toVal) { // linear case is easy
                transformFunc = new TrajectoryCalculation() {
					public double doCalculation(double value) {
						return value;
					}
				};
			} else {
				// The curve name is the text after the last '-', so a type such as "s-curve-quad"
				// selects quad. Only circ, quad and cube set trajectoryFunc.
				String trajectory = goalType.substring(goalType.lastIndexOf('-') + 1, goalType.length());
				TrajectoryCalculation trajectoryFunc = null;

				// define a curve function on the range 0 to 1
				if (trajectory.equals("circ"))
					trajectoryFunc = new TrajectoryCalculation()
						{
						// inverse Cos, shifted
						public double doCalculation(double x)
							{
							return circ(x);
							}
						};
				else if (trajectory.equals("quad"))
					trajectoryFunc = new TrajectoryCalculation()
						{
						// square
						public double doCalculation(double x)
							{
							return quad(x);
							}
						};
				else if (trajectory.equals("cube"))
					trajectoryFunc = new TrajectoryCalculation()
						{
						// cube
						public double doCalculation(double x)
							{
							return cube(x);
							}
						};

				// use the curve to build the tranform function according to desired target
				if (goalType.indexOf("s-curve") == 0)
					{
					final CurveTransform ct = new CurveTransform(trajectoryFunc);
					transformFunc = new TrajectoryCalculation()
						{
						public double doCalculation(double x)
							{
							return ct.doSCurve(x);
							}
						};
					}
				else if (goalType.indexOf("curve-in") == 0)
					{
					final CurveTransform ct = new CurveTransform(trajectoryFunc);
					transformFunc = new TrajectoryCalculation()
						{
						public double doCalculation(double x)
							{
							return ct.doCurveIn(x);
							}
						};
					}
				else if (goalType.indexOf("curve-out") == 0)
					{
					final CurveTransform ct = new CurveTransform(trajectoryFunc);
					transformFunc = new TrajectoryCalculation()
						{
						public double doCalculation(double x)
							{
							return ct.doCurveOut(x);
							}
						};
					}
			}


			// Falling goals are computed as rising ones over the absolute difference and mirrored
			// afterwards. For example, 10 down to 0 gives delta 10 with invert set.
			double delta = toVal - fromVal;

			boolean invert = false;
			if (delta < 0) {
				invert = true;
				delta = -1 * delta;
			}

			// Both dates must be non-null; they come from the first pass of getJSONData. Each step
			// advances currentDay by one calendar day.
			Date currentDay = (Date)minDate.clone();
			GregorianCalendar calendar = new GregorianCalendar();

	        
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            Map<String, Double> goalLineValues = new HashMap<String, Double>();

            // Get the number of days between start and end date.
            long diffInMillies = maxDate.getTime() - minDate.getTime();
            // Whole days between the two dates, truncated; this count decides the number of steps.
            long days = TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);

	        
            // Goal line is a flat line at the same level throughout so fill set
            // each value with the given value and quit
			if (fromVal == toVal) {
				for (int i = 0; i <= days; i++) {
	                goalLineValues.put(formatter.format(currentDay), fromVal);
	                calendar.setTime(currentDay);
	                calendar.add(Calendar.DAY_OF_MONTH, 1);
	                currentDay = calendar.getTime();
				}
				return goalLineValues;
			}

			// inc spreads delta over the days, so (i * inc) / delta equals i / days, the progress
			// fraction at step i.
			double inc = delta / days;

			double transformVal = fromVal;
			// Example: 0 to 10, linear, with 4 days gives inc 2.5 and values 0, 2.5, 5, 7.5 and 10
			// on consecutive days. The loop stops once the value reaches the target.
			for (int i = 0; (invert) ? transformVal > toVal : transformVal < toVal; i++){
				transformVal = transformFunc.doCalculation((i * inc) / delta) * delta;
				// round to nearest .01
				transformVal = Math.round(transformVal * 100.0) / 100.0;

				// For a falling goal the value is reflected. From 10 to 0, a raw step of 2.5
				// becomes 0 + 10 - 2.5 = 7.5.
				transformVal = (invert) ? (toVal + delta - transformVal) : (fromVal + transformVal);
                // Step 0 always writes the exact start value on minDate, whatever the curve
                // returns.
                if (i == 0) {				    
                    goalLineValues.put(formatter.format(currentDay), fromVal);
	                calendar.setTime(currentDay);
	                calendar.add(Calendar.DAY_OF_MONTH, 1);
	                currentDay = calendar.getTime();
                }
                else if (invert ? transformVal < toVal : transformVal > toVal) {
                    goalLineValues.put(formatter.format(maxDate), toVal);
                }
                else {
                    // Values below 0.1 are written as 0.
                    goalLineValues.put(formatter.format(currentDay), (transformVal < .1) ? 0 : transformVal);
                    calendar.setTime(currentDay);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    currentDay = calendar.getTime();                
                }
			}

			return goalLineValues;
		}

		/**
		 * Appends one value to the data array. The value becomes a number when its localised form,
		 * stripped of everything except digits, '-' and '.', parses. Otherwise the raw text is
		 * appended, and null stays null. For example, a formatted "1,234.5" becomes 1234.5.
		 */
		private void addOneValue(String valueType, Double val, DataServiceUtil.TypeFormatsForLocale typeFormats, JSONArray dataValues){
			// If value is -9,999,999, it was not specified in the database (e.g., as in a resource
			// with no value for a percentage), therefore it should be ignored
			if (val != null && val.doubleValue() == -9999999.0) {
				val = null;
			}
			if (val != null) {
				String localeValue = DataServiceUtil.getLocalizedValueForType(valueType,
				        val.toString(), Locale.ENGLISH, typeFormats);
				
	
				localeValue = localeValue.replaceAll("[^0-9-.]", "");
	
				try {
					double value = Double.parseDouble(localeValue);
					dataValues.add(value);
				} catch (NumberFormatException ne) {
					// group by specified
					localeValue = val.toString();
					dataValues.add(localeValue);
				}
			} else {
				dataValues.add(null);
			}
		}
	}
	

	/**
	 * Folds result rows into a ChartData. With a named group and no series columns, each row adds
	 * to category (group value) × series (series value): a row count, or a sum of the count
	 * column. Otherwise, each numeric or series column is summed per category. When group is
	 * AUTOMATIC, the group, count, series and chart type are chosen from the totals. The chosen
	 * group is a column name or empty, so the single recursive call follows the named-group path.
	 */
	private static ChartData getChartData(HttpServletRequest request, IQueryResults results,
	        String groupID, String seriesID, String colors, String countID, String chartType, 
	        boolean side, String sort, String seriesYAxes, boolean includesAverage, String dateScale, 
	        boolean noValZero, String calcs, String seriesTypes, String seriesSorts,
			Map<String, String> seriesVals, Map<String, String> seriesDataItemVals, Map<String, String> seriesDataItemYAxes, 
			Map<String, String> groupToTypeMap, Map<String, String> groupToLabelMap, Map<String, String> labelToUriNamesMap,
			ReportDefinitionBean.DrillDownInfo drilldownInfo, QueryBean query, Logger rawResultServiceLogger) throws JSONException {
		ChartData chartData = new ChartData();
		Map<String,LinkedHashMap<CategoryValue, Map<String, Double>>> mapNumericGroupsToCount = new HashMap<String, LinkedHashMap<CategoryValue,Map<String, Double>>>();
		
		String defaultCount = null;
		chartData.group = groupID;
		chartData.count = countID;
		chartData.series = seriesID;
		chartData.colors = colors;
		chartData.chartType = chartType;
		chartData.side = side;
		chartData.sort = sort;
		chartData.seriesVals = seriesVals;
		chartData.dateScale = dateScale;
		chartData.noValZero = noValZero;
		chartData.calcs = calcs;
		chartData.seriesTypes = seriesTypes;
		chartData.seriesYAxes = seriesYAxes;
		chartData.seriesSorts = seriesSorts;
		
        // A date-typed group makes the chart a time series.
        chartData.isTimeSeries = (chartData.group != null && (XSDTypeMap.isDateType(groupToTypeMap.get(chartData.group))));
        chartData.includesAverage = includesAverage;

	      
		// find the best group to use (the one that has the fewest unique values)
		// or find the best count (the one that has the most unique values)
		Set<String> seriesColumns = new HashSet<String>();
		seriesColumns.addAll(seriesVals.keySet());
		// Numeric columns are grouped by their full type name, each with its own empty category
		// map, so totals of different numeric types stay apart. defaultNumericGroup is keyed by
		// the type without prefix, and the last column of each type wins.
		if (AUTOMATIC.equals(groupID) || !seriesColumns.isEmpty()) {
			Map<String, String> defaultNumericGroup=  new HashMap<String, String>();
			for(String groupName : groupToTypeMap.keySet()){
				String typeName = groupToTypeMap.get(groupName);
				String type = XSDTypeMap.typeWithoutPrefix(typeName);
				// prefer a percentage column as default count, then an integer column, then any numeric column
				if (XSDTypeMap.isNumericType(type)) {
					defaultNumericGroup.put(type, groupName);
					mapNumericGroupsToCount.put(typeName, new LinkedHashMap<CategoryValue, Map<String, Double>>());
				}
			}
			// The default count column is picked only when count is AUTOMATIC. With neither a
			// percentage nor an integer column, the first value in HashMap iteration order is
			// used.
			if (AUTOMATIC.equals(countID) && defaultNumericGroup.size() >0) {
				defaultCount = defaultNumericGroup.get("percentage") != null ? defaultNumericGroup.get("percentage") : defaultNumericGroup.get("integer") != null? defaultNumericGroup.get("integer") : defaultNumericGroup.values().iterator().next();
			}
				
		}
		// Categories seen in the named-group path; after the loop they are padded with 0.0 for
		// every series they lack.
		Set<CategoryValue> categoryVals = new HashSet<CategoryValue>();
		// For non-numeric, non-series columns in the other path, the distinct values per column;
		// the automatic group choice prefers the column with the fewest values.
		Map<String,Set<CategoryValue>> mapCategoryToValues = new HashMap<String, Set<CategoryValue>>();
		DataServiceUtil.TypeFormatsForLocale typeFormats = new DataServiceUtil.TypeFormatsForLocale(request.getLocale());
		// Stays true only if the iterator yields no rows. A query error also leaves it true, and
		// the error is reported later as emptyResultText.
		chartData.emptyResult = true;
		chartData.errorMessage = results.getQueryResponseError();
		Iterator<QueryResultsEntry> it = null;
		
		if (chartData.errorMessage == null || chartData.errorMessage.isEmpty()) {
			// combine values of consecutive columns with the same label
            it = getChartResultIterator(groupID, groupToTypeMap, query, results);
		}

		// Rows whose "distinguisher" is "C" are handled specially. While firstC is true, a C row
		// that lands on an existing total is skipped and sets ignoreC; after that, every later C
		// row is skipped wherever it lands on an existing total.
		boolean firstC = true;
		boolean ignoreC = false;
        while(it != null && it.hasNext()) {
        	chartData.emptyResult = false;
            QueryResultsEntry resultEntry = it.next();
            String categoryVal = "";
            String uriValue = "";
			String seriesVal = "";
			Double countVal = (double) 0;
			// Named group and no series columns: one value per row per (category, series). The
			// group column gives the category and the series column gives the series name.
			if (!AUTOMATIC.equals(groupID) && seriesColumns.isEmpty()) {
				for (Iterator<String> varNames = groupToTypeMap.keySet().iterator(); varNames.hasNext();) {
					String varName = varNames.next();
					String szKey = (varName);
					String varValue = resultEntry.get(varName);
					String value = varValue != null ? varValue : "";
					String uriName = labelToUriNamesMap.get(varName);
					if(szKey.equals(groupID)){
						// Non-date categories are localised for the request locale. When
						// localisation leaves the text unchanged and there is no series column,
						// the category is also registered as a series. Its colour comes from
						// seriesDataItemVals, looked up with commas written as "%2c".
						if (!XSDTypeMap.isDateType(groupToTypeMap.get(groupID))) {
						    categoryVal = DataServiceUtil.getLocalizedValueForType(
							        varName, groupToTypeMap.get(groupID), value, request.getLocale(), typeFormats);
							if (value != null && value.equals(categoryVal) && seriesID.isEmpty()) {
								chartData.seriesVals.put(categoryVal, (seriesDataItemVals == null)?null : seriesDataItemVals.get(categoryVal.replace(",", "%2c")));
							}
						} else {
							categoryVal = value;
						}
						if (uriName != null) {
							uriValue = resultEntry.get(uriName);
						}
						categoryVals.add(new CategoryValue(categoryVal, uriValue));
					}else if (szKey.equals(seriesID)) {
						seriesVal = value;
						chartData.seriesVals.put(seriesVal, (seriesDataItemVals == null)?null : seriesDataItemVals.get(seriesVal));
					}
				}

				// Existing totals are found with a name-only key, which matches because
				// CategoryValue equality ignores href and colour.
				Map<String, Double> seriesMap = null;
				List<Double> dotList = null;
				if(("scatterplot").equals(chartData.chartType)){
					dotList = chartData.mapGroupToArrayOfCount.get(new CategoryValue(categoryVal));
					if(dotList == null)
						dotList = new ArrayList<Double>();
					// A scatterplot dot starts from 0, so each row becomes its own dot rather than
					// adding to the previous one.
					countVal = 0.0;
				}else{
					seriesMap = chartData.mapGroupToCount.get(new CategoryValue(categoryVal));
					if (seriesMap == null) {
						seriesMap = new HashMap<String, Double>();
					}
					countVal = seriesMap.get(seriesVal);
				}

				// With no explicit count, rows are counted (+1 each) or the default count column
				// is summed, reading a missing cell as "0". Three rows in category A without a
				// count column give A = 3.0.
				if(countID == null || countID.isEmpty() || AUTOMATIC.equals(countID) || MANUAL_COUNT.equals(countID)){
					if (countVal == null) {
						countVal = (double) 0;
					}
					if(defaultCount != null){
					    chartData.count = defaultCount;
                        String countValue = resultEntry.get(defaultCount);
                        String szCount = countValue != null ? countValue : "0"; //$NON-NLS-1$
					    countVal = countVal + Double.valueOf(getCount(szCount));
					}else
						countVal += 1;
				}else{
					// With an explicit count column, a missing cell leaves the total unchanged,
					// and a cell that does not parse is skipped silently.
					String countValue = resultEntry.get(countID);
					if(countValue != null){
						String szCount = countValue != null ? countValue : "0"; //$NON-NLS-1$
						try {
	                        if (countVal == null) {
	                            countVal = (double) 0;
	                        }
	                        countVal += Double.valueOf(getCount(szCount));
	                    } catch (NumberFormatException e) {
	                    }
					}
				}
				
				if(("scatterplot").equals(chartData.chartType)){
					if(countVal != null){
						dotList.add(countVal);
						chartData.mapGroupToArrayOfCount.put(new CategoryValue(categoryVal,uriValue), dotList);
					}
				}else{
					if(countVal != null){
						seriesMap.put(seriesVal, countVal);
						
						// Pie and bar charts take the colour and y axis configured for the category
						if(("piechart".equals(chartData.chartType) || "barchart".equals(chartData.chartType)) && null != seriesDataItemVals.get(categoryVal))
							chartData.mapGroupToCount.put(new CategoryValue(categoryVal, uriValue, seriesDataItemVals.get(categoryVal), seriesDataItemYAxes.get(categoryVal)), seriesMap);
						else
							chartData.mapGroupToCount.put(new CategoryValue(categoryVal,uriValue), seriesMap);
					}
				}
			} else {
				// multi series enabled
				categoryVal = resultEntry.get(groupID);
				if (categoryVal == null) {
					categoryVal = "";
				}

				for (Iterator<String> varNames = groupToTypeMap.keySet().iterator(); varNames.hasNext();) {
					String varName = varNames.next();
					String szKey = (varName);
					String varValue = resultEntry.get(varName);

					if (varValue == null) {
						varValue = "";
					}
					String uriName = labelToUriNamesMap.get(varName);
					// uriValue is overwritten by every variable that has a URI partner, so it
					// carries over to later columns of the same row.
					if (uriName != null) {
						uriValue = resultEntry.get(uriName);
					}
					CategoryValue categoryObj = new CategoryValue(varValue, uriValue);
					String columnVal = szKey;
					String dataType = groupToTypeMap.get(columnVal);
					// Switching chartData.mapGroupToCount to the map for this column's numeric
					// type makes the code below write into that type's totals.
					if(mapNumericGroupsToCount.get(dataType) != null){
						chartData.mapGroupToCount = mapNumericGroupsToCount.get(dataType);
					}
					if ((chartData.mapGroupToCount != null && mapNumericGroupsToCount.get(dataType) != null) || seriesColumns.contains(szKey)) {
						try {
							// With a named group, numeric columns that are not listed as series
							// are ignored.
							if (!AUTOMATIC.equals(groupID) && !seriesColumns.contains(columnVal)) {
								continue;
							}
							double dbCount = getCount(categoryObj.name);
							String seriesKey = columnVal;
							// An empty group value is stored under EMPTY_CATEGORY, and non-date
							// categories are localised so that their keys match the labels shown.
							String categoryKey = (categoryVal.isEmpty()) ? EMPTY_CATEGORY : categoryVal;
							if (!XSDTypeMap.isDateType(groupToTypeMap.get(groupID))) {
							    categoryKey = DataServiceUtil.getLocalizedValueForType(
								        groupToTypeMap.get(groupID), categoryKey, request.getLocale(), typeFormats);
							}
							Map<String, Double> seriesMap = chartData.mapGroupToCount.get(new CategoryValue(categoryKey));
							if (seriesMap == null) {
								seriesMap = new HashMap<String, Double>();
							}

							countVal = seriesMap.get(seriesKey);
							if (countVal == null) {
								countVal = dbCount;
							} else {
								if ("C".equals(resultEntry.get("distinguisher")) && (firstC || ignoreC)) {
									ignoreC = true;
									continue; // calculate count and average row values for two-dimensional bar chart 
								}
								// The "no value" marker never adds to a total. An existing total
								// of 5 plus a marker stays 5, and an existing marker plus 3 gives
								// 3.
								if (dbCount == -9999999.0) {
									dbCount = 0;
								} else if (countVal.doubleValue() == -9999999.0) {
									countVal = 0.0;
								}
								countVal += dbCount;
							}

							seriesMap.put(seriesKey, countVal);
							if ("C".equals(resultEntry.get("distinguisher")) && firstC) {
								firstC = false;
							}

							uriName = labelToUriNamesMap.get(groupID);
							if (uriName != null) {
								uriValue = resultEntry.get(uriName);
							}
							// The category is put again with the group's URI as href. An existing
							// key keeps its first href.
							chartData.mapGroupToCount.put(new CategoryValue(categoryKey, uriValue), seriesMap);
						} catch (NumberFormatException e) {
						}
					} else {
						// A non-numeric column that is not a series collects its distinct values
						// for the automatic group choice.
						Set<CategoryValue> values = mapCategoryToValues.get(szKey);
						if (values == null) {
							values = new HashSet<CategoryValue>();
							mapCategoryToValues.put(szKey, values);
						}
						values.add(categoryObj);
					}
				}
			}

			// Builds one row's drill-down values: a configured value constraint parsed as a JSON
			// array, or else the row value. Numeric non-group columns become "IS_NOT_NULL", and
			// missing values become "IS_NULL".
			if (drilldownInfo != null) {
                JSONObject rowValues = new JSONObject();

                for (String varName : drilldownInfo.getVariableNames()) {
                	
                    String value = resultEntry.get(varName);
                     
                    // Check to see if there is a drilldown value constraint for either the label or the actual value
                    ReportDefinitionBean.DrillDownDataItem dataItem = drilldownInfo.getDataItem(varName);
                    if (dataItem == null) {
                        dataItem = drilldownInfo.getDataItem(value);
                    }

                    if (dataItem != null && dataItem.valueConstraint != null) {
						JSONArray valueObj = null;

						try {
							valueObj = JSONArray.parse(new StringReader(dataItem.valueConstraint));
						} catch (Exception e) {
							rawResultServiceLogger.error(ErrorMsgWithCode.getExceptionMsg("RawResultService_catch_exception"), e);
						}
                    	
						if (valueObj != null) {
							rowValues.put(varName, valueObj);
						}
                        rowValues.put("__displayVarLabel__", dataItem.displayVarLabel);
                    } else {
                        // Put value in drill down object if it is not the group variable.
                        // Use value of "IS_NOT_NULL" for drilldowns on series variables.
                        // Use value of "IS_NULL" for drilldown on group variables where
                        // the user may not want to include data with null values in calculation.
                        if (varName != null && !varName.equals(groupID) && XSDTypeMap.isNumericType(groupToTypeMap.get(varName))) {
                            value = "IS_NOT_NULL";
                        } else if (value == null) {
                            value = "IS_NULL";
                        }
                        rowValues.put(varName, value);
                    }
                }

                // For a fixed drill-down, the first row of a category is stored as it is. Later
                // rows turn each value into an array that collects every row's value; owners "x"
                // then "y" become ["x","y"].
                if (drilldownInfo.isFixedDrillDown()) {
                    rowValues.put("__fixedDrillDown__", true); //$NON-NLS-1$

                    JSONObject allRowValues = chartData.mapDrilldownValues.get(categoryVal);
                    if (allRowValues == null) {
                        chartData.mapDrilldownValues.put(categoryVal, rowValues);
                    } else {
                        Object eo;
                        JSONArray allValues;

                        // Accumulate row values into arrays for one category
                        for (Object varName: rowValues.keySet()) {
                            if (varName == "__fixedDrillDown__") { //$NON-NLS-1$
                                continue;
                            }

                            eo = allRowValues.get(varName);
                            allValues = null;
                            if (eo instanceof JSONArray) {
                                allValues = (JSONArray) eo;
                            } else {
                                allValues = new JSONArray();
                                allRowValues.put((String) varName,  allValues);
                                if (eo != null) {
                                    allValues.add(eo);
                                }
                            }

                            Object rowValue = rowValues.get(varName);
                            if (rowValue != null) {
                                allValues.add(rowValue);
                            }
                        }
                    }
                } else {
                    // Accumulate drill down values by category and series
                    JSONObject seriesRowValues = chartData.mapDrilldownValues.get(categoryVal);
                    if (seriesRowValues == null) {
                        seriesRowValues = new JSONObject();
                        chartData.mapDrilldownValues.put(categoryVal, seriesRowValues);
                    }
                    seriesRowValues.put(seriesVal, rowValues);
                }
            }
			
			if ("C".equals(resultEntry.get("distinguisher")) && firstC) {
				firstC = false;
			}
        }

		boolean isPercentage = false;

		// With a named group, the per-type maps (filled only in the series path) are merged into
		// one new map per category, with later types adding their series to the same category.
		if(!AUTOMATIC.equals(groupID)){
			if(mapNumericGroupsToCount.size() > 0){
				chartData.mapGroupToCount = new LinkedHashMap<CategoryValue, Map<String, Double>>();
				for(String dataType : mapNumericGroupsToCount.keySet()){
					Map<CategoryValue, Map<String, Double>> dataTypeGroupToCount = mapNumericGroupsToCount.get(dataType);
					for(CategoryValue category : dataTypeGroupToCount.keySet()){
						Map<String, Double> seriesMap = chartData.mapGroupToCount.get(category);
						if (seriesMap == null) {
							seriesMap = new LinkedHashMap<String, Double>();
							chartData.mapGroupToCount.put(category, seriesMap);
						}
						Map<String, Double> dataTypeSeriesMap = dataTypeGroupToCount.get(category);
						if(dataTypeSeriesMap != null){
							seriesMap.putAll(dataTypeGroupToCount.get(category));
						}
					}
				}
			}
			// Pads the named-group categories: every series gets 0.0 where it has no value. For
			// example, series {open, closed} and category A with only open = 3 gain closed = 0.0.
			// Categories whose name is itself a series are skipped.
			Set<String> seriesSet = chartData.seriesVals.keySet();
			for(CategoryValue categoryVal : categoryVals){
				if(!seriesSet.contains(categoryVal.name)){
					for(String seriesVal : seriesSet){
						Map<String, Double> seriesMap = chartData.mapGroupToCount.get(categoryVal);
						if(seriesMap == null){
							seriesMap = new HashMap<String, Double>();
							chartData.mapGroupToCount.put(categoryVal, seriesMap);
						}
						Double countVal;
						if((countVal = seriesMap.get(seriesVal))==null){
						   seriesMap.put(seriesVal, 0.0);
						}
					}
				}
			}
		}else{
		    // if numeric map is found, and count is automatic, go go define the count and series
		    // we give priority to percentages
			if(mapNumericGroupsToCount.size() > 0){
				// With an automatic group, the percentage totals are preferred. Otherwise the
				// numeric type whose map has the most categories is used; the ascending sort puts
				// it last.
				chartData.mapGroupToCount = mapNumericGroupsToCount.get("gw:percentage");
				if (chartData.mapGroupToCount == null) {
				    // ok, we didn't find a percentage, find the one with most values
					List<Map<CategoryValue, Map<String, Double>>> numericCounts = new ArrayList<Map<CategoryValue,Map<String,Double>>>();
					for(String dataType : mapNumericGroupsToCount.keySet()){
					    numericCounts.add(mapNumericGroupsToCount.get(dataType));
					}
					Collections.sort(numericCounts, new Comparator<Map<CategoryValue,Map<String,Double>>>() {

							@Override
							public int compare(Map<CategoryValue, Map<String, Double>> o1, Map<CategoryValue, Map<String, Double>> o2) {
								return Double.valueOf(o1.size()).compareTo(Double.valueOf(o2.size()));
							}
					});
					if (numericCounts.size() > 0) {
					    chartData.mapGroupToCount = numericCounts.get(numericCounts.size()-1);
					}
                } else {
                    isPercentage = true;
                }
			}

			String dateKey = null;
			int dateCount = 0;

			// The group becomes the non-numeric column with the fewest distinct values. With
			// status (3 values) and owner (12 values), the group is status. Date columns are
			// counted along the way.
			if(mapCategoryToValues.size() > 0){
				for(String key : mapCategoryToValues.keySet()){
					if (XSDTypeMap.isDateType(groupToTypeMap.get(key))) {
						dateKey = key;
						dateCount++;
					}
					if(AUTOMATIC.equals(chartData.group)){
						chartData.group = key;
					}else{
					    // pull out the fewest values
						if (mapCategoryToValues.get(key).size() < mapCategoryToValues.get(chartData.group).size() ){
							chartData.group = key;
						}
					}
				}
			}else{
				for(String key : groupToTypeMap.keySet()){
					if (XSDTypeMap.isDateType(groupToTypeMap.get(key))) {
						dateKey = key;
						dateCount++;
					}
				}
				chartData.group = "";
			}
			
			// Exactly one date column overrides the choice: it becomes the group of a daily time
			// series.
			if (dateCount == 1){
				chartData.group = dateKey;
				chartData.isTimeSeries = true;
				chartData.dateScale = "Days";
			}

			boolean noDataCollection = false;
			// The number of categories in the chosen totals decides count and series. With none,
			// count is automatic and there are no series.
			int countSize = (chartData.mapGroupToCount != null) ? chartData.mapGroupToCount.size() : 0;
			if(countSize == 0){
				// no numeric values to count
				chartData.count = AUTOMATIC;
				chartData.series = "";
			}else if(countSize == 1 || chartData.isTimeSeries){
				// With one category or a time series, count takes the first category's name. If
				// that is EMPTY_CATEGORY, the columns summed there become the series list, for
				// example "[effort,size]". For a time series, the chart is marked empty instead.
				chartData.count = chartData.mapGroupToCount.size() > 0
				        ? chartData.mapGroupToCount.keySet().iterator().next().name : AUTOMATIC;
				if((EMPTY_CATEGORY).equals(chartData.count)){
					Map<String, Double> valueSet = chartData.mapGroupToCount.get(new CategoryValue(chartData.count));
					
					if(!chartData.isTimeSeries){
						chartData.count = "";
						chartData.series = "[";
						for(String countColumn : valueSet.keySet()){
							if(chartData.series.length() != 1)
								chartData.series += ",";
							chartData.series += countColumn;
							chartData.seriesVals.put(countColumn, null);
						}
						chartData.series += "]";
					}else{
						chartData.count = AUTOMATIC;
						chartData.series = "";
						noDataCollection = true;
					}
				}else{
					chartData.series = "";
				}
			}else if(countSize > 1 && !chartData.isTimeSeries){
				chartData.count = "";
				chartData.series = "[";
				for(CategoryValue countColumn : chartData.mapGroupToCount.keySet()){
					if(chartData.series.length() != 1)
						chartData.series += ",";
					chartData.series += countColumn.name;
					chartData.seriesVals.put(countColumn.name, null);
				}
				chartData.series += "]";
			}

			// when time series is true, override default and chart type
			if (chartData.isTimeSeries) {
				// A time series is always a line chart. When nothing could be collected, it
				// returns early without the recursive call.
				chartData.chartType = "linechart";
				chartData.sort = "";
				if (noDataCollection) {
					chartData.emptyResult = true;
					return chartData;
				}
			} else {
				// Otherwise a bar chart: stacked when there are series, laid side by side once the
				// group has 5 or more values, and grouped when it has series and fewer values,
				// unless the totals are percentages.
				chartData.chartType = "barchart";
				chartData.sort = "";
				if(!chartData.group.isEmpty()){
					if (!chartData.series.isEmpty()) {
						chartData.chartType = "stackedbarchart";
					}
					Collection<CategoryValue> values = mapCategoryToValues.get(chartData.group);
					if (values.size() >= 5) {
						// group with 5 or more values
						chartData.side = true;
					} else if (!chartData.series.isEmpty() && !isPercentage) { // for percentage charts, we stack instead of grouping bars.
						chartData.chartType = "groupedbarchart";
					}
				}
			}
			
			// Recomputes everything with the chosen settings; the result of this call replaces the
			// ChartData built so far.
			chartData = getChartData(request, results, chartData.group, chartData.series, chartData.colors,
			        chartData.count, chartData.chartType, chartData.side, chartData.sort, chartData.seriesYAxes, 
			        chartData.includesAverage, chartData.dateScale, chartData.noValZero, 
			        chartData.calcs, chartData.seriesTypes, chartData.seriesSorts,
			        chartData.seriesVals, seriesDataItemVals, seriesDataItemYAxes, groupToTypeMap, groupToLabelMap, labelToUriNamesMap, drilldownInfo, query, rawResultServiceLogger);
		}

		// A single category in which every value is the "no value" marker is treated as empty, as
		// is a null or empty map; the map is cleared or replaced so that callers can still iterate
		// it.
		if(chartData.mapGroupToCount != null && chartData.mapGroupToCount.size() >= 1){
		    if (chartData.mapGroupToCount.size() == 1) {
		        // a single category whose values are all ignored values is treated as an empty result
                Map<String, Double> values = chartData.mapGroupToCount.values().iterator().next();
                int ignoreValueCount = 0;
                for (Double value : values.values()) {
                    if (value.doubleValue() == -9999999.0) {
                        ignoreValueCount ++;
                    }
                }
                if (ignoreValueCount == values.size()) {
                    chartData.mapGroupToCount.clear();
                    chartData.emptyResult = true;
                }
		    }
		}else{
			chartData.mapGroupToCount = new LinkedHashMap<CategoryValue, Map<String, Double>>();
			chartData.emptyResult = true;
		}

		return chartData;
	}
	
    /**
     * When the query has runs of consecutive columns sharing a label, each row is extended so that
     * every column in a run holds the run's non-empty values joined by commas. Values "x" and "y"
     * give "x,y", and "x" and "" give "x". All rows are read into a list first.
     */
    private static Iterator<QueryResultsEntry> getChartResultIterator(String groupID, Map<String, String> groupToTypeMap, QueryBean query, IQueryResults results) {
        Map<String, List<VariableBean>> groupIdToVariables = findConsecutiveVariablesWithSameLabel(query.getDataTypes(), query.getQueryBuilderOutput());
        if (groupIdToVariables.isEmpty()) {
            return results.iterator();
        }

        List<QueryResultsEntry> chartResults = new ArrayList<QueryResultsEntry>();
        Iterator<QueryResultsEntry> it = results.iterator();
        while(it.hasNext()) {
            QueryResultsEntry resultEntry = it.next();
            StringBuffer combineValue = new StringBuffer();

            Map<String, String> additionalData = new HashMap<String, String>();
            for (List<VariableBean> list : groupIdToVariables.values()) {
                combineValue.setLength(0);
                for (VariableBean var : list) {
                    String value = resultEntry.get(var.getName());
                    if (value != null && value.length() > 0) {
                        if (combineValue.length() > 0) {
                            combineValue.append(',');
                        }
                        combineValue.append(value);
                    }
                }
                for (VariableBean var : list) {
                    additionalData.put(var.getName(), combineValue.toString());
                }
            }
            chartResults.add(resultEntry.add(additionalData));
        }
        return chartResults.iterator();
    }

	/**
	 * Chart category key. Equality and hash use only the name, which must be non-null, so a
	 * name-only instance finds any stored key. href, colour and yAxis travel with the first key
	 * stored.
	 */
	private static class CategoryValue {
		private final String name;
		private final String href;
		/**
		 * Not final: modifyChartConfigurationParameters fills it in afterwards from the
		 * per-category colours.
		 */
		private String colour;
		private String yAxis;

	    public CategoryValue(String value) {
	        this(value, null);
	    }
	    public CategoryValue(String value, String href) {
	    	this(value, href, null, null);
	    }
	    
	    public CategoryValue(String value, String href, String colour, String yAxis) {
	        name = value;
	        this.href = href;
	        this.colour = colour;
	        this.yAxis = yAxis;
	    }
	    @Override
	    public boolean equals(Object o) {
	        if (o instanceof CategoryValue) {
	            CategoryValue ocat = (CategoryValue) o;
	            return ocat.name.equals(this.name);
	        }
	        return false;
	    }
	    @Override
	    public int hashCode() {
	        return name.hashCode();
	    }
	}

    /**
     * Reads chart settings from chartConfigurationParams, builds the chart data and JSON, and
     * writes the chosen settings back into the same map, which it also returns. noValZero must
     * hold a Boolean, because unboxing a missing entry throws. The request handlers copy the
     * returned entries into request attributes.
     */
    public static Map<String,Object> modifyChartConfigurationParameters(HttpServletRequest request, ReportDefinitionBean reportDef, ReportVisualizationBean reportViz, 
    		QueryBean query, IQueryResults queryResults, Map<String, Object> chartConfigurationParams, Logger rawResultServiceLogger) throws IOException, InvalidEndpointException, SparqlParseException, InfoInsufficientException, ModelHandleException, IncongruentVariableException, STParseException, SPARQLRuntimeException, InvalidDataTypeException, IllegalStateException, SAXException, JSONException {
        String group = (String) chartConfigurationParams.get("group");
        String series = (String) chartConfigurationParams.get("series");
        String seriesValsStr = (String) chartConfigurationParams.get("seriesVals"); //$NON-NLS-1$
        String seriesLabels = (String) chartConfigurationParams.get("seriesLabels");

        String customGroupTitle = (String) chartConfigurationParams.get("groupTitle"); //$NON-NLS-1$
        String customCountTitle = (String) chartConfigurationParams.get("countTitle"); //$NON-NLS-1$
        String chartTitle = (String) chartConfigurationParams.get("chartTitle"); //$NON-NLS-1$
        String count = (String) chartConfigurationParams.get("count");
        String type = (String) chartConfigurationParams.get("type");
        boolean side = Boolean.parseBoolean((String)chartConfigurationParams.get("side"));
        String sort = (String) chartConfigurationParams.get("sort");
		
        String showTitleParm = (String)chartConfigurationParams.get("showTitle");
        boolean showTitle = showTitleParm != null ? Boolean.valueOf(showTitleParm) : false;

        String colors = (String)chartConfigurationParams.get("colors");
        String dateScale = (String)chartConfigurationParams.get("dateScale");
        boolean noValZero = (Boolean) chartConfigurationParams.get("noValZero");
        String calcs = (String)chartConfigurationParams.get("calcs");
        String seriesTypes = (String)chartConfigurationParams.get("seriesTypes");
        String seriesSorts = (String)chartConfigurationParams.get("seriesSorts");
        String seriesYAxes = (String)chartConfigurationParams.get("seriesYAxes");
        String includesAverageParm = (String)chartConfigurationParams.get("includeAverage");
        boolean includesAverage = includesAverageParm != null ? Boolean.valueOf(includesAverageParm) : false;
        
        Map<String, String> groupToLabelMap = new HashMap<String,String>();
        Map<String, String> groupToTypeMap = new HashMap<String,String>();
        // Pairs each label variable with its URI variable and removes the URI variables from the
        // list returned by query.getDataTypes(), so they are not charted as columns of their own.
        Map<String, String> labelToUriNamesMap = removeUriVariables(query);
        ITDBResourceStore modelStore = (ITDBResourceStore)ServletThreadContext.getCurrent().getServlet().getServletContext().getAttribute("model2");
        ReportDefinitionBean.DrillDownInfo drilldownInfo = reportDef == null? null : reportDef.getDrillDownInfos(modelStore, reportViz.getID());

        // With a report, its data types are used; otherwise the query's. Names map to types and to
        // UI labels, which getChartData and getJSONData use throughout.
        List<VariableBean> variables = reportDef != null ? reportDef.getDataTypes(query, true, false) : query.getDataTypes(); 
        for(VariableBean variable: variables){
            groupToTypeMap.put(variable.getName(), variable.getType());
            groupToLabelMap.put(variable.getName(), variable.getLabel4UI());
        }
        // Explicit series labels replace column labels by position. "[L1,L2]" with series
        // "[s1,s2]" maps s1 to L1 and s2 to L2, and only when both lists have the same length.
        if(null != seriesLabels && (!seriesLabels.isEmpty()) && seriesLabels.startsWith("[") && (null != series) && (!series.isEmpty()) && series.startsWith("[")){
            List<String> seriesLabelsList = Arrays.asList(seriesLabels.substring(1, seriesLabels.length()-1).split(","));
            List<String> seriesList = Arrays.asList(series.substring(1, series.length()-1).split(","));
            if(seriesLabelsList.size() == seriesList.size()){
                for(int i=0; i<seriesLabelsList.size(); i++){
                    groupToLabelMap.put(seriesList.get(i), seriesLabelsList.get(i));
                }
            }
        }

        ChartData chartData = new ChartData();
        Map<String, String> seriesDataItemVals = new LinkedHashMap<String, String>();
		Map<String, String> seriesDataItemYAxes = new LinkedHashMap<String, String>();

        if (queryResults != null) {
        	Map<String, String> seriesVals = new LinkedHashMap<String, String>();
        	String seriesID = series;
        	// A bracketed series list gives series colours. Otherwise a bracketed seriesVals list
        	// gives per-category colours, used by pie and bar charts. Y axes are mapped either
        	// way.
        	if(null != seriesID && seriesID.startsWith("[")){
            	buildSeriesValToColorMap(seriesID, seriesVals, colors);
            	buildSeriesValToYAxisMap(seriesID, seriesDataItemYAxes, seriesYAxes);
            }else if(null != seriesValsStr && seriesValsStr.startsWith("[")){
            	buildSeriesValToColorMap(seriesValsStr, seriesDataItemVals, colors);
            	buildSeriesValToYAxisMap(seriesValsStr, seriesDataItemYAxes, seriesYAxes);
			}

            // With per-category colours, colors is blanked, so no positional colour list is
            // applied in getJSONData.
            if(!seriesDataItemVals.isEmpty())
            	colors = "";
        	chartData = getChartData(request, queryResults, group, series, colors, count, type, side, sort, seriesYAxes, 
        	        includesAverage, dateScale, noValZero, calcs, seriesTypes, seriesSorts,
                    seriesVals, seriesDataItemVals, seriesDataItemYAxes, groupToTypeMap, groupToLabelMap, labelToUriNamesMap,  drilldownInfo, query, rawResultServiceLogger);
            // Reorders seriesVals in place. Keys named in seriesDataItemVals that have a non-null
            // colour come first, in that order; the rest follow in hash order. Because
            // chartData.seriesVals is this same map, the JSON follows this order.
            if(seriesDataItemVals.size() > 0){
                Map<String, String> seriesValsTemp = new HashMap<String, String>();
                String valKey;
                for(String key : seriesDataItemVals.keySet()){
                    if((valKey = seriesVals.get(key))!=null){
                        seriesValsTemp.put(key, valKey);
                    }
                }
                seriesValsTemp.putAll(seriesVals);
                seriesVals.clear();
                for(String key : seriesDataItemVals.keySet()){
                    if((valKey = seriesValsTemp.get(key))!=null){
                        seriesVals.put(key, valKey);
                        seriesValsTemp.remove(key);
                    }
                }
                for(String key : seriesValsTemp.keySet()){
                    seriesVals.put(key, seriesValsTemp.get(key));
                }
            	
            	// Realigns series types and axes with the new order by looking up each series'
            	// index in seriesDataItemVals. With items [a,b], types "[bar,line]" and order
            	// [b,a,c], the types become "[line,bar,null]"; unknown series get the axis "Y".
            	if(null != chartData.seriesTypes && chartData.seriesTypes.startsWith("[") && chartData.seriesTypes.endsWith("]")
            			&& null != chartData.seriesYAxes && chartData.seriesYAxes.startsWith("[") && chartData.seriesYAxes.endsWith("]")){
    	            String[] seriesTypeArray = chartData.seriesTypes.substring(1, chartData.seriesTypes.length() - 1).split(",");
    	            String[] yAxisArray = chartData.seriesYAxes.substring(1, chartData.seriesYAxes.length() - 1).split(",");
    	            
    	            List<String> seriesValueName = new ArrayList<String>(seriesDataItemVals.keySet());

    	            
    	            List<String> updatedSeriesTypes = new ArrayList<String>();
    	            List<String> updatedYAxies = new ArrayList<String>();
    	            
    	            
    	            for(String val: seriesVals.keySet()) {
    	                String seriesType = null;
    	                String yAxis = "Y";
    	                int i = seriesValueName.indexOf(val);
    	                if (i >= 0) {
    	                    if (i < seriesTypeArray.length) {
    	                        seriesType = seriesTypeArray[i];
    	                    }
    	                    if (i < yAxisArray.length) {
    	                        yAxis = yAxisArray[i];
    	                    }
    	                }
    	                updatedSeriesTypes.add(seriesType);
    	                updatedYAxies.add(yAxis);
    	            }
    	            
    	            StringBuffer sb = new StringBuffer();
    	            for (String v: updatedSeriesTypes) {
    	                if (sb.length() == 0) {
    	                    sb.append('[').append(v);
    	                } else {
    	                    sb.append(',').append(v);
    	                }
    	            }
    	            if (sb.length() > 0) {
    	                sb.append(']');
    	            }
    	            chartData.seriesTypes = sb.toString();
                    
    	            sb = new StringBuffer();
    	            for (String v: updatedYAxies) {
    	                if (sb.length() == 0) {
    	                    sb.append('[').append(v);
    	                } else {
    	                    sb.append(',').append(v);
    	                }
    	            }
    	            if (sb.length() > 0) {
    	                sb.append(']');
    	            }
    	            chartData.seriesYAxes = sb.toString();
            	}
        	}
        	
        	// Categories without a colour take the one configured for their name.
        	for (CategoryValue value: chartData.mapGroupToCount.keySet()) {
        		if(value.colour == null){
	        		String color = seriesDataItemVals.get(value.name);
	        		if(color != null && color.length() > 0)
	        			value.colour = color;
	        	}
        	}
        }

        // Use the report title when there is a report, as the query result page does
		chartData.reportTitle = reportDef != null ? reportDef.getTitle4UI() : query.getTitle4UI();

		// Only when no sort is set, the series names, or else the configured category names,
		// become the preferred category order passed to getJSONData.
		List<String> orderedCategoryNames = null;
        if (chartData.sort == null) {
            if(chartData.seriesVals != null && !chartData.seriesVals.isEmpty()){
                orderedCategoryNames = new ArrayList<String>();
                orderedCategoryNames.addAll(chartData.seriesVals.keySet());
            }else if(seriesDataItemVals.size() > 0){
                orderedCategoryNames = new ArrayList<String>();
                orderedCategoryNames.addAll(seriesDataItemVals.keySet());
            }
        }
        
		// If we have template variables, check their default value.  If any
		//  are blank disable their configuration view by forcing an emptyResult
		if (query.getTemplateVariables() != null && !query.getTemplateVariables().isEmpty()) {
			String action = request.getParameter("action"); //$NON-NLS-1$
			if ("configureChart".equals(action)) {
				for (TemplateVariableBean vb : query.getTemplateVariables()) {
					String value = vb.getDefaultValue();
					if (value == null || value.length() == 0) {
						chartData.emptyResult = true;
						break;
					}
				}
			}
		}
        
        // Series are sorted alphabetically only when no per-series sort is configured.
        String jsonChartData = chartData.getJSONData(request, groupToLabelMap, groupToTypeMap, drilldownInfo, chartData.series, colors, chartData.seriesYAxes, chartData.emptyResult, 
        		(null == chartData.seriesSorts) || (chartData.seriesSorts.isEmpty()), orderedCategoryNames);
        chartConfigurationParams.put("chartData", jsonChartData);
        chartConfigurationParams.put("type", chartData.chartType);
        chartConfigurationParams.put("side", chartData.side);
        chartConfigurationParams.put("sort", chartData.sort);
        chartConfigurationParams.put("group", chartData.group);
        chartConfigurationParams.put("count", chartData.count);
        chartConfigurationParams.put("series", chartData.series);
        chartConfigurationParams.put("colors", chartData.colors);
        chartConfigurationParams.put("dateScale", chartData.dateScale);
        chartConfigurationParams.put("noValZero", chartData.noValZero);
        chartConfigurationParams.put("calcs", chartData.calcs);
        chartConfigurationParams.put("seriesTypes", chartData.seriesTypes);
        chartConfigurationParams.put("seriesSorts", chartData.seriesSorts);
        chartConfigurationParams.put("seriesYAxes", chartData.seriesYAxes);
		chartConfigurationParams.put("groupTitle", groupToLabelMap.get(chartData.group));

		// An embedded chart gets the "embedded" flag instead of a count title taken from the
		// column labels.
		boolean embedded = Boolean.valueOf(request.getParameter("embedded"));
		// an embedded chart gets no count title from the column labels
		if (!embedded) {
			chartConfigurationParams.put("countTitle", groupToLabelMap.get(chartData.count));
		} else {
			chartConfigurationParams.put("embedded", "true");
		}
		
        // Custom titles replace the ones derived from labels and are passed through
        // Utils.encodeForHTML.
        if (customGroupTitle != null && !customGroupTitle.isEmpty()) {
            chartConfigurationParams.put("groupTitle", Utils.encodeForHTML(customGroupTitle));
        }
        if (customCountTitle != null && !customCountTitle.isEmpty()) {
            chartConfigurationParams.put("countTitle", Utils.encodeForHTML(customCountTitle));
        }
        
        if (chartTitle != null && !chartTitle.isEmpty()) {
            chartConfigurationParams.put("chartTitle", Utils.encodeForHTML(chartTitle));
        }
        
        String titleToUI = showTitle ? query.getTitle4UI() : null;
		chartConfigurationParams.put("query", query);
		chartConfigurationParams.put("title", titleToUI);

	    // A query error takes precedence over the empty-chart message.
	    if(null != chartData.errorMessage && !chartData.errorMessage.isEmpty()) {
            chartConfigurationParams.put("emptyResultText", chartData.errorMessage);

	    } else if (chartData.emptyResult) {
            String text = SGSMessages.getClientString(SGSMessages.UIResult_EmptyChartResult, request);
            String action = request.getParameter("action"); //$NON-NLS-1$
            if ("configureChart".equals(action) &&
            		(query.getTemplateVariables() != null && !query.getTemplateVariables().isEmpty())) {
		            text = SGSMessages.getClientString(SGSMessages.UIResult_TemplateQueryEmptyChartResult, request);
            }
            // For an empty time series, an automatic count gives the generic message and an empty
            // series list asks for more input.
            if(chartData.isTimeSeries ){
            	if (chartData.count.equals(AUTOMATIC)) {
            		text = SGSMessages.getClientString(SGSMessages.UIResult_EmptyChartResult, request); 
            	} else if (chartData.series.equals(EMPTY_SERIES)) {
            		text = SGSMessages.getClientString(SGSMessages.UIResult_NeedInputResult2, request); 
            	}
            }
            chartConfigurationParams.put("emptyResultText", text);
        }
	    
	    chartConfigurationParams.put("isTimeSeries", chartData.isTimeSeries);
	    
	    if (chartData.includesAverage) {
	    String text = SGSMessages.getClientString(SGSMessages.UIResult_Average, request);
	    chartConfigurationParams.put("averageMessage", text);
	    }
	    return chartConfigurationParams;
	}
	
	/**
	 * Splits a bracketed list into series names paired by position with a bracketed colour list;
	 * names without a colour get null. String.split drops a trailing empty entry, so a trailing
	 * comma adds "" back: "[a,]" gives a and "". "%2c" in a name becomes a comma.
	 */
	private static void buildSeriesValToColorMap(String seriesValsStr, Map<String, String> seriesDataItemVals, String colors) {
		seriesValsStr = seriesValsStr.substring(1, seriesValsStr.length()-1);
		List<String> seriesList = new ArrayList<String>();
		seriesList.addAll(Arrays.asList(seriesValsStr.split(",")));
		if(seriesValsStr.endsWith(","))
			seriesList.add("");
		
    	String colorsID = colors;
		List<String> colorsList = new ArrayList<String>();
    	if(null != colorsID && (!colorsID.isEmpty()) && colorsID.startsWith("[")){
    		colorsID = colorsID.substring(1, colorsID.length()-1);
    		colorsList = Arrays.asList(colorsID.split(","));
    	}
    	
		Iterator<String> iter = colorsList.iterator();
		for(String seriesVal: seriesList){
			seriesDataItemVals.put(seriesVal.contains("%2c") ? seriesVal.replace("%2c", ",") : seriesVal, iter.hasNext() ? iter.next() : null);
		}
	}
	
	/**
	 * Same splitting as the colour map, pairing each series with a y axis. A missing axis or
	 * "null" in any case becomes "Y". Names are used as they are, without turning "%2c" into a
	 * comma.
	 */
	private static void buildSeriesValToYAxisMap(String seriesValsStr, Map<String, String> seriesDataItemYAxis, String yAxes) {
		 seriesValsStr = seriesValsStr.substring(1, seriesValsStr.length()-1);
	     List<String> seriesList = new ArrayList<String>();
	     seriesList.addAll(Arrays.asList(seriesValsStr.split(",")));
	     if(seriesValsStr.endsWith(",")) {
	         seriesList.add("");
	     }

	     String colorsID = yAxes;
	     List<String> colorsList = new ArrayList<String>();
	     if(null != colorsID && (!colorsID.isEmpty()) && colorsID.startsWith("[")){
	   		colorsID = colorsID.substring(1, colorsID.length() - 1);
	   		colorsList = Arrays.asList(colorsID.split(","));
	     }
    
	     Iterator<String> iter = colorsList.iterator();
	     for(String seriesVal: seriesList) {
	    	 String yAxis = "Y";
	    	 if (iter.hasNext()) {
			     String value = iter.next();
			     if ((value != null) && !("null".equalsIgnoreCase(value))) {
				     yAxis = value;
			     }
	    	 }
	         seriesDataItemYAxis.put(seriesVal, yAxis);
	     }
	}

	/**
	 * Handles the view routes of a report or query. An archived data source gets 400 with a
	 * message. After that, "view/gadget", "view/partial" and "view" are matched against the end of
	 * the path; any other path does nothing.
	 */
	public static void doResultsGet(HttpRequest request, HttpResponse response, IResultService resultService, Logger rawResultServiceLogger) throws IOException {
	    QueryBean query = resultService.getQuery();
        EndpointBean dataSource = query.getEndpoint();
        if (dataSource.isArchived()) {
            String message = SGSMessages.getClientString(SGSMessages.WebUI_DataSourceForReportIsArchived, ServletThreadContext.getCurrent().getServletRequest(), new Object[]{dataSource.getTitle()});
            response.setEntity(new StringEntity(message, "UTF-8"));
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
            return;
        }
	    
		ReportDefinitionBean repDef = resultService.getReportDefinition();
		
        // Edge case: SPARQL query custom attribute fix
        String qbString = query.getQueryBuilderOutput();   
		Map<String, String> customAttributeVariableNameMap = new HashMap<String, String>();
        String queryString = query.getQueryString();
	    String prefix = Utils.getCustomAttributePrefix(queryString);
        // For SPARQL queries with a custom attribute prefix, the query builder output is replaced
        // when the fix returns a new string.
        if(query.isSparqlQuery() && qbString != null && prefix != null) {
        	// fix the custom attribute types stored in the query builder output
        	String builderOutput = Utils.fixCustomAttributesInBuilderOutputString(qbString, MetaModelManager.getInstance(), query.getEndpoint(), prefix, null);
        	if(builderOutput != null) {
        		query.setQueryBuilderOutput(builderOutput); 
	            List<VariableBean> variables = query.getDataTypes();
				if (variables != null) {
					for (VariableBean vb : variables) {
						String name = vb.getName();
						String correctedVariableName = customAttributeVariableNameMap.get(name);
						if (correctedVariableName != null) {
							vb.setName(correctedVariableName);
						}
					}
				}
        	}
        }
    
		HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
		HttpServletResponse servletResponse = ServletThreadContext.getCurrent().getServletResponse();
		String contextPath = servletRequest.getContextPath();
        String path;
        String requestURI = servletRequest.getRequestURI();
        if (repDef != null) {
            String repDefStr = "Getting results for report: "+repDef.getReportDefinitionURL(); //$NON-NLS-1$
            rawResultServiceLogger.info(repDefStr);
            repDef.setLocale(StringUtils.toLanguageTag(servletRequest.getLocale()));
            // Cuts off the context path, the word "reportdefinition" and the one character before
            // it, leaving the rest of the URI; later code only checks the end of this path.
            int uriIndex = contextPath.length()+"reportdefinition".length()+1;
            path = requestURI.substring(uriIndex);
        } else if (requestURI.contains("report") && !requestURI.contains(QUERY_PATH)) {
	        	path = requestURI.substring(contextPath.length()+"report".length());
		} else {
            int uriIndex = contextPath.length()+QUERY_PATH.length();
		    	path = requestURI.substring(uriIndex);
        }
		
		if (query != null && query.getEndpoint() != null) {
			try {
				int repDefId = -1;
				String repDefIdParam = servletRequest.getParameter("report");
				if (repDefIdParam != null) {
					// A non-numeric report parameter throws here and ends in the internal error
					// response of the outer catch.
					repDefId  = Integer.parseInt(repDefIdParam);
					String repId = "Report id: "+repDefId; //$NON-NLS-1$
					rawResultServiceLogger.info(repId);
				}
				
				// Without a report from the service, a numeric report id loads the definition from
				// the "model2" store in TURTLE format.
				if (repDef == null && repDefId >= 0) {
					ITDBResourceStore modelStore = (ITDBResourceStore) ServletThreadContext.getCurrent().getServlet().getServletContext().getAttribute("model2");
					repDef = TDBReportDefinitionResourceOperations.getReportDefinition(modelStore, repDefId, "TURTLE");
					if (repDef != null) {
					    String repDefStr = "Getting results for query: " + repDef.getReportDefinitionURL(); //$NON-NLS-1$
					    rawResultServiceLogger.info(repDefStr);
					}
				}

				// custom view/visualization id
				ReportVisualizationBean reportViz = null;
				String vizIdParam = servletRequest.getParameter("viz");
				reportViz = repDef != null ? repDef.getReportVisualization(vizIdParam) : null;

				ViewQueryUtil viewQueryUtil = new ViewQueryUtil(servletRequest, repDef, vizIdParam);
				Map<String,Object> chartConfig = viewQueryUtil.getConfigurationParameters();
				// A gadget view with no report definition returns without writing anything.
				if (path.endsWith("view" + GADGET_PATH)) {
					if (repDef != null) {
                        GadgetViewStateUtil gadgetViewUtil = new GadgetViewStateUtil(query, repDef);
					    gadgetViewUtil.dispatch(servletRequest, servletResponse);
					}
					return;
		        } else if (path.endsWith("view" + PARTIAL_PATH)) {
	            // pageIndex selects the table rendering; init, dd and fields pass through to
	            // buildUIResult.
	            boolean renderAsTable = servletRequest.getParameter("pageIndex") != null;
	            boolean initTable = servletRequest.getParameter("init") != null;
	            boolean drilldown = servletRequest.getParameter("dd") != null;
	            String fields = servletRequest.getParameter("fields");
	    		String[] values = servletRequest.getParameterValues("gadgetMode");
	            boolean reconfigure = servletRequest.getParameterValues("reconfigure") != null;
	    		UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(servletRequest);
	    		// A private report in gadget mode is shown only to admins, contributors or the
	    		// creator, or when the creator is a functional user. Other users get a 200
	    		// response whose body is the "not available" message in bold.
	    		if (repDef != null && "private".equals(repDef.getVisibility()) && ownerAccount != null && 
	    				values != null && values.length > 0 && values[0].equals("true")) {
	    			String userURL = ownerAccount.getUserURL();
	    			boolean isAdmin = servletRequest.isUserInRole("ReportManager") ||
	    					servletRequest.isUserInRole("JazzAdmins");
	    			boolean isOwnerOrContributor = userURL != null && repDef.isContributorOrCreator(userURL);
	    			if (!isAdmin && !isOwnerOrContributor && !repDef.isCreatorAFunctionalUser()) {
	    				String clientMsg = SGSMessages.getClientString("WebUI_Gadget_Report_Not_Available", servletRequest);
	    				response.setHeader("Content-Type", "text/html");
	    				response.setStatusCode(HttpStatus.SC_OK);
	    				StringEntity entity = new StringEntity("<b>" + clientMsg + "</b>", servletRequest.getCharacterEncoding());
	    				response.setEntity(entity); 
	    				return;
	    			}
	    		}
				if (repDef != null && !renderAsTable) {
					final IQueryResults queryResults = resultService.queryEndpoint(request, response, query, 1);
					// A null result with an LQE authorization failure keeps the response already
					// set by queryEndpoint.
					if (queryResults == null && checkLQEUnauth(response)) {
						return;
					}
					String chartType = viewQueryUtil.getChartType();
					if(null != chartType)
					    chartConfig.put("type", chartType);
					
					modifyChartConfigurationParameters(servletRequest, repDef, reportViz, query, queryResults, chartConfig, rawResultServiceLogger);
					for (String attr : chartConfig.keySet()) {
						servletRequest.setAttribute(attr, chartConfig.get(attr));
					}
					// A width or height that is not an integer becomes 0.
					if (servletRequest.getParameter("width") != null) {
						try {
							Integer width = Integer.parseInt(servletRequest.getParameter("width"));
							servletRequest.setAttribute("width", width);
						} catch (Exception e) {
						    servletRequest.setAttribute("width", 0);
						}
					}
					if (servletRequest.getParameter("height") != null) {
						try {
							Integer height = Integer.parseInt(servletRequest.getParameter("height"));
							servletRequest.setAttribute("height", height);
						} catch (Exception e) {
                            servletRequest.setAttribute("height", 0);
                        }
					}
					boolean showDetails = Boolean.valueOf(servletRequest.getParameter("detail"));
                    servletRequest.setAttribute("detail", showDetails);
					AppContainerServletUtil.forwardRequest(CHART_VIEW_PARTIAL_JSP, request, response, servletRequest, servletResponse);
					return;
				}
				
            // Without a report, or when rendering as a table, the partial HTML table is written to
            // the response.
            buildUIResult(request, response, resultService, query, repDef, reportViz, false, 
                		  reconfigure, initTable, drilldown, fields, customAttributeVariableNameMap);
     		response.setHeader("Content-Type", "text/html");
     		return;
	         } else if (path.endsWith("view")) {
				// A table-typed view forwards to the table page without querying here.
				if("table".equals(chartConfig.get("type"))) {
					servletRequest.setAttribute("partial", RESULTS_PARTIAL_JSP);
					removeUriVariables(query);
					servletRequest.setAttribute("query", query);
					setAttributeUsingRequestParameter(servletRequest, "maxRows");
					AppContainerServletUtil.forwardRequest(TABLE_VIEW_JSP, request, response, servletRequest, servletResponse);
					return;
				}
				
				String mode = (String) chartConfig.get("mode");
				String imageFormat = (String) chartConfig.get("type"); //$NON-NLS-1$
				ViewQueryUtil.ImageResponse reportImage = null;
				// preview, thumb and icon modes may supply an image directly. Without one, the
				// chart is computed and either rendered to an image of imgType or forwarded to the
				// chart page.
				if ("preview".equals(mode)) { //$NON-NLS-1$
					reportImage = viewQueryUtil.getPreviewImage(servletRequest, imageFormat);
				} else if ("thumb".equals(mode)) { //$NON-NLS-1$
					reportImage = viewQueryUtil.getThumbNailImage(servletRequest, imageFormat);
				} else if ("icon".equals(mode)) { //$NON-NLS-1$
					reportImage = viewQueryUtil.getIconImage();
				}
				if (reportImage == null) {
 					final IQueryResults queryResults = resultService.queryEndpoint(request, response, query, 1);
					modifyChartConfigurationParameters(servletRequest, repDef, reportViz, query, queryResults, chartConfig, rawResultServiceLogger);
					for (String attr : chartConfig.keySet()) {
						servletRequest.setAttribute(attr, chartConfig.get(attr));
					}
					String imgType = (String)chartConfig.get("imgType");
					if (imgType != null && !imgType.isEmpty()) {
					     String[] acceptableFormats = new String[]{"image/"+imgType}; //$NON-NLS-1$
					     String clientLocale = servletRequest.getLocale().toString();
					     try {
					     	ChartRenderProvider crp = new ChartRenderProvider();
					     	Map<String,String[]> debugParameters = new HashMap<String, String[]>();
					     	String debugPort = servletRequest.getParameter("debugPort");
					     	debugParameters.put("debugPort", new String[]{debugPort});
					        ChartRenderProvider.TypedImage typedImage = crp.getChartImage(servletRequest, chartConfig, clientLocale, acceptableFormats, debugParameters);
					        response.setHeader("Content-Type", typedImage.getContentType()); //$NON-NLS-1$
					        byte[] buf = typedImage.getImageBytes();
					        response.setHeader("Content-Length", String.valueOf(buf.length)); //$NON-NLS-1$
					        response.setEntity(new ByteArrayEntity(buf));
					     } catch(Error e){
							rawResultServiceLogger.error(ErrorMsgWithCode.getExceptionMsg("RawResultService_catch_exception"),e); //$NON-NLS-1$
							HttpErrHandler.internalError(request, response, ErrorMsgWithCode.getExceptionCode("RawResultService_catch_exception"), ErrorMsgWithCode.getClientExceptionMsg("RawResultService_catch_exception", ServletThreadContext.getCurrent().getServletRequest()), e);
						}
					} else {
						AppContainerServletUtil.forwardRequest(CHART_VIEW_JSP, request, response, servletRequest, servletResponse);
					}
					return;
				}
				reportImage.processResponse(servletRequest.getServletContext(), servletResponse);
	         }
			} catch (Exception e) {
				rawResultServiceLogger.error(ErrorMsgWithCode.getExceptionMsg("RawResultService_catch_exception"),e); //$NON-NLS-1$
				HttpErrHandler.internalError(request, response, ErrorMsgWithCode.getExceptionCode("RawResultService_catch_exception"), ErrorMsgWithCode.getClientExceptionMsg("RawResultService_catch_exception", ServletThreadContext.getCurrent().getServletRequest()), e);
			}
		}
	}

	/**
	 * Copies each named request parameter into a request attribute of the same name; a missing
	 * parameter is null, fails the instanceof check and is skipped.
	 */
	public static void setAttributeUsingRequestParameter(
			HttpServletRequest servletRequest, String... names) {
		for(String name : names) {
			Object value = servletRequest.getParameter(name);
			if (value instanceof String) {
				servletRequest.setAttribute(name, value);
			}
		}
	}

	/**
	 * Add a parameter name and value to the servlet request
	 * 
	 * @param servletRequest
	 * @param paramName
	 * @param paramValue
	 */
	public static void addToParameterMap(HttpServletRequest servletRequest, String paramName, String paramValue) {
		// pName and pVal are parallel arrays: the new pair is appended to both, so it pairs by
		// index only when the existing arrays have the same length.
		String[] names = servletRequest.getParameterValues("pName");
		if(names == null)
			names = new String[0];
		String[] values = servletRequest.getParameterValues("pVal");
		if(values == null)
			values = new String[0];
		List<String> pNames = new ArrayList<String>(Arrays.asList(names));
		List<String> pValues = new ArrayList<String>(Arrays.asList(values));
		pNames.add(paramName);
		pValues.add(paramValue);
		
		@SuppressWarnings("unchecked")
        Map<String,String[]> map = servletRequest.getParameterMap();
		map.put("pName", pNames.toArray(new String[0]));
		map.put("pVal", pValues.toArray(new String[0]));
	}

	/**
	 * Handles the results routes. "results/partial" writes the table partial and
	 * "results/partialChart" the chart partial; any other path redirects until it carries
	 * pageIndex and then forwards to the full results page.
	 */
	public static void doResultsUIGet(HttpRequest request, HttpResponse response, IResultService resultService, Logger rawResultServiceLogger) throws IOException {
	    QueryBean query = resultService.getQuery();    
		ReportDefinitionBean repDef = resultService.getReportDefinition();
		HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
		HttpServletResponse servletResponse = ServletThreadContext.getCurrent().getServletResponse();
        String contextPath = servletRequest.getContextPath();
        String path = null;
        
        String requestURI = servletRequest.getRequestURI();
        boolean previewQuery = false;
        boolean configureChart = false;
        if (repDef != null) {
            repDef.setLocale(StringUtils.toLanguageTag(servletRequest.getLocale()));
            // For a report, the path is cut after "reportdefinition" only when the URI contains
            // that word; otherwise the report and query rules below apply.
            if (requestURI.indexOf("reportdefinition") != -1) {
                int uriIndex = contextPath.length()+"reportdefinition".length()+1;
                path = requestURI.substring(uriIndex);
            }
        }
        if (path == null) {
            if (requestURI.contains("report") && !requestURI.contains(QUERY_PATH)) {
                int uriIndex = contextPath.length()+"report".length();
                path = requestURI.substring(uriIndex);
                String[] action = servletRequest.getParameterMap().get("action");
                // we need paramater passed in, don't do a redirect here
                if (action != null && action[0].equals("preview")) {
                    path = RESULTS_PATH + PARTIAL_PATH;
                    previewQuery = true;
                }
                else if (action != null && action[0].equals("configureChart")) {
                    path = RESULTS_PATH + PARTIAL_CHART_PATH;
                    configureChart = true;
                }
            } else {
                int uriIndex = contextPath.length()+QUERY_PATH.length();
                path = requestURI.substring(uriIndex);
            }
        }
        PageUtils.instrumentDebugMode(servletRequest);
		if (query != null && query.getEndpoint() != null) {
			try {
				// Adds the remote user as a "userids" pair to the pName/pVal parameters.
				addToParameterMap(servletRequest, "userids", servletRequest.getRemoteUser());
				servletRequest.setAttribute("query", query);
				
				ReportVisualizationBean reportViz = null;
				if (repDef != null) {
					String vizIdParam = servletRequest.getParameter("viz");
					// Without a viz parameter, the default chart visualization is used; when none
					// is found, the default visualization.
					if ( vizIdParam == null ) {
					    reportViz = repDef.getDefaultChartVisualization(); 
					}
					else {
					    reportViz = repDef.getReportVisualization(vizIdParam); 
					}
					if ( reportViz == null ) {
					    reportViz = repDef.getDefaultVisualization(); 
					}
				}
				
				if (path.endsWith(RESULTS_PATH + PARTIAL_PATH)) {
					if (repDef == null) {
						repDef = (ReportDefinitionBean)servletRequest.getAttribute("report"); // queries don't use this
					}
					buildUIResult(request, response, resultService, query, repDef, reportViz, previewQuery, false, false, false, null, null);
		            response.setHeader("Content-Type", "text/html");
					return;
				} else if (path.endsWith(RESULTS_PATH + PARTIAL_CHART_PATH)) {
				    boolean autoConfigure = Boolean.parseBoolean((String)servletRequest.getAttribute("autoConfigure"));
			    	ViewQueryUtil viewQueryUtil = new ViewQueryUtil(servletRequest, repDef, (reportViz != null) ? reportViz.getID() : null, autoConfigure);
					Map<String,Object> chartConfig = viewQueryUtil.getConfigurationParameters();
					
					IQueryResults queryResults = null;
					// isTimeSeries must be present as a Boolean. A time series with no usable
					// count or series is charted from empty results, which skips the endpoint
					// query and shows the matching message.
					boolean isTimeSeries = (Boolean)chartConfig.get("isTimeSeries");
					String count = (String) chartConfig.get("count");
					String series = (String)chartConfig.get("series");
					queryResults = isTimeSeries && (count.equals(AUTOMATIC) || count.equals(EMPTY_CATEGORY) || series.equals(EMPTY_SERIES)) ? new QueryResults(null, query) : resultService.queryEndpoint(request, response, query, 1);
					
					modifyChartConfigurationParameters(servletRequest, repDef, reportViz, query, queryResults, chartConfig, rawResultServiceLogger);
					for (String attr : chartConfig.keySet()) {
						servletRequest.setAttribute(attr, chartConfig.get(attr));
					}
					
                    // A report outside chart configuration gets the view partial; queries and
                    // chart configuration get the editing partial.
                    if ((repDef != null) && !configureChart) {
                        AppContainerServletUtil.forwardRequest(CHART_VIEW_PARTIAL_JSP, request, response, servletRequest, servletResponse);
                    } else {
                        AppContainerServletUtil.forwardRequest(CHART_PARTIAL_JSP, request, response, servletRequest, servletResponse);
                    }
					return;
				}

				String uri = request.getRequestLine().getUri();
				String pageIndexParam = "pageIndex=";
				int i = uri.indexOf('?');
				// The redirect keeps the path but drops the existing query string, except reportID
				// and copyReportID, which are re-added with line breaks removed so the Location
				// header stays on one line.
				if(i==-1 || uri.indexOf(pageIndexParam)==-1){
					String redirectUri;
					if (i == -1) {
						redirectUri = uri + '?';
					} else {
						redirectUri = uri.substring(0, i+1); 
					}
					redirectUri += pageIndexParam + 0;
					String report = servletRequest.getParameter("reportID");
					if (report != null) {
						report = report.replaceAll("[\\r\\n]+", "");
						redirectUri += "&reportID=" + report;
					}
					report = servletRequest.getParameter("copyReportID");
					if (report != null) {
					    report = report.replaceAll("[\\r\\n]+", "");
						redirectUri += "&copyReportID=" + report;
					}
					response.setStatusCode(HttpStatus.SC_TEMPORARY_REDIRECT); // 307
					response.setHeader("Location", redirectUri);
					return;
				}
				// final results
				ReportDefinitionBean repDefBean = new ReportDefinitionBean();

				// Custom Views on reports is not yet enabled -- force private for now
				repDefBean.setVisibility("private");
				servletRequest.setAttribute("report", repDefBean);
				servletRequest.setAttribute("resourceBean", repDefBean);
				servletRequest.setAttribute("serverPath", AppConfiguration.getInstance().getAppURL());
				
				Map<String, String> labelToUriNamesMap = removeUriVariables(query);
				servletRequest.setAttribute("labelToUriNamesMap", labelToUriNamesMap);
				
				servletRequest.setAttribute("partial", RESULTS_PARTIAL_JSP);
				servletRequest.setAttribute("partialChart", CHART_PARTIAL_JSP);
				servletRequest.setAttribute("supportQueryEditing", AppConfiguration.getInstance().shouldAllowQueryEditing());

				AppContainerServletUtil.forwardRequest(RESULTS_JSP, request, response, servletRequest, servletResponse);
				return;
			} catch (Exception e) {
				rawResultServiceLogger.error(ErrorMsgWithCode.getExceptionMsg("RawResultService_catch_exception"),e); //$NON-NLS-1$
				HttpErrHandler.internalError(request, response, ErrorMsgWithCode.getExceptionCode("RawResultService_catch_exception"), 
						ErrorMsgWithCode.getClientExceptionMsg("RawResultService_catch_exception", 
						ServletThreadContext.getCurrent().getServletRequest()), e);
			}
		}
	}
	
	/**
	 * Key under which the built UIResult is stored on the query results and found again on later
	 * requests.
	 */
	private static String getUIResultDataKey() {
		return UIResult.class.getSimpleName();
	}

	private static String LQE_AUTH_REQUIRED_CODE = ErrorMsgWithCode.getExceptionCode("ResultBaseService_LQE_authorization_required");
	/**
	 * True only for a 401 response whose "substatus" header equals the LQE authorization code,
	 * ignoring case; callers then leave that response unchanged.
	 */
	private static boolean checkLQEUnauth(HttpResponse httpResponse) {
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
			Header substatusH = httpResponse.getFirstHeader("substatus");
			if (substatusH != null) {
				String substatus = substatusH.getValue();
				if (substatus.equalsIgnoreCase(LQE_AUTH_REQUIRED_CODE)) {
					return true;
				}
			}
		}
		return false;
	}

	final static String DISPLAY_NAME = "_displayName";

	/**
	 * Build user data for the UI results page and populate the httpResponse with the partial HTML content
	 * for the results page.
	 *  
	 * @param httpRequest
	 * @param httpResponse
	 * @param resultService
	 * @param query
	 * @param report
	 * @param reportViz
	 * @param previewQuery
	 * @param initTable
	 * @param drilldown
	 * @throws IOException 
	 * @throws InvalidEndpointException 
	 * @throws InvalidDataTypeException 
	 * @throws SGGeneralException 
	 */
	private static void buildUIResult(HttpRequest httpRequest, HttpResponse httpResponse, IResultService resultService, 
			QueryBean query, ReportDefinitionBean report, ReportVisualizationBean reportViz, boolean previewQuery, boolean reconfigureQuery, boolean initTable, boolean drilldown, String fields, Map<String, String> variableNameMap) throws IOException, InvalidEndpointException, InvalidDataTypeException, SGGeneralException {

		// The query, and possibly the report, are changed before querying when drilling down.
		HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
		
		if (drilldown) {
			IMetaModelManager metamodel = MetaModelManager.getInstance();
			UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(servletRequest);
			// Without an account on the request, WhoAmIService is run to obtain one.
			if (ownerAccount == null) {
			    WhoAmIService whoAmIService = new WhoAmIService();
			    whoAmIService.service(null, httpRequest, httpResponse);
	            ownerAccount = whoAmIService.getUserAccount(httpRequest, httpResponse);
			}
			String userURL = HttpUtil.getUserURL(ownerAccount);
			Locale locale = servletRequest.getLocale();
			// When modifiers are cleared from the query builder output, the report is dropped, so
			// the result is built from the query alone.
			if (query.clearModifiersInQueryBuilderOutput(metamodel, userURL, locale, fields)) {
				report = null;
			}
		}

		// RELM specific - set the system parameters as runtime parameters
		if(query.isRelmQuery()) {
			RelmQueryUtils.setSystemParametersToRuntimeParameter(report);
		}
		
		String requestURI = httpRequest.getRequestLine().getUri();
		boolean clearCache = servletRequest.getParameter("clearCache") != null;
		// Removes the disk-cached results and strips the clearCache parameter from the URI passed
		// on, so links in the partial do not clear the cache again.
		if(clearCache) {
			final QueryRunner runner = new QueryRunner(
					(BaseRestService) resultService, query, QueryRunner.CachingType.DiskCaching, 1);
			runner.removeCachedResults();
			if (requestURI.indexOf("?clearCache=true&")>=0) {
				requestURI = requestURI.replace("clearCache=true&", "");
			} else {
				requestURI = requestURI.replace("&clearCache=true", "");
			}
		}

		IQueryResults queryResults = resultService.queryEndpoint(httpRequest, httpResponse, query, 1);

		if (queryResults != null && queryResults.getQueryResponseError() == null) {
			httpResponse.setStatusCode(HttpStatus.SC_OK);
			String charset = queryResults.getResultsCharSet();

			final String dataKey = getUIResultDataKey();
			Object data = queryResults.getData(dataKey);
			UIResult result = null;
			int resultsAge = queryResults.getResultsAgeInSeconds();
			
			// A stored UIResult is reused only while it is valid and its query's modified value
			// equals the current one; otherwise the results are transformed again and the new
			// UIResult replaces it.
			if (data instanceof UIResult && ((UIResult)data).isValid()
					&& queryResults.getQuery().getModified().equals(query.getModified())
					) {
				result = (UIResult) data;
			} else {
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataServiceUtil.runStAXTransformation(httpRequest, httpResponse, queryResults,
				        baos, charset, query, "UI_DATA_SERVICE");

    		    // A failing transformation leaves its error status on the response, and nothing
    		    // else is written.
    		    if (httpResponse.getStatusLine() != null && httpResponse.getStatusLine().getStatusCode() >= 400) {
	                return;
    		    }

    		    Reader reader = new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()), charset);
				BufferedReader resultReader = new BufferedReader(reader);

				result = new UIResult(query, report, reportViz, resultReader, previewQuery, reconfigureQuery);
				result.setTruncationCount(queryResults.resultsTruncated());
                queryResults.setData(dataKey, result);
			}

			String[] values = servletRequest.getParameterValues("gadgetMode");
			result.enableGadgetMode(values != null && values.length > 0 && values[0].equals("true"));
			String partialResult = result.getPartialResult(query, requestURI, ServletThreadContext.getCurrent().getServletRequest(), initTable,resultsAge,queryResults.isLqeCacheHit(),queryResults.getLqeQueryExecTime());
			
			StringEntity entity = new StringEntity(partialResult, charset);
			httpResponse.setEntity(entity); 
		} else {
			// An LQE authorization failure keeps the 401 response; other failures give 400 with
			// the query error, or a generic message when there are no results.
			if (checkLQEUnauth(httpResponse)) {
				return;
			}
			httpResponse.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			final String errorMsg = queryResults == null? SGSMessages.getString("RawResultService_catch_exception"):Utils.encodeForHTML(queryResults.getQueryResponseError()); //$NON-NLS-1$
			httpResponse.setEntity(new StringEntity(errorMsg));
		}
		
	}
	
    public static Map<String, String> removeUriVariables(QueryBean query) {
        return removeUriVariables(query.getDataTypes());
    }

	/**
	 * Remove any uri variables that correspond to a string label variable 
	 * 
	 * @param variables
	 * @return
	 */
	public static Map<String, String> removeUriVariables(List<VariableBean> variables) {
	    // Returns label name to URI name, for example "owner_title" to "owner". The matched URI
	    // variables are removed from the given list, which is modified in place.
	    Map<VariableBean,VariableBean> labelToUriVariableMap = findLabelToCorrespondingUriVariables(variables);
	    Map<String, String> labelToUriNamesMap = new HashMap<String, String>();
	    for(Map.Entry<VariableBean, VariableBean> labelVar : labelToUriVariableMap.entrySet()){
	        labelToUriNamesMap.put(labelVar.getKey().getName(), labelVar.getValue().getName());
	    }
		
	    if (labelToUriVariableMap != null && !labelToUriVariableMap.isEmpty()) {
	        variables.removeAll(labelToUriVariableMap.values());
	    }
	    return labelToUriNamesMap;
	}

	/**
	 * Get a list of uri variables that would be removed by the removeUriVariables call
	 *  
	 * @param variables
	 * @return
	 */
	public static Collection<VariableBean> getUriVariablesToBeRemoved(List<VariableBean> variables) {
		// Same matching as removeUriVariables, without changing the list.
		Set<VariableBean> allToBeRemoved = new HashSet<VariableBean>();
		Map<VariableBean,VariableBean> labelToUriVariableMap = findLabelToCorrespondingUriVariables(variables);
		if (labelToUriVariableMap != null && !labelToUriVariableMap.isEmpty()) {
			allToBeRemoved.addAll(labelToUriVariableMap.values());
		}
		return allToBeRemoved;
	}

	public static Collection<VariableBean> getConsecutiveVariablesWithSameLabelToBeRemoved(List<VariableBean> variables, String queryBuilderOutput) {
		// For each run of consecutive same-label columns, every column except the first is
		// returned; the list is not changed.
		Set<VariableBean> allToBeRemoved = new HashSet<VariableBean>();
		Map<String, List<VariableBean>> nameToVariables = findConsecutiveVariablesWithSameLabel(variables, queryBuilderOutput);
		for(String name : nameToVariables.keySet()){
			List<VariableBean> list = nameToVariables.get(name);
			List<VariableBean> toBeRemoved = new ArrayList<VariableBean>(list);
			if (list.size() > 1) {
				// Remove all but the first one
				toBeRemoved.remove(0);
				allToBeRemoved.addAll(toBeRemoved);
			}
		}
		return allToBeRemoved;
	}
	
	/**
	 * Remove the variable for the consective columns with the same display label when the columns' positions in query builder output is consecutive
	 * 
	 * For example, Summarize, arraylabel, arraylabel, numeric or numeric, arraylabel, arraylabel, string
	 * In both cases, the redundant columns are to be removed
	 * 
	 * @param variables
	 */
	public static void removeConsecutiveVariablesWithSameLabel(List<VariableBean> variables, String queryBuilderOutput) {
		// Removes every column except the first of each run, modifying the list in place.
		Map<String, List<VariableBean>> nameToVariables = findConsecutiveVariablesWithSameLabel(variables, queryBuilderOutput);
		for(String name : nameToVariables.keySet()){
			List<VariableBean> list = nameToVariables.get(name);
			List<VariableBean> toBeRemoved = new ArrayList<VariableBean>(list);
			if (list.size() > 1) {
				// Remove all but the first one
				toBeRemoved.remove(0);
				variables.removeAll(toBeRemoved);
			}
		}
	}

    /**
     * From a list of variables, find the ones that are consecutive and have the same label
     * 
     * @param dataTypes
     * @return
     */
    public static Map<String, List<VariableBean>> findConsecutiveVariablesWithSameLabel(List<VariableBean> dataTypes, String queryBuilderString) {
        // Groups variables by label in list order. A break in position moves the earlier run to
        // the key label plus a counter and starts a new run. Runs shorter than 2 are dropped.
        // Labels X at positions 1, 2 and 4 give {"X0": [pos1, pos2]}. The counter is shared by all
        // labels.
        List<VariableBean> variables = excludeColumnWithModifier(dataTypes, queryBuilderString);
        Map<String, List<VariableBean>> map = new HashMap<String, List<VariableBean>>();
        int groupIndex = 0;
        for(int i=0; i<variables.size(); i++) {
            VariableBean var = variables.get(i);
            String label = var.getLabel();
            if(label != null) {
                List<VariableBean> list = map.get(label);
                if (list == null) {
                    list = new ArrayList<VariableBean>();
                    map.put(label, list);
                }
                else {
                    VariableBean lastVar = list.get(list.size()-1);
                    if (lastVar.getPosition()+1 != var.getPosition()) {
                        String groupLabel = label + groupIndex ++;
                        map.put(groupLabel, list);
                        list = new ArrayList<VariableBean>();
                        map.put(label, list);
                    }
                }
                list.add(var);
            }
        }
        List<String> nonGroupLabels = new ArrayList<String>();
        for(String label : map.keySet()){
            List<VariableBean> list = map.get(label);
            if (list.size() < 2) {
                nonGroupLabels.add(label);
            }
        }
        for (String label : nonGroupLabels) {
            map.remove(label);
        }
        return map;
    }

	/**
	 * Exclude columns with aggregation modifier, these columns should not be consecutive columns with same label
	 * @param variables
	 * @param queryBuilderString
	 * @return
	 */
	private static List<VariableBean> excludeColumnWithModifier(List<VariableBean> variables, String queryBuilderString) {
		// Returns the input list itself when either argument is null; otherwise it returns a copy
		// without the aggregated columns.
		if(variables == null || queryBuilderString == null)
			return variables;
		
		List<VariableBean> varList = new ArrayList<VariableBean>();
		varList.addAll(variables);
		JsonNode queryBuilderOutput = JSONUtils.load(queryBuilderString);
		JsonNode queryBuilder = queryBuilderOutput.get(QueryBuilderConstants.queryBuilder);
		JsonNode resultColumns = queryBuilder.get(QueryBuilderConstants.resultColumns);
		for(int index = 0; index < resultColumns.size(); index++) {
			JsonNode resultColumn = resultColumns.get(index);
			JsonNode columnMap = resultColumn.get(QueryBuilderConstants.resultColumn);
			String modifier = JSONUtils.getString(columnMap, QueryBuilderConstants.modifier);
			String name = JSONUtils.getString(columnMap, QueryBuilderConstants.variableName);
			// Each result column with a non-empty modifier removes the first variable of the same
			// name, ignoring case.
			if (modifier != null && modifier.length() > 0 && name != null) {
				for (int i=0; i<varList.size(); i++) {
					VariableBean var = varList.get(i);
					String varName = var.getName();
					if (name.equalsIgnoreCase(varName)) {
						varList.remove(i);
						break;
					}
				}
			}
		}
		return varList;
	}
    
	/**
	 * Find a collection of label variables (xsd:string) to their corresponding uri variable (xsd:anyURI)
	 * 
	 * @param variables
	 * @return
	 */
	public static Map<VariableBean,VariableBean> findLabelToCorrespondingUriVariables(List<VariableBean> variables) {
		// URI variables are indexed by lower-case name, and none means no pairs.
		Map<VariableBean,VariableBean> map = new HashMap<VariableBean,VariableBean>();
		Map<String, VariableBean> uriVariableMap = new HashMap<String, VariableBean>();
		for (VariableBean variable : variables) {
			if ("xsd:anyURI".equals(variable.getType())) {
				uriVariableMap.put(variable.getName().toLowerCase(Locale.ENGLISH), variable);
			}
		}
		if (uriVariableMap.isEmpty()) {
			return map;
		}
		// A string-typed name ending in "title" or "label", optionally after '_', pairs with the
		// URI variable named by the rest. "owner_title" and "ownerlabel" both pair with "owner".
		// Only the first suffix that matches is tried.
		String[] nameSufix = new String[] {"title", "label"};
		for(VariableBean variable : variables){
			String name = variable.getName().toLowerCase(Locale.ENGLISH);
			for (int i=0; i<nameSufix.length; i++) {
				if (name.endsWith(nameSufix[i])) {
					int index = name.length()-nameSufix[i].length();
					if (index>0 && name.charAt(index-1) == '_') {
						index --;
					}
					String prefix = name.substring(0, index);
					VariableBean uriVariable = uriVariableMap.get(prefix);
					String type = variable.getType().toLowerCase(Locale.ENGLISH);
					if (uriVariable != null && type.startsWith("xsd:") && type.endsWith("string")) {
						map.put(variable, uriVariable);
					}
					break;
				}
			}
		}
		return map;
	}

	public static Map<String, VariableBean> getHiddenVariables(QueryBean query, ReportDefinitionBean report) {
		return getHiddenVariables(query.getDataTypes(), report);
	}

	/**
	 * Get a map of the hidden variables in the query.  If a report definition is
	 * provided, variables not in the report variables list are considered hidden.
	 * If a variable name ends in _displayName, the variable with the same name minus
	 * _displayName is also hidden.
	 *   
	 * @param queryVars
	 * @param report (may be null)
	 * @return
	 */
	public static Map<String, VariableBean> getHiddenVariables(List<VariableBean> queryVars, ReportDefinitionBean report) {
		// With a report, every query variable missing from the report's variable list is hidden;
		// without one, the variables' own hidden flag decides.
		Map<String, VariableBean> hiddenVariables = new HashMap<String, VariableBean>();

		if (report != null) {
			List<String> reportVarNames = report.getReportVariables();
			for(VariableBean queryVar : queryVars){
				String varName = queryVar.getName();
				int index = reportVarNames.indexOf(varName);
				if(index == -1 ){
					hiddenVariables.put(varName, queryVar);
				}
			}
		} else {
			// no report (could be a query).. 
			for(VariableBean queryVar : queryVars){
				if(queryVar.isHidden()){
					hiddenVariables.put(queryVar.getName(), queryVar);
				}
			}
		}

		// Only the first variable ending in "_displayName" counts, and it hides the variable with
		// the base name: "owner_displayName" hides "owner".
		String displayNameForID = null;
		for(VariableBean queryVar : queryVars){
			String varName = queryVar.getName();
			if (varName.endsWith(DISPLAY_NAME)) {
				displayNameForID = varName.substring(0, varName.length()-DISPLAY_NAME.length());
				break;
			}
		}
		if (displayNameForID != null) {
			for(VariableBean queryVar : queryVars) {
				if (displayNameForID.equals(queryVar.getName())) {
					hiddenVariables.put(displayNameForID, queryVar);
					break;
				}
			}
		}
		return hiddenVariables;
	}

	public static void removeHiddenVariables(List<VariableBean> allVars, Map<String, VariableBean> hiddenVars) {
		// Removes only the first variable whose name matches each hidden one.
		for(VariableBean hidden : hiddenVars.values()){
			int found = -1;
			for(int v=0; v<allVars.size(); v++) {
				VariableBean var = allVars.get(v);
				if(hidden.getName().equals(var.getName())){
					found = v;
					break;
				}
			}
			if(found > -1){
				allVars.remove(found);
			}
		}
	}

	/**
	 * Extract plain text from HTML text
	 *  
	 * @param htmlText
	 * @return
	 */
	public static String extractPlainText(String htmlText) {
		// Deletes each "<...>" span from left to right: "a<b>c</b>" gives "ac". It stops at a '<'
		// with no later '>', so "x > 1 < 2" is returned unchanged. Text without both characters is
		// returned as it is.
		if (htmlText != null && htmlText.indexOf('<') != -1 && htmlText.indexOf('>') != -1) {
			StringBuffer sb = new StringBuffer(htmlText);
			int start;
			while ((start = sb.indexOf("<")) != -1) {
				int end = sb.indexOf(">", start);
				if (end == -1) {
					break;
				}
				sb.delete(start, end+1);
			}
			return sb.toString();
		}
		return htmlText;
	}

}
