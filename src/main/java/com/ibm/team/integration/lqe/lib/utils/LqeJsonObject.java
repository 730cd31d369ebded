/*
 * Parses JSON from a byte stream through an InputStreamReader fixed to UTF-8, because a reader
 * built without a charset would decode with the platform default; the no-argument constructor
 * gives an empty object.
 */
package com.ibm.team.integration.lqe.lib.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * A JSONObject read from a stream of UTF-8 encoded JSON, whatever the platform encoding.
 */
public class LqeJsonObject extends JSONObject {

    private static final long serialVersionUID = 1L;

    public LqeJsonObject() {
        super();
    }

    public LqeJsonObject(InputStream is) throws JSONException {
        super(new InputStreamReader(is, StandardCharsets.UTF_8));
    }
}
