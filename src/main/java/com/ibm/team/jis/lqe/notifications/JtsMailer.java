/*
 * Sends plain-text email by posting a hand-built RFC 822 style message, encoded as UTF-8, to a
 * mailer web service whose URL comes from the discovery helper. The admin HTTP client is used with
 * a client-credentials context. The same URL answers a GET with an RDF model, which gives both the
 * default From address and whether the mailer is running. Because createMessage calls
 * getDefaultFromValue, each send first does a GET for the status and then the POST.
 */
package com.ibm.team.jis.lqe.notifications;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpErrorHandler;
import com.ibm.team.integration.lqe.lib.httpclient.rdf.RDFModelResponseHandler;
import com.ibm.team.integration.lqe.lib.httpcontext.HttpContextConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.notify.IMailer;
import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.jis.lqe.discovery.jts.JtsDiscoveryHelper;
import com.ibm.team.jis.lqe.http.HttpClientManager;
import com.ibm.team.jis.lqe.http.HttpResponseUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.mail.internet.MimeUtility;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class JtsMailer implements IMailer {
    
    protected final IHttpContextFactory httpContextFactory;
    protected final JtsDiscoveryHelper dh;
    
    /**
     * 
     * @param httpContextFactory
     * @param dh
     */
    public JtsMailer(IHttpContextFactory httpContextFactory, JtsDiscoveryHelper dh) {
        // Only httpContextFactory is checked here; dh is stored as given and is first used when a
        // service URL is needed.
        if (httpContextFactory == null) {
            throw new IllegalArgumentException("httpContextFactory and jtsDiscoveryUrl must not be null");
        }
        this.httpContextFactory = httpContextFactory;
        this.dh = dh;
    }

    public String getDefaultFromValue() {
        Model status;
        try {
            // Any failure to read the status gives null, and createMessage then leaves out the
            // From header instead of failing the send.
            status = getMailerStatus();
        } catch (IOException e) {
            return null;
        }
        
        final NodeIterator from = status.listObjectsOfProperty(ResourceFactory.createProperty("http://jazz.net/xmlns/foundation/1.0/from"));
        // Only the first "from" value is used. The iterator is closed because it is not read to
        // the end.
        if (from.hasNext()) {
            final RDFNode n = from.next();
            from.close();
            return n.asLiteral().getString();
        }
        return null;
    }
    
    @Override
    public void send(final Set<String> recipients, final String title, final String body) throws IOException {
        final String smtpMessage = createMessage(recipients, title, body);
        final HttpClient httpClient = HttpClientManager.getAdminHttpClient();
        String serviceUrl = dh.getMailerServiceUrl();
        final HttpPost request = new HttpPost(serviceUrl);
        request.setEntity(new StringEntity(smtpMessage, Consts.UTF_8));
        HttpResponse response = null;
        try {
        	response = httpClient.execute(request,httpContextFactory.createContext(HttpContextConstants.CLIENT_CREDS_USER));

            final int sc = response.getStatusLine().getStatusCode();
            // Any status other than 200 is handed to HttpErrorHandler together with the response,
            // so a 201 or 204 is handled the same way as an error.
            if (sc != 200) {
                HttpErrorHandler.responseToException(response, null);
            }
        } finally {
            // This runs even when execute throws. In that case response is still null.
            HttpResponseUtil.finalize(response);
        }
    }

    @Override
    public boolean isMailerEnabled() throws IOException {
        final Model status = getMailerStatus();
        // A null subject matches any subject, so the mailer counts as enabled if any resource in
        // the model has the literal status "running".
        boolean isEnabled = status.contains(null, 
                ResourceFactory.createProperty("http://jazz.net/xmlns/foundation/1.0/status"),
                "running");
        return isEnabled;
    }

	@Override
	public String getMailerAdminUrl() throws IOException {
		// The admin page is the JTS home service URL, not the mailer service URL.
		return dh.getJtsHomeServiceUrl();
	}

    /**
     * Returns the RDF model that the mailer service returns.
     * @return the mailer status model
     * @throws IOException
     */
    private Model getMailerStatus() throws IOException {
        String serviceUrl = dh.getMailerServiceUrl();
        final HttpGet request = new HttpGet(serviceUrl);
        request.addHeader("Accept", "application/rdf+xml");
        return HttpClientManager.getAdminHttpClient().
            	execute(request,new RDFModelResponseHandler(serviceUrl),
            			httpContextFactory.createContext(HttpContextConstants.CLIENT_CREDS_USER));
    }

    private String createMessage(final Set<String> recipients, final String title, final String body) throws IOException {

        final StringBuilder sb = new StringBuilder();
        final Iterator<String> recipient = recipients.iterator();
        while (recipient.hasNext()) {
            // Each address is MIME-encoded on its own, so plain ASCII stays as it is and non-ASCII
            // becomes an encoded word. For example {"a@x", "b@y"} becomes "a@x, b@y". An empty set
            // gives an empty To header.
            sb.append(MimeUtility.encodeText(recipient.next(), Consts.UTF_8.toString(), null));
            if (recipient.hasNext()) {
                sb.append(", ");
            }
        }
        final String to = sb.toString();

        String from = getDefaultFromValue();

        if (from != null) {
            from = MimeUtility.encodeText(from, Consts.UTF_8.toString(), null);
        }

        final String date = MimeUtility.encodeText(
                DateUtil.formatTimeRFC822(new Date(System.currentTimeMillis())),
                Consts.UTF_8.toString(),
                null
        );

        // The "[LQE] " prefix stays outside the encoded word, so it is always readable.
        final String subject = MessageFormat.format("[LQE] {0}", MimeUtility.encodeText(title, Consts.UTF_8.toString(), null));

        final String message;
        // Both templates put headers on lines ending in CRLF, with a blank line before the body.
        // The body is not encoded and is declared as 8bit UTF-8. They differ only in the From
        // line, which also shifts the argument numbers.
        if (from == null) {
        message = MessageFormat.format("To: {0}\r\n" +
                "Date: {1}\r\n" +
                "Subject: {2}\r\n" +
                "Content-Type:text/plain; charset=UTF-8\r\n" +
                "Content-Transfer-Encoding:8bit\r\n" +
                "\r\n" +
                "{3}",
                to,
                date,
                subject,
                body);
        } else {
            message = MessageFormat.format("To: {0}\r\n" +
            "From: {1}\r\n" +
            "Date: {2}\r\n" +
            "Subject: {3}\r\n" +
            "Content-Type:text/plain; charset=UTF-8\r\n" +
            "Content-Transfer-Encoding:8bit\r\n" +
            "\r\n" +
            "{4}",
            to,
            from,
            date,
            subject,
            body);
        }
        return message;
    }
}
