/*
 * Handles a GET by building an update from the query, join, insertion and confidence parameters.
 * It applies the update to pubs.xml, draws the returned document as a dot file and answers with
 * the generated PNG name. Errors surface as a ServletException.
 */
package com.tortevik.pierre.fuzzyxml.demo;

import com.tortevik.pierre.fuzzyxml.update.Update;
import com.tortevik.pierre.fuzzyxml.update.XSLTUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * A servlet that executes an Update on the test document and
 * returns the result as an image.
 */
public class ExecuteUpdateServlet extends FuzzyXMLServlet {
	static final long serialVersionUID = -4750119811722664038L;
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		super.doGet(req, res);

		try {
			// insertion may repeat and is read as an array; a missing or non-numeric confidence
			// makes parseDouble throw.
			Update update = documentManager.getUpdateFactory().newUpdate(
				req.getParameter("query"), 
				req.getParameter("join"), 
				req.getParameterValues("insertion"),
				Double.parseDouble(req.getParameter("confidence")));
			// executeAndReturn exists only on XSLTUpdate, hence the cast; the image shows this
			// returned document.
			Document result = ((XSLTUpdate)update).executeAndReturn(documentManager.getDocument("pubs.xml"));

			File dotFile = createDotFile();
			environment.fuzzyxml2dot(result, new FileOutputStream(dotFile));

			returnImage(res, dotFile);
		} catch (Exception e) {
			throw new ServletException(e);
		}
		
	}

}
