/*
 * Wraps a servlet request so a filter that has consumed the body can install a replacement body
 * and parameter set for later readers. Until resetContent or resetParameters is called, the
 * wrapper delegates everything to the wrapped request; afterwards the body methods serve the
 * stored bytes and the parameter methods serve the stored map. The two are independent, so a
 * filter replacing a form body must call both to keep body and parameters consistent.
 */
package com.ibm.team.jis.lqe.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * A request whose body and parameters can be replaced after they were read, so that a form post
 * consumed by one filter can be read again further down the chain.
 */
public class ResettableHttpRequest extends HttpServletRequestWrapper {

    /**
     * Null until resetContent runs; once set, getInputStream, getReader and getContentLength serve
     * these bytes instead of the wrapped request.
     */
    private byte[] content;

    /**
     * Null until resetParameters runs; then an unmodifiable map that the four parameter getters
     * read instead of the wrapped request.
     */
    private Map<String, String[]> parameters;

    public ResettableHttpRequest(HttpServletRequest request) {
        super(request);
    }

    /**
     * From now on the body reads as the given bytes, from the start.
     */
    public void resetContent(byte[] content) {
        // The array is cloned so later changes by the caller do not alter the body; null becomes
        // an empty body rather than a fallback to the wrapped one.
        this.content = content == null ? new byte[0] : content.clone();
    }

    /**
     * From now on the parameters are those of the query string followed by the given ones.
     */
    public void resetParameters(List<NameValuePair> nvps) {
        // Query-string values come first, then the given pairs, merged per name in first-seen
        // order: query a=1&b=2 with pairs a=3 and c without a value gives a=[1,3], b=[2], c=[""].
        Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
        String query = getQueryString();
        if (query != null) {
            add(values, URLEncodedUtils.parse(query, Consts.UTF_8));
        }
        if (nvps != null) {
            add(values, nvps);
        }
        Map<String, String[]> result = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, List<String>> e : values.entrySet()) {
            result.put(e.getKey(), e.getValue().toArray(new String[e.getValue().size()]));
        }
        this.parameters = Collections.unmodifiableMap(result);
    }

    private static void add(Map<String, List<String>> values, List<NameValuePair> nvps) {
        for (NameValuePair p : nvps) {
            List<String> l = values.get(p.getName());
            if (l == null) {
                l = new ArrayList<String>();
                values.put(p.getName(), l);
            }
            // A pair without a value is stored as an empty string, so the value arrays never hold
            // null.
            l.add(p.getValue() == null ? "" : p.getValue()); //$NON-NLS-1$
        }
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (content == null) {
            return super.getInputStream();
        }
        // Each call wraps a fresh stream over the stored bytes, so the replaced body can be read
        // again from the start any number of times.
        final ByteArrayInputStream in = new ByteArrayInputStream(content);
        return new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return in.read(b, off, len);
            }

            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            // Asynchronous reading is not supported on a replaced body.
            @Override
            public void setReadListener(ReadListener readListener) {
                throw new IllegalStateException();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        if (content == null) {
            return super.getReader();
        }
        String encoding = getCharacterEncoding();
        try {
            // Both getReader and getInputStream may be used on a replaced body, because each call
            // builds its own stream over the stored bytes.
            return new BufferedReader(new InputStreamReader(getInputStream(),
                    encoding == null ? Consts.UTF_8.name() : encoding));
        } catch (UnsupportedEncodingException e) {
            return new BufferedReader(new InputStreamReader(getInputStream(), Consts.UTF_8));
        }
    }

    @Override
    public int getContentLength() {
        return content == null ? super.getContentLength() : content.length;
    }

    @Override
    public String getParameter(String name) {
        if (parameters == null) {
            return super.getParameter(name);
        }
        String[] v = parameters.get(name);
        return v == null || v.length == 0 ? null : v[0];
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return parameters == null ? super.getParameterMap() : parameters;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return parameters == null ? super.getParameterNames() : Collections.enumeration(parameters.keySet());
    }

    @Override
    public String[] getParameterValues(String name) {
        if (parameters == null) {
            return super.getParameterValues(name);
        }
        String[] v = parameters.get(name);
        // The array is cloned so callers cannot change the stored values through it.
        return v == null ? null : v.clone();
    }
}
