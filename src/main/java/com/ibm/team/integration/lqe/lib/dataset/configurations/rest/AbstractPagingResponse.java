/*
 * Serves a paged JSON result whose first page is held in memory and whose later pages are text
 * files, one element per line. getPage(1) returns the stored object. Page n from 2 up reads file
 * n-2 into a JSON array under the key the subclass names, and adds the next page number while one
 * remains. deletePages removes the files, after which only page 1 can still be served.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rest;

import com.ibm.team.integration.lqe.lib.dataset.nls.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public abstract class AbstractPagingResponse implements IPagingResponse {

    static final Log _logger = LogFactory.getLog(AbstractPagingResponse.class);
    private final String _url;
    private final JSONObject _pageOne;
    private final List<File> _otherPages;


    protected abstract String getElementsName();

    public AbstractPagingResponse(String url, JSONObject pageOne, List<File> otherPages) {
        _url = url;
        _pageOne = pageOne;
        _otherPages = otherPages;
    }

    @Override
    public JSONObject getPage(int page) throws JSONException, IOException {
        _logger.debug(MessageFormat.format("Getting page {1} of response requested for resource {0}", _url, page));            //$NON-NLS-1$
        if (page == 1) {
            return _pageOne;
        }

        JSONObject response = new JSONObject();
        try {
            response.put(RestApiConstants.URL, _url);
            // Valid later pages run from 2 to size+1. With three files, page 4 reads index 2 and
            // gets no next page. Page 0, a negative page, page 5 or a null file list instead
            // yields an object with the url and an error message, not an exception.
            if (page >= 1 && _otherPages != null && page < _otherPages.size()+2) {
                JSONArray elements = new JSONArray();
                File file = _otherPages.get(page-2);

                FileInputStream inputStream = null;
                Scanner sc = null;
                try {
                    inputStream = new FileInputStream(file);
                    sc = new Scanner(inputStream, RestApiConstants.UTF_8);
                    while (sc.hasNextLine()) {
                        String element = sc.nextLine();
                        elements.add(element);
                    }
                    // Scanner swallows read errors, so the last one is fetched and thrown rather
                    // than returning a silently truncated page.
                    if (sc.ioException() != null) {
                        throw sc.ioException();
                    }
                    response.put(getElementsName(), elements);
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (sc != null) {
                        sc.close();
                    }
                }
                page++;
                if (page < _otherPages.size()+2) {
                    response.put(RestApiConstants.NEXT_PAGE, page);
                }
            } else {
                response.put(RestApiConstants.ERROR_MESSAGE, MessageFormat.format(Messages.getServerString("AbstractPagingResponse.pageOutBound"), page)); //$NON-NLS-1$
            }
        } catch(Exception e) {
            _logger.error(MessageFormat.format(Messages.getServerString("AbstractPagingResponse.failure"), _url, page), e); //$NON-NLS-1$
            throw e;
        }
        _logger.debug(MessageFormat.format("Sending back information of page {1} of response requested for resource {0}", _url, page));   //$NON-NLS-1$
        return response;
    }

    @Override
    public void deletePages() {
        if (_otherPages != null) {
            for (File file : _otherPages) {
                FileUtils.deleteQuietly(file);
            }
        }

    }
}
