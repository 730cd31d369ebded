package com.ibm.team.integration.lqe.lib.dataset.configurations.rest;

import java.io.IOException;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * A result served page by page, starting at 1. deletePages removes the files that back the pages
 * after the first.
 */
public interface IPagingResponse {

    /*
     * Method to get a specific page for the given response.
     */
    public JSONObject getPage(int page) throws JSONException, IOException;

    /*
     * Delete the files created for the pages.
     */
    public void deletePages();
}
