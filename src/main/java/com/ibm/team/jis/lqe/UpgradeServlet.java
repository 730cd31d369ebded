/*
 * Answers GET requests with the current upgrade status as JSON. It reads the upgrade controller
 * and the app state from the servlet context, lets UpgradeUtil build the status object and adds
 * the app state's name to it.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.core.common.http.HttpConstants;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeController;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeUtil;
import com.ibm.team.jis.lqe.util.Constants;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class UpgradeServlet extends AbstractServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {

			final UpgradeController upgrade = (UpgradeController) this.getServletContext().getAttribute("lqe.upgradeController");
			// The app state attribute must already be set, because its name() is written into the
			// response body.
			final Constants.AppState appState = (Constants.AppState) this.getServletContext().getAttribute("lqe.appState");
			final JSONObject status = UpgradeUtil.getUpgradeStatus(appState, upgrade, request);
			status.put("appState", appState.name());
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType(ContentType.APPLICATION_JSON.toString());
			status.write(response.getWriter());
			// Flushing commits the status and headers along with the JSON body.
			response.flushBuffer();

		}
		catch (JSONException e) { throw new IOException(e); }
	}

	@Override
	protected String[] getAllowedMethods() {
		return new String[] {
			HttpConstants.HttpMethod.GET.name(),
		};
	}
}
