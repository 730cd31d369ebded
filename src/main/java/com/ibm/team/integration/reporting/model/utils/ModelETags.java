/*
 * Reads and writes an "E-Tag" header, a different name from the standard ETag, using random UUIDs
 * as tag values.
 */
package com.ibm.team.integration.reporting.model.utils;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ModelETags {

	static public String extractETag(HttpServletRequest request){
		return request.getHeader("E-Tag");
	}

	static public String newETag(){
		return UUID.randomUUID().toString();
	}
	
	static public void updateResponse(HttpServletResponse response, String newETag){
		// A null response or tag is ignored.
		if(response!=null && newETag!=null){
			// addHeader adds a header value rather than replacing one.
			response.addHeader("E-Tag", newETag);
		}
	}
	
}
