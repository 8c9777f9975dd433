package com.tortevik.pierre.fuzzyxml.query;

import com.tortevik.pierre.fuzzyxml.FuzzyXML;
import com.tortevik.pierre.fuzzyxml.document.DocumentManager;
import com.tortevik.pierre.fuzzyxml.document.FXMLDocument;
import com.tortevik.pierre.fuzzyxml.exception.FuzzyXMLUnsupportedException;
import com.tortevik.pierre.fuzzyxml.exception.InvalidQueryException;
import static com.tortevik.pierre.fuzzyxml.FuzzyXML.isFXML;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.s9api.DOMDestination;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmAtomicValue;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A query compiled to one XQuery, that the XQuery engine (Saxon-HE, in place of Qizx) runs on
 * the DOM of the document. Each element of the pattern is bound by a "for" clause to the
 * children of its parent's match that have its local name, and each value test to an fxml:text
 * child of its element's match that has the value.
 */
public class QizXQuery extends Query {

	private static final Processor processor = new Processor(false);

	private XQueryExecutable executable;

	/**
	 * The values of the value tests, bound to the variables $t1, $t2...
	 */
	private List literals;

	/**
	 * The number of fxml:insert and fxml:delete elements in the pattern, that the query copies
	 * from the query document, bound to $q
	 */
	private int markers;

	protected QizXQuery(DocumentManager documentManager, Document query) throws InvalidQueryException {
		super(documentManager, query);
		literals = new ArrayList();
		Element patternRoot = null;
		for (Node n = pattern.getFirstChild(); n != null && patternRoot == null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && !FuzzyXML.NAMESPACE_URI.equals(n.getNamespaceURI()))
				patternRoot = (Element) n;
		if (patternRoot == null)
			throw new InvalidQueryException("The query holds no pattern");

		StringBuffer clauses = new StringBuffer();
		List nodeVars = new ArrayList();
		List matchedVars = new ArrayList();
		String copy = compileElement(patternRoot, "", clauses, nodeVars, matchedVars);

		StringBuffer where = new StringBuffer();
		for (Node n = pattern.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!isFXML(n, "join"))
				continue;
			try {
				String left = (String) nodeVars.get(Integer.parseInt(((Element) n).getAttribute("left")) - 1);
				String right = (String) nodeVars.get(Integer.parseInt(((Element) n).getAttribute("right")) - 1);
				where.append(where.length() == 0 ? "where " : " and ")
					.append("string-join(" + left + "//fxml:text, '') = string-join(" + right + "//fxml:text, '')");
			} catch (Exception e) {
				throw new InvalidQueryException("Invalid join between nodes " + ((Element) n).getAttribute("left")
					+ " and " + ((Element) n).getAttribute("right"));
			}
		}

		StringBuffer xQuery = new StringBuffer("declare namespace fxml = \"" + FuzzyXML.NAMESPACE_URI + "\";\n");
		for (int i = 1; i <= literals.size(); ++i)
			xQuery.append("declare variable $t" + i + " external;\n");
		xQuery.append("declare variable $q external;\n");
		xQuery.append("<fxml:results>{\n").append(clauses).append(where)
			.append("\nreturn <fxml:result>{" + copy + "}<fxml:condition>{(")
			.append(String.join(", ", matchedVars))
			.append(")/fxml:condition[1]/fxml:event}</fxml:condition></fxml:result>\n}</fxml:results>");
		try {
			executable = processor.newXQueryCompiler().compile(xQuery.toString());
		} catch (SaxonApiException e) {
			throw new InvalidQueryException(e);
		}
	}

	/**
	 * Writes the clauses that bind an element of the pattern and its descendants, and returns the
	 * expression that copies their match.
	 * @param context The expression of the parent's match (empty for the document)
	 * @param nodeVars The variables of the named elements, in document order
	 * @param matchedVars The variables of all the matched nodes (elements and texts)
	 */
	private String compileElement(Element element, String context, StringBuffer clauses, List nodeVars, List matchedVars) {
		String var = "$n" + (nodeVars.size() + 1);
		nodeVars.add(var);
		matchedVars.add(var);
		clauses.append("for " + var + " in " + context + "/*:" + element.getLocalName() + "\n");
		StringBuffer copies = new StringBuffer();
		String childNodeVar = "$c" + nodeVars.size();
		StringBuffer deleteCopy = new StringBuffer("for " + childNodeVar + " in " + var + "/node()[not(self::text()) or normalize-space()] return ");
		StringBuffer markerCopies = new StringBuffer();
		boolean delete = false;
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (isFXML(n, "text")) {
				literals.add(n.getTextContent());
				String textVar = "$x" + literals.size();
				matchedVars.add(textVar);
				clauses.append("for " + textVar + " in " + var + "/fxml:text[. = $t" + literals.size() + "]\n");
				copies.append(", " + textVar);
			} else if (isFXML(n, "insert") || isFXML(n, "delete")) {
				markerCopies.append(", ($q//(fxml:insert | fxml:delete))[" + (++markers) + "]");
				delete = delete || isFXML(n, "delete");
			} else if (!FuzzyXML.NAMESPACE_URI.equals(n.getNamespaceURI())) {
				String childVar = "$n" + (nodeVars.size() + 1);
				String childCopy = compileElement((Element) n, var, clauses, nodeVars, matchedVars);
				copies.append(", " + childCopy);
				deleteCopy.append("if (" + childNodeVar + " is " + childVar + ") then " + childCopy + " else ");
			}
		}
		if (delete)
			return "element {node-name(" + var + ")} {" + var + "/@*, " + deleteCopy + childNodeVar + markerCopies + "}";
		return "element {node-name(" + var + ")} {" + var + "/@*, " + var + "/fxml:condition[1]" + copies + markerCopies + "}";
	}

	public Document xQueryExecute(FXMLDocument fxmlDoc) {
		try {
			XQueryEvaluator evaluator = executable.load();
			DocumentBuilder builder = processor.newDocumentBuilder();
			evaluator.setContextItem(builder.build(new DOMSource(fxmlDoc.getDOM())));
			for (int i = 0; i < literals.size(); ++i)
				evaluator.setExternalVariable(new QName("t" + (i + 1)), new XdmAtomicValue((String) literals.get(i)));
			evaluator.setExternalVariable(new QName("q"), builder.build(new DOMSource(root.getOwnerDocument())));
			Document results = documentManager.getEnvironment().getDOMParser().newDocument();
			evaluator.run(new DOMDestination(results));
			if (root != pattern) {
				results.getDocumentElement().setAttribute("confidence", root.getAttribute("confidence"));
				if (root.hasAttribute("origin"))
					results.getDocumentElement().setAttribute("origin", root.getAttribute("origin"));
			}
			return results;
		} catch (SaxonApiException e) {
			throw new FuzzyXMLUnsupportedException(e);
		}
	}
}
