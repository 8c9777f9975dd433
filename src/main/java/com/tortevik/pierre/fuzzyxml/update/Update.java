/*
 * Turns the result of a fuzzy query into a list of XUpdate modifications and hands it to a
 * subclass to apply. execute runs the query, and buildXUpdate then collects every fxml:delete and
 * fxml:insert found in the consistent results. These are keyed by the path of the node they act on
 * and sorted so that ancestors come first. buildXUpdateLocal emits appends and deletes, and each
 * new element carries an fxml:condition of events. A deleted node is re-inserted as one copy for
 * each way it can survive, and operations below it are applied inside those copies rather than
 * through XUpdate. The only state kept between calls is the event id registered for this update.
 */
package com.tortevik.pierre.fuzzyxml.update;

import com.tortevik.pierre.fuzzyxml.FuzzyXML;
import com.tortevik.pierre.fuzzyxml.document.DocumentManager;
import com.tortevik.pierre.fuzzyxml.document.FXMLDocument;
import com.tortevik.pierre.fuzzyxml.event.EventConjunction;
import com.tortevik.pierre.fuzzyxml.event.EventConjunctiveFormula;
import com.tortevik.pierre.fuzzyxml.event.EventDisjunctiveFormula;
import com.tortevik.pierre.fuzzyxml.event.EventNegativeFormula;
import com.tortevik.pierre.fuzzyxml.exception.InvalidQueryException;
import com.tortevik.pierre.fuzzyxml.exception.InvalidUpdateException;
import com.tortevik.pierre.fuzzyxml.exception.UpdateProcessingException;
import com.tortevik.pierre.fuzzyxml.query.Query;

import java.io.InputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public abstract class Update {

	/**
	 * To process the underlying query
	 */
	protected Query query;

	/**
	 * To obtain additional information about the document, in particular the document
	 * environment
	 */
	protected DocumentManager documentManager;

	/**
	 * A new event id. Stored here so that we create only if we really need to
	 */
	private String newEventId;

	/**
	 * The update is parsed as a query. An invalid query surfaces as InvalidUpdateException, so
	 * callers see one exception type for both stream and DOM sources.
	 */
	protected Update(DocumentManager documentManager, InputStream source) throws InvalidUpdateException {
		this.documentManager = documentManager;
		newEventId = null;
		try {
			query = documentManager.getQueryFactory().newQuery(source);
		} catch (InvalidQueryException e) {
			throw new InvalidUpdateException(e);
		}
	}

	protected Update(DocumentManager documentManager, Document source) throws InvalidUpdateException {
		this.documentManager = documentManager;
		newEventId = null;
		try {
			query = documentManager.getQueryFactory().newQuery(source);
		} catch (InvalidQueryException e) {
			throw new InvalidUpdateException(e);
		}
	}

	/*
	 * Accepts the fxml:delete and fxml:insert elements
	 */
	private class FXMLUpdateFilter implements NodeFilter {
        /**
         * A NodeIterator sees the tree flat, so FILTER_SKIP still visits the children of a skipped
         * node, and operations nested at any depth below a result are found.
         */
        public short acceptNode(Node n) {
            if (n.getNodeType() == Node.ELEMENT_NODE
            		&& FuzzyXML.NAMESPACE_URI.equals(n.getNamespaceURI())
            		&& (n.getLocalName().equals("delete") || n.getLocalName().equals("insert")))
            	return NodeFilter.FILTER_ACCEPT;
            else
            	return NodeFilter.FILTER_SKIP;
        }
	}

	/**
	 * When no result yields an operation, buildXUpdate returns null and nothing is applied. Any
	 * failure, including a non-numeric confidence attribute, is wrapped in
	 * UpdateProcessingException.
	 */
	public void execute(FXMLDocument fxmlDoc) throws UpdateProcessingException {
		try {
			Document queryResult = query.xQueryExecute(fxmlDoc);
			Document xUpdateOperation = buildXUpdate(queryResult, fxmlDoc);
			if (xUpdateOperation != null)
				applyUpdateOperation(xUpdateOperation, fxmlDoc);
		} catch (Exception e) {
			throw new UpdateProcessingException(e);
		}
	}

	protected abstract void applyUpdateOperation(Document updateOperation, FXMLDocument fxmlDoc) throws UpdateProcessingException;
	
	/**
	 * Pairs an fxml:delete or fxml:insert element from the query result with the event conjunction
	 * of the result it came from. All operations of one result share the same conjunction object.
	 */
	private static class OperationInfo {
		private EventConjunction events;
		private Node node;
		public EventConjunction getEvents() {
			return events;
		}
		public Node getNode() {
			return node;
		}
		OperationInfo(EventConjunction newEvents, Node node) {
			this.events = newEvents;
			this.node = node;
		}
	}

	private static class PrefixComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			String first = (String) arg0;
			String second = (String) arg1;
			if (first.length() < second.length()) return -1;
			if (first.length() > second.length()) return 1;
			else return first.compareTo(second);
		}
	}

	protected Document buildXUpdate(Document doc, FXMLDocument fxmlDoc) {
		Document xUpdate = documentManager.getEnvironment().getDOMParser().getDOMImplementation().createDocument(FuzzyXML.XUPDATE_NAMESPACE_URI,"modifications",null);
		Node root = doc.getDocumentElement();
		double confidence = Double.parseDouble(((Element) root).getAttribute("confidence"));
		String origin = ((Element) root).getAttribute("origin");

		// The keys are the target node's locator, then the operation name ("delete" or "insert"),
		// then the set of operations. A target with any delete takes the delete branch later on.
		SortedMap /* <String,Map<String,Set<OperationInfo>>> */ operationsByLocator = new TreeMap(new PrefixComparator());

		Node result = root.getFirstChild();
		while (result != null) {
			if (result.getNodeType() == Node.ELEMENT_NODE) {
				EventConjunction events = new EventConjunction();
				// When getConditions returns true, the result is skipped entirely and adds neither
				// an operation nor an event.
				boolean inconsistent = Query.getConditions(result,events,false);
				if (!inconsistent) {
					// The event is registered only once per Update object, with the update's
					// confidence and origin. It is reused by every later result and every later
					// execute call, and is added positively to each result's conjunction.
					if (newEventId == null)
						newEventId = fxmlDoc.addEvent(confidence, origin);
					events.add(newEventId, true);
					// The iterator is rooted at the result itself, so operations anywhere inside
					// it are visited in document order.
					NodeIterator it = ((DocumentTraversal) doc)
						.createNodeIterator(result, NodeFilter.SHOW_ALL, new FXMLUpdateFilter(), true);
					Node operation = it.nextNode();
					while (operation != null) {
						// Operations are keyed by their parent, the node they act on. For example,
						// an fxml:delete under b in result/a(id 1)/b(id 2) is keyed
						// "/a[@fxml:id='1']/b[@fxml:id='2']".
						String xPathLocator = getXPathLocator(operation.getParentNode());
						if (!operationsByLocator.containsKey(xPathLocator))
							operationsByLocator.put(xPathLocator,new HashMap());
						String nodeName = operation.getLocalName();
						Map map = (Map) operationsByLocator.get(xPathLocator);
						if (!map.containsKey(nodeName))
							map.put(nodeName,new HashSet());
						((Set) map.get(nodeName)).add(new OperationInfo(events,operation));
						operation = it.nextNode();
					}
				}
			}
			result = result.getNextSibling();
		}

		// The top-level call writes into xUpdate with absolute locators; a null position means
		// nothing is edited in place.
		buildXUpdateLocal(fxmlDoc,xUpdate,null,operationsByLocator);
		// An empty modifications element means no operation was emitted, and execute then applies
		// nothing.
		if (xUpdate.getDocumentElement().getChildNodes().getLength() == 0)
			return null;
		else
			return xUpdate;
	}

	/**
	 * Walks the locators in ancestor-first order and emits operations. With a non-null xUpdate it
	 * appends XUpdate elements that use absolute locators. With a null xUpdate it edits
	 * operationPosition, a copy of a deleted node, using locators relative to that copy. Locators
	 * already handled inside a deleted ancestor's copies are recorded in locatorsAlreadyDone and
	 * skipped.
	 */
	private void buildXUpdateLocal(FXMLDocument fxmlDoc, Document xUpdate, Node operationPosition, SortedMap operationsByLocator) {
		Set locatorSet = operationsByLocator.keySet();
		Set locatorsAlreadyDone = new HashSet();
		for (Iterator locatorIt = locatorSet.iterator(); locatorIt.hasNext(); ) {
			String locator = (String) locatorIt.next();
			if (locatorsAlreadyDone.contains(locator))
				continue;
			Map operations = (Map) operationsByLocator.get(locator);
			// Any one operation stands for the target, since all of them share its locator. The
			// target's conditions and content are read from that operation's parent in the query
			// result.
			OperationInfo someInfo = (OperationInfo) ((Set) operations.get(operations.keySet().iterator().next())).iterator().next();
			// Events of the target node's ancestors, and of the target node itself
			EventConjunction ancestorEvents = new EventConjunction();
			EventConjunction localEvents = new EventConjunction();
			getAncestorEvents(
					someInfo.getNode().getParentNode(),ancestorEvents);
			getEvents(
					someInfo.getNode().getParentNode(), localEvents);
			// With no delete, the map holds only the "insert" key.
			if (!operations.containsKey("delete")) {
				Set insertionsSet = (Set) operations.get("insert");
				for (Iterator operationsIt = insertionsSet.iterator(); operationsIt.hasNext(); ) {
					// the node to insert is the first element child of the insert operation
					OperationInfo info = (OperationInfo) operationsIt.next();
					Node toInsert = info.getNode().getChildNodes().item(0);
					while (toInsert.getNodeType() != Node.ELEMENT_NODE) toInsert = toInsert.getNextSibling();
					// condition of the insertion, without the events already held by the ancestors
					EventConjunction newEvents = info.getEvents().except(ancestorEvents);
					// Inserts go through XUpdate at the top level, or straight into the copy when
					// called for a deleted ancestor.
					performInsert(xUpdate,operationPosition,locator,toInsert,newEvents,fxmlDoc);
				}
			} else {
				// the node is deleted, then re-inserted under each condition where it survives
				performDelete(xUpdate, operationPosition,locator);
				// Each delete's condition, reduced by the ancestor events, becomes one term of the
				// disjunction.
				Set deleteSet = (Set) operations.get("delete");
				EventDisjunctiveFormula deleteFormula = new EventDisjunctiveFormula();
				for (Iterator operationsIt = deleteSet.iterator(); operationsIt.hasNext(); ) {
					OperationInfo info = (OperationInfo) operationsIt.next();
					EventConjunction newEvents = info.getEvents().except(ancestorEvents);
					deleteFormula.addTerm(newEvents);
				}
				// the node survives when its own condition holds and no deletion applies,
				// as a disjunction of conjunctions of event variables
				EventConjunctiveFormula conjunctiveFormula = new EventConjunctiveFormula();
				conjunctiveFormula.addTerm(localEvents);
				conjunctiveFormula.addTerm(new EventNegativeFormula(deleteFormula));
				EventDisjunctiveFormula resultFormula = conjunctiveFormula.getDNF();
				// The same length-first order is used, so a nested delete inside the copy is again
				// met before its own descendants.
				SortedMap childrenOperation = new TreeMap(new PrefixComparator());
				// create a special map for operations below the node, with paths relative
				// to the sub-tree rooted at the node
				Iterator locatorIt2 = locatorSet.iterator();
				// The set is sorted, so every locator below this one comes after it, and those
				// before it are passed over.
				String currentLocator = (String) locatorIt2.next();
				while (!currentLocator.equals(locator)) {
					currentLocator = (String) locatorIt2.next();
				}
				while (locatorIt2.hasNext()) {
					String childLocator = (String) locatorIt2.next();
					// Later locators are never shorter, so the substring stays in range. The
					// closing "']" of each step keeps "/a[@fxml:id='1']" from matching
					// "/a[@fxml:id='12']".
					if (childLocator.substring(0,locator.length()).equals(locator)) {
						// The relative key drops the locator and its '/'. For example,
						// "/a[@fxml:id='1']/b[@fxml:id='2']" under "/a[@fxml:id='1']" becomes
						// "b[@fxml:id='2']".
						childrenOperation.put(childLocator.substring(locator.length()+1),operationsByLocator.get(childLocator));
						locatorsAlreadyDone.add(childLocator);
					}
				}
				// Cuts at the last '/'. For example, "/a[@fxml:id='1']/b[@fxml:id='2']" gives
				// "/a[@fxml:id='1']". A relative locator with no '/' gives the empty locator, which
				// names the copy itself.
				String parentLocator = locator.substring(0,Math.max(locator.lastIndexOf('/'),0));
				// one copy of the node per term of the DNF, with the nested operations applied
				for (Iterator termIt = resultFormula.getTerms().iterator(); termIt.hasNext(); ) {
					// A fresh deep copy is taken from the query result for each term, so the
					// nested operations applied to one copy do not carry over into the next.
					Node toInsert = someInfo.getNode().getParentNode().cloneNode(true);
					// A null xUpdate switches the recursion to editing toInsert directly.
					buildXUpdateLocal(fxmlDoc, null, toInsert, childrenOperation);
					EventConjunction term = (EventConjunction) termIt.next();
					// Each copy is appended to the deleted node's parent, with the DNF term as its
					// condition.
					performInsert(xUpdate,operationPosition,parentLocator,toInsert,term,fxmlDoc);
				}
			}
		}
	}

	/**
	 * Works on the document through XUpdate when xUpdate is non-null, and on the copy otherwise;
	 * performInsert dispatches the same way.
	 */
	private void performDelete(Document xUpdate, Node operationPosition, String locator) {
		if (xUpdate != null)
			performDeleteXUpdate(xUpdate,locator);
		else
			performDeleteLocal(operationPosition,locator);
	}

	private void performDeleteXUpdate(Document xUpdate, String locator) {
		xUpdate.getDocumentElement().appendChild(createXUpdateOperation("delete", xUpdate, locator));
	}

	private void performDeleteLocal(Node operationPosition, String locator) {
		Node target = getLocalNode(operationPosition,locator);
		// Removes the located node from its parent inside the copy.
		target.getParentNode().removeChild(target);
	}

	private void performInsert(Document xUpdate, Node operationPosition, String locator, Node toInsert, EventConjunction events, FXMLDocument fxmlDoc) {
		if (xUpdate != null)
			performInsertXUpdate(xUpdate,locator,toInsert,events, fxmlDoc);
		else
			performInsertLocal(operationPosition,locator,toInsert,events, fxmlDoc);
	}

	private void performInsertXUpdate(Document xUpdate, String locator, Node toInsert, EventConjunction events, FXMLDocument fxmlDoc) {
		// Each operation is appended to modifications in the order it was built, and the element
		// description sits inside the append.
		Element xUpdateOperation = createXUpdateOperation("append", xUpdate, locator);
		Element xUpdateElement = createXUpdateElement(xUpdate, toInsert, fxmlDoc, events);
		xUpdateOperation.appendChild(xUpdateElement);

		xUpdate.getDocumentElement().appendChild(xUpdateOperation);
	}

	/**
	 * Inserts inside a copy the element that the XUpdate form would insert in the document, and
	 * drops the fxml:insert markers of the target.
	 */
	private void performInsertLocal(Node operationPosition, String locator, Node toInsert, EventConjunction events, FXMLDocument fxmlDoc) {
		Node target = getLocalNode(operationPosition,locator);
		Document document = target.getOwnerDocument();
		Element xUpdateElement = createXUpdateElement(document, toInsert, fxmlDoc, events);
		// The XUpdate form is built first and then unpacked into a real element, so both ways of
		// inserting give the new node the same fresh fxml:id, condition and children.
		Element element = document.createElementNS(toInsert.getNamespaceURI(), toInsert.getLocalName());
		// Each xupdate:attribute child, such as the fresh fxml:id, becomes a real attribute, and
		// every other child moves over unchanged.
		while (xUpdateElement.getFirstChild() != null) {
			Node child = xUpdateElement.removeChild(xUpdateElement.getFirstChild());
			if (FuzzyXML.XUPDATE_NAMESPACE_URI.equals(child.getNamespaceURI()) && "attribute".equals(child.getLocalName()))
				element.setAttributeNS(((Element) child).getAttribute("namespace"), ((Element) child).getAttribute("name"), child.getTextContent());
			else
				element.appendChild(child);
		}
		// The copy came from the query result, so the target still holds its fxml:insert elements.
		// Left there, they would be carried along when the whole copy is later copied deeply.
		Node marker = target.getFirstChild();
		while (marker != null) {
			// next is read before removal, because a removed node no longer has siblings.
			Node next = marker.getNextSibling();
			if (FuzzyXML.isFXML(marker, "insert"))
				target.removeChild(marker);
			marker = next;
		}
		target.appendChild(element);
	}

	/**
	 * Finds inside a copy the node that a relative locator names: the copy itself for the empty
	 * locator, else the element with the fxml:id of each step in turn.
	 */
	private static Node getLocalNode(Node node, String locator) {
		if (locator.length() == 0)
			return node;
		// Each step has the form name[@fxml:id='x'], and the id is the text between the first ='
		// and the last quote. For example, "b[@fxml:id='2']/c[@fxml:id='5']" gives 2 and then 5.
		String[] steps = locator.split("/");
		for (int i = 0; i < steps.length; ++i) {
			String id = steps[i].substring(steps[i].indexOf("='") + 2, steps[i].lastIndexOf('\''));
			// Each step searches only direct children and matches on fxml:id alone; the element
			// name in the step is not compared.
			node = node.getFirstChild();
			while (!(node.getNodeType() == Node.ELEMENT_NODE && id.equals(((Element) node).getAttributeNS(FuzzyXML.NAMESPACE_URI,"id"))))
				node = node.getNextSibling();
		}
		return node;
	}

	/**
	 * Describes toInsert as an xupdate:element with its name and namespace, a fresh fxml:id taken
	 * from the document, an fxml:condition listing the given events, and copies of its children.
	 */
	private Element createXUpdateElement(Document xUpdate, Node toInsert, FXMLDocument fxmlDoc, EventConjunction newEvents) {

		Element xUpdateElement = xUpdate.createElementNS(FuzzyXML.XUPDATE_NAMESPACE_URI,"element");
		xUpdateElement.setAttribute("name", toInsert.getLocalName());
		xUpdateElement.setAttribute("namespace", toInsert.getNamespaceURI());

		Element xUpdateAttribute = xUpdate.createElementNS(FuzzyXML.XUPDATE_NAMESPACE_URI,"attribute");
		xUpdateAttribute.setAttribute("name","fxml:id");
		xUpdateAttribute.setAttribute("namespace",FuzzyXML.NAMESPACE_URI);
		xUpdateAttribute.appendChild(xUpdate.createTextNode(fxmlDoc.getNewId()));
		xUpdateElement.appendChild(xUpdateAttribute);

		Element condition = xUpdate.createElementNS(FuzzyXML.NAMESPACE_URI,"fxml:condition");
		xUpdateElement.appendChild(condition);

		Set newEventSet = newEvents.getIds();
		for (Iterator eventIt = newEventSet.iterator(); eventIt.hasNext(); ) {
			String e = (String) eventIt.next();
			Element event = xUpdate.createElementNS(FuzzyXML.NAMESPACE_URI,"fxml:event");
			// When get returns false for an id, the event is marked neg="1", and getEvents reads
			// any neg attribute back as negative.
			if (!newEvents.get(e))
				event.setAttribute("neg","1");
			event.setAttribute("id",e);
			condition.appendChild(event);
		}

		// Copy the children, except the fuzzyxml ones other than fxml:text
		NodeList toInsertChildren = toInsert.getChildNodes();
		int toInsertChildrenSize = toInsertChildren.getLength();
		for (int i = 0; i < toInsertChildrenSize; ++i) {
			Node localNode = toInsertChildren.item(i);
			// The source's own fxml:condition and operation elements are left behind, and the new
			// fxml:condition above takes their place.
			if (localNode.getNodeType() != Node.ELEMENT_NODE || !FuzzyXML.NAMESPACE_URI.equals(localNode.getNamespaceURI()) || "text".equals(localNode.getLocalName())) {
				Node n = xUpdate.importNode(localNode,true);
				// Text, whitespace included, is wrapped in fxml:text; other kept nodes are
				// appended as imported.
				if (n.getNodeType() == Node.TEXT_NODE) {
					Element fxmlText = xUpdate.createElementNS(FuzzyXML.NAMESPACE_URI,"fxml:text");
					fxmlText.appendChild(n);
					xUpdateElement.appendChild(fxmlText);
				} else {
					xUpdateElement.appendChild(n);
				}
			}
		}

		return xUpdateElement;
	}

	private Element createXUpdateOperation(String type, Document xUpdate, String xPathLocator) {
		Element xUpdateOperation = xUpdate.createElementNS(FuzzyXML.XUPDATE_NAMESPACE_URI,type);
		xUpdateOperation.setAttribute("select",xPathLocator);
		return xUpdateOperation;
	}

	/**
	 * Collects the conditions of node itself and of every element above it, and stops at the
	 * document node.
	 */
	private void getAncestorEvents(Node node, EventConjunction events) {
		if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
			return;
		getEvents(node,events);
		getAncestorEvents(node.getParentNode(),events);
	}

	/**
	 * Scans node's children in order for an fxml:condition, passing over non-elements and other
	 * fxml elements. The first element outside the fxml namespace ends the search, so a condition
	 * is found only before the ordinary content. Each element child of the condition adds its id,
	 * negated when it has a neg attribute.
	 */
	private static void getEvents(Node node, EventConjunction events) {
		boolean ok = false;
		Node condition = node.getChildNodes().item(0);
		while (condition != null) {
			if (condition.getNodeType() == Node.ELEMENT_NODE)
				if (!FuzzyXML.NAMESPACE_URI.equals(condition.getNamespaceURI()))
					break;
				else if ("condition".equals(condition.getLocalName())) {
					ok = true;
					break;
				}
			condition = condition.getNextSibling();
		}
		if (ok) {
			NodeList eventNodes = condition.getChildNodes();
			int size = eventNodes.getLength();
			for (int i = 0; i < size; ++i) {
				Node eventNode = eventNodes.item(i);
				if (eventNode.getNodeType() == Node.ELEMENT_NODE) {
					events.add(
						((Element) eventNode).getAttribute("id"),
						!((Element) eventNode).hasAttribute("neg"));
				}
			}
		}
	}	

	private static String getXPathLocator(Node node) {
		if (node == null || node.getNodeType() != Node.ELEMENT_NODE
		|| ("result".equals(node.getLocalName()) && FuzzyXML.NAMESPACE_URI.equals(node.getNamespaceURI())))
			return "";

		String locator =
			node.getNodeName() + "[" +
			"@fxml:id='" + ((Element) node).getAttributeNS(FuzzyXML.NAMESPACE_URI,"id") + "']";
		return getXPathLocator(node.getParentNode()) + "/" + locator;
	}
	
}
