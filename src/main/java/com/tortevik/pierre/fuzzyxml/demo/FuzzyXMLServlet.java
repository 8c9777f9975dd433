/*
 * Base class for the demo servlets. init creates one environment and one file document manager,
 * which every request then shares. Subclasses call doGet first for the content type. They then
 * write a dot file from createDotFile and pass it to returnImage, which renders a PNG and writes
 * its name as XML. When a request fails, returnError answers with a small error document instead.
 */
package com.tortevik.pierre.fuzzyxml.demo;

import com.tortevik.pierre.fuzzyxml.FuzzyXMLEnvironment;
import com.tortevik.pierre.fuzzyxml.document.DocumentManager;
import com.tortevik.pierre.fuzzyxml.document.FileDocumentManager;
import com.tortevik.pierre.fuzzyxml.exception.FuzzyXMLUnsupportedException;
import com.tortevik.pierre.util.GraphViz;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * An abstract servlet at the base of the FuzzyXML Java servlets
 */
public abstract class FuzzyXMLServlet extends HttpServlet {
	/**
	 * Set once in init; shared by all requests to this servlet instance.
	 */
	protected FuzzyXMLEnvironment environment;
	protected DocumentManager documentManager;
	
	public void init() throws ServletException {
		try {
			environment = new FuzzyXMLEnvironment("/home/user/fuzzyxml");
			documentManager = new FileDocumentManager(environment);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
	
	/**
	 * Sets the response type to text/xml; the HEAD return leaves only this method, so a calling
	 * subclass carries on.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		res.setContentType("text/xml");
		if ("HEAD".equals(req.getMethod())) {
			return;
		}
	}
	
	protected File createDotFile() throws IOException {
		// Creates a temporary .dot file with prefix fxml in /tmp; returnImage deletes it after
		// rendering.
		return File.createTempFile("fxml", ".dot", new File("/tmp/"));
	}
	
	protected void returnImage(HttpServletResponse res, File dotFile) throws IOException {
		// GraphViz writes a PNG into the environment's img directory; the client receives only its
		// relative path, as img/ followed by the file name.
		File imgFile = new GraphViz(dotFile).generate("png", new File(environment.getPath() + "/img"));
		dotFile.delete();
		PrintWriter out = res.getWriter();
		out.print("<name>img/" + imgFile.getName() + "</name>");
	}
	
	protected void returnError(HttpServletResponse res, Exception exception) throws IOException {
		Document d = environment.getDOMParser().getDOMImplementation().createDocument(null, "error", null);
		String message = exception.getMessage();
		if (message == null)
			message = exception.toString();
		// Keeps the text after the first ": ", so "java.lang.Exception: bad path" becomes "bad
		// path". With no separator, index becomes -2 and substring(0) keeps the whole message.
		int index = message.indexOf(": ");
		if (index == -1)
			index = -2;
		d.getDocumentElement().appendChild(d.createTextNode(message.substring(index+2)));
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			environment.serialize(d, stream);
		} catch (TransformerException e) {
			throw new FuzzyXMLUnsupportedException(e);
		}
		// Printing the byte stream uses its toString, which decodes the bytes with the platform
		// default charset.
		res.getWriter().print(stream);
	}
}
