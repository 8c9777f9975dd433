package com.tortevik.pierre.fuzzyxml.query;

import com.tortevik.pierre.fuzzyxml.FuzzyXML;
import com.tortevik.pierre.fuzzyxml.document.DocumentManager;
import com.tortevik.pierre.fuzzyxml.document.FXMLDocument;
import com.tortevik.pierre.fuzzyxml.event.EventConjunction;
import com.tortevik.pierre.fuzzyxml.exception.InvalidQueryException;
import static com.tortevik.pierre.fuzzyxml.FuzzyXML.isFXML;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A tree-pattern query over a fuzzy document. The result of a query is an fxml:results element
 * with one fxml:result per match, holding the copy of the matched nodes from the root down,
 * followed by the fxml:condition of the match.
 */
public abstract class Query {

	/**
	 * To obtain additional information about the document, in particular the document
	 * environment
	 */
	protected DocumentManager documentManager;

	/**
	 * The root of the query document: fxml:query, or fxml:update over an fxml:query
	 */
	protected Element root;

	/**
	 * The fxml:query element, that holds the pattern and the joins
	 */
	protected Element pattern;

	/**
	 * @throws InvalidQueryException When the document does not have the shape of a query
	 */
	protected Query(DocumentManager documentManager, Document query) throws InvalidQueryException {
		this.documentManager = documentManager;
		root = query.getDocumentElement();
		pattern = root;
		if (isFXML(root, "update")) {
			pattern = null;
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
				if (isFXML(n, "query"))
					pattern = (Element) n;
		}
		if (pattern == null || !isFXML(pattern, "query"))
			throw new InvalidQueryException("The root of a query must be fxml:query, or fxml:update over an fxml:query");
	}

	/**
	 * Runs the query on the document. The conditions of the results hold the events of every
	 * matched node, as they are found. When the query is an update, the confidence and origin of
	 * the update are copied on the fxml:results element.
	 */
	public abstract Document xQueryExecute(FXMLDocument fxmlDoc);

	/**
	 * Runs the query on the document, with the condition of each result written once, and
	 * without the results whose condition is inconsistent.
	 */
	public Document execute(FXMLDocument fxmlDoc) {
		Document results = xQueryExecute(fxmlDoc);
		Element resultsRoot = results.getDocumentElement();
		Node result = resultsRoot.getFirstChild();
		while (result != null) {
			Node next = result.getNextSibling();
			if (result.getNodeType() == Node.ELEMENT_NODE) {
				EventConjunction events = new EventConjunction();
				if (getConditions(result, events, true)) {
					resultsRoot.removeChild(result);
				} else {
					Element condition = results.createElementNS(FuzzyXML.NAMESPACE_URI, "fxml:condition");
					for (Iterator it = events.getIds().iterator(); it.hasNext(); ) {
						String id = (String) it.next();
						Element event = results.createElementNS(FuzzyXML.NAMESPACE_URI, "fxml:event");
						event.setAttribute("id", id);
						if (!events.get(id))
							event.setAttribute("neg", "1");
						condition.appendChild(event);
					}
					result.appendChild(condition);
				}
			}
			result = next;
		}
		return results;
	}

	/**
	 * Adds the events of the condition of a result (the fxml:condition child of the fxml:result
	 * element) to a conjunction.
	 * @param remove Take the condition out of the result too
	 * @return true when the conjunction is inconsistent
	 */
	public static boolean getConditions(Node result, EventConjunction events, boolean remove) {
		Node condition = result.getFirstChild();
		while (condition != null) {
			Node next = condition.getNextSibling();
			if (isFXML(condition, "condition")) {
				for (Node event = condition.getFirstChild(); event != null; event = event.getNextSibling())
					if (isFXML(event, "event"))
						events.add(((Element) event).getAttribute("id"), !((Element) event).hasAttribute("neg"));
				if (remove)
					result.removeChild(condition);
			}
			condition = next;
		}
		return !events.isConsistent();
	}
}
