/*
 * Splits a collection of strings into pages for the paging API. The first maxPerPage go straight
 * into the supplied JSON array. Each further block of maxPerPage is written one per line into its
 * own UTF-8 file, numbered from page 2. The returned list is ordered by page, so index i holds
 * page i+2, which is how AbstractPagingResponse reads them back.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rest;

import com.ibm.team.integration.lqe.lib.utils.nls.Messages;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONArray;

public class PagingUtils {

    static final Log _logger = LogFactory.getLog(PagingUtils.class);

    public static List<File> storeElements(JSONArray elementsArrayJSon, String url, Collection<String> elements, int maxPerPage, long currentTime, File tempDirectory) throws IOException, FileNotFoundException{
        List<File> files = new ArrayList<File>();
        int page = 2;
        int totalElements = 0;
        int elementsInPage = 0;
        File file = null;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        try {
            // Trace with maxPerPage 2 and a,b,c,d,e: a and b go to the array; c opens the page-2
            // file; d still fits; e makes elementsInPage 3, so page 3 opens with the count reset
            // to 1, giving two files. An empty collection yields an empty list and no files. A
            // maxPerPage of zero or less sends every element to files, one per file.
            for (String element : elements) {
                totalElements++;
                if (totalElements <= maxPerPage) {
                    elementsArrayJSon.add(element);
                    continue;
                }
                elementsInPage++;
                if (file == null) {
                    file = createFile(url, page, currentTime, tempDirectory);
                    files.add(file);
                    fos = new FileOutputStream(file);
                    osw = new OutputStreamWriter(fos, "UTF-8"); //$NON-NLS-1$
                    bw = new BufferedWriter(osw);
                } else if (elementsInPage > maxPerPage) {
                    page++;
                    elementsInPage = 1;
                    // The finished page is closed before the next file is opened, so at most one
                    // file is open at a time.
                    bw.close();
                    osw.close();
                    fos.close();
                    file = createFile(url, page, currentTime, tempDirectory);
                    files.add(file);
                    fos = new FileOutputStream(file);
                    osw = new OutputStreamWriter(fos, "UTF-8"); //$NON-NLS-1$
                    bw = new BufferedWriter(osw);
                }
                bw.write(element);
                bw.newLine();
            }
            return files;
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception ex) {
                    _logger.error(Messages.getServerString("PagingUtils.errorClosing"), ex); //$NON-NLS-1$
                }
            }
            if (osw != null) {
                try {
                    osw.close();
                } catch (Exception ex) {
                    _logger.error(Messages.getServerString("PagingUtils.errorClosing"), ex); //$NON-NLS-1$
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                    _logger.error(Messages.getServerString("PagingUtils.errorClosing"), ex); //$NON-NLS-1$
                }
            }
        }
    }


    public static File createFile(String url, int pageNumber, long currentTime, File tempDirectory) throws IOException {
        // Names depend only on url, timestamp and page, for example the url's MD5 hex followed by
        // _5000_page3.
        String filename = DigestUtils.md5Hex(url) + "_" + currentTime + "_page" + pageNumber; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        File tempPagingDirectory = new File(tempDirectory, RestApiConstants.REST_API_DIRECTORY);
        File tempFile = new File(tempPagingDirectory, filename);
        // The file itself is created later by FileOutputStream, which fails if the restApiDir
        // subdirectory does not exist. deleteOnExit removes leftovers when the JVM exits.
        tempFile.deleteOnExit();
        return tempFile;
    }

}
