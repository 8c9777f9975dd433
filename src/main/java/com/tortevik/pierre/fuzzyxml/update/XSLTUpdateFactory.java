package com.tortevik.pierre.fuzzyxml.update;

import com.tortevik.pierre.fuzzyxml.FuzzyXMLEnvironment;
import com.tortevik.pierre.fuzzyxml.document.DocumentManager;
import com.tortevik.pierre.fuzzyxml.exception.FuzzyXMLConfigurationException;
import com.tortevik.pierre.fuzzyxml.exception.InvalidUpdateException;

import java.io.File;
import java.io.InputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Compiles one Transformer from <path>/xsl/xupdate.xsl at construction. A missing or invalid
 * stylesheet makes the constructor throw FuzzyXMLConfigurationException.
 */
public class XSLTUpdateFactory extends UpdateFactory {

	Transformer xUpdateXSLTEngine;
	
	/**
	 * Initializes the Update Factory
	 * @param documentManager Document manager for the updates
	 */
	public XSLTUpdateFactory(DocumentManager documentManager) throws FuzzyXMLConfigurationException {
		super(documentManager);
		FuzzyXMLEnvironment environment = documentManager.getEnvironment();
		try {
			xUpdateXSLTEngine = environment.getXSLTFactory().newTransformer(new StreamSource(new File(environment.getPath() + "/xsl/xupdate.xsl")));
		} catch (Exception e) {
			throw new FuzzyXMLConfigurationException(e);
		}
	}
	
	/**
	 * Create an update from an InputStream
	 * @param source Stream containing the update
	 */
	public Update newUpdate(InputStream source) throws InvalidUpdateException {
		return new XSLTUpdate(documentManager,source);
	}
	
	/**
	 * Create an update from a DOM document
	 * @param source DOM document containing the update
	 */
	public Update newUpdate(Document source) throws InvalidUpdateException {
		return new XSLTUpdate(documentManager,source);
	}
	
	/**
	 * The same Transformer is handed to every update this factory creates.
	 */
	public Transformer getXUpdateXSLTEngine() {
		return xUpdateXSLTEngine;
	}
}
