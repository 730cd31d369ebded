/*
 * Recovers vocabularies from the vocabulary store on POST, optionally first registering the
 * default vocabularies again. Any failure is reported as a 500 response with a JSON body carrying
 * the exception message.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.utils.task.TaskController;
import com.ibm.team.jis.lqe.http.HttpConstants;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.vocab.VocabularyUtil;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class VocabularyRecoverServlet extends AbstractServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		final ServletContext sc = this.getServletContext();
		try{
			// Boolean.valueOf is true only for "true" in any letter case; a missing parameter
			// means no restore.
			if(Boolean.valueOf(request.getParameter("restore"))){
				VocabularyUtil.registerDefaultVocabularies(SCUtil.lookupStoreByName(sc, StoreIdFactory.Vocab), new TaskController(), true);
			}
			// Recovery runs whether or not defaults were restored; on success the servlet writes
			// no body.
			VocabularyUtil.recoverVocabularies(SCUtil.lookupReaderByName(sc, StoreIdFactory.Vocab));
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setContentType(ContentType.APPLICATION_JSON.toString());

			JSONObject errObj = new JSONObject();
			try {
				errObj.put("error", e.getMessage());
				errObj.write(response.getWriter());
			} catch (JSONException e2) {
				// A failure while building the error JSON is passed on as an IOException.
				throw new IOException(e2);
			}

			response.flushBuffer();
		}

	}

	@Override
	protected String[] getAllowedMethods() {
		return new String[] {
			HttpConstants.HttpMethod.POST.name(),
		};
	}
}
