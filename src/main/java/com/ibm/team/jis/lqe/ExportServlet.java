/*
 * Serves a GET download of a zip built by AdvisorUtils.export with an ExportAdvisor in the system
 * temp directory. The request must first pass content negotiation against application/zip. It is
 * then refused with 409 Conflict while a backup, a compaction or an access context synchronization
 * runs on this node, or while another export holds the shared running flag. The flag is taken only
 * after those checks and released once the file has been streamed, so one export at a time is
 * built and sent per loaded servlet class.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.backup.impl.AdvisorUtils;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.jis.lqe.acsync.AccessContextSynchronizer;
import com.ibm.team.jis.lqe.backup.ExportAdvisor;
import com.ibm.team.jis.lqe.compaction.CompactionWebUtil;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.http.HttpParseUtil;
import com.ibm.team.jis.lqe.http.MediaRange;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.BackupUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ExportServlet extends AbstractServlet {

    private static final long serialVersionUID = 1L;
    /**
     * Static, so the guard is shared by every instance of this servlet class; compareAndSet below
     * makes claiming it atomic across concurrent requests.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        FileInputStream is = null;
        try {
            try {
                MediaRange[] accepts = MediaRange.parse(HttpParseUtil.getHeaderValue("Accept", request));
                if (accepts == null || accepts.length == 0) {
                    accepts = MediaRange.parse("*/*");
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

            String temp = FileUtils.getTempDirectoryPath();
            if (temp == null) {
                HttpErrorWriter.internalError(request, response, "", true);
                return;
            }

            ServletContext sc = getServletContext();
            String nodeId = (String) sc.getAttribute("lqe.node.id");
            IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
            if (BackupUtil.isBackupRunningOnNode(lqeConfigStore, nodeId, true)) {
                HttpErrorWriter.conflict(request, response, "Backup is running");
                return;
            }
            if (CompactionWebUtil.isCompactionRunningOnNode(lqeConfigStore, nodeId, true)) {
                HttpErrorWriter.conflict(request, response, "Compaction is running");
                return;
            }
            AccessContextSynchronizer acSync = (AccessContextSynchronizer) sc.getAttribute("lqe.aclSync");
            if (acSync != null && acSync.isCurrentlyActive()) {
                HttpErrorWriter.conflict(request, response, "AccessContextSynchronizer is running");
                return;
            }
            // Only one request can move the flag from false to true; the others get 409 without
            // entering the try, so they never release an export they did not start.
            if (!running.compareAndSet(false, true)) {
                HttpErrorWriter.conflict(request, response, "An export is running");
                return;
            }
            try {
                File zip = AdvisorUtils.export(temp, new ExportAdvisor(sc));
                response.setContentType("application/octet-stream");
                response.setHeader("Content-Disposition",
                                   new StringBuilder().append("attachment;filename=\"")
                                                      .append(zip.getName())
                                                      .append("\"")
                                                      .toString());
                // The length comes from the finished file, so the client gets an exact
                // Content-Length before the body is copied.
                response.setContentLengthLong(zip.length());

                is = new FileInputStream(zip);

                ServletOutputStream op = response.getOutputStream();
                IOUtils.copyLarge(is, op);
                op.flush();
            } finally {
                running.set(false);
            }
        } catch (IOException e) {
            // IOException is rethrown unchanged, while any other exception is wrapped in
            // ServletException.
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            // Closing the file is best effort: errors on close are swallowed so they cannot
            // replace the outcome of the request.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected String[] getAllowedMethods() {
        return new String[] { "GET" };
    }
}
