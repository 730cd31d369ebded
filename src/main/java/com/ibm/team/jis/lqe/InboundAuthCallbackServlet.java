/*
 * Passes GET callback requests to the inbound authentication handler stored in the servlet
 * context. An HttpResponseException is turned into an error response with its status code and
 * message. If no handler is registered, it answers 500 with a plain-text localized message that
 * names the product.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthHandler;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.HttpResponseException;

public class InboundAuthCallbackServlet extends AbstractServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ServletContext sc = this.getServletContext();
		// Looked up on every request, so a handler placed in the context after startup is used
		// without further setup here.
		IInboundAuthHandler inboundAuthHandler = (IInboundAuthHandler) sc.getAttribute("lqe.inboundAuthHandler");
		if (inboundAuthHandler != null) {
			try {
				inboundAuthHandler.handleCallback(req, resp);
			} catch (HttpResponseException e) {
				resp.sendError(e.getStatusCode(), e.getMessage());
			}
		} else {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.setContentType("text/plain");
			resp.getWriter().write(MessageFormat.format(Messages.getClientString("InboundAuthCallbackServlet.noHandler", req), SCUtil.getProductShortName(sc)));
		}
	}
	
	@Override
	protected String[] getAllowedMethods() {
		return new String[] {"GET"};
	}

}
