/*
 * Serves two log administration actions over HTTP. A POST with query parameter reload=true resets
 * the log4j configuration and builds it again from the application's context path. A GET packs
 * every file written by log4j file appenders into one zip download: it checks the Accept header,
 * asks findLogFiles for the appender paths and passes them to export. export copies each file and
 * its numbered rollover backups into a timestamped folder under the system temp directory, zips
 * that folder, deletes it, and returns the zip for streaming.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.core.common.http.HttpConstants;
import com.ibm.team.integration.lqe.lib.backup.impl.BackupException;
import com.ibm.team.integration.lqe.lib.utils.ZipUtils;
import com.ibm.team.jis.lqe.config.utils.LQEFileConfigurationBuilder;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.http.HttpParseUtil;
import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.http.MediaRange;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.entity.ContentType;
import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class LoggerServlet extends AbstractServlet {
    private static Log logger = LogFactory.getLog(LoggerServlet.class);
    private static final long serialVersionUID = 1L;
    /**
     * Shared prefix of the staging folder and the zip name; export appends the formatted current
     * time to it.
     */
    private static final String DUMPDIR = "lqe_logs_";
    /**
     * Year through milliseconds; a single S prints the milliseconds unpadded, so the name's length
     * can vary by up to two digits.
     */
    private static final String TSTAMP = "yyyyMMddHHmmssS"; 
    
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        ServletContext sc = getServletContext();

        // Parse request for the param: reload, if the value is "true"
        // then re-read the log4j.properties file
        String query = request.getQueryString();
        // Only the single value of reload is read; a missing parameter or any value other than
        // exactly "true" gives 400 and leaves the configuration untouched.
        Map<String,String> params = HttpRequestUtil.getSingleValueQueryParams(query);
        boolean reload = "true".equals(params.get("reload"));
        
        try{
            if(reload){
                
                //re-writing the log4j configuration programmatically
                logger.info(Messages.getServerString("LoggerServlet.log4jReloading")); //$NON-NLS-1$
                String contextPath = sc.getContextPath();
                // LogManager is reached by reflection, and its resetConfiguration drops the
                // current appenders and levels before configureLogging applies the file
                // configuration again. Any failure here, including a missing class, ends in the
                // catch below as a 500.
                Class logManagerClass = Class.forName("org.apache.log4j.LogManager"); //$NON-NLS-1$
                Method m = logManagerClass.getDeclaredMethod("resetConfiguration"); //$NON-NLS-1$
                m.invoke(null);
                LQEFileConfigurationBuilder.configureLogging(contextPath);
                // The static logger is fetched again after the reset, so later messages come from
                // a logger created under the new configuration.
                logger = LogFactory.getLog(LoggerServlet.class);
                logger.info(Messages.getServerString("LoggerServlet.log4jReloaded")); //$NON-NLS-1$
                response.setStatus(HttpServletResponse.SC_OK);
            }else{
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
        } catch (Exception e){
            // Status and content type are set before the body is written. The body is a JSON
            // object with one error message; a JSONException while building it is only printed,
            // and the 500 status stays.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType(ContentType.APPLICATION_JSON.toString());
            JSONObject errObj = new JSONObject();
            try {
                errObj.put("error", "Failed to reload the log4j.properties file"); //$NON-NLS-1$ //$NON-NLS-2$
                
                errObj.write(response.getWriter());
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            
            e.printStackTrace();
        }
        
        // Commits the status, headers and any error body on every path, including the 400 case,
        // which has no body.
        response.flushBuffer();
    }
    
    
    @Override
    public void doGet(final HttpServletRequest request,final HttpServletResponse response) throws ServletException,
    IOException {
        FileInputStream is = null;
        try{
            //validate accepted media types
            try
            {
                MediaRange allAccepts[] = MediaRange.parse(HttpParseUtil.getHeaderValue(
                        "Accept", request));

                if (allAccepts == null || allAccepts.length == 0)
                {
                    allAccepts = MediaRange.parse("*/*");
                }
                final MediaRange supportedMediaRanges[] = MediaRange.parse("application/zip");
                final MediaRange bestMatch = MediaRange.match(allAccepts, supportedMediaRanges);
                if (bestMatch == null)
                {
                    HttpErrorWriter.notAcceptable(request, response, "");
                    return;
                }
            }
            catch (final Exception e)
            {
                HttpErrorWriter.notAcceptable(request, response, "");
                return;
            }
            
            String temp = FileUtils.getTempDirectoryPath();
            if(temp == null)
            {
                HttpErrorWriter.internalError(request, response, "", true);
                return;
            }
            // A failure inside export that is not an IOException is wrapped in a ServletException
            // below; an IOException is thrown on unchanged.
            File zip = export(temp,findLogFiles());
            
            // setup response
            response.setContentType("application/octet-stream");
            // The download is named after the zip file itself, so the client receives the
            // timestamped name.
            response.setHeader("Content-Disposition", "attachment;filename=\"" + zip.getName() + "\"");
            // The length is read from the finished zip on disk. export has already closed the zip
            // when it returns.
            response.setContentLengthLong(zip.length());

            // output
            is = new FileInputStream(zip);
            ServletOutputStream op = response.getOutputStream();
            IOUtils.copyLarge(is, op);
            op.flush();
            
        } catch(IOException e){
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            // Closing the stream is best effort, and errors on close are swallowed. The zip file
            // itself stays in temp until the JVM exits, when deleteOnExit removes it.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Collects the file path of every FileAppender on the loggers in the default hierarchy. log4j
     * leaves the root logger out of getCurrentLoggers, so the root logger is visited first on its
     * own. A file shared by several appenders is listed more than once, and its later copy
     * overwrites the earlier one.
     */
    private static final List<String> findLogFiles() {
        List<String> files = new ArrayList<String>(10);
        LoggerRepository repo = Logger.getDefaultHierarchy();
        Enumeration<?> loggers = repo.getCurrentLoggers();
        Logger l = repo.getRootLogger();
        // Starts with the root logger, then takes each logger from the enumeration until it runs
        // out. Only FileAppender instances and their subclasses contribute a path.
        while(l != null) {
            Enumeration<?> appenders = l.getAllAppenders();
            while(appenders.hasMoreElements()) {
                Appender app = (Appender)appenders.nextElement();
                if(app instanceof FileAppender) {
                    String file = ((FileAppender)app).getFile();
                   files.add(file);
                }
            }
            l = loggers.hasMoreElements() ? (Logger)loggers.nextElement() : null;
        }
        
        return files;
    }
    
    /**
     * Throws IllegalArgumentException when the location is null or does not exist. Otherwise
     * builds a folder and a same-named .zip as siblings inside location, so both share the leaf
     * name.
     */
    private static final File export(String location, List<String> logFiles) throws BackupException, IOException {
        if (location == null)
        {
            throw new IllegalArgumentException("Location can not be null");
        }
        File temp = new File(location);
        if (!temp.exists())
        {
            throw new IllegalArgumentException("temp location must exist");
        }

        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(TSTAMP);
        String leaf = DUMPDIR + sdf.format(now);

        File dumpDir = new File(temp, leaf);
        File zip = new File(temp, leaf + ".zip");
        try {
            // mkdirs returns false when the folder cannot be created, including when it already
            // exists, and this aborts the export with an IOException.
            if (!dumpDir.mkdirs()) {
                throw new IOException("Could not create: " + dumpDir.getCanonicalPath());
            }
            
            for(String file : logFiles) {
                File logFile = new File(file);
                File destFile = new File(dumpDir, logFile.getName());
                // Commons IO copyFile throws if a listed file is missing, which ends the whole
                // export.
                FileUtils.copyFile(logFile, destFile);
                // also copy the rolled-over backups (file.1, file.2, ...)
                int i = 1;
                logFile = new File(file + "." + i);
                // Backups are probed upward from index 1, and the scan stops at the first missing
                // index. For example, with app.log.1 and app.log.3 present, only app.log.1 is
                // copied.
                while (logFile.exists()) {
                    FileUtils.copyFile(logFile, new File(dumpDir, logFile.getName())); 
                    logFile = new File(file + "." + ++i);
                }
            }
            
            ZipUtils.zip(dumpDir, zip, leaf);
            
            return zip;
        } finally {
            // The staging folder is deleted whether zipping succeeded or failed. The zip is kept
            // for the caller to stream and is only marked for deletion at JVM exit.
            FileUtils.deleteDirectory(dumpDir);
            if(zip.exists()) {
                zip.deleteOnExit();
            }
        }
    }
    
    @Override
    protected String[] getAllowedMethods() {
        // POST covers the reload and GET covers the download.
        return new String[] {HttpConstants.HttpMethod.POST.name(), HttpConstants.HttpMethod.GET.name()};
    }
}
