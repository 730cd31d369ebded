/*
 * Serves an administrator-only debugging area as HTML pages built from StringTemplate files, plus
 * a single POST action that changes a log4j logger's level. doGet and doPost both check the
 * caller's roles, split the request path, and pick a handler from the segments after the context
 * root. Each page handler collects data from log4j, the application configuration or the
 * MetaModelManager. It wraps each item in a small bean whose public fields hold display-ready,
 * HTML-escaped strings, then renders the matching template. Templates are read from disk on every
 * request, and every link is built from getContextRoot().
 */
package com.ibm.team.integration.reporting.metamodel.internal;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelComputationStatus;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelManager;
import com.ibm.team.integration.reporting.model.beans.EndpointComputationStatus;
import com.ibm.team.integration.reporting.model.beans.QueryError;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.antlr.stringtemplate.StringTemplate;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DebugService extends BaseRestService {

	/**
	 * Resolved once when the class loads, so the application's servlet context must already be
	 * available through AppConfiguration by then.
	 */
	private static final String templateDirectory;
	
	static{
		ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
		templateDirectory = servletContext.getRealPath("WEB-INF/debug");
	}
	
	@Override
	public void doGet(HttpRequest httpRequest, HttpResponse httpResponse)
			throws IOException {
		
		// Roles are read from the underlying servlet request on the current thread, not from the
		// HttpRequest. Having either role is enough.
		HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
		if(!servletRequest.isUserInRole("JazzAdmins") && !servletRequest.isUserInRole("ReportManager")){
			httpResponse.setStatusCode(403);
			httpResponse.setEntity(new StringEntity("Only a Jazz Admin or Report Manager may use this feature.", "UTF-8"));
			return;
		}
		
		// Parse request Uri
		URI requestUri;
		try {
			// The path is split on "/" and segment 3 is the one after "debug". For example,
			// "/ctx/debug/showLoggers" gives ["", "ctx", "debug", "showLoggers"], length 4. This
			// assumes a context root of exactly one segment.
			requestUri = new URI(httpRequest.getRequestLine().getUri());
			String[] requestPath = requestUri.getPath().split("/");
			
			// path too short to reach the debug service
			if(requestPath.length < 3){
				httpResponse.setStatusCode(404);
				return;
			}
			
			// GET {context root}/debug
			if(requestPath.length == 3){
				showDebug(httpResponse);
				return;
			}
			
			String underDebug = requestPath[3];
			
			// GET {context root}/debug/showLoggers
			if(requestPath.length == 4 && underDebug.equals("showLoggers")){
				showLoggers(httpResponse);
				return;
			}

			// GET {context root}/debug/editLogger/{name of logger}
			if(requestPath.length == 5 && underDebug.equals("editLogger")){
				// URI.getPath() has already percent-decoded the segment, so requestPath[4] holds
				// the decoded logger name.
				editLogger(requestPath[4], httpResponse);
				return;
			}
			
			// GET {context root}/debug/showMetaDataCacheFiles
			if(requestPath.length == 4 && underDebug.equals("showMetaDataCacheFiles")){
				showMetaDataCacheFiles(httpResponse);
				return;
			}

			// GET {context root}/debug/showMetaDataCacheFile/{metadata cache file name} 
			if(requestPath.length == 5 && underDebug.equals("showMetaDataCacheFile")){
				// The link built by FileBean URL-encodes the file name. It arrives here decoded
				// and is checked against the cache folder inside showMetaDataCacheFile.
				showMetaDataCacheFile(requestPath[4], httpResponse);
				return;
			}
			
			// GET {context root}/debug/showApplicationConfiguration
			if(requestPath.length == 4 && underDebug.equals("showApplicationConfiguration")){
				showApplicationConfiguration(httpResponse);
				return;
			}
			
			// GET {context root}/debug/showMetaDataConstruction 
			if(requestPath.length == 4 && underDebug.equals("showMetaDataConstruction")){
				showAllMetaDataConstructionInformation(httpResponse);
				return;
			}

			// GET {context root}/debug/showMetaDataConstruction/{meta data construction id} 
			if(requestPath.length == 5 && underDebug.equals("showMetaDataConstruction")){
				showMetaDataConstructionDetail(requestPath[4], httpResponse);
				return;
			}
			
			httpResponse.setStatusCode(404);
			httpResponse.setEntity(new StringEntity("404 Not found"));
		} catch (URISyntaxException exception) {
			// A malformed request URI is rethrown as IOException rather than turned into a
			// response status.
			throw new IOException(exception);
		}catch(Throwable t){
			// Any other failure inside a handler becomes a 500 whose body is the exception
			// message.
			httpResponse.setStatusCode(500);
			httpResponse.setEntity(new StringEntity(t.getMessage()));
		}
	}
	
	/**
	 * Debug home page
	 * @throws IOException 
	 */
	private void showDebug(HttpResponse httpResponse) throws IOException {
		
		// Every page template receives CONTEXT_ROOT so it can build navigation links back into the
		// debug area.
		StringTemplate debugTemplate = new StringTemplate(readFile(templateDirectory + "/debug.st"));
		debugTemplate.setAttribute("CONTEXT_ROOT", getContextRoot());
		httpResponse.addHeader("Content-Type", "text/html");
		httpResponse.setEntity(new StringEntity(debugTemplate.toString(), "UTF-8"));
	}

	/**
	 * Logger html page 
	 * @throws IOException 
	 */
	@SuppressWarnings("unchecked")
	private void showLoggers(HttpResponse httpResponse) throws IOException {
		
		// create list of loggers
		List<Logger> loggers = new ArrayList<>();
		// log4j returns a raw Enumeration, which is why the method suppresses unchecked warnings.
		Enumeration<Logger> loggerEnumeration = LogManager.getCurrentLoggers();
		while(loggerEnumeration.hasMoreElements()){
			loggers.add(loggerEnumeration.nextElement());
		}	
		
		// sort by logger name
		Collections.sort(loggers, new Comparator<Logger>(){
			@Override
			public int compare(Logger logger1, Logger logger2) {
				// Plain String comparison, so names sort case-sensitively, with uppercase before
				// lowercase.
				return logger1.getName().compareTo(logger2.getName());
			}});
		
		// create beans
		List<LoggerBean> loggerBeans = new ArrayList<>(loggers.size());
		for(Logger logger : loggers){
			loggerBeans.add(new LoggerBean(logger));
		}		
		
		// create template and pass in beans
		StringTemplate loggersTemplate = new StringTemplate(readFile(templateDirectory + "/loggers.st"));
		loggersTemplate.setAttribute("CONTEXT_ROOT", getContextRoot());
		loggersTemplate.setAttribute("LOGGERS", loggerBeans);
		
		httpResponse.addHeader("Content-Type", "text/html");
		httpResponse.setEntity(new StringEntity(loggersTemplate.toString(), "UTF-8"));
	}
	
	/**
	 * Template-facing view of one logger. The level shown is the effective one, inherited from the
	 * nearest ancestor when the logger has none of its own.
	 */
	static class LoggerBean{
		public String name;
		public String level;
		public String uri;
		
		private LoggerBean(Logger logger){
			name = escapeHtml(logger.getName());
			level = escapeHtml(logger.getEffectiveLevel().toString());
			// The link is built from the HTML-escaped name, not a URL-encoded one.
			uri = getContextRoot() + '/' + "debug" + "/editLogger/" + name;
		}
	}

	/**
	 * Logger edit html page
	 * @param loggerName
	 * @param httpResponse
	 * @throws IOException 
	 */
	private void editLogger(String loggerName, HttpResponse httpResponse)
			throws IOException {
		
		// log4j's getLogger returns the logger for this name, creating it if needed.
		Logger logger = LogManager.getLogger(loggerName);
		if(logger == null){
			httpResponse.setEntity(new StringEntity("Logger " + loggerName + " does not exist.", "UTF-8"));
			httpResponse.setStatusCode(404);
			return;
		}
		StringTemplate editLoggerTemplate = new StringTemplate(readFile(templateDirectory + "/editLogger.st"));
		// The form on the edit page posts to the setLoggerLevel action handled by doPost.
		editLoggerTemplate.setAttribute("ACTION", getContextRoot() + '/' + "debug" + "/setLoggerLevel");
		editLoggerTemplate.setAttribute("LOGGER_NAME", escapeHtml(loggerName));
		// Passed as a Level object; the template renders it through its toString.
		editLoggerTemplate.setAttribute("LEVEL", logger.getEffectiveLevel());
		editLoggerTemplate.setAttribute("CONTEXT_ROOT", getContextRoot());
		
		httpResponse.addHeader("Content-Type", "text/html");
		httpResponse.setEntity(new StringEntity(editLoggerTemplate.toString(), "UTF-8"));
		
	}
	
	/**
	 * Meta data cache files html page
	 * @throws IOException 
	 */
	private void showMetaDataCacheFiles(HttpResponse httpResponse) throws IOException {
		
		File configFolder = AppConfiguration.getInstance().getAppConfigFolder();
		// Both the listing here and the single-file download read from the MetaModelCache
		// subfolder of the application config folder.
		File metaModelCacheFolder = new File(configFolder.getAbsolutePath() + '/' + "MetaModelCache");
		
		// get cache files
		File[] cacheFiles = metaModelCacheFolder.listFiles(new FileFilter(){
				@Override
				public boolean accept(File pathname) {
					// The suffix match is case-sensitive, so a file ending in ".XML" is not
					// listed.
					return pathname.getAbsolutePath().endsWith(".xml");
				}});
		// no cache folder yet
		if(cacheFiles == null){
			// listFiles returns null when the folder does not exist or cannot be read, and the
			// page then shows an empty list. The files keep whatever order listFiles returns; they
			// are not sorted.
			cacheFiles = new File[0];
		}
		
		// create file beans
		List<FileBean> fileBeans = new ArrayList<>(cacheFiles.length);
		for(File cacheFile : cacheFiles) {
			fileBeans.add(new FileBean(cacheFile));
		}
		
		// create template
		StringTemplate template = new StringTemplate(readFile(templateDirectory + "/metaDataCacheFiles.st"));
		template.setAttribute("CONTEXT_ROOT", getContextRoot());
		template.setAttribute("FILES", fileBeans);
		
		httpResponse.addHeader("Content-Type", "text/html");
		httpResponse.setEntity(new StringEntity(template.toString(), "UTF-8"));
	}
	
	/**
	 * This is an inner class rather than a static one, so it can only be created from a
	 * DebugService instance.
	 */
	class FileBean{
		public final String name;
		public final String uri;
		public final String size;
		public final String modified;
		
		private FileBean(File file) throws UnsupportedEncodingException{
			name = escapeHtml(file.getName());	
			// The name is URL-encoded for the link, while the displayed name is HTML-escaped.
			String encodedFilename = URLEncoder.encode(file.getName(), "UTF-8");
			uri = getContextRoot() + '/' + "debug" + "/showMetaDataCacheFile/" + encodedFilename;
			// Byte count with locale grouping; for example, 1234567 becomes "1,234,567" in an
			// English default locale.
			size = NumberFormat.getIntegerInstance().format(file.length());
			modified = getDateInBrowserLocale(file.lastModified());
		}
	}

	/**
	 * Returns a script element rather than text, so the browser formats the time. JavaScript's
	 * toISOString renders it in UTC, such as a value ending in "Z".
	 */
	private static String getDateInBrowserLocale(long timeMillis){
		// relies on dates with millisecond resolution
		return "<script>document.write(new Date(" + timeMillis + ").toISOString());</script>";
	}
	
	/**
	 * Formats a duration as hours, minutes and seconds to the millisecond. For example, 3725500 ms
	 * gives totalSecs 3725, hours 1, mins 62 % 60 = 2, and 3725500 % 60000 = 5500 ms = 5.5 s, so
	 * the result is "01:02:05.500".
	 */
	private static String getDurationHMSString(long timeMillis){
		long totalSecs = timeMillis/1000;
		long hours = totalSecs / 3600;
		long mins = (totalSecs / 60) % 60;
		long milliseconds = timeMillis % 60000;
		double seconds = milliseconds/1000.0;
		return String.format("%02d:%02d:%06.3f", hours, mins, seconds);
	}

	/**
	 * Formats time to seconds with three decimal places. 
	 * @param timeMillis
	 * @return duration in seconds
	 */
	private static String getDurationSecondsString(long timeMillis){
		// For example, 1234 ms becomes "1.234". String.format uses the default locale, so the
		// decimal separator can differ.
		double timeSeconds = timeMillis/1000.0;
		return String.format("%.3f", timeSeconds);
	}
	
	/**
	 * Application configuration info
	 * @throws IOException 
	 */
	private void showApplicationConfiguration(HttpResponse httpResponse) throws IOException {

		AppConfiguration appConfiguration = AppConfiguration.getInstance();
		Properties properties = appConfiguration.getRawProperties();
		List<String> propertyNames = new ArrayList<>(properties.keySet().size());
		for(Object key : properties.keySet()){
			// Keys are converted to strings for sorting, and null keys are skipped.
			if(key != null) propertyNames.add(key.toString());
		}

		// sort by name
		Collections.sort(propertyNames);

		// create property beans
		List<PropertyBean> propertyBeans = new ArrayList<>(propertyNames.size());
		for(String propertyName : propertyNames){
			// Looks up each value by its string name; any value that comes back null is shown as
			// an empty string by PropertyBean.
			propertyBeans.add(new PropertyBean(propertyName, properties.get(propertyName)));
		}
		
		// create template
		StringTemplate template = new StringTemplate(readFile(templateDirectory + "/applicationConfiguration.st"));
		template.setAttribute("CONTEXT_ROOT", getContextRoot());
		template.setAttribute("PROPERTIES", propertyBeans);
		
		httpResponse.addHeader("Content-Type", "text/html");
		httpResponse.setEntity(new StringEntity(template.toString(), "UTF-8"));
	}
	
	public static class PropertyBean{
		public final String name;
		public final String value;
		
		private PropertyBean(String name, Object value){
			this.name = escapeHtml(name);
			if(value == null) this.value = "";
			else this.value = escapeHtml(value.toString());
		}
	}

	/**
	 * Debug meta data cache file download
	 * @param filename
	 * @param httpResponse
	 * @throws IOException 
	 */
	private void showMetaDataCacheFile(String filename, HttpResponse httpResponse) throws IOException {
		
		File configFolder = AppConfiguration.getInstance().getAppConfigFolder();
		// Built from the decoded path segment, so the name may contain separators or "..".
		File metaModelCacheFile = new File(configFolder.getAbsolutePath() + '/' + "MetaModelCache" + '/' + filename);
		
		// only serve files located directly in the cache folder
		File metaModelCacheFolder = new File(configFolder.getAbsolutePath() + '/' + "MetaModelCache").getCanonicalFile();
		// The file must exist and its canonical parent must equal the canonical cache folder. For
		// example, "../x.xml" resolves to the config folder and gets a 404, as does anything
		// inside a subfolder.
		if(!metaModelCacheFile.exists() || !metaModelCacheFolder.equals(metaModelCacheFile.getCanonicalFile().getParentFile())){
			httpResponse.setStatusCode(404);
			return;
		}
		// The body is streamed straight from the file as text/xml, without a template or the HTML
		// content type used by the other pages.
		httpResponse.setEntity(new FileEntity(metaModelCacheFile, ContentType.TEXT_XML));
	}

	/**
	 * Meta data constructions html page
	 * @throws IOException 
	 */
	@SuppressWarnings("unchecked")
	private void showAllMetaDataConstructionInformation(HttpResponse httpResponse) throws IOException {
		
		// getInstance is cast to MetaModelManager to reach the status accessors used here.
		MetaModelManager metaModelManager = (MetaModelManager) MetaModelManager.getInstance();
		List<MetaModelComputationStatus> statuses = metaModelManager.getMetaModelComputationStatuses();	
		
		// show latest first
		List<MetaModelComputationStatusBean> statusBeans = new ArrayList<>(statuses.size());
		// Walks the manager's list backwards so the last entry is shown first.
		for(int i = statuses.size()-1; i >= 0; i--){
			MetaModelComputationStatus status = statuses.get(i);
			statusBeans.add(new MetaModelComputationStatusBean(status));
		}
		
		// create template and pass in beans
		StringTemplate template = new StringTemplate(readFile(templateDirectory + "/metaDataConstructions.st"));
		template.setAttribute("CONTEXT_ROOT", getContextRoot());
		template.setAttribute("STATUSES", statusBeans);
		
		httpResponse.addHeader("Content-Type", "text/html");
		httpResponse.setEntity(new StringEntity(template.toString(), "UTF-8"));
	}
	
	/**
	 * One entry per construction run; the overview page and the detail page both use it.
	 */
	static class MetaModelComputationStatusBean{
		
		public final String uri;
		public final String startTime;
		public final String endTime;
		public final String durationHHMMSS;
		public final String durationSeconds;
		public final boolean hasErrors;
		public final String numberOfErrors;
		
		public final List<EndpointComputationStatusBean> endpoints;
		public final List<String> dataSourceLinks;
		
		private MetaModelComputationStatusBean(MetaModelComputationStatus metaModelComputationStatus){
			
			// The id in this link is what showMetaDataConstructionDetail later looks up.
			uri = getContextRoot() + '/' + "debug" + "/showMetaDataConstruction/" + metaModelComputationStatus.getId();
			startTime = getDateInBrowserLocale(metaModelComputationStatus.getStartTimeMillis());
			long endTimeMillis = metaModelComputationStatus.getEndTimeMillis();
			// An end time of 0 marks a run that has not finished.
			endTime = endTimeMillis == 0 ? "In progress..." : getDateInBrowserLocale(metaModelComputationStatus.getEndTimeMillis());
			durationHHMMSS = getDurationHMSString(metaModelComputationStatus.getDurationMillis());
			durationSeconds = getDurationSecondsString(metaModelComputationStatus.getDurationMillis());
			hasErrors = metaModelComputationStatus.getNumberOfErrors() > 0;
			numberOfErrors = NumberFormat.getIntegerInstance().format(metaModelComputationStatus.getNumberOfErrors());
			
			// endpoints and links
			int numberOfEndpoints = metaModelComputationStatus.getEndpointComputationStatuses().size();
			endpoints = new ArrayList<>(numberOfEndpoints);
			dataSourceLinks = new ArrayList<>(numberOfEndpoints);
			// endpoints and dataSourceLinks are filled in the same loop, so entries at the same
			// index describe the same endpoint. Their order follows the map's value iteration.
			for(EndpointComputationStatus endpointStatus : metaModelComputationStatus.getEndpointComputationStatuses().values()){
				endpoints.add(new EndpointComputationStatusBean(endpointStatus));
				dataSourceLinks.add(getDataSourceLink(endpointStatus));
			}
		}
	}
	
	static class EndpointComputationStatusBean{
		public final String endpointURL;
		public final String endpointTitle;
		public final String endpointEditURL;
		public final String dataSourceLink;
		
		public final boolean loadedFromCache;
		
		public final String cacheReadTime;
		public final String cacheWriteTime;
		
		public final String numberOfThreads;
		public final String totalNumberOfQueries;
		public final String totalQueryDurationHHMMSS;
		public final String totalQueryDurationSeconds; 
		public final String totalNumberOfQueryResults;
		public final boolean hasQueryErrors;
		public String numberOfErrors;

		public final List<QueryErrorBean> queryErrors;
		
		private EndpointComputationStatusBean(EndpointComputationStatus endpointStatus){
			
			// endpoint info
			endpointURL = escapeHtml(endpointStatus.getEndpointEditURL());
			endpointTitle = escapeHtml(endpointStatus.getEndpointTitle());
			// endpointURL above holds the escaped form for display, while this field keeps the raw
			// URL for use in links.
			endpointEditURL = endpointStatus.getEndpointEditURL(); //  do not escape html
			
			// data source info
			dataSourceLink = getDataSourceLink(endpointStatus);
			
			// cache info
			loadedFromCache = endpointStatus.isLoadedFromCache();
			// Cache read and write times are shown in seconds, such as "0.250" for 250 ms.
			cacheReadTime = getDurationSecondsString(endpointStatus.getCacheReadTimeMillis());
			cacheWriteTime = getDurationSecondsString(endpointStatus.getCacheWriteTimeMillis());
			
			// query info
			numberOfThreads = NumberFormat.getIntegerInstance().format(endpointStatus.getNumberOfThreads());
			// Uses the general number format rather than the integer one used for thread and error
			// counts.
			totalNumberOfQueries = NumberFormat.getInstance().format(endpointStatus.getTotalNumberOfQueries());
			totalQueryDurationHHMMSS = getDurationHMSString(endpointStatus.getTotalQueryDurationMillis());
			totalQueryDurationSeconds = getDurationSecondsString(endpointStatus.getTotalQueryDurationMillis());
			totalNumberOfQueryResults = NumberFormat.getInstance().format(endpointStatus.getTotalNumberOfQueryResults());
			List<QueryError> errors = endpointStatus.getQueryErrors();
			// Drives whether the template shows the error table. numberOfErrors holds the same
			// count, formatted.
			hasQueryErrors = !errors.isEmpty();
			numberOfErrors = NumberFormat.getIntegerInstance().format(errors.size());
			queryErrors = new ArrayList<>(errors.size());
			for(QueryError queryError : errors){
				queryErrors.add(new QueryErrorBean(queryError));
			}
		}
		
		@Override
		public String toString(){
			return this.endpointTitle;
		}
	}
	
	/**
	 * One failed query, with its time rendered client-side and its text escaped.
	 */
	static class QueryErrorBean{
		public final String time;
		public final String queryName;
		public final String errorMessage;
		
		private QueryErrorBean(QueryError queryError){
			time = getDateInBrowserLocale(queryError.getTimeMillis());
			queryName = escapeHtml(queryError.getQueryName());
			errorMessage = escapeHtml(queryError.getErrorMessage());
		}
	}
	
	private static String getDataSourceLink(EndpointComputationStatus endpointStatus){
		// Builds an anchor that opens the endpoint's edit URL in a new tab. The title is escaped
		// and the URL is inserted as given.
		return "<a href=\""+endpointStatus.getEndpointEditURL()+"\" target=\"_blank\">"+escapeHtml(endpointStatus.getEndpointTitle())+"</a>";
	}

	/**
	 * Displays meta model construction detail info
	 * @param id
	 * @param httpResponse
	 * @throws IOException 
	 */
	private void showMetaDataConstructionDetail(String id, HttpResponse httpResponse) throws IOException {
		
		MetaModelManager metaModelManager = (MetaModelManager) MetaModelManager.getInstance();
		// The id comes straight from the path segment; an unknown id gives a 404 with a plain-text
		// message.
		MetaModelComputationStatus status = metaModelManager.getMetaModelComputationStatus(id);
		if(status == null){
			httpResponse.setStatusCode(404);
			httpResponse.setEntity(new StringEntity("The specified meta data construction does not exist."));
			return;
		}

		// create template and pass in beans
		StringTemplate template = new StringTemplate(readFile(templateDirectory + "/metaDataConstructionDetail.st"));
		template.setAttribute("CONTEXT_ROOT", getContextRoot());
		template.setAttribute("STATUS", new MetaModelComputationStatusBean(status));
		
		httpResponse.addHeader("Content-Type", "text/html");
		httpResponse.setEntity(new StringEntity(template.toString(), "UTF-8"));
	}

	/**
	 * Manages debugging POST requests
	 * @throws IOException 
	 */
	@Override
	public void doPost(HttpRequest httpRequest, HttpResponse httpResponse)
			throws IOException {
		
		// auth check
		HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
		// Uses the same role rule as doGet, so reading pages and changing levels need the same
		// permission.
		if(!servletRequest.isUserInRole("JazzAdmins") && !servletRequest.isUserInRole("ReportManager")){
			httpResponse.setStatusCode(403);
			httpResponse.setEntity(new StringEntity("Only a Jazz Admin or Report Manager may use this feature.", "UTF-8"));
			return;
		}
		
		// Parse request Uri
		URI requestUri;
		try {
			requestUri = new URI(httpRequest.getRequestLine().getUri());
			// The same path layout as doGet; "/ctx/debug/setLoggerLevel" has length 4.
			String[] requestPath = requestUri.getPath().split("/");
			
			// POST {context root}/debug/setLoggerLevel
			if(requestPath.length == 4 && requestPath[3].equals("setLoggerLevel")){
				// The cast assumes the POST carries an entity. The parameters themselves are read
				// from the servlet request inside setLogLevel.
				setLogLevel((HttpEntityEnclosingRequest) httpRequest, httpResponse);
				return;
			}
			
			// Any other POST path gets a 404 with no body.
			httpResponse.setStatusCode(404);
			
		} catch (URISyntaxException exception) {
			throw new IOException(exception);
		}	
	}
	
	/**
	 * Sets log level for a logger
	 * @param httpRequest
	 * @param httpResponse
	 */
	private void setLogLevel(HttpEntityEnclosingRequest httpRequest, HttpResponse httpResponse){
		
		// Form parameters come from the servlet request's parameter map, and only the first value
		// of each is used.
		Map<String, String[]> parameters = ServletThreadContext.getCurrent().getServletRequest().getParameterMap();
		
		String loggerName = parameters.containsKey("logger") ? parameters.get("logger")[0] : null;
		String levelName = parameters.containsKey("level") ? parameters.get("level")[0] : null;
		
		// Both parameters must be present and non-empty; otherwise the response is a 400.
		if(loggerName == null || loggerName.isEmpty() || levelName == null || levelName.isEmpty()){
			httpResponse.setStatusCode(400);
			httpResponse.setEntity(new StringEntity("Missing logger and/or level parameters.", "UTF-8"));
			return;
		}
		
		Logger logger = LogManager.getLogger(loggerName);
		if(logger == null){
			httpResponse.setStatusCode(404);
			return;
		}
		// log4j's toLevel(String) turns an unrecognised name into DEBUG rather than failing.
		Level level = Level.toLevel(levelName);
		// The change lasts only in memory and also reaches child loggers that inherit their level
		// from this one.
		logger.setLevel(level);
		httpResponse.setEntity(new StringEntity("OK", "UTF-8"));
	}

	/**
	 * Returns file contents as a string
	 * @param file
	 * @return file contents
	 * @throws IOException
	 */
	private String readFile(String file) throws IOException {
		// Reads the whole template as UTF-8 on each call, so template edits on disk show up on the
		// next request.
		return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
	}
	
	/**
	 * Returns debug context root
	 * @return application URL without a trailing slash
	 */
	private static String getContextRoot(){
		String contextRoot = AppConfiguration.getInstance().getAppURL();
		// Removes only one trailing slash, so links built as contextRoot + "/debug/..." do not get
		// a double slash.
		return contextRoot.endsWith("/") ? contextRoot.substring(0, contextRoot.length() - 1) : contextRoot;
	}	

	/**
	 * Only "&" and "<" are replaced; for example, "a<b&c" becomes "a&lt;b&amp;c". A null argument
	 * throws NullPointerException.
	 */
	private static String escapeHtml(String text){
		// Ampersands are replaced first; otherwise the "&" produced by "&lt;" would be escaped
		// again into "&amp;lt;".
		String escapedText = text.replaceAll("\\&", "&amp;");
		escapedText = escapedText.replaceAll("\\<", "&lt;");
		return escapedText;
	}
}
