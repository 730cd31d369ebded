package com.ibm.team.integration.reporting.model.utils;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * File, request-parameter and RDF-file helpers, plus the folders of stored export results. The
 * single instance holds the servlet context that web application paths are resolved against.
 */
public class FileUtils {

	private static final Logger logger = Logger.getLogger(FileUtils.class.getName());
	private static final FileUtils instance = new FileUtils();

	/** When true, debug text also goes to the console. */
	public static boolean debugConsole = false;

	private ServletContext context;

	public static FileUtils getInstance() {
		return instance;
	}

	public static Logger getLogger() {
		return logger;
	}

	public void setContext(ServletContext context) {
		this.context = context;
	}

	/**
	 * The file system path of a web application path, or the path itself when there is no
	 * servlet context or the application is not expanded.
	 */
	public String getRealPath(String path) {
		String real = context != null ? context.getRealPath(path) : null;
		return real != null ? real : path;
	}

	public static void debug(String text) {
		logger.debug(text);
		if (debugConsole) {
			System.out.println(text);
		}
	}

	public static void debug() {
		debug(""); //$NON-NLS-1$
	}

	/**
	 * The first value of a request parameter, or null.
	 */
	public static String getParaValue(Map<String, String[]> parameters, String name) {
		if (parameters == null) {
			return null;
		}
		String[] values = parameters.get(name);
		return values != null && values.length > 0 ? values[0] : null;
	}

	/**
	 * The first subject typed with the given type, or null.
	 */
	public static Resource getSubject(Model model, Resource type) {
		ResIterator it = model.listSubjectsWithProperty(RDF.type, type);
		try {
			return it.hasNext() ? it.next() : null;
		} finally {
			it.close();
		}
	}

	/**
	 * Reads an RDF file (language "TURTLE", "RDF/XML", ...) into a new model; a file that cannot
	 * be read throws a JenaException.
	 */
	public static Model readModel(String path, String base, String lang) {
		return readModel(ModelFactory.createDefaultModel(), path, base, lang);
	}

	public static Model readModel(Model model, String path, String base, String lang) {
		try (InputStream in = new FileInputStream(path)) {
			model.read(in, base, lang);
		} catch (IOException e) {
			throw new com.hp.hpl.jena.shared.JenaException(e);
		}
		return model;
	}

	/**
	 * Writes the file to the response as an attachment.
	 */
	public static void download(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, File file) throws IOException {
		String mimeType = servletContext != null ? servletContext.getMimeType(file.getName()) : null;
		response.setContentType(mimeType != null ? mimeType : "application/octet-stream"); //$NON-NLS-1$
		response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		response.setContentLengthLong(file.length());
		try (OutputStream out = response.getOutputStream()) {
			Files.copy(file.toPath(), out);
		}
	}

	/**
	 * The folder that holds the stored export results: export.result.default.dir, else
	 * <java.io.tmpdir>/ReportBuilder/exportResults.
	 */
	private static File getExportResultRoot() {
		String dir = AppConfiguration.getInstance().getExportResultDefaultDirectory();
		if (dir == null || dir.trim().length() == 0) {
			dir = System.getProperty("java.io.tmpdir") + File.separator + "ReportBuilder" + File.separator + "exportResults"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return new File(dir);
	}

	/**
	 * Creates a new, uniquely named folder for one export result; its name is the result URL
	 * stored with the result.
	 */
	public static File createExportResultParentDirectory() throws IOException {
		File folder = new File(getExportResultRoot(), UUID.randomUUID().toString());
		if (!folder.mkdirs()) {
			throw new IOException(folder.getAbsolutePath());
		}
		return folder;
	}

	/**
	 * The folder of the export result with the given result URL (folder name), or null when it
	 * does not exist. Names with path separators are refused.
	 */
	public static File getExportResultParentDirectory(String resultUrl) {
		if (resultUrl == null || resultUrl.length() == 0 || resultUrl.contains("/") || resultUrl.contains("\\") || resultUrl.contains("..")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return null;
		}
		File folder = new File(getExportResultRoot(), resultUrl);
		return folder.isDirectory() ? folder : null;
	}

	public static void removeExportResultDirectory(String resultUrl) {
		File folder = getExportResultParentDirectory(resultUrl);
		if (folder != null) {
			org.apache.commons.io.FileUtils.deleteQuietly(folder);
		}
	}
}
