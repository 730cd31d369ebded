/*
 * Serves zipped dumps of a configured TRS feed, named by the "url" request parameter, which must
 * have a TrsConfigKey entry in the config store. GET runs a TrsDownloadTask on the request thread
 * in a fresh UUID-named folder under the temp "trsDumps" directory. It streams the returned file
 * back, then deletes the folder and the file. POST reads the feed's status record in the temp
 * store under TrsDownloadKey(nodeId, url) and, unless a download is IN_PROGRESS, hands the work to
 * the DownloadService held in the servlet context, answering 202 in both cases. Most failures
 * after the url is read, including wrapped JSON and folder-creation errors, end in
 * HttpErrorWriter.badRequest with the exception message.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.TempStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.trsparser.TRSFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.integration.lqe.lib.utils.task.TaskController;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.http.HttpClientManager;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.http.HttpParseUtil;
import com.ibm.team.jis.lqe.http.MediaRange;
import com.ibm.team.jis.lqe.indexer.TrsDescription;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.trsdownload.DownloadService;
import com.ibm.team.jis.lqe.trsdownload.TrsDownloadKey;
import com.ibm.team.jis.lqe.trsdownload.TrsDownloadTask;
import com.ibm.team.jis.lqe.util.LQEErrorIdProvider;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.HttpClient;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class TrsDownloadServlet extends AbstractServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Timestamp for the download filename: year down to seconds with no separators, then
	 * milliseconds unpadded, so 7 ms prints as "7" and 123 ms as "123", giving names of varying
	 * length.
	 */
	private static final String TSTAMP = "yyyyMMddHHmmssS"; //$NON-NLS-1$

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Declared before the try so the finally block can close the stream and delete the
		// produced file whichever way the request ends.
		FileInputStream is = null;
		File responseFile = null;

		// FileUtils takes this path from the java.io.tmpdir property; without it no work folder
		// can be placed, so the request ends before any folder or stream exists.
		if (FileUtils.getTempDirectoryPath() == null) {
			// Just send internal error response since no point is trying to create additional folders ...
			HttpErrorWriter.internalError(request, response, "", false); //$NON-NLS-1$
			return;
		}

		// All dumps share the "trsDumps" parent, which is also handed to the task, while each
		// request gets its own random UUID child so concurrent requests work in separate folders.
		File zipDir = new File(FileUtils.getTempDirectory(), "trsDumps");
		File downloadDir = new File(zipDir, UUID.randomUUID().toString());

		try {

			// Check the content negotiation (if any)
			try {
				MediaRange[] accepts = MediaRange.parse(HttpParseUtil.getHeaderValue("Accept", request)); //$NON-NLS-1$

				if (accepts == null || accepts.length == 0) {
					accepts = MediaRange.parse("*/*"); //$NON-NLS-1$
				}

				// Only application/zip is offered; a header that matches nothing, or any exception
				// while parsing or matching, ends in notAcceptable before the url is even read.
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

			// Without url there is no config key to look up, so the request is refused with the
			// missing-url message.
			if (url == null) {
				HttpErrorWriter.badRequest(request, response, Messages.getServerString("TrsDownloadServlet.missing.url")); //$NON-NLS-1$
				return;
			}

			IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
			IKeyValueStore<TempStoreId> lqetempStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Temp);

			ITrsDescription trsDesc = null;
			// The HTTP context factory is looked up per feed url in a servlet-context map and is
			// null when the map has no entry for it; it is passed to the task as found.
			@SuppressWarnings("unchecked")
			IHttpContextFactory httpContextFactory = ((Map<String, IHttpContextFactory>)sc.getAttribute("lqe.httpContextFactoryMap")).get(url); //$NON-NLS-1$

			// The stored TrsConfig JSON is what proves the url is a known feed: a missing key is
			// answered as a bad request, while unparsable JSON is wrapped in an IOException that
			// reaches the outer catch.
			try {
				KeyValuePair trsDescKvp = lqeConfigStore.get(new TrsConfigKey(url).toString());
				trsDesc = new TrsDescription((String) sc.getAttribute("lqe.node.id"), new TrsConfig(trsDescKvp.value)); //$NON-NLS-1$
			} catch (KeyNotFoundException e) {
				HttpErrorWriter.badRequest(request, response, Messages.getServerString("TrsDownloadServlet.invalid.url")); //$NON-NLS-1$
				return;
			} catch (JSONException e) {
				throw new IOException(e);
			}


			String nodeId = (String) sc.getAttribute("lqe.node.id"); //$NON-NLS-1$

			// mkdirs returns false both on failure and when the folder already exists; either way
			// no download starts and the temp.dir.error message is raised.
			if (downloadDir.mkdirs()) {
				HttpClient httpClient = HttpClientManager.getIndexerHttpClient();
				// The whole download finishes before any header is set, and the response is built
				// only from the file the task returns.
				responseFile = new TrsDownloadTask(trsDesc, lqetempStore, httpContextFactory, new TRSFactory(httpClient), new TaskController(), new LQEErrorIdProvider(), downloadDir, zipDir, nodeId, url, 0, null).call();

				SimpleDateFormat sdf = new SimpleDateFormat(TSTAMP);

				response.setContentType("application/octet-stream");
				response.setHeader("Content-Disposition", "attachment;filename=\"" + URLEncoder.encode(url, "UTF-8") + "-" + sdf.format(new Date()) + ".zip\"");
				// Content length comes from the finished file, so the client knows the full size
				// before streaming starts.
				response.setContentLengthLong(responseFile.length());

				is = new FileInputStream(responseFile);
				OutputStream os = response.getOutputStream();
				// Copies in 10240-byte chunks until read returns -1, so memory use stays fixed
				// whatever the zip size.
				byte[] bytes = new byte[10240];
				int bytesRead = is.read(bytes);
				while (bytesRead != -1) {
					os.write(bytes, 0, bytesRead);
					bytesRead = is.read(bytes);
				}

				os.flush();
			} else {
				throw new IOException(MessageFormat.format(Messages.getServerString("TrsDownloadServlet.temp.dir.error"), downloadDir.getPath())); //$NON-NLS-1$
			}

		} catch (Exception e) {
			// Any exception from the url check onward, including task failures, is answered
			// through badRequest with its message instead of being rethrown.
			HttpErrorWriter.badRequest(request, response, e.getMessage());
			return;
		} finally {
			// Runs on early returns too; deleteDirectory does nothing when the folder was never
			// created, and a response file that cannot be deleted now is marked for deletion when
			// the JVM exits.
			if (is != null) {
				is.close();
			}
			FileUtils.deleteDirectory(downloadDir);
			if (responseFile != null && !FileUtils.deleteQuietly(responseFile)) {
				responseFile.deleteOnExit();
			}
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		if (FileUtils.getTempDirectoryPath() == null) {
			// Just send internal error response since no point is trying to create additional folders ...
			HttpErrorWriter.internalError(request, response, "", false); //$NON-NLS-1$
			return;
		}

		File zipDir = new File(FileUtils.getTempDirectory(), "trsDumps");
		// This method creates the UUID folder but never deletes it; the folder goes to the
		// scheduled download together with zipDir.
		File downloadDir = new File(zipDir, UUID.randomUUID().toString());

		try {
			ServletContext sc = getServletContext();

			String url = request.getParameter("url");

			if (url == null) {
				HttpErrorWriter.badRequest(request, response, Messages.getServerString("TrsDownloadServlet.missing.url")); //$NON-NLS-1$
				return;
			}

			// App config is read through a separate config reader and passed to the download
			// service along with the writable config and temp stores.
			IKVStoreReader<ConfigStoreId> cr = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
			final IAppConfig appConfig = ConfigUtil.getAppConfig(cr);

			IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);

			IKeyValueStore<TempStoreId> lqetempStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Temp);

			ITrsDescription trsDesc = null;
			@SuppressWarnings("unchecked")
			IHttpContextFactory httpContextFactory = ((Map<String, IHttpContextFactory>)sc.getAttribute("lqe.httpContextFactoryMap")).get(url); //$NON-NLS-1$

			try {
				KeyValuePair trsDescKvp = lqeConfigStore.get(new TrsConfigKey(url).toString());
				trsDesc = new TrsDescription((String) sc.getAttribute("lqe.node.id"), new TrsConfig(trsDescKvp.value)); //$NON-NLS-1$
			} catch (KeyNotFoundException e) {
				HttpErrorWriter.badRequest(request, response, Messages.getServerString("TrsDownloadServlet.invalid.url")); //$NON-NLS-1$
				return;
			} catch (JSONException e) {
				throw new IOException(e);
			}

			final String nodeId = (String) sc.getAttribute("lqe.node.id"); //$NON-NLS-1$

			// Holding this servlet instance's lock keeps one POST's status read and scheduling
			// call from interleaving with another POST's on the same instance.
			synchronized (this) {
				try {

					// The status record is JSON stored as bytes; a missing record, or one without
					// a status, falls through to scheduling a new download.
					KeyValuePair kvp = lqetempStore.get(new TrsDownloadKey(nodeId, url).toString());
					JSONObject data = new LqeJsonObject(new ByteArrayInputStream(kvp.value));
					String downloadStatus = data.optString("status", null);

					// For a COMPLETED record the earlier zip at downloadPath is deleted, or marked
					// for deletion at JVM exit if that fails, and then a new download is
					// scheduled.
					if ("COMPLETED".equals(downloadStatus)) { //$NON-NLS-1$
						// if there is a completed TRS download task then we will remove any old files
						File file = new File(data.getString("downloadPath"));
						if (!FileUtils.deleteQuietly(file)) {
							file.deleteOnExit();
						}
					} else if ("IN_PROGRESS".equals(downloadStatus)) { //$NON-NLS-1$
						// this means that there is a TRS download task running for this TRS feed that has not completed, thus we won't create another one until the task has finished
						response.setStatus(HttpServletResponse.SC_ACCEPTED);
						return;
					}
				} catch (KeyNotFoundException e) {
					// nothing to do
				}

				// Scheduling happens only when the UUID folder was created; the DownloadService is
				// taken from the "lqe.download.tpe" context attribute.
				if (downloadDir.mkdirs()) {

					DownloadService download = (DownloadService) sc.getAttribute("lqe.download.tpe"); //$NON-NLS-1$

					download.scheduleNewDownload(lqetempStore, zipDir, downloadDir, lqeConfigStore, appConfig, httpContextFactory, trsDesc, nodeId, url);

					// 202 tells the client the dump is being produced in the background; the same
					// status is sent when a download was already running.
					response.setStatus(HttpServletResponse.SC_ACCEPTED);
				} else {
					throw new IOException(MessageFormat.format(Messages.getServerString("TrsDownloadServlet.temp.dir.error"), downloadDir.getPath())); //$NON-NLS-1$
				}
			}

		} catch (Exception e) {
			// As in GET, failures here, including JSON parse and folder-creation errors, are
			// answered through badRequest.
			HttpErrorWriter.badRequest(request, response, e.getMessage());
			return;
		}
	}

	@Override
	protected String[] getAllowedMethods() {
		return new String[] { "GET", "POST" };
	}

}
