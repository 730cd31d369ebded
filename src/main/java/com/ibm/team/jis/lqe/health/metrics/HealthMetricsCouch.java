/*
 * Writes health metrics as JSON documents to a CouchDB database over HTTP, serving as a dispatcher
 * destination. The constructor calls validateCouchDB right away. That method creates the database
 * on a 404 and throws IllegalStateException on any other failure, so an instance is built only
 * after the database answered 200 or was created. push then posts each metric's string payload
 * with a "metrictype" field added. Each response entity is consumed in a finally block so the
 * connection is released back to the HttpClient.
 */
package com.ibm.team.jis.lqe.health.metrics;

import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.utils.service.IDispatcherDestination;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class HealthMetricsCouch implements IDispatcherDestination<HealthMetric> {
	
	private static final Log _logger = LogFactory.getLog(HealthMetricsCouch.class);
	
	private static final String NLS_COUCHDB_ERROR_WRITING_METRIC_STATUS = "MetricsCouch.errorWritingMetric.status";
	private static final String NLS_COUCHDB_ERROR_WRITING_METRIC_EXCEPTION = "MetricsCouch.errorWritingMetric.exception";
	
	private static final String NLS_COUCHDB_VALIDATION_FAILED_STATUS = "MetricsCouch.errorValidatingDatabase.status";
	private static final String NLS_COUCHDB_VALIDATION_FAILED_EXCEPTION = "MetricsCouch.errorValidatingDatabase.exception";
	
	private static final String NLS_COUCHDB_CREATION_FAILED_STATUS = "MetricsCouch.errorCreatingDatabase.status";
	private static final String NLS_COUCHDB_CREATION_FAILED_EXCEPTION = "MetricsCouch.errorCreatingDatabase.exception";
	
	
	private final HttpClient httpClient;
	private final String couchdbUrl;
	
	public HealthMetricsCouch(HttpClient httpClient, String couchdbUrl) {
		this.httpClient = httpClient;
		this.couchdbUrl = couchdbUrl;
		// Because validation runs here, constructing the object makes network calls, and an
		// unreachable or unusable database fails construction.
		validateCouchDB();
	}

	@Override
	public boolean push(HealthMetric metric) {
		HttpPost postDocument = new HttpPost(couchdbUrl);
		HttpResponse resp = null;
		try {
			// The payload is cast to String and parsed as a JSON object. Malformed JSON goes to
			// the JSONException branch, which logs a warning and returns false.
			JSONObject json = new JSONObject((String)metric.getPayload());
			json.put("metrictype", metric.getType());
			postDocument.setEntity(new StringEntity(json.toString(), ContentType.APPLICATION_JSON));
			resp = httpClient.execute(postDocument);
			// A status other than 201 is only logged, and push still returns true. Only JSON or
			// I/O exceptions make it return false.
			if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
				_logger.warn(MessageFormat.format(Messages.getServerString(NLS_COUCHDB_ERROR_WRITING_METRIC_STATUS), 
													resp.getStatusLine().getStatusCode()));
			}
		} catch (JSONException e) {
			_logger.warn(Messages.getServerString(NLS_COUCHDB_ERROR_WRITING_METRIC_EXCEPTION), e);
			return false;
		} catch (IOException e) {
			_logger.warn(Messages.getServerString(NLS_COUCHDB_ERROR_WRITING_METRIC_EXCEPTION), e);
			return false;
		} finally {
			// resp stays null when execute threw, so there is nothing to consume in that case.
			if (resp != null) {
				EntityUtils.consumeQuietly(resp.getEntity());
			}
		}
		return true;
	}
	
	private void validateCouchDB() {
		HttpGet getDB = new HttpGet(couchdbUrl);
		getDB.setHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
		HttpResponse getDBResp = null;
		try {
			getDBResp = httpClient.execute(getDB);
			int sc = getDBResp.getStatusLine().getStatusCode();
			// Create DB if it doesn't exist
			if (sc == HttpStatus.SC_NOT_FOUND) {
				HttpResponse createDBResp = null;
				try {
					// A PUT on the database URL creates the database. Any status other than 201,
					// or an I/O failure, aborts construction.
					HttpPut createDB = new HttpPut(couchdbUrl);
					createDBResp = httpClient.execute(createDB);
					if (createDBResp.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
						throw new IllegalStateException(MessageFormat.format(Messages.getServerString(NLS_COUCHDB_CREATION_FAILED_STATUS), 
																				createDBResp.getStatusLine().getStatusCode()));
					}
				} catch (IOException e) {
					throw new IllegalStateException(Messages.getServerString(NLS_COUCHDB_CREATION_FAILED_EXCEPTION), e);
				} finally {
					if (createDBResp != null) {
						EntityUtils.consumeQuietly(createDBResp.getEntity());
					}
				}
			}
			else if (sc != HttpStatus.SC_OK) {
				// Any status other than 200 or 404, for example 401, means the database can't be
				// used, and construction fails with the status in the message.
				throw new IllegalStateException(MessageFormat.format(Messages.getServerString(NLS_COUCHDB_VALIDATION_FAILED_STATUS), 
																		getDBResp.getStatusLine().getStatusCode()));
			}
		} catch (IOException e) {
			throw new IllegalStateException(Messages.getServerString(NLS_COUCHDB_VALIDATION_FAILED_EXCEPTION), e);
		} finally {
			if (getDBResp != null) {
				EntityUtils.consumeQuietly(getDBResp.getEntity());
			}
		}
	}
	
	@Override
	public String getId() {
		// The id is the simple class name, so every instance reports the same id.
		return HealthMetricsCouch.class.getSimpleName();
	}

}
