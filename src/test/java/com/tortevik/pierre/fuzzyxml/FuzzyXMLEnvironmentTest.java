/*
 * Checks that a missing environment folder is refused, and how the environment renders documents,
 * result sets and queries as dot graph text. Before each test, the shipped folder is copied into a
 * fresh temporary folder, and the test uses the environment of that copy, so no test sees
 * another's changes. Inline XML goes through parse, which declares the fxml namespace so that test
 * strings can use the prefix freely. Each test then looks for exact node and edge lines in the dot
 * output.
 */
package com.tortevik.pierre.fuzzyxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tortevik.pierre.fuzzyxml.document.DocumentManager;
import com.tortevik.pierre.fuzzyxml.exception.FuzzyXMLConfigurationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class FuzzyXMLEnvironmentTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DocumentManager documentManager;
	private FuzzyXMLEnvironment environment;

	@Before
	public void setUp() throws Exception {
		documentManager = ShippedEnvironment.copyTo(folder.getRoot());
		environment = documentManager.getEnvironment();
	}

	/**
	 * The declaration is put into the first '>' of the string, which closes the root start tag as
	 * long as no earlier attribute value holds a '>'.
	 */
	private Document parse(String xml) throws Exception {
		return environment.getDOMParser().parse(new ByteArrayInputStream(
			xml.replaceFirst(">", " xmlns:fxml='" + FuzzyXML.NAMESPACE_URI + "'>").getBytes("UTF-8")));
	}

	@Test(expected = FuzzyXMLConfigurationException.class)
	public void missingFolderIsRefused() throws Exception {
		new FuzzyXMLEnvironment(new File(folder.getRoot(), "missing").getPath());
	}

	@Test
	public void documentDrawingHasANodePerElementAndConditionsOnEdges() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Element b should become a node labelled with its name, a newline and its text, and its
		// condition should label the edge from its parent, with the events joined by a conjunction
		// sign and the neg event marked with a negation sign.
		environment.fuzzyxml2dot(parse("<a fxml:id='n0'><b fxml:id='n1'><fxml:condition><fxml:event id='1'/>"
			+ "<fxml:event id='2' neg='1'/></fxml:condition><fxml:text>hi</fxml:text></b></a>"), out);
		String dot = out.toString("UTF-8");
		assertTrue(dot, dot.contains("\"n0\" [label=\"a\"];"));
		assertTrue(dot, dot.contains("\"n1\" [label=\"b\\nhi\"];"));
		assertTrue(dot, dot.contains("\"n0\" -> \"n1\" [label=\"1 \u2227 \u00ac2\"];"));
	}

	@Test
	public void resultDrawingHasANodePerCopy() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Both results copy the same element n0, yet the drawing must still give each copy its own
		// node, named e0, e1 and so on; the edge into e3 carries 3, the second result's only
		// event.
		environment.fuzzyxml2dot(parse("<fxml:results><fxml:result><a fxml:id='n0'/><fxml:condition/></fxml:result>"
			+ "<fxml:result><a fxml:id='n0'/><fxml:condition><fxml:event id='3'/></fxml:condition></fxml:result></fxml:results>"), out, true);
		String dot = out.toString("UTF-8");
		// Splitting gives one more piece than there are matches, so 3 means exactly two nodes
		// labelled a.
		assertEquals(dot, 3, dot.split("\\[label=\"a\"\\]").length);
		assertTrue(dot, dot.contains("\"e0\" -> \"e3\" [label=\"3\"];"));
	}

	@Test
	public void queryDrawingShowsPatternTestsOperationsJoinsAndConfidence() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The expected names follow drawing order: e2 is the author step, shown with its number 3
		// that the join 3=4 uses; e3 is the text test under it, e5 the insert under pub e1, and e6
		// the inserted element; the join is the dashed edge e2 to e4.
		environment.query2dot(documentManager.getUpdateFactory().pathExprToXml("/pubs/pub[author[.=\"Doe\"]][editor]/insert()",
			"3=4", new String[] {"<editor>Smith</editor>"}, 0.9), out);
		String dot = out.toString("UTF-8");
		assertTrue(dot, dot.contains("label=\"confidence 0.9\";"));
		assertTrue(dot, dot.contains("\"e2\" [label=\"author (3)\"];"));
		assertTrue(dot, dot.contains("\"e3\" [shape=ellipse, label=\"= \\\"Doe\\\"\"];\n\t\"e2\" -> \"e3\";"));
		assertTrue(dot, dot.contains("\"e5\" [label=\"insert\"];\n\t\"e1\" -> \"e5\""));
		assertTrue(dot, dot.contains("\"e6\" [label=\"editor\\nSmith\"];\n\t\"e5\" -> \"e6\""));
		assertTrue(dot, dot.contains("\"e2\" -> \"e4\" [style=dashed"));
	}
}
