/*
 * Builds the chart or table configuration for one report view and serves preview images for it. A
 * constructor first reads the request parameters. When a report definition is given, it then
 * overwrites most of them from the chosen visualization, and with autoConfigure it finally
 * replaces the layout fields with the automatic marker. Series, colors, labels, calculations,
 * types, sorts and y-axes travel as parallel bracketed comma lists. sortSeries reorders these
 * lists together, so position i in each list still describes the same series. The configuration
 * maps expose the result, and the image getters render an image or pick a default, caching
 * rendered ones in static maps shared by all instances.
 */
package com.ibm.team.integration.reporting.ui.utils;

import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ReportVisualizationBean;
import com.ibm.team.integration.reporting.ui.image.ChartRenderProvider;
import com.ibm.team.integration.reporting.ui.image.ChartRenderProvider.TypedImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class ViewQueryUtil {
   /**
    * Fallbacks for a measure that has no series type or calculation; sortSeriesAndColors repeats
    * the same two literals for entries missing from the parsed lists.
    */
   private static final String TYPE_DEFAULT_VALUE = "default";
   private static final String CALC_DEFAULT_VALUE = "sum";

   /**
    * Holds one image to stream: either bytes already rendered with their content type, or a
    * servlet context path that becomes PNG bytes on first use and is kept from then on.
    */
   public static class ImageResponse {
      private TypedImage typedImage;
      private String imageURL;
      
      public ImageResponse(TypedImage typedImage) {
         this.typedImage = typedImage;
      }
      
      /**
       * Creates a response whose PNG image is read from the servlet context
       * resource at the given path when the response is first processed.
       * @param imageURL the servlet context path of the image resource
       */
      public ImageResponse(String imageURL) {
         this.imageURL = imageURL;
      }
      
      /**
       * Loads a path-based image first so both constructors end in the same write. The loaded
       * bytes replace the path, so later calls, for example on the shared default images, skip the
       * resource read. Sets status 200, the content type and an exact Content-Length from the byte
       * array, then copies the bytes and flushes. With neither bytes nor a path, nothing is
       * written to the response.
       */
      public void processResponse(ServletContext context, HttpServletResponse response) throws IOException {
         if (imageURL != null) {
            // The content type is fixed as image/png whatever the resource holds.
            typedImage = new TypedImage(IOUtils.toByteArray(context.getResourceAsStream(imageURL)),"image/png");
            //prevent re-reading the image resource
            imageURL = null;
         }
         if (typedImage != null) {
            byte[] buf = typedImage.getImageBytes();
            
               response.setStatus(HttpServletResponse.SC_OK);         
               response.setContentType(typedImage.getContentType());
               response.setHeader("Content-Length", String.valueOf(buf.length)); 
               ByteArrayInputStream bais = new ByteArrayInputStream(buf);
               OutputStream bos = response.getOutputStream();
               int value;
               // Reading a ByteArrayInputStream returns -1 only at its end, so every byte of buf
               // is copied exactly once.
               while ((value = bais.read()) != -1) {
                  bos.write(value);
               }
               bos.flush();
         }  
      }
   }
   
   /**
    * Raw request or report values. The series-related ones hold bracketed comma lists when a chart
    * has several series, or a single variable name otherwise.
    */
   private String tableType;
   private String chartType;
   private String side;
   private String sort;
   private String group;
   private String measureMode;
   private String series;
   private String seriesValues;
   private String seriesLabels;
   private String count;
   private String groupTitle;
   private String countTitle;
   private String chartTitle;
   private boolean showValues;
   private boolean showTotals;
   private String colors;
   private String showTitle;
   private String mode;
   private String imgType;
   private String includeAverage;
   private String dateScale;
   private boolean noValZero;
   private String calcs;
   private String seriesTypes;
   private String seriesSorts;
   private String seriesYAxes;
   private boolean isTimeSeries;

   /**
    * Decides which of tableType and chartType getReportType returns when both are set. It starts
    * as table and changes only through setDefaultType, which the report definition path calls with
    * table or chart.
    */
   private String defaultType = "table";

   /**
    * Caches keyed by getImageKey, shared by all instances and requests and never cleared here.
    * synchronizedMap makes each single get or put atomic, but the getters' get followed by a later
    * put is not one step. Two requests that miss at the same moment therefore each render, and the
    * later put replaces the earlier entry.
    */
   static Map<String, ImageResponse> thumbnailImages = Collections.synchronizedMap(new HashMap<String, ImageResponse>());
   static Map<String, ImageResponse> previewImages = Collections.synchronizedMap(new HashMap<String, ImageResponse>());
   static Map<String, ImageResponse> iconImages = Collections.synchronizedMap(new HashMap<String, ImageResponse>());

   public static final String EMPTY_RESULT_TEXT = "emptyResultText";
   public static final String TYPE_PARAM = "type";
   public static final String SIDE_PARAM = "side";
   public static final String SORT_PARAM = "sort";
   public static final String GROUP_PARAM = "group";
   public static final String COUNT_PARAM = "count";
   public static final String SERIES_PARAM = "series";
   public static final String MEASURE_MODE = "measureMode";
   public static final String SERIES_VALS_PARAM = "seriesVals";
   public static final String SERIES_LABELS_PARAM = "seriesLabels";
   public static final String COLORS_PARAM = "colors";
   public static final String GROUP_TITLE_PARAM = "groupTitle";
   public static final String COUNT_TITLE_PARAM = "countTitle";
   public static final String CHART_TITLE_PARAM = "chartTitle";
   public static final String SHOW_VALUES = "showValues";
   public static final String SHOW_TOTALS = "showTotals";
   public static final String TYPE_TABLE = "table";
   public static final String TYPE_LINECHART = "linechart";
   public static final String TYPE_CHART = "chart";
   public static final String SHOW_TITLE_PARAM = "showTitle";
   public static final String MODE_PARAM = "mode";
   public static final String IMAGE_TYPE_PARAM = "imgType";
   public static final String INCLUDE_AVERAGE_PARAM = "includeAverage";
   public static final String DATESCALE_PARAM = "dateScale";
   public static final String CALCS_PARAM = "calcs";
   public static final String SERIES_TYPES_PARAM = "seriesTypes";
   public static final String SERIES_SORTS_PARAM = "seriesSorts";
   public static final String SERIES_YAXES_PARAM = "seriesYAxes";
   public static final String TIMESERIES_PARAM = "isTimeSeries";
   public static final String NO_VALUE_ZERO_PARAM = "noValZero";

   public static final String CHART_TYPE_BARCHART = "barchart";
   public static final String CHART_TYPE_STACKEDBARCHART = "stackedbarchart";
   public static final String CHART_TYPE_GROUPEDBARCHART = "groupedbarchart";
   public static final String CHART_TYPE_LINECHART = "linechart";
   public static final String CHART_TYPE_PIECHART = "piechart";
   public static final String CHART_TYPE_BUBBLECHART = "bubblechart";
   public static final String CHART_TYPE_SCATTERPLOT = "scatterplot";

   /**
    * Aggregate function name that makes the report definition path set count to COUNT_MANUAL
    * instead of a measure name.
    */
   public static final String AGGREGATE_FUNCTION_MANUAL = "count";
   

   public static final String MODE_PREVIEW = "preview";   
   public static final String MODE_THUMB = "thumb";
   public static final String MODE_ICON = "icon";
   /**
    * Marker meaning a setting is chosen automatically. autoConfigure writes it into group, count,
    * series, chartType, side and dateScale, and getImageKey accepts it as a side value.
    */
   public static final String COUNT_MANUAL = "__auto__";

   /**
    * Fallback images built from context paths. Each is one shared instance, so the first
    * processResponse on it loads the bytes that every later request then reuses.
    */
   private static final ImageResponse DEFAULT_CHART_THUMB;
   private static final ImageResponse DEFAULT_CHART_ICON;
   private static final ImageResponse DEFAULT_TABLE_THUMB;
   private static final ImageResponse DEFAULT_TABLE_PREVIEW;
   private static final ImageResponse DEFAULT_TABLE_ICON;
   
   static {
      // Paths are relative to the web application root, as resolved by
      // ServletContext.getResourceAsStream when each image is first processed.
      final String iconPathRoot = "/graphics/gadgets/";
      DEFAULT_CHART_THUMB = new ImageResponse(iconPathRoot + "chart-thumb.png");
      DEFAULT_CHART_ICON = new ImageResponse(iconPathRoot + "chart-icon.png");
      DEFAULT_TABLE_THUMB = new ImageResponse(iconPathRoot + "table-thumb.png");
      DEFAULT_TABLE_PREVIEW = new ImageResponse(iconPathRoot + "table-preview.png");
      DEFAULT_TABLE_ICON = new ImageResponse(iconPathRoot + "table-icon.png");
   }

   /**
    * Order matters: request values are read first so report definition values overwrite them, and
    * autoConfigure comes last so its markers and cleared lists win over both. Fields the report
    * definition never sets, such as showTitle, mode and imgType, keep their request values.
    */
   public ViewQueryUtil(HttpServletRequest servletRequest, ReportDefinitionBean repBean, String vizID, boolean autoConfigure) {
      this.initializeFromServlet(servletRequest);
      if (null != repBean) {
         initializeFromReportDefinition(repBean, vizID);
      }
      if (autoConfigure) {
         // Resets layout choices to automatic and empties the per-series lists. Setting colors to
         // null also meets one of the conditions getImageKey needs before it yields a cache key.
         this.group = COUNT_MANUAL;
         this.count = COUNT_MANUAL;
         this.series = COUNT_MANUAL;
         this.chartType = COUNT_MANUAL;
         this.side = COUNT_MANUAL;
         this.dateScale=COUNT_MANUAL;
         this.noValZero=false;
         this.calcs="";
         this.seriesTypes="";
         this.seriesSorts="";
         this.seriesYAxes="";
         this.sort="";
         this.colors=null;
      };
   }

   public ViewQueryUtil(HttpServletRequest servletRequest, ReportDefinitionBean repBean, String vizID) {
      // Same as the full constructor without automatic configuration.
      this(servletRequest, repBean, vizID, false);
   }

   public ViewQueryUtil(HttpServletRequest servletRequest, ReportDefinitionBean repBean) {
      // Passes a null visualization ID on to getReportVisualization.
      this(servletRequest, repBean, null);
   }

   /**
    * Copies each parameter as given, so an absent parameter leaves its field null. The two
    * booleans become false when absent, because Boolean.parseBoolean treats null and anything but
    * true, in any case, as false. The type parameter fills both tableType and chartType, and
    * getReportType later chooses between them.
    */
   private void initializeFromServlet(HttpServletRequest servletRequest) {
      group = servletRequest.getParameter(GROUP_PARAM);
      series = servletRequest.getParameter(SERIES_PARAM);
      count = servletRequest.getParameter(COUNT_PARAM);
      groupTitle = servletRequest.getParameter(GROUP_TITLE_PARAM);
      countTitle = servletRequest.getParameter(COUNT_TITLE_PARAM);
      chartType = servletRequest.getParameter(TYPE_PARAM);
      tableType = chartType;
      side = servletRequest.getParameter(SIDE_PARAM);
      sort = servletRequest.getParameter(SORT_PARAM);
      dateScale = servletRequest.getParameter(DATESCALE_PARAM);
      noValZero = Boolean.parseBoolean(servletRequest.getParameter(NO_VALUE_ZERO_PARAM));
      calcs = servletRequest.getParameter(CALCS_PARAM);
      seriesTypes = servletRequest.getParameter(SERIES_TYPES_PARAM);
      seriesSorts = servletRequest.getParameter(SERIES_SORTS_PARAM);
      seriesYAxes = servletRequest.getParameter(SERIES_YAXES_PARAM);
      isTimeSeries = Boolean.parseBoolean(servletRequest.getParameter(TIMESERIES_PARAM));
      
      // Series values are read only when a colors parameter is present, while labels are read
      // either way. All three are URL-decoded once more on top of the container's own parameter
      // decoding.
      try {
         Object obj = servletRequest.getParameter(COLORS_PARAM);
         if (obj != null) {
            // UTF-8 is a charset every Java platform must support, so the
            // UnsupportedEncodingException catch is not expected to run.
            colors = URLDecoder.decode((String)obj, "UTF-8");
            obj = servletRequest.getParameter(SERIES_VALS_PARAM);
            if (obj != null) { 
               seriesValues = URLDecoder.decode((String)obj, "UTF-8");
            }
         }
         obj = servletRequest.getParameter(SERIES_LABELS_PARAM);
         if (obj != null) {
            seriesLabels = URLDecoder.decode((String)obj, "UTF-8");
         }
      } catch (UnsupportedEncodingException ee) {
      }
      showTitle = servletRequest.getParameter(SHOW_TITLE_PARAM);
      mode = servletRequest.getParameter(MODE_PARAM);
      imgType = servletRequest.getParameter(IMAGE_TYPE_PARAM);
      
      // Runs after colors and the series lists are set, because sortSeries acts only when colors,
      // and series or series values, are bracketed lists.
      sortSeries();
   }

   /**
    * Strips the brackets from each list, splits it on commas, sorts the rows together with
    * sortSeriesAndColors and joins them back with toJsonArrayString. Example: series [b,a], colors
    * [x,y] and seriesSorts [2,1] become series [a,b], colors [y,x] and seriesSorts [1,2]. Nothing
    * happens unless colors is bracketed and series or seriesValues is bracketed.
    */
   private void sortSeries() {
      if ( ((series != null && series.startsWith("[") && series.endsWith("]")) || (seriesValues != null && seriesValues.startsWith("[") && seriesValues.endsWith("]")))  && (colors != null && colors.startsWith("[") && colors.endsWith("]")) ) {
         // Series values take precedence over series when non-empty, and only the list that was
         // sorted is written back afterwards.
         boolean hasSeriesValues = seriesValues != null && seriesValues.length() > 0;
         String seriesString = hasSeriesValues ? seriesValues.substring(1, seriesValues.length() - 1) : series.substring(1, series.length() - 1);
         String colorString = colors.substring(1, colors.length() - 1);
         // Labels that are missing or not bracketed count as an empty list, and
         // sortSeriesAndColors then gives every row an empty label.
         String seriesLabelString = seriesLabels != null && seriesLabels.startsWith("[") && seriesLabels.endsWith("]") ? seriesLabels.substring(1, seriesLabels.length() - 1) : "";
         String calcsString = calcs.startsWith("[") && calcs.endsWith("]") ? calcs.substring(1, calcs.length() - 1) : "";
         String seriesTypesString = seriesTypes.startsWith("[") && seriesTypes.endsWith("]") ? seriesTypes.substring(1, seriesTypes.length() - 1) : "";
         String seriesSortsString = seriesSorts.startsWith("[") && seriesSorts.endsWith("]") ? seriesSorts.substring(1, seriesSorts.length() - 1) : "";
         String seriesYAxesString = seriesYAxes.startsWith("[") && seriesYAxes.endsWith("]") ? seriesYAxes.substring(1, seriesYAxes.length() - 1) : "";
         
         List<String> seriesList = new ArrayList<String>();
         // String.split drops trailing empty strings, so [a,] yields one entry. The padding in
         // sortSeriesAndColors fills any list shorter than the series list with defaults.
         seriesList.addAll(Arrays.asList(seriesString.split(",")));
         
         List<String> colorList = new ArrayList<String>();
         colorList.addAll(Arrays.asList(colorString.split(",")));
         
         List<String> seriesLabelsList = new ArrayList<String>();
         if (!seriesLabelString.isEmpty()) {
            seriesLabelsList.addAll(Arrays.asList(seriesLabelString.split(",")));
         }
         
         List<String> calcsList = new ArrayList<String>();
         calcsList.addAll(Arrays.asList(calcsString.split(",")));

         List<String> seriesTypesList = new ArrayList<String>();
         seriesTypesList.addAll(Arrays.asList(seriesTypesString.split(",")));
         
         List<String> seriesSortsList = new ArrayList<String>();
         seriesSortsList.addAll(Arrays.asList(seriesSortsString.split(",")));

         List<String> seriesYAxesList = new ArrayList<String>();
         seriesYAxesList.addAll(Arrays.asList(seriesYAxesString.split(",")));
         
         sortSeriesAndColors(seriesList, seriesLabelsList, colorList, calcsList, 
            seriesTypesList, seriesSortsList, seriesYAxesList);
         
         // Every list comes back with exactly one entry per series, so absent labels turn into
         // empty entries, for example [,] for two series.
         if (hasSeriesValues) {
            seriesValues = toJsonArrayString(seriesList);
         } else {
            series = toJsonArrayString(seriesList);
         }
         colors = toJsonArrayString(colorList);
         seriesLabels = toJsonArrayString(seriesLabelsList);
         calcs = toJsonArrayString(calcsList);
         seriesTypes = toJsonArrayString(seriesTypesList);
         seriesSorts = toJsonArrayString(seriesSortsList);
         seriesYAxes = toJsonArrayString(seriesYAxesList);
      }
   }
   
   /**
    * Overwrites the request values with those of the chosen visualization. It turns the
    * per-measure settings into the same bracketed list strings the request path uses, then calls
    * sortSeries to order them. count and series are cleared first, so a request value never
    * survives when the branches below leave them unset.
    */
   private void initializeFromReportDefinition(ReportDefinitionBean repBean, String vizID) {
      count = "";
      series = "";

      ReportVisualizationBean reportViz = repBean.getReportVisualization(vizID);
      String vizKind = reportViz.getKind();

      // Only the chart kinds set chartType. A table or unknown kind sets tableType and leaves
      // chartType as it was read from the request.
      if ("BarChart-Visualization".equals(vizKind)) {
          String barSubType = reportViz.getBarChartSubType();
          if (barSubType == null) {
              chartType = CHART_TYPE_BARCHART;
          } else if (barSubType.equals("Stacked")) {
              chartType = CHART_TYPE_STACKEDBARCHART;
          } else if (barSubType.equals("Grouped")) {
              chartType = CHART_TYPE_GROUPEDBARCHART;
          } else {
              // other bar chart subtypes default to a plain barchart
              chartType = CHART_TYPE_BARCHART;
          }
      } else if ("LineChart-Visualization".equals(vizKind)) {
         chartType = CHART_TYPE_LINECHART;
      } else if ("PieChart-Visualization".equals(vizKind)) {
         chartType = CHART_TYPE_PIECHART;
      } else if ("BubbleChart-Visualization".equals(vizKind)) {
         chartType = CHART_TYPE_BUBBLECHART;
      } else if ("Scatterplot-Visualization".equals(vizKind)) {
         chartType = CHART_TYPE_SCATTERPLOT;
         // Only scatterplots set includeAverage; for every other kind it stays null in the
         // configuration map.
         includeAverage = Boolean.toString(reportViz.shouldIncludeAverage());
      } else { // default to 'table' visualization
         tableType = "table";
      }

      // side carries the orientation as the string true or false, both of which getImageKey
      // accepts.
      side = Boolean.toString(reportViz.getOrientHorizontal());
      String defaultVizType = repBean.getDefaultVisualizationSimpleType();
      
      if (defaultVizType != null) {
         // Any default type other than table becomes chart, so getReportType picks chartType when
         // both types are set.
         setDefaultType(defaultVizType.equals("table") ? "table" : "chart");
      }
      
      String sortOrder = reportViz.getMeasureSortOrder();
      // DESC maps to top and ASC to bottom. Any other order, or null, keeps the sort read from the
      // request.
      if(sortOrder!=null) {
         if(sortOrder.equals("DESC")) {
            sort="top";
         }else if(sortOrder.equals("ASC")) {
            sort="bottom";
         }
      }

      group = reportViz.getCategoryVariable();
      groupTitle = reportViz.getCustomGroupTitle();
      countTitle = reportViz.getCustomCountTitle();
      chartTitle = reportViz.getCustomChartTitle();
      showValues = reportViz.getShowValues();
      showTotals = reportViz.getShowTotals();
      measureMode = reportViz.getchartMeasureMode();
      dateScale = reportViz.getDateScale();
      noValZero = reportViz.getIsNoValueZero();
      
      // Copies the collections into lists so the iterators below walk them in a fixed order
      // alongside the measures.
      List<String> calcsCollection = new ArrayList<String>(reportViz.getGraphScaleCalculations());
      List<String> seriesTypesCollection = new ArrayList<String>(reportViz.getSeriesTypes());
      List<String> seriesSortsCollection = new ArrayList<String>(reportViz.getSeriesSortOrder());
      List<String> seriesYAxesCollection = new ArrayList<String>(reportViz.getSeriesYAxis());
      List<String> seriesLabelsCollection = new ArrayList<String>(reportViz.getSeriesLabels(repBean.getLocale()));
      List<String> measuresVars = new ArrayList<String>(reportViz.getMeasureVariables());
      Collection<String> seriesVars = reportViz.getSeriesVariables();
      String aggregateFunction = reportViz.getAggregateFunction();
      List<String> colorVals = null;
      // Measure colors are used only for several measures, or for one measure without series
      // variables. For one measure split by series, the colors come from the data value map or the
      // category color below.
      if (measuresVars.size() > 1 || (measuresVars.size() == 1 && seriesVars.isEmpty())) {
         colorVals = new ArrayList<String>(reportViz.getColors());
      } 

      // without usable measure colors, take the per data value configuration or else the category color
      if (colorVals == null || (colorVals.size() == 1 && colorVals.toArray()[0] == null)) {
          Map<String,Map<String,String>> dataValuesConfigMap = reportViz.getDataItemValuesAndAssociatedGraphConfigMap();
          // Builds one entry per data value in each of six lists, taking color, calculation, type,
          // sort and y-axis from that value's own map, so the lists stay aligned by position.
          // Commas inside a data value become %2c so the later comma split keeps it whole; values
          // a,b and c give seriesValues [a%2cb,c]. Entry order follows the map's key iteration.
          if (dataValuesConfigMap.size() > 0) {
              seriesValues = "[";
              colors =  "[";
              calcs = "[";
              seriesTypes = "[";
              seriesSorts = "[";
              seriesYAxes = "[";
              int i = 0;
              
              for (String seriesValue : dataValuesConfigMap.keySet()) {
                  if (i > 0) {
                      seriesValues += ",";
                      colors += ",";
                      calcs += ",";
                      seriesTypes += ",";
                      seriesSorts += ",";
                      seriesYAxes += ",";
                  }
                  seriesValues += seriesValue.replace(",", "%2c");
                  colors += dataValuesConfigMap.get(seriesValue).get(ReportVisualizationBean.COLOR_KEY);
                  calcs += dataValuesConfigMap.get(seriesValue).get(ReportVisualizationBean.CALC_KEY);
                  seriesTypes += dataValuesConfigMap.get(seriesValue).get(ReportVisualizationBean.TYPES_KEY);
                  seriesSorts += dataValuesConfigMap.get(seriesValue).get(ReportVisualizationBean.SORTS_KEY);
                  seriesYAxes += dataValuesConfigMap.get(seriesValue).get(ReportVisualizationBean.YAXES_KEY);
                  i++;
              }
              seriesValues += "]";
              colors += "]";
              calcs += "]";
              seriesTypes += "]";
              seriesSorts += "]";
              seriesYAxes += "]";
          } else {
              colorVals = new ArrayList<String>(reportViz.getCategoryDataItemColor());
              if (colorVals.size() > 0) {
                   // Only the first category color is kept, as a plain value without brackets, so
                   // sortSeries does not treat it as a list.
                   colors = colorVals.iterator().next();
              }
          }
      }

      // One measure split by one series variable: series and count hold plain names, and the lists
      // built above are left unchanged.
      if (measuresVars.size() == 1 && seriesVars.size() == 1) {
         // if the visualization is to contain only a single series, then store the values expected.         
         Iterator<String> seriesIter = seriesVars.iterator();
         series = "";
         if (seriesIter.hasNext()) {
            series = seriesIter.next();
         }

         Iterator<String> measuresIter = measuresVars.iterator();
         if (measuresIter.hasNext()) {
            count = measuresIter.next();
         }
         
      } else if (measuresVars.size() > 1 || (measuresVars.size() == 1 && seriesVars.size() == 0 && !calcsCollection.isEmpty())) {
         // if the visualization is to contain series or calculated measures, then store the values
         // as an array with each of the measure values labeled as the value
         
         series = "[";
         // Several measures, or one measure with no series but with calculations. Each measure
         // becomes a series entry, and colorVals is never null here because the same measure
         // condition set it above. Missing or null settings take defaults. Example: measures m1
         // and m2 with calculations [avg], colors [red] and no types or labels give series
         // [m1,m2], colors [red,null], calcs [avg,sum], seriesTypes [default,default] and labels
         // [m1,m2].
         colors =  "[";
         calcs = "[";
         seriesTypes = "[";
         seriesSorts = "[";
         seriesYAxes = "[";
         seriesLabels = "[";
         int i = 0;
         Iterator<String> colorIter = colorVals.iterator();
         Iterator<String> calcIter = calcsCollection.iterator();
         Iterator<String> seriesTypesIter = seriesTypesCollection.iterator();
         Iterator<String> seriesSortsIter = seriesSortsCollection.iterator();
         Iterator<String> seriesYAxesIter = seriesYAxesCollection.iterator();
         Iterator<String> seriesLabelsIter = seriesLabelsCollection.iterator();
         String seriesVal, calcVal;
         // i++ != 0 is false only on the first pass, so every later entry is preceded by a comma
         // in all seven lists.
         for (Iterator<String> iter = measuresVars.iterator(); iter.hasNext();) {
            if (i++ != 0) {
               series += ",";
               colors += ",";
               calcs += ",";
               seriesTypes += ",";
               seriesSorts += ",";
               seriesYAxes += ",";
               seriesLabels += ",";
            }
            seriesVal = iter.next();
            series += seriesVal;
            // A missing color is appended as the text null, which keeps the colors list as long as
            // the series list.
            colors += colorIter.hasNext() ? colorIter.next() : null;
            calcVal = calcIter.hasNext() ? calcIter.next() : CALC_DEFAULT_VALUE;
            calcs += (calcVal != null ? calcVal : CALC_DEFAULT_VALUE);
            calcVal = seriesTypesIter.hasNext() ? seriesTypesIter.next() : TYPE_DEFAULT_VALUE;
            seriesTypes += (calcVal != null ? calcVal : TYPE_DEFAULT_VALUE);
            calcVal = seriesSortsIter.hasNext() ? seriesSortsIter.next() : "";
            seriesSorts += (calcVal != null ? calcVal : "");
            calcVal = seriesYAxesIter.hasNext() ? seriesYAxesIter.next() : "";
            seriesYAxes += (calcVal != null ? calcVal : "");
            // Labels fall back to the measure name. Commas inside a label are encoded as %2c so
            // the later comma split keeps the label whole.
            seriesLabels += (seriesLabelsIter.hasNext() ? seriesLabelsIter.next().replace(",", "%2c") : seriesVal);
         }
         series += "]";
         colors += "]";
         calcs += "]";
         seriesTypes += "]";
         seriesSorts += "]";
         seriesYAxes += "]";
         seriesLabels += "]";
         // count is cleared because the measures now live in series.
         count = "";
      } else {
         // The count resolves to auto for AGGREGATE_FUNCTION_MANUAL.
         // Several series variables are stored as a bracketed array holding the first one,
         // a single series variable is stored as is.
         
         Iterator<String> seriesIter = seriesVars.iterator();
         // Reached for no measures, for one measure with several series variables, and for one
         // measure with neither series nor calculations.
         series = "";
         if (seriesVars.size() > 1) {
            if (seriesIter.hasNext()) {
               series = "[";
               series += seriesIter.next();
               series += "]";
            }
         } else if (seriesIter.hasNext()) {
            series = seriesIter.next();
         }
         
         if (calcs == null) {
            Iterator<String> calcIter = calcsCollection.iterator();
            String calcVal = calcIter.hasNext() ? calcIter.next() : CALC_DEFAULT_VALUE;
            String calc = "[" + calcVal;
            calcs = calc != null ? calcVal : CALC_DEFAULT_VALUE + "]";
         }
         
         if (seriesTypes == null) {
            Iterator<String> seriesTypesIter = seriesTypesCollection.iterator();
            String typeVal = seriesTypesIter.hasNext() ? seriesTypesIter.next() : TYPE_DEFAULT_VALUE;
            String type = "[" + typeVal;
            seriesTypes = type != null ? typeVal : TYPE_DEFAULT_VALUE + "]";
         }
          
         if (seriesSorts == null) {
            Iterator<String> seriesSortsIter = seriesSortsCollection.iterator();
            String sortVal = seriesSortsIter.hasNext() ? seriesSortsIter.next() : "";
            String sort = "[" + sortVal;
            seriesSorts = sort != null ? sortVal : "" + "]";
         }
          
         if (seriesYAxes == null) {
            Iterator<String> seriesYAxesIter = seriesYAxesCollection.iterator();
            String yAxisVal = seriesYAxesIter.hasNext() ? seriesYAxesIter.next() : "";
            String yAxis = "[" + yAxisVal;
            seriesYAxes = yAxis != null ? yAxisVal : "" + "]";
         }
         
         if (AGGREGATE_FUNCTION_MANUAL.equals(aggregateFunction)) {
            count = COUNT_MANUAL;
         } else {
            // Otherwise count takes the first measure name, and stays empty when there are no
            // measures.
            Iterator<String> measuresIter = measuresVars.iterator();
            if (measuresIter.hasNext()) {
               count = measuresIter.next();
            }
         }

      }
      
      // Sorting runs last, so lists built here are ordered the same way as lists read from the
      // request.
      sortSeries();
   }

   //private methods for imaging caching: only an image of a chart type with the fixed sort and side values
   //and the default colors is cached, so request values can't grow the caches; others get no key
   private String getImageKey() {
      // Example: a piechart with sort top, side true and no colors gets the key
      // piecharttoptruenull, because string concatenation writes null as the text null. A table
      // type never gets a key.
      boolean fixedValues = Arrays.asList(CHART_TYPE_BARCHART, CHART_TYPE_STACKEDBARCHART, CHART_TYPE_GROUPEDBARCHART, CHART_TYPE_LINECHART,
            CHART_TYPE_PIECHART, CHART_TYPE_BUBBLECHART, CHART_TYPE_SCATTERPLOT).contains(getReportType())
            && Arrays.asList(null, "", "top", "bottom").contains(sort) && Arrays.asList(null, "true", "false", COUNT_MANUAL).contains(side) && colors == null;
      return fixedValues ? getReportType() + sort + side + colors : null;
   }   
   private String getReportType() {
      // When both types are set, defaultType decides; otherwise the non-null one is returned, or
      // null when neither is set. Example: tableType table and chartType piechart give piechart
      // with defaultType chart, and table with defaultType table.
      return (tableType != null & chartType != null) ? ((defaultType.equals(TYPE_TABLE)) ? tableType : chartType) : (tableType != null ? tableType : chartType);
   }   
   public String getChartType() {
      return chartType;
   }
   public String getTableType() {
      return tableType;
   }
   
   /**
    * Chooses among three outcomes. A table type returns the default table image, an empty imgType
    * returns the default chart image, and anything else renders a chart in just that format. Only
    * freshly rendered images enter the cache, and only when both the cache and the key are
    * non-null, so default images are chosen afresh on every call. An Error during rendering falls
    * back to the default chart image; exceptions are not caught here.
    */
   private static ImageResponse _loadImage(HttpServletRequest origRequest, Map<String, ImageResponse> imageCache, 
                                          String imageKey, String imgType, String clientLocale, 
                                          ImageResponse defaultTableImage, ImageResponse defaultChartImage, Map<String, Object> chartConfig) {
      ImageResponse loadedImage = null;
      /*
       * Now deliver a rendered chart or table based on the configuration.
       */
      if (TYPE_TABLE.equals(chartConfig.get(TYPE_PARAM))) {
         loadedImage = defaultTableImage;
      } else {
         try {
            if(!imgType.isEmpty()) {
               String[] acceptableFormats = new String[]{imgType};
               ChartRenderProvider crp = new ChartRenderProvider();
               Map<String,String[]> debugParameters = new HashMap<String,String[]>();
               loadedImage = new ImageResponse(crp.getChartImage(origRequest, chartConfig, clientLocale, acceptableFormats, debugParameters));
               if (imageCache != null && imageKey != null) {
                  imageCache.put(imageKey, loadedImage);
               }
            } else {
               loadedImage = defaultChartImage;
            }
         } catch (Error e) {
            loadedImage = defaultChartImage;
         }
      }
      return loadedImage;
   }
   
   /**
    * Define and cache the image so that we don't process any more than necessary.
    * @param origRequest the request whose locale is used for rendering
    * @param imgType the image format, or empty for the default image
    */
   public ImageResponse getThumbNailImage(HttpServletRequest origRequest, String imgType) {
      // A null key never matches, because only non-null keys are ever put, so configurations
      // without a key are rebuilt on every call. The preview and thumb flags go into a fresh map
      // from getPreviewImageParameters before rendering.
      String imageKey = getImageKey();
      String clientLocale = origRequest.getLocale().toString();

      ImageResponse thumbImg = thumbnailImages.get(imageKey);
      if (thumbImg == null) {
         Map<String, Object> chartConfig = getPreviewImageParameters();
         chartConfig.put(MODE_PREVIEW, true);
         chartConfig.put(MODE_THUMB, true);
         thumbImg = _loadImage(origRequest, thumbnailImages, imageKey, imgType, clientLocale, DEFAULT_TABLE_THUMB, DEFAULT_CHART_THUMB, chartConfig);
      }
         
      return thumbImg;
   }
   /**
    * Define and cache the image so that we don't process any more than necessary.
    * @param origRequest the request whose locale is used for rendering
    * @param imgType the image format, or empty for the default image
    */
   public ImageResponse getPreviewImage(HttpServletRequest origRequest, String imgType) {
      // Same lookup as the thumbnail, but only the preview flag is set and the preview cache is
      // used. A table gets the table preview image, while a chart falls back to the chart
      // thumbnail.
      String imageKey = getImageKey(); 
      String clientLocale = origRequest.getLocale().toString();
      ImageResponse previewImg = previewImages.get(imageKey);
      if (previewImg == null) {           
         Map<String, Object> chartConfig = getPreviewImageParameters();
         chartConfig.put(MODE_PREVIEW, true);
         previewImg = _loadImage(origRequest, previewImages, imageKey, imgType, clientLocale, DEFAULT_TABLE_PREVIEW, DEFAULT_CHART_THUMB, chartConfig);
      }           
      return previewImg;
   }
   /**
    * Define and cache the image so that we don't process any more than necessary.
    */
   public ImageResponse getIconImage() {
      // Calls _loadImage with an empty image type and no request, so it never renders. It returns
      // the table icon for a table type and the chart icon otherwise, and nothing is ever put into
      // iconImages.
      String imageKey = getImageKey();
      ImageResponse iconImg = iconImages.get(imageKey);
      
      if (iconImg == null) {
         Map<String, Object> chartConfig = getPreviewImageParameters();
         iconImg = _loadImage(null, iconImages, imageKey, "", "", DEFAULT_TABLE_ICON, DEFAULT_CHART_ICON, chartConfig);
      }
      return iconImg;
   }
      
   /**
    * Obtain the image configuration parameters set for the preview image that are a subset of the _configuration_
    * parameters.
    * @return configuration parameter map
    */
   public Map<String, Object> getPreviewImageParameters()  {
      // Each call returns a new map, so the image getters can add flags without affecting other
      // callers. imgType here is the field read from the request, not the argument the image
      // getters receive.
      Map<String, Object> chartConfig = new HashMap<String, Object>();
      chartConfig.put(TYPE_PARAM, getReportType());
      chartConfig.put(SORT_PARAM, sort);
      chartConfig.put(SIDE_PARAM, side);
      chartConfig.put(COLORS_PARAM, colors);
      chartConfig.put(IMAGE_TYPE_PARAM, imgType);
      return chartConfig;
   }
   
   public void setDefaultType(String type) {
      // Has an effect only when both tableType and chartType are set.
      this.defaultType = type;
   }
   public Map<String, Object> getConfigurationParameters() {
      // Extends the preview map with every remaining field, so type, sort, side, colors and
      // imgType match the preview parameters. Absent values appear as null entries rather than
      // missing keys.
      Map<String, Object> chartConfig = getPreviewImageParameters();
      chartConfig.put(GROUP_PARAM, group);
      chartConfig.put(COUNT_PARAM, count);
      chartConfig.put(GROUP_TITLE_PARAM, groupTitle);
      chartConfig.put(COUNT_TITLE_PARAM, countTitle);
      chartConfig.put(CHART_TITLE_PARAM, chartTitle);
      chartConfig.put(SHOW_VALUES, showValues);
      chartConfig.put(SHOW_TOTALS, showTotals);
      chartConfig.put(SERIES_PARAM, series);
      chartConfig.put(MEASURE_MODE, measureMode);
      chartConfig.put(SERIES_VALS_PARAM, seriesValues);
      chartConfig.put(SHOW_TITLE_PARAM, showTitle);
      chartConfig.put(MODE_PARAM, mode);
      chartConfig.put(INCLUDE_AVERAGE_PARAM, includeAverage);
      chartConfig.put(DATESCALE_PARAM, dateScale);
      chartConfig.put(NO_VALUE_ZERO_PARAM, noValZero);
      chartConfig.put(CALCS_PARAM, calcs);
      chartConfig.put(SERIES_TYPES_PARAM, seriesTypes);
      chartConfig.put(SERIES_SORTS_PARAM, seriesSorts);
      chartConfig.put(SERIES_YAXES_PARAM, seriesYAxes);
      chartConfig.put(TIMESERIES_PARAM, isTimeSeries);
      chartConfig.put(SERIES_LABELS_PARAM, seriesLabels);
      return chartConfig;
   }
  
   /**
    * Sorts seven parallel lists as rows and writes them back into the same list objects, which is
    * how sortSeries receives the result. seriesList sets the row count. Shorter lists are padded
    * with an empty label, a null color, sum, default, an empty sort and an empty y-axis, and
    * entries past the series count are dropped.
    */
   private static void sortSeriesAndColors(List<String> seriesList, List<String> seriesLabels, 
   List<String> colorList, List<String> calcList, 
   List<String> typesList, List<String> sortsList, List<String> yAxesList) {   
      // Local row type that keeps one series together with its settings while they are sorted.
      class SortedSeriesAndColors {
         String series; 
         String label;
         String color;
         String calc;
         String type;
         String sort;
         String yAxis;
         SortedSeriesAndColors(String series, String label, String color, String calc,
         String type, String sort, String yAxis) 
         { 
            this.series = series;
            this.label = label;
            this.color = color; 
            this.calc = calc;
            this.type = type;
            this.sort = sort;
            this.yAxis = yAxis;
         } 
      }
      
      List<SortedSeriesAndColors> sortedList = new ArrayList<SortedSeriesAndColors>();
      for (int i = 0; i < seriesList.size(); i++) {
         sortedList.add(new SortedSeriesAndColors(seriesList.get(i),
            (i < seriesLabels.size() ? seriesLabels.get(i) : ""),
            (i < colorList.size() ? colorList.get(i) : null), 
            (i < calcList.size() ? calcList.get(i) : "sum"), 
            (i < typesList.size() ? typesList.get(i) : "default"), 
            (i < sortsList.size() ? sortsList.get(i) : ""), 
            (i < yAxesList.size() ? yAxesList.get(i) : "")));
      }
   
      // Rows with a sort number come before rows without one, and numbered rows ascend. Equal
      // numbers keep their current order because Collections.sort is stable. Other pairs compare
      // by label when both labels are non-empty, else by series name. Example: series b, c and a
      // with sorts 2, empty and 1 end up in the order a, b, c.
      Collections.sort(sortedList, new Comparator<SortedSeriesAndColors>() {
         public int compare(SortedSeriesAndColors o1, SortedSeriesAndColors o2) {
            try {
               if (o1.sort.isEmpty() && !o2.sort.isEmpty()) {
                  return 1;
               } else if (!o1.sort.isEmpty() && o2.sort.isEmpty()) {
                  return -1;
               } else if (!o1.sort.isEmpty() && !o2.sort.isEmpty()) {
                  // A sort that is not an integer throws here, and that pair is then compared by
                  // label or series name instead.
                  int n1 = Integer.parseInt(o1.sort);
                  int n2 = Integer.parseInt(o2.sort);
                  if (n1 == n2) {
                  return 0;
                  } else if (n1 < n2) {
                  return -1;
                  } else if (n1 > n2) {
                     return 1;
                  }
               }
            } catch (NumberFormatException nfe) {}
            if (! o1.label.isEmpty() && ! o2.label.isEmpty()) {
               return o1.label.compareTo(o2.label);
            }
            return o1.series.compareTo(o2.series); 
         }
      });
      
      // Clears before refilling because the caller's lists are the output; afterwards each list
      // holds exactly one entry per series, in sorted order.
      colorList.clear();
      seriesLabels.clear();
      seriesList.clear();
      calcList.clear();
      typesList.clear();
      sortsList.clear();
      yAxesList.clear();
      for (int i = 0; i < sortedList.size(); i++) {
         colorList.add(sortedList.get(i).color);
         seriesLabels.add(sortedList.get(i).label);
         seriesList.add(sortedList.get(i).series);
         calcList.add(sortedList.get(i).calc);
         typesList.add(sortedList.get(i).type);
         sortsList.add(sortedList.get(i).sort);
         yAxesList.add(sortedList.get(i).yAxis);
     }
   
   }
      
   /**
    * Joins the items with commas inside brackets, without quoting or escaping. A comma inside an
    * item would become two entries on the next split, a null item is written as null, and an empty
    * list gives [].
    */
   private static String toJsonArrayString(List<String> items) {
      StringBuffer sb = new StringBuffer();
      sb.append('[');
      int i = 0;
      for (String name : items) {
         if ( i > 0) {
            sb.append(',');
         }
         sb.append(name);
         i++;
      }
      sb.append(']');
      return sb.toString();
   }
}
