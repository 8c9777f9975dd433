/*
 * Copies the fuzzyxml folder under the working directory into a test's folder and opens a document
 * manager on that copy.
 */
package com.tortevik.pierre.fuzzyxml;

import com.tortevik.pierre.fuzzyxml.document.DocumentManager;
import com.tortevik.pierre.fuzzyxml.document.FileDocumentManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * A copy of the shipped environment folder (fuzzyxml/) in a test's folder, with its
 * DocumentManager
 */
public class ShippedEnvironment {

	public static DocumentManager copyTo(File folder) throws Exception {
		Path source = new File("fuzzyxml").toPath();
		try (Stream files = Files.walk(source)) {
			for (Iterator it = files.iterator(); it.hasNext(); ) {
				Path path = (Path) it.next();
				Path target = folder.toPath().resolve(source.relativize(path).toString());
				// Files.walk gives each directory before its contents, so a subdirectory is
				// created empty before its files are copied; the root maps to the existing folder
				// itself and is skipped.
				if (!Files.isDirectory(target))
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return new FileDocumentManager(new FuzzyXMLEnvironment(folder.getPath()));
	}
}
