package com.tortevik.pierre.fuzzyxml;

import com.tortevik.pierre.fuzzyxml.exception.FuzzyXMLConfigurationException;
import com.tortevik.pierre.fuzzyxml.exception.FuzzyXMLUnsupportedException;
import static com.tortevik.pierre.fuzzyxml.FuzzyXML.isFXML;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The environment of the FuzzyXML library: the folder that holds the documents, their events
 * files, the stylesheets (xsl/) and the images (img/), and the XML tools that read and write
 * them. All the parsers and factories are namespace-aware.
 */
public class FuzzyXMLEnvironment {

	private String path;
	private DocumentBuilderFactory domFactory;
	private SAXParserFactory saxFactory;
	private TransformerFactory xsltFactory;

	/**
	 * @param path The folder of the environment
	 * @throws FuzzyXMLConfigurationException When the folder is missing or cannot be read
	 */
	public FuzzyXMLEnvironment(String path) throws FuzzyXMLConfigurationException {
		File folder = new File(path);
		if (!folder.isDirectory() || !folder.canRead())
			throw new FuzzyXMLConfigurationException("Cannot read the FuzzyXML folder " + path);
		this.path = folder.getAbsolutePath();
		domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		saxFactory = SAXParserFactory.newInstance();
		saxFactory.setNamespaceAware(true);
		xsltFactory = TransformerFactory.newInstance();
	}

	/**
	 * The absolute path of the environment folder
	 */
	public String getPath() {
		return path;
	}

	/**
	 * A new DOM parser (a parser is not shared, as it cannot be used by two threads at once)
	 */
	public DocumentBuilder getDOMParser() {
		try {
			return domFactory.newDocumentBuilder();
		} catch (Exception e) {
			throw new FuzzyXMLUnsupportedException(e);
		}
	}

	public SAXParserFactory getSAXFactory() {
		return saxFactory;
	}

	public TransformerFactory getXSLTFactory() {
		return xsltFactory;
	}

	/**
	 * The system temporary folder
	 */
	public File getTempDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * Writes the document as XML to the stream
	 */
	public void serialize(Document document, OutputStream out) throws TransformerException {
		xsltFactory.newTransformer().transform(new DOMSource(document), new StreamResult(out));
	}

	/**
	 * Writes a fuzzy document as a Graphviz graph, and closes the stream
	 */
	public void fuzzyxml2dot(Document document, OutputStream out) throws IOException {
		fuzzyxml2dot(document, out, false);
	}

	/**
	 * Writes a fuzzy document as a Graphviz graph, and closes the stream: one node per element,
	 * with its text, and the condition of an element on the edge into it.
	 * @param result true when the document is a query result, where a node of the document may
	 * be copied in several results: each copy is then its own node of the graph
	 */
	public void fuzzyxml2dot(Document document, OutputStream out, boolean result) throws IOException {
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		writer.println("digraph fuzzyxml {");
		writer.println("\tnode [shape=box];");
		elementToDot(document.getDocumentElement(), null, writer, new int[] {0}, !result, null);
		writer.println("}");
		writer.close();
	}

	/**
	 * Writes a query or an update document as a Graphviz graph, and closes the stream: the
	 * pattern nodes with their join numbers, the value tests, the insert (with the inserted
	 * element) and delete nodes, the joins as dashed edges and an update's confidence.
	 */
	public void query2dot(Document document, OutputStream out) throws IOException {
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		writer.println("digraph query {");
		writer.println("\tnode [shape=box];");
		Element root = document.getDocumentElement();
		if (isFXML(root, "update")) {
			writer.println("\tlabel=" + dotString("confidence " + root.getAttribute("confidence")) + ";");
			root = fxmlChild(root, "query");
		}
		List patternNodes = new ArrayList();
		List joins = new ArrayList();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (isFXML(n, "join"))
				joins.add(n);
			else
				elementToDot((Element) n, null, writer, new int[] {0}, false, patternNodes);
		}
		for (int i = 0; i < joins.size(); ++i) {
			Element join = (Element) joins.get(i);
			writer.println("\t" + patternNodes.get(Integer.parseInt(join.getAttribute("left")) - 1) + " -> "
				+ patternNodes.get(Integer.parseInt(join.getAttribute("right")) - 1)
				+ " [style=dashed, dir=none, label=\"=\"];");
		}
		writer.println("}");
		writer.close();
	}

	/**
	 * Writes the node of an element and the edge into it, then does the same for its children.
	 * @param useIds Name the node by its fxml:id when it has one
	 * @param patternNodes The node names of the pattern elements, when drawing a query pattern
	 * (null otherwise, and inside an fxml:insert)
	 */
	private void elementToDot(Element element, String parent, PrintWriter writer, int[] count, boolean useIds, List patternNodes) {
		String name = "e" + (count[0]++);
		if (useIds && element.hasAttributeNS(FuzzyXML.NAMESPACE_URI, "id"))
			name = element.getAttributeNS(FuzzyXML.NAMESPACE_URI, "id");
		name = dotString(name);
		String label = element.getNodeName();
		if (FuzzyXML.NAMESPACE_URI.equals(element.getNamespaceURI()))
			label = element.getLocalName();
		else if (patternNodes != null) {
			patternNodes.add(name);
			label = label + " (" + patternNodes.size() + ")";
		}
		StringBuffer text = new StringBuffer();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE)
				text.append(n.getNodeValue().trim());
			else if (isFXML(n, "text") && patternNodes != null) {
				String test = dotString("e" + (count[0]++));
				writer.println("\t" + test + " [shape=ellipse, label=" + dotString("= \"" + n.getTextContent() + "\"") + "];");
				writer.println("\t" + name + " -> " + test + ";");
			} else if (isFXML(n, "text")) {
				text.append(n.getTextContent().trim());
				String condition = conditionToString(fxmlChild(n, "condition"));
				if (condition.length() > 0)
					text.append(" [" + condition + "]");
			}
		}
		if (text.length() > 0)
			label = label + "\n" + text;
		writer.println("\t" + name + " [label=" + dotString(label) + "];");
		if (parent != null)
			writer.println("\t" + parent + " -> " + name + " [label="
				+ dotString(conditionToString(fxmlChild(element, "condition"))) + "];");
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && !isFXML(n, "text") && !isFXML(n, "condition"))
				elementToDot((Element) n, name, writer, count, useIds,
					isFXML(n, "insert") ? null : patternNodes);
	}

	/**
	 * The events of an fxml:condition, as "1 ∧ ¬2" (an empty string for no condition)
	 */
	private static String conditionToString(Element condition) {
		StringBuffer result = new StringBuffer();
		if (condition == null)
			return "";
		for (Node n = condition.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!isFXML(n, "event"))
				continue;
			if (result.length() > 0)
				result.append(" \u2227 ");
			if (((Element) n).hasAttribute("neg"))
				result.append("\u00ac");
			result.append(((Element) n).getAttribute("id"));
		}
		return result.toString();
	}

	private static Element fxmlChild(Node node, String localName) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
			if (isFXML(n, localName))
				return (Element) n;
		return null;
	}

	/**
	 * A quoted Graphviz string
	 */
	private static String dotString(String s) {
		return "\"" + s.replaceAll("([\"\\\\])", "\\\\$1").replaceAll("\n", "\\\\n") + "\"";
	}
}
