/*
 * Returns the skipped-resource details that queryEndpoint stored in SkippingResourcesCache, for
 * the key given in the srkey request parameter. doGet always answers 200: a missing entry leaves
 * the body empty, and any exception is only logged.
 */
package com.ibm.team.integration.reporting.data.restservices;

import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.data.cache.SkippingResourcesCache;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

public class SkippingResourcesService extends ResultBaseService{

	private static final Logger skippingResourcesServiceLogger = Logger.getLogger(SkippingResourcesService.class.getName());
	private String skippingResourceKey;
	
	public SkippingResourcesService(QueryBean query, String skippingResourceKey) throws ModelHandleException {
		super(query);
		this.skippingResourceKey = skippingResourceKey;
	}
	
	@Override
	public void doGet(HttpRequest httpRequest, HttpResponse httpResponse) throws IOException{
		httpResponse.setStatusCode(200);

		try {
			// The request parameter replaces the key passed to the constructor, so the
			// constructor's value is never used for the lookup.
			skippingResourceKey = ServletThreadContext.getCurrent().getServletRequest().getParameter("srkey");	
			String temp = SkippingResourcesCache.getInstance().getSkippedReourcesInfo(skippingResourceKey);
			if(temp!=null){
				httpResponse.setEntity(new StringEntity(temp));
			}
		} catch (Exception e) {
			skippingResourcesServiceLogger.error(e.getMessage());
		}
		
	}

}
