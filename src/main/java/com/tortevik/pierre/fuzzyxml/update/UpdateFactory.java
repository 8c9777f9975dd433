/*
 * Creates updates for a document manager. Subclasses parse an update from a stream or a DOM, and
 * this class also builds one from a path expression, a join expression and insertion fragments.
 * pathExprToXml gets the query document from the query factory, places the parsed fragments into
 * its fxml:insert elements, and wraps the query root in an fxml:update element that carries the
 * confidence.
 */
package com.tortevik.pierre.fuzzyxml.update;

import com.tortevik.pierre.fuzzyxml.FuzzyXML;
import com.tortevik.pierre.fuzzyxml.document.DocumentManager;
import com.tortevik.pierre.fuzzyxml.exception.FuzzyXMLUnsupportedException;
import com.tortevik.pierre.fuzzyxml.exception.InvalidPathExprException;
import com.tortevik.pierre.fuzzyxml.exception.InvalidUpdateException;

import java.io.InputStream;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

public abstract class UpdateFactory {

	/**
	 * To obtain additional information about the document, in particular the document
	 * environment
	 */
	DocumentManager documentManager;
	
	public UpdateFactory(DocumentManager documentManager) {
		this.documentManager = documentManager;
	}

	public abstract Update newUpdate(InputStream update) throws InvalidUpdateException;
	public abstract Update newUpdate(Document update) throws InvalidUpdateException;

	/**
	 * Bad inputs come out as InvalidUpdateException. A document built here that newUpdate still
	 * rejects comes out as FuzzyXMLUnsupportedException instead.
	 */
	public Update newUpdate(String pathExpr, String joinExpr, String[] insertions, double confidence) throws InvalidUpdateException {
		Document d = null;
		try {
			d = pathExprToXml(pathExpr,joinExpr,insertions,confidence);
		} catch (InvalidPathExprException e) {
			throw new InvalidUpdateException(e);
		}
		try {
			return newUpdate(d);
		} catch (InvalidUpdateException e) {
			throw new FuzzyXMLUnsupportedException(e);
		}
	}

	/*
	 * Accepts the fxml:insert elements
	 */
	private class FXMLInsertFilter implements NodeFilter {
        /**
         * As in Update's filter, FILTER_SKIP still lets the flat iterator reach the descendants of
         * skipped nodes.
         */
        public short acceptNode(Node n) {
            if (n.getNodeType() == Node.ELEMENT_NODE
            		&& FuzzyXML.NAMESPACE_URI.equals(n.getNamespaceURI())
            		&& n.getLocalName().equals("insert"))
            	return NodeFilter.FILTER_ACCEPT;
            else
            	return NodeFilter.FILTER_SKIP;
        }
	}

	/**
	 * Fragments are matched to fxml:insert elements by position in document order: the i-th insert
	 * gets the root of the i-th fragment. An empty string keeps its slot and leaves that insert
	 * empty. Surplus inserts or fragments are ignored, and a null array counts as no insertions.
	 */
	public Document pathExprToXml(String pathExpr, String joinExpr, String[] insertions, double confidence) throws InvalidPathExprException {
		int length = 0;
		if (insertions != null)
			length = insertions.length;
		Document[] insertionDocs = new Document[length];
		// The try block is the loop body, so the first fragment that fails to parse ends the whole
		// call.
		for (int i = 0; i < length; ++i)
		try {
			if (!"".equals(insertions[i])) {
				insertionDocs[i] = documentManager.getEnvironment().getDOMParser().parse(new InputSource(new StringReader(insertions[i])));
			}
		} catch (Exception e) {
			throw new InvalidPathExprException(e);
		}

		Document result = documentManager.getQueryFactory().pathExprToXml(pathExpr,joinExpr);

		NodeIterator it = ((DocumentTraversal) result).createNodeIterator(result, NodeFilter.SHOW_ALL, new FXMLInsertFilter(), true);

		int i = 0;
		Node operation = it.nextNode();
		while (operation != null && i < length) {
			if (insertionDocs[i] != null) {
				Node root = insertionDocs[i].getDocumentElement();
				// The root is imported because it belongs to the fragment's own document.
				operation.appendChild(result.importNode(root,true));
			}
			operation = it.nextNode();
			++i;
		}

		Element queryNode = result.getDocumentElement();
		Element updateNode = result.createElementNS(FuzzyXML.NAMESPACE_URI,"update");
		// The query root is swapped out before it is re-appended: a document holds one element
		// child, so the wrapper must take its place first.
		result.replaceChild(updateNode,queryNode);
		updateNode.appendChild(queryNode);
		// Stored with String.valueOf, so 0.75 becomes "0.75".
		updateNode.setAttribute("confidence",String.valueOf(confidence));
		return result;
	}

}
