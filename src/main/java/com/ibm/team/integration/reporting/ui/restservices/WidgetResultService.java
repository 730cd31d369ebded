/*
 * Serves widget result data over HTTP. Each instance is built from either a report definition or a
 * query bean, which goes to the inherited base service, and GET requests are forwarded to a shared
 * result helper.
 */
package com.ibm.team.integration.reporting.ui.restservices;

import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.data.restservices.ResultBaseService;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.ui.utils.ResultServiceUtil;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

public class WidgetResultService extends ResultBaseService {
	private static Logger rawResultServiceLogger = Logger.getLogger(WidgetResultService.class.getName());

	public WidgetResultService(ReportDefinitionBean repDef) throws SGGeneralException {
		super(repDef);
	}

	public WidgetResultService(QueryBean query) throws ModelHandleException {
		super(query);
	}

	/**
	 * Passes this instance and this class's logger to ResultServiceUtil.doResultsGet, so the
	 * helper works on whatever state the chosen constructor set up; an IOException from the helper
	 * reaches the caller.
	 */
	public void doGet(HttpRequest req, HttpResponse res) throws IOException {
		ResultServiceUtil.doResultsGet(req, res, this, rawResultServiceLogger);
	}

	
}
