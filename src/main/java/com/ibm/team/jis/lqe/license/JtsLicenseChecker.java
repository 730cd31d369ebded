/*
 * Asks the JTS license checker REST service whether a principal may run an operation, and throws
 * LicenseNotGrantedException when it may not. When a system property turns the check on,
 * confirmOperationAllowed builds the service URL from the root found through the discovery helper.
 * It sends a GET as that user with an HTTP context from the factory, then parses the SOAP-style
 * XML reply for a result code. A code of OK lets the call return, and ERROR or any other code
 * throws. A non-200 status goes to the shared error handler, and whatever that throws is rethrown
 * wrapped.
 */
package com.ibm.team.jis.lqe.license;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpErrorHandler;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.jis.lqe.discovery.jts.JtsDiscoveryHelper;
import com.ibm.team.jis.lqe.http.HttpClientManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.text.MessageFormat;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * LicenseChecker implementation that calls into JTS using the JTS licenseChecker service.
 */
public class JtsLicenseChecker implements ILicenseChecker {
	/**
	 * MessageFormat puts the JTS service root in {0} and the operation id in {1}, so root R and
	 * operation "query" give
	 * "R/service/...ILicenseCheckerRestService/checkLicense?operationId=query".
	 */
	private static String LICENSE_SERVICE_URL_FORMAT ="{0}/service/com.ibm.team.repository.service.internal.ILicenseCheckerRestService/checkLicense?operationId={1}";
		
	/**
	 * Resolves the JTS service root from jtsRootServices each time a URL is built.
	 */
	private final JtsDiscoveryHelper dh;
	private final String jtsRootServices;
	/**
	 * Supplies the per-principal HTTP context that is used with the user's client for the license
	 * request.
	 */
	private final IHttpContextFactory httpContextFactory;
	
	public JtsLicenseChecker(JtsDiscoveryHelper dh, String jtsRootServices, IHttpContextFactory httpContextFactory) {
		this.dh = dh;
		this.jtsRootServices = jtsRootServices;
		this.httpContextFactory = httpContextFactory;
	}
	
	@Override
	public void confirmOperationAllowed(String operation, Principal p, String acceptLang) throws LicenseNotGrantedException, IOException {
		// Boolean.valueOf is true only for "true" in any case, so with the property unset or set
		// to anything else the check is skipped and no request is sent.
		if (!Boolean.valueOf(System.getProperty("lqe.sparql.queryLicenseCheckEnabled", "false"))) {
			return;
		}
		
		String licenseCheckUrl = getLicenseServiceURL(operation);
		HttpGet request = new HttpGet(licenseCheckUrl);
		
		if (acceptLang != null) {
			// remove any newlines so an attacker can't insert a raw HTTP header
			request.setHeader("Accept-Language", acceptLang.replaceAll("[\n\r]", ""));
		}
		// The request is sent through the client bound to principal p, so the license is checked
		// for that user and not for the server.
		HttpResponse response = HttpClientManager.getUserHttpClient(p).execute(request, httpContextFactory.createContext(p));
		
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			//read response
			InputStream content = response.getEntity().getContent();
			// Namespace awareness is needed because the lookup below matches the SOAP Body by
			// namespace and every other element by getLocalName, which a non-namespace-aware DOM
			// leaves null.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			
			Document doc;
			try {
				dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				// A reply that carries a DOCTYPE makes parse throw SAXException, which is reported
				// as an IOException below.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder db = dbf.newDocumentBuilder();
				doc = db.parse(content);
			} catch (ParserConfigurationException e) {
				// Parser setup and parse failures both become IOException with the original as
				// cause, so callers see a single checked failure type.
				IOException ioe = new IOException();
				ioe.initCause(e);
				throw ioe;
			} catch (SAXException e) {
				IOException ioe = new IOException();
				ioe.initCause(e);
				throw ioe;
			}
			
			//Lets go find the return code and message
			Node resultBody = doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
			// Walks Body, then response, returnValue, value and code by local name, skipping any
			// other child nodes such as whitespace text. If no code element is found on that path,
			// the method returns without throwing.
			NodeList resultBodyElements = resultBody.getChildNodes();
			for (int responseBodyItem = 0; responseBodyItem < resultBodyElements.getLength(); responseBodyItem++) {
				Node resultBodyElement = resultBodyElements.item(responseBodyItem);
				if ("response".equals(resultBodyElement.getLocalName())) {
					NodeList responseElements = resultBodyElement.getChildNodes();
					for (int responseElementItem = 0; responseElementItem < responseElements.getLength(); responseElementItem++) {
						Node responseElement = responseElements.item(responseElementItem);
						if ("returnValue".equals(responseElement.getLocalName())) {
							NodeList returnValueElements = responseElement.getChildNodes();
							for (int returnValueElementItem = 0; returnValueElementItem < returnValueElements.getLength(); returnValueElementItem++) {
								Node returnValueElement = returnValueElements.item(returnValueElementItem);
								if ("value".equals(returnValueElement.getLocalName())) {
									NodeList returnCodeElements = returnValueElement.getChildNodes();
									for (int returnCodeElementItem = 0; returnCodeElementItem < returnCodeElements.getLength(); returnCodeElementItem++) {
										Node returnCodeElement = returnCodeElements.item(returnCodeElementItem);
										if ("code".equals(returnCodeElement.getLocalName())) {
											//Found the code, retrieve it:
											if (returnCodeElement.getTextContent() != null) {
											    // On ERROR the message is read from a "message"
											    // sibling of "code" inside the same value element,
											    // and its text becomes the exception message.
											    if (returnCodeElement.getTextContent().equals("ERROR")) {
											    //We need to find the message
												    NodeList returnMessageElements = returnValueElement.getChildNodes();
												    for (int returnMessageElementItem = 0; returnMessageElementItem < returnMessageElements.getLength(); returnMessageElementItem++) {
													    Node returnMessageElement = returnMessageElements.item(returnMessageElementItem);
													    if ("message".equals(returnMessageElement.getLocalName())) {
														    String message = returnMessageElement.getTextContent();
														    throw new LicenseNotGrantedException(message);
													    }
												    }
											    }
											
											    // Any code other than OK throws without a message,
											    // for example "WARN"; this is also reached after
											    // ERROR when no message element exists.
											    if (!returnCodeElement.getTextContent().equals("OK")) {
												    throw new LicenseNotGrantedException();
											    }
											}
										}
									}
								}
							}							
						}
					}
				}
			}
        }
        else{
        	// something besides SC_OK was returned.  Pass it through the shared ErrorHandling logic
        	try {
        		// The handler turns the failed response into an exception, and every exception it
        		// throws is rewrapped so callers only need to handle LicenseNotGrantedException.
        		HttpErrorHandler.responseToException(response, null);
        	} catch (Exception e) {
        		// Wrap all exceptions with LicenseNotGrantedException
        		throw new LicenseNotGrantedException(e.getMessage(), e);
        	}
        }
	}
	
	private String getLicenseServiceURL(String operation) throws IOException {
		// Lookup failures from the discovery helper surface as IOException through the caller.
		String jtsRoot = dh.getJtsServiceRoot(jtsRootServices);
		return MessageFormat.format(LICENSE_SERVICE_URL_FORMAT, jtsRoot, operation);
	}
}
