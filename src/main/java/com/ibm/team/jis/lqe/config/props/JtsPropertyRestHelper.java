/*
 * Fetches server configuration properties with one GET to the server status REST service and
 * returns them as a map from property name to typed value. PropertyIterator performs the request
 * in its constructor, walks the nested JSON response into JtsProperty objects and buffers them all
 * in a queue that hasNext and next then drain. getProperties builds a fresh iterator, so each call
 * issues a new request, and converts each property through JtsProperty.getValue.
 */
package com.ibm.team.jis.lqe.config.props;

import com.ibm.team.integration.lqe.lib.httpclient.json.JSONObjectResponseHandler;
import com.ibm.team.integration.lqe.lib.httpcontext.HttpContextConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class JtsPropertyRestHelper implements IJtsPropertyRestHelper {
	
/**
 * Eager iterator: all network and parsing work happens in the constructor, so construction throws
 * the I/O and JSON errors while hasNext and next only read the queue.
 */
private static class PropertyIterator implements Iterator<JtsProperty> {
		
		private final JSONObject jsonObj;
		private final Queue<JtsProperty> items = new LinkedList<JtsProperty>();

		public PropertyIterator(HttpClient httpClient, IHttpContextFactory httpContextFactory, String baseUri, ITaskController taskController) throws ClientProtocolException, IOException, JSONException {
		    HttpGet get = new HttpGet(String.format("%s/service/com.ibm.team.repository.service.internal.IServerStatusRestService/componentsWithServiceConfig", baseUri));
		    // request content of type 'text/json';
		    get.setHeader("Accept", "text/json;charset=UTF-8");
		    // The response handler expects a text/json body, and the request context comes from
		    // the factory for HttpContextConstants.CLIENT_CREDS_USER.
		    jsonObj = httpClient.execute(
		    		get,
		            new JSONObjectResponseHandler("text/json"),
		            httpContextFactory.createContext(HttpContextConstants.CLIENT_CREDS_USER));
		    items.addAll(getElements(jsonObj));
		}

		@Override
		public boolean hasNext() {			
			if (items.size() > 0) {
				return true;
			}
			return false;
		}

		/**
		 * Returns null rather than throwing NoSuchElementException once the queue is empty.
		 */
		@Override
		public JtsProperty next() {			
			if (items.size() > 0) {
				return items.poll();
			}
			return null;
		}
		@Override
		public void remove() {
			throw new IllegalStateException("The remove method is not supported on this iterator");
			
		}
		
		/**
		 * Reads name, defaultValue and propertyType from each entry, letting a present
		 * overrideValue replace the default. Entries lacking any of the three are logged at debug
		 * level and skipped, so the result can be shorter than the array.
		 */
		private Collection<JtsProperty> getPropertiesFromObject(JSONArray propertyNodes) throws JSONException {
			List<JtsProperty> props = new ArrayList<JtsProperty> (propertyNodes.size());
			for (int i = 0; i < propertyNodes.size(); i++) {
				JSONObject element = propertyNodes.getJSONObject(i);
				if (element != null) {
					String name = element.optString("name", null);
					String value = element.optString("defaultValue", null);
					String type = element.optString("propertyType", null);
					String overrideValue = element.optString("overrideValue", null);
					if (overrideValue != null) {
						value = overrideValue;
					}
					if ((name != null) && (value != null) && (type != null)) {
						props.add(new JtsProperty(name, value, type));
					}
					else {
						logger.debug(MessageFormat.format(Messages.getServerString("JtsReportableRestHelper.missingfield"), element.toString())); //$NON-NLS-1$
					}
				}
			}
			return props;
		}
		
		@SuppressWarnings("unchecked")
		public Collection<JtsProperty> getElements(JSONObject jsonObject) throws JSONException {
			Collection<JtsProperty> props = new ArrayList<JtsProperty> ();
			JSONObject body;
			if (jsonObject != null) {
				if ((body = jsonObject.optJSONObject("soapenv:Body", null)) != null) {
					JSONObject resp;
					if ((resp = body.optJSONObject("response", null)) != null) {
						JSONObject retValue;
						if ((retValue = resp.optJSONObject("returnValue", null)) != null) {
							JSONArray values;
							if ((values = retValue.optJSONArray("values", null)) != null) {
								// array of components
								for ( int i = 0; i < values.size(); i++) {
									JSONObject value = (JSONObject) values.get(i);
									JSONArray services = value.optJSONArray("services", null);
									if (services == null) {
										services = value.optJSONArray("extensionServices", null);
									}
									if (services != null) {
										for (int j = 0; j < services.size(); j++) {
											JSONObject service = (JSONObject) services.get(j);
											if (service != null) {
												JSONObject config = service.optJSONObject("config", null);
												if (config != null) {
													if (config.containsKey("properties")){
														props.addAll(getPropertiesFromObject((JSONArray) config.get("properties")));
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
			return props;
		}
	}


	/**
	 * Shared with the nested iterator for its debug logging of skipped entries.
	 */
	private static final Log logger = LogFactory.getLog(JtsPropertyRestHelper.class);
	private final String baseUri;
	private final HttpClient httpClient;
	private final IHttpContextFactory httpContextFactory;
	private final ITaskController taskController;

	public JtsPropertyRestHelper(String baseUri, HttpClient httpClient, IHttpContextFactory httpContextFactory, ITaskController taskController) {
		this.baseUri = baseUri ; 
		this.httpClient = httpClient;
		this.httpContextFactory = httpContextFactory;
		this.taskController = taskController;
	}

	/**
	 * Property names are the map keys, so when several services define the same name the one read
	 * last wins; values may be null when a type is unrecognised.
	 */
	@Override
	public Map<String, Object> getProperties() throws IOException,
			TaskAbortedException, InterruptedException, JSONException {
		Map<String, Object> properties = new HashMap<String, Object> ();
		PropertyIterator propIterator = new PropertyIterator (httpClient, httpContextFactory, baseUri, taskController);
		while(propIterator.hasNext()) {
			JtsProperty prop = propIterator.next();
			properties.put(prop.getName(), prop.getValue());
		}
		return properties;
	}

}
