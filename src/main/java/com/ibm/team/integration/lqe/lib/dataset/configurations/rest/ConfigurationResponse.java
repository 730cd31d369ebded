/*
 * Paged response whose later pages are read back under the selections key, matching the array name
 * written into page one.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rest;

import java.io.File;
import java.util.List;

import org.apache.wink.json4j.JSONObject;

public class ConfigurationResponse extends AbstractPagingResponse {

    public ConfigurationResponse(String url, JSONObject pageOne, List<File> otherPages) {
        super(url, pageOne, otherPages);
    }

    @Override
    protected String getElementsName() {
        return RestApiConstants.SELECTIONS;
    }

}
