package com.ibm.team.integration.lqe.lib.httpclient.error;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

public class HttpErrorHandler {
    
	/**
	 * Convert an HTTP response object into an exception
	 * @param response The HTTP response
	 * @param statusCodeMap A map of the status code to an {@link HttpResponseException} or subclass. If null, default
	 *        exception handling is applied. If the status code is not present in the map or if the entry refers to the
	 *        base exception class {@link HttpResponseException}, default exception handling is applied.
	 * @throws HttpResponseException Always; an instance of the mapped class if it can be constructed, otherwise the
	 *         base exception class.
	 * @throws IllegalArgumentException if the {@code response} argument is null.
	 */
	public static void responseToException(HttpResponse response, Map<Integer, Class<? extends HttpResponseException>> statusCodeMap)
	        throws HttpResponseException	{

		if (response == null)
			throw new IllegalArgumentException("The response argument must not be null"); //$NON-NLS-1$

		// Boxed so lookups match the Integer keys autoboxed in the static initialiser.
		Integer status = response.getStatusLine().getStatusCode();
		
		Class<? extends HttpResponseException> exceptionClass = null;
		if (statusCodeMap != null) {
			exceptionClass = statusCodeMap.get(status);
		}
		// If the caller's map lacks the code or maps it to null, the default table is used. Codes
		// in neither table leave this null.
		if (exceptionClass == null) {
			exceptionClass = defaultStatusToExceptionMap.get(status);
		}
		
		String reasonPhrase = response.getStatusLine().getReasonPhrase();
		// The message is the reason phrase plus the body on a new line, e.g. "Not Found" and body
		// "x" give "Not Found\nx".
		StringBuilder message = new StringBuilder(reasonPhrase == null ? "" : reasonPhrase);
		
		if (response.getEntity() != null) {
			try {
			    // Reading the body consumes the entity. If reading fails, the message keeps only
			    // the reason phrase.
			    String body = EntityUtils.toString(response.getEntity(), Consts.UTF_8);
			    
			    if (body != null && body.length() != 0) {
					message.append('\n').append(body);
				}
			} catch(IOException e) {
				//Ignore any failures to read the response body
			}

		}
		
		HttpResponseException exception = null;
		
		if (exceptionClass != null) {
			Constructor<? extends HttpResponseException> constructor = null;
			try {
				constructor = exceptionClass.getConstructor(String.class);
				exception = constructor.newInstance(message.toString());
			} catch (Exception e) {
				//Try constructor without a message below
			} 
			// The no-argument constructor is tried only when no String constructor exists. If the
			// String constructor exists but throws, this step is skipped.
			if (constructor == null) {
				try {
					constructor = exceptionClass.getConstructor();
					exception = constructor.newInstance();
				} catch (Exception e) {
					//Revert to HttpResponseException below
				} 
			}
		}
		if (exception == null) {
			// Covers unmapped codes and HttpResponseException itself, which has neither
			// constructor. Uses the raw reason phrase without the body.
			exception = new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
		}
		throw exception;
	}
	
	/**
	 * Package-private and mutable; entries added here change the mapping for every caller that
	 * passes no override map.
	 */
	final static Map<Integer, Class<? extends HttpResponseException>> defaultStatusToExceptionMap = new HashMap<Integer, Class<? extends HttpResponseException>>();
	static {
		defaultStatusToExceptionMap.put(HttpStatus.SC_BAD_REQUEST, HttpBadRequestException.class);
		defaultStatusToExceptionMap.put(HttpStatus.SC_CONFLICT, HttpConflictException.class);			
		defaultStatusToExceptionMap.put(HttpStatus.SC_FORBIDDEN, HttpForbiddenException.class);
		defaultStatusToExceptionMap.put(HttpStatus.SC_GONE, HttpGoneException.class);
		defaultStatusToExceptionMap.put(HttpStatus.SC_INTERNAL_SERVER_ERROR, HttpInternalServerErrorException.class);
		defaultStatusToExceptionMap.put(HttpStatus.SC_METHOD_NOT_ALLOWED, HttpMethodNotAllowedException.class);
		defaultStatusToExceptionMap.put(HttpStatus.SC_NOT_ACCEPTABLE, HttpNotAcceptableException.class);
		defaultStatusToExceptionMap.put(HttpStatus.SC_NOT_FOUND, HttpNotFoundException.class);
		defaultStatusToExceptionMap.put(HttpStatus.SC_NOT_IMPLEMENTED, HttpNotImplementedException.class);
		defaultStatusToExceptionMap.put(HttpStatus.SC_NOT_MODIFIED, HttpNotModifiedException.class);
		defaultStatusToExceptionMap.put(HttpStatus.SC_PRECONDITION_FAILED, HttpPreconditionFailedException.class);
		defaultStatusToExceptionMap.put(HttpStatus.SC_SERVICE_UNAVAILABLE, HttpServiceUnavailableException.class);
		defaultStatusToExceptionMap.put(HttpStatus.SC_UNAUTHORIZED, HttpUnauthorizedException.class);
		defaultStatusToExceptionMap.put(HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE, HttpUnsupportedMediaTypeException.class);
	}

}
