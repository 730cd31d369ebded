/*
 * Shared JSON keys for paged responses, the charset used to read page files back, and the name of
 * the subdirectory under the temp directory that holds those files.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rest;

public class RestApiConstants {

    public static final String URL = "url"; //$NON-NLS-1$
    public static final String TRSURL = "trsurl"; //$NON-NLS-1$
    public static final String ERROR_MESSAGE = "errormsg"; //$NON-NLS-1$
    /**
     * Holds the number of the page to request next; it is absent on the last page.
     */
    public static final String NEXT_PAGE = "nextpage"; //$NON-NLS-1$
    public static final String SELECTIONS = "selections"; //$NON-NLS-1$
    public static final String ETAG = "etag"; //$NON-NLS-1$
    public static final String SELECTS = "selects"; //$NON-NLS-1$
    public static final String TYPES = "types"; //$NON-NLS-1$
    public static final String UTF_8 = "UTF-8"; //$NON-NLS-1$

    public static final String REST_API_DIRECTORY = "restApiDir"; //$NON-NLS-1$
}
