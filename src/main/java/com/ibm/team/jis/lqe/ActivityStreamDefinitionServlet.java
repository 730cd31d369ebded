/*
 * Serves a fixed JSON description of one object type at GET. It is built once into a static
 * JSONObject when the class loads and is rewritten for each request. No shown code changes the
 * object after the static block, so every response is the same.
 */
package com.ibm.team.jis.lqe;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class ActivityStreamDefinitionServlet extends AbstractServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Holds the body: an "items" array with one entry and a "numberOfItems" count.
     */
    private static final JSONObject ASD = new JSONObject();
    static {
        final JSONArray items = new JSONArray();
        final JSONObject item = new JSONObject();
        try {
            item.put("objectType", "objectType");
            item.put("displayName", "LQE Data Source");
            item.put("id", "http://jazz.net/ns/lqe#data-source");
            item.put("value", "http://jazz.net/ns/lqe#data-source");
            final JSONArray hypernyms = new JSONArray();
            hypernyms.add("collection");
            item.put("hypernyms", hypernyms);
            final JSONArray suggestedVerbs = new JSONArray();
            suggestedVerbs.add("add");
            suggestedVerbs.add("remove");
            suggestedVerbs.add("update");
            item.put("suggestedVerbs", suggestedVerbs);
            items.add(item);
            ASD.put("items", items);
            // Taken from the array after the add, so it is 1 here and stays in step if more items
            // are added above.
            ASD.put("numberOfItems", items.size());
        } catch (JSONException e) {
            // A failure here makes class initialisation fail, so the servlet cannot be loaded at
            // all rather than serving a partial document.
            throw new IllegalStateException(e);
        }
    }

    public ActivityStreamDefinitionServlet() {
        super();
    }

    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        response.setStatus(HttpServletResponse.SC_OK);
        // The content type comes from the Apache HttpCore constant, which includes a charset
        // parameter along with application/json.
        response.setContentType(ContentType.APPLICATION_JSON.toString());
        
        response.getWriter().write(ASD.toString());
    }

    @Override
    protected String[] getAllowedMethods() {
        return new String[] {"GET"};
    }
}
