package com.ibm.team.integration.reporting.ui.rrdg.docgen;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.rational.rpe.api.docgen.IDocumentGenerator;
import com.ibm.rational.rpe.api.docgen.LocalDocumentGenerator;
import com.ibm.rational.rpe.api.docspec.DocumentSpecificationBuilder;
import com.ibm.rational.rpe.api.docspec.RPEDataSource;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEListener;
import com.ibm.rational.rpe.api.docspec.RPEMetadata;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.api.docspec.RPERuntime;
import com.ibm.rational.rpe.api.docspec.RPETemplate;
import com.ibm.rational.rpe.api.docspec.RPEVariable;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.CommonUtils;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.engine.RRDGEngine;
import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.BearerTokenProviderFactory;
import com.ibm.team.integration.auth.sdk.IBearerTokenProvider;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.data.cache.ExportDataCache;
import com.ibm.team.integration.reporting.data.utils.ExportUtil;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.ui.rrdg.template.BuildRPETemplate;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Holds per-request state. generate() sets orientationStr, fontSizeStr and paperSizeStr, and for
 * scheduled runs impersonatedUser and authorizationHeader. createTemplate and configureDataSource
 * read these fields later in the same run. An instance should therefore serve one generation at a
 * time and not be shared across concurrent requests.
 */
public class RRDGDocGenUtil {
	private final static Charset UTF8_CHARSET = Charset.forName("UTF-8"); //$NON-NLS-1$

	public static final String TEMP_RPE_HOME_PATH = "TEMP_RPE_HOME_PATH"; //$NON-NLS-1$
	private static Logger rrdgDocGenLogger = Logger.getLogger(RRDGDocGenUtil.class.getName());
	private ReportDefinitionBean repDefnBean = null;

	private String orientationStr = "port"; //$NON-NLS-1$
	private String fontSizeStr = null;
	private String paperSizeStr = null;

	private String authorizationHeader = null;
	private String impersonatedUser = null;

	public RRDGDocGenUtil(ReportDefinitionBean repDefnBean) {
		this.repDefnBean = repDefnBean;
	}

	/******************************************************************************************************************/
	// ------------------------------------------------------------------------------
	// Export RPE template code
	// ------------------------------------------------------------------------------
	public void exportRPETemplate(QueryBean query, HttpServletRequest servletRequest,
			HttpServletResponse servletResponse, ServletContext servletContext, Credential credential)
			throws IOException, RPEException {
		String rpeTemplateFilePath = createTemplate(query, servletRequest.getParameter("templateFormat"), credential); //$NON-NLS-1$
		rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_TEMPLATE_FILE_PATH") + rpeTemplateFilePath); //$NON-NLS-1$
		// The .dta file is treated as a zip archive. It is unpacked into an export folder,
		// re-zipped into the response, and the folder is deleted only after streaming is done.
		File tempFolder = downloadRPETemplate(query, servletResponse, rpeTemplateFilePath);
		ExportDataCache.INSTANCE.deleteExportFolder(tempFolder);
	}

	public String createTemplate(QueryBean query, String templateFormat, Credential credential)
			throws RPEException, IOException {
		return createTemplate(query, templateFormat, credential, null);
	}

	/*
	 * Create an RPE Template using templateformat, credential cookies and
	 * externalFolder to save template temporarily
	 * 
	 * @param - query
	 * 
	 * @param - templateFormat
	 * 
	 * @param - credentials
	 * 
	 * @param - externalFolder
	 * 
	 * @returns - absolutepath for template dta
	 * 
	 * Use externalFolder to download template and then ExportDataCache cleans up
	 * the folder after usage.
	 */
	public String createTemplate(QueryBean query, String templateFormat, Credential credential, File tempFolder)
			throws RPEException, IOException {

		String templatePath = null;
		// A null format falls back to "table", one of the values offered by getTemplateFormatList.
		if (templateFormat == null) {
			templateFormat = "table"; //$NON-NLS-1$
		}
		rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_TEMPLATE_FORMAT") + templateFormat); //$NON-NLS-1$
		BuildRPETemplate jrsTemplateBuilder = new BuildRPETemplate(query, impersonatedUser);
		jrsTemplateBuilder.setFormat(templateFormat);
		rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_CREATING_TEMPLATE")); //$NON-NLS-1$
		templatePath = jrsTemplateBuilder.buildTemplate(query, repDefnBean, query.getDataservice(), query.getTitle(), tempFolder,
				fontSizeStr, "port".equals(orientationStr), paperSizeStr);
		rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_TEMPLATE_CREATED_AT_PATH") + templatePath); //$NON-NLS-1$	

		return templatePath;
	}

	/*
	 * downloads the rpeTemplate created as JRS file and returns the unzipped folder
	 * file objects
	 * 
	 * @param - query
	 * 
	 * @param - servletResponse
	 * 
	 * @param - rpeTemplateFilePath
	 * 
	 * @return - tempFolder that holds the unzipped contents of the rpeTemplate
	 */
	private File downloadRPETemplate(QueryBean query, HttpServletResponse response, String rpeTemplateFilePath)
			throws IOException {
		// Create a temp directory and extract the template there
		String subfolderName = "rpe_template"; //$NON-NLS-1$
		File tempFolder = ExportDataCache.INSTANCE.createExportFolder(subfolderName);
		rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_EXTRACT_TEMPLATE_TO_TEMP_LOCATION") //$NON-NLS-1$
				+ tempFolder.getAbsolutePath());
		ExportUtil.unzip(rpeTemplateFilePath, tempFolder.getAbsolutePath());

		final String fileName = ExportUtil.computeQueryFilename(query, ".dta"); //$NON-NLS-1$

		response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
		response.setContentType("application/download"); //$NON-NLS-1$
		response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"; filename*=UTF-8''" + //$NON-NLS-1$ //$NON-NLS-2$
				fileName);

		ExportUtil.createZipFromDirectory(response, tempFolder);
		return tempFolder;
	}

	/******************************************************************************************************************/
	// ------------------------------------------------------------------------------
	// Export RPE specification code
	// ------------------------------------------------------------------------------
	/*
	 * Export report definition as RPE specification
	 *
	 * @param - query
	 * 
	 * @param - HttpServletRequest servletRequest
	 * 
	 * @param - HttpServletResponse servletResponse
	 * 
	 * @param - Credential credential
	 * 
	 */
	public void exportRPESpecification(QueryBean query, String queryXSD, HttpServletRequest servletRequest,
			HttpServletResponse servletResponse, Credential credential)
			throws IOException, RPEException, URISyntaxException {
		exportRPESpecification(query, queryXSD, servletRequest, servletResponse, credential, null);
	}

	/*
	 * Export report definition as RPE specification using a supplied template file
	 * 
	 * @param - query
	 * 
	 * @param - HttpServletRequest servletRequest
	 * 
	 * @param - HttpServletResponse servletResponse
	 * 
	 * @param - Credential credential
	 * 
	 * @param - templateFilePath - RPE Template dta file
	 * 
	 */
	public void exportRPESpecification(QueryBean query, String queryXSD, HttpServletRequest servletRequest,
			HttpServletResponse servletResponse, Credential credential, String templateFilePath)
			throws IOException, RPEException, URISyntaxException {

		rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_INITIATING_RPE_SPEC_EXPORT")); //$NON-NLS-1$

		rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_CREAT_RPE_SPEC")); //$NON-NLS-1$

		// The same folder receives the generated template and the saved .dsx file. Deleting it
		// after the download removes both.
		String subFolderName = "rpe_template"; //$NON-NLS-1$
		File tempFolder = ExportDataCache.INSTANCE.createExportFolder(subFolderName);

		// Create the new RPE specification
		RPEDocumentSpecification docSpecification = createRPESpecification(query,
				servletRequest.getParameter("templateFormat"), credential, templateFilePath, tempFolder); //$NON-NLS-1$

		// Configure the data source for the report
		configureDataSource(query, docSpecification, credential);
		// Configure the new template (dta) from the existing jrs
		configureTemplate(query, docSpecification);

		String rpeSpecificationFileName = ExportUtil.computeQueryFilename(query, ".dsx"); //$NON-NLS-1$
		downloadRPESpecification(servletResponse, docSpecification, rpeSpecificationFileName, tempFolder);
		ExportDataCache.INSTANCE.deleteExportFolder(tempFolder);
	}

	/**
	 * Creates a doc specification from supplied template.
	 * 
	 * @param query          - Query bean
	 * @param templateFormat - format of the template
	 * @param credential     - Cookies for current session
	 * @param templateFilePath- name of RPE Template dta file
	 * @return RPEDocumentSpecification - RPE specification document
	 * @throws RPEException
	 * @throws IOException
	 */
	private RPEDocumentSpecification createRPESpecification(QueryBean query, String templateFormat,
			Credential credential, String templateFilePath) throws RPEException, IOException {
		// Passing null for tempFolder leaves the template location to the template builder, so the
		// template is not written into the docgen folder.
		return createRPESpecification(query, templateFormat, credential, templateFilePath, null);
	}

	/**
	 * Creates a doc specification from supplied template.
	 * 
	 * @param query          - Query bean
	 * @param templateFormat - format of the template
	 * @param credential     - Cookies for current session
	 * @param templateFilePath- name of RPE Template dta file
	 * @param tempFolder     - Temporary folder to create the files
	 * @return RPEDocumentSpecification - RPE specification document
	 * @throws RPEException
	 * @throws IOException
	 */
	private RPEDocumentSpecification createRPESpecification(QueryBean query, String templateFormat,
			Credential credential, String templateFilePath, File tempFolder) throws RPEException, IOException {

		DocumentSpecificationBuilder builder = new DocumentSpecificationBuilder();
		// A supplied template file is used as given. Only a null path triggers building a new
		// template from the query.
		if (templateFilePath == null) {
			templateFilePath = createTemplate(query, templateFormat, credential, tempFolder);
		}
		// create the template list
		List<String> templatesFile = new ArrayList<String>();
		templatesFile.add(templateFilePath);

		// create the document specification based on the template list
		String configPath = AppUtils.getConfigFileURI().toString();
		rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_SPEC_BEING_CREATED")); //$NON-NLS-1$
		RPEDocumentSpecification docSpecification = builder.create(configPath, templatesFile);
		rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_SPEC_IS_CREATED")); //$NON-NLS-1$

		return docSpecification;
	}

	// Downloads the RPESpecification content
	private void downloadRPESpecification(HttpServletResponse response, RPEDocumentSpecification docSpecification,
			String rpeSpecificationFileName, File tempFolder) throws RPEException, IOException, URISyntaxException {
		rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_INIT_SPEC_DOWNLOAD_PROCESS")); //$NON-NLS-1$
		DocumentSpecificationBuilder builder = new DocumentSpecificationBuilder();
		String rpeSpecificationFilePath = tempFolder.getAbsolutePath() + File.separator + rpeSpecificationFileName;
		// The specification is saved to a file URI in tempFolder. It is then read back and written
		// to the response as UTF-8 bytes.
		builder.save(docSpecification, new File(tempFolder.getAbsolutePath() + File.separator + rpeSpecificationFileName).toURI().toString());
		String specificationContent = ExportUtil.readFile(new File(rpeSpecificationFilePath));
		response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
		response.setContentType("application/download"); //$NON-NLS-1$
		response.setHeader("Content-Disposition", "attachment; filename=\"" + rpeSpecificationFileName + "\"; filename*=UTF-8''" + //$NON-NLS-1$ //$NON-NLS-2$
				rpeSpecificationFileName);
		OutputStream os = response.getOutputStream();
		os.write(specificationContent.getBytes(UTF8_CHARSET));
		os.flush();
	}

	/******************************************************************************************************************/
	// ------------------------------------------------------------------------------
	// Export report document code
	// This API extracts the values posted to generate the RPE specification and
	// configures the documentSpecification and initiates document generation
	// ------------------------------------------------------------------------------
	public void generateDocument(QueryBean query, HttpServletRequest servletRequest,
			HttpServletResponse servletResponse, Credential credential, Map<String, String[]> paramMap, String templateFilePath)
			throws IOException, RPEException {

		// Create a temp directory for the generated documents
		File tempFolder = ExportDataCache.INSTANCE.createExportFolder("rpe_docgen"); //$NON-NLS-1$		
		rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_DOWNLOAD_DOCGEN_TEMP_FOLDER") + " = " //$NON-NLS-1$
				+ tempFolder.getAbsolutePath());

		String fileName = ExportUtil.computeQueryFilename(query, ""); //$NON-NLS-1$

		RRDGEngine.EngineStatus resultStatus = generate(query, servletRequest, paramMap, servletRequest.getParameter("templateFormat"), credential, templateFilePath, //$NON-NLS-1$
				tempFolder, fileName, false);

		String progressStatusAttName = getSessionAttName(servletRequest.getParameter("docgenUniqueId"), //$NON-NLS-1$
				"docgenProgressStatus"); //$NON-NLS-1$
		// The status is set to "Completed" whatever the engine returned, and the zip is streamed
		// in either case. Only the log line depends on the engine finishing.
		servletRequest.getSession().setAttribute(progressStatusAttName, "Completed"); //$NON-NLS-1$

		if (resultStatus == RRDGEngine.EngineStatus.finished) {
			rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_DOCGEN_FINISHED")); //$NON-NLS-1$
		}

		servletResponse.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
		servletResponse.setContentType("application/download"); //$NON-NLS-1$
		servletResponse.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + ".zip" + "\"; filename*=UTF-8''" + //$NON-NLS-1$ //$NON-NLS-2$
				fileName + ".zip"); //$NON-NLS-1$

		ExportUtil.createZipFromDirectory(servletResponse, tempFolder);

		ExportDataCache.INSTANCE.deleteExportFolder(tempFolder);

	}

	/**
	 * The order of steps matters. The layout fields and, for scheduled runs, the functional-user
	 * fields must be set before createRPESpecification builds the template and before
	 * configureDataSource copies authorizationHeader into the data sources. Moving those
	 * assignments later would leave the previous run's values, or null, in place.
	 */
	public RRDGEngine.EngineStatus generate(QueryBean query, HttpServletRequest servletRequest, Map<String, String[]> paramMap,
			String templateFormat, Credential credential, String templateFilePath, File tempFolder, String fileName,
			boolean isScheduled) throws RPEException, IOException {

		rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_DOCGEN_PROCESS_INIT")); //$NON-NLS-1$
		// A missing "Orientation" falls back to "port". createTemplate passes true to the builder
		// only for exactly "port"; any other value, including "Port", passes false.
		orientationStr = paramMap.containsKey("Orientation") ? paramMap.get("Orientation")[0] : "port"; //$NON-NLS-1$ //$NON-NLS-2$
		// "FontSize" must be present in paramMap. A missing key makes get() return null, and
		// indexing it throws NullPointerException. Only the first value of each parameter is used.
		fontSizeStr = paramMap.get("FontSize")[0]; //$NON-NLS-1$

		// When the report is scheduled, the document is generated as the
		// functional user supplied on the request.
		if (isScheduled) {
			credential = configureFunctionalUserData(query, servletRequest);
		}

		// get the selected outPutFormats from paramMap
		String[] outPutFormats = paramMap.get("outputFormat"); //$NON-NLS-1$
		List<String> outputFormatList = new ArrayList<String>(Arrays.asList(outPutFormats));

		paperSizeStr = getPaperSize(paramMap, outputFormatList);

		// Create the new RPE specification
		RPEDocumentSpecification rpeDocSpecification = createRPESpecification(query, templateFormat, credential,
				templateFilePath);

		rrdgDocGenLogger.info(
				SGSMessages.getString("RPE_RRDG_LOG_DOWNLOAD_DOCGEN_TEMP_FILE_NAME") + " = " + fileName); //$NON-NLS-1$
		// Remove the outputs that were not selected
		rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_REMOVE_UNWANTED_FORMATS")); //$NON-NLS-1$
		removeFormats(outputFormatList, rpeDocSpecification);
		rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_SETTING_OUTPUT_PATH_FOR_FORMATS")); //$NON-NLS-1$
		// fileName is URL-decoded before it becomes the output file name; for example,
		// "My%20Report" becomes "My Report" and "+" becomes a space. The Content-Disposition
		// header in generateDocument still uses the undecoded name.
		String decodedFileName = URLDecoder.decode(fileName, "UTF-8"); //$NON-NLS-1$
		setOutputPath(rpeDocSpecification, tempFolder.getAbsolutePath(), decodedFileName);

		// Configure the data source for the report
		rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_CONF_DATA_SOURCE")); //$NON-NLS-1$
		configureDataSource(query, rpeDocSpecification, credential);
		rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_CONF_VARIABLES")); //$NON-NLS-1$

		// load Document generator and run the RPE Spec
		RRDGEngine engine = new RRDGEngineImpl();
		IDocumentGenerator generator = new LocalDocumentGenerator(engine);
		// Progress messages go into the session under names keyed by docgenUniqueId.
		// displayProgressTable reads them back under the same names.
		generator.registerListener(new DocGenListener(servletRequest.getSession(), servletRequest.getParameter("docgenUniqueId")));
		rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_ACTUAL_DOCGEN_INITIATED")); //$NON-NLS-1$
		// The zip in generateDocument is built from tempFolder only after this call returns.
		return generator.publishSync(rpeDocSpecification, 0);
	}

	/**
	 * Returns the paper size only when it is non-blank and at least one requested format is pdf or
	 * word, compared case-insensitively. For example, PaperSize "A4" with outputFormat ["html"]
	 * yields null, so html-only runs never pass a paper size to the template builder.
	 */
	private String getPaperSize(Map<String, String[]> paramMap, List<String> outputFormatList) {
		String paperSize = paramMap.containsKey("PaperSize") ? paramMap.get("PaperSize")[0] : null; //$NON-NLS-1$
		if (paperSize != null && paperSize.trim().length() != 0) {
			// paper size only applies to pdf and word outputs
			for (String iFormat : outputFormatList) {
				if (iFormat.equalsIgnoreCase("pdf") || iFormat.equalsIgnoreCase("word")) //$NON-NLS-1$
					return paperSize;
			}
		}
		return null;
	}

	@SuppressWarnings("unused")
	private void configureMetadataProperties(HttpServletRequest servletRequest,
			RPEDocumentSpecification rpeDocSpecification) {
		// get Metadata from rpespecification
		RPEMetadata metadata = rpeDocSpecification.getRuntime().getMetadata();
		String imageMaxWidth = servletRequest.getParameter("maxImageWidth"); //$NON-NLS-1$
		String imageMaxHeight = servletRequest.getParameter("maxImageHeight"); //$NON-NLS-1$

		// Create or reuse property by name "image max width"
		if (imageMaxWidth != null && !imageMaxWidth.trim().isEmpty()) {
			Property property = metadata.getProperty("image max width"); //$NON-NLS-1$
			if (property == null) {
				property = PropertyUtils.makeProperty("image max width", null, imageMaxWidth); //$NON-NLS-1$
				metadata.addProperty(property);
			} else {
				property.setValue(new Value("", imageMaxWidth)); //$NON-NLS-1$
			}
		}

		// Create or reuse property by name "image max height"
		if (imageMaxHeight != null && !imageMaxHeight.trim().isEmpty()) {
			Property property = metadata.getProperty("image max height"); //$NON-NLS-1$
			if (property == null) {
				property = PropertyUtils.makeProperty("image max height", null, imageMaxHeight); //$NON-NLS-1$
				metadata.addProperty(property);
			} else {
				property.setValue(new Value("", imageMaxHeight)); //$NON-NLS-1$
			}
		}
	}

	@SuppressWarnings("unused")
	private void configureVariables(HttpServletRequest servletRequest, RPEDocumentSpecification rpeDocSpecification) {
		RPERuntime rpeRuntime = rpeDocSpecification.getRuntime();
		List<RPETemplate> templates = rpeRuntime.getTemplates();
		for (RPETemplate rpeTemplate : templates) {
			List<RPEVariable> variables = rpeTemplate.getVariables();
			for (RPEVariable rpeVariable : variables) {
				servletRequest.getParameter(rpeVariable.getName());
				Value value = new Value(null, servletRequest.getParameter("var_" + rpeVariable.getName())); //$NON-NLS-1$
				rpeVariable.setValue(value);
			}
		}
	}

	/*
	 * Configures the data sources of every template: sets the "URI" and "name"
	 * properties from the query, and the "cookies" and "extra headers" properties
	 * when credentials or an authorization header are available. Missing
	 * properties are added.
	 */
	private void configureDataSource(QueryBean query, RPEDocumentSpecification rpeDocSpecification,
			Credential credential) {
		// Every data source of every template has its "URI" and "name" overwritten from the query;
		// missing properties are added. "cookies" is written only when the credential and its
		// cookies are non-null. "extra headers" is written only when authorizationHeader is
		// non-empty.
		for (RPETemplate template : rpeDocSpecification.getRuntime().getTemplates()) {
			for (RPEDataSource dataSource : template.getDataSources()) {
				Property property = dataSource.getProperty("URI"); //$NON-NLS-1$
				String dataServiceUrl = query.getDataservice();
				if (property == null) {
					property = PropertyUtils.makeProperty("URI", null, dataServiceUrl); //$NON-NLS-1$
					dataSource.addProperty(property);
				} else {
					property.setValue(new Value("", dataServiceUrl)); //$NON-NLS-1$
				}

				property = dataSource.getProperty("name"); //$NON-NLS-1$
				if (property == null) {
					property = PropertyUtils.makeProperty("name", null, query.getTitle()); //$NON-NLS-1$
					dataSource.addProperty(property);
				} else {
					property.setValue(new Value("", query.getTitle())); //$NON-NLS-1$
				}
				String authCookies = credential != null ? credential.getCookies() : null;
				if (authCookies != null) {
					property = dataSource.getProperty("cookies"); //$NON-NLS-1$
					if (property == null) {
						property = PropertyUtils.makeProperty("cookies", null, authCookies); //$NON-NLS-1$
						dataSource.addProperty(property);
					} else {
						property.setValue(new Value("", authCookies)); //$NON-NLS-1$
					}
				}
				if (!CommonUtils.isNullOrEmpty(authorizationHeader)) {

					property = dataSource.getProperty("extra headers"); //$NON-NLS-1$
					if (property == null) {
						property = PropertyUtils.makeProperty("extra headers", null, authorizationHeader); //$NON-NLS-1$
						dataSource.addProperty(property);
					} else {
						property.setValue(new Value("", authorizationHeader)); //$NON-NLS-1$
					}
				}
			}
		}
	}

	/*
	 * Configures the new template (dta), exclusive to rpe spec file If Property
	 * "path" is defined in correct naming convention of query title, then Use the
	 * same path If Property "path" is absent in template properties, add the
	 * property
	 */
	private void configureTemplate(QueryBean query, RPEDocumentSpecification rpeDocSpecification) {
		// Every template ends up with a "path" property; a missing one is added.
		for (RPETemplate template : rpeDocSpecification.getRuntime().getTemplates()) {
			Property property = template.getProperty("path"); //$NON-NLS-1$
			if (property == null) {
				property = PropertyUtils.makeProperty("path", null, query.getTitle()); //$NON-NLS-1$
				template.addProperty(property);
			} else {
				property.setValue(new Value("", ExportUtil.computeQueryFilename(query, ".dta"))); //$NON-NLS-1$
			}
		}
	}

	/*
	 * Configures the output paths of the rpe specification
	 * 
	 * @param - rpe Specification
	 * 
	 * @param - outputFileBasePath - temp folder
	 * 
	 * @param - fileName - new OutputFileName
	 * 
	 * Iterate the specified output formats and set the output path dynamically
	 */
	private void setOutputPath(RPEDocumentSpecification rpeDocSpecification, String outputFileBasePath,
			String outputFileName) {
		// Every output must have "type" and "path" properties. Types are compared trimmed and
		// case-insensitively. With base "/tmp/x" and name "Report", html goes to
		// "/tmp/x/html/Report.html", pdf to "/tmp/x/Report.pdf" and word to "/tmp/x/Report.doc".
		// Other types keep the path they had in the specification.
		for (RPEOutput output : rpeDocSpecification.getRuntime().getOutputs()) {
			Property outputTypeProperty = output.getProperty("type"); //$NON-NLS-1$
			String type = outputTypeProperty.getValue().getRawValue();
			Property outputPathProperty = output.getProperty("path"); //$NON-NLS-1$
			rrdgDocGenLogger.info(SGSMessages.getString("RPE_RRDG_LOG_FILE_SEPERATOR") + "=" + File.separator); //$NON-NLS-1$ //$NON-NLS-2$
			if (type.trim().equalsIgnoreCase("html")) { //$NON-NLS-1$
				Value newOutputValue = new Value(null, outputFileBasePath + File.separator + "html" + File.separator //$NON-NLS-1$
						+ outputFileName + ".html"); //$NON-NLS-1$
				outputPathProperty.setValue(newOutputValue);
			} else if (type.trim().equalsIgnoreCase("pdf")) { //$NON-NLS-1$
				Value newOutputValue = new Value(null,
						outputFileBasePath + File.separator + outputFileName + ".pdf"); //$NON-NLS-1$
				outputPathProperty.setValue(newOutputValue);
			} else if (type.trim().equalsIgnoreCase("word")) { //$NON-NLS-1$
				Value newOutputValue = new Value(null,
						outputFileBasePath + File.separator + outputFileName + ".doc"); //$NON-NLS-1$
				outputPathProperty.setValue(newOutputValue);
			}
		}
	}

	/*
	 * Remove unwanted formats.
	 * 
	 * @param - outputFormatList
	 * 
	 * @param - rpeDocSpecification
	 */
	private void removeFormats(List<String> outputFormatList, RPEDocumentSpecification rpeDocSpecification) {
		// Drops every output whose trimmed "type" is not among the requested formats. The match is
		// case-sensitive, so a request for "PDF" removes an output typed "pdf". Removal goes
		// through the iterator to avoid ConcurrentModificationException. Every output must have a
		// "type" property, or this throws NullPointerException.
		for (Iterator<RPEOutput> iterator = rpeDocSpecification.getRuntime().getOutputs().iterator(); iterator
				.hasNext();) {
			RPEOutput rpeOutput = iterator.next();
			String outputType = rpeOutput.getProperty("type").getValue().getRawValue(); //$NON-NLS-1$
			if (!outputFormatList.contains(outputType.trim())) {
				iterator.remove();
			}

		}
	}

	/*
	 * Get list of template formats
	 * 
	 * @param - reportHasGraph
	 * 
	 * @return - list of template formats based on a combination of table, book,
	 * graph
	 */
	public List<String> getTemplateFormatList(boolean reportHasGraph) {
		// "table" and "book" are always offered, in that order. "graph" is appended only when the
		// report has a graph.
		List<String> templateFormatList = new ArrayList<String>();
		templateFormatList.add("table"); //$NON-NLS-1$
		templateFormatList.add("book"); //$NON-NLS-1$
		if (reportHasGraph)
			templateFormatList.add("graph"); //$NON-NLS-1$
		return templateFormatList;
	}

	/*
	 * Helper list of JAS cookies
	 */
	private static final List<String> JAS_Cookies = new ArrayList<String>();
	static {
		JAS_Cookies.add("JSESSIONID"); //$NON-NLS-1$
		JAS_Cookies.add("JSA_SESSION_IDENTITY"); //$NON-NLS-1$
		JAS_Cookies.add("jazzop_sso_cookie"); //$NON-NLS-1$
		JAS_Cookies.add("oidc_bsc"); //$NON-NLS-1$
	}

	/*
	 * Extract authorization object for given request/query
	 * 
	 * Extracts OAuth or JAS cookies from the request and returns as a credential
	 * obj. In case of OAuth, extracts from request or the JFS Context in case this
	 * is using JTS
	 * 
	 * @param query
	 * 
	 * @param servletRequest
	 * 
	 * @return Credential
	 */
	public Credential getCredential(QueryBean query, HttpServletRequest servletRequest)
			throws URISyntaxException, OauthHandleException {

		Credential credential = null;
		AppConfiguration config = AppConfiguration.getInstance();

		// OAuth
		if ("authtype.jts".equals(config.getAuthType())) { //$NON-NLS-1$
			String jtsRootURL = config.getJTSRootURL();
			String jtsAccessTokenCookieName = HttpUtil.getJTSAccessTokenHolderName(jtsRootURL);
			String jtsAccessSecretCookieName = HttpUtil.getJTSAccessTokenSecretHolderName(jtsRootURL);
			// try to read the access token from the headers
			OAuthAccessToken accessToken = null;
			accessToken = AuthenticationUtil.getAccessTokenFromRequest(servletRequest, jtsAccessTokenCookieName,
					jtsAccessSecretCookieName);

			// The token is taken from the request first, then from the current thread's OAuth
			// context. If neither yields one, building the cookie string below throws
			// NullPointerException.
			if (accessToken == null) {
				// endusers
				accessToken = OAuthContextUtil.getOAuthAccessToken(ThreadContext.get());
			}

			// Builds two quoted cookies from the token and secret holder names, for example:
			// tokenName="t"; secretName="s".
			String cookies = jtsAccessTokenCookieName + "=\"" + accessToken.token + "\"; " //$NON-NLS-1$
					+ jtsAccessSecretCookieName + "=\"" + accessToken.secret + "\""; //$NON-NLS-1$

			credential = new Credential(null, null, cookies, "OAuth"); //$NON-NLS-1$
		}
		// JAS
		else if ("authtype.jsa".equals(config.getAuthType())) { //$NON-NLS-1$
			// Only the cookies listed in JAS_Cookies are forwarded, matched by exact name. The
			// result looks like: JSESSIONID="abc"; oidc_bsc="xyz". A request with no matching
			// cookies gives an empty cookie string, not a null credential.
			StringBuilder cookieString = new StringBuilder();
			Cookie[] cookies = servletRequest.getCookies();
			if (cookies == null)
				cookies = new Cookie[0];
			for (Cookie cookie : cookies) {
				String name = cookie.getName();
				String value = cookie.getValue();
				/*
				 * Only send the JAS auth cookies
				 */
				if (JAS_Cookies.contains(name)) {
					if (cookieString.length() > 0)
						cookieString.append("; "); //$NON-NLS-1$
					cookieString.append(name).append("=\"").append(value).append("\""); //$NON-NLS-1$

				}
			}
			credential = new Credential(null, null, cookieString.toString(), "Basic"); //$NON-NLS-1$

		}

		// Auth types other than the two above return null.
		return credential;
	}

	// impersonatedUser gets initialized here.
	private Credential configureFunctionalUserData(QueryBean queryBean, HttpServletRequest servletRequest) throws UnsupportedEncodingException {

		// The request must carry a UserAccountBean under "userAccount_override"; otherwise this
		// throws NullPointerException or ClassCastException. The user URL is URL-encoded so it can
		// be appended as a query parameter value. createTemplate reads the resulting
		// impersonatedUser.
		UserAccountBean accountBean = (UserAccountBean) servletRequest.getAttribute("userAccount_override");
		impersonatedUser = URLEncoder.encode(accountBean.getUserURL(), "UTF-8");
		
		AppConfiguration config = AppConfiguration.getInstance();

		// OAuth
		if ("authtype.jts".equals(config.getAuthType())) { //$NON-NLS-1$

			String consumerKey = AppConfiguration.getInstance().getOauthConsumerPoperties().consumerKey;
			String consumerSecret = AppConfiguration.getInstance().getOauthConsumerPoperties().consumerSecret;

			return com.ibm.rational.rpe.common.auth.AuthenticationUtil.createRpeDbJtsAuthCredential("", "", consumerKey, consumerSecret);	
		}
		else {
				
		// JAS
			String url = queryBean.getDataservice().replace("/dataservice?", "/view?") + "&imgType=png&user-override="
					+ impersonatedUser;
			IBearerTokenProvider provider = null;
			try {
				provider = new BearerTokenProviderFactory(AppConfiguration.getInstance().getServletContext())
						.createBearerTokenProvider();
				authorizationHeader = "Authorization : Bearer " + provider.provideBearerToken(false, url);
			} catch (AuthenticatorException e) {

				// AuthenticatorException is rethrown unchecked, so callers of generate see a
				// RuntimeException rather than a declared exception.
				throw new RuntimeException(e);
			}

			// null is returned on purpose. For this auth type, access comes from
			// authorizationHeader, which configureDataSource adds as the "extra headers" property.
			return null;
		}
	}

	/***************************************************************************************
	 * Retrieve variables from template.
	 *
	 * @param templatePath - Absolute path for the dta file.
	 ***************************************************************************************/
	public ArrayList<String> getVariables(String templatePath) throws RPEException {
		// Returns the variable names in the order the template lists them.
		ArrayList<String> variableList = new ArrayList<String>();
		DocumentSpecificationBuilder builder = new DocumentSpecificationBuilder();
		RPETemplate rpeTemplate = builder.loadTemplate(AppUtils.getConfigFileURI().toString(), templatePath);
		List<RPEVariable> variables = rpeTemplate.getVariables();
		for (RPEVariable rpeVariable : variables) {
			variableList.add(rpeVariable.getName());
		}
		return variableList;
	}

	/**
	 * An inner class so it can use getSessionAttName. With a null session, progress is only
	 * logged.
	 */
	public class DocGenListener implements RPEListener {

		private HttpSession session;
		private String docID;

		public DocGenListener(HttpSession servletRequest, String parameter) {
			session = servletRequest;
			docID = parameter;
		}

		public void progress(String currentProgress) {
			if (session != null) {
				String docgenProgressAttName = getSessionAttName(docID, "docgenProgressData"); //$NON-NLS-1$
				ArrayList<String> progressDataList = (ArrayList<String>) session
						.getAttribute(docgenProgressAttName);
				String encodedCurrentProgress = ""; //$NON-NLS-1$
				try {
					// Each message is stored URL-encoded in UTF-8. UTF-8 is a charset every Java
					// runtime must support, so the fallback to the raw text should not be reached.
					encodedCurrentProgress = URLEncoder.encode(currentProgress, "UTF-8"); //$NON-NLS-1$
				} catch (UnsupportedEncodingException e) {
					encodedCurrentProgress = currentProgress;
				}
				if (progressDataList != null) {
					progressDataList.add(encodedCurrentProgress);
				} else {
					progressDataList = new ArrayList<String>();
					progressDataList.add(encodedCurrentProgress);
				}
				// The attribute is set again after each append. When displayProgressTable has
				// cleared it, this starts a fresh list.
				session.setAttribute(docgenProgressAttName, progressDataList);
			} else {
				rrdgDocGenLogger.info(currentProgress);
			}
		}
	}

	public void displayProgressTable(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		String docID = req.getParameter("docgenUniqueId"); //$NON-NLS-1$
		@SuppressWarnings("unchecked")
		List<String> docgenProgressData = (ArrayList<String>) req.getSession()
				.getAttribute(getSessionAttName(docID, "docgenProgressData")); //$NON-NLS-1$
		String docgenProgressStatus = (String) req.getSession()
				.getAttribute(getSessionAttName(docID, "docgenProgressStatus")); //$NON-NLS-1$
		// Reading and then clearing means each poll returns only the messages gathered since the
		// previous poll. The status is also returned only once. A missing list is sent as an empty
		// array.
		clearDocGenProgress(req, docID);
		if (docgenProgressData == null) {
			docgenProgressData = new ArrayList<String>();
		}

		RRDGDocGenProgress rrdgDocGenProgress = new RRDGDocGenProgress();
		rrdgDocGenProgress.setData(docgenProgressData);
		rrdgDocGenProgress.setStatus(docgenProgressStatus);
		ObjectMapper mapper = new ObjectMapper();

		// Convert object to JSON string
		String jsonInString = mapper.writeValueAsString(rrdgDocGenProgress);

		resp.setContentType("application/json"); //$NON-NLS-1$
		resp.setCharacterEncoding("UTF-8"); //$NON-NLS-1$

		PrintWriter out = resp.getWriter();

		out.println(jsonInString);
		out.close();
	}

	public void clearDocGenProgress(HttpServletRequest servletRequest, String docID) {
		String progressDataAttName = getSessionAttName(docID, "docgenProgressData"); //$NON-NLS-1$
		String progressStatusAttName = getSessionAttName(docID, "docgenProgressStatus"); //$NON-NLS-1$
		servletRequest.getSession().removeAttribute(progressDataAttName);
		servletRequest.getSession().removeAttribute(progressStatusAttName);
	}

	/**
	 * Attribute names are suffixed with the unique id so that parallel generations in one session
	 * stay separate. For example, ("42", "docgenProgressStatus") gives "docgenProgressStatus_42".
	 * A missing id gives the suffix "_null".
	 */
	private String getSessionAttName(String docgenUniqueId, String attributeBaseName) {
		return attributeBaseName + "_" + docgenUniqueId; //$NON-NLS-1$
	}

	public ReportDefinitionBean getReportDefinition() {
		return repDefnBean;
	}

}
