/*
 * Accepts a response whose Content-Type is application/ld+json, or which has none, before parsing
 * the body as a JSON object.
 */
package com.ibm.team.integration.lqe.lib.httpclient.json;

/**
 * Response handler for JSON-LD
 *
 */
public class LDJSONObjectResponseHandler extends JSONObjectResponseHandler {
    public static final String JSON_LD_MIME_TYPE = "application/ld+json";
    public LDJSONObjectResponseHandler() {
        super(JSON_LD_MIME_TYPE);
    }

}
