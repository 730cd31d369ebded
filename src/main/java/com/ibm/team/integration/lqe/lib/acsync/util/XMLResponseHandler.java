/*
 * As a ResponseHandler, turns an HTTP response into a DOM Document. The status is checked first,
 * then the body is parsed, and the entity is always consumed so its stream is released.
 */
package com.ibm.team.integration.lqe.lib.acsync.util;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpErrorHandler;
import com.ibm.team.integration.lqe.lib.utils.XmlUtil;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Parses a 200 (OK) response body as an XML document; any other status becomes the matching HTTP
 * exception.
 */
public class XMLResponseHandler implements ResponseHandler<Document> {

	@Override
	public Document handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		final HttpEntity entity = response.getEntity();
		try {
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				HttpErrorHandler.responseToException(response, null);
			}
			// A 200 answer with no body fails as a protocol error rather than giving an empty
			// document.
			if (entity == null) {
				throw new ClientProtocolException("Missing XML content"); //$NON-NLS-1$
			}
			return XmlUtil.parse(entity.getContent());
		}
		catch (SAXException e) {
			// Malformed XML is a protocol error, while a parser setup problem becomes a plain
			// IOException.
			throw new ClientProtocolException(e);
		}
		catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
		finally {
			// Runs on every path, errors included, so the response stream is released.
			if (entity != null) {
				EntityUtils.consumeQuietly(entity);
			}
		}
	}
}
