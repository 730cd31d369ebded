/*
 * Streams back a zip produced by TrsLogDownloadTask for one configured TRS feed. GET checks that
 * the Accept header allows application/zip and that the "url" parameter has a TrsConfigKey entry
 * in the config store. It then runs the task on the request thread with the URL-encoded url and
 * the shared temp "trsDumps" folder. The returned file is sent as an attachment and deleted
 * afterwards, while the shared folder stays. Unlike TrsDownloadServlet, later failures are
 * rethrown to the container: IOExceptions as they are, others wrapped in ServletException.
 */
package com.ibm.team.jis.lqe;

import com.ibm.icu.text.MessageFormat;
import com.ibm.team.integration.lqe.lib.indexer.tasks.TrsLogDownloadTask;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.http.HttpParseUtil;
import com.ibm.team.jis.lqe.http.MediaRange;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class TrsLogDownloadServlet extends AbstractServlet {

	private static final long serialVersionUID = 1L;
	private static final String TSTAMP = "yyyyMMddHHmmssS"; //$NON-NLS-1$

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		FileInputStream is = null;
		File responseFile = null;

		if (FileUtils.getTempDirectoryPath() == null) {
			// Just send internal error response since no point is trying to create additional folders ...
			HttpErrorWriter.internalError(request, response, "", false); //$NON-NLS-1$
			return;
		}

		// Every request shares this folder and none deletes it, unlike the per-request UUID
		// folders of TrsDownloadServlet.
		File zipDir = new File(FileUtils.getTempDirectory(), "trsDumps");

		// This check runs before the try, so a failure propagates as a plain IOException and skips
		// the finally block, which has nothing to clean up yet.
		if (!zipDir.exists() && !zipDir.mkdirs() && !zipDir.exists()) {
			// The second exists check covers another thread having created the directory in the meantime
			throw new IOException(MessageFormat.format(Messages.getServerString("TrsLogDownloadServlet.temp.dir.error"), new Object[] {zipDir.getPath()})); //$NON-NLS-1$
		}

		try {
			// Check the content negotiation (if any)
			try {
				MediaRange[] accepts = MediaRange.parse(HttpParseUtil.getHeaderValue("Accept", request)); //$NON-NLS-1$

				if (accepts == null || accepts.length == 0) {
					accepts = MediaRange.parse("*/*"); //$NON-NLS-1$
				}

				MediaRange[] offers = MediaRange.parse("application/zip");
				MediaRange match = MediaRange.match(accepts, offers);
				if (match == null) {
					HttpErrorWriter.notAcceptable(request, response, "");
					return;
				}
			} catch (Exception e) {
				HttpErrorWriter.notAcceptable(request, response, "");
				return;
			}

			ServletContext sc = getServletContext();

			String url = request.getParameter("url");

			if (url == null) {
				HttpErrorWriter.badRequest(request, response, Messages.getServerString("TrsLogDownloadServlet.missing.url")); //$NON-NLS-1$
				return;
			}

			IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);

			try {
				// The stored value is ignored; the lookup only confirms that the url names a
				// configured feed.
				lqeConfigStore.get(new TrsConfigKey(url).toString());
			} catch (KeyNotFoundException e) {
				HttpErrorWriter.badRequest(request, response, Messages.getServerString("TrsLogDownloadServlet.invalid.url")); //$NON-NLS-1$
				return;
			}

			// Encoded once and reused: the task receives the encoded form, and the same string
			// appears in the filename, for example
			// "lqe-logs-http%3A%2F%2Fh%2Ftrs-<timestamp>.zip".
			String trsUrl = URLEncoder.encode(url, "UTF-8");

			responseFile = new TrsLogDownloadTask(trsUrl, zipDir).call();

			SimpleDateFormat sdf = new SimpleDateFormat(TSTAMP);

			response.setContentType("application/octet-stream");
			response.setHeader("Content-Disposition", "attachment;filename=\"lqe-logs-" + trsUrl + "-" + sdf.format(new Date()) + ".zip\"");
			response.setContentLengthLong(responseFile.length());

			is = new FileInputStream(responseFile);
			OutputStream os = response.getOutputStream();
			// Copies in 10240-byte chunks until read returns -1, keeping memory use fixed for any
			// file size.
			byte[] bytes = new byte[10240];
			int bytesRead = is.read(bytes);
			while (bytesRead != -1) {
				os.write(bytes, 0, bytesRead);
				bytesRead = is.read(bytes);
			}

			os.flush();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			// Runs on early returns too; the task's file is removed, or marked for deletion at JVM
			// exit if removal fails.
			if (is != null) {
				is.close();
			}
			if (responseFile != null && !FileUtils.deleteQuietly(responseFile)) {
				responseFile.deleteOnExit();
			}
		}
	}

	@Override
	protected String[] getAllowedMethods() {
		return new String[] { "GET"};
	}

}
