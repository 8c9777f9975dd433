/*
 * Handles a GET by building a query from the query and join request parameters. It runs the query
 * against pubs.xml, writes the result as a GraphViz dot file and answers with the name of the
 * rendered PNG image. Any failure is wrapped in a ServletException.
 */
package com.tortevik.pierre.fuzzyxml.demo;

import com.tortevik.pierre.fuzzyxml.query.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * A servlet that executes a Query and returns the result
 * as an image.
 */
public class ExecuteQueryServlet extends FuzzyXMLServlet {
	static final long serialVersionUID = -5667796383592465511L;

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		// Sets the text/xml content type before the image name element is written.
		super.doGet(req, res);

		try {
			Query query = documentManager.getQueryFactory().newQuery(
					req.getParameter("query"),
					req.getParameter("join")
					);
			// The document manager caches pubs.xml after the first request, so later requests
			// reuse the same FXMLDocument.
			Document result = query.execute(documentManager.getDocument("pubs.xml"));

			File dotFile = createDotFile();
			environment.fuzzyxml2dot(result, new FileOutputStream(dotFile), true);

			returnImage(res, dotFile);
		} catch (Exception e) {
			throw new ServletException(e);
		}

	}

}
