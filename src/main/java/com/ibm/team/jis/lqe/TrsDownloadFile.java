/*
 * Streams a previously downloaded TRS archive to the client as a file attachment. GET takes a url
 * parameter and checks that the Accept header admits application/zip. It then looks up a JSON
 * record in the temp store under a key built from this node's id and the URL, and reads its
 * downloadPath. The file at that path is copied to the response, and any failure after the Accept
 * check becomes a 400 carrying the exception message.
 */
package com.ibm.team.jis.lqe;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.TempStoreId;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.http.HttpParseUtil;
import com.ibm.team.jis.lqe.http.MediaRange;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.trsdownload.TrsDownloadKey;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wink.json4j.JSONObject;

/**
 * Handles returning a zip file representing the downloaded Tracked Resource Set (TRS).
 */

public class TrsDownloadFile extends AbstractServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Timestamp pattern for the attachment name, ending in milliseconds.
	 */
	private static final String TSTAMP = "yyyyMMddHHmmssS";

    @Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServletContext sc = getServletContext();
		FileInputStream is = null;
		try {
			String url = request.getParameter("url");
			if (url == null) {
				HttpErrorWriter.badRequest(request, response, Messages.getServerString("TrsDownloadFile.missing.url"));
				return;
			}

			// make sure that they ask for zip
			try {
				MediaRange[] accepts = MediaRange.parse(HttpParseUtil.getHeaderValue("Accept", request));
				if (accepts == null || accepts.length == 0)
					accepts = MediaRange.parse("*/*");

				MediaRange[] offers = MediaRange.parse("application/zip");
				MediaRange match = MediaRange.match(accepts, offers);
				// No match, or a header that fails to parse, gives a 406 with an empty message.
				if (match == null) {
					HttpErrorWriter.notAcceptable(request, response, "");
					return;
				}
			} catch (Exception e) {
				HttpErrorWriter.notAcceptable(request, response, "");
				return;
			}

			SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
			IKeyValueStore<TempStoreId> lqeTempStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Temp);
			String nodeId = (String) sc.getAttribute("lqe.node.id");

			// A URL with no stored record makes the store lookup throw, which the outer catch
			// turns into a 400.
			KeyValuePair kvp = lqeTempStore.get(new TrsDownloadKey(nodeId, url).toString());

			// extract target file information from the value
			JSONObject data = new LqeJsonObject(new ByteArrayInputStream(kvp.value));

			String downloadPath = data.get("downloadPath").toString();

			SimpleDateFormat sdf = new SimpleDateFormat(TSTAMP);
			File responseFile = new File(downloadPath);
			response.setContentType("application/octet-stream");

			// The filename is the URL-encoded TRS URL, a dash, the current timestamp and ".zip",
			// so a URL "a b" gives a name starting with "a+b-".
			response.setHeader("Content-Disposition",
					new StringBuilder("attachment;filename=\"")
						.append(URLEncoder.encode(url, "UTF-8"))
						.append("-").append(sdf.format(new Date()))
						.append(".zip\"")
						.toString());

			response.setContentLengthLong(responseFile.length());
			is = new FileInputStream(responseFile);
			OutputStream os = response.getOutputStream();
			// Content-Length is set from the file size first, then the file is copied in 10 KB
			// chunks until read returns -1.
			byte[] bytes = new byte[1024 * 10];
			int bytesRead = is.read(bytes);
			while (bytesRead != -1) {
				os.write(bytes, 0, bytesRead);
				bytesRead = is.read(bytes);
			}
			os.flush();

		} catch (Exception e) {
			HttpErrorWriter.badRequest(request, response, e.getMessage());
		} finally {
			// Once opened, the input stream is closed on every path, including after an error.
			if (is != null)
				is.close();
		}
	}

	@Override
	protected String[] getAllowedMethods() {
		return new String[] {"GET"};
	}
}
