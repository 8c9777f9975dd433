/*
 * A DocumentManager whose documents are FileFXMLDocument instances resolved against the
 * environment path. Queries come from the QizX query factory, and updates come from the XSLT
 * update factory.
 */
package com.tortevik.pierre.fuzzyxml.document;

import com.tortevik.pierre.fuzzyxml.FuzzyXMLEnvironment;
import com.tortevik.pierre.fuzzyxml.exception.FuzzyXMLConfigurationException;
import com.tortevik.pierre.fuzzyxml.query.QizXQueryFactory;
import com.tortevik.pierre.fuzzyxml.update.XSLTUpdateFactory;

/**
 * An implementation of DocumentManager that manages XML documents in a file
 * @see DocumentManager
 * @see FileFXMLDocument
 */
public class FileDocumentManager extends DocumentManager {
	
	public FileDocumentManager(FuzzyXMLEnvironment environment) throws FuzzyXMLConfigurationException {
		super(environment);
		// Both factories receive this manager, so they are created after super has set the
		// environment and the cache.
		queryFactory = new QizXQueryFactory(this);
		updateFactory = new XSLTUpdateFactory(this);
	}

	protected FXMLDocument registerDocument(String documentId) {
		// Only reached on a cache miss in getDocument, so each id gets one instance per manager.
		return new FileFXMLDocument(this, documentId);
	}

}
