/*
 * Fetches the OSLC compact form of one target URL for an incoming request and answers with a small
 * JSON summary of its preview. doGet hands off to getCompactURLString, which forwards the caller's
 * Cookie headers and runs a GET through the HttpClient carried in the request parameters. On a 200
 * it reduces the XML body with readXML. Errors end up as status codes rather than thrown
 * exceptions: 401 for an OAuth rejection, 302 for any other exception, 501 when the body cannot be
 * handled, and the remote status otherwise.
 */
package com.ibm.team.integration.reporting.ui.restservices;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.oauth.OAuthUnauthorizedException;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CompactURLService extends BaseRestService {
	private static Logger compactURLServiceLogger = Logger.getLogger(CompactURLService.class.getName());
	
	/**
	 * Set only by the one-argument constructor; the no-argument constructor leaves it empty, and
	 * every GET this instance makes goes to this address.
	 */
	private String targetURL = "";
	public CompactURLService() 
			throws SGGeneralException{
		super();
	}
	public CompactURLService(String url)
			throws SGGeneralException{
		this.targetURL = url;
	}
	/**
	 * Both catch branches set only a status code and write no body, so callers see an error purely
	 * through the status.
	 */
	public void doGet(HttpRequest request, HttpResponse response)
			throws IOException {
		try {
			getCompactURLString(request, response);
		} catch (OAuthUnauthorizedException unauthExp){
			compactURLServiceLogger.error(unauthExp.getMessage());
			compactURLServiceLogger.error(unauthExp.getStackTrace());
			response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
			return;
		} catch (Exception e){
			compactURLServiceLogger.error(e.getMessage());
			compactURLServiceLogger.error(e.getStackTrace());
			response.setStatusCode(HttpStatus.SC_MOVED_TEMPORARILY);
		}
	}

	private void getCompactURLString(HttpRequest request, HttpResponse response) throws IOException {
		compactURLServiceLogger.trace("get the comppact details of :"+this.targetURL);
		// The caller must store the client under "httpClient" before this runs; if it is absent
		// the execute call fails on null and doGet answers 302.
		HttpClient httpClient = (HttpClient)request.getParams().getParameter("httpClient");
		HttpGet get=new HttpGet(this.targetURL);
		get.addHeader("Accept", "application/x-oslc-compact+xml");
		Header[] headers=request.getAllHeaders();
		for(Header h : headers){
			if("Cookie".equals(h.getName())){
				// Only Cookie headers the validator returns non-null for are copied. Because
				// setHeader replaces an existing Cookie header, the last valid one is what gets
				// sent.
				Header validatedHeader=HttpUtil.validateHTTPHeaderForCRLFInjection(h);
				// copy the original cookie headers to the outgoing request
				if(validatedHeader != null){
					get.setHeader(h.getName(), h.getValue());
				}
			}
		}
		HttpContext context=null;
		// Under JSA auth the thread's HttpContext is passed so the call shares that thread's
		// state; otherwise a null context is used.
		if("authtype.jsa".equals(AppConfiguration.getInstance().getAuthType())){
			context = ThreadContext.get();
		}
		HttpResponse jfsResponse=httpClient.execute(get, context);
		if(jfsResponse != null){	
			compactURLServiceLogger.trace("response for "+get+" : "+jfsResponse.getStatusLine().getStatusCode());
			if(jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String retString="";
				// The remote entity is parked on the response, read back once as a stream, then
				// replaced with the JSON string.
				response.setEntity(jfsResponse.getEntity());
				try {
					retString = readXML(response.getEntity().getContent());
					compactURLServiceLogger.trace("returning : "+retString);
					response.setEntity(new StringEntity(retString));
					response.setStatusCode(HttpStatus.SC_OK);
				} catch (UnsupportedOperationException | ParserConfigurationException | SAXException e) {
					compactURLServiceLogger.error(e.getMessage());
					compactURLServiceLogger.error(e.getStackTrace());
					response.setStatusCode(HttpStatus.SC_NOT_IMPLEMENTED);
				}
			} else {
				// Non-200 statuses are passed through unchanged, and the body is consumed so the
				// connection is released. A null response leaves the status untouched.
				response.setStatusCode(jfsResponse.getStatusLine().getStatusCode());
				EntityUtils.consume(jfsResponse.getEntity());
			}
		}
	}
	/**
	 * Picks the first oslc:smallPreview, then its first oslc:Preview, and copies at most three
	 * values into a JSON object, all as strings.
	 */
	public static String readXML(InputStream is) throws ParserConfigurationException, SAXException, IOException{

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// the compact document comes from a remote server: refuse DTDs and entity expansion
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setExpandEntityReferences(false);
		String xmlString="";
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(is);

		// The factory is not namespace-aware, so tags are matched by their literal prefixed names
		// and must use the "oslc:" prefix.
		NodeList smallPreviews = doc.getElementsByTagName("oslc:smallPreview");
		JSONObject json=new JSONObject();
		
		// the small preview and each of its parts may be missing: what is missing is left out of the answer
		Node node = smallPreviews.item(0);
		// Worked example: a Preview with an oslc:document whose rdf:resource is r and an
		// oslc:hintWidth of 400 gives an object with compacturl r and hintWidth "400", and no
		// hintHeight.
		if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
			Element element = (Element) node;
			Element elementPreview=(Element)element.getElementsByTagName("oslc:Preview").item(0);
			// With no Preview, an empty JSON object is returned.
			if (elementPreview == null) {
				return json.toString();
			}
			Element elementPreviewDoc=(Element)elementPreview.getElementsByTagName("oslc:document").item(0);
			if (elementPreviewDoc != null) {
				xmlString=elementPreviewDoc.getAttribute("rdf:resource");
				json.put("compacturl", xmlString);
			}
			Element elementWidth=(Element)elementPreview.getElementsByTagName("oslc:hintWidth").item(0);
			if (elementWidth != null) {
				xmlString=elementWidth.getTextContent();
				json.put("hintWidth", xmlString);
			}
			Element elementHeight=(Element)elementPreview.getElementsByTagName("oslc:hintHeight").item(0);
			if (elementHeight != null) {
				xmlString=elementHeight.getTextContent();
				json.put("hintHeight", xmlString);
			}
		}
		return json.toString();
	}
}
