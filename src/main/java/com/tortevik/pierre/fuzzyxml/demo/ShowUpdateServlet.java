package com.tortevik.pierre.fuzzyxml.demo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * A servlet that converts an XPath query and the corresponding update into a graph that is returned
 * as an image.
 */
public class ShowUpdateServlet extends FuzzyXMLServlet {
	static final long serialVersionUID = -2513204478801723317L;
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		super.doGet(req, res);
		try {
			String query = req.getParameter("query");
			if (query == null)
				query = "";
			Document update = documentManager.getUpdateFactory().pathExprToXml(
				query,
				req.getParameter("join"),
				req.getParameterValues("insertion"),
				Double.parseDouble(req.getParameter("confidence")));
			File dotFile = createDotFile();
			environment.query2dot(update, new FileOutputStream(dotFile));
			returnImage(res, dotFile);
		} catch (Exception e) {
			returnError(res, e);
		}
	}
}
