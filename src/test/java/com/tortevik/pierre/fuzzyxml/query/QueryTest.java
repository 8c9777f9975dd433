/*
 * Tests path queries over the shipped pubs.xml. It covers which elements each match copies, which
 * events condition it, joins on text, the query document built from a path expression, the refusal
 * of bad input, and checking a result's condition against known events. describe flattens a result
 * set into one bracket per result, so a single string comparison covers the count, order, copied
 * ids and events of every result. Each test runs on its own copy of the shipped folder.
 */
package com.tortevik.pierre.fuzzyxml.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortevik.pierre.fuzzyxml.FuzzyXML;
import com.tortevik.pierre.fuzzyxml.ShippedEnvironment;
import com.tortevik.pierre.fuzzyxml.document.DocumentManager;
import com.tortevik.pierre.fuzzyxml.event.EventConjunction;
import com.tortevik.pierre.fuzzyxml.exception.InvalidPathExprException;
import com.tortevik.pierre.fuzzyxml.exception.InvalidQueryException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QueryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DocumentManager documentManager;

	@Before
	public void setUp() throws Exception {
		documentManager = ShippedEnvironment.copyTo(folder.getRoot());
	}

	/**
	 * Each result as "[ids of the copied elements | events of the match]"
	 */
	static String describe(Document results) {
		StringBuffer s = new StringBuffer();
		NodeList list = results.getElementsByTagNameNS(FuzzyXML.NAMESPACE_URI, "result");
		for (int i = 0; i < list.getLength(); ++i) {
			Element result = (Element) list.item(i);
			s.append("[");
			// getElementsByTagName("*") lists all descendants in document order, so ids come out
			// as the copy nests them; elements without an fxml:id are left out.
			NodeList elements = result.getElementsByTagName("*");
			for (int j = 0; j < elements.getLength(); ++j)
				if (((Element) elements.item(j)).hasAttributeNS(FuzzyXML.NAMESPACE_URI, "id"))
					s.append(((Element) elements.item(j)).getAttributeNS(FuzzyXML.NAMESPACE_URI, "id")).append(" ");
			s.append("|");
			// The result's last child is read as its condition and each of its children as an
			// event, so [n0 n5 n7 | 1] is a copy of n0, n5 and n7 that holds under event 1.
			for (Node event = result.getLastChild().getFirstChild(); event != null; event = event.getNextSibling())
				s.append(" ").append(((Element) event).hasAttribute("neg") ? "!" : "").append(((Element) event).getAttribute("id"));
			s.append("]");
		}
		return s.toString();
	}

	private Document execute(String path, String join) throws Exception {
		// An empty join string runs the path query without a join.
		return documentManager.getQueryFactory().newQuery(path, join).execute(documentManager.getDocument("pubs.xml"));
	}

	@Test
	public void pathQueryGivesOneResultPerMatchWithItsEvents() throws Exception {
		// Two pubs match: the first copy carries no event, while the second depends on event 1.
		assertEquals("[n0 n1 n3 |][n0 n5 n7 | 1]", describe(execute("/pubs/pub[author[.=\"Doe\"]]", "")));
	}

	@Test
	public void joinKeepsTheMatchesWhoseTextsAreEqual() throws Exception {
		// Steps are counted from pubs as 1, so 3=4 compares the author and editor texts and keeps
		// only the pub where they are equal.
		assertEquals("[n0 n12 n14 n15 | 3]", describe(execute("/pubs/pub[author][editor]", "3=4")));
	}

	@Test
	public void pathExpressionBecomesAQueryDocument() throws Exception {
		// The leading space in the join is accepted; the predicate becomes an author child with an
		// fxml:text test, delete() becomes fxml:delete inside pub, and the join follows the
		// pattern as an fxml:join element.
		Document query = documentManager.getQueryFactory().pathExprToXml("/pubs/pub[author[.='Doe']]/delete()", " 1=3");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		documentManager.getEnvironment().serialize(query, out);
		assertTrue(out.toString(), out.toString().endsWith("<pubs><pub><author><fxml:text>Doe</fxml:text></author>"
			+ "<fxml:delete/></pub></pubs><fxml:join left=\"1\" right=\"3\"/></fxml:query>"));
	}

	@Test
	public void malformedExpressionsAndDocumentsAreRefused() throws Exception {
		// In order: empty path, no leading slash, unclosed bracket, operation with no step before
		// it, step after an operation, unclosed string, join naming step 3 of a two-step path, and
		// join not of the form n=m.
		String[][] invalid = {{"", ""}, {"pubs", ""}, {"/pubs/pub[", ""}, {"/insert()", ""},
			{"/pubs/delete()/pub", ""}, {"/pubs[.=\"Doe]", ""}, {"/pubs/pub", "1=3"}, {"/pubs/pub", "1-2"}};
		for (int i = 0; i < invalid.length; ++i) {
			try {
				documentManager.getQueryFactory().pathExprToXml(invalid[i][0], invalid[i][1]);
				fail(invalid[i][0] + " " + invalid[i][1]);
			} catch (InvalidPathExprException e) {
				assertTrue(e.getMessage().length() > 0);
			}
		}
		try {
			// A plain document with no fxml query root is refused when the query is built.
			documentManager.getQueryFactory().newQuery(new ByteArrayInputStream("<pubs/>".getBytes()));
			fail();
		} catch (InvalidQueryException e) {
		}
	}

	@Test
	public void getConditionsReportsAnInconsistentMatch() throws Exception {
		Document result = documentManager.getEnvironment().getDOMParser().parse(new ByteArrayInputStream((
			"<fxml:result xmlns:fxml='" + FuzzyXML.NAMESPACE_URI + "'><pubs/><fxml:condition>"
			+ "<fxml:event id='1'/><fxml:event id='2'/></fxml:condition></fxml:result>").getBytes()));
		EventConjunction events = new EventConjunction();
		// No events are known yet, so the condition 1 AND 2 clashes with nothing and false comes
		// back.
		assertFalse(Query.getConditions(result.getDocumentElement(), events, false));
		events.add("2", false);
		// Once event 2 is known false, the condition's event 2 clashes and true comes back;
		// afterwards the result keeps only pubs, its condition element gone.
		assertTrue(Query.getConditions(result.getDocumentElement(), events, true));
		assertEquals(1, result.getDocumentElement().getChildNodes().getLength());
	}
}
