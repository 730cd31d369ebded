/*
 * Declares a servlet whose doGet body is empty, so a GET request reaching it returns without
 * writing anything to the response, while other HTTP methods keep the default HttpServlet
 * behaviour.
 */
package com.ibm.team.integration.reporting.model.services;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class DataServiceListXSD
 */
public class DataServiceListXSD extends HttpServlet {
	private static final long serialVersionUID = 1L;
       

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		
	}

}
