/*
 * Runs one scheduled export on its own thread and records the outcome. Each run waits for a permit
 * from a shared fair semaphore sized from configuration and loads meta models if they still need
 * it. It then rebuilds the schedule's first export entry as a synthetic servlet request and
 * parameter map, so that the inherited query endpoint runs as the schedule creator. Depending on
 * the JSON configuration, the query result becomes an Excel workbook zipped into a new
 * export-result directory, or it goes to the RRDG document generator; the directory name is saved
 * as the result URL. The ExportResultBean from the constructor is updated with status, type,
 * summary and URL, saved to the servlet context store "model2", and a success or failure
 * notification is sent with the creator's account. Only the three-argument constructor sets
 * schedule and resultBean, and run needs both.
 */
package com.ibm.team.integration.reporting.report.schedule;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.rational.rpe.engine.RRDGEngine;
import com.ibm.team.integration.reporting.common.auth.HTTPClientManager;
import com.ibm.team.integration.reporting.common.auth.HttpContextFactory;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.metamodel.MetaModelManagerAccessor;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.data.restservices.ResultBaseService;
import com.ibm.team.integration.reporting.data.utils.ExportUtil;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelManager;
import com.ibm.team.integration.reporting.model.beans.ExportResultBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ScheduleBean;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.FileUtils;
import com.ibm.team.integration.reporting.model.utils.JSONUtils;
import com.ibm.team.integration.reporting.model.utils.ScheduleUtils;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.report.schedule.notify.NotificationHelper;
import com.ibm.team.integration.reporting.ui.rrdg.docgen.RRDGDocGenUtil;
import com.ibm.team.integration.reporting.ui.utils.ExcelExporter;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.http.internal.params.BasicHttpParamsMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class ReportScheduleJobExecutor extends ResultBaseService implements Runnable {

    /**
     * Key in the export configuration JSON whose presence selects the Excel path; its text value
     * chooses a live or static workbook.
     */
    private static final String EXPORT_EXCEL = "excel";
    /**
     * Workbook type value that gives a macro-enabled .xlsm file; any other value gives a static
     * .xlsx.
     */
    private static final String EXCEL_LIVE = "live";
    private static final String EXPORT_EXCEL_LIVE_EXTN = ".xlsm";
    private static final String EXPORT_EXCEL_STATIC_EXTN = ".xlsx";
    private static Logger logger = Logger.getLogger(ReportScheduleJobExecutor.class.getName());

    /**
     * Shared by every executor instance, so the limit applies across all scheduled runs in the
     * application; it is created once in the static block.
     */
    private static Semaphore semaphore = null;
    
    static {
        // Read once at class load; the semaphore is fair, so waiting jobs get permits in arrival
        // order.
        int concurrentSchedule = AppConfiguration.getInstance().getConcurrentScheduleRunLimit();
        logger.info("Maximum number of concurrent schedule runs allowed :" + concurrentSchedule);
        semaphore = new Semaphore(concurrentSchedule,true);
    }
    /**
     * Set only by the three-argument constructor, from resultBean; run reads it first thing, so it
     * must be non-null.
     */
    private ScheduleBean schedule = null;
    /**
     * The record that run and triggerScheduledJob update in place and save to the resource store.
     */
    private ExportResultBean resultBean = null;
    
    /**
     * Leaves schedule and resultBean null, so an executor built this way cannot be run.
     */
    public ReportScheduleJobExecutor(ReportDefinitionBean reportDef) throws SGGeneralException {
        super(reportDef);
    }

    public ReportScheduleJobExecutor(QueryBean query) throws ModelHandleException {
        super(query);
    }
    
    /**
     * Creates a new schedule job executor
     * @param repDef 
     * @param query
     * @param resultBean : Export result bean to get important details required for job execution {@link ExportResultBean}
     */
    public ReportScheduleJobExecutor(ReportDefinitionBean repDef,QueryBean query,ExportResultBean resultBean) {
        super(repDef,query);
        // Assigned again after super so that repDef and query hold exactly the beans passed here;
        // the schedule comes from the result bean.
        this.repDef = repDef;
        this.query = query;
        this.resultBean = resultBean;
        this.schedule = resultBean.getSchedule();

    }

    /**
     * Blocks for a permit before any work, so at most the configured number of jobs run
     * triggerScheduledJob at the same time; the queue length logged first counts threads already
     * waiting.
     */
    @Override
    public void run() {
        logger.info("Running schedule job for : "+schedule.getIndex());
        logger.info("Number of scheduled exports in queue :"+ semaphore.getQueueLength());
        ITDBResourceStore resourceStore = null;
        try {
            semaphore.acquire();
            // Meta models are loaded on the job thread, before any query, when the accessor
            // reports that they still need initialising.
            if(MetaModelManagerAccessor.getMetaModelManager().shouldInitialize()) {				
                MetaModelManager.getInstance().loadMetaModels();				
            }
            // The resource store is the servlet context attribute "model2"; triggerScheduledJob
            // uses it to save results.
            resourceStore = (ITDBResourceStore)AppConfiguration.getInstance().getServletContext().getAttribute("model2");
            triggerScheduledJob(resourceStore);
        }catch (Exception e) {
           // Failures that escape triggerScheduledJob, including an empty export list or errors
           // while saving, mark the result FAILED with the exception message; saving here is
           // attempted only if a store can be found, and its errors are only logged.
           logger.error(e.getMessage(),e);
           resultBean.setStatus(ExportResultBean.Status.FAILED.toString());
           resultBean.setSummary(e.getLocalizedMessage());
           try {
               // The lookup may not have been reached if the failure happened while waiting for a
               // permit or loading meta models.
               if (resourceStore == null) {
                   resourceStore = (ITDBResourceStore)AppConfiguration.getInstance().getServletContext().getAttribute("model2");
               }
               if (resourceStore != null) {
                   resourceStore.replaceExportResult(resultBean);
               }
           } catch (ModelHandleException modelEx) {
               logger.error(modelEx.getMessage(),modelEx);
           }
        }
        finally {
            // Release runs on every exit path, so a failed job still frees its slot for queued
            // ones.
            semaphore.release();
        }
    }
    
    
    
    /**
     * Triggers scheduled report job by calling associated query end point with user defined format like Excel or Doc
     * @param resourceStore Resource store to store schedule export result
     * @throws ModelHandleException throws exception if any issues occurs in update
     */
    private void triggerScheduledJob(ITDBResourceStore resourceStore) throws ModelHandleException {
        
        //Step 0 : Set parameters required to create scheduled download
        Map<String, String[]> parameterMap = getParameterMap(schedule.getExportDatas().get(0).getFilters());
        // Only the first export data entry is used for filters, locales, report id and
        // configuration; an empty list throws here, outside the inner try, and run's handler
        // records the failure.
        List<Locale> locales = ScheduleUtils.getLocaleListfromLanguageTags(schedule.getExportDatas().get(0).getLocales());
        
        //Step 1 : Create fake request for schedule job, which will be used later for query end point call
        IScheduleServletRequest request = new ScheduleServletRequest(AppConfiguration.getInstance().getServletContext(),
                "GET", parameterMap, locales);
        
        //creates a functional user identity and sets that to the fake request
        UserAccountBean functionalUser = AuthenticationUtil.getFunctionalUserAccount(request);
        // The functional account is attached to the synthetic request, and a functional HTTP
        // context for the query endpoint is set on the current thread for the later calls on this
        // thread.
        HttpUtil.addUserAccountToRequest(request, functionalUser);
        HttpContext context = HttpContextFactory.createFunctionalHttpContext(AppConfiguration.getInstance().getServletContext(), query.getEndpoint());
        ThreadContext.set(context);
        // An empty-URI GET carries, as params, the locales (as an Enumeration), the synthetic
        // servlet request and the shared Jazz HTTP client for the inherited query call.
        BasicHttpEntityEnclosingRequest entityRequest = new BasicHttpEntityEnclosingRequest("GET", "");
        HttpParams requestParams = new BasicHttpParamsMap();
        requestParams.setParameter("com.ibm.team.jfs.request.locale", Collections.enumeration(locales));
        requestParams.setParameter("com.ibm.team.jfs.servlet.request", request);
        requestParams.setParameter("httpClient", HTTPClientManager.getJazzHttpClient());
        
        // A LinkedHashMap keeps insertion order: report, the optional limit,
        // basicAuthenticationEnabled, user-override, then the filter entries.
        Map<String,String[]> dataServiceURLParam = new LinkedHashMap<String,String[]>();
        // Concatenating with an empty string turns the identifier into text whatever its type.
        dataServiceURLParam.put("report",new String [] {schedule.getExportDatas().get(0).getReportIdentifier() + ""});
        
        String configuration = schedule.getExportDatas().get(0).getConfiguration();
        // The parsed configuration picks the export kind: an "excel" key means Excel, otherwise a
        // "templateFormat" key means a document export.
        JsonNode jsonNode = JSONUtils.load(configuration);
        
        //for Excel download set query results limit to query results limit excel
        if (jsonNode != null && jsonNode.get(EXPORT_EXCEL) != null) {
            // Excel exports use the separate Excel results limit, set both as a request param and
            // as a data service URL parameter.
            String excelResultsLimit = AppConfiguration.getInstance().getQueryResultsLimitExcel() + "";
            
            // setting request parameter 
            requestParams.setParameter("limit", excelResultsLimit);
            
            // setting dataservice url parameter
            dataServiceURLParam.put("limit", new String[]{excelResultsLimit});
        }
        
        entityRequest.setParams(requestParams);
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
       
        // The synthetic request and a ScheduleServlet bound to the application's servlet context
        // are registered on the current servlet thread context, so code that reads the current
        // request or servlet finds them on this worker thread.
        ServletThreadContext.getCurrent().setServletRequest(request);

        ScheduleServlet scheduleServlet = new ScheduleServlet();
        scheduleServlet.setServletContext(AppConfiguration.getInstance().getServletContext());
        ServletThreadContext.getCurrent().setServlet(scheduleServlet);

        
        //User impersonation to the schedule creator
        UserAccountBean userBean = AuthenticationUtil.getUserAccount(schedule.getCreator(), request.getServletContext());
        
        //Set important variable to abstract classes
        setHttpRequest((HttpRequest) entityRequest);
        
        // Stored as the userAccount_override attribute, next to the functional account attached
        // earlier.
        request.setAttribute("userAccount_override", userBean);
        
        try {
        	
        	String [] paramTrueValue=new String[]{"true"};
        	//set to false if client certificates are enabled on the server
        	dataServiceURLParam.put("basicAuthenticationEnabled",AppConfiguration.getInstance().getHTTPSClientCertEnabled() ? new String[]{"false"}:paramTrueValue);
        	// The user URL is URL-encoded as UTF-8, so for example "/" becomes %2F and ":" becomes
        	// %3A in the parameter value.
        	String scheduleOwner = URLEncoder.encode(userBean.getUserURL(), "UTF-8");
        	
        	//passing scheduleOwner as dataserviceurl parameter
        	dataServiceURLParam.put("user-override",new String[]{ scheduleOwner});
        	// The decoded filters (pName, pVal and any oslc_config.context) are appended after the
        	// fixed entries.
        	dataServiceURLParam.putAll(parameterMap);

        	// The query carries this parameter map into the endpoint call.
        	query.setDataServiceParameters(dataServiceURLParam);

            IQueryResults queryResultResponse = null;
            String exportUrlFolder = null;

            // Step 2: Prepare query response depending upon the format (Excel/docGen)
            //for Excel download
            if (jsonNode != null && jsonNode.get(EXPORT_EXCEL) != null)
            {
                // A null result skips the export and leaves exportUrlFolder null, which the
                // failure branch below reports.
                queryResultResponse = queryEndpoint((HttpRequest) entityRequest, (HttpResponse) response, query, 1);
                if (queryResultResponse != null) {
                // "live" gives a .xlsm workbook; any other text, or a non-text node (textValue
                // null), gives .xlsx; with no locales a Locale built from "en_US" is used,
                // otherwise the first one.
                String workBookType = jsonNode.get(EXPORT_EXCEL).textValue(); // EXPORT_EXCEL is excel
                //Set locale language as en_US if none is selected by user
                Locale locale = StringUtils.isNullOrEmpty(locales)?new Locale("en_US"):locales.get(0);
                
                //triggers Excel export job
                exportUrlFolder =  exportAsExcel(queryResultResponse,locale,userBean, EXCEL_LIVE.equals(workBookType));
                // Type and URL are set only when query results came back.
                resultBean.setResultType(ExportResultBean.ResultType.EXCEL.toString());
                
                //Set Excel export file folder path to resultURL in export results recorder
                resultBean.setResultUrl(exportUrlFolder);
                }
            }
            //for RRDG services (Doc Export)
            else if (jsonNode.get("templateFormat") != null) {
                // No query is run on this path, so queryResultResponse stays null and the
                // generator gets the query and synthetic request instead; "outputFormat" must be
                // present, and its elements' text values become the formats, e.g. ["pdf","docx"]
                // gives {"pdf","docx"}.
                Iterator<JsonNode> iterator = jsonNode.get("outputFormat").elements();
                List<String> outputList = new ArrayList<String>();

                while (iterator.hasNext()) {
                    outputList.add(iterator.next().textValue());
                }
                String [] outputArr = outputList.toArray(new String [outputList.size()]);
                // Defaults apply when a key is absent: font size "12", no paper size, orientation
                // "port"; the keys are case-sensitive.
                String fontSize = "12"; //default = 12
                String paperSize = null; //default = null
                String orientation = "port"; //default = port

                if (jsonNode.get("FontSize") != null) {
                    fontSize = jsonNode.get("FontSize").textValue();
                }
                if (jsonNode.get("PaperSize") != null) {
                    paperSize = jsonNode.get("PaperSize").textValue();
                }
                if (jsonNode.get("Orientation") != null) {
                    orientation = jsonNode.get("Orientation").textValue();
                }

                //triggers RRDG export job
                exportUrlFolder =  exportAsDocument(queryResultResponse,request,userBean,outputArr,jsonNode.get("templateFormat").textValue(), orientation,fontSize,paperSize);
                //Set document export file folder path to resultURL in export results recorder
                resultBean.setResultType(ExportResultBean.ResultType.DOCGEN.toString());
                resultBean.setResultUrl(exportUrlFolder);
            }
            
            //Notification and updating schedule export results in CTS :
            File exportFolder = FileUtils.getExportResultParentDirectory(exportUrlFolder);
            
            // Success means the export directory exists and holds at least one entry; only then is
            // the result marked COMPLETED, saved if the store already has a record with this
            // index, and a SUCCESS notification sent.
            if (exportFolder != null && exportFolder.list() != null &&  exportFolder.list().length != 0) {
                //Set export status as completed
                resultBean.setStatus(ExportResultBean.Status.COMPLETED.toString());
                if(resourceStore.getExportResult(resultBean.getIndex()) != null) {
                    resourceStore.replaceExportResult(resultBean);
                }
                NotificationHelper.sendExportNotification(userBean,schedule,resultBean,repDef.getTitle4UI(),NotificationHelper.Status.SUCCESS);
            }

            // A null folder means nothing was produced (null query results, no Excel or template
            // key, or a generator run that did not finish); the result is saved as FAILED and a
            // FAILURE notification is sent.
            if (exportUrlFolder == null) {
                logger.error("Schedule execution Failed : "+schedule.getTitle() + "("+schedule.getIndex()+")");
                resultBean.setStatus(ExportResultBean.Status.FAILED.toString());
                resultBean.setSummary("Schedule execution Failed : "+schedule.getTitle() + "("+schedule.getIndex()+")");
                //Saving in CTS
                resourceStore.replaceExportResult(resultBean);
                NotificationHelper.sendExportNotification(userBean,schedule,resultBean,repDef.getTitle4UI(),NotificationHelper.Status.FAILURE);
            }

        } catch (Exception e) {
            // Any exception during the export marks the result FAILED and saves it; a failure
            // while saving propagates to run, while I/O errors from the notification are only
            // logged.
            logger.error(e.getMessage(),e);
            resultBean.setStatus(ExportResultBean.Status.FAILED.toString());
            resultBean.setSummary(e.getLocalizedMessage());
            //Saving in CTS
            resourceStore.replaceExportResult(resultBean);
            try {
                NotificationHelper.sendExportNotification(userBean,schedule,resultBean,repDef.getTitle4UI(),NotificationHelper.Status.FAILURE);
            } catch (UnsupportedEncodingException encodingEx) {
                logger.error("Issue in sending export failed notification mail. Error is : "+encodingEx.getMessage());
            } catch (IOException ioEx) {
                logger.error("Issue in sending export failed notification mail. Error is : "+ioEx.getMessage());
            }
        }
    }
    
    /**
     * Builds the request parameter map from "name=value" filters
     * @param filters
     * @return
     */
    private Map<String, String[]> getParameterMap(List<String> filters) {
        // Every filter other than oslc_config.context goes into the parallel pName and pVal lists
        // at matching indexes, and duplicates are kept.
        Map<String,String[]> parameterMap = new HashMap<String, String[]>();
        List<String> pNameList = new ArrayList<String>();
        List<String> pValList = new ArrayList<String>();

        for(String filter : filters) {
            // Splitting on "=" keeps only the second piece as the value, so "a=b=c" gives name a
            // and value b, and "a=" gives one piece and is skipped.
            String [] keyValues = filter.split("=");
            try {
                if(keyValues.length < 2) {
                    logger.debug("Empty filter value :"+filter);
                    continue;
                }
                // The value is URL-decoded, e.g. "x%20y" becomes "x y" and "+" becomes a space.
                keyValues[1] = URLDecoder.decode(keyValues[1], "UTF-8");
                // oslc_config.context, in any letter case, becomes its own single-valued parameter
                // under the name as written; a later duplicate replaces the earlier one.
                if("oslc_config.context".equalsIgnoreCase(keyValues[0])) {
                    parameterMap.put(keyValues[0], new String [] {keyValues[1]});
                }
                else {
                    pNameList.add(keyValues[0]);
                    pValList.add(keyValues[1]);
                }
            } catch (UnsupportedEncodingException e) {
                logger.error("Error while decoding filter :"+filter,e);
            }

        }

        // pName and pVal are always present, possibly empty; e.g. filters
        // ["state=open","owner=x%40y"] give pName {state, owner} and pVal {open, x@y}.
        parameterMap.put("pName", pNameList.toArray(new String[pNameList.size()]));
        parameterMap.put("pVal", pValList.toArray(new String[pValList.size()]));
        return parameterMap;
    }

    
    /**
     * Exports given query result as Excel in user selected format (Static/Live)
     * @param queryResponse
     * @param locale 
     * @param userBean
     * @param liveWorkBook : user selected work book format
     * @return
     * @throws Exception
     */
    private String exportAsExcel(IQueryResults queryResponse,Locale locale,UserAccountBean userBean,boolean liveWorkBook) throws Exception {

        // Returns null when there are no query results; otherwise the name of the new
        // export-result directory, not a full path.
        String exportURLFolder = null;
        if (queryResponse != null) {
            ExcelExporter exporter = new ExcelExporter();
            // The exporter writes the workbook into a folder; its contents are zipped into a file
            // named from the query, with .xlsm or .xlsx, inside a freshly created export-result
            // directory.
            File workbookFolder = exporter.createExcel(query, locale, queryResponse, liveWorkBook,
                    repDef, userBean, userBean.getName(),
                    AppConfiguration.getInstance().getServletContext());
            String fileName = ExportUtil.computeQueryFilename(query, liveWorkBook ? EXPORT_EXCEL_LIVE_EXTN : EXPORT_EXCEL_STATIC_EXTN );
            File parentFolder = FileUtils.createExportResultParentDirectory();
            File zipFile = new File(parentFolder, fileName);
            //Creating zip file for schedule downloads
            ZipOutputStream  zos = new ZipOutputStream(new FileOutputStream(zipFile));
            // Entries are added relative to the workbook folder's URI.
            ExportUtil.addFileToZip(workbookFolder.toURI(), workbookFolder, zos);
            zos.close();//closing output stream
            // Only the directory name is returned; the caller stores it as the result URL and
            // later resolves it with getExportResultParentDirectory.
            exportURLFolder = parentFolder.getName();
            logger.info(SGSMessages.getString("SCHEDULE_RESULT_PATH", new String[] {zipFile.getParent()}));
        }
        return exportURLFolder;
    }
    
    /**
     * Calls RRDG export service and exports given query results as documents
     * @param queryResultResponse
     * @param servletRequest
     * @param userBean
     * @param outputFormats
     * @param templateFormat
     * @param orientation
     * @param fontSize
     * @param paperSize
     * @return
     * @throws Exception
     */
    private String exportAsDocument(IQueryResults queryResultResponse, HttpServletRequest servletRequest,
            UserAccountBean userBean,String [] outputFormats,String templateFormat,String orientation,
            String fontSize,String paperSize) throws Exception {

        String exportURLFolder = null;

        // The output directory is created before generation, so it exists even when the run does
        // not finish, but null is then returned.
        File tempFolder = FileUtils.createExportResultParentDirectory();
        logger.info(SGSMessages.getString("RPE_RRDG_LOG_DOWNLOAD_DOCGEN_TEMP_FOLDER") + " = " + tempFolder.getAbsolutePath());

        // The file name is computed with an empty extension; the output formats are passed
        // separately.
        String fileName = ExportUtil.computeQueryFilename(query, "");

        //RRDG generate call
        RRDGDocGenUtil docgenUtil = new RRDGDocGenUtil(repDef);

        // Generator options: outputFormat is always given, PaperSize only when set, Orientation
        // and FontSize with the caller's values or defaults.
        Map<String, String[]> paramMap = new HashMap<String, String[]>();
        paramMap.put("outputFormat", outputFormats);

        if (paperSize != null) {
            paramMap.put("PaperSize", new String[] {paperSize});
        }
        paramMap.put("Orientation", new String[] {orientation});
        paramMap.put("FontSize", new String[] {fontSize});

        RRDGEngine.EngineStatus resultStatus = docgenUtil.generate(query, servletRequest, paramMap, templateFormat,
                null,
                null,
                tempFolder, fileName,true);

        // Only a finished engine status gives the directory name; any other status returns null,
        // which the caller treats as failure.
        if (resultStatus == RRDGEngine.EngineStatus.finished) {
            logger.info(SGSMessages.getString("RPE_RRDG_LOG_DOCGEN_FINISHED"));
            exportURLFolder = tempFolder.getName();
            logger.info(SGSMessages.getString("SCHEDULE_RESULT_PATH", new String[] {tempFolder.getAbsolutePath()}));
        }
        return exportURLFolder;
    }

}
