package com.tortevik.pierre.fuzzyxml.document;

import com.tortevik.pierre.fuzzyxml.FuzzyXMLEnvironment;
import com.tortevik.pierre.fuzzyxml.query.QueryFactory;
import com.tortevik.pierre.fuzzyxml.update.UpdateFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * A class that manage FuzzyXML documents. This is an abstract class: instances must extends this
 * class to provide access to the found documents in any way (a file, a set of Java ressources, a
 * database<...>). Also, the path of the files or resources to load has to be passed, so that the
 * document is accessible using an identifying String. The implementations must override the
 * protected registerDocument method to indicate what type of FXMLDocument is to use. The
 * constructor of DocumentManager implementations may additionally take a String argument that will
 * contains useful information about the way the documents will be loaded (e.g. a path).
 *
 * @see FXMLDocument
 */
public abstract class DocumentManager {
	protected FuzzyXMLEnvironment environment;
	protected QueryFactory queryFactory;
	protected UpdateFactory updateFactory;

	private Map documentMap;

	/**
	 * Retrieve (and load if it is the first call for this document) a document given its name.
	 * @param documentId The name of the document (this is a String that only makes sense in
	 * the given implementation of DocumentManager)
	 * @return A FXMLDocument that can be used to access the document.
	 * @see FXMLDocument
	 */
	public synchronized FXMLDocument getDocument(String documentId) {
		if (documentMap.containsKey(documentId))
			return (FXMLDocument)documentMap.get(documentId);
		FXMLDocument document = registerDocument(documentId);
		documentMap.put(documentId, document);
		return document;
	}

	/**
	 * How to instantiate a new FXMLDocument is implementation dependant, so we leave it to
	 * the implementation to override this method.
	 */
	protected abstract FXMLDocument registerDocument(String documentId);

	protected DocumentManager(FuzzyXMLEnvironment environment) {
		this.environment = environment;
		documentMap = new HashMap();
	}

	/**
	 * Another way to retrieve the FuzzyXML environment.
	 */
	public FuzzyXMLEnvironment getEnvironment() {
		return environment;
	}
	
	public QueryFactory getQueryFactory() {
		return queryFactory;
	}
	
	public UpdateFactory getUpdateFactory() {
		return updateFactory;
	}

}
