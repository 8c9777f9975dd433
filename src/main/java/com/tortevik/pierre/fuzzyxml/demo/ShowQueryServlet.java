/*
 * Draws a query rather than running it. The query and join parameters are turned into an XML
 * description of the query, which is converted to a dot graph and rendered as a PNG. Errors are
 * reported as an XML error element in the response.
 */
package com.tortevik.pierre.fuzzyxml.demo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * A servlet that converts a XPath query into a graph that is returned
 * as an image.
 */
public class ShowQueryServlet extends FuzzyXMLServlet {
	static final long serialVersionUID = -4880189038873645276L;
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		super.doGet(req, res);
		try {
			// pathExprToXml only builds the query's XML form; no document is read here.
			Document query = documentManager.getQueryFactory().pathExprToXml(
				req.getParameter("query"),
				req.getParameter("join"));
			File dotFile = createDotFile();
			environment.serialize(query, new FileOutputStream("/tmp/toto"));
			environment.query2dot(query, new FileOutputStream(dotFile));
			returnImage(res, dotFile);
		} catch (Exception e) {
			// Unlike the Execute servlets, failures go into the response body as an error document
			// instead of being thrown.
			returnError(res, e);
		}
	}
}
