package com.tortevik.pierre.fuzzyxml.query;

import com.tortevik.pierre.fuzzyxml.document.DocumentManager;
import com.tortevik.pierre.fuzzyxml.exception.InvalidQueryException;

import org.w3c.dom.Document;

/**
 * Creates queries that are compiled to XQuery and run by an XQuery engine (Saxon-HE)
 * @see QizXQuery
 */
public class QizXQueryFactory extends QueryFactory {

	public QizXQueryFactory(DocumentManager documentManager) {
		super(documentManager);
	}

	/**
	 * Create a query from a DOM document
	 * @param query DOM document containing the query
	 */
	public Query newQuery(Document query) throws InvalidQueryException {
		return new QizXQuery(documentManager, query);
	}
}
