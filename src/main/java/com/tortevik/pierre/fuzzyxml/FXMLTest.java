/*
 * Runs one fuzzy update from the command line and prints the resulting document. It builds the
 * environment, then a file-based document manager, then an update from a fixed path expression. It
 * applies that update to the document named by the second argument and serializes the returned DOM
 * to standard error. Any failure prints its stack trace and exits with status 1.
 */
package com.tortevik.pierre.fuzzyxml;

import com.tortevik.pierre.fuzzyxml.document.DocumentManager;
import com.tortevik.pierre.fuzzyxml.document.FileDocumentManager;
import com.tortevik.pierre.fuzzyxml.exception.FuzzyXMLConfigurationException;
import com.tortevik.pierre.fuzzyxml.update.Update;
import com.tortevik.pierre.fuzzyxml.update.XSLTUpdate;

public class FXMLTest {

	public static void main(String[] args) {
		// Exactly two arguments are required; only the second is used, as the document id.
		if (args.length != 2) {
			System.err.println("Incorrect number of arguments.");
			System.exit(1);
		}

		FuzzyXMLEnvironment environ = null;
		try {
			environ = new FuzzyXMLEnvironment("/home/user/fuzzyxml");
		} catch (FuzzyXMLConfigurationException e1) {
			e1.printStackTrace();
			System.exit(1);
		}

		DocumentManager dm = null;
		try {
			dm = new FileDocumentManager(environ);
		} catch (Exception e2) {
			e2.printStackTrace();
			System.exit(1);
		}

		Update upd = null;
		try {
			// The update selects pub elements under pubs that have an author whose text is Doe,
			// with an empty join, no insertions and confidence 0.8.
			upd = dm.getUpdateFactory().newUpdate(
				"/pubs/pub[author[.=\"Doe\"]]",
				"",
				new String[] {},
				0.8);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		try {
			environ.serialize(
				((XSLTUpdate)upd).executeAndReturn(dm.getDocument(args[1])),
				System.err
			);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		return;

	}

}
