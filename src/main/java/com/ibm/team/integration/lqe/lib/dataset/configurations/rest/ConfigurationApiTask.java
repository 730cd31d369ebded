/*
 * Collects the selections of one configuration and packages them as a paged response. call reads
 * the selections for the url from the provider's cache and, when a TRS url is given, narrows them
 * to those also found for it. It then hands them to PagingUtils, which puts the first maxPerPage
 * into the page-one array and writes the rest to page files. The result wraps page one and those
 * files in a ConfigurationResponse for later getPage calls.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rest;

import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.rdb.RDBConfigDataProvider;
import com.ibm.team.integration.lqe.lib.dataset.nls.Messages;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;

public class ConfigurationApiTask implements Callable<IPagingResponse> {

    static final Log _logger = LogFactory.getLog(ConfigurationApiTask.class);
    private final String _url;
    private final String _trsUrl;
    private final IConfigurationsProvider _tdbConfigData;
    private final File _tempDirectory;
    private final long _currentTime;
    private final int _maxPerPage;


    public ConfigurationApiTask(String url, String trsUrl, IConfigurationsProvider tdbConfigData, File tempDirectory, int maxPerPage) {
        if (url == null) {
            throw new IllegalArgumentException("Argument url must not be null"); //$NON-NLS-1$
        }
        if (tdbConfigData == null) {
            throw new IllegalArgumentException("Argument tdbConfigData must not be null"); //$NON-NLS-1$
        }

        _url = url;
        _trsUrl = trsUrl;
        _tdbConfigData = tdbConfigData;
        // A null directory falls back to the commons-io system temp directory.
        _tempDirectory = tempDirectory == null ? FileUtils.getTempDirectory() : tempDirectory;
        // Captured at construction, not at call time, so every page file of this task shares one
        // timestamp in its name.
        _currentTime = System.currentTimeMillis();
        _maxPerPage = maxPerPage;
    }

    @Override
    public IPagingResponse call() throws Exception {
        _logger.debug(MessageFormat.format("Getting the information of the configuration {0}", _url)); //$NON-NLS-1$
        JSONObject configurationJson = new JSONObject();
        List<File> files = null;
        try {
            configurationJson.put(RestApiConstants.URL, _url);
            JSONArray selectionsArrayJSon = new JSONArray();
            Collection<String> selections = _tdbConfigData.getCache().getSelections(_url);

            // The TRS filter applies only when a TRS url is given and the provider is the
            // relational one. retainAll keeps just the selections present in both collections and
            // alters the collection it is called on.
            if (_trsUrl != null && _tdbConfigData instanceof RDBConfigDataProvider) {
                Collection<String> selectionsInTrs = ((RDBConfigDataProvider) _tdbConfigData).getTrsSelections(_trsUrl);
                selections.retainAll(selectionsInTrs);
            }

            files = PagingUtils.storeElements(selectionsArrayJSon, _url, selections, _maxPerPage, _currentTime, _tempDirectory);
            configurationJson.put(RestApiConstants.SELECTIONS, selectionsArrayJSon);
            // Page one points to page 2 only when at least one file was written, that is, when
            // there were more than maxPerPage selections.
            if (files != null && files.size() > 0) {
                configurationJson.put(RestApiConstants.NEXT_PAGE, 2);
            }
        } catch(Exception e) {
            // Logged with the url and rethrown, so the executor's future completes exceptionally.
            _logger.error(MessageFormat.format(Messages.getServerString("ConfigurationApiTask.failure"), _url), e); //$NON-NLS-1$
            throw e;
        }
        _logger.debug(MessageFormat.format("Information collected for the configuration {0}. Number of files created {1}", _url, files != null ? files.size() : 0));   //$NON-NLS-1$
        return new ConfigurationResponse(_url, configurationJson, files);
    }

}
