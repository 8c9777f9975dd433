/*
 * Tests updates built from a path expression that ends in insert() or delete() and run on the
 * shipped pubs.xml. execute rewrites the document file, and writes the update's confidence into
 * the events file beside it. executeAndReturn hands back the updated document and leaves the file
 * unchanged. An update here gets event 4: each inserted element is conditioned on it, and a
 * deleted element is replaced by copies that hold when the deletion does not. Both xml and the
 * file checks drop the white space between tags, so expected fragments fit on one line.
 */
package com.tortevik.pierre.fuzzyxml.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tortevik.pierre.fuzzyxml.ShippedEnvironment;
import com.tortevik.pierre.fuzzyxml.document.DocumentManager;
import com.tortevik.pierre.fuzzyxml.document.FXMLDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class XSLTUpdateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DocumentManager documentManager;
	private FXMLDocument pubs;

	@Before
	public void setUp() throws Exception {
		documentManager = ShippedEnvironment.copyTo(folder.getRoot());
		pubs = documentManager.getDocument("pubs.xml");
	}

	/**
	 * Reads a file of the temporary copy as UTF-8, which shows what execute left on disk.
	 */
	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), "UTF-8");
	}

	/**
	 * The document as XML, without the white space between its elements
	 */
	private String xml(Document document) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		documentManager.getEnvironment().serialize(document, out);
		return out.toString("UTF-8").replaceAll(">\\s+<", "><");
	}

	@Test
	public void executeInsertsUnderEachMatchAndAddsTheEvent() throws Exception {
		// Two pubs match, so the editor is appended to each, after an existing editor in one and
		// after the author in the other, taking the next free ids n16 and n17.
		documentManager.getUpdateFactory().newUpdate("/pubs/pub[author[.=\"Doe\"]]/insert()", "",
			new String[] {"<editor>Smith</editor>"}, 0.9).execute(pubs);
		String document = read("pubs.xml").replaceAll(">\\s+<", "><");
		String editor = "<editor fxml:id=\"n%d\"><fxml:condition><fxml:event id=\"4\"/></fxml:condition>"
			+ "<fxml:text>Smith</fxml:text></editor></pub>";
		assertTrue(document, document.contains("<fxml:text>Smith</fxml:text></editor>" + String.format(editor, 16)));
		assertTrue(document, document.contains("<fxml:text>Smith</fxml:text></author>" + String.format(editor, 17)));
		// The confidence is written to the events file, not to the document.
		assertTrue(read("pubs-events.xml").contains("confidence=\"0.9\""));
	}

	@Test
	public void theEventOfADocumentInAFolderIsWrittenBesideIt() throws Exception {
		// The events file is looked up beside the document, so the copy in sub gets the 0.6 event
		// and the top-level events file does not.
		File sub = folder.newFolder("sub");
		Files.copy(new File(folder.getRoot(), "pubs.xml").toPath(), new File(sub, "pubs.xml").toPath());
		Files.copy(new File(folder.getRoot(), "pubs-events.xml").toPath(), new File(sub, "pubs-events.xml").toPath());
		documentManager.getUpdateFactory().newUpdate("/pubs/pub[author[.=\"Doe\"]]/insert()", "",
			new String[] {"<editor>Smith</editor>"}, 0.6).execute(documentManager.getDocument("sub/pubs.xml"));
		assertTrue(read("sub/pubs-events.xml").contains("confidence=\"0.6\""));
		assertFalse(read("pubs-events.xml").contains("confidence=\"0.6\""));
	}

	@Test
	public void executeAndReturnReinsertsOneCopyPerTermWithoutChangingTheFile() throws Exception {
		String before = read("pubs.xml");
		// A delete needs no join or insertions, so both are passed as null.
		String document = xml(((XSLTUpdate) documentManager.getUpdateFactory().newUpdate(
			"/pubs/pub[author[.=\"Smith\"]]/delete()", null, null, 0.5)).executeAndReturn(pubs));
		assertEquals(before, read("pubs.xml"));
		// Elements n5 and n9 no longer appear under their own ids, and no delete marker is left
		// behind.
		assertFalse(document.contains("\"n5\"") || document.contains("\"n9\"") || document.contains("delete"));
		// pub n5 (event 1) is deleted when its author n8 (event 2) and the update (event 4) hold
		assertTrue(document, document.contains("<pub fxml:id=\"n16\"><fxml:condition><fxml:event id=\"1\"/>"
			+ "<fxml:event id=\"2\" neg=\"1\"/></fxml:condition><title fxml:id=\"n6\">"));
		// Pub n5 holds under 1 AND NOT(2 AND 4), whose DNF (1 !2) OR (1 !4) gives these two
		// copies, n16 and n17; both keep the ids of the children they reproduce, such as title n6.
		assertTrue(document, document.contains("<pub fxml:id=\"n17\"><fxml:condition><fxml:event id=\"1\"/>"
			+ "<fxml:event id=\"4\" neg=\"1\"/></fxml:condition><title fxml:id=\"n6\">"));
		assertTrue(document, document.contains("<pub fxml:id=\"n18\"><fxml:condition><fxml:event id=\"2\" neg=\"1\"/>"
			+ "<fxml:event id=\"4\" neg=\"1\"/></fxml:condition><title fxml:id=\"n10\">"));
	}

	@Test
	public void operationsBelowADeletedNodeAreAppliedToItsCopies() throws Exception {
		// The insert sits inside the predicate, so it applies to the author of a pub that is
		// itself deleted.
		String document = xml(((XSLTUpdate) documentManager.getUpdateFactory().newUpdate(
			"/pubs/pub[author[.=\"Doe\"]/insert()]/delete()", "", new String[] {"<note>x</note>"}, 0.5))
			.executeAndReturn(pubs));
		// The note takes id n16 before the pub copy takes n17; the note holds under event 4, while
		// the copy holds only if 4 does not.
		assertTrue(document, document.contains("<pub fxml:id=\"n17\"><fxml:condition><fxml:event id=\"4\" neg=\"1\"/>"
			+ "</fxml:condition><title fxml:id=\"n2\"><fxml:text>Fuzzy trees</fxml:text></title><author fxml:id=\"n3\">"
			+ "<fxml:text>Doe</fxml:text><note fxml:id=\"n16\"><fxml:condition><fxml:event id=\"4\"/></fxml:condition>"
			+ "<fxml:text>x</fxml:text></note></author>"));
		// Neither operation survives as a marker element in the returned document.
		assertFalse(document, document.contains("insert") || document.contains("delete"));
	}
}
