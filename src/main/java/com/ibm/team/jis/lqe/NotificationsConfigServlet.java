/*
 * Serves the notification settings held under one key of the config key-value store as JSON. GET
 * returns the recipients sorted case-insensitively, the notification entries, and the mailer's
 * enabled flag and admin URL. POST adds one recipient, or removes one when action=remove; DELETE
 * also removes one; PUT replaces all notification entries. Every handler reads the stored entry
 * first and starts from an empty config when the key is absent. It then changes the config in
 * memory and writes it back through save with the version it read. Bad input and store conflicts
 * become 400 responses whose JSON body carries a localized message.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.notify.IMailer;
import com.ibm.team.integration.lqe.lib.notify.INotificationConfig;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.config.pojo.NotificationConfig;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class NotificationsConfigServlet extends AbstractServlet {
    private static final long serialVersionUID = 1L;
    
    /**
     * Query parameter that sends a POST to processRemoval when its value is exactly "remove"; any
     * other value, or none, adds a recipient.
     */
    private static final String PARAM_ACTION = "action";
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletContext sc = getServletContext();
        IKeyValueStore<ConfigStoreId> store = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
        
        KeyValuePair kvp = null;
        NotificationConfig config = null;
        try {
            // A missing key leaves kvp null and gives an empty config. A stored value that does
            // not parse is treated as a server fault and rethrown as IOException, not reported as
            // a 400.
            kvp = store.get(INotificationConfig.KEY);
            config = new NotificationConfig(kvp.value);
        } catch (JSONException e) {
            throw new IOException("An internal error occured while deserializing metadata.", e);
        } catch (KeyNotFoundException e) {
            config = new NotificationConfig();
        }
        // The mailer comes from a context attribute and may be absent, so each use below checks
        // for null.
        IMailer mailer = (IMailer)sc.getAttribute("lqe.mailer");
        JSONObject json = new JSONObject();
        ArrayList<String> recipientList = new ArrayList<>(config.getRecipients());
        // Lowercased copies are compared, so "bob@x" sorts before "Carol@x". Addresses that differ
        // only by case keep their stored order because Collections.sort is stable.
        Collections.sort(recipientList, new Comparator<String>(){
              public int compare(String object1, String object2){
                 return object1.toLowerCase().compareTo(object2.toLowerCase());
             }
        });
        JSONArray ra = new JSONArray(recipientList.size());
        JSONArray na = new JSONArray(config.getNotifications().size());
        ra.addAll(recipientList);
        na.addAll(config.getNotifications());
        try {
            json.put("recipients", ra);
            // Any failure while querying the mailer is turned into false, so the rest of the GET
            // response is still produced.
            try
            {
                json.put("jtsMailerEnabled", mailer != null && mailer.isMailerEnabled());
            }
            catch(Exception e)
            {
                json.put("jtsMailerEnabled", false);
            }
            // Likewise, an absent mailer or a failing call reports an empty URL instead of failing
            // the request.
            try
            {
                json.put("jtsNotificationUrl", mailer != null ? mailer.getMailerAdminUrl() : "");
            }
            catch(Exception e)
            {
                json.put("jtsNotificationUrl", "");
            }
            json.put("notifications", na);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(ContentType.APPLICATION_JSON.toString());
        response.getWriter().write(json.toString(false));
        // Flushing commits the status, content type and body to the client.
        response.flushBuffer();
        
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {  
        String action = request.getParameter(PARAM_ACTION);
        // Removal is delegated before any store read because processRemoval does its own
        // read-modify-write.
        if(action != null && action.equals("remove"))
        {
            processRemoval(request, response);
            return;
        }
        ServletContext sc = getServletContext();
        IKeyValueStore<ConfigStoreId> store = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
        
        KeyValuePair kvp = null;
        NotificationConfig config = null;
        try {
            kvp = store.get(INotificationConfig.KEY);
            config = new NotificationConfig(kvp.value);
        } catch (JSONException e) {
            throw new IOException("An internal error occured while deserializing metadata.", e);
        } catch (KeyNotFoundException e) {
            config = new NotificationConfig();
        }
        try {
            final JSONObject json = new LqeJsonObject(request.getInputStream());
            String email = (String)json.get("recipient");
            if(email != null)
            {
                // The constructor throws AddressException for a malformed address, which the catch
                // below maps to the invalid-email 400. The object itself is discarded.
                new InternetAddress(email);//just validate the email
                if(!config.containsRecipient(email))
                {
                    config.addRecipient(email);
                    // A null kvp means nothing was stored yet, so version 0 makes save call add.
                    // After a read at version 3, save calls set expecting 3.
                    save(store, kvp == null ? 0L : kvp.version, config);
                    response.setStatus(HttpServletResponse.SC_OK);
                }
                else
                {
                    send400Response(MessageFormat.format(Messages.getClientString("NotificationsConfigServlet.error.emailAlreadyExists", request), email), response); //$NON-NLS-1$
                }
            }
            else
            {
                send400Response(Messages.getClientString("NotificationsConfigServlet.noRecipient", request), response); //$NON-NLS-1$
            }
            
        } catch (JSONException e) {
            send400Response(Messages.getClientString("NotificationsConfigServlet.noRecipient", request), response); //$NON-NLS-1$
        } catch (KeyAlreadyExistsException e) {
            send400Response(Messages.getClientString("NotificationsConfigServlet.error.exists", request), response); //$NON-NLS-1$
        } catch (KeyNotFoundException e) {
            send400Response(Messages.getClientString("NotificationsConfigServlet.error.notfound", request), response); //$NON-NLS-1$
        } catch (VersionMismatchException e) {
            send400Response(Messages.getClientString("NotificationsConfigServlet.error.conflict", request), response); //$NON-NLS-1$
        } catch (AddressException e) {
            send400Response(Messages.getClientString("NotificationsConfigServlet.error.invalidEmail", request), response); //$NON-NLS-1$
        }

    }

    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        ServletContext sc = getServletContext();
        IKeyValueStore<ConfigStoreId> store = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
        
        KeyValuePair kvp = null;
        NotificationConfig config = null;
        try {
            kvp = store.get(INotificationConfig.KEY);
            config = new NotificationConfig(kvp.value);
        } catch (JSONException e) {
            throw new IOException("An internal error occured while deserializing metadata.", e);
        } catch (KeyNotFoundException e) {
            config = new NotificationConfig();
        }
        try {
            // Entries are cleared before the body is parsed, so the request replaces the whole
            // set. If parsing fails, save is never reached and the stored entries stay unchanged.
            config.clearNotifications();
            final JSONObject json = new LqeJsonObject(request.getInputStream());
            // The body is expected to look like {"notifications": ["event:outcome", ...]}. A
            // missing array raises JSONException, which becomes the invalid-configuration 400.
            JSONArray na = json.getJSONArray("notifications");
            
            for (Object key : na) {
                String notif = (String) key;
                // Only the first two colon-separated parts are used. For example, "backup:failed"
                // calls addNotification("backup", "failed").
                String[] v = notif.split(":");
                config.addNotification(v[0], v[1]);
                // Some entries also switch on related events. An initialindex outcome is copied to
                // changelog, reindex and remove, so "initialindex:warnings" yields four entries. A
                // backup outcome is copied to restore.
                if("initialindex:failed".equals(notif))
                {
                    config.addNotification("changelog", "failed");
                    config.addNotification("reindex", "failed");
                    config.addNotification("remove", "failed");
                }
                else if("initialindex:warnings".equals(notif))
                {
                    config.addNotification("changelog", "warnings");
                    config.addNotification("reindex", "warnings");
                    config.addNotification("remove", "warnings");
                }
                else if("initialindex:success".equals(notif))
                {
                    config.addNotification("changelog", "success");
                    config.addNotification("reindex", "success");
                    config.addNotification("remove", "success");
                }
                else if("backup:failed".equals(notif))
                {
                    config.addNotification("restore", "failed");
                }
                else if("backup:warnings".equals(notif))
                {
                    config.addNotification("restore", "warnings");
                }
                else if("backup:success".equals(notif))
                {
                    config.addNotification("restore", "success");
                }
                else if("loadEvt:failed".equals(notif))
                {
                    config.addNotification("loadEvt", "failed");
                }
                else if("loadEvt:warnings".equals(notif))
                {
                    config.addNotification("loadEvt", "warnings");
                }
                else if("loadEvt:success".equals(notif))
                {
                    config.addNotification("loadEvt", "success");
                }
                
            }
            // The new set is written once, after the loop, using the version read at the start.
            save(store, kvp == null ? 0L : kvp.version, config);
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (JSONException e) {
            send400Response(Messages.getClientString("NotificationsConfigServlet.invalidEventConfiguration", request), response); //$NON-NLS-1$
        } catch (KeyAlreadyExistsException e) {
            send400Response(Messages.getClientString("NotificationsConfigServlet.error.exists", request), response); //$NON-NLS-1$
        } catch (KeyNotFoundException e) {
            send400Response(Messages.getClientString("NotificationsConfigServlet.error.notfound", request), response); //$NON-NLS-1$
        } catch (VersionMismatchException e) {
            send400Response(Messages.getClientString("NotificationsConfigServlet.error.conflict", request), response); //$NON-NLS-1$
        }
        
    }

    @Override
    public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRemoval(request, response);
    }

    /**
     * Writes a 400 status with a JSON body {"error": message}. The status and content type are set
     * before the writer is obtained.
     */
    private void send400Response(String message, HttpServletResponse response) throws IOException {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.setContentType(ContentType.APPLICATION_JSON.toString());
        try {
            JSONObject errObj = new JSONObject();
            errObj.put("error", message); //$NON-NLS-1$
            errObj.write(response.getWriter());
            response.flushBuffer();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected String[] getAllowedMethods() {
        // Names the four HTTP methods this servlet implements, for use by its base class.
        return new String[] { "GET", "POST", "PUT", "DELETE" };
    }
    
    /**
     * Chooses the write by version: zero or less means no entry was read, so the config is added
     * as a new key; otherwise it is set, conditional on the version read. A null store is rejected
     * before any write.
     */
    private static void save(IKeyValueStore<ConfigStoreId> store, long expectedVersion, NotificationConfig notif) throws KeyValueStoreException, KeyAlreadyExistsException, JSONException, KeyNotFoundException, VersionMismatchException
    {
        if (store == null)
            throw new IllegalArgumentException("store can not be null"); //$NON-NLS-1$
        if (expectedVersion <= 0)
            store.add(INotificationConfig.KEY, notif.toBytes());
        else
            store.set(INotificationConfig.KEY, notif.toBytes(), expectedVersion);
    }

    /**
     * Follows the same read-modify-write pattern as adding. The address is not validated here; any
     * non-null string is passed to removeRecipient.
     */
    private void processRemoval(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletContext sc = getServletContext();
        IKeyValueStore<ConfigStoreId> store = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
        
        KeyValuePair kvp = null;
        NotificationConfig config = null;
        try {
            kvp = store.get(INotificationConfig.KEY);
            config = new NotificationConfig(kvp.value);
        } catch (JSONException e) {
            throw new IOException("An internal error occured while deserializing metadata.", e);
        } catch (KeyNotFoundException e) {
            config = new NotificationConfig();
        }
        try {
            final JSONObject json = new LqeJsonObject(request.getInputStream());
            String email = (String)json.get("recipient");
            if(email != null)
            {
                config.removeRecipient(email);
                // When the key never existed, the empty config is added as a new entry.
                save(store, kvp == null ? 0L : kvp.version, config);
                response.setStatus(HttpServletResponse.SC_OK);
            }
            else
            {
                send400Response(Messages.getClientString("NotificationsConfigServlet.invalidRecipientRemoval", request), response); //$NON-NLS-1$
            }
            
        } catch (JSONException e) {
            //unable to deserialize email
            send400Response(Messages.getClientString("NotificationsConfigServlet.invalidRecipientRemoval", request), response); //$NON-NLS-1$
        } catch (KeyAlreadyExistsException e) {
            send400Response(Messages.getClientString("NotificationsConfigServlet.error.exists", request), response); //$NON-NLS-1$
        } catch (KeyNotFoundException e) {
            send400Response(Messages.getClientString("NotificationsConfigServlet.error.notfound", request), response); //$NON-NLS-1$
        } catch (VersionMismatchException e) {
            send400Response(Messages.getClientString("NotificationsConfigServlet.error.conflict", request), response); //$NON-NLS-1$
        } 
    }
}
