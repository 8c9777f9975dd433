/*
 * Renders the stored pubs.xml document, parsed as FuzzyXML, as a PNG. It parses the file, writes a
 * dot graph of it to a temporary file and answers with the image name. Failures become a
 * ServletException.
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
 * A servlet that returns the test document parsed as
 * FuzzyXML and rendered as an image.
 */
public class ShowDocumentServlet extends FuzzyXMLServlet {
	static final long serialVersionUID = -4880189038873645276L;
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		super.doGet(req, res);

		try {
			// getDOM reparses the file on every call, so changes saved to pubs.xml appear in the
			// next image.
			Document document = documentManager.getDocument("pubs.xml").getDOM();

			File dotFile = createDotFile();
			environment.fuzzyxml2dot(document, new FileOutputStream(dotFile));

			returnImage(res, dotFile);
		} catch (Exception e) {
			throw new ServletException(e);
		}
		
	}
	
}
