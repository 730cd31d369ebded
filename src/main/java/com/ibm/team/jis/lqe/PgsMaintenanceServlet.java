/*
 * Exposes PGS maintenance over HTTP. GET returns the PGS config merged with index data from
 * PgsUtil. POST changes maintenance state in the config store through MaintenanceUtils, and its
 * type parameter picks the action: "add" registers an index of property names, "now" requests an
 * immediate run, and anything else sets or disables the schedule. "add" and "now" are refused
 * while a run has started but not ended. Every POST failure is logged and answered with a 400 JSON
 * error.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.pgs.maintenance.MaintenanceMetric;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.pgs.maintenance.MaintenanceUtils;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.PgsUtil;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class PgsMaintenanceServlet extends AbstractServlet {

    public static final Log logger = LogFactory.getLog(PgsMaintenanceServlet.class);
    private static final long serialVersionUID = 1L;

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletContext sc = getServletContext();
        JSONObject json = null;
        try {
            json = PgsUtil.getConfig(sc, request);
            // Index entries are merged into the config object; a key present in both takes the
            // value from getIndexes.
            json.putAll(PgsUtil.getIndexes(sc));

        } catch (JSONException e) {
            throw new IOException(e);
        } catch (DatasetProviderException e) {
            throw new IOException(e);
        }
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(ContentType.APPLICATION_JSON.toString());
        response.getWriter().write(json.toString(false));
        response.flushBuffer();

    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletContext sc = getServletContext();
        String type = request.getParameter("type");
        try {
            IKeyValueStore<ConfigStoreId> store = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
            if (type != null && type.equals("add")) {
                MaintenanceMetric state = MaintenanceUtils.getState(store);
                // A run counts as in progress when it has a start time but no end. Start 1000 with
                // end 0 is refused; start 1000 with end 2000 is allowed.
                if (state.getStartTime() > 0 && state.getEndTime() <= 0) {
                    throw new IllegalStateException();
                }
                final JSONObject json = new LqeJsonObject(request.getInputStream());
                // Expects {"properties": [...]}. An empty array raises IllegalArgumentException,
                // answered with the config message. The ordered set drops repeats, so
                // ["a","b","a"] becomes {a,b}.
                JSONArray arr = json.getJSONArray("properties");
                if (arr.isEmpty())
                    throw new IllegalArgumentException();
                Set<String> index = new LinkedHashSet<String>(arr.size());
                for (int i = 0; i < arr.size(); i++) {
                    index.add(arr.getString(i));
                }
                MaintenanceUtils.addIndex(store, index);
            } else if (type != null && type.equals("now")) {
                MaintenanceMetric state = MaintenanceUtils.getState(store);
                if (state.getStartTime() > 0 && state.getEndTime() <= 0) {
                    throw new IllegalStateException();
                }
                MaintenanceUtils.markRunNowRequested(store);
            } else {
                // set the schedule
                final JSONObject json = new LqeJsonObject(request.getInputStream());
                // The schedule body carries enabled and indexes, plus hour, min and seven day
                // flags when enabling.
                Boolean enabled = json.getBoolean("enabled");

                // Disabling reads only the indexes, so hour, minute and day fields may be omitted.
                if (!enabled) {
                    MaintenanceUtils.disableSchedule(store, getIndexes(json));
                } else {
                    // enabled is always true on this branch.
                    MaintenanceUtils.setSchedule(store, enabled, json.getInt("hour"), json.getInt("min"), json.getBoolean("sunday"), json.getBoolean("monday"),
                            json.getBoolean("tuesday"), json.getBoolean("wednesday"), json.getBoolean("thursday"), json.getBoolean("friday"), json.getBoolean("saturday"),
                            getIndexes(json));
                }
            }
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (NullPointerException e) {
            String msg = Messages.getClientString("MaintenanceServlet.json", request); //$NON-NLS-1$
            send400Response(msg, response, e);
        } catch (IOException e) {
            send400Response(Messages.getClientString("MaintenanceServlet.io", request), response, e); //$NON-NLS-1$
        } catch (NumberFormatException e) {
            send400Response(e.getLocalizedMessage(), response, e);
        } catch (IllegalStateException e) {
            send400Response(Messages.getClientString("MaintenanceServlet.running", request), response, e); //$NON-NLS-1$
        } catch (IllegalArgumentException e) {
            send400Response(Messages.getClientString("MaintenanceServlet.config", request), response, e); //$NON-NLS-1$
        } catch (JSONException e) {
            send400Response(e.getMessage(), response, e);
        } catch (KeyAlreadyExistsException e) {
            send400Response(Messages.getClientString("MaintenanceServlet.conflict", request), response, e); //$NON-NLS-1$
        } catch (KeyNotFoundException e) {
            send400Response(Messages.getClientString("MaintenanceServlet.conflict", request), response, e); //$NON-NLS-1$
        } catch (VersionMismatchException e) {
            send400Response(Messages.getClientString("MaintenanceServlet.conflict", request), response, e); //$NON-NLS-1$
        }
    }

    /**
     * Reads "indexes" as an array of string arrays, keeping order and skipping empty ones.
     * [["a","b"],[],["c"]] gives {{a,b},{c}}, and [["a","b"],["b","a"]] collapses to one entry
     * because set equality ignores order.
     */
    private Set<Set<String>> getIndexes(JSONObject json) throws JSONException {
        JSONArray indexes = json.getJSONArray("indexes");
        Set<Set<String>> all = new LinkedHashSet<Set<String>>(indexes.size());
        for (int j = 0; j < indexes.size(); j++) {
            JSONArray arr = indexes.getJSONArray(j);
            Set<String> list = new LinkedHashSet<String>(arr.size());
            for (int i = 0; i < arr.size(); i++) {
                String index = arr.getString(i);
                list.add(index);
            }
            // skip over empty indexes
            if (!list.isEmpty())
                all.add(list);
        }
        return all;
    }

    /**
     * Logs the throwable at error level before writing a 400 response with body {"error":
     * message}.
     */
    private void send400Response(String message, HttpServletResponse response, Throwable th) throws IOException {
        logger.error("", th);
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.setContentType(ContentType.APPLICATION_JSON.toString());
        JSONObject errObj = new JSONObject();
        try {
            errObj.put("error", message); //$NON-NLS-1$
            errObj.write(response.getWriter());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        response.flushBuffer();
    }

    @Override
    protected String[] getAllowedMethods() {
        // Only GET and POST are implemented here.
        return new String[] { "GET", "POST" };
    }

}
